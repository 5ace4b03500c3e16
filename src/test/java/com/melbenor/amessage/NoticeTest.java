/*
 * Checks the periodic notice of unread messages. After login the app must hold a repeating alarm
 * at the notificationPeriod interval. Firing that alarm by hand must post one notification, titled
 * with the app name and opening Amessage, while a message is unread, and none once it is read.
 */
package com.melbenor.amessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import server.Server;

public class NoticeTest extends AppTest {

    @Test
    public void checkNotifiesOnlyOfUnreadMessages() throws Exception {
        launch();
        registerOther("bob");
        register("alice");
        // The message is added straight on the server, from user 1 to user 2 with an empty secure
        // field. Its read flag starts false, so only the alarm's check can reveal it.
        final Server.Message message = server.addMessage(server.users.get("1"), server.users.get("2"), "text", "x", "");

        final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final ShadowNotificationManager notifications = shadowOf(manager);
        assertEquals(Long.parseLong(string(R.string.notificationPeriod)), shadowOf(alarms).peekNextScheduledAlarm().interval);

        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        waitFor(() -> notifications.size() == 1);
        final Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(string(R.string.appName), shadowOf(notification).getContentTitle().toString());
        assertEquals(Amessage.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Clearing first keeps the earlier notification from passing the final check. Marking the
        // message read on the server alone must then make the next check post nothing.
        manager.cancelAll();
        message.read = true;
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        // Nothing is expected to appear, so there is no condition to wait for and the check is let
        // to finish instead.
        settle();
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
