package com.torverex.fantamaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The older lineup builder, started from the host with the extras it reads: the lineup loaded, changed, saved and shared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateTeamLineupActivityTest {
    @Rule
    public final StartHelper.StandIn standIn = new StartHelper.StandIn();

    /** Rossi United's lineup of the day being prepared (4), as the league's admin tools would hand it: the eleven starters of 3-4-3, no bench. */
    private static Intent lineupIntent() {
        ContentValues team = new ContentValues();
        team.put("id", 11L);
        team.put("name", "Rossi United");
        team.put("length_bench", "7");
        ArrayList<ContentValues> players = new ArrayList<>();
        ArrayList<ContentValues> starters = new ArrayList<>();
        String[] roster = {"Rossi P Roma", "Bianchi D Roma", "Conti D Milan", "Marchi D Roma", "Verdi C Roma", "Ferri C Milan", "Sala C Roma",
                "Villa C Milan", "Neri A Roma", "Greco A Milan", "Riva A Milan", "Gallo P Milan", "Lombardi D Roma", "Fontana D Milan", "Serra C Milan"};
        for (int i = 0; i < roster.length; i++) {
            String[] parts = roster[i].split(" ");
            ContentValues player = new ContentValues();
            player.put("name", parts[0]);
            player.put("role", parts[1]);
            player.put("team", parts[2]);
            players.add(player);
            ContentValues starter = new ContentValues();
            starter.put("player", parts[0]);
            if (i < 11) starters.add(starter);
        }
        ContentValues lineup = new ContentValues();
        lineup.put("formation", "3-4-3");
        lineup.put("captain", "Neri");
        return new Intent(MyApplication.appContext, CreateTeamLineupActivity.class).putExtra("type", "leagues").putExtra("teamInfo", team)
                .putExtra("teamPlayers", players).putExtra("newLineup", false).putExtra("lineupInfo", lineup).putExtra("lineupPlayers", starters)
                .putExtra("day", 4).putExtra("admin", true);
    }

    /** League 1 as the server has it, current as the admin's tools leave it (the screen reads its options and competitions). */
    private void currentLeague() throws Exception {
        MyApplication.currentLeague = StartHelper.stored(standIn.server, "leagues/1").getJSONObject("league");
    }

    @Test
    public void theLineupIsChangedAndSaved() throws Exception {
        currentLeague();
        CreateTeamLineupActivity builder = Robolectric.buildActivity(CreateTeamLineupActivity.class, lineupIntent()).setup().get();
        StartHelper.runUntil(builder, () -> CreateTeamLineupActivity.currentDay == 4);

        // Greco is captain, and Serra goes on the bench.
        builder.findViewById(R.id.viceButton).performClick();
        StartHelper.pick("Greco");
        StartHelper.tap(builder.findViewById(R.id.benchList), "Aggiungi");
        StartHelper.pick("Serra");
        builder.findViewById(R.id.saveButton).performClick();
        // For both of the league's competitions the team plays on day 4.
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StartHelper.runUntil(builder, builder::isFinishing));

        // As the server keeps it for the day: what loading it reads (next test).
        org.json.JSONObject saved = StartHelper.stored(standIn.server, "teams/11/lineups/4").getJSONObject("lineup");
        assertEquals("Greco", saved.getJSONObject("lineup").getString("captain"));
        assertEquals("{\"player\":\"Serra\",\"role\":\"SC\"}", saved.getJSONArray("players").getJSONObject(11).toString());
    }

    @Test
    public void aSavedLineupIsLoaded() throws Exception {
        currentLeague();
        // Day 3's lineup, as saved: 3-4-3, Neri captain, Gallo, Lombardi, Fontana and Serra on the bench.
        CreateTeamLineupActivity builder = Robolectric.buildActivity(CreateTeamLineupActivity.class, lineupIntent().putExtra("day", 3)).setup().get();
        assertTrue(StartHelper.runUntil(builder, () -> StartHelper.findText(builder.findViewById(R.id.benchList), "Serra") != null));
        assertEquals("Neri", builder.captain);
        assertEquals(java.util.Arrays.asList("Gallo", "Lombardi", "Fontana", "Serra", null, null, null), builder.bench);
    }

    @Test
    public void theFieldIsSharedAsAnImageOnceStorageIsGranted() throws Exception {
        currentLeague();
        CreateTeamLineupActivity builder = Robolectric.buildActivity(CreateTeamLineupActivity.class, lineupIntent()).setup().get();
        StartHelper.idle(builder);
        builder.findViewById(R.id.shareButton).performClick();
        androidx.appcompat.app.AlertDialog choice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 1, 1);
        StartHelper.idle(builder);
        String[] asked = shadowOf(builder).getLastRequestedPermission().requestedPermissions;
        // The device's media store takes the image.
        shadowOf(builder.getContentResolver()).setNextDatabaseIdForInserts(1);
        shadowOf(builder.getContentResolver()).registerOutputStream(android.net.Uri.parse("content://media/external/images/media/1"), new java.io.ByteArrayOutputStream());
        builder.onRequestPermissionsResult(4, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent share = shadowOf(builder).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The builder's pitch (FieldFragment): a long press takes a starter off, a tap on the empty place picks one of that role. */
    @Test
    public void thePitchTakesAStarterOffAndPutsAnotherOn() throws Exception {
        currentLeague();
        CreateTeamLineupActivity builder = Robolectric.buildActivity(CreateTeamLineupActivity.class, lineupIntent()).setup().get();
        StartHelper.idle(builder);
        android.view.View field = builder.findViewById(R.id.fieldFragment);
        android.view.View marchi = StartHelper.findText(field, "Marchi");
        ((android.view.View) marchi.getParent()).performLongClick();
        assertEquals(null, builder.starters.get(3));
        assertTrue(!builder.saveButton.isEnabled());
        StartHelper.tap(field, "Aggiungi");
        StartHelper.pick("Lombardi");
        assertEquals("Lombardi", builder.starters.get(3));
        assertNotNull(StartHelper.findText(field, "Lombardi"));
        assertTrue(builder.saveButton.isEnabled());
    }

    /** The probable field (FieldFragment in ProbabileFieldActivity, started from the host with a match's source): the home side, its doubtful players half-filled. */
    @Test
    public void theProbableFieldDrawsTheHomeSide() throws Exception {
        org.json.JSONObject match = new org.json.JSONObject("{\"home\": \"Milan\", \"away\": \"Roma\", \"gazzetta\": {\"home_mod\": \"4-3-3\", "
                + "\"home_lineup\": [\"Gallo\", \"Conti\", \"Fontana\", \"Lombardi\", \"Marchi\", \"Ferri\", \"Villa\", \"Serra\", \"Greco\", \"Riva\", \"Sala\"], "
                + "\"home_details\": {\"uncertain_list\": [{\"players\": [\"Ferri\", \"Pellegrini\"]}]}}}");
        ProbabileFieldActivity probable = Robolectric.buildActivity(ProbabileFieldActivity.class,
                new Intent(MyApplication.appContext, ProbabileFieldActivity.class).putExtra("probInfo", match.toString())).setup().get();
        StartHelper.idle(probable);
        android.view.View field = probable.findViewById(R.id.fieldFragment);
        for (String player : new String[]{"Gallo", "Lombardi", "Villa", "Sala"}) assertNotNull(player, StartHelper.findText(field, player));
        android.view.View ferri = (android.view.View) StartHelper.findText(field, "Ferri").getParent();
        assertEquals(50, ((android.widget.ProgressBar) ferri.findViewById(R.id.playerProb)).getProgress());
        android.view.View greco = (android.view.View) StartHelper.findText(field, "Greco").getParent();
        assertEquals(100, ((android.widget.ProgressBar) greco.findViewById(R.id.playerProb)).getProgress());
    }
}
