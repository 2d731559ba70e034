/*
 * Checks the first-run install referrer path end to end and the referrer parsing on its own.
 * playStoreAnswers registers a Play Store package, its referrer service and a binder that returns
 * a given referrer, so a bind from the app reaches that binder. The first test signs in and starts
 * the home, then waits for MyApplication.joinLeaguePending. It fills the join dialog shown on
 * resume and checks the team the server stores and the home's refreshed leagues. A second home
 * start then leaves the flag false. The second test feeds strings straight to buildReferrerJson.
 */
package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.EditText;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Play install referrer read on the first run: an invite's league becomes the join the home offers. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /** The Play Store's referrer service as a device with Play has it (this host has none): it answers the referrer. */
    private static void playStoreAnswers(String referrer) {
        // Package, service component and bind-action filter are all added, so the service resolves
        // for that action before the binder below is handed out.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Robolectric returns this Stub as the binder whenever the app binds to that component.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                return details;
            }
        });
    }

    @Test
    public void aFirstRunsInviteBecomesTheJoinTheHomeOffersOnce() throws Exception {
        // league 2 is the one to join, and %20 decodes the code to "Lega del Lunedi", the league
        // name checked on the stored team below.
        playStoreAnswers("utm_source=invito&join_league=2&join_code=Lega%20del%20Lunedi");
        StartHelper.signIn(new android.content.Intent(MyApplication.appContext, LoginNewActivity.class), "mario@example.com", "mario123");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // runUntil keeps running the home's work until the flag reads true, and the assertion
        // fails if that never happens.
        assertTrue(StartHelper.runUntil(home.get(), () -> MyApplication.joinLeaguePending));

        // Pausing and resuming the home is what brings up the join dialog once the flag is set.
        home.pause().resume();
        Dialog join = ShadowDialog.getLatestDialog();
        ((EditText) join.findViewById(R.id.joinLinkTeamName)).setText("Rossi del Lunedi");
        join.findViewById(R.id.joinLinkButton).performClick();
        assertTrue(StartHelper.runUntil(home.get(), () -> "Congratulazioni! Ti sei iscritto alla Lega".equals(ShadowToast.getTextOfLatestToast())));
        // The new team is expected last in league 2's stored list, named as typed and with the
        // decoded league name.
        JSONArray teams = StartHelper.stored(standIn.server, "leagues/2/teams").getJSONArray("teams");
        assertEquals("Rossi del Lunedi", teams.getJSONObject(teams.length() - 1).getString("name"));
        assertEquals("Lega del Lunedi", teams.getJSONObject(teams.length() - 1).getString("league_name"));
        // The home's leagues, read again, hold the joined one with the new team.
        assertTrue(StartHelper.runUntil(home.get(), () -> StartHelper.texts(home.get()).containsAll(java.util.List.of("LEGA DEL LUNEDI", "Rossi del Lunedi"))));

        // Read on the first run only: the next start asks nothing.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sleep leaves time for work off the main thread before the idle; the flag must then
        // still be false.
        Thread.sleep(300);
        StartHelper.idle(again);
        assertFalse(MyApplication.joinLeaguePending);
    }

    @Test
    public void aReferrerKeepsOnlyTheKeysTheAppReadsDecodedAndAMalformedOneGivesNothing() throws Exception {
        // A null argument is enough here, since only the string parsing is called.
        InstallReferrerHelper referrer = new InstallReferrerHelper(null);
        // Worked case: gclid is dropped, "Fanta+Amici" decodes to "Fanta Amici", and the kept keys
        // come out as utm_source, join_league, join_code whatever their order in the input.
        assertEquals("{\"utm_source\":\"google-play\",\"join_league\":\"7\",\"join_code\":\"Fanta Amici\"}",
                referrer.buildReferrerJson("gclid=abc&join_code=Fanta+Amici&utm_source=google-play&join_league=7").toString());
        // "organic" has no "=", and the whole string then yields an empty object, utm_source
        // included.
        assertEquals(0, referrer.buildReferrerJson("utm_source=google-play&organic").length());
        // A null referrer gives an empty object too.
        assertEquals(0, referrer.buildReferrerJson(null).length());
    }
}
