/*
 * Handles registration intents by delegating to the parent service, then completes the wakeful
 * intent even if that handling throws.
 */
package jp.cyriria.customGcm;

import android.content.Intent;
import android.util.Log;

import com.growthpush.RegistrationIntentService;

public class GcmIntentService extends RegistrationIntentService
{
    @Override
	protected void onHandleIntent(Intent intent) {
    	Log.i("GCM", "onHandleIntent");
        try {
            super.onHandleIntent(intent);
        } finally {
            // Placed in finally so the wakeful intent is completed on both normal return and
            // exception.
            CustomWakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

}
