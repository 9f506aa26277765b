/*
 * Fetches the user's credit in the background and hands a parsed CreditInfo to caller-supplied
 * callbacks instead of a fixed screen. The reply is Base64 text of gzip-compressed, URL-encoded
 * JSON, decoded in that order in handleResult. preCallback and finalCallback pair with the wait
 * dialog: a given preCallback replaces the dialog at start, and finalCallback is then called at
 * the end. Otherwise the dialog is shown and later dismissed.
 */
package com.renravo.soap;

import android.content.Context;
import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.WaitDialog;
import com.renravo.model.CreditInfo;

import java.io.IOException;
import java.net.URLDecoder;

public class GetCreditTask extends AsyncTask<Void,Void, SoapResult> {

    /**
     * Any callback may be null; each call site checks for null before use.
     */
    ResultCallback successCallback = null;
    ResponseHandler errorCallback = null;
    ResponseHandler preCallback = null;
    ResponseHandler finalCallback = null;
    /**
     * Set only when onPreExecute shows the WaitDialog, so handleResult knows to dismiss it instead
     * of calling finalCallback.
     */
    private boolean dialogShown = false;
    public GetCreditTask(Context context, ResultCallback successCallback, ResponseHandler errorCallback, ResponseHandler preCallback, ResponseHandler finalCallback) {
        this.context = context;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
        this.preCallback = preCallback;
        this.finalCallback = finalCallback;
    }
    public static GetCreditTask start(Context context, ResultCallback successCallback, ResponseHandler errorCallback, ResponseHandler preCallback, ResponseHandler finalCallback) {
        return (GetCreditTask) new GetCreditTask(context, successCallback, errorCallback, preCallback, finalCallback).execute();
    }

    Context context;
    @Override
    protected void onPreExecute() {
        // preCallback receives a null result and an empty message.
        if(preCallback != null)
            preCallback.onResponse(null, "");
        else {
            dialogShown = true;
            WaitDialog.showWaitDialog(context, this);
        }
        super.onPreExecute();
    }

    @Override
    protected SoapResult doInBackground(Void... params) {
        Thread.currentThread().setName("GetCreditTask");
        if (!NetworkUtils.isConnected(context))
            return new SoapResult("اتصال به اینترنت مقدور نمی باشد");

        org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("GetCredit");

        SoapResult result = SoapClient.invoke(request);

        //SESSION Expired
        if (result!=null && result.value!=null && result.value.toString().startsWith("$")) {
            if(MainActivity.runSyncCheck(false))
                result = SoapClient.invoke(request);
            else
                result = new SoapResult(AppUtils.sessionExpiredMessage);

        }

        return result;
    }

    @Override
    protected void onPostExecute(SoapResult result) {
        handleResult(result);
    }

    protected void handleResult(SoapResult result) {
        if(dialogShown)
            WaitDialog.dismissWaitDialog();
        else
            if(finalCallback != null)
                finalCallback.onResponse(null, "");
        // A missing value goes to errorCallback with the error message; this method has no "$" or
        // "#" handling.
        if (result.value == null) {
            if(errorCallback != null)
                errorCallback.onResponse(null, result.errorMessage);
            return;
        }

        byte[] compressedData = android.util.Base64.decode(result.value.toString(), android.util.Base64.DEFAULT);

        String decompressed = "";

        // A gzip failure reports to errorCallback with the result and an empty message, and stops
        // before parsing.
        try {
            decompressed = AppUtils.gzipDecompress(compressedData);
        } catch (IOException e) {
            e.printStackTrace();
            if(errorCallback != null)
                errorCallback.onResponse(result, "");
            return;
        }

        // URLDecoder.decode without a charset uses the platform default charset.
        String creditJson = URLDecoder.decode(decompressed);
        CreditInfo credit = CreditInfo.fromJson(creditJson);

        if(successCallback != null)
            successCallback.onResult(credit);
    }
}
