/*
 * Drives the action log end to end through the Unity-facing ActionLogService. Logged actions are
 * stored as typed rows in ActionLogCoreService_'s database. Pausing and resuming the activity
 * sends them to a stub Kinesis client as grouped records, after which the sent rows are deleted.
 * The tests cover row contents, record grouping and device fields, resending after a failed
 * identity request, stopping and restarting the send timer with the app, and the cases of no user
 * id and no network. Kinesis records are cleared before each test, and helpers poll with a 10 s
 * limit because sends finish asynchronously.
 */
package jp.cyriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import jp.cyriria.sdk.application.AbstractApplication;
import jp.cyriria.sdk.models.internal.PlatformConfig;
import jp.cyriria.sdk.services.ActionLogCoreService_;
import jp.cyriria.sdk.services.actionlog.aws.services.kinesis.AmazonKinesisClient;
import jp.cyriria.sdk.unity.services.ActionLogService;
import jp.cyriria.sdk.unity.services.Platform;
import jp.cyriria.sdk.web.HttpClient_;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ActionLogTest extends SdkTestBase {
    /**
     * Records are read from the first sandbox stream name, the stream these tests expect sends to
     * reach.
     */
    private static final String STREAM = PlatformConfig.kinesisStreamNameList_sandbox[0];

    @Before
    public void clearKinesis() {
        // The stub's records are held statically, so without clearing them one test's sends would
        // show up in the next.
        AmazonKinesisClient.clearRecords();
    }

    @After
    public void leaveApp() {
        // Ends every test paused; pausing clears the application's send timer, as
        // leavingStopsTheTimerAndComingBackRestartsIt shows.
        controller.pause();
    }

    @Test
    public void unityCallsStoreTypedRowsWithJsonParamsAndTime() throws Exception {
        // Seconds, because a row's ts is compared at whole-second resolution.
        long before = System.currentTimeMillis() / 1000;
        ActionLogService.setUserId("player-8");
        ActionLogService.logBoot();
        ActionLogService.logTap("title", "home");
        ActionLogService.logEvent("clear", map("stage", "3"));
        ActionLogService.startSession();
        ActionLogService.endSession();

        List<HashMap<String, String>> rows = rows();
        // The leading session_start is stored before the first log call; the explicit startSession
        // and endSession calls add the last two rows.
        assertEquals(Arrays.asList("session_start", "boot", "tap", "clear", "session_start", "session_end"), types(rows));
        // Tap parameters are stored as a JSON string with screen_name before tap_name.
        assertEquals("{\"screen_name\":\"title\",\"tap_name\":\"home\"}", rows.get(2).get("request_body"));
        assertEquals("{\"stage\":\"3\"}", rows.get(3).get("request_body"));
        long ts = Long.parseLong(rows.get(1).get("ts"));
        assertTrue(ts >= before && ts <= System.currentTimeMillis() / 1000);
        assertEquals("player-8", ActionLogCoreService_.getInstance_(activity).getUserId());
        // Stays 0 while rows are only stored and no pause/resume cycle has run; the other tests
        // see it reach 1 after a send.
        assertEquals(0, ActionLogService.sendable());
    }

    @Test
    public void comingBackSendsOneRecordPerGroupAndDeletesTheSentRows() throws Exception {
        // Two 20,000-character chat events make the rows split into two records. The first holds
        // session_start, tap and one chat; the second holds the other chat plus the session_end
        // and session_start added by pause/resume.
        String big = "x".repeat(20000);
        ActionLogService.setUserId("player-8");
        ActionLogService.logTap("title", "home");
        ActionLogService.logEvent("chat", map("text", big));
        ActionLogService.logEvent("chat", map("text", big));
        controller.pause().resume();

        // awaitRecords returns once at least two exist, so the size check catches any extra
        // record.
        List<String> records = awaitRecords(2);
        assertEquals(2, records.size());
        JSONObject first = new JSONObject(records.get(0));
        // Each record carries the app, user, store and device fields once, and its individual logs
        // in the log array.
        assertEquals("1001", first.getString("app_id"));
        assertEquals("player-8", first.getString("uid"));
        assertEquals(Platform.getCountry(), first.getString("country"));
        assertEquals("GooglePlay", first.getString("store"));
        assertEquals(Build.MODEL, first.getString("device_model"));
        assertEquals("android", first.getString("device_os"));
        assertEquals(Build.VERSION.RELEASE, first.getString("device_version"));
        assertEquals(Arrays.asList("session_start", "tap", "chat"), logTypes(first));
        assertEquals("home", first.getJSONArray("log").getJSONObject(1).getJSONObject("params").getString("tap_name"));
        assertEquals(Arrays.asList("chat", "session_end", "session_start"), logTypes(new JSONObject(records.get(1))));

        // Waiting until sendable() is 1 gives deletion of the sent rows time to finish before the
        // store is read.
        await(() -> ActionLogService.sendable() == 1);
        assertTrue(rows().isEmpty());
    }

    @Test
    public void aFailedIdentityRequestLeavesTheNextReturnSending() throws Exception {
        ActionLogService.setUserId("player-8");
        ActionLogService.logTap("title", "home");
        // The API key in the shared default headers is swapped to make the identity request fail;
        // put returns the real key so it can be restored.
        Map<String, String> headers = HttpClient_.getInstance_(activity).getDefaultHeaders();
        String key = headers.put(jp.cyriria.sdk.services.Platform.APIKEY, "other-key");
        controller.pause().resume();
        // A fixed 1 s wait, since there is nothing to poll for when no record should arrive.
        Thread.sleep(1000);
        assertTrue(AmazonKinesisClient.getRecords(STREAM).isEmpty());

        headers.put(jp.cyriria.sdk.services.Platform.APIKEY, key);
        // With the key restored, the next return must still send the tap row kept through the
        // failure.
        controller.pause().resume();
        assertTrue(awaitRecords(1).get(0).contains("home"));
    }

    @Test
    public void leavingStopsTheTimerAndComingBackRestartsIt() throws Exception {
        // TIMER_PERIOD is a static field, set by reflection to 200 ms so the timer fires well
        // within the 10 s await limit; finally restores 60,000 ms for later tests.
        Field period = AbstractApplication.class.getDeclaredField("TIMER_PERIOD");
        period.setAccessible(true);
        period.setInt(null, 200);
        try {
            ActionLogService.setUserId("player-8");
            controller.pause();
            // Pausing leaves the application's actionLogTimer null, and resuming creates a new
            // one.
            assertNull(timer());
            controller.resume();
            assertNotNull(timer());
            await(() -> ActionLogService.sendable() == 1);

            // Logged while resumed with no further pause, so only the timer's send can deliver it.
            ActionLogService.logTap("home", "shop");
            await(() -> AmazonKinesisClient.getRecords(STREAM).stream().anyMatch(r -> r.contains("shop")));
        } finally {
            period.setInt(null, 60 * 1000);
        }
    }

    @Test
    public void noUserIdSendsNothingAndOfflineOnlyTrimsTheStore() throws Exception {
        // Without a user id, the pause/resume cycle sends nothing and sendable() stays 0.
        ActionLogService.logTap("title", "home");
        controller.pause().resume();
        Thread.sleep(1000);
        assertTrue(AmazonKinesisClient.getRecords(STREAM).isEmpty());
        assertEquals(0, ActionLogService.sendable());

        ActionLogService.setUserId("player-8");
        // Six events of one million characters each exceed what the store keeps.
        String mb = "x".repeat(1000000);
        for (int i = 0; i < 6; i++) {
            ActionLogService.logEvent("big" + i, map("text", mb));
        }
        ConnectivityManager cm = activity.getApplicationContext().getSystemService(ConnectivityManager.class);
        // Wi-Fi is reported disconnected, so the return cannot send. It only trims the store: the
        // oldest rows, up to and including big0, are dropped, and big1 to big5 remain.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        controller.pause().resume();

        assertEquals(Arrays.asList("big1", "big2", "big3", "big4", "big5", "session_end", "session_start"), types(rows()));
        assertTrue(AmazonKinesisClient.getRecords(STREAM).isEmpty());
    }

    private Object timer() throws Exception {
        // Reads the private actionLogTimer field of the running application by reflection.
        Field timer = AbstractApplication.class.getDeclaredField("actionLogTimer");
        timer.setAccessible(true);
        return timer.get(activity.getApplication());
    }

    private List<HashMap<String, String>> rows() {
        // Reads the first list the store returns for a limit of Long.MAX_VALUE, which these tests
        // treat as every stored row.
        return ActionLogCoreService_.getInstance_(activity).actionLogDB.getListWithLimit(Long.MAX_VALUE).get(0);
    }

    private static List<String> types(List<HashMap<String, String>> rows) {
        List<String> types = new ArrayList<String>();
        rows.forEach(row -> types.add(row.get("type_name")));
        return types;
    }

    /**
     * Collects the type of each entry in a record's log array, in order.
     */
    private static List<String> logTypes(JSONObject record) throws Exception {
        List<String> types = new ArrayList<String>();
        JSONArray log = record.getJSONArray("log");
        for (int i = 0; i < log.length(); i++) {
            types.add(log.getJSONObject(i).getString("type"));
        }
        return types;
    }

    private static HashMap<String, String> map(String key, String value) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        return map;
    }

    /**
     * Returns all records received so far once at least count exist, so callers can check for
     * extra ones.
     */
    private static List<String> awaitRecords(int count) throws InterruptedException {
        await(() -> AmazonKinesisClient.getRecords(STREAM).size() >= count);
        return AmazonKinesisClient.getRecords(STREAM);
    }

    /**
     * Checks the condition every 20 ms for up to 10 s and idles between checks so main-thread work
     * can run. On timeout, the failure message lists the records received.
     */
    private static void await(Supplier<Boolean> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.get()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; Kinesis has " + AmazonKinesisClient.getRecords(STREAM));
            }
            idle();
            Thread.sleep(20);
        }
    }
}
