// Stand-in for the Pushe push SDK (co.ronash.pushe.PusheListenerService). A push is delivered by
// starting the app's subclass of this service (startService) with the push as JSON text in the
// intent extras:
//   "customContent": the push's custom JSON object, handed to onMessageReceived as customContent;
//   "pushMessage":   optional, the whole push message as a JSON object (empty when absent).
// Each start hands its push to onMessageReceived on the main thread; an intent without a valid
// "customContent" is ignored. The service stops itself when no start is left.
package co.ronash.pushe;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PusheListenerService extends Service {
    public static final String EXTRA_CUSTOM_CONTENT = "customContent";
    public static final String EXTRA_PUSH_MESSAGE = "pushMessage";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String customContent = intent == null ? null : intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
        if (customContent != null) {
            try {
                String pushMessage = intent.getStringExtra(EXTRA_PUSH_MESSAGE);
                onMessageReceived(new JSONObject(customContent),
                        pushMessage == null ? new JSONObject() : new JSONObject(pushMessage));
            } catch (JSONException e) {
                Log.w("Pushe", "push is not a JSON object: " + e.getMessage());
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Called with each push; the app's subclass handles it. */
    public void onMessageReceived(JSONObject customContent, JSONObject pushMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
