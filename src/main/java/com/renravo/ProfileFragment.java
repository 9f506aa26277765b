/*
 * Drives the account screen: onCreateView binds the views, picks the visible parts from
 * currentUser and, when logged in, fills the form and starts three server tasks. Every button goes
 * through onClick, which checks the input and starts a task with this fragment as its target. The
 * task then calls back into the public methods of the Task callbacks region for progress, errors
 * and results. State is shared through the static fields: pendingAction is read once per view, and
 * handleRegisterResult and the upload and car callbacks change currentUser and save it.
 */
package com.renravo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.BaseFragment;
import com.bumptech.glide.Glide;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.account.DeviceInfo;
import com.renravo.account.UserProfile;
import com.renravo.account.UserSession;
import com.renravo.adapter.SpinnerStringAdapter;
import com.renravo.alertdialogex.AlertDialogEx;
import com.renravo.model.CarInfo;
import com.renravo.model.NavigationMenuItem.MenuAction;
import com.renravo.soap.ActionTask;
import com.renravo.soap.ForgetPasswordTask;
import com.renravo.soap.GetCarTypesListTask;
import com.renravo.soap.GetColorsListTask;
import com.renravo.soap.GetUserCarInfoTask;
import com.renravo.soap.LoginTask;
import com.renravo.soap.RegisterUserTask;
import com.renravo.soap.SoapClient;
import com.renravo.soap.UpdateUserInfoTask;
import com.renravo.soap.UploadImageTask;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.List;

