/*
 * Shows a contact form and sends its contents as a SupportMessage through SendUserMessageTask.
 * onCreate fills the form from ProfileFragment.currentUser when there is one, hiding the phone and
 * email rows; otherwise it tries the device phone number. It then wires Cancel, Send and a shared
 * change watcher. Send validates the visible fields in order and starts the task with this
 * activity. showSending, hideSending, showError and showSuccess update the button and dialogs, and
 * the last three do nothing once onDestroy has cleared the activity field.
 */
package com.renravo;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.renravo.Tools.AppUtils;
import com.renravo.account.UserProfile;
import com.renravo.alertdialogex.AlertDialogEx;
import com.renravo.model.SupportMessage;
import com.renravo.soap.SendUserMessageTask;

public class ContactActivity extends Activity
{
	/**
	 * Points at this instance from onCreate until onDestroy; the guarded methods below test it, so
	 * calls that arrive after destruction show nothing.
	 */
	ContactActivity activity;

	EditText senderInput;
	EditText phoneInput;
	EditText emailInput;
	EditText titleInput;
	EditText messageInput;
	ScrollView scrollView;
	LinearLayout phoneLayout;
	LinearLayout emailLayout;

	/**
	 * Set by the text watcher; when true, Cancel asks for confirmation before closing.
	 */
	boolean changed=false;

	@Override
	protected void onDestroy()
	{
		if (activity==this)
			activity=null;

		super.onDestroy();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);

		activity = this;

		// Keeps the keyboard hidden when the form opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		senderInput =(EditText)findViewById(R.id.txtSender);
		phoneInput  =(EditText)findViewById(R.id.txtPhone);
		emailInput  =(EditText)findViewById(R.id.txtEmail);
		titleInput  =(EditText)findViewById(R.id.txtTitle);
		messageInput=(EditText)findViewById(R.id.txtMessageText);
		scrollView  =(ScrollView)findViewById(R.id.sv);
		phoneLayout =(LinearLayout)findViewById(R.id.layPhone);
		emailLayout =(LinearLayout)findViewById(R.id.layEmail);

		final UserProfile userProfile=ProfileFragment.currentUser;


		if (userProfile!=null)
		{
			String senderName=userProfile.firstName + " " + userProfile.surname;
			senderInput.setText(senderName);

			// Cuts the full name to at most 40 characters: a 45-character name keeps its first 40,
			// and a shorter one is kept whole.
			String name=senderInput.getText().toString().substring(0,Math.min(40,senderInput.getText().length()));

			senderInput.setEnabled(false);
			// With these rows hidden, Send skips the phone and email checks and passes whatever
			// those inputs hold, which were not filled here.
			phoneLayout.setVisibility(View.GONE);
			emailLayout.setVisibility(View.GONE);

			senderInput.setText(name);

			if (MainActivity.isActive)
			{
				titleInput  .setText("موضوع");
				messageInput.setText("متن پیام");
			}
		}
		else
		{
			// Without a profile the phone number is looked up on the device. When one is found it
			// is filled in and its row hidden so it is not validated, while email stays required.
			String phoneNumber=AppUtils.getPhoneNumber(MainActivity.instance);

			if (phoneNumber!=null)
			{
				phoneInput.setText(phoneNumber);
				phoneLayout.setVisibility(View.GONE);
			}


			if (MainActivity.isActive)
			{
				senderInput .setText("کاربر نمونه");
				titleInput  .setText("موضوع");
				messageInput.setText("متن پیام");
			}
		}





