/*
 * Shows one full-width, translucent wait dialog at a time, tracked with static state, optionally
 * tied to an AsyncTask. Each static show method dismisses any current dialog before creating a new
 * one. When the dialog is cancellable, a context menu on its progress wheel lets the user cancel
 * the task; the back key cannot close it.
 */
package com.renravo;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

public class WaitDialog extends Dialog {

	/**
	 * These are static, so each new dialog overwrites the context, task and cancellable flag of
	 * the previous one; only the latest dialog's task can be cancelled.
	 */
	private static WaitDialog dialog = null; 
	private static Context appContext = null;
	private static boolean cancellable = true;
	private static AsyncTask<?, ?, ?> task = null;

	private static void dismissCurrent() {
		if (dialog != null)
			dialog.dismiss();
	}

	private static void applyTransparentWindow() {
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// Sets the dim to zero so the screen behind is not darkened, and adds the blur-behind flag
		// instead.
		params.dimAmount = 0f;
		dialog.getWindow().setAttributes(params);
		dialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
	}

	public static void showWaitDialog(Context context, AsyncTask<?, ?, ?> task) {
		try {
			dismissCurrent();
			dialog = new WaitDialog(context, android.R.style.Theme_Translucent_NoTitleBar,
					task, true);
			applyTransparentWindow(); 
			dialog.show();
		} catch (Exception e) {}
	}

	public static void showWaitDialogCancellable(Context context, AsyncTask<?, ?, ?> task, boolean cancellable) {
		try {
			dismissCurrent();
			dialog = new WaitDialog(context, android.R.style.Theme_Translucent_NoTitleBar,
					task, cancellable);
			applyTransparentWindow(); 
			dialog.show();
		} catch (Exception e) {}
	}

	/**
	 * Clears all static state, so a later menu action finds no task to cancel.
	 */
	public static void dismissWaitDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			task = null;
			appContext = null;
		}
	}

	public WaitDialog(Context context, int theme, AsyncTask<?, ?, ?> myTask, boolean doCancel) {
		super(context, theme);
		appContext = context;
		task = myTask;
		cancellable = doCancel;
		setupDialog();
	}

	private void setupDialog() {
		setContentView(R.layout.dialog_wait);
		this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Disables back-key and outside-touch dismissal, so closing the dialog is left to
		// dismissWaitDialog or the menu.
		setCancelable(false);

		// Reads the static flag that the constructor set just before this call.
		if (cancellable)
			registerForContextMenu(this.findViewById(R.id.progress_wheel));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId()==R.id.progress_wheel) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			String[] menuItems = appContext.getResources().getStringArray(R.array.progressbar_menu_items);
			for (int i = 0; i<menuItems.length; i++) {
				// Adds one menu item per entry of the string array, using the entry's index as
				// both item id and order.
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Any chosen item cancels the task with interruption and then dismisses the dialog; the
		// item id is not checked.
		if (task != null)
			task.cancel(true);
		dismissWaitDialog();
		return true;
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Cancels the task but leaves the dialog showing.
		if (task != null)
			task.cancel(true);
		return true;
	}

}
