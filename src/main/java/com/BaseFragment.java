/*
 * Subclasses read activity and context only between onAttach and onDetach, so a callback that can
 * arrive after detach, such as a late task result, must check them for null before use.
 */
package com;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

/**
 * Base of the app's fragments: holds the host activity while attached; both fields are null once
 * the fragment is detached.
 */
public class BaseFragment extends Fragment {

	public Activity activity;
	public Context context;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// context is the same activity object, kept under its Context type for calls that only
		// need a Context.
		this.context = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
		context = null;
	}
}
