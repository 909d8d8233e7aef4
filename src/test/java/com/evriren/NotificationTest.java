/*
 * Tests push registration, push messages and local notifications by driving AMTRoot and the C2DM
 * receiver through Robolectric shadows. Broadcasts go to the application context and are followed
 * by idle() so receivers have run before any assertion. Window focus decides where a message
 * lands: with focus it reaches the engine as a callback, after windowFocusChanged(false) it
 * becomes a system notification. Local notifications are scheduled as alarms, and the tests fire
 * them by broadcasting the intents saved in those alarms.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.evriren.engine.ShadowAMTRoot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationTest extends EngineTestCase
{
    Context context;
    NotificationManager notifications;
    ShadowAlarmManager alarms;

    @Before
    public void open()
    {
        start();
        context = activity.getApplicationContext();
        notifications = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
        // Cancels local notifications before each test, so the alarm counts asserted below start
        // from zero.
        AMTRoot.cancelAllLocalNotifications();
    }

    void broadcast(Intent intent)
    {
        context.sendBroadcast(intent);
        idle();
    }

    Intent push(String action)
    {
        // A C2DM intent whose action ends in the given suffix, REGISTRATION or RECEIVE, in the
        // app's package category.
        return new Intent("com.google.android.c2dm.intent." + action).addCategory("com.evriren");
    }

    String text(Notification notification)
    {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void registrationNeedsPlayServicesAndReportsTokenOrError()
    {
        // Nothing resolves the REGISTER intent yet, so registration fails at once with (false, "",
        // 300).
        AMTRoot.registerForPushNotification(300);
        assertEquals(Arrays.asList(false, "", 300), Arrays.asList(engine("onRegisterPushNotification").args));

        // Once REGISTER resolves to the registrar, registering starts that service with a
        // PendingIntent "app" extra and the activity's sender id.
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.google.android.gms";
        info.serviceInfo.name = "com.google.android.gms.gcm.C2DMRegistrar";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.android.c2dm.intent.REGISTER"), info);
        AMTRoot.registerForPushNotification(301);
        idle();
        Intent register = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(new ComponentName("com.google.android.gms", "com.google.android.gms.gcm.C2DMRegistrar"), register.getComponent());
        assertTrue(register.getParcelableExtra("app") instanceof PendingIntent);
        assertEquals(activity.getGCMSenderID(), register.getStringExtra("sender"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.android.c2dm.intent.UNREGISTER"), info);
        // UNREGISTER resolves to the same registrar, so unregistering starts that component too.
        C2DMReceiver.unregister(context);
        assertEquals(register.getComponent(), shadowOf(activity.getApplication()).getNextStartedService().getComponent());

        // A registration_id extra reports success with the token and the pending id 301, and
        // stores the token in "c2dmPref" under "registrationKey".
        broadcast(push("REGISTRATION").putExtra("registration_id", "token-1"));
        assertEquals(Arrays.asList(true, "token-1", 301), Arrays.asList(engine("onRegisterPushNotification", 2).args));
        assertEquals("token-1", context.getSharedPreferences("c2dmPref", 0).getString("registrationKey", null));

        AMTRoot.registerForPushNotification(302);
        idle();
        // An "error" extra reports failure, with the error text as arg 1 and the pending id 302.
        broadcast(push("REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals(Arrays.asList(false, "SERVICE_NOT_AVAILABLE", 302), Arrays.asList(engine("onRegisterPushNotification", 3).args));

        // With no activity and no registration service the failure has nowhere to go.
        controller.pause().stop().destroy();
        shadowOf(context.getPackageManager()).removeResolveInfosForIntent(new Intent("com.google.android.c2dm.intent.REGISTER"), "com.google.android.gms");
        C2DMReceiver.register(context, 303);
        // The count stays at three, so the last register records no callback.
        assertEquals(3, ShadowAMTRoot.calls("onRegisterPushNotification").size());
    }

    @Test
    public void pushMessagesReachTheGameOrStackInOneNotification()
    {
        // While the window has focus the alert goes straight to the engine and no notification is
        // posted.
        broadcast(push("RECEIVE").putExtra("alert", "Hello"));
        assertEquals("Hello", engine("onReceivePushNotification").arg(0));
        assertEquals(0, shadowOf(notifications).size());

        controller.windowFocusChanged(false);
        // Without focus, messages stack in one notification titled "Evriren"; a second message
        // puts the newest text first, "Second First", and lists both lines.
        broadcast(push("RECEIVE").putExtra("alert", "First"));
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Evriren", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("First", text(notification));
        broadcast(push("RECEIVE").putExtra("alert", "Second"));
        notification = shadowOf(notifications).getNotification(0);
        assertEquals("Second First", text(notification));
        assertEquals(2, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);

        // After the dismiss broadcast the next message starts a fresh stack with only "Third";
        // only the first message ever reached the engine.
        broadcast(new Intent("com.evriren.DISMISS_PUSH_NOTIFICATION"));
        broadcast(push("RECEIVE").putExtra("alert", "Third"));
        assertEquals("Third", text(shadowOf(notifications).getNotification(0)));
        assertEquals(1, ShadowAMTRoot.calls("onReceivePushNotification").size());
    }

    /**
     * Collects the intent saved in each scheduled alarm's PendingIntent, in the order the shadow
     * lists them.
     */
    List<Intent> scheduled()
    {
        List<Intent> intents = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
        {
            intents.add(shadowOf(alarm.operation).getSavedIntent());
        }
        return intents;
    }

    @Test
    public void localNotificationsFireCancelAndWrap()
    {
        // Tags 7 and 8 name the two alarms; each saved intent carries its tag as the "tag" extra.
        assertTrue(AMTRoot.scheduleLocalNotification("Come back", "", 60, 7, true, true, ""));
        AMTRoot.scheduleLocalNotification("Bonus", "", 120, 8, false, false, "");
        List<Intent> intents = scheduled();
        assertEquals(2, intents.size());

        // Firing the alarm with focus hands its tag to the engine; after focus is lost, the same
        // intent posts a notification with lights, sound and vibrate defaults.
        broadcast(intents.get(0));
        assertEquals(7, engine("onReceiveLocalNotification").arg(0));
        controller.windowFocusChanged(false);
        broadcast(intents.get(0));
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Come back", text(notification));
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);

        // Cancelling by tag removes only that alarm, leaving tag 8.
        AMTRoot.cancelLocalNotification(7);
        intents = scheduled();
        assertEquals(1, intents.size());
        assertEquals(8, intents.get(0).getIntExtra("tag", -1));

        // Cancelling all clears both the alarms and any posted notifications.
        AMTRoot.cancelAllLocalNotifications();
        assertEquals(0, scheduled().size());
        assertEquals(0, shadowOf(notifications).size());

        // Scheduling 33 tags, 0 to 32, leaves 32 alarms: the newest tag 32 is kept and the oldest
        // tag 0 has been dropped.
        for (int tag = 0; tag <= 32; tag++)
        {
            AMTRoot.scheduleLocalNotification("Note " + tag, "", 60, tag, false, false, "");
        }
        intents = scheduled();
        assertEquals(32, intents.size());
        List<Integer> tags = new ArrayList<>();
        for (Intent intent : intents)
        {
            tags.add(intent.getIntExtra("tag", -1));
        }
        assertTrue(tags.contains(32));
        assertTrue(!tags.contains(0));
    }
}
