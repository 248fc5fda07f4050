/*
 * Exercises push registration through the GCM intent service. It also covers the notifications
 * raised by a remote message and by scheduled local alarms, and the UniLocalNotify plugin that
 * Unity calls directly. Much of this work completes after the call returns, so tests poll with
 * await before reading Robolectric's shadow alarm and notification managers. await idles the main
 * looper every 20 ms for up to ten seconds. Alarms are identified by their PendingIntent's request
 * code, which alarmKeys collects in sorted order. Notifications are looked up by their id.
 */
package jp.cyriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.cyriria.localnotifyplugin.NotificationReceiver;
import jp.cyriria.localnotifyplugin.UniLocalNotify;
import jp.cyriria.sdk.unity.activities.CustomActivity;
import jp.cyriria.sdk.unity.services.AuthorizationService;
import jp.cyriria.sdk.unity.services.CyririaUnityGCMIntentService;
import jp.cyriria.sdk.unity.services.PushService;
import jp.cyriria.sdk.utilities.DynR;
import jp.cyriria.stubs.PlatformApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends SdkTestBase {
    /**
     * The application context: its shadow records started services and activities, and it owns the
     * alarm and notification managers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registerGetsAnIdFromGcmThenSendsTheStoredOne() throws Exception {
        // The server stores push tokens under the signed-in guid, so registration here follows a
        // sign-in.
        AuthorizationService.authorizeWithDevice("ja");
        String guid = new JSONObject(awaitMessage("AuthorizationHandler", "DidAuthorize")).getString("guid");

        registerThroughGcm();
        String token = new JSONObject(awaitMessage("PushHandler", "DidRegister")).getString("token");
        // The token reported to Unity must be the only one the server stored for this guid.
        assertEquals(Arrays.asList(token), server.getPushTokens(guid));

        // A second register reports the stored token without starting a GCM registration service
        // again, as the empty started-service queue shows.
        PushService.register(0);
        assertEquals(token, new JSONObject(awaitMessage("PushHandler", "DidRegister")).getString("token"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void registerFailsWhenTheServerRefuses() throws Exception {
        // With no sign-in, the server refuses the token and Unity gets DidFail with NO_SESSION.
        registerThroughGcm();
        assertEquals(PlatformApiServer.NO_SESSION, new JSONObject(awaitMessage("PushHandler", "DidFail")).getInt("code"));
    }

    @Test
    public void aGcmMessageIsNotifiedAndItsTapReportsTheLaunchOnce() throws Exception {
        // Mimics a GCM delivery: message becomes the notification text, and payload is carried
        // through to the launch report.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Raid starts").putExtra("payload", "{\"raid\":3}");
        Robolectric.buildService(CyririaUnityGCMIntentService.class, gcm).create().startCommand(0, 1);
        await(() -> notifications().size() == 1);
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Raid starts", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the content intent records a start of CustomActivity. The test then delivers
        // that intent between a pause and a resume.
        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomActivity.class.getName(), tap.getComponent().getClassName());
        controller.pause().newIntent(tap).resume();
        JSONObject launch = new JSONObject(awaitMessage("PushHandler", "DidLaunchFromRemoteNotification"));
        assertEquals("Raid starts", launch.getString("message"));
        assertEquals("{\"raid\":3}", launch.getString("payload"));

        // A later resume with no new intent must not report the launch a second time.
        controller.pause().resume();
        idle();
        assertFalse(received("DidLaunchFromRemoteNotification"));
    }

    @Test
    public void aLocalNotificationFiresAfterItsIntervalWithTheAppsLabelAndIcon() throws Exception {
        long before = System.currentTimeMillis();
        PushService.scheduleLocalNotification("Stamina is full", 60, "default", 7);
        await(() -> alarms().peekNextScheduledAlarm() != null);
        ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // With an interval of 60, the alarm must be RTC_WAKEUP and due between the start time plus
        // 60000 ms and now plus 60000 ms.
        assertDue(alarm, before, 60);

        // Firing the alarm's PendingIntent must post notification 7, titled with the app label and
        // showing the ic_launcher drawable with all default effects.
        alarm.operation.send();
        idle();
        Notification notification = notifications().getNotification(7);
        assertEquals("Stamina is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(DynR.drawable(app, "ic_launcher"), notification.getSmallIcon().getResId());
        assertEquals(Notification.DEFAULT_ALL, notification.defaults);
    }

    @Test
    public void cancelRemovesOnlyTheAlarmOfItsTag() throws Exception {
        PushService.scheduleLocalNotification("a", 60, null, 7);
        PushService.scheduleLocalNotification("b", 60, null, 8);
        await(() -> alarmKeys().size() == 2);
        PushService.cancelLocalNotification(7);
        // The remaining keys must be exactly [8], so cancelling tag 7 must leave tag 8's alarm in
        // place.
        await(() -> alarmKeys().equals(Arrays.asList(8)));
    }

    @Test
    public void pluginNotificationsFireWithTickerTitleAndTextOfEachOverload() throws Exception {
        UniLocalNotify plugin = new UniLocalNotify();
        long before = System.currentTimeMillis();
        // Expected values for keys 1 to 4 follow. With two strings, the first serves as both
        // ticker and title. With one string, it serves as ticker and title and the text is empty.
        plugin.SendNotification(30, 1, "ticker", "title", "text", "Default");
        plugin.SendNotification(30, 2, "ticker2", "title2", "text2");
        plugin.SendNotification(30, 3, "title3", "text3");
        plugin.SendNotification(30, 4, "text4");
        String[][] expected = {{"ticker", "title", "text"}, {"ticker2", "title2", "text2"},
                {"title3", "title3", "text3"}, {"text4", "text4", ""}};
        // The alarms are read without awaiting, so the plugin must have scheduled them before
        // returning.
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            assertDue(alarm, before, 30);
            alarm.operation.send();
        }
        idle();
        for (int key = 1; key <= 4; key++) {
            Notification notification = notifications().getNotification(key);
            assertEquals(expected[key - 1][0], notification.tickerText.toString());
            assertEquals(expected[key - 1][1], notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(expected[key - 1][2], notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    @Test
    public void pluginClearsByKeyAndClearAllClearsTheCancelAllKey() {
        UniLocalNotify plugin = new UniLocalNotify();
        plugin.SendNotification(30, 1, "a");
        plugin.SendNotification(30, 2, "b");
        // CANCEL_ALL_KEY is scheduled like any key. ClearNotification(1) must remove only key 1,
        // and ClearAllNotification must remove the alarm under CANCEL_ALL_KEY.
        plugin.SendNotification(30, NotificationReceiver.CANCEL_ALL_KEY, "c");
        plugin.ClearNotification(1);
        assertEquals(Arrays.asList(2, NotificationReceiver.CANCEL_ALL_KEY), alarmKeys());
        plugin.ClearAllNotification();
        assertFalse(alarmKeys().contains(NotificationReceiver.CANCEL_ALL_KEY));
    }

    @Test
    public void isUserAcceptReportsTheNotificationPermission() {
        UniLocalNotify plugin = new UniLocalNotify();
        assertTrue(plugin.IsUserAccept());
        // Setting OP_POST_NOTIFICATION to MODE_IGNORED for this app's uid and package must turn
        // the plugin's answer to false.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_POST_NOTIFICATION, app.getApplicationInfo().uid, app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        assertFalse(plugin.IsUserAccept());
    }

    /** register, with the REGISTRATION intent GCM sends run by the app's GCM service. */
    private void registerThroughGcm() throws InterruptedException {
        // The registration service intent is polled for rather than read at once, because it may
        // be started after register returns.
        PushService.register(0);
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent registration = shadowOf(app).getNextStartedService();
        Robolectric.buildService(CyririaUnityGCMIntentService.class, registration).create().startCommand(0, 1);
    }

    private static void assertDue(ScheduledAlarm alarm, long before, int seconds) {
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // seconds * 1000L is computed as a long. The window runs from the time before scheduling
        // to now, each plus the interval.
        assertTrue(alarm.triggerAtTime >= before + seconds * 1000L);
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + seconds * 1000L);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Integer> alarmKeys() {
        List<Integer> keys = new ArrayList<Integer>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // These tests expect the request code to equal the notification key passed when
            // scheduling.
            keys.add(shadowOf(alarm.operation).getRequestCode());
        }
        // Sorting with null uses natural order, so comparisons do not depend on the order of
        // scheduling.
        keys.sort(null);
        return keys;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static boolean received(String method) {
        // Locks the shared message list as the base class does. Unlike awaitMessage, this only
        // looks and never removes a message.
        synchronized (UnityPlayer.messages) {
            return UnityPlayer.messages.stream()
                    .anyMatch(m -> m[0].equals("PushHandler") && m[1].equals(method));
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after ten seconds. Each round runs main-looper work, then sleeps 20 ms so other
        // threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            idle();
            Thread.sleep(20);
        }
    }
}
