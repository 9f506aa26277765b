/*
 * Builds a styled alert: AlertDialogBuilder collects the title, message, gravity, cancelability
 * and up to two buttons, and create() makes an AlertDialogEx, fills its layout and wires the
 * buttons. The dialog sets its content view in the constructor, so create() can look up views
 * straight away. The builder only holds settings, so each create() call makes a new dialog from
 * the current ones and showing it is left to the caller.
 */
package com.renravo.alertdialogex;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renravo.R;
import com.renravo.Tools.AppUtils;

/**
 * A right-to-left alert in the app's font, built with AlertDialogBuilder. It is a plain Dialog, so
 * it works in any activity. Each button calls its listener (if any) and then dismisses.
 */
public class AlertDialogEx extends Dialog {

	public interface AlertDialogClickListener {
		void onClick(AlertDialogEx dialog, int which);
	}

	public AlertDialogEx(Context context) {
		super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		// requestWindowFeature must come before setContentView, which follows; Android throws if a
		// feature is requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_alert_ex);
	}

	private void setupButton(int id, String text, final AlertDialogClickListener listener, final int which) {
		Button button = (Button) findViewById(id);
		// A null text leaves the button as the layout defines it, visibility included, and gives
		// it no click handler.
		if (text == null)
			return;
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		AppUtils.applyFont(button, getContext().getAssets(), AppUtils.FontType.FarsiFontRenraVo);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(AlertDialogEx.this, which);
				// dismiss() follows the listener, so the listener still sees an open dialog; with
				// a null listener the button only closes it.
				dismiss();
			}
		});
	}

	public static class AlertDialogBuilder {
		private Context context;
		private String title;
		private String message;
		/**
		 * -1 means no gravity was given, and create() then leaves the layout's gravity alone.
		 */
		private int messageGravity = -1;
		/**
		 * Dialogs are cancellable unless setCancelable(false) is called.
		 */
		private boolean cancelable = true;
		private String positiveText;
		private String negativeText;
		private AlertDialogClickListener positiveListener;
		private AlertDialogClickListener negativeListener;

		public AlertDialogBuilder(Context context) {
			this.context = context;
		}

		public AlertDialogBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public AlertDialogBuilder setMessage(String message) {
			return setMessage(message, -1);
		}

		/** gravity -1 keeps the layout's right alignment. */
		public AlertDialogBuilder setMessage(String message, int gravity) {
			this.message = message;
			this.messageGravity = gravity;
			return this;
		}

		public AlertDialogBuilder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public AlertDialogBuilder setPositiveButton(String text, AlertDialogClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public AlertDialogBuilder setNegativeButton(String text, AlertDialogClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public AlertDialogEx create() {
			AlertDialogEx dialog = new AlertDialogEx(context);

			TextView titleView = (TextView) dialog.findViewById(R.id.alert_title);
			// A null or empty title hides the title view entirely instead of leaving an empty
			// line.
			if (title == null || title.equals(""))
				titleView.setVisibility(View.GONE);
			else {
				titleView.setText(title);
				AppUtils.applyFont(titleView, context.getAssets(), AppUtils.FontType.FarsiFontTitr);
			}

			TextView messageView = (TextView) dialog.findViewById(R.id.alert_message);
			messageView.setText(message);
			if (messageGravity != -1)
				messageView.setGravity(messageGravity);
			AppUtils.applyFont(messageView, context.getAssets(), AppUtils.FontType.FarsiFontRenraVo);

			// which is DialogInterface's BUTTON_POSITIVE or BUTTON_NEGATIVE, so a listener shared
			// by both buttons can tell them apart with the usual constants.
			dialog.setupButton(R.id.alert_positive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			dialog.setupButton(R.id.alert_negative, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setCancelable(cancelable);
			return dialog;
		}
	}
}
