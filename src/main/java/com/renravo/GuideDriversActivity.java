/*
 * Shows the driver guide layout and applies the AppUtils default font to the views under its
 * scroll view.
 */
package com.renravo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;

import com.renravo.Tools.AppUtils;

public class GuideDriversActivity extends Activity
{
	GuideDriversActivity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_drivers);

		activity = this;

		ScrollView scrollView=(ScrollView)findViewById(R.id.sv);

		AppUtils.applyDefaultFont(scrollView,this);
	}
}
