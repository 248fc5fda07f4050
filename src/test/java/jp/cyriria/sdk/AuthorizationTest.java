package jp.cyriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import jp.cyriria.sdk.unity.services.AuthorizationService;

import org.json.JSONObject;
import org.junit.Test;

public class AuthorizationTest extends SdkTestBase {

    @Test
    public void deviceSignInCreatesTheUnknownDeviceThenFindsIt() throws Exception {
        AuthorizationService.authorizeWithDevice("ja");
        JSONObject first = new JSONObject(awaitMessage("AuthorizationHandler", "DidAuthorize"));
        assertFalse(first.getString("session_id").isEmpty());

        AuthorizationService.authorizeWithDevice("ja");
        JSONObject second = new JSONObject(awaitMessage("AuthorizationHandler", "DidAuthorize"));
        assertEquals(first.getString("guid"), second.getString("guid"));
    }
}
