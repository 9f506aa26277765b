/*
 * Shows a guide menu in the default font, where two rows open the passenger guide and driver guide
 * screens. Each tap starts a new activity on top of this one.
 */
package com.renravo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.renravo.Tools.AppUtils;

public class GuideActivity extends Activity
{
	/**
	 * Refers to this instance so the click handlers can use it as the Intent context.
	 */
	GuideActivity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		activity = this;

		LinearLayout layPassengers=(LinearLayout)findViewById(R.id.layGuidePassengers);
		LinearLayout layDrivers   =(LinearLayout)findViewById(R.id.layGuideDrivers);

		ScrollView scrollView=(ScrollView)findViewById(R.id.sv);

		AppUtils.applyDefaultFont(scrollView,this);


		layPassengers.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent=new Intent(activity,GuidePassengersActivity.class);
				startActivity(intent);
			}
		});

		layDrivers.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent=new Intent(activity,GuideDriversActivity.class);
				startActivity(intent);
			}
		});
	}
}
