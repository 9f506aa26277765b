/*
 * Requests a password recovery for an email address through a background SOAP call from
 * ProfileFragment. Unlike most tasks here it has no session-expiry retry, because doInBackground
 * returns the first reply directly. handleResult still maps "$" and "#" replies to errors and
 * passes any other reply text to showRecoverSuccess.
 */
package com.renravo.soap;

import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.ProfileFragment;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class ForgetPasswordTask extends AsyncTask<Void,Void, SoapResult> {

    public static ForgetPasswordTask start(String email, ProfileFragment profileFragment) {
        return (ForgetPasswordTask) new ForgetPasswordTask(email, profileFragment).execute();
    }

    String email;
    ProfileFragment listener;
    /**
     * Holds the reply text after a successful call; it stays null until handleResult reaches its
     * success branch.
     */
    String result;
    public ForgetPasswordTask(String email, ProfileFragment listener) {
        this.email = email;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.showRecoverProgress(this);
        super.onPreExecute();
    }

    @Override
    protected SoapResult doInBackground(Void... params) {
        Thread.currentThread().setName("ForgetSoapTask");
        if (!NetworkUtils.isConnected(MainActivity.instance))
            return new SoapResult("اتصال به اینترنت مقدور نمی باشد");

        org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("ForgetPasswordNew");

        try {
            // Overwrites the email field with its URL-encoded form, so "a+b" becomes "a%2Bb"; if
            // encoding throws, the raw address is kept.
            email = URLEncoder.encode(email, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SoapClient.addParameter(request, "email", email, String.class);

        // No "$" check here: an expired-session reply goes straight to handleResult.
        return SoapClient.invoke(request);
    }

    @Override
    protected void onPostExecute(SoapResult result) {
        handleResult(result);
    }

    protected void handleResult(SoapResult result) {
        listener.hideRecoverProgress();
        if (result.value == null) {
            listener.showRecoverError(result.errorMessage);
            return;
        }
        if (result.value.toString().startsWith("$")) {//SESSION Expired
            listener.showRecoverError(AppUtils.sessionExpiredMessage);
            return;
        }
        if (result.value.toString().startsWith("#")) {
            String msg = result.value.toString().substring(1);
            try {
                msg = URLDecoder.decode(msg, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            listener.showRecoverError(msg);
            return;
        }
        // The raw reply text is stored and shown without URL-decoding.
        this.result = result.value.toString();
        listener.showRecoverSuccess(this.result);
    }
}
