package com.torverex.fantamaster;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.ApiStandIn;

/** What the league screens' tests share: a fresh API stand-in the app points at, the onboarding seen, signed out after. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class StandInTest {
    protected ApiStandIn server;

    @Before
    public void startServer() throws Exception {
        server = ApiStandIn.start(0);
        ApiClient.setBaseUrl("http://127.0.0.1:" + server.port() + "/");
        PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putBoolean("onboarding_new_2025", true).commit();
        // FileProvider keeps the roots it found under the first test's files directory; each test has its own.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopServer() {
        if (SessionManager.getInstance().isLoggedIn()) SessionManager.getInstance().logout(false);
        server.stop();
    }
}
