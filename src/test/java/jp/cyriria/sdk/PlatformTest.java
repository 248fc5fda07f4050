/*
 * Checks the values Platform gives Unity under a French-Canadian locale. Store, app version,
 * country and SDK revision come from configuration and locale. Session and guid stay null until a
 * device sign-in supplies them.
 */
package jp.cyriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import jp.cyriria.sdk.unity.services.AuthorizationService;
import jp.cyriria.sdk.unity.services.Platform;
import jp.cyriria.sdk.web.HttpClient_;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "fr-rCA")
public class PlatformTest extends SdkTestBase {

    @Test
    public void readOutsComeFromTheConfigAndLocaleThenFromTheSignIn() throws Exception {
        assertEquals("1.26.7", HttpClient_.getInstance_(activity).getDefaultParameters().get("sdkrev"));
        assertEquals("GooglePlay", Platform.getStore());
        assertEquals("1.0.0", Platform.getAppVersion());
        // The fr-rCA qualifier yields the country code in lower case.
        assertEquals("ca", Platform.getCountry());
        assertNull(Platform.getSession());
        assertNull(Platform.getGuid());

        AuthorizationService.authorizeWithDevice("de");
        String session = awaitMessage("AuthorizationHandler", "DidAuthorize");
        assertEquals(session, Platform.getSession());
        assertEquals(new JSONObject(session).getString("guid"), Platform.getGuid());
        // The language passed to the sign-in becomes Platform's language, not the device locale.
        assertEquals("de", Platform.getLanguage());
    }
}
