/*
 * Shows one passenger's request to join a driver's trip and lets the driver dial them, accept or
 * reject the request, and rate them after the trip. onCreate reads a Passenger and a TripInfo from
 * the launching intent, fills the labels and badge icons from them, and wires every button.
 * Accepting and rejecting are handed to AcceptPassengerTask and DeletePassengerTask together with
 * the static instance, while rating runs a SOAP call through ActionTask. The passenger's accepted
 * and ratedByDriver flags are changed in place, and each exit path (back key, return button or
 * confirmed rejection) calls finishWithResult before finishing, so the caller receives the updated
 * flags. The static instance is shared with those tasks and callbacks, which check it for null
 * once onDestroy has cleared it.
 */
package com.renravo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.CustomToast;
import com.renravo.Tools.DateUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.alertdialogex.AlertDialogEx;
import com.renravo.model.Passenger;
import com.renravo.model.TripInfo;
import com.renravo.soap.AcceptPassengerTask;
import com.renravo.soap.ActionTask;
import com.renravo.soap.ActionTask.Result;
import com.renravo.soap.DeletePassengerTask;
import com.renravo.soap.SoapClient;
import com.renravo.soap.SoapResult;

import org.ksoap2.serialization.SoapObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;

/**
 * Holds the passenger and trip for the screen's whole lifetime; several handlers reach the
 * activity through the static instance rather than the enclosing reference.
 */
public class PassengerInfoActivity extends Activity {
    Button acceptButton;
    Button deleteButton;
    ImageView acceptedImage;
    /**
     * Set in onCreate and cleared in onDestroy; the public show and hide methods skip their work
     * while it is null.
     */
    public static PassengerInfoActivity instance;
    /**
     * Its accepted and ratedByDriver fields are modified by this screen and read back in
     * finishWithResult for the result intent.
     */
    Passenger passenger;
    ImageView callImage;
    public TripInfo tripInfo;

