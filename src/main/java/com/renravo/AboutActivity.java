/*
 * Inflates the about layout, applies the default font to every view under the scroll view, then
 * fills the version label with a Persian prefix followed by the installed version's label.
 */
package com.renravo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renravo.Tools.AppUtils;

/**
 * Static about screen: the app's name, its version and a short description in the default font.
 */
public class AboutActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		ScrollView scrollView=(ScrollView)findViewById(R.id.sv);

		// The font is applied to the scroll view as a whole, so views added to the layout inside
		// it are styled without further calls.
		AppUtils.applyDefaultFont(scrollView,this);

		TextView version=(TextView)findViewById(R.id.txtVersion);
		version.setText("نسخه " + AppUtils.getAppVersion(this).label);
	}
}
