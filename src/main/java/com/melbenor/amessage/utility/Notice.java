package com.melbenor.amessage.utility;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.melbenor.amessage.Amessage;
import com.melbenor.amessage.R;
import com.melbenor.amessage.network.Rest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Notifications of new messages: a repeating alarm wakes this receiver, which asks the server
 * for the dialogs and tells of an unread message
 */
public class Notice extends BroadcastReceiver {

    /**
     * Action of the alarm's broadcast, as in the manifest
     */
    public static final String ACTION = "com.melbenor.amessage.NOTICE";

    private static final String channelId = "messages";

    private Context context;
    private PendingResult pendingResult;

    /**
     * Replaces any earlier schedule with a check every notificationPeriod milliseconds
     *
     * @param        context Context of the application
     * @param        settings Settings of the application
     */
    public void scheduleNotification(final Context context, final Map<String, String> settings) {
        final long period = Long.parseLong(settings.get("notificationPeriod"));
        final Intent intent = new Intent(ACTION).setClass(context, Notice.class);
        final PendingIntent alarm = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period, period, alarm);
    }

    /**
     * The check: asks the server for the dialogs when a user is logged in
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Map<String, String> settings = new Utility(context).getSettings(new String[0]);
        final String restToken = settings.get("restToken");
        if (restToken == null || restToken.equals("")) return;

        this.context = context;
        pendingResult = goAsync();

        final Map<String, String> parameters = new HashMap<>();
        parameters.put("restMethod", "get_dialogs");
        parameters.put("custom", "");
        new Rest<>(this, settings, parameters, "setRestResult");
    }

    /**
     * Reply of the server: a notification when a dialog has an unread message
     */
    public void setRestResult(final Object[] taskData, final Object result) {
        try {
            final JSONObject json = new JSONObject((String) result);
            final Iterator<String> keys = json.keys();

            while (keys.hasNext()) {
                if (json.getJSONObject(keys.next()).getString("read").equals("0")) {
                    showNotification();
                    break;
                }
            }
        } catch (Exception e) {
            Utility.setException(e);
        } finally {
            pendingResult.finish();
        }
    }

    private void showNotification() {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, Amessage.class), PendingIntent.FLAG_UPDATE_CURRENT);
        final String title = context.getString(R.string.appName);

        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }

        builder.setSmallIcon(R.drawable.dialogs)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.noticeText))
                .setContentIntent(open)
                .setAutoCancel(true);
        manager.notify(1, builder.build());
    }
}