    @Override
    protected void onDestroy() {
        // Clears the field only if it still points to this object, so destroying an older copy of
        // the screen does not wipe the reference held by a newer one.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * Only Delete changes the result intent; BackPressed and ReturnButton produce identical
     * extras.
     */
    private enum ExitReason {
        BackPressed,
        ReturnButton,
        Delete
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_info);
        // Assigned before any listener or task is created, because the click handlers and dialogs
        // below use it as their context.
        instance = this;

        // Both extras are dereferenced without a null check further down, so the launching intent
        // must supply a passenger and a tripInfo.
        passenger = getIntent().getParcelableExtra("passenger");
        tripInfo = getIntent().getParcelableExtra("tripInfo");
        Button returnButton = (Button) findViewById(R.id.btnReturn);
        acceptButton = (Button) findViewById(R.id.btnAccept);
        deleteButton = (Button) findViewById(R.id.btnDelete);
        final TextView nameView = (TextView) findViewById(R.id.lblNameFamily);
        final TextView cellPhoneView = (TextView) findViewById(R.id.lblCellPhone);

        TextView nationalIdView = (TextView) findViewById(R.id.lblNationalID);
        TextView marriedView = (TextView) findViewById(R.id.lblMarried);
        TextView ageView = (TextView) findViewById(R.id.lblAge);
        TextView registerDateTime = (TextView) findViewById(R.id.lblRegisterAsPassengerDateTime);
        TextView passengerSeatCountView = (TextView) findViewById(R.id.lblPassengerSeatCount);
        TextView requestCommentView = (TextView) findViewById(R.id.lblRequestComment);
        TextView selfDescriptionView = (TextView) findViewById(R.id.lblSelfDescription);
        callImage = (ImageView) findViewById(R.id.imgCall);
        ImageView cellPhoneImg = (ImageView) findViewById(R.id.imgCellPhoneVerified);
        ImageView bankAccountImg = (ImageView) findViewById(R.id.imgBankAccountVerified);
        ImageView idCardImg = (ImageView) findViewById(R.id.imgIdCardVerified);
        ImageView emailImg = (ImageView) findViewById(R.id.imgEmailVerified);
        ImageView sexImg = (ImageView) findViewById(R.id.imgSexVerified);
        ImageView instagramImg = (ImageView) findViewById(R.id.imgInstagramVerified);
        acceptedImage = (ImageView) findViewById(R.id.imgAccepted);

        ImageView profileImage = (ImageView) findViewById(R.id.imgProfileImage);
        RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        ratingBar.setRating(0);
        callImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number filled in; the driver still
                // has to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // The label may join two numbers; the first one shown is dialled.
                intent.setData(Uri.parse("tel:" + (passenger.cellPhone1.equals("") ? passenger.cellPhone2 : passenger.cellPhone1)));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // A device with no dialer throws ActivityNotFoundException, which is reported
                    // as a short toast instead of crashing the screen.
                    CustomToast.makeToast(PassengerInfoActivity.instance, "خطا در شماره گیری", Toast.LENGTH_SHORT).show();
                }
            }
        });
        nameView.setText(passenger.firstName + " " + passenger.surname);
        nationalIdView.setText(passenger.nationalId);
        marriedView.setText(passenger.married ? "متاهل" : "مجرد");
        ageView.setText(String.valueOf(passenger.age));
        // If either number is empty the two are simply joined, so "01" and "" give "01"; if both
        // are set they are separated, so "01" and "02" give "01 - 02"; if both are empty the label
        // is blank.
        if (passenger.cellPhone1.equals("") || passenger.cellPhone2.equals(""))
            cellPhoneView.setText(passenger.cellPhone1 + passenger.cellPhone2);
        else
            cellPhoneView.setText(passenger.cellPhone1 + " - " + passenger.cellPhone2);
        // The call icon appears only when the shown text begins with "0"; a blank label or a
        // number in another format hides it.
        if (cellPhoneView.getText().toString().startsWith("0"))
            callImage.setVisibility(View.VISIBLE);
        else
            callImage.setVisibility(View.GONE);
        ImageView ratingStar2 = (ImageView) findViewById(R.id.imgStar2);
        ImageView ratingStar3 = (ImageView) findViewById(R.id.imgStar3);
        ImageView ratingStar4 = (ImageView) findViewById(R.id.imgStar4);
        ImageView ratingStar5 = (ImageView) findViewById(R.id.imgStar5);
        // With no ratings yet, a fixed value of 2 is passed instead of the stored rate; only stars
        // two to five are looked up and passed to setRatingImages.
        if (passenger.rateCount == 0) {
            AppUtils.setRatingImages(ratingStar2, ratingStar3, ratingStar4, ratingStar5, (byte) 2, R.drawable.ic_star_13_empty);
        } else {
            AppUtils.setRatingImages(ratingStar2, ratingStar3, ratingStar4, ratingStar5, passenger.rate, R.drawable.ic_star_13_empty);
        }
        String amPm = DateUtils.getAmPm(passenger.registerDateTime);
        // HOUR_OF_DAY runs 0 to 23 and both parts are padded to two digits, so 9:05 gives "09:05",
        // followed by the date in front and the am/pm marker after it.
        String timeString = AppUtils.zeroPad(passenger.registerDateTime.get(Calendar.HOUR_OF_DAY), 2) + ":" + AppUtils.zeroPad(passenger.registerDateTime.get(Calendar.MINUTE), 2);
        registerDateTime.setText(DateUtils.formatDate(passenger.registerDateTime) + " " + timeString + " " + amPm);
        // The count is the number of seats the passenger asked for, shown with a unit suffix.
        passengerSeatCountView.setText(Integer.toString(passenger.count) + " نفر");
        requestCommentView.setText(passenger.requestComment);
        selfDescriptionView.setText(passenger.selfDescription);
        // The email badge is hidden whatever the passenger's data; the other badges are hidden
        // only when their verified flag is false.
        emailImg.setVisibility(View.GONE);
        if (!passenger.cellPhoneVerified) {
            cellPhoneImg.setVisibility(View.GONE);
        }
        if (!passenger.bankAccountVerified) {
            bankAccountImg.setVisibility(View.GONE);
        }
        if (!passenger.idCardVerified) {
            idCardImg.setVisibility(View.GONE);
        }
        if (!passenger.instagramVerified) {
            instagramImg.setVisibility(View.GONE);
        }
        // The sex badge stays visible only when sex is exactly "F" (case-sensitive) and
        // sexVerified is true; any other value, including "f", hides it.
        if (!passenger.sex.equals("F") || !passenger.sexVerified) {
            sexImg.setVisibility(View.GONE);
        }

        // An "img=&" in the passenger's image URL marks an empty image parameter, so a default icon
        // is chosen by a case-insensitive "sex=f" match.
        if (passenger.imageUrl.contains("img=&")) {
            // A URL containing "SEX=F" or "sex=f" picks the woman icon; anything else picks the
            // man icon.
            if (passenger.imageUrl.toLowerCase().contains("sex=f"))
                profileImage.setImageResource(R.drawable.user_woman_driver_72);
            else
                profileImage.setImageResource(R.drawable.user_man_driver_72);
            // The built-in icon is rescaled here to 150, the same size the downloaded image gets
            // in the other branch.
            AppUtils.setScaledImage(instance, null, profileImage, 150);
        } else {
            // Removing "_thumb" from the URL loads the full image instead of the thumbnail, and
            // dontAnimate makes Glide skip its fade-in.
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.dontAnimate();
            Glide.with(this)
                    .load(passenger.imageUrl.replace("_thumb", ""))
                    .apply(requestOptions)
                    .into(profileImage);

            // The view gets new LinearLayout parameters of 150 by 150 dp, converted to pixels for
            // this screen's density.
            profileImage.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.dpToPx(this, 150), AppUtils.dpToPx(this, 150)));
        }
        // A trip that departed before today hides both accept and reject; otherwise only accept is
        // hidden once the passenger is accepted, and the reject button keeps its layout
        // visibility.
        if (AppUtils.isBeforeToday(tripInfo.departureTime)) {
            acceptButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        } else {
            if (passenger.accepted) {
                acceptButton.setVisibility(View.GONE);
            } else
                acceptButton.setVisibility(View.VISIBLE);
        }
        // The accepted badge depends only on the flag, so it is still shown for past trips.
        if (passenger.accepted) {
            acceptedImage.setVisibility(View.VISIBLE);
        } else {
            acceptedImage.setVisibility(View.GONE);
        }

        final LinearLayout ratingPanel = (LinearLayout) findViewById(R.id.panelRating);
        // The rating panel appears only if the driver has not rated this passenger yet, the trip
        // is marked done, and AppUtils.isWithinWindow accepts the departure time.
        if (passenger.ratedByDriver)
            ratingPanel.setVisibility(View.GONE);
        else if (tripInfo.done && AppUtils.isWithinWindow(tripInfo.departureTime))
            ratingPanel.setVisibility(View.VISIBLE);
        else

            ratingPanel.setVisibility(View.GONE);
        Button btnSubmitRating = (Button) findViewById(R.id.btnSubmitRating);

        btnSubmitRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The float rating is truncated by the byte cast, so 3.5 stars become 3 and half a
                // star becomes 0, which the check below rejects.
                final byte rate = (byte) ((RatingBar) findViewById(R.id.ratingBar)).getRating();
                if (rate < 1) {
                    new AlertDialogEx.AlertDialogBuilder(PassengerInfoActivity.instance)
                            .setTitle("راهیار")
                            .setMessage("لطفا ابتدا امتیاز مسافر را با ستاره ها مشخص نمائید.")
                            .setPositiveButton("تائید", null)
                            .create().show();
                } else {
                    // The description is read when the button is clicked and kept in a final local
                    // so the anonymous task can use it.
                    final String description = ((EditText) findViewById(R.id.txtRateDescription)).getText().toString().trim();
                    ActionTask.start(
                            PassengerInfoActivity.instance,
                            new ActionTask.TaskAction() {
                                @Override
                                public ActionTask.Result run() {

                                    Result result;
                                    // Without a connection no request is sent; the Result carries
                                    // only the message text.
                                    if (!NetworkUtils.isConnected(PassengerInfoActivity.instance))
                                        result = new Result("اتصال به اینترنت مقدور نمی باشد");
                                    else {
                                        // The rate, already a byte, is widened back to int for the
                                        // Integer parameter alongside the passenger id, user id
                                        // and trimmed description.
                                        SoapObject request = SoapClient.createRequest("DriverRatePassenger");
                                        SoapClient.addParameter(request, "passengerId", passenger.passengerId, long.class);
                                        SoapClient.addParameter(request, "passengerUserId", passenger.userId, Integer.class);
                                        SoapClient.addParameter(request, "rate", (int) rate, Integer.class);
                                        SoapClient.addParameter(request, "description", description, String.class);
                                        SoapResult soapResult = SoapClient.invoke(request);
                                        result = new Result(soapResult.errorMessage, soapResult.value);
                                        // A "$" reply triggers a check through MainActivity and at most one retry
                                        if (soapResult != null && soapResult.value != null && soapResult.value.toString().startsWith("$")) {
                                            // If the check succeeds the same request object is
                                            // sent once more and its reply replaces the first; if
                                            // it fails, the result becomes the session-expired
                                            // message and no second call is made.
                                            if (MainActivity.runSyncCheck(false)) {
                                                soapResult = SoapClient.invoke(request);
                                                result = new Result(soapResult.errorMessage, soapResult.value);
                                            } else {
                                                soapResult = new SoapResult(AppUtils.sessionExpiredMessage);
                                                result = new Result(soapResult.errorMessage, soapResult.value);
                                            }
                                        }
                                    }
                                    return result;
                                }
                            }
                            ,
                            new ActionTask.SuccessCallback() {
                                @Override
                                public void onSuccess(Result result) {
                                    // The screen may have been destroyed while the request ran, in
                                    // which case the reply is dropped without showing anything.
                                    if (PassengerInfoActivity.instance != null) {
                                        // Only the exact text "OK" counts as success; only then is
                                        // the panel hidden and ratedByDriver set, so the result
                                        // intent reports the passenger as rated.
                                        if (result.data.toString().equals("OK")) {
                                            ratingPanel.setVisibility(View.GONE);
                                            passenger.ratedByDriver = true;
                                            new AlertDialogEx.AlertDialogBuilder(PassengerInfoActivity.instance)
                                                    .setTitle("راهیار")
                                                    .setMessage("با تشکر از نظر شما")
                                                    .setCancelable(false)
                                                    .setPositiveButton("تائید", null)
                                                    .create().show();
                                        } else {
                                            // Any other reply is a prefix character followed by a URL-encoded message
                                            String error = result.data.toString().substring(1);
                                            try {
                                                // If UTF-8 decoding throws, the still-encoded text
                                                // from the previous line is what the dialog shows.
                                                error = URLDecoder.decode(error, "UTF-8");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                            new AlertDialogEx.AlertDialogBuilder(PassengerInfoActivity.instance)
                                                    .setTitle("خطا")
                                                    .setMessage(error)
                                                    .setCancelable(false)
                                                    .setPositiveButton("تائید", null)
                                                    .create().show();

                                        }
                                    }
                                }
                            },
                            new ActionTask.ErrorCallback() {
                                @Override
                                public void onError(Result result) {

                                }
                            },
                            null,
                            null,
                            "SendRating for passenger"
                    );
                }
            }
        });

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result is stored before finish so the calling screen receives the current
                // flags.
                finishWithResult(ExitReason.ReturnButton);
                finish();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The accept task starts only after the driver confirms in this dialog; choosing
                // cancel does nothing.
                new AlertDialogEx.AlertDialogBuilder(instance)
                        .setTitle("تائید")
                        .setMessage("آیا اطمینان دارید؟")
                        .setNegativeButton("انصراف", null)
                        .setPositiveButton("بله", new AlertDialogEx.AlertDialogClickListener() {
                            @Override
                            public void onClick(AlertDialogEx dialog, int which) {
                                // The task gets the passenger id and the static instance so it can
                                // report back to this screen.
                                AcceptPassengerTask.start(passenger.passengerId, instance);

                            }
                        }).create().show();

            }

        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rejecting also asks for confirmation first, with a message that a rejected
                // request can only come back if the passenger asks again.
                new AlertDialogEx.AlertDialogBuilder(instance)
                        .setTitle("تائید")
                        .setMessage("با رد درخواست امکان تائید مجدد آن تنها با درخواست مجدد وی امکان پذیر خواهد بود.\n\nرد گردد؟")
                        .setNegativeButton("انصراف", null)
                        .setPositiveButton("بله", new AlertDialogEx.AlertDialogClickListener() {
                            @Override
                            public void onClick(AlertDialogEx dialog, int which) {
                                // The screen closes only later, when the driver dismisses the
                                // dialog opened by showDeleteConfirmation.
                                DeletePassengerTask.start(passenger.passengerId, instance);

                            }
                        }).create().show();

            }

        });
        acceptedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This toast variant is given the badge view as an extra argument and shows a
                // longer message.
                CustomToast.makeToast(PassengerInfoActivity.instance, "درخواست تائید شده ", Toast.LENGTH_LONG, acceptedImage).show();
            }
        });

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ImageViewerActivity.class);
                // The viewer gets the same "_thumb"-stripped URL as the Glide load, even when the
                // default icon was shown instead.
                intent.putExtra("src", passenger.imageUrl.replace("_thumb", ""));
                startActivity(intent);
            }
        });

        // Scrolls the ScrollView back to the top once every view has been filled.
        AppUtils.scrollToTop((ScrollView) findViewById(R.id.sv));

    }

    /**
     * Only stores the result intent and does not close the screen, so each caller follows it with
     * finish or super.onBackPressed. A delete sends "Deleted" as true and no "Accepted" extra;
     * other reasons send the current accepted flag, and "RatedByDriver" is always added.
     */
    protected void finishWithResult(ExitReason reason) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("passengerId", passenger.passengerId);
        if (reason == ExitReason.Delete)
            resultIntent.putExtra("Deleted", true);
        else
            resultIntent.putExtra("Accepted", passenger.accepted);
        resultIntent.putExtra("RatedByDriver", passenger.ratedByDriver);
        setResult(Activity.RESULT_OK, resultIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_passenger_info, menu);
        return true;
    }

    /**
     * Passes the running task's handle to the wait dialog, which is shown with this activity as
     * its context.
     */
    public void showProgress(AsyncTask handle) {
        WaitDialog.showWaitDialog(this, handle);
    }

    public void hideProgress() {
        // The dismiss is skipped once onDestroy has cleared the instance.
        if (instance != null)
            WaitDialog.dismissWaitDialog();
    }

    /**
     * errorMessage must not be null; an empty string is replaced by a generic error text before
     * the dialog is built.
     */
    public void showError(String errorMessage) {
        if (instance != null) {
            if (errorMessage.equals(""))
                errorMessage = "خطای نا مشخص";
            new AlertDialogEx.AlertDialogBuilder(instance)
                    .setTitle("خطا")
                    .setMessage(errorMessage)
                    .setPositiveButton("تائید", null)
                    .create().show();
        }
    }

    /**
     * The accepted flag is set as soon as this runs, before the dialog is dismissed, so leaving
     * the screen afterwards reports the passenger as accepted.
     */
    public void showAcceptConfirmation() {
        if (instance != null) {
            passenger.accepted = true;
            new AlertDialogEx.AlertDialogBuilder(instance)
                    .setTitle("راهیار")
                    .setMessage("تائید شما ثبت شد")
                    .setCancelable(false)
                    .setPositiveButton("تائید", new AlertDialogEx.AlertDialogClickListener() {
                        @Override
                        public void onClick(AlertDialogEx dialog, int which) {
                            // The badge and button changes wait until the driver taps the dialog's
                            // button; the dialog cannot be cancelled, so that tap is the only way
                            // out of it.
                            acceptedImage.setVisibility(View.VISIBLE);
                            acceptButton.setVisibility(View.GONE);
                            // The reject button is made visible again because the past-trip branch
                            // of onCreate may have hidden it.
                            deleteButton.setVisibility(View.VISIBLE);
                        }
                    })
                    .create().show();
        }
    }

    /**
     * The dialog cannot be cancelled, so its button is the only path to the Delete result and the
     * closing of the screen.
     */
    public void showDeleteConfirmation() {
        if (instance != null) {
            new AlertDialogEx.AlertDialogBuilder(instance)
                    .setTitle("راهیار")
                    .setMessage("درخواست حذف گردید")
                    .setCancelable(false)
                    .setPositiveButton("تائید", new AlertDialogEx.AlertDialogClickListener() {
                        @Override
                        public void onClick(AlertDialogEx dialog, int which) {
                            // ExitReason.Delete puts "Deleted" into the result in place of the
                            // "Accepted" flag.
                            finishWithResult(ExitReason.Delete);
                            finish();
                        }
                    })
                    .create().show();
        }
    }

    @Override
    public void onBackPressed() {
        // The result is stored before super.onBackPressed, which finishes the activity.
        finishWithResult(ExitReason.BackPressed);
        super.onBackPressed();
    }

    public void showLoading(AsyncTask handle) {
        // Takes the same task handle as showProgress and shows the same wait dialog.
        WaitDialog.showWaitDialog(this, handle);
    }

    public void hideLoading() {
        // As in hideProgress, nothing is dismissed once the instance has been cleared.
        if (instance != null)
            WaitDialog.dismissWaitDialog();
    }

    public void showErrorDialog(String errorMessage) {
        if (instance != null) {
            // As in showError, errorMessage must not be null, and an empty string is replaced by
            // the generic error text.
            if (errorMessage.equals(""))
                errorMessage = "خطای نا مشخص";
            new AlertDialogEx.AlertDialogBuilder(instance)
                    .setTitle("خطا")
                    .setMessage(errorMessage)
                    .setPositiveButton("تائید", null)
                    .create().show();
        }
    }
}
