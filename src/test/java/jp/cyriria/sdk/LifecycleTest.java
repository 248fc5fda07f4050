/*
 * Drives CustomActivity through Robolectric's ActivityController. It checks how the activity
 * tracks being in the background, forwards permission results and back-key presses to Unity, and
 * hands a file chooser result to its upload callback. Some of this state sits in static or public
 * fields that the tests set directly. The back-key test clears its static listener in finally so
 * that later tests do not see it.
 */
package jp.cyriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.cyriria.sdk.unity.activities.CustomActivity;
import jp.cyriria.sdk.unity.activities.PurchaseActivity;

import org.junit.Test;

public class LifecycleTest extends SdkTestBase {

    @Test
    public void theAppIsInFrontFromLaunchAndThroughARotation() {
        assertFalse(activity.isApplicationInBackground());

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A configuration change recreates the activity. controller.get() then returns a new
        // instance, and that instance must still report the app in front.
        controller.configurationChange(landscape);
        assertNotSame(activity, controller.get());
        assertFalse(controller.get().isApplicationInBackground());
    }

    @Test
    public void startingAnActivityOfThisPackageIsNotLeaving() {
        // A pause and resume with nothing started in between leaves the app in front.
        controller.pause().resume();
        assertFalse(activity.isApplicationInBackground());

        // Starting PurchaseActivity before the pause marks that pause as staying inside the app.
        // The later pause, with no such start, counts as leaving.
        activity.startActivity(new Intent(activity, PurchaseActivity.class));
        controller.pause();
        assertFalse(activity.isApplicationInBackground());

        controller.resume().pause();
        assertTrue(activity.isApplicationInBackground());
    }

    @Test
    public void permissionResultOf256ReachesUnityPerPermission() throws Exception {
        // Only request code 256 is forwarded to Unity. Its two permissions each give one
        // DidRequest, in array order, with GRANTED mapped to true. The call with code 1 adds
        // nothing, as the empty list at the end shows.
        activity.onRequestPermissionsResult(256, new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});

        assertEquals("{\"permission\":\"android.permission.CAMERA\",\"result\":true}",
                awaitMessage("PermissionHandler", "DidRequest"));
        assertEquals("{\"permission\":\"android.permission.RECORD_AUDIO\",\"result\":false}",
                awaitMessage("PermissionHandler", "DidRequest"));
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void backKeyCallsUnitysListenerOncePerPress() {
        int[] presses = {0};
        // A one-element array lets the lambda change the count.
        CustomActivity.onClickBackKeyListener = () -> presses[0]++;
        try {
            // A down event and an up event make one press, and the listener must run once for it,
            // not once per event.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(1, presses[0]);
        } finally {
            CustomActivity.onClickBackKeyListener = null;
        }
    }

    @Test
    public void fileChooserResultReachesTheUploadCallbackOnce() {
        List<Uri> received = new ArrayList<Uri>();
        // Collecting into a list shows how many results reach the callback, not just the last one.
        activity.mUploadMessage = received::add;
        Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT), "File Chooser");
        activity.startActivityForResult(chooser, CustomActivity.FILECHOOSER_RESULTCODE);
        Uri picked = Uri.parse("content://media/external/images/1");

        // The same result is delivered twice, and the test requires the second delivery to add
        // nothing to the list.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        activity.startActivityForResult(chooser, CustomActivity.FILECHOOSER_RESULTCODE);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(List.of(picked), received);
    }
}