/**
 * The account screen behind both drawer rows. Logged out it logs in, registers and recovers the
 * password; logged in it edits the profile, uploads the profile photo and the national-card image,
 * and saves the bank card number and the car. Images are picked with request code 203 from the
 * activity, which hands the result back through instance.
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Decides where onCreateView scrolls: CarInfo to the car part, ProfilePhoto to the photo part,
	 * and any other value to the identity part.
	 */
	public static enum ProfileAction { CarInfo, ProfilePhoto, Identity }

	/** The logged-in profile, null when logged out. */
	public static UserProfile currentUser = null;
	/** The part to open at, set by the trip gates; cleared once the fragment has read it. */
	public static ProfileAction pendingAction = null;
	/**
	 * The fragment whose view was created last; onDestroy clears it only while it still points at
	 * that fragment.
	 */
	public static ProfileFragment instance = null;

	/**
	 * Null until onCreateView has run; handleRegisterResult checks it before touching the status
	 * labels.
	 */
	View rootView;
	ScrollView scrollView;
	EditText loginUserInput, loginPasswordInput, firstNameInput, surnameInput, cellPhoneInput, emailInput,
			passwordInput, passwordRepeatInput, introducerCodeInput, selfDescriptionInput, bankCardInput,
			carModelInput, carNoInput;
	RadioButton maleRadio, femaleRadio;
	ImageView profileImage;
	TextView nationalCardStatus, bankCardStatus;
	Spinner carTypeSpinner, carColorSpinner;

	/** UploadImageTask's type for the picture asked for with request 203. */
	String pendingImageType;
	/** Registration returns no profile, so its credentials are kept for the login that follows. */
	UserProfile registeredUser;
	/** The lists and the car arrive in any order; each arrival applies the selection again. */
	List<String> carTypes, carColors;
	/**
	 * The car from GetUserCarInfoTask or from a successful save; while it is null, showCar selects
	 * nothing.
	 */
	CarInfo userCar;

	@Override
	public void onDestroy() {
		// A newer fragment may already have replaced instance, and an older one being destroyed
		// must not clear it.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_profile, container, false);

		instance = this;

		scrollView = (ScrollView) rootView.findViewById(R.id.sv);
		loginUserInput = (EditText) rootView.findViewById(R.id.txtLoginUser);
		loginPasswordInput = (EditText) rootView.findViewById(R.id.txtLoginPassword);
		firstNameInput = (EditText) rootView.findViewById(R.id.txtFirstName);
		surnameInput = (EditText) rootView.findViewById(R.id.txtSurname);
		maleRadio = (RadioButton) rootView.findViewById(R.id.rdoMale);
		femaleRadio = (RadioButton) rootView.findViewById(R.id.rdoFemale);
		cellPhoneInput = (EditText) rootView.findViewById(R.id.txtCellPhone);
		emailInput = (EditText) rootView.findViewById(R.id.txtEmail);
		passwordInput = (EditText) rootView.findViewById(R.id.txtPassword);
		passwordRepeatInput = (EditText) rootView.findViewById(R.id.txtPasswordRepeat);
		introducerCodeInput = (EditText) rootView.findViewById(R.id.txtIntroducerCode);
		selfDescriptionInput = (EditText) rootView.findViewById(R.id.txtSelfDescription);
		profileImage = (ImageView) rootView.findViewById(R.id.imgProfile);
		nationalCardStatus = (TextView) rootView.findViewById(R.id.lblNationalCardStatus);
		bankCardInput = (EditText) rootView.findViewById(R.id.txtBankCardNo);
		bankCardStatus = (TextView) rootView.findViewById(R.id.lblBankCardStatus);
		carTypeSpinner = (Spinner) rootView.findViewById(R.id.spnCarType);
		carModelInput = (EditText) rootView.findViewById(R.id.txtCarModel);
		carColorSpinner = (Spinner) rootView.findViewById(R.id.spnCarColor);
		carNoInput = (EditText) rootView.findViewById(R.id.txtCarNo);

		// All nine buttons share onClick, which dispatches on the view id.
		for (int id : new int[] { R.id.btnLogin, R.id.btnForgetPassword, R.id.btnShowRegister, R.id.btnRegister,
				R.id.btnSaveProfile, R.id.btnProfilePhoto, R.id.btnNationalCard, R.id.btnSaveBankCard, R.id.btnSaveCar })
			rootView.findViewById(id).setOnClickListener(this);

		// Logged out: the login form, and the register form once asked for. Logged in: the profile.
		boolean loggedIn = currentUser != null;
		show(R.id.layLogin, !loggedIn);
		// The register part shows whenever the user is logged out, but its personal fields stay
		// hidden until btnShowRegister reveals layPersonal.
		show(R.id.layRegister, !loggedIn);
		for (int id : new int[] { R.id.layPersonal, R.id.layProfile, R.id.layPhoto, R.id.layIdentity, R.id.layCarInfo })
			show(id, loggedIn);

		if (loggedIn) {
			firstNameInput.setText(currentUser.firstName);
			surnameInput.setText(currentUser.surname);
			("F".equalsIgnoreCase(currentUser.sex) ? femaleRadio : maleRadio).setChecked(true);
			cellPhoneInput.setText(currentUser.cellPhone1);
			emailInput.setText(currentUser.email);
			selfDescriptionInput.setText(currentUser.selfDescription);
			bankCardInput.setText(currentUser.bankAccountNo);
			// showPhoto and showStatus read currentUser, so they may only run in this logged-in
			// branch.
			showPhoto();
			showStatus();

			// The three requests answer in any order; addCarTypes, addCarColors and
			// onCarInfoUpdated each call showCar, so the saved car is selected once the last of
			// them arrives.
			GetCarTypesListTask.start(0, this);
			GetColorsListTask.start(0, this);
			GetUserCarInfoTask.start(this);

			if (pendingAction != null) {
				final View part = rootView.findViewById(pendingAction == ProfileAction.CarInfo ? R.id.layCarInfo
						: pendingAction == ProfileAction.ProfilePhoto ? R.id.layPhoto : R.id.layIdentity);
				// part.getTop() is zero before layout, so the scroll waits for the first global
				// layout and removes the listener at once so later layouts don't scroll back.
				scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						scrollView.scrollTo(0, part.getTop());
					}
				});
			}
		}
		// Cleared on both branches, so a request made while logged out is dropped rather than
		// applied on a later visit.
		pendingAction = null;

		return rootView;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnLogin: {
			String user = text(loginUserInput);
			// An entry with "@" is an email, anything else a cell phone number.
			if (user.contains("@"))
				login(user, "", loginPasswordInput.getText().toString());
			else
				login("", user, loginPasswordInput.getText().toString());
			break;
		}
		case R.id.btnForgetPassword:
			// Recovery needs an email in the login field; a cell phone number there shows the
			// error without sending anything.
			if (!AppUtils.isValidEmail(text(loginUserInput)))
				showRecoverError("لطفا ایمیل خود را در کادر بالا وارد نمائید");
			else
				ForgetPasswordTask.start(text(loginUserInput), this);
			break;
		case R.id.btnShowRegister:
			show(R.id.layPersonal, true);
			break;
		case R.id.btnRegister:
			// Passwords are compared exactly as typed, without the trimming and digit
			// normalisation the other fields get through text().
			if (!passwordInput.getText().toString().equals(passwordRepeatInput.getText().toString())) {
				showRegisterError("رمز عبور و تکرار آن یکسان نیستند");
				break;
			}
			// Kept in registeredUser because handleRegisterResult logs in with its email, cell
			// phone and password once the server accepts it.
			registeredUser = new UserProfile(text(introducerCodeInput), false, passwordInput.getText().toString(),
					text(firstNameInput), text(surnameInput), "", femaleRadio.isChecked() ? "F" : "M", null, "", false,
					text(cellPhoneInput), false, "", "", "", "", "", text(emailInput), "", "",
					AppUtils.getDeviceId(activity), AppUtils.getAndroidId(activity),
					AppUtils.getAppVersion(activity).toCode(), null);
			RegisterUserTask.start(registeredUser, this);
			break;
		case R.id.btnSaveProfile: {
			// Fields that are not on this form, such as the bank card, are carried over from
			// currentUser unchanged.
			UserProfile copy = copyOfCurrentUser();
			copy.firstName = text(firstNameInput);
			copy.surname = text(surnameInput);
			copy.sex = femaleRadio.isChecked() ? "F" : "M";
			copy.cellPhone1 = text(cellPhoneInput);
			copy.email = text(emailInput);
			copy.selfDescription = text(selfDescriptionInput);
			UpdateUserInfoTask.start(copy, this);
			break;
		}
		case R.id.btnProfilePhoto:
			pickImage("ProfilePhoto");
			break;
		case R.id.btnNationalCard:
			pickImage("NationalCard");
			break;
		case R.id.btnSaveBankCard: {
			String cardNo = text(bankCardInput);
			// Example: "603799123456" has 12 characters and is refused here; "6037991234567890"
			// passes if isNumeric accepts it. The check runs on text(), so the entry is already
			// trimmed and its digits normalised.
			if (cardNo.length() != 16 || !AppUtils.isNumeric(cardNo)) {
				showRegisterError("لطفا شماره 16 رقمی کارت بانکی خود را وارد نمائید");
				break;
			}
			UserProfile copy = copyOfCurrentUser();
			copy.bankAccountNo = cardNo;
			// The copy claims the card as registered; the profile that comes back from the update
			// then drives the status label through showStatus.
			copy.bankCardRegistered = true;
			UpdateUserInfoTask.start(copy, this);
			break;
		}
		case R.id.btnSaveCar:
			saveCar();
			break;
		}
	}

	private void show(int id, boolean visible) {
		rootView.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private static String text(EditText input) {
		return AppUtils.normalizeDigits(input.getText().toString().trim());
	}

	private void login(String email, String cellPhone, String password) {
		// Device details come from MainActivity.instance, not from the activity field, so this
		// does not depend on the fragment still being attached.
		Activity main = MainActivity.instance;
		LoginTask.start(new DeviceInfo(AppUtils.getDeviceId(main), AppUtils.getDeviceInfo(null), email, cellPhone,
				password, AppUtils.getAndroidId(main), AppUtils.getAppVersion(main).toCode()), this);
	}

	/** A field-by-field copy, so an update that fails leaves currentUser as it was. */
	private static UserProfile copyOfCurrentUser() {
		// getFields returns the public fields, inherited ones included; any other field keeps its
		// value from the no-argument constructor. The copy is shallow, so object-valued fields are
		// shared with currentUser.
		UserProfile copy = new UserProfile();
		try {
			for (Field field : UserProfile.class.getFields())
				field.set(copy, field.get(currentUser));
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return copy;
	}

	private void pickImage(String type) {
		pendingImageType = type;
		// The activity starts the picker, so the result reaches the activity, which passes it on
		// here. pendingImageType must be set first, because the returned Intent carries no type.
		activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 203);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or one without a URI does nothing; any other result here is taken as
		// the picture for pendingImageType.
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
			return;

		Bitmap bitmap = null;
		try {
			// Opening or decoding can fail, for example on a file that is not an image; bitmap
			// then stays null and the error dialog below is shown.
			InputStream stream = MainActivity.instance.getContentResolver().openInputStream(data.getData());
			bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bitmap == null) {
			showProfileError("تصویر انتخاب شده قابل استفاده نیست");
			return;
		}

		// The upload is a JPEG at quality 100, so large pictures are scaled to 1024 pixels at most.
		float scale = 1024f / Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (scale < 1)
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);

		// The type strings "ProfilePhoto" and "NationalCard" are the ones handleUploadResult tells
		// apart.
		UploadImageTask.start(bitmap, pendingImageType, this);
	}

	private void saveCar() {
		// getSelectedItem is null while a spinner has no adapter or no items, which the check
		// below catches.
		final CarInfo car = new CarInfo((String) carTypeSpinner.getSelectedItem(), text(carModelInput),
				(String) carColorSpinner.getSelectedItem(), text(carNoInput));
		if (car.carType == null || car.carColor == null || car.carModel.length() == 0 || car.carNo.length() == 0) {
			showCarInfoError("لطفا مشخصات اتومبیل را کامل وارد نمائید");
			return;
		}

		// This save builds its own request instead of using a task class: run() sends it, then
		// onSuccess or onError handles the outcome; the two nulls and the name are passed on to
		// ActionTask as they are.
		ActionTask.start(activity, new ActionTask.TaskAction() {
			@Override
			public ActionTask.Result run() {
				// Offline, no request is sent and the Result carries only the message.
				if (!NetworkUtils.isConnected(MainActivity.instance))
					return new ActionTask.Result("اتصال به اینترنت مقدور نمی باشد");

				org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("UpdateUserCarInfo");
				SoapClient.addParameter(request, "carInfoJsonStr", AppUtils.urlEncode(car.toJson()), String.class);

				ActionTask.Result result = new ActionTask.Result(SoapClient.invoke(request));

				// A "$" reply logs in again and resends once.
				if (result.data != null && result.data.toString().startsWith("$"))
					result = MainActivity.runSyncCheck(false) ? new ActionTask.Result(SoapClient.invoke(request))
							: new ActionTask.Result(AppUtils.sessionExpiredMessage);

				return result;
			}
		}, new ActionTask.SuccessCallback() {
			@Override
			public void onSuccess(ActionTask.Result result) {
				// Replies: "$" means an expired session, "#" is followed by a URL-encoded server
				// message, and anything else means success.
				String reply = result.data.toString();
				if (reply.startsWith("$")) {
					showCarInfoError(AppUtils.sessionExpiredMessage);
				} else if (reply.startsWith("#")) {
					showCarInfoError(URLDecoder.decode(reply.substring(1)));
				} else {
					userCar = car;
					// The saved profile now records a car, so checks on currentUser.carInfo pass
					// without a new login.
					currentUser.carInfo = true;
					UserSession.saveProfile(MainActivity.instance, currentUser);
					showMessage("مشخصات اتومبیل با موفقیت ثبت شد");
				}
			}
		}, new ActionTask.ErrorCallback() {
			@Override
			public void onError(ActionTask.Result result) {
				showCarInfoError(result.message);
			}
		}, null, null, "UpdateUserCarInfoSoapTask");
	}

	private void showPhoto() {
		// A new photo waits for approval in imageUrlTemp; until then it is the one shown.
		String url = (currentUser.imageUrlTemp == null || currentUser.imageUrlTemp.length() == 0)
				? currentUser.imageUrl : currentUser.imageUrlTemp;
		if (url != null && url.length() > 0)
			Glide.with(rootView.getContext()).load(url).into(profileImage);
	}

	private void showStatus() {
		AppUtils.setStatusText(nationalCardStatus, currentUser.idCardRegistered, currentUser.idCardVerified);
		AppUtils.setStatusText(bankCardStatus, currentUser.bankCardRegistered, currentUser.bankAccountVerified);
	}

	private void selectItem(Spinner spinner, List<String> items, String value) {
		// Leaves the spinner alone while the list is missing or lacks the value, so a car whose
		// type is not in the list keeps the spinner's current item.
		if (items != null && value != null && items.indexOf(value) >= 0)
			spinner.setSelection(items.indexOf(value));
	}

	private void showCar() {
		if (userCar != null) {
			selectItem(carTypeSpinner, carTypes, userCar.carType);
			selectItem(carColorSpinner, carColors, userCar.carColor);
		}
	}

	private void showMessage(String message) {
		// Callbacks can arrive after onDetach has set activity to null; the message is then
		// dropped.
		if (activity != null)
			new AlertDialogEx.AlertDialogBuilder(activity).setTitle("راهیار").setMessage(message)
					.setCancelable(false).setPositiveButton("تائید", null).create().show();
	}

	private void showError(String message) {
		AppUtils.showErrorDialog(activity, message, null);
	}

	private void showProgress(AsyncTask<?, ?, ?> task) {
		// All progress callbacks share one wait dialog, and each hide method dismisses it
		// whichever task opened it.
		WaitDialog.showWaitDialogCancellable(activity, task, false);
	}

	//region Task callbacks
	public void showLoginProgress(AsyncTask<?, ?, ?> task) { showProgress(task); }
	public void hideLoginProgress() { WaitDialog.dismissWaitDialog(); }
	public void showLoginError(String message) { showError(message); }

	public void onLoginSuccess(UserProfile profile) {
		// The login is handed to the activity, then the app navigates to the profile entry, so the
		// logged-in form is shown.
		MainActivity.instance.onLoggedIn(profile, true, true);
		MainActivity.instance.navigateTo(MenuAction.Profile);
	}

	public void showRegisterProgress(AsyncTask<?, ?, ?> task) { showProgress(task); }
	public void hideRegisterProgress() { WaitDialog.dismissWaitDialog(); }
	public void showRegisterError(String message) { showError(message); }

	/**
	 * updated is false after a registration, which then logs in with the same credentials, and
	 * true after UpdateUserInfo, whose profile becomes the current one.
	 */
	public void handleRegisterResult(UserProfile profile, boolean updated) {
		if (updated) {
			currentUser = profile;
			// The profile is saved before the message, so the update is kept even if the dialog is
			// never confirmed.
			UserSession.saveProfile(MainActivity.instance, profile);
			// showStatus writes to the status labels, which exist only after onCreateView.
			if (rootView != null)
				showStatus();
			showMessage("اطلاعات با موفقیت ذخیره شد");
		} else {
			showMessage("ثبت نام با موفقیت انجام شد");
			// The success dialog stays open while the login runs; its result then arrives through
			// onLoginSuccess or showLoginError.
			login(registeredUser.email, registeredUser.cellPhone1, registeredUser.password);
		}
	}

	public void showProfileProgress(AsyncTask<?, ?, ?> task) { showProgress(task); }
	public void hideProfileProgress() { WaitDialog.dismissWaitDialog(); }
	public void showProfileError(String message) { showError(message); }

	public void handleUploadResult(String url, String type) {
		// The national card only becomes registered and awaits approval; any other type is the
		// profile photo, whose URL waits in imageUrlTemp.
		if ("NationalCard".equals(type)) {
			currentUser.idCardRegistered = true;
		} else {
			currentUser.imageUrlTemp = url;
			showPhoto();
		}
		// Saved locally so the change outlives the process; showStatus then shows the card as
		// registered but not yet verified.
		UserSession.saveProfile(MainActivity.instance, currentUser);
		showStatus();
		showMessage("تصویر با موفقیت ارسال شد");
	}

	public void showRecoverProgress(AsyncTask<?, ?, ?> task) { showProgress(task); }
	public void hideRecoverProgress() { WaitDialog.dismissWaitDialog(); }
	public void showRecoverError(String message) { showError(message); }
	public void showRecoverSuccess(String text) { showMessage(text); }

	public void showUpdateProgress(AsyncTask<?, ?, ?> task) { showProgress(task); }
	public void hideUpdateProgress() { WaitDialog.dismissWaitDialog(); }
	public void showCarInfoError(String message) { showError(message); }

	public void onCarInfoUpdated(CarInfo car) {
		// null when the reply is not valid car JSON.
		if (car == null)
			return;
		userCar = car;
		// The text fields are filled at once; the spinners need their lists, so showCar may select
		// nothing until addCarTypes and addCarColors have run.
		carModelInput.setText(car.carModel);
		carNoInput.setText(car.carNo);
		showCar();
	}

	public void addCarTypes(List<String> list) {
		carTypes = list;
		// A new adapter resets the spinner's selection, so showCar runs afterwards to select the
		// saved car again.
		carTypeSpinner.setAdapter(new SpinnerStringAdapter(rootView.getContext(), list));
		showCar();
	}

	public void addCarColors(List<String> list) {
		carColors = list;
		carColorSpinner.setAdapter(new SpinnerStringAdapter(rootView.getContext(), list));
		showCar();
	}
	//endregion
}
