/*
 * Wraps the terms operations of TermsService_ in static entry points, each of which builds a
 * ServiceCommand and hands it to callInThread or callInUiThread. The TermsService_ instance is
 * looked up from UnityPlayer.currentActivity only when the command executes. getStatus and both
 * agree overloads take a ModelHttpResponseHandler<Terms>. On success it forwards the Terms model
 * to Service.didSuccess under the "TermsHandler" name with a method name, and on failure it
 * forwards the SYError to Service.didFail. showTerms goes through callInUiThread and reports no
 * result.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.Terms;
import jp.cyriria.sdk.services.TermsService_;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

public class TermsService extends Service {

	// コールバック関数
	private static final String HANDLER = "TermsHandler";		
	
	/**
	 * get status
	 */
	public static void getStatus() {
		callInThread(new ServiceCommand() {
			@Override
			public void execute() {
				// The activity is read when execute runs, not when getStatus is called, so it is
				// whatever activity is current at that moment.
				Activity activity = UnityPlayer.currentActivity;
				TermsService_ service = TermsService_.getInstance_(activity);
				service.getStatus(new ModelHttpResponseHandler<Terms>() {
					@Override
					public void onSuccess(Terms model) {
						Service.didSuccess(HANDLER, "DidGetStatus", model);
					}

					@Override
					public void onFailure(SYError error) {
						Service.didFail(HANDLER, error);
					}
				});
			}
		});
	}	
	
	/**
	 * agree
	 */
	public static void agree() {
		callInThread(new ServiceCommand() {
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;
				TermsService_ service = TermsService_.getInstance_(activity);
				service.agree(new ModelHttpResponseHandler<Terms>() {
					@Override
					public void onSuccess(Terms model) {
						Service.didSuccess(HANDLER, "DidAgree", model);
					}

					@Override
					public void onFailure(SYError error) {
						Service.didFail(HANDLER, error);
					}
				});
			}
		});
	}
	
	/**
	 * agree
	 */
	public static void agree(final boolean usePolicy,
			final boolean tradeLaw,
			final boolean currency,
			final boolean privacyPolicy) {
		callInThread(new ServiceCommand() {
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;
				TermsService_ service = TermsService_.getInstance_(activity);
				// The four consent flags are passed on in the order usePolicy, tradeLaw, currency,
				// privacyPolicy. They are final so the anonymous command can capture them.
				service.agree(usePolicy,
						tradeLaw,
						currency,
						privacyPolicy,
						new ModelHttpResponseHandler<Terms>() {
					@Override
					public void onSuccess(Terms model) {
						Service.didSuccess(HANDLER, "DidAgree", model);
					}

					@Override
					public void onFailure(SYError error) {
						Service.didFail(HANDLER, error);
					}
				});
			}
		});
	}
	
	/**
	 * show terms
	 */
	public static void showTerms() {
		// Unlike the other methods, this one uses callInUiThread and passes no handler, so nothing
		// is sent back when the terms are shown.
		callInUiThread(new ServiceCommand() {
			@Override
			public void execute() {
				Activity activity = UnityPlayer.currentActivity;
				TermsService_ service = TermsService_.getInstance_(activity);
				service.showTerms();
			}
		});
	}	
	
}
