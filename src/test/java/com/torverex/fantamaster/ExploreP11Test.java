package com.torverex.fantamaster;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class ExploreP11Test {
    private ApiStandIn server;

    @Before
    public void startServer() throws Exception {
        server = ApiStandIn.start(0);
        ApiClient.setBaseUrl("http://127.0.0.1:" + server.port() + "/");
        PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putBoolean("onboarding_new_2025", true).commit();
    }

    @After
    public void stopServer() {
        if (SessionManager.getInstance().isLoggedIn()) SessionManager.getInstance().logout(false);
        server.stop();
    }

    private void dump(String name, Class<? extends Activity> cls, Intent intent) throws Exception {
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        StartHelper.runUntil(a, () -> false);
        System.out.println("DBG " + name + " finishing=" + a.isFinishing() + " toast=" + ShadowToast.getTextOfLatestToast() + "\n   " + StartHelper.texts(a));
        StartHelper.screenshot(a, "p11-" + name + ".png");
    }

    @Test
    public void explore() throws Exception {
        String which = System.getProperty("p11", "");
        String[] parts = which.split(",");
        LeagueActivity hub = StartHelper.openLeague(parts[0].equals("lucia") ? "lucia@example.com" : "mario@example.com", parts[0].equals("lucia") ? "lucia123" : "mario123", parts[1]);
        for (int i = 2; i < parts.length; i++) {
            Intent intent = StartHelper.tapSection(hub, parts[i]);
            if (intent == null) { System.out.println("DBG no row " + parts[i]); continue; }
            dump(parts[i].replace(' ', '_'), (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        }
    }
}
