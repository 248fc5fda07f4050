/*
 * Checks under Robolectric how the GCM receive broadcast and GcmIntentService handle a wake lock.
 * Each test fires the broadcast through receiveGcmBroadcast, which asserts that the receiver
 * started GcmIntentService. The first test runs the service normally and expects the lock to be
 * released and CyririaUnityGCMIntentService to be the next service started. The second clears the
 * package's permissions so handling throws, and expects the lock to be released anyway.
 */
package jp.cyriria.customGcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import jp.cyriria.sdk.SdkTestBase;
import jp.cyriria.sdk.unity.services.CyririaUnityGCMIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

public class GrowthPushServiceTest extends SdkTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theReceiverStartsGrowthPushUnderAWakeLockThatTheServiceReleases() throws Exception {
        Intent started = receiveGcmBroadcast();
        // getLatestWakeLock is the last lock created, which must be the receiver's and still held
        // when the service starts.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        // The release may happen after startCommand returns, so the test polls every 20 ms for up
        // to 10 s instead of asserting at once.
        long end = System.currentTimeMillis() + 10000;
        while (lock.isHeld()) {
            if (System.currentTimeMillis() > end) {
                fail("the wake lock is still held");
            }
            Thread.sleep(20);
        }
        // The next started service is read only once the lock is gone.
        assertEquals(CyririaUnityGCMIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theWakeLockIsReleasedWhenGrowthPushThrows() {
        // Nulling the package's declared permissions is what makes onHandleIntent throw
        // IllegalStateException below.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).permissions = null;
        Intent started = receiveGcmBroadcast();
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().get();

        // onHandleIntent is called directly on the test thread so the exception surfaces here, and
        // the lock must be released even so.
        assertThrows(IllegalStateException.class, () -> service.onHandleIntent(started));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** GCM's broadcast to the app; returns the service intent its receiver started. */
    private Intent receiveGcmBroadcast() {
        // The broadcast carries the app's own package name as its category.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
        // The broadcast is delivered through the looper, so the test idles before reading the
        // service that the receiver started.
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        return started;
    }
}
