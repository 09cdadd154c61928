package com.welvarel.android.ui.user;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.cotroller.user.UserManager;
import com.welvarel.android.model.user.UserBaseModel;
import com.welvarel.stubserver.StubServer;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;

/**
 * Test accounts made through the app's own requests and screens; the server keeps its users for
 * the whole run, so every mobile is new.
 */
public final class Accounts {

    private static final Random RANDOM = new Random();

    /** "139000" and five digits from 5-9, so the masked middle "000" occurs once. */
    public static String newMobile() {
        StringBuilder s = new StringBuilder("139000");
        for (int i = 0; i < 5; i++) {
            s.append((char) ('5' + RANDOM.nextInt(5)));
        }
        return s.toString();
    }

    /** Registers mobile by SMS code as the register screen does; the user is then logged in. */
    public static void register(final String mobile, String passwd) throws Exception {
        final StubServer server = TestServer.start();
        final String before = UserBaseModel.getLocalUserInfo().token;
        final AtomicInteger answers = new AtomicInteger();
        UserManager.UserActionListener listener = new UserManager.UserActionListener() {
            @Override
            public void onSuccess(int taskCode, Object obj) {
                answers.incrementAndGet();
            }

            @Override
            public void onFail(int taskCode, int code, String msg) {
                throw new AssertionError(msg);
            }
        };
        KApplication.getApplication().queue.add(UserManager.getInstance().getSmsCodeRequest(mobile, "-1", listener));
        TestServer.waitUntil(() -> answers.get() == 1);
        KApplication.getApplication().queue.add(UserManager.getInstance()
                .getRegisterRequest(mobile, passwd, "", server.getLastSmsCode(mobile), listener));
        TestServer.waitUntil(() -> answers.get() == 2 && newLogin(before));
    }

    /** Logs in with the QQ stand-in on the login screen: a new user without mobile or password. */
    public static void signInWithQq() throws Exception {
        TestServer.start();
        String before = UserBaseModel.getLocalUserInfo().token;
        final UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        login.findViewById(R.id.user_login_tpl_qq).performClick();
        TestServer.waitUntil(() -> login.isFinishing());
        if (!newLogin(before)) {
            throw new AssertionError("no QQ login");
        }
    }

    /** True when a user is logged in with another token than before. */
    public static boolean newLogin(String before) {
        UserBaseModel user = UserBaseModel.getLocalUserInfo();
        return user.isLogin() && !user.token.equals(before);
    }

    private Accounts() {
    }
}
