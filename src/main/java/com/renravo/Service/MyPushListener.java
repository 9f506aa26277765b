/*
 * Handles incoming push messages. Each message's custom JSON becomes a Notification whose message
 * holds a url-encoded InfoLink. The listener acknowledges the message to the SOAP server and drops
 * it unless the InfoLink targets this device's Android id. It then either runs a server-requested
 * background job or updates open screens and posts a system notification. Screens are reached
 * through their static instance fields and Handlers, so each update is posted as a Message instead
 * of touching views from here. showNotification builds every visible notification, opening either
 * the payload link or MainActivity with a screen to jump to.
 */
package com.renravo.Service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import co.ronash.pushe.PusheListenerService;

import com.renravo.AlertsFragment;
import com.renravo.FavoritesFragment;
import com.renravo.MainActivity;
import com.renravo.MyTripsFragment;
import com.renravo.PassengerInfoActivity;
import com.renravo.PassengersActivity;
import com.renravo.ProfileFragment;
import com.renravo.R;
import com.renravo.SearchFragment;
import com.renravo.TripInfoActivity;
import com.renravo.TripManagerFragment;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.NetworkUtils;
import com.renravo.account.UserProfile;
import com.renravo.account.UserSession;
import com.renravo.model.InfoLink;
import com.renravo.model.Notification;
import com.renravo.soap.ActionTask;
import com.renravo.soap.SoapClient;
import com.renravo.soap.SoapResult;

import java.io.IOException;

import org.ksoap2.serialization.SoapObject;
import org.json.JSONObject;

/**
 * Push service subclass with no fields; onMessageReceived is its only entry point, so nothing is
 * kept between messages.
 */
