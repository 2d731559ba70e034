package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.torverex.fantamaster.leaguecreation.LeagueSelectorActivity;
import com.torverex.fantamaster.publicLeagues.PublicLeaguesNewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Public leagues: the new screen from the league selector (search, filters, province, GPS, details, join, contact), the older one from the chat rooms. */
@RunWith(RobolectricTestRunner.class)
public class PublicLeaguesTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /**
     * Signs in first, then takes the activity the selector's join card started; a fixture league's
     * name on screen marks the list as loaded.
     */
    private static PublicLeaguesNewActivity openPublicLeagues() throws Exception {
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "mario@example.com", "mario123");
        LeagueSelectorActivity selector = Robolectric.buildActivity(LeagueSelectorActivity.class).setup().get();
        selector.findViewById(R.id.card_join_league).performClick();
        PublicLeaguesNewActivity screen = StartHelper.started(selector, PublicLeaguesNewActivity.class);
        assertTrue(StartHelper.runUntil(screen, () -> StartHelper.texts(screen).contains("Fantalega del Sabato")));
        return screen;
    }

    /** Taps the row's button (or link) of the league whose name the row shows. */
    static void tapInRow(Activity screen, String league, String button) {
        // Climbs from the league's text toward the root until an ancestor also holds the button
        // text, the smallest view holding both, so rows with the same button label are told apart;
        // the loop ends only once the button is found.
        View row = StartHelper.findText(screen.getWindow().getDecorView(), league);
        while (StartHelper.findText(row, button) == null) row = (View) row.getParent();
        StartHelper.tap(row, button);
        StartHelper.idle(screen);
    }

    /** Types into the latest dialog's text fields, in order, and taps its positive button. */
    static void answer(Activity screen, String... texts) {
        // Fields are filled in the order collect finds them, a depth-first walk of the dialog;
        // more texts than visible fields makes fields.get throw IndexOutOfBoundsException, and
        // unused fields are left alone. The cast needs the dialog to be an AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartHelper.idle(screen);
    }

    private static void collect(View view, List<EditText> fields) {
        // Only the view's own visibility is checked, so a field still counts inside a hidden
        // parent.
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE) fields.add((EditText) view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), fields);
        }
    }

    @Test
    public void publicLeaguesAreFilteredLocatedDetailedJoinedAndTheirAdminContacted() throws Exception {
        PublicLeaguesNewActivity screen = openPublicLeagues();
        assertTrue(StartHelper.texts(screen).containsAll(List.of("Lega Aperta Milano", "4a GIORNATA - Milano", "PROTETTA", "5/10", "Asta • Voto Statistico",
                "APPROVAZIONE", "Libero • Voto Statistico, Redazionali", "Giulia Neri")));

        // Province, filters, GPS: each reloads the list with its choice.
        screen.findViewById(R.id.filterProvinceLayout).performClick();
        // The province is picked by its label and confirmed; the chosen province then becomes the
        // first text on screen.
        StartHelper.idle(screen);
        StartHelper.tap(screen.getWindow().getDecorView(), "Milano");
        screen.findViewById(R.id.okButton).performClick();
        assertTrue(StartHelper.untilDialogCloses(screen));
        assertEquals("Milano", StartHelper.texts(screen).get(0));
        screen.findViewById(R.id.filterFiltersLayout).performClick();
        StartHelper.idle(screen);
        StartHelper.tap(screen.getWindow().getDecorView(), "Asta");
        screen.findViewById(R.id.okButton).performClick();
        assertTrue(StartHelper.untilDialogCloses(screen));
        // "FILTRA (1)" counts the one chosen filter.
        assertTrue(StartHelper.texts(screen).contains("FILTRA (1)"));
        // Permission is granted and a position simulated before the GPS button is clicked; the
        // button turns selected once the location is applied, and the league still shows in the
        // reloaded list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location milano = new Location(LocationManager.GPS_PROVIDER);
        milano.setLatitude(45.46);
        milano.setLongitude(9.19);
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(milano);
        screen.findViewById(R.id.buttonGPS).performClick();
        assertTrue(StartHelper.runUntil(screen, () -> screen.findViewById(R.id.buttonGPS).isSelected()));
        assertTrue(StartHelper.runUntil(screen, () -> StartHelper.texts(screen).contains("Lega Aperta Milano")));

        // The details, then a join with the password: joined.
        tapInRow(screen, "Lega Aperta Milano", "VEDI INFO");
        assertTrue(StartHelper.texts(screen).containsAll(List.of("Protetta", "01/09/2025", "5/10", "25", "Milano", "Voto Statistico", "FantaMaster", "Asta", "4a", "Sostituzioni Live")));
        StartHelper.tap(screen.getWindow().getDecorView(), "ISCRIVITI");
        StartHelper.idle(screen);
        // Name and password go into the join dialog's two fields in that order.
        answer(screen, "Mario Due", "segreta");
        assertTrue(StartHelper.untilDialogCloses(screen));
        assertEquals("Congratulazioni! Ora sei iscritto alla Lega.", ShadowToast.getTextOfLatestToast());

        // A league that needs approval: the request waits for the admin.
        tapInRow(screen, "Fantalega del Sabato", "VEDI INFO");
        assertTrue(StartHelper.texts(screen).containsAll(List.of("Richiede Approvazione", "Sostituzioni Classiche", "Classico")));
        ((com.flipboard.bottomsheet.BottomSheetLayout) screen.findViewById(R.id.bottomsheet)).dismissSheet();
        // The sheet is dismissed first, so the tap finds the row's own button rather than one in
        // the sheet.
        tapInRow(screen, "Fantalega del Sabato", "ISCRIVITI");
        List<EditText> fields = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), fields);
        // ANDing the input type with the password variation bit gives 0 only when the message
        // field is not a password field.
        assertEquals("the message for the admin is shown as typed", 0, fields.get(1).getInputType() & android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        answer(screen, "Mario Tre", "Ciao, posso entrare?");
        assertTrue(StartHelper.untilDialogCloses(screen));
        assertEquals("Richiesta di iscrizione inviata con successo! Attendi l'approvazione da parte dell'admin.", ShadowToast.getTextOfLatestToast());
        // Kept among the league's requests, waiting, as its admin's list reads them.
        org.json.JSONObject request = StartHelper.stored(standIn.server, "leagues/4/requests").getJSONArray("requests").getJSONObject(0);
        // The first stored request holds the typed message, its status and the requesting user as
        // the admin's list reads them.
        assertEquals("Ciao, posso entrare?", request.getString("message"));
        assertEquals("p", request.getString("status"));
        assertEquals("Mario Rossi", request.getJSONObject("user").getString("name"));

        tapInRow(screen, "Fantalega del Sabato", "VEDI INFO");
        // CONTATTA in the details sheet opens a one-field dialog; the message is stored under the
        // admin's user.
        StartHelper.tap(screen.getWindow().getDecorView(), "CONTATTA");
        StartHelper.idle(screen);
        answer(screen, "Quando inizia la lega?");
        assertTrue(StartHelper.untilDialogCloses(screen));
        assertEquals("Quando inizia la lega?", StartHelper.stored(standIn.server, "users/4/messages").getString("message"));
    }

    @Test
    public void theProvincePickersLastEntryCanBeChosen() throws Exception {
        PublicLeaguesNewActivity screen = openPublicLeagues();
        screen.findViewById(R.id.filterProvinceLayout).performClick();
        StartHelper.idle(screen);
        // Estero is the picker's last entry; choosing it and confirming makes it the first text on
        // screen.
        StartHelper.tap(screen.getWindow().getDecorView(), "Estero");
        screen.findViewById(R.id.okButton).performClick();
        assertTrue(StartHelper.untilDialogCloses(screen));
        assertEquals("Estero", StartHelper.texts(screen).get(0));
    }

    @Test
    public void aProtectedLeagueWantsItsPasswordAndAGuestIsSentToTheLogin() throws Exception {
        PublicLeaguesNewActivity screen = openPublicLeagues();
        tapInRow(screen, "Lega Aperta Milano", "ISCRIVITI");
        // An empty password brings the protection toast instead of a join.
        answer(screen, "Mario Due", "");
        assertEquals("Questa lega e' protetta da password", ShadowToast.getTextOfLatestToast());

        // After logout(false) the user is a guest, and the join tap starts the login screen.
        SessionManager.getInstance().logout(false);
        tapInRow(screen, "Lega Aperta Milano", "ISCRIVITI");
        assertEquals(LoginNewActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLeagueWithAnEmptyTargetIsStillListedAndDetailedInBothLists() throws Exception {
        // The stored fixture is edited before the screen opens, so the first load already sees an
        // empty openleague_target; the same league then reads "5/0" in the new list, "5/5" in its
        // details and "5/20" in the older list.
        org.json.JSONObject listed = StartHelper.stored(standIn.server, "public_leagues");
        listed.getJSONArray("publicleagues").getJSONObject(0).getJSONObject("options").put("openleague_target", "");
        StartHelper.store(standIn.server, "public_leagues", listed);
        PublicLeaguesNewActivity screen = openPublicLeagues();
        assertTrue(StartHelper.texts(screen).containsAll(List.of("Lega Aperta Milano", "5/0", "Asta • Voto Statistico", "Paolo Verdi")));
        tapInRow(screen, "Lega Aperta Milano", "VEDI INFO");
        assertTrue(StartHelper.texts(screen).containsAll(List.of("5/5", "25", "Sostituzioni Live")));

        // "leagues" is the empty JSON array "[]"; row 0 is clicked through a view the adapter
        // builds on the spot, not a laid-out child, and the menu choice opens the older list.
        ChatRoomsActivity rooms = Robolectric.buildActivity(ChatRoomsActivity.class, new Intent().putExtra("leagues", "[]")).setup().get();
        StartHelper.idle(rooms);
        android.widget.ListView list = rooms.findViewById(R.id.roomsList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        StartHelper.pick("Cerca una Lega Pubblica");
        PublicLeaguesActivity older = StartHelper.started(rooms, PublicLeaguesActivity.class);
        assertTrue(StartHelper.runUntil(older, () -> StartHelper.texts(older).containsAll(List.of("Lega Aperta Milano", "5/20", "Paolo Verdi", "Fantalega del Sabato"))));
    }

    @Test
    public void theOlderListFromTheChatRoomsJoinsAPublicLeague() throws Exception {
        StartHelper.signIn(new Intent(MyApplication.appContext, LoginNewActivity.class), "mario@example.com", "mario123");
        ChatRoomsActivity rooms = Robolectric.buildActivity(ChatRoomsActivity.class, new Intent().putExtra("leagues", "[]")).setup().get();
        StartHelper.idle(rooms);
        android.widget.ListView list = rooms.findViewById(R.id.roomsList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        StartHelper.pick("Cerca una Lega Pubblica");
        PublicLeaguesActivity older = StartHelper.started(rooms, PublicLeaguesActivity.class);
        assertTrue(StartHelper.runUntil(older, () -> StartHelper.texts(older).containsAll(List.of("Lega Aperta Milano", "Paolo Verdi", "5/10", "Asta", "Fantalega del Sabato"))));
        android.widget.ListView leagues = older.findViewById(R.id.leaguesList);
        // In the older list, clicking the first league opens the join dialog straight away; the
        // stored request keeps the typed password.
        leagues.performItemClick(leagues.getAdapter().getView(0, null, leagues), 0, 0);
        answer(older, "Mario Due", "segreta");
        assertTrue(StartHelper.untilDialogCloses(older));
        assertEquals("Congratulazioni! Ora sei iscritto alla Lega.", ShadowToast.getTextOfLatestToast());
        assertEquals("segreta", StartHelper.stored(standIn.server, "leagues/3/requests").getString("password"));
    }
}
