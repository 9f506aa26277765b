/*
 * Uploads a bitmap of a given type as Base64 to the server in the background for ProfileFragment.
 * It checks the session with runSyncCheck(false) before sending, rather than retrying after a "$"
 * reply. handleResult treats a "#" reply as an error; any other reply text, with "_thumb" removed,
 * is passed with the type to handleUploadResult.
 */
package com.renravo.soap;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.renravo.MainActivity;
import com.renravo.ProfileFragment;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UploadImageTask extends AsyncTask<Void,Void, SoapResult> {

    public static UploadImageTask start(Bitmap bmp, String type, ProfileFragment profileFragment) {
        return (UploadImageTask)new UploadImageTask(bmp, type, profileFragment).execute();
    }

    Bitmap bitmap;
    String type;
    ProfileFragment callback;
    public UploadImageTask(Bitmap bmp, String type, ProfileFragment profileFragment) {
        bitmap = bmp;
        this.type = type;
        callback = profileFragment;
    }

    @Override
    protected void onPreExecute() {
        callback.showProfileProgress(this);
        super.onPreExecute();
    }

    @Override
    protected SoapResult doInBackground(Void... params) {
        Thread.currentThread().setName("UploadImageSoapTask: " + type);
        if (!NetworkUtils.isConnected(MainActivity.instance))
            return new SoapResult("اتصال به اینترنت مقدور نمی باشد");

        // Checked before the image is encoded, so a false check skips encoding and sending
        // entirely and returns the session-expired message.
        if (!MainActivity.runSyncCheck(false))
            return new SoapResult(AppUtils.sessionExpiredMessage);

        org.ksoap2.serialization.SoapObject request = SoapClient.createRequest("UploadImage");
        // encodeBitmapBase64 runs here on the background thread, which keeps bitmap encoding off
        // the UI thread.
        SoapClient.addParameter(request, "jpegBase64", AppUtils.encodeBitmapBase64(bitmap), String.class);
        SoapClient.addParameter(request, "type", type, String.class);

        return SoapClient.invoke(request);
    }

    @Override
    protected void onPostExecute(SoapResult result) {
        handleResult(result);
    }

    protected void handleResult(SoapResult result) {
        callback.hideProfileProgress();
        if (result.value == null) {
            callback.showProfileError(result.errorMessage);
            return;
        }
        if (result.value.toString().startsWith("#")) {
            String msg = result.value.toString().substring(1);
            try {
                msg = URLDecoder.decode(msg, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            callback.showProfileError(msg);
            return;
        }
        // replace removes every "_thumb", so "p12_thumb.jpg" becomes "p12.jpg".
        callback.handleUploadResult(result.value.toString().replace("_thumb", ""), type);
    }
}
