package com.torverex.fantamaster;

import org.junit.After;
import org.junit.Before;

import standin.ApiStandIn;

/** What the screen tests share: the API stand-in on a free port with the app pointed at it, the onboarding seen, signed out after. */
abstract class AppTestBase {
    protected ApiStandIn server;

    @Before
    public void startServer() throws Exception {
        server = ApiStandIn.start(0);
        ApiClient.setBaseUrl("http://127.0.0.1:" + server.port() + "/");
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putBoolean("onboarding_new_2025", true).commit();
    }

    @After
    public void stopServer() {
        if (SessionManager.getInstance().isLoggedIn()) SessionManager.getInstance().logout(false);
        server.stop();
    }
}
