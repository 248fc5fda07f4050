package jp.cyriria.sdk.services.push;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import jp.cyriria.sdk.services.Platform;
import jp.cyriria.sdk.services.PushService_;
import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdk.services.interfaces.IPushService;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Singleton scope means every injection point shares this one instance, so registerHandler and the
 * static sender id persist across register calls.
 */
@EBean(scope = EBean.Scope.Singleton)
public class GCMService implements IPushService {

	@RootContext
	protected Context context;

	@Bean(Platform.class)
	IPlatform platform;

	protected static String gcmSenderId;

	protected String gcmApiKey;

	private static final String TAG = "GCM-PushService";

	public RegisterHandler registerHandler;

	@Override
	public void register(final RegisterHandler handler) {
		// The sender id and API key are read from the platform again on every call, so changed
		// settings take effect at the next registration.
		gcmSenderId = platform.getGcmSenderId();
		gcmApiKey = platform.getGcmApiKey();

		registerHandler = handler;

		// These checks run before any registration; GCMRegistrar throws if the device or manifest
		// cannot support GCM.
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		final String regId = GCMRegistrar.getRegistrationId(context);
		// With no stored id a new registration is requested; otherwise the stored id goes straight
		// to the push service.
		if (regId.equals("")) {
			GCMRegistrar.register(context, gcmSenderId);
		} else {
			PushService_.getInstance_(context).asyncRegister(regId);
		}
	}

    @Override
    public void scheduleLocalNotification(String message, int interval, String sound, int tag) {};
    @Override
    public void cancelLocalNotification(int tag) {};
}
