package com.torverex.fantamaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.torverex.fantamaster.newOnboarding.OnBoardingNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.ApiStandIn;

/**
 * The app's start (README: mvn -q test -Dtest=AppStart): the API stand-in and the chat server on free local ports,
 * MainActivity launched as a device would, the looper run until the first answers show; on the
 * first run the app's onboarding, tapped through; then sign-in through LoginNewActivity as a user of
 * the stand-in's data, and the home screen with that user's leagues. Each screen's texts are printed
 * and a screenshot saved under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static void show(String title, Activity activity, String file) throws Exception {
        StartHelper.screenshot(activity, file);
        System.out.println("== " + title + " (target/" + file + ")");
        for (String text : StartHelper.texts(activity)) System.out.println("   " + text);
    }

    @Test
    public void start() throws Exception {
        ApiStandIn server = ApiStandIn.start(0);
        StartHelper.startChatServer();
        System.out.println("== Chat server (prosody, xmpp.example): 127.0.0.1:" + System.getProperty("test.xmpp.port"));
        try {
            ApiClient.setBaseUrl("http://127.0.0.1:" + server.port() + "/");
            ApiClient.setAuctionUrl("ws://127.0.0.1:" + server.auctionPort() + "/ws/livebid/");
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity home = controller.get();
            StartHelper.runUntil(home, () -> shadowOf(home).peekNextStartedActivity() != null);
            show("Primo avvio", home, "app-start-1-home.png");

            // The first run opens the onboarding over the home screen: tapped through to its end.
            Intent next = shadowOf(home).getNextStartedActivity();
            if (next != null && OnBoardingNewActivity.class.getName().equals(next.getComponent().getClassName())) {
                OnBoardingNewActivity onboarding = Robolectric.buildActivity(OnBoardingNewActivity.class, next).setup().get();
                StartHelper.idle(onboarding);
                show("Onboarding", onboarding, "app-start-2-onboarding.png");
                for (int i = 0; i < 10 && !onboarding.isFinishing(); i++) {
                    onboarding.findViewById(R.id.button_continue).performClick();
                    StartHelper.idle(onboarding);
                }
                controller.pause().resume();
                StartHelper.idle(home);
            }
            while (shadowOf(home).getNextStartedActivity() != null) {
                // Whatever else the first run opened (consent) is left as the app shows it.
            }

            // Sign in from the drawer's header, as a user would.
            NavigationView drawer = StartHelper.find(home.getWindow().getDecorView(), NavigationView.class);
            View loginButton = drawer.getHeaderView(0).findViewById(R.id.loginButton);
            loginButton.performClick();
            Intent loginIntent = shadowOf(home).getNextStartedActivity();
            LoginNewActivity login = StartHelper.signIn(loginIntent, "mario@example.com", "mario123");
            show("Login", login, "app-start-3-login.png");

            controller.pause().resume();
            StartHelper.runUntil(home, () -> StartHelper.texts(home).contains("LEGA DEGLI AMICI"));
            show("Home di " + SessionManager.getInstance().getName(), home, "app-start-4-home-logged-in.png");
        } finally {
            if (SessionManager.getInstance().isLoggedIn()) SessionManager.getInstance().logout(false);
            PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().clear().commit();
            server.stop();
        }
    }
}
