/*
 * Shows a full-screen logo with a progress bar that a background thread advances about every 40
 * ms, and then closes itself. The thread posts each value to the UI thread, and the first value
 * above 100 also calls finish.
 */
package com.renravo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class LogoActivity extends Activity
{
	Handler handler=new Handler();
	public LogoActivity activity=this;
	public LinearLayout logoLayout;
	ProgressBar progressBar;
	private Thread loaderThread;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


		setContentView(R.layout.activity_logo);


		progressBar=(ProgressBar)findViewById(R.id.progressBar1);
		progressBar.setMax(100);
		progressBar.setProgress(0);


		logoLayout=(LinearLayout)findViewById(R.id.layLogo);
		// The listener does nothing, but setting it makes the logo layout clickable.
		logoLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		loaderThread=new Thread(new Runnable()
		{
			private void updateProgress(final int progress)
			{
				if (! loaderThread.isInterrupted())
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							progressBar.setProgress(progress);
							if (progress>100)
								finish();
						}
					});
			}

			@Override
			public void run()
			{
				for (int progress = 1;; progress++)
				{
					try
					{
						Thread.sleep(40);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					// Progress rises by 2 per step between 41 and 70 and by 3 between 71 and 89,
					// giving 1..40, 42..70, 73..88, 90 and 91..101. That is 73 steps of 40 ms,
					// roughly 2.9 s.
					if (progress>40 && progress<90)
						progress++;

					if (progress>70 && progress<90)
						progress++;

					updateProgress(progress);

					// The loop ends right after posting the first value above 100, which is the
					// one that finishes the activity.
					if (progress>100)
						break;
				}
			}
		});

		loaderThread.start();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}
}