public class MyPushListener extends PusheListenerService
{
    @Override
    public void onMessageReceived(final JSONObject customContent, JSONObject pushMessage)
    {
        // Only the ForceLogout path uses this instance; every other send creates its own Message,
        // because one Message cannot be sent to a Handler twice.
        Message msg=new Message();
        final Notification notification = Notification.fromJson(customContent);

        // A message without a parseable payload or type is ignored entirely, with no
        // acknowledgement.
        if(notification !=null && notification.type!=null)
        {
            // A uniqueId of -1 skips the acknowledgement; any other id is reported to the Presence
            // call with this device's Android id, on a background task named "Presence".
            if(notification.uniqueId!=-1)
            {
                ActionTask.start(this, new ActionTask.TaskAction()
                {
                    @Override
                    public ActionTask.Result run()
                    {
                        // Without a connection the task ends with a one-string Result and the
                        // request is never built.
                        if(!NetworkUtils.isConnected(MyPushListener.this))
                        {
                            return new ActionTask.Result("\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u0642\u062f\u0648\u0631 \u0646\u0645\u06cc \u0628\u0627\u0634\u062f");
                        }
                        SoapObject request = SoapClient.createRequest("Presence");
                        SoapClient.addParameter(request,"Id",notification.uniqueId,long.class);
                        SoapClient.addParameter(request,"deviceId", AppUtils.getAndroidId(MyPushListener.this),String.class);
                        // The Presence result is discarded; the task returns null either way.
                        SoapClient.invoke(request);
                        return null;
                    }
                },null, null, new ActionTask.StartCallback()
                {
                    @Override
                    public void onStart(ActionTask thread)
                    {

                    }
                },null,"Presence");
            }

            // The notification's message field is itself url-encoded JSON; a null InfoLink ends
            // handling after the acknowledgement has already been started.
            final InfoLink infoLink = InfoLink.fromUrlEncodedJson(notification.message);

            if(infoLink == null)
                return;

            final String deviceId=AppUtils.getAndroidId(MyPushListener.this);
            // Only a message whose infoLink.id equals this device's Android id goes further;
            // infoLink.id must be non-null because equals is called on it.
            if(!infoLink.id.equals(deviceId))
            {
                // Ignore message, for other device id
                return;
            }

            // The unread count is refreshed for every accepted message, but only while
            // MainActivity exists and a user is loaded.
            if (MainActivity.instance != null && ProfileFragment.currentUser != null)
            {
                AlertsFragment.refreshUnreadCount();
            }

            // Messages with showInLoggedIn false are handled here even when nobody is logged in.
            if(!infoLink.showInLoggedIn)
            {
                if(notification.type.equals("NewMessage"))
                {
                    String titleAndMessage = infoLink.detail;
                    // detail is expected to hold title and message separated by a semicolon; the
                    // split is at the first one, so "Trip;Seats;2" gives title "Trip" and message
                    // "Seats;2".
                    int separatorIndex = titleAndMessage.indexOf(";");
                    String title = titleAndMessage.substring(0, separatorIndex);
                    String message = titleAndMessage.substring(separatorIndex + 1);
                    // The refId of 0 has no effect because directOpen is null.
                    showNotification(title, message, infoLink.link, null, 0);
                    return;
                }
                if(notification.type.equals("GetClientLog"))
                {
                    // For GetClientLog, detail carries the token the server expects back with the
                    // uploaded log.
                    final String token=infoLink.detail;
                    ActionTask.start(this, new ActionTask.TaskAction()
                    {
                        @Override
                        public ActionTask.Result run()
                        {
                            String logText= AppUtils.readFile(AppUtils.getLogFilePath());
                            try {
                                // The log text is gzip-compressed and then Base64-encoded so it
                                // travels as a SOAP string; an IOException ends the task with a
                                // null Result and nothing is sent.
                                logText= android.util.Base64.encodeToString(AppUtils.gzipCompress(logText), android.util.Base64.DEFAULT);
                                SoapObject request = SoapClient.createRequest("SendClientLog");
                                SoapClient.addParameter(request, "token", token, String.class);
                                SoapClient.addParameter(request, "logText", logText, String.class);
                                SoapResult soapResult = SoapClient.invoke(request);
                                return new ActionTask.Result(soapResult.errorMessage, soapResult.value);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    }, null, null, new ActionTask.StartCallback()
                    {
                        @Override
                        public void onStart(ActionTask thread)
                        {

                        }
                    },null,"Upload Client Log");
                }
                else if(notification.type.equals("ClientPing"))
                {
                    ActionTask.start(this, new ActionTask.TaskAction()
                    {
                        @Override
                        public ActionTask.Result run()
                        {
                            // Replies to a server ping with this device's Android id; the SOAP
                            // error text and value become the task result.
                            SoapObject request = SoapClient.createRequest("RecieveClientPing");
                            SoapClient.addParameter(request, "deviceId", deviceId, String.class);
                            SoapResult soapResult=SoapClient.invoke(request);
                            return new ActionTask.Result(soapResult.errorMessage,soapResult.value);
                        }
                    }, null, null, new ActionTask.StartCallback()
                    {
                        @Override
                        public void onStart(ActionTask thread)
                        {

                        }
                    },null,"Client Ping");
                }
            }

            // Everything below needs a stored profile with a non-empty first name; otherwise
            // handling stops here, including for GetClientLog and ClientPing after their tasks
            // were started.
            UserProfile profile = UserSession.loadProfile(this);
            if (profile == null || profile.firstName.equals(""))
                return;

            if (notification.type.equals("ForceLogout"))
            {
                String message = infoLink.detail;

                // A live MainActivity performs the logout through its handler and receives the raw
                // notification.message, not the parsed detail; otherwise the session is cleared
                // directly from this service.
                if (MainActivity.instance != null)
                {
                    msg.obj=notification.message;
                    MainActivity.instance.logoutHandler.sendMessage(msg);
                }
                else
                    MainActivity.clearSession(this);

                // The logout notice always opens MainActivity because the link is empty; the -1
                // refId is unused without directOpen.
                showNotification("خروج اجباری از حساب", message, "", null, -1);
            }
            else if (notification.type.equals("NewMessage"))
            {
                if (AlertsFragment.instance != null)
                {
                    // A fresh Message is made because each send needs its own instance.
                    msg=new Message();
                    AlertsFragment.instance.handler.sendMessage(msg);
                }
                // Uses the same first-semicolon split as the logged-out NewMessage branch.
                String titleAndMessage = infoLink.detail;
                int separatorIndex = titleAndMessage.indexOf(";");
                String title = titleAndMessage.substring(0, separatorIndex);
                String message = titleAndMessage.substring(separatorIndex + 1);

                String link = infoLink.link;
                String subType = infoLink.subType;
                // An empty or missing subType falls through to a plain notification at the end.
                if (subType != null && !subType.equals(""))
                {
                    long refId = infoLink.refId;
                    // Passenger changes on trip refId: the notification opens the passengers
                    // screen for it, the trip manager refreshes, a passengers screen showing that
                    // trip reloads, and a passenger detail screen for that trip closes.
                    if (subType.equals("NewPassenger") || subType.equals("PassengerLeft") || subType.equals("DeleteRegisterAsPassenger"))
                    {
                        showNotification(title, message, link, "passengers", refId);
                        if (TripManagerFragment.instance != null)
                        {
                            msg=new Message();
                            TripManagerFragment.instance.refreshHandler.sendMessage(msg);
                        }

                        // Only screens whose trip id equals refId react; others keep their state.
                        if (PassengersActivity.instance != null && PassengersActivity.instance.tripInfo != null && PassengersActivity.instance.tripInfo.id == refId)
                        {
                            msg=new Message();
                            PassengersActivity.instance.handler.sendMessage(msg);
                        }
                        if (PassengerInfoActivity.instance != null && PassengerInfoActivity.instance.tripInfo != null && PassengerInfoActivity.instance.tripInfo.id == refId)
                        {
                            PassengerInfoActivity.instance.finish();
                        }
                        return;
                    }
                    // A reply to the user's request on trip refId: the search, my trips and
                    // favorites screens each get a Pair of subType and refId. An open
                    // TripInfoActivity for that trip has its flags set before its handler redraws.
                    if (subType.equals("PassengerRejected") || subType.equals("PassengerAccepted"))
                    {
                        showNotification(title, message, link, "tripInfo", refId);
                        if (SearchFragment.instance != null)
                        {
                            msg=new Message();
                            msg.obj=new android.support.v4.util.Pair<String, Long>(subType,refId);
                            SearchFragment.instance.handler.sendMessage(msg);
                        }
                        if (MyTripsFragment.instance != null)
                        {
                            msg=new Message();
                            msg.obj=new android.support.v4.util.Pair<String, Long>(subType,refId);
                            MyTripsFragment.instance.passengerHandler.sendMessage(msg);
                        }
                        if (FavoritesFragment.instance != null)
                        {
                            msg=new Message();
                            msg.obj=new android.support.v4.util.Pair<String, Long>(subType,refId);
                            FavoritesFragment.instance.updateHandler.sendMessage(msg);
                        }
                        if (TripInfoActivity.instance != null && TripInfoActivity.instance.trip != null && TripInfoActivity.instance.trip.id == refId)
                        {
                            msg=new Message();
                            // Rejected clears both isNowPassenger and passengerAccepted, and
                            // accepted sets both, so the two flags match after this update.
                            if(subType.equals("PassengerRejected"))
                            {
                                TripInfoActivity.instance.trip.isNowPassenger=false;
                                TripInfoActivity.instance.trip.passengerAccepted=false;
                                TripInfoActivity.instance.handler.sendMessage(msg);
                            }
                            else if(subType.equals("PassengerAccepted"))
                            {
                                TripInfoActivity.instance.trip.isNowPassenger=true;
                                TripInfoActivity.instance.trip.passengerAccepted=true;
                                TripInfoActivity.instance.handler.sendMessage(msg);
                            }
                        }
                        return;
                    }
                }
                // Unknown subTypes and messages without one get a notification that opens the
                // link, or MainActivity with no target screen.
                showNotification(title, message, link, null, -1);
            }
        }
    }

    /**
     * Posts one auto-cancelling notification with the app's sound. A non-empty link opens that URI
     * in whatever app handles it. Otherwise MainActivity opens, and directOpen and refId name the
     * screen and item, as with "passengers" or "tripInfo".
     */
    private void showNotification(String title, String message, String link, String directOpen, long refId)
    {
        Intent intent;
        if (link != null && !link.equals(""))
        {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
        }
        else
        {
            intent =new Intent(this,MainActivity.class);
            if (directOpen != null)
            {
                intent.putExtra("directOpen", directOpen);
                intent.putExtra("directOpenRefId", refId);
            }
            // CLEAR_TOP finishes any activities stacked above an existing MainActivity, so it ends
            // up on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // The same rotating number is both the notification id and the PendingIntent request code.
        // Different request codes keep PendingIntents apart, so FLAG_UPDATE_CURRENT cannot
        // overwrite the extras of a notification with another id. ONE_SHOT lets each intent fire
        // only once.
        int notificationId = AppUtils.rotateIndex(this);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // Builds an android.resource URI pointing at the package's raw notification sound.
        Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.snd_notification);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.favicon)
                .setColor(Color.parseColor("#2E7D32"))
                .setContentTitle("نمونه - " + title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId , mBuilder.build());
    }
}
