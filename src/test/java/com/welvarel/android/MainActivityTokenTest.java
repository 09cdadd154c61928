/*
 * Robolectric test that a session ended on the server logs the app out. It registers a fresh
 * account, ends the session by resetting the password through direct HTTP calls to the test
 * server, then opens the settings screen, whose server request gets the refusal. It waits for the
 * logout and then checks the toast and the cleared stored user info.
 */
package com.welvarel.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvarel.android.model.user.UserBaseModel;
import com.welvarel.android.ui.user.Accounts;
import com.welvarel.android.ui.user.UserSettingsActivity;
import com.welvarel.stubserver.StubServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A server answer with code -11 (login no longer valid) logs the user out with a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTokenTest {

    @Test
    public void invalidTokenLogsOut() throws Exception {
        final StubServer server = TestServer.start();
        final String mobile = Accounts.newMobile();
        Accounts.register(mobile, "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The password is reset on another phone, which ends this phone's session.
        final String registerCode = server.getLastSmsCode(mobile);
        post(server, "user/code/sms", "cc=%2B86&reg=1&mobile=" + mobile);
        // The new SMS code arrives asynchronously, so the test waits until the server's last code
        // for this number differs from the registration code before it uses that code.
        TestServer.waitUntil(() -> !registerCode.equals(server.getLastSmsCode(mobile)));
        post(server, "user/passwd/reset", "cc=%2B86&new_passwd=newpass1&mobile=" + mobile + "&code=" + server.getLastSmsCode(mobile));

        // Opening this screen makes a request with the old session, and the answer to that request
        // triggers the logout.
        Robolectric.buildActivity(UserSettingsActivity.class).setup();
        TestServer.waitUntil(() -> !UserBaseModel.getLocalUserInfo().isLogin());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.error_token_invalidate)));
        // Logout removes the stored JSON of the local user.
        assertFalse(KApplication.sharedPreferences.contains("SP_LOCAL_USER_INFO_JSON"));
    }

    private static void post(StubServer server, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the body makes the request complete; an error status throws here and fails the
        // test.
        c.getInputStream().readAllBytes();
    }
}