		Button btnCancel=(Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only asks for confirmation after an edit; otherwise the form closes at once.
				if (changed==true)
				{
					new AlertDialogEx.AlertDialogBuilder(activity)
					.setTitle("خروج؟")
					.setMessage("از خروج از این فرم اطمینان دارید؟")
					.setCancelable(false)
					.setNegativeButton("انصراف",null)
					.setPositiveButton("بله", new AlertDialogEx.AlertDialogClickListener()
					{
						@Override
						public void onClick(AlertDialogEx dialog, int which)
						{
							finish();
						}
					})
					.create()
					.show();
				}
				else
					finish();
			}
		});




		Button btnSend=(Button)findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String sender   =senderInput.getText().toString().trim();
				String phone    =  phoneInput.getText().toString().trim();
				String email    =  emailInput.getText().toString().trim();
				String title    =  titleInput.getText().toString().trim();
				String messageText  =  messageInput.getText().toString().trim();

				// Checks run in screen order, and the first failure shows its message and returns,
				// so nothing is sent until every visible field passes. Phone is tested with
				// hasQuotes and the other fields with hasSpecialChars.
				if (sender.length()==0 || AppUtils.hasSpecialChars(sender))
				{
					showValidationError("گزینه نام لازم است بدرستی پر شود");
					return;
				}


				if (phoneLayout.getVisibility()==View.VISIBLE)
					if (phone.length()==0 || AppUtils.hasQuotes(phone))
					{
						showValidationError("گزینه شماره تماس لازم است بدرستی پر شود");
						return;
					}


				if (emailLayout.getVisibility()==View.VISIBLE)
					if (email.length()==0 || AppUtils.hasSpecialChars(email))
					{
						showValidationError("گزینه پست الکترونیکی لازم است بدرستی پر شود");
						return;
					}


				if (title.length()==0 || AppUtils.hasSpecialChars(title))
				{
					showValidationError("گزینه موضوع لازم است بدرستی پر شود");
					return;
				}

				if (messageText.length()==0 || AppUtils.hasSpecialChars(messageText))
				{
					showValidationError("لطفا متن پیام خود را وارد نمائید");
					return;
				}

				// Bundles the trimmed fields with AppUtils.getDeviceInfo and hands the message to
				// SendUserMessageTask together with this activity.
				SendUserMessageTask.start(new SupportMessage(sender, phone, email, title, messageText, AppUtils.getDeviceInfo(activity)), activity);
			}
		});



		// Any completed edit in the five inputs sets changed. The watcher is attached after the
		// prefills above, so text set during onCreate does not count as a change.
		TextWatcher textWatcher=new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				changed=true;
			}
		};

		senderInput .addTextChangedListener(textWatcher);
		phoneInput  .addTextChangedListener(textWatcher);
		emailInput  .addTextChangedListener(textWatcher);
		titleInput  .addTextChangedListener(textWatcher);
		messageInput.addTextChangedListener(textWatcher);

		AppUtils.scrollToTop(scrollView);
		AppUtils.setHintColors(AppUtils.getRootView(senderInput),this);
	}

	/**
	 * Shows a non-cancelable error dialog whose OK button scrolls the form back to the top.
	 */
	private void showValidationError(String error)
	{
		new AlertDialogEx.AlertDialogBuilder(activity)
		.setTitle("خطا")
		.setMessage(error)
		.setCancelable(false)
		.setPositiveButton("تائید", new AlertDialogEx.AlertDialogClickListener()
		{
			@Override
			public void onClick(AlertDialogEx dialog, int which)
			{
				AppUtils.scrollToTop(scrollView);
			}
		})
		.create()
		.show();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}


	/**
	 * Saves the current button label in its tag, disables the button and opens a wait dialog for
	 * the given task.
	 */
	public void showSending(AsyncTask task)
	{
		Button btnSend=(Button)findViewById(R.id.btnSend);

		btnSend.setTag(btnSend.getText());
		btnSend.setText("لطفا منتظر بمانید");
		btnSend.setEnabled(false);

		WaitDialog.showWaitDialogCancellable(this, task, false);
	}

	/**
	 * Restores the label saved by showSending, so it expects that call to have come first; it then
	 * re-enables Send and dismisses the wait dialog.
	 */
	public void hideSending()
	{
		if (activity!=null)
		{
			Button btnSend=(Button)findViewById(R.id.btnSend);

			btnSend.setText((String)btnSend.getTag());
			btnSend.setEnabled(true);

			WaitDialog.dismissWaitDialog();
		}
	}

	public void showError(String error)
	{
		if (activity!=null)
		{
			// An empty message is replaced by a generic one, so the dialog never has a blank body.
			if (error.equals(""))
				error="خطای نا مشخص";

			new AlertDialogEx.AlertDialogBuilder(activity)
			.setTitle("خطا")
			.setMessage(error)
			.setCancelable(false)
			.setPositiveButton("تائید",null)
			.create()
			.show();
		}
	}

	public void showSuccess()
	{
		if (activity!=null)
		{
			new AlertDialogEx.AlertDialogBuilder(activity)
			.setTitle("باهمسفر")
			.setMessage("پیام شما با موفقیت ارسال گردید و بررسی خواهد گردید.\n\nدر صورت نیاز با شما تماس گرفته خواهد شد.")
			.setCancelable(false)
			.setPositiveButton("تائید", new AlertDialogEx.AlertDialogClickListener()
			{
				@Override
				public void onClick(AlertDialogEx dialog, int which)
				{
					// Clearing the inputs fires the watcher, but the activity finishes right
					// after, so no confirmation is shown.
					senderInput .setText("");
					phoneInput  .setText("");
					emailInput  .setText("");
					titleInput  .setText("");
					messageInput.setText("");
					finish();
				}
			})
			.create()
			.show();
		}
	}
}
