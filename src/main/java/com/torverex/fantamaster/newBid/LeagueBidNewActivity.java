/*
 * Runs one auction session for the current league, either live over a WebSocket or local on the
 * device. Text frames from the socket are posted to the main looper and handled by
 * handleServerMessage, which merges full or delta server state into leagueState, rebuilds
 * roleLimits and teams, and calls applyState to refresh the header, the footer and the horizontal
 * list of team columns. User actions come back from the header, footer, pickers, sheets and
 * dialogs through the listener methods, and many end in sendEvent, which sends a type plus a data
 * map on the socket. For live sessions with a logged-in user, a chat bottom sheet sends text with
 * mentions, voice clips and images through ChatManager, and one shared MediaPlayer plays audio in
 * the chat list.
 */
package com.torverex.fantamaster.newBid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.consent.RepeatingTask;
import app.ui.picker.PickerDialog;
import app.ui.picker.PickerItem;
import bid.InviteCodeDialog;
import bid.PlayerView2;
import bid.RoleSummaryView;
import recorder.AudioRecorderDialog;
import recorder.RecorderListener;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.gson.JsonParser;
import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.linkedin.android.spyglass.mentions.MentionSpanConfig;
import com.linkedin.android.spyglass.mentions.Mentionable;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.AppUtils;
import com.torverex.fantamaster.ChatImageActivity;
import com.torverex.fantamaster.ChatManager;
import com.torverex.fantamaster.ChatMentionSpan;
import com.torverex.fantamaster.MediaAttachment;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.UserChat;
import com.torverex.fantamaster.SessionManager;
import com.torverex.fantamaster.stories.StoryConstants;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitHelper;
import me.himanshusoni.chatmessageview.ChatMessageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.OkHttpClient;

import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import toast.ToastUtils;
import suggestions.SuggestionGroup;

/**
 * Activity che gestisce una sessione d'asta (live o locale).
 */
public class LeagueBidNewActivity extends MyBaseActivity implements LeagueBidNewHeaderView.AdminActionListener, BidPlayerPicker.PickerListener, OperationsSheet.OperationListener, TeamsTransferPicker.BidSelectionListener, BidNewOptionsSheet.BidOptionsListener, LeagueBidNewFooterView.BidActionListener, QueryTokenReceiver, SuggestionsVisibilityManager, BidPlayerDialog.BidActionListener, AssignPlayerDialog.AssignListener
{
    /**
     * Chat connection created in initChat. onError and onDestroy detach its listener and set it to
     * null; the text and voice paths check it for null before sending.
     */
    private ChatManager chatClient;
    /**
     * chatRoomName is "live_" followed by the league id, built in initChat. chatUserId is the id
     * ChatManager reports in onConnected, and each incoming message's userid is compared with it
     * to tell the user's own messages from the rest.
     */
    private String chatRoomName, chatUserId;
    /**
     * True from the end of openChatSheet until bottomSheetCallback runs. It stops a second sheet
     * from being opened and decides whether incoming messages count as unread and raise a toast.
     */
    private boolean chatOpen = false;
    /**
     * sendButton, chatRecycler and chatInput belong to the chat sheet; openChatSheet assigns them
     * and the dismissal callback clears them, so code that can run while the sheet is closed has
     * to check them for null.
     */
    private ImageButton sendButton;
    private RecyclerView chatRecycler;
    private MentionsEditText chatInput;
    /**
     * Replaced by a new instance on every mention query in showMentionSuggestions and after each
     * pick in onMentionPicked.
     */
    private MentionAdapter mentionAdapter;
    /**
     * Every chat message received, history included, in arrival order; ChatAdapter positions index
     * straight into it. It is created only in initChat, so it stays null when the chat was never
     * set up.
     */
    private List<MediaAttachment> chatMessages;
    /**
     * Counts messages from others that arrive live while the sheet is closed; openChatSheet resets
     * it to zero.
     */
    private int unreadCount;
    private ChatAdapter chatAdapter;
    /**
     * Set in onCreateOptionsMenu; until then updateChatBadge returns without doing anything.
     */
    private MenuItem chatMenuItem;
    /**
     * Built each time the sheet opens and handed to every ChatMentionSpan that replaces a freshly
     * inserted mention.
     */
    private MentionSpanConfig mentionStyle;
    /**
     * Filled by createImageFile before the camera starts; the camera branch of onActivityResult
     * decodes the photo from tempPhotoPath.
     */
    private File tempPhotoFile;
    private String tempPhotoPath = "";
    /**
     * Kept so onStop can dismiss the recorder if it is still on screen.
     */
    private AudioRecorderDialog audioRecorderDialog;
    /**
     * Shared by every chat input: a mention query may run over at most two words, with a threshold
     * of one character.
     */
    private final static WordTokenizerConfig mentionTokenizerConfig = new WordTokenizerConfig.Builder().setMaxNumKeywords(2).setThreshold(1).build();
    private RecyclerView mentionsRecycler;
    /**
     * One player serves every audio bubble, so starting a clip resets whatever was loaded before;
     * onDestroy releases it and sets it to null.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Filled by loadMentionableCoaches; each entry's name starts with "@", which the query
     * matching and the suggestion rows rely on.
     */
    private List<UserChat> mentionableUsers = new ArrayList<>();
    /**
     * Cached result of isTeamAdmin; onCreate sets it before any server state exists and applyState
     * refreshes it on every server message.
     */
    private boolean isLeagueAdmin;
    /**
     * Work deferred from onRequestPermissionsResult to onPostResume, run once there and then
     * cleared, so the recorder dialog's fragment transaction is committed after the activity has
     * resumed.
     */
    Runnable pendingRunnable;
    /**
     * Adapter position of the chat item the shared MediaPlayer is loaded for, or -1 when none; the
     * repeating countdown task stops as soon as this no longer equals its own position.
     */
    int playingIndex = -1;
    /**
     * Position of an audio row that must be drawn idle at its next bind. It is also saved before
     * leaving for the gallery, camera or image viewer so the row can be rebound on return.
     */
    private int previousPlayingIndex = -1;
    /**
     * False until the first applyState, which flips it and invalidates the options menu so the
     * admin-only items are rebuilt from the server's admin_id.
     */
    private boolean menuCreated = false;

    //Alla chiusura del pannello della chat nasconde la tastiera e rilascia i riferimenti alle view della chat
    com.flipboard.bottomsheet.OnSheetDismissedListener bottomSheetCallback = new com.flipboard.bottomsheet.OnSheetDismissedListener()
    {
        @Override
        public void onDismissed(BottomSheetLayout pLayout)
        {
            try
            {
                // The keyboard is hidden through the focused view's window token; when nothing has
                // focus a new View is created just to supply a token.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View currentFocus = getCurrentFocus();
                inputMethodManager.hideSoftInputFromWindow((currentFocus == null ? new View(LeagueBidNewActivity.this) : currentFocus).getWindowToken(), 0);
            }
            catch(Exception exception)
            {
                Log.e("LiveBid", "Error while trying to hide the keyboard");
            }

            // Clearing these makes chat callbacks skip the list updates, since onMessage checks
            // chatAdapter, while messages keep piling up in chatMessages for the next sheet.
            chatRecycler = null;
            chatAdapter = null;
            sendButton = null;
            chatInput = null;
            chatOpen = false;

            try
            {
                // The listener removes itself here, so the next openChatSheet can register it
                // again without it being attached twice.
                pLayout.removeOnSheetDismissedListener(LeagueBidNewActivity.this.bottomSheetCallback);
            }
            catch(Exception exception)
            {

            }
        }
    };

    /**
     * waiting means no player is being auctioned; playerSelected means biddingPlayer holds the
     * server's bidding_player. Only handleServerMessage moves between the two.
     */
    private enum BidState
    {
        waiting,
        playerSelected
    }

    /**
     * Both are static, so they outlive this instance: when a later launch carries no "live" extra,
     * the liveExtra kept from an earlier launch is used again.
     */
    private static boolean isLive;
    private static String liveExtra;
    private BidState biddingState = BidState.waiting;
    private JSONObject biddingPlayer = null;
    /**
     * Replaced from leagueState on every server message; TeamAdapter copies its objects, so the
     * columns change only when updateTeamList tells the adapter to.
     */
    private JSONArray teams;
    /**
     * myTeam is the league's team whose owner email matches the session, found in onCreate.
     * roleLimits is rebuilt by buildRoleLimits and holds "enabled" plus a row count for each role.
     */
    private JSONObject myTeam, roleLimits;
    private LeagueBidNewHeaderView headerView = null;
    private LeagueBidNewFooterView footerView = null;
    private RecyclerView teamsList = null;
    private TeamAdapter teamAdapter = null;
    /**
     * Set to true by onOpen and to false by onClosed or onFailure on OkHttp's thread, then read on
     * the main thread by sendEvent, closeSession and the exit dialog.
     */
    private boolean socketOpen = false;
    /**
     * Set before the admin asks the server to close or delete the session, so that onSocketClosed
     * finishes the activity without an error toast.
     */
    private boolean sessionEnding = false;
    /**
     * Static copy of MyApplication.currentLeague taken in onCreate; it supplies the league id, the
     * teams used to find myTeam and the coaches who can be mentioned.
     */
    private static JSONObject currentLeague;
    /**
     * Server state. A full message replaces it and a delta message overwrites only the keys it
     * carries.
     */
    private JSONObject leagueState;

    /**
     * Live connection made by connectSocket; null in local sessions.
     */
    private okhttp3.WebSocket webSocket;

    /**
     * Client that owns the socket; shutdownClient stops its dispatcher's executor.
     */
    private OkHttpClient webSocketClient;
    /**
     * When true, maybeAutoBid extracts and calls the next free player by itself each time the
     * server clears the current bid; setAutoBid sets it, and onCancelCall or a call-type auction
     * resets it.
     */
    private boolean autoBid = false;

    /*
    Chiude la sessione del web socket e arresta il client.
     */
    private void cleanup()
    {
        try
        {
            // The socket is closed or cancelled first, and only then is the client's executor shut
            // down.
            closeSession();
            shutdownClient();
        }
        catch(Exception exception)
        {

        }
    }

    /*
    Mostra in alto il messaggio di errore, successo o informazione ricevuto dal server (in quest'ordine di priorita').
     */
    private void showServerMessage(String pErrorMessage, String pSuccessMessage, String pInfoMessage)
    {
        try
        {
            // Only one toast is shown: an error wins over a success, and a success over an info.
            // Null and empty strings count as absent, so a message with none of the three shows
            // nothing.
            if(pErrorMessage != null && !pErrorMessage.isEmpty())
            {
                Toast toast = ToastUtils.error(this, pErrorMessage, Toast.LENGTH_LONG, false);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
            else if(pSuccessMessage != null && !pSuccessMessage.isEmpty())
            {
                Toast toast = ToastUtils.success(this, pSuccessMessage, Toast.LENGTH_LONG, false);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
            else if(pInfoMessage != null && !pInfoMessage.isEmpty())
            {
                // Info messages use white text on the primary colour, unlike the error and success
                // presets.
                Toast toast = ToastUtils.custom(this, pInfoMessage, null, Color.WHITE, ContextCompat.getColor(this, R.color.colorPrimary), Toast.LENGTH_LONG, false, true);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
        }
        catch(Exception exception)
        {

        }
    }

    /*
    Avvia la registrazione di un messaggio vocale e ne gestisce l'invio nella chat.
     */
    private void startVoiceRecording()
    {
        try
        {
            // A clip playing in the chat is stopped and its row rebound with the play icon before
            // the recorder opens, so the microphone and the player never run together.
            if(mediaPlayer != null && mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
                if(chatAdapter != null)
                {
                    chatAdapter.notifyItemChanged(playingIndex);
                }
                playingIndex = -1;
            }

            audioRecorderDialog = new AudioRecorderDialog(this, new RecorderListener()
            {
                @Override
                public void onRecorded(byte[] pAudioData, final String pMilliseconds)
                {
                    // The recorder can report after the activity is gone, so each callback returns
                    // early once it has been destroyed.
                    if(isDestroyed())
                    {
                        return;
                    }

                    if(chatClient == null)
                    {
                        return;
                    }

                    // The MIME type sent for the upload matches the "m4a" format written into the
                    // attachment below.
                    String mimeType = "audio/m4a";

                    // The progress dialog is dismissed by either upload callback, except when the
                    // activity has already been destroyed.
                    final Dialog uploadDialog = ProgressDialogs.show(LeagueBidNewActivity.this, "UPLOAD", "Upload in corso...", true, false);
                    chatClient.uploadFile(pAudioData, mimeType, pAudioData.length, new ChatManager.UploadCallback()
                    {
                        @Override
                        public void onSuccess(String pExternalUrl)
                        {
                            if(isDestroyed())
                            {
                                return;
                            }

                            uploadDialog.dismiss();

                            if(chatClient == null)
                            {
                                return;
                            }

                            // The sender picture is the profile picture URL when logged in, with
                            // an empty URL turned into null so that no picture is sent.
                            String senderUrl = null;
                            if(SessionManager.getInstance().isLoggedIn())
                            {
                                senderUrl = SessionManager.getInstance().getProfilePicUrl();
                                if(senderUrl != null && senderUrl.isEmpty())
                                {
                                    senderUrl = null;
                                }
                            }

                            // One attachment carries the uploaded URL, the duration string from
                            // the recorder, the format and the "audio" type; the message text
                            // itself is just "Audio".
                            List<ContentValues> attachments = new ArrayList<>();
                            ContentValues attachment = new ContentValues();
                            attachment.put("url", pExternalUrl);
                            attachment.put("duration", pMilliseconds);
                            attachment.put("format", "m4a");
                            attachment.put("type", "audio");
                            attachments.add(attachment);

                            chatClient.sendRoomMessage("Audio", chatRoomName, senderUrl, null, attachments);
                        }

                        @Override
                        public void onFailure(Exception pError)
                        {
                            // Same order as onSuccess: leave if destroyed, close the progress
                            // dialog, then report the error only if the chat client still exists.
                            if(isDestroyed())
                            {
                                return;
                            }

                            uploadDialog.dismiss();

                            if(chatClient == null)
                            {
                                return;
                            }

                            ToastUtils.error(LeagueBidNewActivity.this, "Errore inviando il messaggio").show();
                        }
                    });
                }

                @Override
                public void onDismiss()
                {
                }

                @Override
                public void onError(Exception pError)
                {
                    if(isDestroyed())
                    {
                        return;
                    }

                    ToastUtils.error(LeagueBidNewActivity.this, "Errore registrando il messsaggio vocale.").show();
                }
            });
            // The recorder is a fragment dialog added by transaction under the tag "Alert";
            // nothing is sent until it calls onRecorded.
            getSupportFragmentManager().beginTransaction().add(audioRecorderDialog, "Alert").commit();
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Restituisce un boolean indicando se la configurazione dell'asta prevede o meno il ruolo T.
     */
    private boolean hasTRole()
    {
        try
        {
            // Without server state there are no roles, so the answer is false.
            if(leagueState == null)
            {
                return false;
            }

            // Case-insensitive scan of the roles array, for example ["P","D","C","T","A"] gives
            // true and ["P","D","C","A"] gives false; a missing or empty array also gives false.
            JSONArray roles = leagueState.optJSONArray("roles");
            if(roles != null && roles.length() != 0)
            {
                for(int i = 0; i < roles.length(); i++)
                {
                    String role = roles.optString(i, "");
                    if(role.equalsIgnoreCase("T"))
                    {
                        return true;
                    }
                }

                return false;
            }
        }
        catch(Exception exception)
        {

        }

        return false;
    }

    /**
     * Apre la finestra modale che consente di condividere il codice invito della sessione d'asta.
     */
    private void showInviteDialog()
    {
        try
        {
            // Nothing is shown before the first server state arrives.
            if(leagueState == null || leagueState.length() == 0)
            {
                return;
            }

            // The full link and the shorter code both come from server state, each falling back to
            // an empty string when absent.
            String code = leagueState.optString("link", "");
            String friendlyCode = leagueState.optString("code", "");
            InviteCodeDialog inviteCodeDialog = new InviteCodeDialog(this, code, friendlyCode);
            inviteCodeDialog.show();
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Restituisce un boolean che indica se il tipo d'asta e' diverso da "call".
     */
    private boolean isAuctionNotCall()
    {
        try
        {
            // No state counts as a call auction, which makes maybeAutoBid switch auto-bid off.
            if(leagueState == null || leagueState.length() == 0)
            {
                return false;
            }

            // Any type other than "call" gives true, including a missing type (""), "name" and
            // "value".
            return !leagueState.optString("type", "").equalsIgnoreCase("call");
        }
        catch(Exception exception)
        {

        }

        return false;
    }

    /**
     * Restituisce un boolean che indica se la chat e' ora aperta o meno.
     */
    private boolean isChatOpen()
    {
        return chatOpen;
    }

    /**
     * Restituisce un boolean che indica se la squadra dell'utente loggato e' o meno admin della lega.
     */
    private boolean isTeamAdmin()
    {
        try
        {
            // Without server state nobody is admin; this is why onCreate's first call returns
            // false and applyState has to correct it later.
            if(leagueState == null)
            {
                return false;
            }

            // The differing defaults, 0 and -1, keep a state that lacks both keys from counting as
            // admin; team_id 12 with admin_id 12 gives true.
            long teamId = leagueState.optLong("team_id", 0);
            long adminId = leagueState.optLong("admin_id", -1);
            return teamId == adminId;
        }
        catch(Exception exception)
        {

        }

        return false;
    }

    /**
     * Restituisce un boolean che indica lo stato del socket della sessione.
     */
    private boolean isSocketOpen()
    {
        return socketOpen;
    }

    /**
     * Called through pendingRunnable after the microphone permission is granted, once the activity
     * has resumed.
     */
    private void onMicPermissionGranted()
    {
        //Avvio della registrazione del clip audio
        startVoiceRecording();
    }

    /*
    Rimuove l'ultima parola da un testo composto da piu' parole.
     */
    private String stripLastWord(String pInput)
    {
        // Drops the last space-separated word, so "ab cd ef" becomes "ab cd"; a single word, or an
        // empty string, comes back unchanged. onMessage uses it to shorten sender names.
        String[] split = pInput.split(" ");
        if(split.length > 1)
        {
            String output = "";
            for(int i = 0; i < split.length - 1; i++)
            {
                output += split[i] + " ";
            }
            return output.trim();
        }

        return pInput;
    }

    /**
     * Evento lanciato quando la connessione al socket viene chiusa dal server.
     */
    private void onSocketClosed(int code, String reason)
    {
        try
        {
            // Three outcomes, checked in order: an admin who asked to close leaves silently, an
            // admin whose socket closed with code 4000 leaves silently, and anyone else sees the
            // server's reason, or a default text when it is empty, before the activity finishes.
            Log.i("Websocket", "Closed connection");
            if(sessionEnding && isTeamAdmin())
                //Chiusura richiesta dall'admin: esco senza messaggi
                finish();
            else if(code == 4000 && isTeamAdmin())
            {
                finish();
            }
            else
            {
                ToastUtils.error(LeagueBidNewActivity.this, reason.isEmpty() ? "Connessione interrotta dal server" : reason, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Mostra la finestra modale d'uscita.
     */
    private void showExitDialog()
    {
        try
        {
            // Admins get three buttons (leave without saving, save and leave, no); other users get
            // yes and no.
            boolean isTeamAdmin = isTeamAdmin();

            //Mostra le opzioni
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Only admins are warned that unsaved changes will be lost.
            builder.setTitle("ESCI").setCancelable(true).setMessage(isTeamAdmin ? "Sei sicuro di voler uscire? Le modifiche non salvate verranno perse." : "Sei sicuro di voler uscire?");

            if(isTeamAdmin)
            {
                builder.setNegativeButton("ESCI SENZA SALVARE", new android.content.DialogInterface.OnClickListener()
                {
                    public void onClick(android.content.DialogInterface dialog, int id)
                    {
                        // When live and connected, close_session is sent and the dialog closed,
                        // but the activity stays open until the server closes the socket and
                        // onSocketClosed finishes it; otherwise it finishes at once.
                        if(isLive && webSocket != null && isSocketOpen())
                        {
                            sessionEnding = true;
                            sendEvent("close_session", null);
                            dialog.dismiss();
                        }
                        else
                        {
                            dialog.dismiss();
                            finish();
                        }
                    }
                });
            }

            //L'admin può scegliere di salvare; per un utente standard il messaggio chiede solo conferma dell'uscita
            if(isTeamAdmin)
            {
                builder.setPositiveButton("SALVA ED ESCI",
                        new android.content.DialogInterface.OnClickListener()
                        {
                            public void onClick(android.content.DialogInterface dialog, int id)
                            {
                                // sync is sent before close_session on the same socket, so the
                                // server receives the save request first.
                                if(isLive && webSocket != null && isSocketOpen())
                                {
                                    sessionEnding = true;
                                    sendEvent("sync", null);
                                    sendEvent("close_session", null);
                                }
                                else
                                {
                                    finish();
                                }
                            }
                        });
            }
            else
            {
                builder.setPositiveButton("SI",
                        new android.content.DialogInterface.OnClickListener()
                        {
                            public void onClick(android.content.DialogInterface dialog, int id)
                            {
                                // A standard user only leaves: onLeaveLiveSession does nothing,
                                // and finish leads to onDestroy, where cleanup closes this user's
                                // socket without ending the session.
                                if(isLive && webSocket != null && isSocketOpen())
                                {
                                    //l'uscita di una utenza normale non chiude la sessione
                                    onLeaveLiveSession();
                                    finish();
                                }
                                else
                                {
                                    finish();
                                }
                            }
                        });
            }

            // The neutral button only closes the dialog.
            builder.setNeutralButton("NO", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });

            // create alert dialog
            AlertDialog alert = builder.create();

            // Colours are applied once the dialog is shown, because its buttons exist only from
            // then; the null checks cover buttons that were never added, such as the negative one
            // for standard users.
            alert.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialogInterface)
                {
                    try
                    {
                        final TextView positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                        final TextView negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                        final TextView neutralButton = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                        if(positiveButton != null)
                        {
                            positiveButton.setTextColor(Color.parseColor("#090c65"));
                        }
                        if(negativeButton != null)
                        {
                            negativeButton.setTextColor(Color.RED);
                        }
                        if(neutralButton != null)
                        {
                            neutralButton.setTextColor(Color.DKGRAY);
                        }
                    }
                    catch(Exception exception)
                    {

                    }
                }
            });
            alert.show();
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Consente la gestione del messaggio in arrivo dal web socket.
     */
    private void handleServerMessage(String pMessage)
    {
        // Declared outside the try so the finally block can still show whichever message text was
        // read before a later step threw.
        String error = "";
        String success = "";
        String info = "";
        try
        {
            // A null frame does nothing, and neither does an empty JSON object; in both cases the
            // finally block finds three empty strings and shows no toast.
            if(pMessage == null)
            {
                return;
            }

            JSONObject message = new JSONObject(pMessage);
            if(message.length() == 0)
            {
                return;
            }

            boolean reloadState = false;
            // Server messages carry an optional "delta" flag, a "status" object and "error",
            // "success" and "info" strings; a JSON null in any of the strings is turned into "".
            boolean isDelta = message.optBoolean("delta", false);
            JSONObject status = message.optJSONObject("status");
            error = message.isNull("error") ? "" : message.optString("error", "");
            success = message.isNull("success") ? "" : message.optString("success", "");
            info = message.isNull("info") ? "" : message.optString("info", "");

            boolean playersToClear = false;
            boolean budgetsToUpdate = false;

            // For a delta, each key in status overwrites the same key in leagueState. A
            // role_limits key marks the limits to be rebuilt and a teams key marks budgets to
            // update; {"status":{"teams":[...]}} sets only budgetsToUpdate.
            if(isDelta)
            {
                //Se l'oggetto leagueState non e' ancora inizializzato lo creo ora
                if(leagueState == null)
                {
                    // A delta can arrive before any full state, so an empty object is started here
                    // and filled with the delta's keys.
                    leagueState = new JSONObject();
                }

                if(status != null)
                {
                    Iterator<String> keys = status.keys();
                    while(keys.hasNext())
                    {
                        String key = keys.next();
                        leagueState.put(key, status.get(key));
                        if(key.equalsIgnoreCase("role_limits"))
                        {
                            playersToClear = true;
                        }
                        if(key.equalsIgnoreCase("teams"))
                        {
                            budgetsToUpdate = true;
                        }
                    }
                }
            }
            else
            {
                // A full message replaces the whole state, or empties it when status is missing,
                // and always requests both the role-limit rebuild and the team refresh.
                leagueState = status == null ? new JSONObject() : status;
                playersToClear = true;
                budgetsToUpdate = true;
            }

            // Positions of teams whose JSON changed, filled only when the count of teams and the
            // role limits are unchanged.
            List<Integer> indexes = new ArrayList<>();

            //Prima di sostituire le squadre salvo lo stato precedente per valutare cosa e' cambiato
            JSONArray oldTeams = teams == null ? new JSONArray() : teams;
            // The old limits are kept before buildRoleLimits replaces the field, so the two can be
            // compared below.
            JSONObject oldRoleLimits = roleLimits == null ? new JSONObject() : roleLimits;

            // teams is read again from the merged state even when the delta had no teams key, so
            // it always matches leagueState; a missing or null teams value gives an empty array.
            teams = leagueState.isNull("teams") ? new JSONArray() : leagueState.optJSONArray("teams");

            //Le modifiche ai limiti per ruolo impattano sulla dimensione della lista dei giocatori
            if(playersToClear)
            {
                // Limits are rebuilt before the comparison below, and after teams has been
                // replaced, because maxRoleCount reads the new teams.
                buildRoleLimits();
            }

            boolean significantChange = false;

            // Nothing is compared when the message touched neither teams nor role limits, so such
            // deltas leave the team list alone.
            if(budgetsToUpdate || playersToClear)
            {
                //Verifico se andra' cambiato l'intero dataset o solo una parte della lista delle squadre
                if(oldTeams.length() != teams.length() || !JsonParser.parseString(oldRoleLimits.toString()).equals(JsonParser.parseString(roleLimits.toString())))
                {
                    significantChange = true;
                }
                else
                {
                    //Verifico a quali items devo applicare un update o cambio di stato
                    for(int i = 0; i < oldTeams.length(); i++)
                    {
                        String oTeam = oldTeams.getJSONObject(i).toString();
                        String nTeam = teams.getJSONObject(i).toString();
                        if(!JsonParser.parseString(oTeam).equals(JsonParser.parseString(nTeam)))
                        {
                            // For example, a bid that changes only the third team's budget gives
                            // [2], which updateTeamList handles by rebinding that single column.
                            indexes.add(i);
                        }
                    }
                }
            }

            // The list height is recalculated only when some column will actually be redrawn.
            if(significantChange || !indexes.isEmpty())
            {
                //Adeguo l'altezza della lista in proporzione al numero di righe previste per ciascun ruolo
                int listHeight = 236;
                // Each role with a limit adds 46 dp per counted slot plus 36 dp. Limits P 3, D 8,
                // C 8, A 6 give 236 + 174 + 404 + 404 + 312 = 1530 dp, turned into pixels below;
                // roles without a limit entry add nothing.
                JSONArray roles = leagueState.optJSONArray("roles");
                for(int i = 0; i < roles.length(); i++)
                {
                    String role = roles.optString(i);
                    if(roleLimits.has(role))
                    {
                        listHeight += ((roleLimits.optInt(role) * 46) + 36);
                    }
                }
                int newHeight = DimensionUtils.dpToPx(listHeight);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) teamsList.getLayoutParams();
                // The layout params are reassigned only when the height really changes, which
                // avoids a needless layout pass on every message.
                if(params.height != newHeight)
                {
                    params.height = newHeight;
                    teamsList.setLayoutParams(params);
                }
            }

            // bidding_player is read from the merged state, so a delta without that key keeps the
            // player already stored there.
            JSONObject bidding = leagueState.optJSONObject("bidding_player");
            if(bidding != null && bidding.length() != 0)
            {
                String currentPlayerName = bidding.optString("name", "");
                String otherPlayerName = biddingPlayer == null ? "" : biddingPlayer.optString("name", "");
                // A reload is triggered when moving from waiting to a player, or when the player's
                // name differs (ignoring case). A message repeating the same name keeps the old
                // biddingPlayer object and does not reload.
                if(biddingState != BidState.playerSelected || !currentPlayerName.equalsIgnoreCase(otherPlayerName))
                {
                    reloadState = true;
                    biddingPlayer = bidding;
                    biddingState = BidState.playerSelected;
                }
            }
            else
            {
                //non ho un giocatore impostato
                if(!isDelta && biddingState != BidState.waiting)
                {
                    //ho ricevuto un messaggio del server che mi chiarisce che non c'e' alcun giocatore
                    reloadState = true;
                    // Reached only for full messages: a delta that sets bidding_player to null or
                    // empty leaves the state as it was, and only a full message returns it to
                    // waiting.
                    biddingPlayer = null;
                    biddingState = BidState.waiting;
                }
            }

            // reloadState tells the header and footer to redraw the player; budgetsToUpdate and
            // significantChange decide whether the team list is touched, and how.
            applyState(reloadState, budgetsToUpdate, significantChange, indexes);
        }
        catch(Exception exception)
        {

        }
        finally
        {
            showServerMessage(error, success, info);
        }
    }

    /**
     * Pushes the admin flag, the server state and this user's live team entry into the footer on
     * every message, and the bidding player only on a full reload.
     */
    private void updateFooter(boolean pFullState)
    {
        try
        {
            footerView.setLeagueAdmin(isLeagueAdmin);
            footerView.setServerData(leagueState);
            footerView.setTeam(findMyTeam());
            // With pFullState false the footer keeps the player it already shows.
            if(pFullState)
            {
                if(biddingState == BidState.waiting)
                {
                    footerView.setPlayer(null);
                }
                else
                {
                    footerView.setPlayer(biddingPlayer);
                }
            }
        }
        catch(Exception exception)
        {

        }
        finally
        {
            // Runs in finally so the footer height is measured again even when one of the setters
            // threw.
            updateFooterHeight();
        }
    }

    /**
     * Same pattern as updateFooter for the header, which takes no team entry.
     */
    private void updateHeader(boolean pFullState)
    {
        try
        {
            headerView.setLeagueAdmin(isLeagueAdmin);
            headerView.setServerData(leagueState);
            if(pFullState)
            {
                if(biddingState == BidState.waiting)
                {
                    headerView.setPlayer(null);
                }
                else
                {
                    headerView.setPlayer(biddingPlayer);
                }
            }
        }
        catch(Exception exception)
        {

        }
        finally
        {
            updateHeaderHeight();
        }
    }

    /**
     * Header first, then footer, with the same pFullState.
     */
    private void updateHeaderAndFooter(boolean pFullState)
    {
        try
        {
            updateHeader(pFullState);
            updateFooter(pFullState);
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Picks the smallest list update that covers the change; pRefreshTeams is the
     * significantChange computed by handleServerMessage.
     */
    private void updateTeamList(boolean pRefreshTeams, List<Integer> pIndexes)
    {
        try
        {
            // Order of cases: no teams detaches the adapter; the first teams create one, which
            // copies them; a significant change reloads every column; exactly one changed index
            // rebinds that column; several reload all; no index does nothing. Indexes [2] lead to
            // updateTeam(2).
            if(teams == null || teams.length() == 0)
            {
                teamAdapter = null;
                teamsList.setAdapter(null);
            }
            else if(teamAdapter == null)
            {
                //Creo l'adapter
                teamAdapter = new TeamAdapter();
                teamsList.setAdapter(teamAdapter);
            }
            else if(pRefreshTeams)
            {
                teamAdapter.reloadTeams();
            }
            else if(pIndexes.size() == 1)
            {
                //Caso ideale: posso gestire l'update di una squadra
                int index = pIndexes.get(0);
                teamAdapter.updateTeam(index);
            }
            else if(!pIndexes.isEmpty())
            {
                teamAdapter.reloadTeams();
            }
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Applica all'interfaccia grafica lo stato ricevuto dal server.
     */
    private void applyState(boolean pReloadState, boolean pBudgetsToUpdate, boolean pSignificantChange, List<Integer> pIndexes)
    {
        try
        {
            // The admin flag is refreshed first, because the header, the footer and the menu all
            // read it.
            isLeagueAdmin = isTeamAdmin();

            // On the first state the menu is rebuilt so the admin-only items match the server's
            // admin_id, which onCreate could not know yet.
            boolean firstState = !menuCreated;
            if(firstState)
            {
                menuCreated = true;
                invalidateOptionsMenu();
            }

            // pReloadState is passed as the full-state flag, so the player views are redrawn only
            // when the bidding player changed.
            updateHeaderAndFooter(pReloadState);

            // The team list is touched only when the message carried teams or role limits.
            if(pBudgetsToUpdate || pSignificantChange)
            {
                updateTeamList(pSignificantChange, pIndexes);
            }

            // Auto-bid runs only after a player change that is not the first state: for example,
            // when a full message clears the sold player, biddingState becomes waiting and
            // maybeAutoBid may call the next one.
            if(pReloadState && !firstState)
            {
                maybeAutoBid();
            }
        }
        catch(Exception exception)
        {

        }
    }

    /*
    Invia un messaggio di testo nella chat insieme alle mention presenti.
     */
    private void sendChatMessage(String pMessage)
    {
        try
        {
            // Without a chat client nothing is sent, but the analytics event below is still
            // logged.
            if(chatClient != null)
            {
                String senderUrl = null;
                if(SessionManager.getInstance().isLoggedIn())
                {
                    senderUrl = SessionManager.getInstance().getProfilePicUrl();
                    if(senderUrl != null && senderUrl.isEmpty())
                    {
                        senderUrl = null;
                    }
                }

                // Mention positions are taken from the spans in the input and shifted to match the
                // trimmed text that is sent.
                List<ContentValues> mentions = new ArrayList<>();
                // Offset of the first non-blank character. For "  @Ab hi" it is 2, so a mention
                // spanning 2 to 5 is sent as 0 to 3, which matches "@Ab hi".
                final int startOffset = pMessage.indexOf(pMessage.trim());
                for(MentionSpan mentionSpan : chatInput.getMentionsText().getMentionSpans())
                {
                    //populate map with mention data
                    UserChat member = (UserChat) mentionSpan.getMention();
                    ContentValues mention = new ContentValues();
                    //Le posizioni tengono conto del trim del messaggio
                    final int start = chatInput.getMentionsText().getSpanStart(mentionSpan);
                    // Span positions come from the input's current text, so this must run before
                    // the send button clears the input.
                    final int end = chatInput.getMentionsText().getSpanEnd(mentionSpan);
                    mention.put("start", start - startOffset);
                    mention.put("end", end - startOffset);
                    mention.put("name", mentionSpan.getDisplayString());

                    // The user id is sent as a string with the start, the end and the display
                    // name.
                    mention.put("id", String.format("%s", member.getId()));

                    mentions.add(mention);
                }

                // The trimmed text goes with the mentions and no attachments.
                chatClient.sendRoomMessage(pMessage.trim(), chatRoomName, senderUrl, mentions, null);
            }

            AnalyticsHelper.logEvent("LiveBidChatMessage");
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Invia un messaggio tramite il web socket.
     */
    private void sendEvent(String pType, Map<String, Object> pData)
    {
        // Payload is {"type": pType} plus every entry of pData; sendEvent("bid_player", {name:
        // "X"}) sends {"type":"bid_player","name":"X"}. A "type" key inside pData would replace
        // pType.
        if(webSocket != null && isSocketOpen())
        {
            //Websocket aperto > posso inviare il messaggio
            Map<String, Object> map = new HashMap<>();
            map.put("type", pType);
            if(pData != null)
            {
                for(Map.Entry<String, Object> entry : pData.entrySet())
                {
                    map.put(entry.getKey(), entry.getValue());
                }
            }
            // The map becomes a JSON object, and its text is queued on the socket.
            JSONObject mapObject = new JSONObject(map);
            webSocket.send(mapObject.toString());
        }
        else
        {
            // Without an open socket, including in a session that never opened one, the call shows
            // an error and finishes the activity.
            ToastUtils.error(LeagueBidNewActivity.this, "Connessione con il server interrotta", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /*
    Aggiorna il badge dei messaggi non letti sull'icona della chat.
     */
    private void updateChatBadge(int pCount)
    {
        try
        {
            // Returns quietly before the menu has been inflated; the badge is refreshed again at
            // the end of onCreateOptionsMenu.
            if(chatMenuItem == null)
            {
                return;
            }
            // The badge lives in the chat item's action view.
            View view = chatMenuItem.getActionView();
            TextView badge = view.findViewById(R.id.buttonBadgeCount);
            badge.setText(String.valueOf(unreadCount));
            // The text shows the unreadCount field while visibility follows pCount; callers pass
            // unreadCount, or 0 right after resetting it, so the two agree.
            int visibility = pCount > 0 ? View.VISIBLE : View.INVISIBLE;
            badge.setVisibility(visibility);
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Sizes the header to the height it reports for its current content, assuming a
     * ConstraintLayout parent.
     */
    private void updateHeaderHeight()
    {
        try
        {
            // The layout params are reassigned only when the height changes.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) headerView.getLayoutParams();
            int newHeight = headerView.getViewHeight();
            if(newHeight != params.height)
            {
                params.height = newHeight;
                headerView.setLayoutParams(params);
            }
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Same as updateHeaderHeight, for the footer.
     */
    private void updateFooterHeight()
    {
        try
        {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) footerView.getLayoutParams();
            int newHeight = footerView.getViewHeight();
            if(newHeight != params.height)
            {
                params.height = newHeight;
                footerView.setLayoutParams(params);
            }
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Mostra le opzioni.
     */
    private void openSettings()
    {
        // The options sheet receives the state, the league, the T-role flag, the admin flag and
        // the current auto-bid setting, and its choices come back through this activity's listener
        // methods.
        try
        {
            //Mostra le opzioni
            BidNewOptionsSheet optionsSheet = new BidNewOptionsSheet(this, leagueState, currentLeague, hasTRole(), isTeamAdmin(), autoBid);
            optionsSheet.setListener(this);
            optionsSheet.showOptions();
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Inizializza il client della chat.
     */
    private void initChat()
    {
        try
        {
            // For league id 57 the room name is "live_57"; a league without an id throws here, and
            // the chat is not set up at all.
            chatRoomName = String.format("live_%d", currentLeague.getLong("id"));

            // A fresh message list and client for each activity instance.
            chatMessages = new ArrayList<>();
            chatClient = new ChatManager();
            chatClient.setListener(new ChatManager.ChatListener()
            {
                @Override
                public void onParticipantJoined()
                {
                    try
                    {
                        Log.d("Chat", "User did join");
                    }
                    catch(Exception exception)
                    {

                    }
                }

                @Override
                public void onConnected(final String pUserId)
                {
                    try
                    {
                        Log.d("Chat", "Connected to chat");

                        // The room is joined only after connecting, and the user id is saved for
                        // the isMine check in onMessage.
                        chatUserId = pUserId;
                        chatClient.joinRoom(chatRoomName);
                    }
                    catch(Exception exception)
                    {

                    }
                }

                @Override
                public void onMessage(ContentValues pValues, boolean pIsHistory)
                {
                    try
                    {
                        Log.d("MESSAGE", pValues.getAsString("msg"));
                        // The comparison ignores case. The sender's name is shortened with
                        // stripLastWord, and picture, mentions and attachments are passed on only
                        // when their keys are present.
                        boolean isMine = pValues.getAsString("userid").equalsIgnoreCase(chatUserId);
                        chatMessages.add(new MediaAttachment(pValues.getAsString("msg"), isMine, stripLastWord(pValues.getAsString("username")), pValues.containsKey("picture") ? pValues.getAsString("picture") : null, pValues.containsKey("mentions") ? pValues.getAsString("mentions") : null, pValues.containsKey("attachments") ? pValues.getAsString("attachments") : null));
                        // History messages never count as unread, but the badge is refreshed for
                        // every message from others.
                        if(!isMine)
                        {
                            if(!pIsHistory && !isChatOpen())
                            {
                                unreadCount++;
                            }
                            updateChatBadge(unreadCount);
                        }
                        // When the sheet is closed the message is only stored; the next
                        // openChatSheet builds an adapter over the whole list, so it appears then.
                        if(chatAdapter != null)
                        {
                            chatAdapter.notifyItemInserted(chatMessages.size() - 1);
                            chatRecycler.scrollToPosition(chatMessages.size() - 1);
                        }
                        // A live message that arrives while the sheet is closed also shows as a
                        // toast with the sender and text.
                        if(!pIsHistory && !isChatOpen())
                        {
                            Toast mToast = ToastUtils.custom(LeagueBidNewActivity.this, String.format("%s: %s", stripLastWord(pValues.getAsString("username")), pValues.getAsString("msg")), ContextCompat.getDrawable(LeagueBidNewActivity.this, R.drawable.ic_chat_white_48dp), Color.WHITE, ContextCompat.getColor(LeagueBidNewActivity.this, R.color.colorPrimary), Toast.LENGTH_LONG, true, true);
                            mToast.setGravity(Gravity.TOP, 0, 0);
                            mToast.show();
                        }
                    }
                    catch(Exception exception)
                    {

                    }
                }

                @Override
                public void onParticipantLeft()
                {
                    try
                    {
                        Log.d("Chat", "User did leave");
                    }
                    catch(Exception exception)
                    {

                    }
                }

                @Override
                public void onRoomJoined()
                {
                    try
                    {
                        Log.d("Chat", "Did join room");
                    }
                    catch(Exception exception)
                    {

                    }
                }

                @Override
                public void onError(String pError)
                {
                    try
                    {
                        Log.e("Chat", "Failed to connect to chat");
                        // On error the stored chat nickname and guest id are deleted, and the
                        // client is detached and dropped, so the chat stays off for the rest of
                        // this activity.
                        PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().remove("chat_nickname").remove("chat_guest_id").apply();
                        chatClient.setListener(null);
                        chatClient = null;
                        ToastUtils.error(LeagueBidNewActivity.this, "Errore durante la connessione alla chat: " + pError, Toast.LENGTH_LONG).show();
                    }
                    catch(Exception exception)
                    {

                    }
                }
            });

            // Connects with the session's name, id and auth token; onConnected then joins the
            // room.
            chatClient.connect(SessionManager.getInstance().getName(), String.valueOf(SessionManager.getInstance().getId()), SessionManager.getInstance().getAuthToken());
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Stops the OkHttp dispatcher's executor so no further calls are run for this client.
     */
    private void shutdownClient()
    {
        try
        {
            // Nothing happens in local sessions, where no client was built.
            if(webSocketClient != null)
                webSocketClient.dispatcher().executorService().shutdown();
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Mostra l'interfaccia grafica della chat in un pannello dal basso.
     */
    private void openChatSheet()
    {
        try
        {
            // A second tap while the sheet is shown returns here, so views and listeners are not
            // set up twice.
            if(chatOpen)
            {
                return;
            }

            // Opening the chat marks everything read.
            unreadCount = 0;
            updateChatBadge(0);

            final BottomSheetLayout bottomSheet = findViewById(R.id.bottomsheet);
            DisplayMetrics metrics = new DisplayMetrics();
            // Real metrics include the system bars. A 2400 px screen gives (2400 / 3) * 2 = 1600
            // px; the division is an integer one done before doubling, so 2340 px gives 1560.
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

            //Il pannello occupa due terzi dell'altezza dello schermo
            bottomSheet.setPeekSheetTranslation((metrics.heightPixels / 3) * 2);

            // The sheet layout is inflated against the bottom sheet without being attached;
            // showWithSheetView attaches it.
            final View view = LayoutInflater.from(this).inflate(R.layout.livebid_chat_layout, bottomSheet, false);
            bottomSheet.showWithSheetView(view);

            ImageButton addButton = view.findViewById(R.id.btn_add);
            addButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PickerDialog choose = new PickerDialog(LeagueBidNewActivity.this, "Scegli cosa condividere");
                    Drawable drawable = ContextCompat.getDrawable(LeagueBidNewActivity.this, R.drawable.baseline_mic_white_24);
                    drawable.setTintList(ColorStateList.valueOf(ContextCompat.getColor(LeagueBidNewActivity.this, R.color.colorPrimary)));
                    // The ids 0, 1 and 2 given here are what the click listener compares against.
                    PickerItem[] items = new PickerItem[3];
                    items[0] = new PickerItem(0, "Registra Audio", drawable);
                    items[1] = new PickerItem(1, "Galleria Foto", ContextCompat.getDrawable(LeagueBidNewActivity.this, R.drawable.image));
                    items[2] = new PickerItem(2, "Scatta Foto", ContextCompat.getDrawable(LeagueBidNewActivity.this, R.drawable.fotocamera));
                    choose.addItems(items);
                    choose.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            // Each choice first asks for whichever permissions are missing, using
                            // request code 991, 992 or 993, which onRequestPermissionsResult
                            // matches; when nothing is missing the action runs at once.
                            if(id == 0)
                            {
                                String[] pendingPermissions = DimensionUtils.getMissingPermissions(LeagueBidNewActivity.this, StoryConstants.audioPermissions);
                                if(pendingPermissions.length > 0)
                                {
                                    ActivityCompat.requestPermissions(LeagueBidNewActivity.this, pendingPermissions, 991);
                                }
                                else
                                {
                                    //Tutto ok: passo allo step successivo
                                    startVoiceRecording();
                                }
                            }
                            else if(id == 1)
                            {
                                String[] pendingPermissions = DimensionUtils.getMissingPermissions(LeagueBidNewActivity.this, StoryConstants.mediaPermissions);
                                if(pendingPermissions.length > 0)
                                {
                                    ActivityCompat.requestPermissions(LeagueBidNewActivity.this, pendingPermissions, 992);
                                }
                                else
                                {
                                    //Tutto ok: passo allo step successivo
                                    previousPlayingIndex = playingIndex;
                                    // The playing index is saved before the gallery takes over, so
                                    // the audio row can be drawn idle on return.
                                    openGalleryPicker();
                                }
                            }
                            else if(id == 2)
                            {
                                String[] pendingPermissions = DimensionUtils.getMissingPermissions(LeagueBidNewActivity.this, StoryConstants.mediaPermissions);
                                if(pendingPermissions.length > 0)
                                {
                                    ActivityCompat.requestPermissions(LeagueBidNewActivity.this, pendingPermissions, 993);
                                }
                                else
                                {
                                    //Tutto ok: passo allo step successivo
                                    previousPlayingIndex = playingIndex;
                                    // Same as the gallery branch, but the camera result comes back
                                    // with request code 1.
                                    openCamera();
                                }
                            }
                        }
                    });
                    choose.show();
                }
            });
            // Views of the freshly inflated sheet; bottomSheetCallback clears them again.
            chatRecycler = view.findViewById(R.id.chatView);
            sendButton = view.findViewById(R.id.btn_send);
            chatInput = view.findViewById(R.id.et_message);
            chatInput.setTypeface(MyApplication.getTypeface("AkrobatRegular"));

            //Configuro il componente usato per la gestione delle mentions
            chatInput.setTokenizer(new WordTokenizer(mentionTokenizerConfig));
            // This activity is both the query receiver and the visibility manager, so
            // onQueryReceived and displaySuggestions drive the suggestion list.
            chatInput.setQueryTokenReceiver(this);
            chatInput.setSuggestionsVisibilityManager(this);

            // Mentions use the primary colour, and white on the primary colour when selected.
            mentionStyle = new MentionSpanConfig.Builder().setMentionTextColor(ContextCompat.getColor(this, R.color.colorPrimary)).setSelectedMentionTextBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary)).setSelectedMentionTextColor(Color.WHITE).build();

            chatInput.addMentionWatcher(new MentionsEditText.MentionWatcher()
            {
                @Override
                public void onMentionAdded(Mentionable pMentionReplacement, String pMentionableText, int pStartIndex, int pEndIndex)
                {
                    // The span the library just inserted is swapped for a ChatMentionSpan over the
                    // same range with the style above.
                    MentionSpan mentionSpan = chatInput.getMentionsText().getMentionSpanAtOffset(pStartIndex);
                    ChatMentionSpan updatedMentionSpan = new ChatMentionSpan(pMentionReplacement, mentionStyle);
                    chatInput.getMentionsText().removeSpan(mentionSpan);
                    chatInput.getMentionsText().setSpan(updatedMentionSpan, pStartIndex, pEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                @Override
                public void onMentionDeleted(Mentionable pMentionReplacement, String pMentionableText, int pStartIndex, int pEndIndex)
                {
                }

                @Override
                public void onMentionPartiallyDeleted(Mentionable pMentionReplacement, String pMentionableText, int pStartIndex, int pEndIndex)
                {
                }
            });
            chatInput.setTypeface(MyApplication.getTypeface("AkrobatRegular"));

            // The adapter reads chatMessages directly, so it shows all history collected while the
            // sheet was closed.
            chatAdapter = new ChatAdapter();
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            // The layout is reversed and stacked from the end; onMessage scrolls to the last
            // position after each insert.
            layoutManager.setReverseLayout(true);
            layoutManager.setStackFromEnd(true);
            chatRecycler.setLayoutManager(layoutManager);
            chatRecycler.setAdapter(chatAdapter);

            //Gestione recycler delle mentions
            mentionsRecycler = findViewById(R.id.mentions_recycler);

            // Vertical list of mention suggestions.
            LinearLayoutManager mentionsLayoutManager = new LinearLayoutManager(this);
            mentionsLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mentionsRecycler.setLayoutManager(mentionsLayoutManager);

            // Hidden until a query returns at least one suggestion.
            mentionsRecycler.setVisibility(View.GONE);

            // Starts empty; showMentionSuggestions swaps in a new adapter for every query.
            mentionAdapter = new MentionAdapter(new ArrayList<Suggestible>());
            mentionsRecycler.setAdapter(mentionAdapter);

            // The listener reads chatInput when clicked, so it sees the current text.
            sendButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(chatInput != null && chatInput.getText() != null)
                    {
                        String message = chatInput.getText().toString();

                        // Whitespace-only text is not sent, and the input is cleared only after a
                        // message has gone out.
                        if(!TextUtils.isEmpty(message) && !TextUtils.isEmpty(message.trim()))
                        {
                            sendChatMessage(message);
                            chatInput.setText("");
                        }
                    }
                }
            });

            // Set last: if an earlier step throws, chatOpen stays false and the dismissal listener
            // is not registered, so the sheet can be opened again.
            chatOpen = true;
            bottomSheet.addOnSheetDismissedListener(bottomSheetCallback);
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Attiva la finestra di selezione dei giocatori svincolati.
     */
    private void openTeamsDialog()
    {
        try
        {
            // Without server state there is no free list to show.
            if(leagueState == null || leagueState.length() == 0)
            {
                return;
            }

            // The picker gets the free players, the T-role flag, the current teams and full_teams,
            // and reports its choices back through this activity's PickerListener methods.
            BidPlayerPicker picker = new BidPlayerPicker(this, leagueState.optJSONArray("free"), hasTRole());
            picker.setTeams(teams);
            picker.setFullTeams(leagueState.optJSONObject("full_teams"));
            picker.setListener(this);
            picker.showSheet();
        }
        catch(Exception exception)
        {

        }
    }

    /*
    Apre la galleria per scegliere un'immagine da inviare.
     */
    private void openGalleryPicker()
    {
        try
        {
            // Result arrives in onActivityResult with request code 2.
            Intent pickPhoto = new Intent(Intent.ACTION_PICK);
            pickPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            // The gallery is asked for JPEG and PNG images only.
            pickPhoto.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
            startActivityForResult(pickPhoto, 2);
        }
        catch(Exception exception)
        {

        }
    }

    /*
    Apre la fotocamera salvando lo scatto in un file temporaneo.
     */
    private void openCamera()
    {
        try
        {
            // The output file is created before the intent is sent, and its path is kept in
            // tempPhotoPath for the result.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photoFile = createImageFile();
            // The camera is not started when no file could be created or no app can take the
            // picture.
            if(photoFile == null || !photoFile.exists() || takePictureIntent.resolveActivity(getPackageManager()) == null)
            {
                ToastUtils.error(LeagueBidNewActivity.this, "Errore durante l'avvio della fotocamera", Toast.LENGTH_LONG).show();
            }
            else
            {
                // The file is exposed through the FileProvider; the authority string has to match
                // the provider that the app declares.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(LeagueBidNewActivity.this, "com.torverex.fantamaster", photoFile));
                startActivityForResult(takePictureIntent, 1);
            }
        }
        catch(Exception exception)
        {
            ToastUtils.error(LeagueBidNewActivity.this, "Errore durante l'avvio della fotocamera", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Mostra la panoramica delle squadre.
     */
    private void openTeamsOverview()
    {
        try
        {
            // Team overview for admins; selections return through BidSelectionListener methods
            // such as onTransferred.
            TeamsTransferPicker picker = new TeamsTransferPicker(this, teams, currentLeague);
            picker.setListener(this);
            picker.show();
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Mostra la finestra dei trasferimenti (svincolati, trasferiti e scartati).
     */
    private void openTransfers()
    {
        try
        {
            // Without server state there are no lists to show.
            if(leagueState == null || leagueState.length() == 0)
            {
                return;
            }

            // The sheet shows the free, transferred and discarded players; isLeagueAdmin decides
            // which operations it offers, and the results come back through OperationListener.
            OperationsSheet sheet = new OperationsSheet(this, leagueState.optJSONArray("free"), leagueState.optJSONArray("transfers"), leagueState.optJSONArray("discarded"), currentLeague, isLeagueAdmin);
            sheet.setOwnerTeams(teams);
            sheet.setOperationListener(this);
            sheet.show();
        }
        catch(Exception exception)
        {

        }
    }

    @Override
    public void onBackPressed()
    {
        // Back never finishes the activity directly; it goes through the exit dialog.
        showExitDialog();
    }

    /**
     * Attiva la connessione con il web socket solo per le sessioni live.
     */
    private void initSocketIfLive()
    {
        // Local sessions run without a socket.
        if(!isLive)
        {
            return;
        }

        connectSocket();
    }

    /**
     * Configura l'interfaccia grafica.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_league_bid_new);

            // The league is taken from MyApplication; without one there is nothing to show.
            currentLeague = MyApplication.currentLeague;
            if(currentLeague == null)
            {
                finish();
                return;
            }

            // A missing extra keeps the static liveExtra from an earlier launch; if there has
            // never been one, the activity closes.
            String live = getIntent().getStringExtra("live");
            if(live != null)
            {
                liveExtra = live;
            }
            if(liveExtra == null)
            {
                finish();
                return;
            }

            // Only "true", in any letter case, makes the session live.
            isLive = liveExtra.equalsIgnoreCase("true");

            setTitle("");

            // Any JSON error while scanning the league's teams closes the activity.
            try
            {
                //Salvo in myTeam il team associato all'utente
                JSONArray teamsArray = currentLeague.getJSONArray("teams");
                // The first team whose owner email matches the session email, ignoring case,
                // becomes myTeam; later matches are ignored.
                for(int i = 0; i < teamsArray.length(); i++)
                {
                    JSONObject team = teamsArray.getJSONObject(i);
                    if(myTeam == null && team.optString("team_user_email", "").equalsIgnoreCase(SessionManager.getInstance().getEmail()))
                    {
                        myTeam = teamsArray.getJSONObject(i);
                    }
                }
            }
            catch(JSONException exception)
            {
                Log.e("LeagueBid", String.format("Error: %s", exception.getMessage()));
                finish();
                return;
            }

            // A user without a team in this league cannot take part.
            if(myTeam == null)
            {
                ToastUtils.error(LeagueBidNewActivity.this, "Squadra non trovata").show();
                finish();
                return;
            }

            // No server state exists yet, so this returns false; applyState corrects the flag when
            // the first message arrives.
            isLeagueAdmin = isTeamAdmin();
            headerView = findViewById(R.id.header_view);
            headerView.setLeagueAdmin(isLeagueAdmin);
            headerView.setListener(this);

            // Heights are measured once now and again after each state update.
            updateHeaderHeight();

            footerView = findViewById(R.id.footer_view);
            footerView.setLeagueAdmin(isLeagueAdmin);
            footerView.setListener(this);

            updateFooterHeight();

            teamsList = findViewById(R.id.list);
            // With no item animator, notifyItemChanged on one column redraws it without a change
            // animation.
            teamsList.setItemAnimator(null);

            teamsList.addItemDecoration(new RecyclerView.ItemDecoration()
            {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
                {
                    // Only the first column gets an 8 dp left margin; all other offsets are zero.
                    outRect.left = parent.getChildAdapterPosition(view) == 0 ? DimensionUtils.dpToPx(8) : 0;
                    outRect.right = 0;
                    outRect.top = 0;
                    outRect.bottom = 0;
                }
            });
            // The list does not take part in nested scrolling.
            teamsList.setNestedScrollingEnabled(false);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            // Team columns scroll horizontally.
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);
            layoutManager.setReverseLayout(false);
            teamsList.setLayoutManager(layoutManager);

            // The socket is opened before the chat so the auction state can start arriving first.
            initSocketIfLive();

            //Istanziazione chat
            if(isLive && SessionManager.getInstance().isLoggedIn())
            {
                // Coaches are loaded before the chat starts, so mentions work as soon as the sheet
                // opens.
                loadMentionableCoaches();
                initChat();
            }

            try
            {
                // The interstitial is best effort; any failure is ignored.
                MyApplication myApplication = (MyApplication) getApplication();
                myApplication.maybeShowInterstitial(this);
            }
            catch(Exception ignored)
            {

            }

            AnalyticsHelper.noop();
            AnalyticsHelper.logEvent(isLive ? "LeagueLiveBid" : "LeagueLocalBid");
        }
        catch(Exception exception)
        {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            // Each item uses an action view with an imageButton; the listeners below call the same
            // actions as onOptionsItemSelected.
            getMenuInflater().inflate(R.menu.league_bid_new, menu);

            View sezioni_icon = menu.findItem(R.id.action_teams).getActionView();
            ImageView sezioni_button = sezioni_icon.findViewById(R.id.imageButton);
            sezioni_button.setClickable(true);
            sezioni_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openTeamsOverview();
                }
            });

            View settings_icon = menu.findItem(R.id.action_settings).getActionView();
            ImageView settings_button = settings_icon.findViewById(R.id.imageButton);
            settings_button.setClickable(true);
            settings_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openSettings();
                }
            });

            View transfers_icon = menu.findItem(R.id.action_transfers).getActionView();
            ImageView transfers_button = transfers_icon.findViewById(R.id.imageButton);
            transfers_button.setClickable(true);
            transfers_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openTransfers();
                }
            });

            View add_user_icon = menu.findItem(R.id.action_add_user).getActionView();
            ImageView add_user_button = add_user_icon.findViewById(R.id.imageButton);
            add_user_button.setClickable(true);
            add_user_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showInviteDialog();
                }
            });

            // Kept for updateChatBadge, which needs the chat item's action view.
            chatMenuItem = menu.findItem(R.id.action_chat);
            View chat_icon = menu.findItem(R.id.action_chat).getActionView();
            ImageView chat_button = chat_icon.findViewById(R.id.imageButton);
            chat_button.setClickable(true);
            chat_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openChatSheet();
                }
            });

            View sync_icon = menu.findItem(R.id.action_sync).getActionView();
            ImageView sync_button = sync_icon.findViewById(R.id.imageButton);
            sync_button.setClickable(true);
            sync_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Sync is reachable only through this action view; onOptionsItemSelected has
                    // no branch for it.
                    sendEvent("sync", null);
                }
            });

            //Autorizzazioni
            if(!isLeagueAdmin)
            {
                //Utente standard
                menu.findItem(R.id.action_settings).setVisible(false);
                // Of the six items wired here, a live admin sees all of them, a live standard user
                // sees transfers, invite and chat, a local admin sees all but chat, and a local
                // standard user sees transfers and invite.
                menu.findItem(R.id.action_teams).setVisible(false);
                menu.findItem(R.id.action_sync).setVisible(false);
            }

            if(!isLive)
            {
                menu.findItem(R.id.action_chat).setVisible(false);
            }

            if(!isLeagueAdmin && !isLive)
            {
                menu.findItem(R.id.action_sync).setVisible(false);
            }
        }
        catch(Exception exception)
        {

        }
        finally
        {
            // The menu can be rebuilt with new action views, so the badge is redrawn with the
            // current count every time.
            updateChatBadge(unreadCount);
        }

        return true;
    }

    @Override
    public void onDestroy()
    {
        // super.onDestroy runs first, so isDestroyed is already true for callbacks that arrive
        // during the cleanup below.
        super.onDestroy();

        try
        {
            // The socket is closed and the client's executor stopped before the player and the
            // chat are released.
            cleanup();

            // The shared player is released and set to null, which makes the repeating countdown
            // task stop at its next tick.
            if(mediaPlayer != null)
            {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // The listener is removed first so no chat callback reaches the dying activity;
            // leaving the room is skipped if initChat never got as far as naming it.
            if(chatClient != null)
            {
                chatClient.setListener(null);
                if(chatRoomName != null)
                {
                    chatClient.leaveAndDisconnect(String.valueOf(SessionManager.getInstance().getId()));
                }
                chatClient = null;
            }
        }
        catch(Exception exception)
        {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            // Home goes through the exit dialog like back; the chat and sync items are handled
            // only by their action views.
            if(item.getItemId() == android.R.id.home)
            {
                showExitDialog();
                return true;
            }

            if(item.getItemId() == R.id.action_teams)
            {
                openTeamsOverview();
                return true;
            }

            if(item.getItemId() == R.id.action_settings)
            {
                openSettings();
                return true;
            }

            if(item.getItemId() == R.id.action_transfers)
            {
                openTransfers();
                return true;
            }

            if(item.getItemId() == R.id.action_add_user)
            {
                showInviteDialog();
                return true;
            }
        }
        catch(Exception exception)
        {

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        // Runs work deferred by a permission result, once, after the activity has fully resumed.
        if(pendingRunnable != null)
        {
            pendingRunnable.run();
            pendingRunnable = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked. The microphone case is deferred to onPostResume, while
        // the gallery and the camera open straight away.
        switch(requestCode)
        {
            case 991:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    pendingRunnable = this::onMicPermissionGranted;
                }
                else
                {
                    ToastUtils.error(this, "Permessi non abilitati per il microfono.").show();
                }
            }
            break;

            case 992:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    openGalleryPicker();
                }
                else
                {
                    ToastUtils.error(this, "Permessi non abilitati.").show();
                }
            }
            break;

            case 993:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    openCamera();
                }
                else
                {
                    ToastUtils.error(this, "Permessi non abilitati.").show();
                }
            }
            break;
        }
    }

    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();

            // On return, with an earlier playing row recorded, the row at playingIndex is rebound
            // and playingIndex cleared.
            if(previousPlayingIndex != -1 && chatAdapter != null)
            {
                chatAdapter.notifyItemChanged(playingIndex);
                playingIndex = -1;
            }
        }
        catch(Exception exception)
        {

        }
    }

    @Override
    protected void onStop()
    {
        try
        {
            // Leaving the screen stops playback and closes the recorder if it is open.
            if(mediaPlayer != null && mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
            }
            if(audioRecorderDialog != null && audioRecorderDialog.getDialog() != null)
            {
                audioRecorderDialog.dismiss();
                audioRecorderDialog = null;
            }
        }
        catch(Exception exception)
        {

        }
        finally
        {
            super.onStop();
        }
    }

    /**
     * Apre la finestra modale contenente la lista dei giocatori svincolati.
     */
    @Override
    public void onCallPlayer()
    {
        try
        {
            // The call button opens the free-player picker.
            openTeamsDialog();
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Apre la connessione con il web socket della sessione d'asta.
     */
    private void connectSocket()
    {
        // The dialog stays until onOpen dismisses it, or the catch below does when building the
        // request fails.
        final Dialog progressDialog = ProgressDialogs.show(this, "ASTA", "Connessione in corso...", true, false);
        try
        {
            // A read timeout of 30 seconds applies to the socket connection.
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                    .readTimeout(30, TimeUnit.SECONDS);

            //Istanzio un websocket
            webSocketClient = clientBuilder.build();

            // League id, team id, user id and auth token go into the URL; league 57, team 12 and
            // user 3 give the auction base URL followed by "57?team_id=12&user_id=3&auth_token="
            // and the token.
            String wsUrl = com.torverex.fantamaster.ApiClient.getAuctionUrl() + currentLeague.optLong("id", 0) + "?team_id=" + myTeam.optLong("id", 0) + "&user_id=" + SessionManager.getInstance().getId() + "&auth_token=" + SessionManager.getInstance().getAuthToken();

            okhttp3.Request request = new okhttp3.Request.Builder().url(wsUrl).build();

            //Inizializzo il web socket attivo della sessione
            webSocket = webSocketClient.newWebSocket(request, new WebSocketListener()
            {
                // Binary frames are ignored; only text frames carry state.
                @Override
                public void onMessage(okhttp3.WebSocket pWebSocket, okio.ByteString pBytes)
                {

                }

                @Override
                public void onMessage(WebSocket pWebSocket, final String pText)
                {

                    try
                    {
                        // Frames arriving after destruction are dropped.
                        if(isDestroyed())
                        {
                            return;
                        }

                        // OkHttp calls the listener on its own thread, so handling is posted to
                        // the main looper, where views may be touched.
                        new Handler(getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                handleServerMessage(pText);
                            }
                        });

                    }
                    catch(Exception exception)
                    {

                    }
                }

                @Override
                public void onOpen(WebSocket pWebSocket, okhttp3.Response pResponse)
                {

                    try
                    {
                        if(isDestroyed())
                        {
                            return;
                        }

                        // The flag is set on the socket thread before the dialog is dismissed on
                        // the main thread.
                        socketOpen = true;
                        new Handler(getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                progressDialog.dismiss();
                            }
                        });
                    }
                    catch(Exception exception)
                    {

                    }
                }

                @Override
                public void onClosing(WebSocket pWebSocket, int pCode, String pReason)
                {
                    // The server's close is answered with the normal closure code 1000.
                    webSocket.close(1000, null);
                }

                @Override
                public void onClosed(WebSocket pWebSocket, final int pCode, final String pReason)
                {
                    super.onClosed(pWebSocket, pCode, pReason);

                    try
                    {
                        if(isDestroyed())
                        {
                            return;
                        }

                        // Marked closed at once; the reaction, finishing or showing the reason,
                        // runs on the main thread.
                        socketOpen = false;
                        new Handler(getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                //Chiusura della connessione
                                onSocketClosed(pCode, pReason);
                            }
                        });
                    }
                    catch(Exception exception)
                    {

                    }
                }

                @Override
                public void onFailure(WebSocket pWebSocket, Throwable pError, okhttp3.Response pResponse)
                {
                    try
                    {
                        if(isDestroyed())
                        {
                            return;
                        }

                        // Any connection failure closes the activity after an error toast.
                        socketOpen = false;
                        pError.printStackTrace();
                        new Handler(getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ToastUtils.error(LeagueBidNewActivity.this, "Errore di connessione", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        });
                    }
                    catch(Exception exception)
                    {

                    }
                }
            });
        }
        catch(Exception exception)
        {
            // Reached when the URL or request cannot be built, for example with a null team; the
            // activity closes.
            progressDialog.dismiss();
            Log.e("LeagueBid", String.format("Error: %s", exception.getMessage()));
            ToastUtils.error(LeagueBidNewActivity.this, "Errore imprevisto durante il parsing dei dati", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /*
    Crea il file temporaneo in cui la fotocamera salva lo scatto.
     */
    private File createImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile adds random characters between this prefix and ".jpg", so each shot gets
        // its own file.
        String imageFileName = "JPEG_" + timeStamp + "_";

        // The app's own pictures folder on external storage; if that is unavailable (null),
        // createTempFile uses the system temp folder.
        File storageDir = LeagueBidNewActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        tempPhotoFile = File.createTempFile(imageFileName,  /* prefix */ ".jpg",        /* suffix */ storageDir      /* directory */);

        // The path is what onActivityResult decodes once the camera returns.
        tempPhotoPath = tempPhotoFile.getAbsolutePath();

        return tempPhotoFile;
    }

    private void closeSession()
    {
        try
        {
            // An open socket is closed gracefully with code 1000; one that never opened or is
            // already down is cancelled instead, which drops anything still queued.
            if(webSocket != null && isSocketOpen())
            {
                //Disconnessione forzata
                webSocket.close(1000, "close on destroy");
            }
            else if(webSocket != null)
            {
                webSocket.cancel();
            }
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Nessuna operazione: l'uscita di un utente standard non chiude la sessione.
     */
    private void onLeaveLiveSession()
    {
    }

    @Override
    public void sendAction(String pAction, Map<String, Object> pData)
    {
        try
        {
            // Goes through onBidAction, so a delete_session sent this way is also marked as a
            // wanted ending.
            onBidAction(pAction, pData);
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Seleziona un giocatore tra quelli disponibili secondo il tipo di estrazione dell'asta.
     */
    private void selectFreePlayer(String pRole, boolean pSuppressMessage)
    {
        try
        {
            // With pSuppressMessage set, as auto-bid does, an empty list returns silently instead
            // of raising a toast on every state change.
            JSONArray freePlayers = getFreePlayers();
            if(freePlayers == null || freePlayers.length() == 0)
            {
                if(!pSuppressMessage)
                {
                    ToastUtils.error(this, "La lista svincolati \u00e8 vuota", Toast.LENGTH_LONG).show();
                }
                return;
            }

            List<JSONObject> filtered = new ArrayList<>();
            // A null, empty or "all" role keeps every free player; any other role keeps the
            // non-empty entries whose role matches, ignoring case.
            if(pRole != null && !pRole.isEmpty() && !pRole.equalsIgnoreCase("all"))
            {
                for(int i = 0; i < freePlayers.length(); i++)
                {
                    if(freePlayers.getJSONObject(i) == null)
                    {
                        continue;
                    }

                    if(freePlayers.getJSONObject(i).length() == 0)
                    {
                        continue;
                    }

                    if(freePlayers.getJSONObject(i).optString("role", "").equalsIgnoreCase(pRole))
                    {
                        filtered.add(freePlayers.getJSONObject(i));
                    }
                }
            }
            else
            {
                for(int i = 0; i < freePlayers.length(); i++)
                {
                    filtered.add(freePlayers.getJSONObject(i));
                }
            }

            // A role with no free players gives its own message, again unless suppressed.
            if(filtered.isEmpty())
            {
                if(!pSuppressMessage)
                {
                    ToastUtils.error(this, "Non ci sono giocatori selezionabili", Toast.LENGTH_LONG).show();
                }
                return;
            }

            // The auction type chooses the pick: "name" takes the first name in String order,
            // "value" the highest value, and any other type a random player.
            String algorithm = leagueState.optString("type", "");
            JSONObject selected = null;
            if(algorithm.equalsIgnoreCase("name"))
            {
                //Ordinamento alfabetico
                Collections.sort(filtered, new Comparator<JSONObject>()
                {
                    @Override
                    public int compare(JSONObject a, JSONObject b)
                    {
                        String nameA = a.optString("name", "");
                        String nameB = b.optString("name", "");
                        return nameA.compareTo(nameB);
                    }
                });

                // String.compareTo is case-sensitive, so an upper-case initial sorts before a
                // lower-case one.
                selected = filtered.get(0);
            }
            else if(algorithm.equalsIgnoreCase("value"))
            {
                //Ordinamento per valore decrescente
                Collections.sort(filtered, new Comparator<JSONObject>()
                {
                    @Override
                    public int compare(JSONObject a, JSONObject b)
                    {
                        // A player without a value counts as 1; values 40, 12 and a missing one
                        // give 40.
                        int valueA = a.optInt("value", 1);
                        int valueB = b.optInt("value", 1);
                        return Integer.valueOf(valueB).compareTo(valueA);
                    }
                });

                selected = filtered.get(0);
            }
            else
            {
                //Selezione casuale di un giocatore
                Random random = new Random();
                // Every filtered player has the same chance.
                selected = filtered.get(random.nextInt(filtered.size()));
            }

            if(selected == null || selected.length() == 0)
            {
                return;
            }

            // Auto-bid skips the confirmation and calls the player at once with bid_player; a
            // manual extraction shows BidPlayerDialog first.
            if(pSuppressMessage && autoBid)
            {
                //Non mostro nulla: procedo con la chiamata diretta
                onBidSelected(selected);
                return;
            }

            BidPlayerDialog dialog = new BidPlayerDialog(this, selected, this);
            dialog.show();
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Individua la squadra dell'utente tra quelle iscritte alla lega.
     */
    private JSONObject findMyTeam()
    {
        try
        {
            // Without server teams or a known team there is nothing to match.
            if(teams == null || teams.length() == 0)
            {
                return null;
            }

            if(myTeam == null || myTeam.length() == 0)
            {
                return null;
            }

            // The search uses myTeam's id, with defaults 0 and -1 so that missing ids never match,
            // and returns the live server entry rather than the league snapshot found in onCreate.
            long myId = myTeam.optLong("id", 0);
            for(int i = 0; i < teams.length(); i++)
            {
                long teamId = teams.getJSONObject(i).optLong("id", -1);
                if(teamId == myId)
                {
                    return teams.getJSONObject(i);
                }
            }
        }
        catch(Exception exception)
        {

        }

        return null;
    }

    /**
     * Individua la lista di giocatori svincolati per la lega.
     */
    private JSONArray getFreePlayers()
    {
        try
        {
            // Without state the caller sees null, the same as an empty list.
            if(leagueState == null || leagueState.length() == 0)
            {
                return null;
            }

            return leagueState.optJSONArray("free");
        }
        catch(Exception exception)
        {

        }

        return null;
    }

    /**
     * Restituisce il numero massimo di giocatori del ruolo indicato presenti in una singola squadra.
     */
    private int maxRoleCount(String pRole)
    {
        // Highest number of players of one role in any single team; three teams with 2, 3 and 1
        // goalkeepers give 3.
        int maxCount = 0;

        try
        {
            if(teams == null || teams.length() == 0)
            {
                return 0;
            }

            for(int i = 0; i < teams.length(); i++)
            {
                // A team without a players array throws here, and the catch returns the highest
                // count found so far.
                JSONArray players = teams.getJSONObject(i).getJSONArray("players");
                if(players == null || players.length() == 0)
                {
                    continue;
                }

                int count = 0;

                for(int j = 0; j < players.length(); j++)
                {
                    String role = players.getJSONObject(j).optString("role", "");
                    if(role.equalsIgnoreCase(pRole))
                    {
                        count++;
                    }
                }

                // Roles are compared ignoring case.
                if(count > maxCount)
                {
                    maxCount = count;
                }
            }

            return maxCount;
        }
        catch(Exception exception)
        {

        }

        return maxCount;
    }

    /**
     * Costruisce l'oggetto che descrive il numero minimo di giocatori per ogni ruolo, tenendo conto anche della configurazione dell'asta definita dall'amministratore.
     */
    private void buildRoleLimits()
    {
        try
        {
            // The field is reset first, so a missing state or missing role_limits leaves {}, and
            // renderPlayers draws no rows.
            roleLimits = new JSONObject();
            if(leagueState == null || leagueState.length() == 0)
            {
                return;
            }

            // The local variable shadows the field, so the server's values are read from it and
            // the results written through this.roleLimits.
            JSONObject roleLimits = leagueState.getJSONObject("role_limits");
            if(roleLimits == null || roleLimits.length() == 0)
            {
                return;
            }

            // "enabled" is copied over because RoleSummaryView receives it with each summary.
            boolean enabled = roleLimits.optBoolean("enabled", false);

            this.roleLimits.put("enabled", enabled);
            // With limits on, each role gets the larger of the server limit and the largest count
            // in any team: a server limit of 3 goalkeepers with one team already holding 4 gives
            // 4, so every player gets a row.
            if(enabled)
            {
                //Il minimo deciso dal server non può essere mai minore del numero massimo di giocatori di ogni ruolo presente tra le squadre della lega
                this.roleLimits.put("P", Math.max(roleLimits.optInt("P", 0), maxRoleCount("P")));
                this.roleLimits.put("D", Math.max(roleLimits.optInt("D", 0), maxRoleCount("D")));
                this.roleLimits.put("C", Math.max(roleLimits.optInt("C", 0), maxRoleCount("C")));
                // The T entry exists only when the auction has that role, and renderPlayers reads
                // it only then.
                if(hasTRole())
                {
                    this.roleLimits.put("T", Math.max(roleLimits.optInt("T", 0), maxRoleCount("T")));
                }
                this.roleLimits.put("A", Math.max(roleLimits.optInt("A", 0), maxRoleCount("A")));
            }
            else
            {
                //Se l'admin non ha deciso di limitare un ruolo allora adotto direttamente il numero massimo presente per ruolo
                this.roleLimits.put("P", maxRoleCount("P"));
                // Without limits each role is as long as its largest team; a role nobody has
                // bought yet gives 0 and is not drawn.
                this.roleLimits.put("D", maxRoleCount("D"));
                this.roleLimits.put("C", maxRoleCount("C"));
                if(hasTRole())
                {
                    this.roleLimits.put("T", maxRoleCount("T"));
                }
                this.roleLimits.put("A", maxRoleCount("A"));
            }
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Consente di effettuare un'offerta basandosi sul parametro di auto bid.
     */
    private void maybeAutoBid()
    {
        try
        {
            // The checks run in order: admin, auto-bid on, no player currently called, and an
            // auction type other than call.
            if(!isLeagueAdmin)
            {
                return;
            }

            if(!autoBid)
            {
                return;
            }

            if(biddingState != BidState.waiting)
            {
                return;
            }

            // Auto-bid makes no sense in a call auction, so it is switched off rather than left
            // pending.
            if(!isAuctionNotCall())
            {
                autoBid = false;
                return;
            }

            // The role comes from the header's extraction selector, and messages are suppressed so
            // that an empty list stays quiet.
            selectFreePlayer(headerView.getSelectedRoleForExtraction(), true);
        }
        catch(Exception exception)
        {

        }
    }

    /*
    Carica la lista degli allenatori che possono essere menzionati in chat.
     */
    private void loadMentionableCoaches()
    {
        try
        {
            // The list is rebuilt from scratch on each call.
            mentionableUsers.clear();

            //Aggiorno la lista degli iscritti: itero le squadre
            JSONArray teams = currentLeague.getJSONArray("teams");
            // Coaches come from the league snapshot, not from server state.
            for(int i = 0; i < teams.length(); i++)
            {
                JSONObject team = teams.getJSONObject(i);
                // Teams without a coach id or name are skipped, and so is the current user.
                if(!team.isNull("coach_id") && !team.isNull("coach"))
                {
                    //Escludo l'utente corrente dall'elenco
                    if(team.getLong("coach_id") != SessionManager.getInstance().getId())
                    {
                        // A null picture becomes an empty string.
                        String coachPic = team.isNull("coach_pic") ? "" : team.getString("coach_pic");

                        // The name gets an "@" prefix, which onQueryReceived matches against and
                        // MentionAdapter strips for display.
                        mentionableUsers.add(new UserChat("@" + team.getString("coach"), team.getLong("coach_id"), coachPic));
                    }
                }
            }
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Shows a new suggestion list and makes it visible only when it has entries; pType is not
     * used.
     */
    public void showMentionSuggestions(SuggestionGroup pSuggestions, String pType)
    {
        // mentionsRecycler exists only once the chat sheet has been opened.
        if(mentionsRecycler == null)
        {
            //provider not in use
            return;
        }

        List<? extends Suggestible> source = pSuggestions.getSuggestions();

        // A new adapter for each query; swapAdapter with true also recycles the old rows.
        mentionAdapter = new MentionAdapter(pSuggestions.getSuggestions());
        mentionsRecycler.swapAdapter(mentionAdapter, true);

        displaySuggestions(source != null && source.size() > 0);
    }

    @Override
    public boolean isDisplayingSuggestions()
    {
        // Visibility of the suggestion list is the only state kept for it.
        if(mentionsRecycler == null)
        {
            return false;
        }

        return mentionsRecycler.getVisibility() == View.VISIBLE;
    }

    @Override
    public void displaySuggestions(boolean pVisible)
    {
        // A null recycler means the sheet was never opened, so there is nothing to show or hide.
        if(mentionsRecycler == null)
        {
            return;
        }

        if(pVisible)
        {
            mentionsRecycler.setVisibility(View.VISIBLE);
        }
        else
        {
            mentionsRecycler.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Both branches go through the same checks: decode, at least 640 by 480, scale down with
        // 1280 as the limit, compress to JPEG, then upload.
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the camera started in openCamera, writing to tempPhotoPath.
        if(requestCode == 1 && resultCode == RESULT_OK)
        {
            // The audio row saved before the camera opened is rebound and the playing index
            // cleared.
            if(previousPlayingIndex != -1 && chatAdapter != null)
            {
                chatAdapter.notifyItemChanged(playingIndex);
                playingIndex = -1;
            }

            //Decodifica della bitmap in un formato utilizzabile da parte dell'applicazione
            Bitmap bitmap = BitmapFactory.decodeFile(tempPhotoPath);
            // A failed decode, such as a cancelled or empty file, gives an error toast.
            if(bitmap == null)
            {
                ToastUtils.error(LeagueBidNewActivity.this, "Errore processando l'immagine", Toast.LENGTH_SHORT).show();
                return;
            }

            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();

            // Both sides are checked separately: 800 by 600 passes, while 600 by 800 fails because
            // its width is under 640.
            if(imageWidth < 640 || imageHeight < 480)
            {
                ToastUtils.error(LeagueBidNewActivity.this, "Immagine troppo piccola", Toast.LENGTH_SHORT).show();
                return;
            }

            //Ridimensiono l'immagine a 1280 px
            Bitmap compressedBitmap = AppUtils.scaleDownTo(bitmap, 1280f);
            try
            {

                // The upload gets the scaled dimensions, not the original ones.
                ByteArrayOutputStream bOutputStream = AppUtils.compressToJpegStream(compressedBitmap);
                uploadImage(bOutputStream.toByteArray(), compressedBitmap.getWidth(), compressedBitmap.getHeight());
            }
            catch(Exception exception)
            {
                ToastUtils.error(LeagueBidNewActivity.this, "Errore processando l'immagine", Toast.LENGTH_SHORT).show();
            }
        }
        else if(requestCode == 2 && resultCode == RESULT_OK)
        {

            //Selected file
            File copiedFile;

            try
            {
                // Any copy failure, including missing result data, ends with the same error toast.
                copiedFile = AppUtils.copyUriToCacheFile(this, data.getData(), "bitmap.jpg");
            }
            catch(Exception exception)
            {
                ToastUtils.error(LeagueBidNewActivity.this, "Errore processando l'immagine", Toast.LENGTH_SHORT).show();
                return;
            }

            // From here on the steps match the camera branch.
            Bitmap bitmap = BitmapFactory.decodeFile(copiedFile.getAbsolutePath());
            if(bitmap == null)
            {
                ToastUtils.error(LeagueBidNewActivity.this, "Errore processando l'immagine", Toast.LENGTH_SHORT).show();
                return;
            }

            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();

            if(imageWidth < 640 || imageHeight < 480)
            {
                ToastUtils.error(LeagueBidNewActivity.this, "Immagine troppo piccola", Toast.LENGTH_SHORT).show();
                return;
            }

            //Ridimensiono l'immagine a 1280 px
            Bitmap compressedBitmap = AppUtils.scaleDownTo(bitmap, 1280f);
            try
            {

                ByteArrayOutputStream bOutputStream = AppUtils.compressToJpegStream(compressedBitmap);
                uploadImage(bOutputStream.toByteArray(), compressedBitmap.getWidth(), compressedBitmap.getHeight());
            }
            catch(Exception exception)
            {
                ToastUtils.error(LeagueBidNewActivity.this, "Errore processando l'immagine", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*
    Carica un'immagine e la invia come messaggio nella chat.
     */
    private void uploadImage(byte[] pData, final int pWidth, final int pHeight)
    {
        try
        {
            // The progress dialog stays up until one of the upload callbacks dismisses it.
            final Dialog progressDialog = ProgressDialogs.show(LeagueBidNewActivity.this, "UPLOAD", "Upload in corso...", true, false);
            chatClient.uploadFile(pData, "image/jpeg", pData.length, new ChatManager.UploadCallback()
            {
                @Override
                public void onSuccess(String pExternalUrl)
                {
                    if(isDestroyed())
                    {
                        return;
                    }

                    progressDialog.dismiss();

                    String senderUrl = null;
                    if(SessionManager.getInstance().isLoggedIn())
                    {
                        senderUrl = SessionManager.getInstance().getProfilePicUrl();
                        if(senderUrl != null && senderUrl.isEmpty())
                        {
                            senderUrl = null;
                        }
                    }

                    // The image attachment carries the URL, width, height, "jpeg" format and
                    // "image" type, and the message text is "Immagine".
                    List<ContentValues> attachments = new ArrayList<>();
                    ContentValues attachment = new ContentValues();
                    attachment.put("url", pExternalUrl);
                    attachment.put("width", pWidth);
                    attachment.put("height", pHeight);
                    attachment.put("format", "jpeg");
                    attachment.put("type", "image");
                    attachments.add(attachment);

                    chatClient.sendRoomMessage("Immagine", chatRoomName, senderUrl, null, attachments);
                }

                @Override
                public void onFailure(Exception pError)
                {
                    if(isDestroyed())
                    {
                        return;
                    }

                    // On failure the error is shown before the dialog is dismissed.
                    ToastUtils.error(LeagueBidNewActivity.this, "Siamo spiacenti ma al momento non \u00e8 possibile caricare l'immagine", Toast.LENGTH_SHORT).show();
                    pError.printStackTrace();
                    progressDialog.dismiss();
                }
            });
        }
        catch(Exception exception)
        {

        }
    }

    @Override
    public void onDiscardPlayer(JSONObject pPlayer)
    {
        try
        {
            // An empty object or a player without a name sends nothing.
            if(pPlayer == null || pPlayer.length() == 0)
            {
                return;
            }

            String name = pPlayer.optString("name", "");
            if(name.isEmpty())
            {
                return;
            }

            // Sends discard_player with just the name.
            Map<String, Object> map = new HashMap<>();
            map.put("name", name);
            sendEvent("discard_player", map);
        }
        catch(Exception exception)
        {

        }
    }

    @Override
    public void onCancelCall()
    {
        //Annullando una chiamata si disattiva anche l'autobid
        try
        {
            // cancel_player carries no data.
            autoBid = false;
            sendEvent("cancel_player", null);
        }
        catch(Exception exception)
        {

        }
    }

    @Override
    public void setAutoBid(boolean pIsAutoBid)
    {
        try
        {
            // Only the flag changes; maybeAutoBid acts on it at the next state change.
            autoBid = pIsAutoBid;
        }
        catch(Exception exception)
        {

        }
    }

    @Override
    public void onExtractRole(String pRole)
    {
        try
        {
            // Manual extraction shows messages and always asks for confirmation in
            // BidPlayerDialog.
            selectFreePlayer(pRole, false);
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Sends free_player with the player's name, the team id (0 when missing) and the value; the
     * same payload as the three-argument onBidSelected.
     */
    public void onRelease(JSONObject pPlayer, JSONObject pTeam, int pValue)
    {
        try
        {
            if(pPlayer == null || pPlayer.isNull("name"))
            {
                return;
            }

            String name = pPlayer.optString("name", "");
            if(name.isEmpty())
            {
                return;
            }

            Map<String, Object> map = new HashMap<>();
            map.put("name", name);
            map.put("team", pTeam.optLong("id", 0));
            map.put("value", pValue);
            sendEvent("free_player", map);
        }
        catch(Exception exception)
        {

        }
    }

    @Override
    public void onCall(JSONObject pPlayer)
    {
        try
        {
            // A missing or empty name sends nothing.
            if(pPlayer == null || pPlayer.isNull("name"))
            {
                return;
            }

            String name = pPlayer.optString("name", "");
            if(name.isEmpty())
            {
                return;
            }

            Map<String, Object> map = new HashMap<>();
            map.put("name", name);
            // bid_player needs only the name.
            sendEvent("bid_player", map);
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Annulla lo scarto di un giocatore.
     */
    @Override
    public void onDiscarded(JSONObject pPlayer)
    {
        try
        {
            // A missing or empty name sends nothing.
            if(pPlayer == null || pPlayer.isNull("name"))
            {
                return;
            }

            String name = pPlayer.optString("name", "");
            if(name.isEmpty())
            {
                return;
            }

            Map<String, Object> map = new HashMap<>();
            map.put("name", name);
            // Takes the named player out of the discarded list through revert_discard_player.
            sendEvent("revert_discard_player", map);
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Runs on each keystroke the tokenizer reports as a mention query, builds the suggestions, and
     * returns the single provider id the library expects.
     */
    @Override
    public List<String> onQueryReceived(QueryToken pQueryToken)
    {
        //Lista di token riconosciuti dal provider
        List<String> tokens = Collections.singletonList("users-mentions");

        //La stringa 'query' e' il testo corrente dopo il simbolo '@'
        String query = pQueryToken.getKeywords().toLowerCase();
        // Filled with at most one user.
        List<Suggestible> suggestions = new ArrayList<>();

        // Matching is a case-insensitive prefix test against the stored "@name": a query "ab"
        // matches "@Abc".
        if(mentionableUsers != null)
        {
            //Viene proposto solo il primo utente corrispondente
            for(UserChat user : mentionableUsers)
            {
                if(user.getSuggestiblePrimaryText().toLowerCase().startsWith("@" + query))
                {
                    suggestions.add(user);
                    break;
                }
            }
        }

        // An empty group is shown too, which hides the list.
        showMentionSuggestions(new SuggestionGroup(pQueryToken, suggestions), "users-mentions");

        // The library waits for a result under this id.
        return tokens;
    }

    /**
     * Six view types: 0, 2 and 4 are used when isEnabled() is true and inflate the item_mine
     * layouts for text, audio and image; 1, 3 and 5 are the item_other versions with sender name
     * and picture.
     */
    private class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder>
    {
        @Override
        public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Types 1 and 3 and the final else, which is type 5, get a translucent gray bubble.
            View view = null;
            if(viewType == 0)
            {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mine_message, parent, false);
            }
            else if(viewType == 1)
            {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_other_message, parent, false);
                ChatMessageView messageView = view.findViewById(R.id.chatMessageView);
                messageView.setBackgroundColorRes(R.color.transparentgray, R.color.transparentgray);
            }
            else if(viewType == 2)
            {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mime_audio, parent, false);
            }
            else if(viewType == 4)
            {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mine_image, parent, false);
            }
            else if(viewType == 3)
            {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_other_audio, parent, false);
                ChatMessageView messageView = view.findViewById(R.id.chatMessageView);
                messageView.setBackgroundColorRes(R.color.transparentgray, R.color.transparentgray);
            }
            else
            {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_other_image, parent, false);
                ChatMessageView messageView = view.findViewById(R.id.chatMessageView);
                messageView.setBackgroundColorRes(R.color.transparentgray, R.color.transparentgray);
            }

            return new ChatViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ChatViewHolder holder, final int position)
        {
            // The type is read again here to pick the binding branch.
            int viewType = getItemViewType(position);

            final View itemView = holder.itemView;

            // The text shown comes from getId(), the sender name from getUrl(), the sender picture
            // from getText() and the mentions JSON from source.
            MediaAttachment message = chatMessages.get(position);

            //Evidenzio in grassetto le mentions
            SpannableString formattedMessage = new SpannableString(message.getId());

            try
            {
                if(message.source != null)
                {
                    // Each mention is an object with start and end; ranges outside the text or
                    // empty are skipped. For a 10-character text, 0 to 4 is made bold and 12 to 15
                    // is ignored.
                    JSONArray mentions = new JSONArray(message.source);
                    for(int i = 0; i < mentions.length(); i++)
                    {
                        JSONObject mention = mentions.getJSONObject(i);
                        int start = mention.getInt("start");
                        int end = mention.getInt("end");
                        if(start < 0 || start >= formattedMessage.length() || !(end <= formattedMessage.length()) || !(start < end))
                        {
                            continue;
                        }
                        // The bold span is exclusive at the start and inclusive at the end.
                        formattedMessage.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }
            catch(Exception exception)
            {

            }

            if(viewType == 0)
            {
                TextView textView = (TextView) holder.itemView.findViewById(R.id.text);

                textView.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                textView.setText(formattedMessage);
            }
            else if(viewType == 1)
            {
                TextView textView = (TextView) itemView.findViewById(R.id.text);
                TextView senderText = (TextView) itemView.findViewById(R.id.senderName);
                CircleImageView senderImage = (CircleImageView) itemView.findViewById(R.id.chatUserPic);

                textView.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                senderText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                textView.setText(formattedMessage);
                // A placeholder picture is set first, so a recycled row never shows the previous
                // sender's face while the new one loads.
                senderText.setText(message.getUrl());
                senderImage.setImageResource(R.drawable.player);
                String senderPic = message.getText();
                if(senderPic != null)
                {
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(senderPic, senderImage);
                }
            }
            else if(viewType == 3 || viewType == 2)
            {
                if(viewType == 3)
                {
                    TextView senderText = (TextView) itemView.findViewById(R.id.senderName);
                    CircleImageView senderImage = (CircleImageView) itemView.findViewById(R.id.chatUserPic);

                    senderText.setText(message.getUrl());
                    senderText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    senderImage.setImageResource(R.drawable.player);
                    String senderPic = message.getText();
                    if(senderPic != null)
                    {
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(senderPic, senderImage);
                    }
                }

                // Both audio types share this branch; only type 3 also fills in the sender header
                // above.
                final MediaAttachment.AudioAttachment audioMessage = message.audio;
                final TextView textView = (TextView) itemView.findViewById(R.id.text);

                textView.setTypeface(MyApplication.getTypeface("AkrobatRegular"));

                // The play button and the text field are captured by the toggle and the completion
                // listeners, so they are bound to this holder.
                final ImageButton playButton = (ImageButton) itemView.findViewById(R.id.buttonPlay);

                //Aggiorna il tempo residuo della riproduzione in corso
                final RepeatingTask r = new RepeatingTask()
                {

                    @Override
                    public void doWork()
                    {
                        // The task stops as soon as the player is gone, another item plays or the
                        // sheet is closed.
                        if(mediaPlayer == null || (playingIndex != position) || chatRecycler == null)
                        {
                            stop();
                            return;
                        }

                        // The holder is looked up again on each tick because the bound one may
                        // have been recycled.
                        RecyclerView.ViewHolder holder = chatRecycler.findViewHolderForAdapterPosition(playingIndex);
                        if(holder == null)
                        {
                            stop();
                            return;
                        }

                        TextView textView = holder.itemView.findViewById(R.id.text);

                        // The text counts down the remaining time, total minus current position.
                        int currentPosition = mediaPlayer.getCurrentPosition();
                        int total = mediaPlayer.getDuration();
                        textView.setText(AppUtils.formatDuration(total - currentPosition));

                        if(mediaPlayer.isPlaying())
                        {
                            // The next tick is aligned to the next whole second: at 2350 ms the
                            // delay is 1000 - 350 = 650 ms, landing at 3000 ms.
                            new Handler().postDelayed(this, 1000 - currentPosition % 1000);
                        }
                    }
                };

                // One handler per bind, used to post the countdown task.
                final Handler handler = new Handler();

                // Three idle cases show the play icon and the full duration: a row marked for
                // reset, a row that is not the playing one, and the playing row while paused.
                if(previousPlayingIndex == position)
                {
                    //Reset da una vecchia riproduzione
                    previousPlayingIndex = -1;
                    playButton.setImageDrawable(ContextCompat.getDrawable(LeagueBidNewActivity.this, R.drawable.ic_play_button));
                    textView.setText(AppUtils.formatDuration(audioMessage.duration));
                }
                else if(playingIndex != position)
                {
                    playButton.setImageDrawable(ContextCompat.getDrawable(LeagueBidNewActivity.this, R.drawable.ic_play_button));
                    textView.setText(AppUtils.formatDuration(audioMessage.duration));
                }
                else if(mediaPlayer.isPlaying())
                {
                    // A rebind of the row that is playing shows the pause icon and the remaining
                    // time, and restarts the countdown.
                    playButton.setImageDrawable(ContextCompat.getDrawable(LeagueBidNewActivity.this, R.drawable.ic_pause));
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    textView.setText(AppUtils.formatDuration(mediaPlayer.getDuration() - currentPosition));
                    handler.postDelayed(r, 100);
                    // The completion listener is attached again so that it updates this holder's
                    // views, not those of a recycled one.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(MediaPlayer pPlayer)
                        {
                            pPlayer.reset();
                            playButton.setImageDrawable(ContextCompat.getDrawable(LeagueBidNewActivity.this, R.drawable.ic_play_button));
                            textView.setText(AppUtils.formatDuration(audioMessage.duration));

                            playingIndex = -1;
                        }
                    });
                }
                else
                {
                    playButton.setImageDrawable(ContextCompat.getDrawable(LeagueBidNewActivity.this, R.drawable.ic_play_button));
                    textView.setText(AppUtils.formatDuration(audioMessage.duration));
                }

                // Four cases. Another item playing: mark it for reset, rebind it, reset the player
                // and load this one. This item playing: pause. Nothing playing and another item
                // loaded: same switch. This item paused: resume from where it stopped.
                final Runnable toggleMusic = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(mediaPlayer.isPlaying())
                        {
                            if(playingIndex != position)
                            {
                                //Cambio di riproduzione: aggiorno l'elemento riprodotto in precedenza
                                previousPlayingIndex = playingIndex;
                                notifyItemChanged(playingIndex);

                                // After reset the player is idle and needs a new data source,
                                // which playAudio sets.
                                mediaPlayer.reset();

                                playAudio(position, audioMessage, playButton, textView, handler, r);
                            }
                            else
                            {
                                // The countdown stops before pausing so the remaining time stays
                                // frozen.
                                r.stop();
                                playButton.setImageDrawable(ContextCompat.getDrawable(LeagueBidNewActivity.this, R.drawable.ic_play_button));
                                mediaPlayer.pause();
                            }
                        }
                        else
                        {
                            if(playingIndex != position)
                            {
                                //Cambio di riproduzione: aggiorno l'elemento riprodotto in precedenza
                                previousPlayingIndex = playingIndex;
                                notifyItemChanged(playingIndex);

                                mediaPlayer.reset();

                                playAudio(position, audioMessage, playButton, textView, handler, r);
                            }
                            else
                            {
                                //Riprendo dal punto in cui ero rimasto
                                mediaPlayer.start();
                                // The countdown starts again from the resumed position.
                                handler.post(r);
                                playButton.setImageDrawable(ContextCompat.getDrawable(LeagueBidNewActivity.this, R.drawable.ic_pause));
                            }
                        }
                    }
                };

                // Every tap goes through the same toggle.
                playButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View pV)
                    {
                        toggleMusic.run();
                    }
                });

            }
            else
            {
                // Type 5 adds the sender header; type 4 shows just the image.
                if(viewType == 5)
                {
                    TextView senderText = (TextView) itemView.findViewById(R.id.senderName);
                    final CircleImageView senderImage = (CircleImageView) itemView.findViewById(R.id.chatUserPic);

                    senderText.setText(message.getUrl());
                    senderText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    senderImage.setImageResource(R.drawable.player);
                    String senderPic = message.getText();
                    if(senderPic != null)
                    {
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(senderPic, senderImage);
                    }
                }

                // A placeholder comes first, then the image loads from the attachment URL.
                final MediaAttachment.ImageAttachment image = message.image;
                final RoundedImageView imageView = (RoundedImageView) itemView.findViewById(R.id.chat_image);

                imageView.setImageResource(R.drawable.image_message_placeholder);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(image.url, imageView);

                imageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The playing index is saved before opening the viewer, so onResume can
                        // rebind that row.
                        previousPlayingIndex = playingIndex;
                        Intent i = new Intent(LeagueBidNewActivity.this, ChatImageActivity.class);
                        i.putExtra("picture", image.url);
                        startActivity(i);
                    }
                });
            }
        }

        /**
         * Loads and starts one clip in the shared player, then posts the countdown task.
         */
        private void playAudio(final int position, final MediaAttachment.AudioAttachment audioMessage, final ImageButton playButton, final TextView textView, final Handler handler, final RepeatingTask r)
        {
            try
            {
                // playingIndex is set before preparing so the countdown task's position check
                // passes once it runs.
                playingIndex = position;
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(audioMessage.url);
                // prepare() loads the source synchronously, so the player is ready when start() is
                // called below.
                mediaPlayer.prepare();
                // The completion listener holds this row's button and text so it can draw them
                // idle again.
                mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(playButton, textView, audioMessage));
            }
            catch(IOException e)
            {
                e.printStackTrace();
                // A failed load clears the playing index so no row shows as playing.
                playingIndex = -1;
                ToastUtils.error(LeagueBidNewActivity.this, "Errore durante la riproduzione dell'audio").show();
                return;
            }
            // Only reached after a successful prepare.
            playButton.setImageDrawable(ContextCompat.getDrawable(LeagueBidNewActivity.this, R.drawable.ic_pause));
            mediaPlayer.start();
            handler.post(r);
        }

        @Override
        public int getItemViewType(int position)
        {
            MediaAttachment message = chatMessages.get(position);
            // isEnabled() picks the item_mine group, then audio wins over image, and image over
            // text.
            if(message.isEnabled())
            {
                if(message.isAudio)
                {
                    return 2;
                }
                else if(message.isImage)
                {
                    return 4;
                }
                else
                {
                    return 0;
                }
            }
            else
            {
                if(message.isAudio)
                {
                    return 3;
                }
                else if(message.isImage)
                {
                    return 5;
                }
                else
                {
                    return 1;
                }
            }
        }

        @Override
        public int getItemCount()
        {
            return chatMessages.size();
        }

        public class ChatViewHolder extends RecyclerView.ViewHolder
        {

            public ChatViewHolder(View itemView)
            {
                super(itemView);
            }
        }

        /**
         * Draws the row idle again and clears playingIndex when a clip ends.
         */
        private class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener
        {
            private final ImageButton playButton;

            private final TextView textView;

            private final MediaAttachment.AudioAttachment audioMessage;

            public PlaybackCompletionListener(ImageButton playButton, TextView textView, MediaAttachment.AudioAttachment audioMessage)
            {
                this.playButton = playButton;
                this.textView = textView;
                this.audioMessage = audioMessage;
            }

            @Override
            public void onCompletion(MediaPlayer pPlayer)
            {
                // Reset puts the player back to idle, so the next play has to load its source
                // again through playAudio.
                pPlayer.reset();

                playButton.setImageDrawable(ContextCompat.getDrawable(LeagueBidNewActivity.this, R.drawable.ic_play_button));
                textView.setText(AppUtils.formatDuration(audioMessage.duration));

                playingIndex = -1;
            }
        }
    }

    /**
     * Columns of teams, one per entry in teamList, which is a copy of teams made at construction
     * and refreshed only through reloadTeams or updateTeam.
     */
    private class TeamAdapter extends RecyclerView.Adapter<TeamAdapter.TeamViewHolder>
    {

        private List<JSONObject> teamList = new ArrayList<>();

        /**
         * Copies the current teams; an error part way through leaves the teams copied so far.
         */
        public TeamAdapter()
        {
            try
            {
                if(teams != null)
                {
                    for(int i = 0; i < teams.length(); i++)
                    {
                        teamList.add(teams.getJSONObject(i));
                    }
                }
            }
            catch(Exception exception)
            {

            }
        }

        @Override
        public void onBindViewHolder(TeamViewHolder holder, int position)
        {
            holder.bindTeam(position);
        }

        @Override
        public TeamAdapter.TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bid_new_team_column_item, parent, false);
            return new TeamViewHolder(view);
        }

        /**
         * Copies every team again and redraws all columns.
         */
        public void reloadTeams()
        {

            teamList.clear();
            try
            {
                if(teams != null)
                {
                    for(int i = 0; i < teams.length(); i++)
                    {
                        teamList.add(teams.getJSONObject(i));
                    }
                }
            }
            catch(Exception exception)
            {

            }
            notifyDataSetChanged();
        }

        /**
         * Replaces one team and redraws its column only.
         */
        public void updateTeam(int position)
        {
            try
            {
                // Both the copy and the source must hold the position: position 5 with four teams
                // does nothing.
                if(teamList.size() > position && teams.length() > position)
                {

                    teamList.set(position, teams.getJSONObject(position));
                    notifyItemChanged(position);
                }
            }
            catch(Exception exception)
            {

            }
        }

        @Override
        public int getItemCount()
        {
            return teamList.size();
        }

        public class TeamViewHolder extends RecyclerView.ViewHolder
        {

            /**
             * Rows are created on demand and kept for the holder's life, so rebinding reuses them
             * instead of building new views.
             */
            private List<PlayerView2> playerRows = new ArrayList<>();
            private List<RoleSummaryView> summaryRows = new ArrayList<>();

            private TextView teamNameView = null;

            private TextView coachView = null;
            private TextView statusView = null;
            private RoundedImageView statusBadge = null;

            private TextView roleOneText = null;
            private TextView roleTwoText = null;
            private TextView roleThreeText = null;
            private TextView roleFourText = null;
            private TextView roleFiveText = null;

            private TextView roleOneValue = null;
            private TextView roleTwoValue = null;
            private TextView roleThreeValue = null;
            private TextView roleFourValue = null;
            private TextView roleFiveValue = null;

            private LinearLayout roleFiveLayout = null;

            private TextView budgetView = null;
            private TextView maxOfferView = null;

            private LinearLayout playersLayout = null;

            /**
             * Looks up every view once; bindTeam and clearViews only change their content.
             */
            public TeamViewHolder(View itemView)
            {
                super(itemView);
                teamNameView = itemView.findViewById(R.id.text_team);
                coachView = itemView.findViewById(R.id.text_coach);
                statusView = itemView.findViewById(R.id.text_team_status);
                statusBadge = itemView.findViewById(R.id.badge_team_status);
                roleOneText = itemView.findViewById(R.id.text_role_1);
                roleTwoText = itemView.findViewById(R.id.text_role_2);
                roleThreeText = itemView.findViewById(R.id.text_role_3);
                roleFourText = itemView.findViewById(R.id.text_role_4);
                roleFiveText = itemView.findViewById(R.id.text_role_5);
                roleOneValue = itemView.findViewById(R.id.text_role_value_1);
                roleTwoValue = itemView.findViewById(R.id.text_role_value_2);
                roleThreeValue = itemView.findViewById(R.id.text_role_value_3);
                roleFourValue = itemView.findViewById(R.id.text_role_value_4);
                roleFiveValue = itemView.findViewById(R.id.text_role_value_5);
                roleFiveLayout = itemView.findViewById(R.id.layout_role_5);
                budgetView = itemView.findViewById(R.id.text_budget);
                maxOfferView = itemView.findViewById(R.id.text_max_offer);
                playersLayout = itemView.findViewById(R.id.layout_players);
            }

            /**
             * Ridisegna la lista di giocatori in base ai limiti per ruolo, con una riga di riepilogo per ciascun ruolo.
             */
            private void renderPlayers(int position, boolean hasTRole, int maxOffer)
            {
                try
                {
                    // All rows are detached first so the reused ones can be added again, since a
                    // view can have only one parent.
                    playersLayout.removeAllViews();

                    // Without limits no rows are drawn.
                    if(roleLimits == null || roleLimits.length() == 0)
                    {
                        return;
                    }

                    // Missing roles count as 0 and are not drawn.
                    int pCount = roleLimits.optInt("P", 0);
                    int dCount = roleLimits.optInt("D", 0);
                    int cCount = roleLimits.optInt("C", 0);
                    // T is skipped when the auction has no T role, even if the limits contain it.
                    int tCount = !hasTRole ? 0 : roleLimits.optInt("T", 0);
                    int aCount = roleLimits.optInt("A", 0);
                    boolean enabled = roleLimits.optBoolean("enabled", false);

                    JSONArray players = teamList.get(position).optJSONArray("players");
                    // Sum of all positive player values in the team, added to maxOffer for each
                    // summary: values 10, 25 and 0 with maxOffer 465 give 500.
                    int points = 0;
                    if(players != null)
                    {
                        for(int i = 0; i < players.length(); i++)
                        {
                            int value = players.getJSONObject(i).optInt("value", 0);
                            if(value > 0)
                            {
                                points += value;
                            }
                        }
                    }

                    //Le righe giocatore e riepilogo gia' create vengono riutilizzate
                    int poffset = 0;
                    // poffset and soffset count the player and summary rows used so far across
                    // roles: limits P 3 and D 8 use player rows 0 to 2 and 3 to 10, and summaries
                    // 0 and 1.
                    int soffset = 0;
                    if(pCount > 0)
                    {
                        List<JSONObject> filtered = filterByRole(players, "P");
                        int k = 0;
                        int value = 0;
                        // One row per slot, with empty slots given a null player. Because
                        // buildRoleLimits raises each limit to at least the largest team count,
                        // every player of the role gets a slot.
                        for(int i = 0; i < pCount; i++)
                        {
                            PlayerView2 row = null;
                            // A new row is created only when the reuse pool is used up.
                            if(playerRows.size() <= poffset)
                            {
                                row = new PlayerView2(LeagueBidNewActivity.this);
                                playerRows.add(row);
                            }
                            else
                            {
                                row = playerRows.get(poffset);
                            }
                            poffset++;
                            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PlayerView2.getViewHeight()));
                            JSONObject player = playerAt(filtered, i);
                            row.setPlayer(player);
                            playersLayout.addView(row);
                            // k counts filled slots and value sums their values: two goalkeepers
                            // worth 15 and 1 in three slots give k 2 and value 16.
                            if(player != null)
                            {
                                k++;
                                value += player.optInt("value", 0);
                            }
                        }

                        //k e' la quantita' totale di giocatori acquistati per quella categoria
                        //value e' la spesa
                        int summaryCount = pCount;
                        // The summary for this role follows the player rows, taken from the pool
                        // like them.
                        RoleSummaryView summary = null;
                        if(summaryRows.size() <= soffset)
                        {
                            summary = new RoleSummaryView(LeagueBidNewActivity.this);
                            summaryRows.add(summary);
                        }
                        else
                        {
                            summary = summaryRows.get(soffset);
                        }
                        soffset++;
                        summary.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RoleSummaryView.getViewHeight()));
                        // The summary gets filled slots, total slots, money spent, the limits flag
                        // and points plus maxOffer.
                        summary.setSummary(k, summaryCount, value, enabled, points + maxOffer);
                        playersLayout.addView(summary);
                    }

                    // Defenders follow the same slot-and-summary pattern, continuing from the
                    // current offsets.
                    if(dCount > 0)
                    {
                        List<JSONObject> filtered = filterByRole(players, "D");
                        int k = 0;
                        int value = 0;
                        for(int i = 0; i < dCount; i++)
                        {
                            PlayerView2 row = null;
                            if(playerRows.size() <= poffset)
                            {
                                row = new PlayerView2(LeagueBidNewActivity.this);
                                playerRows.add(row);
                            }
                            else
                            {
                                row = playerRows.get(poffset);
                            }
                            poffset++;
                            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PlayerView2.getViewHeight()));
                            JSONObject player = playerAt(filtered, i);
                            row.setPlayer(player);
                            playersLayout.addView(row);
                            if(player != null)
                            {
                                k++;
                                value += player.optInt("value", 0);
                            }
                        }

                        int summaryCount = dCount;
                        RoleSummaryView summary = null;
                        if(summaryRows.size() <= soffset)
                        {
                            summary = new RoleSummaryView(LeagueBidNewActivity.this);
                            summaryRows.add(summary);
                        }
                        else
                        {
                            summary = summaryRows.get(soffset);
                        }
                        soffset++;
                        summary.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RoleSummaryView.getViewHeight()));
                        summary.setSummary(k, summaryCount, value, enabled, points + maxOffer);
                        playersLayout.addView(summary);
                    }

                    // Midfielders, with the same pattern.
                    if(cCount > 0)
                    {
                        List<JSONObject> filtered = filterByRole(players, "C");
                        int k = 0;
                        int value = 0;
                        for(int i = 0; i < cCount; i++)
                        {
                            PlayerView2 row = null;
                            if(playerRows.size() <= poffset)
                            {
                                row = new PlayerView2(LeagueBidNewActivity.this);
                                playerRows.add(row);
                            }
                            else
                            {
                                row = playerRows.get(poffset);
                            }
                            poffset++;
                            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PlayerView2.getViewHeight()));
                            JSONObject player = playerAt(filtered, i);
                            row.setPlayer(player);
                            playersLayout.addView(row);
                            if(player != null)
                            {
                                k++;
                                value += player.optInt("value", 0);
                            }
                        }

                        int summaryCount = cCount;
                        RoleSummaryView summary = null;
                        if(summaryRows.size() <= soffset)
                        {
                            summary = new RoleSummaryView(LeagueBidNewActivity.this);
                            summaryRows.add(summary);
                        }
                        else
                        {
                            summary = summaryRows.get(soffset);
                        }
                        soffset++;
                        summary.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RoleSummaryView.getViewHeight()));
                        summary.setSummary(k, summaryCount, value, enabled, points + maxOffer);
                        playersLayout.addView(summary);
                    }

                    // T players, drawn only when tCount above is positive.
                    if(tCount > 0)
                    {
                        List<JSONObject> filtered = filterByRole(players, "T");
                        int k = 0;
                        int value = 0;
                        for(int i = 0; i < tCount; i++)
                        {
                            PlayerView2 row = null;
                            if(playerRows.size() <= poffset)
                            {
                                row = new PlayerView2(LeagueBidNewActivity.this);
                                playerRows.add(row);
                            }
                            else
                            {
                                row = playerRows.get(poffset);
                            }
                            poffset++;
                            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PlayerView2.getViewHeight()));
                            JSONObject player = playerAt(filtered, i);
                            row.setPlayer(player);
                            playersLayout.addView(row);
                            if(player != null)
                            {
                                k++;
                                value += player.optInt("value", 0);
                            }
                        }

                        int summaryCount = tCount;
                        RoleSummaryView summary = null;
                        if(summaryRows.size() <= soffset)
                        {
                            summary = new RoleSummaryView(LeagueBidNewActivity.this);
                            summaryRows.add(summary);
                        }
                        else
                        {
                            summary = summaryRows.get(soffset);
                        }
                        soffset++;
                        summary.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RoleSummaryView.getViewHeight()));
                        summary.setSummary(k, summaryCount, value, enabled, points + maxOffer);
                        playersLayout.addView(summary);
                    }

                    // Forwards close the column with the same pattern.
                    if(aCount > 0)
                    {
                        List<JSONObject> filtered = filterByRole(players, "A");
                        int k = 0;
                        int value = 0;
                        for(int i = 0; i < aCount; i++)
                        {
                            PlayerView2 row = null;
                            if(playerRows.size() <= poffset)
                            {
                                row = new PlayerView2(LeagueBidNewActivity.this);
                                playerRows.add(row);
                            }
                            else
                            {
                                row = playerRows.get(poffset);
                            }
                            poffset++;
                            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PlayerView2.getViewHeight()));
                            JSONObject player = playerAt(filtered, i);
                            row.setPlayer(player);
                            playersLayout.addView(row);
                            if(player != null)
                            {
                                k++;
                                value += player.optInt("value", 0);
                            }
                        }

                        int summaryCount = aCount;
                        RoleSummaryView summary = null;
                        if(summaryRows.size() <= soffset)
                        {
                            summary = new RoleSummaryView(LeagueBidNewActivity.this);
                            summaryRows.add(summary);
                        }
                        else
                        {
                            summary = summaryRows.get(soffset);
                        }
                        summary.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RoleSummaryView.getViewHeight()));
                        summary.setSummary(k, summaryCount, value, enabled, points + maxOffer);
                        playersLayout.addView(summary);
                    }
                }
                catch(Exception exception)
                {

                }
            }

            /**
             * Filtra la lista di giocatori di un team tramite il ruolo.
             */
            private List<JSONObject> filterByRole(JSONArray pPlayers, String pRole)
            {
                // Case-insensitive role filter; a null or empty array gives an empty list.
                List<JSONObject> filtered = new ArrayList<>();

                try
                {
                    if(pPlayers == null || pPlayers.length() == 0)
                    {
                        return filtered;
                    }

                    for(int i = 0; i < pPlayers.length(); i++)
                    {
                        String role = pPlayers.getJSONObject(i).optString("role", "");
                        if(role.equalsIgnoreCase(pRole))
                        {
                            filtered.add(pPlayers.getJSONObject(i));
                        }
                    }
                }
                catch(Exception exception)
                {

                }

                return filtered;
            }

            /**
             * Restituisce il giocatore alla posizione indicata, oppure null se non presente.
             */
            private JSONObject playerAt(List<JSONObject> pPlayers, int index)
            {
                // Gives null for a missing list or an index past the end, which renderPlayers
                // draws as an empty slot: with two players, index 2 gives null.
                try
                {
                    if(pPlayers == null || pPlayers.isEmpty())
                    {
                        return null;
                    }

                    // Only the upper bound is checked; callers pass indexes from 0 upwards.
                    if(index > pPlayers.size() - 1)
                    {
                        return null;
                    }

                    return pPlayers.get(index);
                }
                catch(Exception exception)
                {

                }

                return null;
            }

            /**
             * Counts the team's players in one role, ignoring case, for the badge next to that
             * role.
             */
            private int countRole(int position, String pRole)
            {
                int count = 0;

                try
                {
                    JSONArray players = teamList.get(position).optJSONArray("players");
                    if(players == null || players.length() == 0)
                    {
                        return 0;
                    }

                    for(int i = 0; i < players.length(); i++)
                    {
                        String role = players.getJSONObject(i).optString("role", "");
                        if(role.equalsIgnoreCase(pRole))
                        {
                            count++;
                        }
                    }

                    return count;
                }
                catch(Exception exception)
                {

                }

                return count;
            }

            private void clearViews()
            {
                // Holders are recycled, so every field is reset before binding: offline red badge,
                // empty role badges, "-" for budget and max offer, and no player rows.
                try
                {
                    teamNameView.setText("");
                    coachView.setText("");
                    statusView.setText("");
                    statusBadge.setBackgroundColor(ContextCompat.getColor(LeagueBidNewActivity.this, R.color.red));
                    roleOneText.setText("");
                    roleOneText.setBackgroundColor(Color.TRANSPARENT);
                    roleTwoText.setText("");
                    roleTwoText.setBackgroundColor(Color.TRANSPARENT);
                    roleThreeText.setText("");
                    roleThreeText.setBackgroundColor(Color.TRANSPARENT);
                    roleFourText.setText("");
                    roleFourText.setBackgroundColor(Color.TRANSPARENT);
                    roleFiveText.setText("");
                    roleFiveText.setBackgroundColor(Color.TRANSPARENT);
                    roleOneValue.setText("");
                    roleTwoValue.setText("");
                    roleThreeValue.setText("");
                    roleFourValue.setText("");
                    roleFiveValue.setText("");
                    budgetView.setText("-");
                    maxOfferView.setText("-");
                    playersLayout.removeAllViews();
                }
                catch(Exception exception)
                {

                }
            }

            /**
             * Shows the role letter with its background and the team's count for that role.
             */
            private void styleRoleBadge(String pRoleLetter, TextView pBadge, int pPosition, TextView pCountView)
            {
                try
                {
                    pBadge.setText(pRoleLetter.toUpperCase());

                    // Each known letter has its own background; any other letter clears the badge
                    // text and background.
                    switch(pRoleLetter.toUpperCase())
                    {
                        case "P":
                            pBadge.setBackgroundResource(R.drawable.guida_gk_small_background);
                            break;
                        case "D":
                            pBadge.setBackgroundResource(R.drawable.guida_df_small_background);
                            break;
                        case "C":
                            pBadge.setBackgroundResource(R.drawable.guida_md_small_background);
                            break;
                        case "A":
                            pBadge.setBackgroundResource(R.drawable.guida_at_small_background);
                            break;
                        case "T":
                            pBadge.setBackgroundResource(R.drawable.guida_playmaker_small_background);
                            break;
                        default:
                            pBadge.setText("");
                            pBadge.setBackgroundColor(Color.TRANSPARENT);
                            break;
                    }

                    // The count is recomputed from the team's players on every bind.
                    pCountView.setText(String.format("%d", countRole(pPosition, pRoleLetter)));
                }
                catch(Exception exception)
                {

                }

            }

            public void bindTeam(int position)
            {

                try
                {
                    // Views are cleared first so fields missing in this team do not keep the
                    // previous team's values.
                    clearViews();

                    String teamName = teamList.get(position).optString("team_name", "");
                    // The team is online only when connection_status equals "online", ignoring
                    // case; anything else shows offline.
                    boolean isOnline = teamList.get(position).optString("connection_status", "").equalsIgnoreCase("online");
                    boolean hasT = LeagueBidNewActivity.this.hasTRole();

                    teamNameView.setText(teamName);
                    // The team name is fitted to its text view.
                    AutofitHelper.create(teamNameView);
                    statusBadge.setBackgroundColor(ContextCompat.getColor(LeagueBidNewActivity.this, isOnline ? R.color.green : R.color.red));
                    statusView.setText(isOnline ? "ONLINE" : "OFFLINE");

                    // A null or empty coach shows "-".
                    if(teamList.get(position).isNull("coach"))
                    {
                        coachView.setText("-");
                    }
                    else
                    {
                        String coach = teamList.get(position).optString("coach", "");
                        coachView.setText(coach.isEmpty() ? "-" : coach);
                    }

                    //Gestione colorazione dei badge relativi al ruolo
                    styleRoleBadge("P", roleOneText, position, roleOneValue);
                    // The first three badges are always P, D and C.
                    styleRoleBadge("D", roleTwoText, position, roleTwoValue);
                    styleRoleBadge("C", roleThreeText, position, roleThreeValue);

                    // With T, the fourth badge shows T and the fifth shows A; without it, the
                    // fourth shows A and the fifth is hidden.
                    if(hasT)
                    {
                        styleRoleBadge("T", roleFourText, position, roleFourValue);
                        styleRoleBadge("A", roleFiveText, position, roleFiveValue);
                        roleFiveLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        styleRoleBadge("A", roleFourText, position, roleFourValue);
                        roleFiveLayout.setVisibility(View.GONE);
                    }

                    // The budget stays 0 when missing or null, and that 0 is still passed to
                    // renderPlayers.
                    int currentBudget = 0;
                    if(teamList.get(position).has("budget") && !teamList.get(position).isNull("budget"))
                    {
                        currentBudget = teamList.get(position).optInt("budget", 0);
                        budgetView.setText(String.format("%d", currentBudget));
                    }
                    // max_bid only fills its own text; renderPlayers receives the budget, not this
                    // value.
                    if(teamList.get(position).has("max_bid") && !teamList.get(position).isNull("max_bid"))
                    {
                        int maxOffer = teamList.get(position).optInt("max_bid", 0);
                        maxOfferView.setText(String.format("%d", maxOffer));
                    }

                    // The budget is what renderPlayers adds to the points shown in each role
                    // summary.
                    renderPlayers(position, hasT, currentBudget);
                }
                catch(Exception exception)
                {
                    Log.e("errpr", exception.getLocalizedMessage());
                }
            }
        }

    }

    private class MentionAdapter extends RecyclerView.Adapter<MentionAdapter.MentionViewHolder>
    {

        /**
         * Replaced wholesale by a new adapter on each query rather than changed in place.
         */
        private List<? extends Suggestible> suggestions;

        public MentionAdapter(List<? extends Suggestible> pSuggestions)
        {
            suggestions = pSuggestions;
        }

        public class MentionViewHolder extends RecyclerView.ViewHolder
        {
            public CircleImageView avatarView;
            public TextView nameView;

            public MentionViewHolder(View view)
            {
                super(view);
                avatarView = view.findViewById(R.id.userImage);
                nameView = view.findViewById(R.id.userName);
                nameView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            }
        }

        /**
         * Inserts the chosen user, empties and hides the list, and returns focus to the input so
         * typing can go on.
         */
        private void onMentionPicked(UserChat pMention, View pView)
        {
            chatInput.insertMention(pMention);
            // An empty adapter is swapped in so the old suggestions are gone before the next
            // query.
            mentionsRecycler.swapAdapter(new MentionAdapter(new ArrayList<Suggestible>()), true);
            displaySuggestions(false);
            chatInput.requestFocus();
        }

        @Override
        public void onBindViewHolder(MentionViewHolder holder, int position)
        {
            // Anything that is not a UserChat leaves the row unbound.
            final Suggestible suggestible = suggestions.get(position);
            if(!(suggestible instanceof UserChat))
            {
                return;
            }

            final UserChat user = (UserChat) suggestible;

            // The stored "@" is dropped for display, so "@Abc" shows as "Abc".
            if(user.getName().length() >= 1)
            {
                holder.nameView.setText((user.getName()).substring(1));
            }
            // Each row passes its own user to onMentionPicked.
            holder.itemView.setOnClickListener(view -> onMentionPicked(user, view));

            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(user.getPictureUrl(), holder.avatarView);
        }

        @Override
        public MentionAdapter.MentionViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType)
        {
            View view = LayoutInflater.from(pParent.getContext()).inflate(R.layout.recycler_chat_mention_row, pParent, false);
            return new MentionViewHolder(view);
        }

        @Override
        public int getItemCount()
        {
            return suggestions.size();
        }
    }

    /**
     * Sends free_player with the player's name, the team id (0 when missing) and the value; a
     * missing or empty name sends nothing.
     */
    @Override
    public void onBidSelected(JSONObject pPlayer, JSONObject pTeam, int pValue)
    {
        try
        {
            if(pPlayer == null || pPlayer.isNull("name"))
            {
                return;
            }

            String name = pPlayer.optString("name", "");
            if(name.isEmpty())
            {
                return;
            }

            // Same payload as onRelease.
            Map<String, Object> map = new HashMap<>();
            map.put("name", name);
            map.put("team", pTeam.optLong("id", 0));
            map.put("value", pValue);
            sendEvent("free_player", map);
        }
        catch(Exception ignored)
        {

        }
    }

    /**
     * Sends assign_player with name, team id and value; a missing or empty name sends nothing.
     */
    @Override
    public void onTransferred(JSONObject pPlayer, JSONObject pTeam, int pValue)
    {
        try
        {
            if(pPlayer == null || pPlayer.isNull("name"))
            {
                return;
            }

            String name = pPlayer.optString("name", "");
            if(name.isEmpty())
            {
                return;
            }

            // Same event as onAssign below, with the player and team given in the other order.
            Map<String, Object> map = new HashMap<>();
            map.put("name", name);
            map.put("team", pTeam.optLong("id", 0));
            map.put("value", pValue);
            sendEvent("assign_player", map);
        }
        catch(Exception ignored)
        {

        }
    }

    /**
     * Called back by AssignPlayerDialog; sends assign_player with the player's name, the team id
     * and the value.
     */
    @Override
    public void onAssign(JSONObject pTeam, JSONObject pPlayer, int pValue)
    {
        try
        {
            if(pPlayer == null || pPlayer.isNull("name"))
            {
                return;
            }

            String name = pPlayer.optString("name", "");
            if(name.isEmpty())
            {
                return;
            }

            // A missing team id becomes 0.
            Map<String, Object> map = new HashMap<>();
            map.put("name", name);
            map.put("team", pTeam.optLong("id", 0));
            map.put("value", pValue);
            sendEvent("assign_player", map);
        }
        catch(Exception ignored)
        {

        }
    }

    /**
     * A player assigned from the player picker: the team comes first, as in onAssign.
     */
    @Override
    public void onPickerAssign(JSONObject pTeam, JSONObject pPlayer, int pValue)
    {
        onAssign(pTeam, pPlayer, pValue);
    }

    /**
     * Sends bid_player for a player called from the picker; a missing or empty name sends nothing.
     */
    @Override
    public void onPickerCall(JSONObject pPlayer)
    {
        try
        {
            if(pPlayer == null || pPlayer.isNull("name"))
            {
                return;
            }

            String name = pPlayer.optString("name", "");
            if(name.isEmpty())
            {
                return;
            }

            Map<String, Object> map = new HashMap<>();
            map.put("name", name);
            sendEvent("bid_player", map);
        }
        catch(Exception ignored)
        {

        }
    }

    /**
     * A released player picked in the operations sheet is called to the auction again.
     */
    @Override
    public void onReleased(JSONObject pPlayer)
    {
        onBidSelected(pPlayer);
    }

    /**
     * Sends bid_player with the name only; auto-bid and onReleased both end up here.
     */
    public void onBidSelected(JSONObject pPlayer)
    {
        try
        {
            if(pPlayer == null || pPlayer.isNull("name"))
            {
                return;
            }

            String name = pPlayer.optString("name", "");
            if(name.isEmpty())
            {
                return;
            }

            // The payload has the same shape as onCall's.
            Map<String, Object> map = new HashMap<>();
            map.put("name", name);
            sendEvent("bid_player", map);
        }
        catch(Exception ignored)
        {

        }
    }

    /**
     * Sends discard_player from the picker; a missing or empty name sends nothing.
     */
    @Override
    public void onPickerDiscard(JSONObject pPlayer)
    {
        try
        {
            if(pPlayer == null || pPlayer.isNull("name"))
            {
                return;
            }

            String name = pPlayer.optString("name", "");
            if(name.isEmpty())
            {
                return;
            }

            Map<String, Object> map = new HashMap<>();
            map.put("name", name);
            sendEvent("discard_player", map);
        }
        catch(Exception ignored)
        {

        }
    }

    /**
     * Sends discard_player from the operations sheet, with the same checks as onPickerDiscard.
     */
    @Override
    public void onDiscard(JSONObject pPlayer)
    {
        try
        {
            if(pPlayer == null || pPlayer.isNull("name"))
            {
                return;
            }

            String name = pPlayer.optString("name", "");
            if(name.isEmpty())
            {
                return;
            }

            Map<String, Object> map = new HashMap<>();
            map.put("name", name);
            sendEvent("discard_player", map);
        }
        catch(Exception ignored)
        {

        }
    }

    /**
     * Opens AssignPlayerDialog for the player, with teams and full_teams; the result comes back
     * through onAssign(team, player, value).
     */
    @Override
    public void onAssign(JSONObject pPlayer)
    {
        try
        {
            if(pPlayer == null || pPlayer.length() == 0)
            {
                return;
            }
            // The player's own value, or 1 when missing, is the amount the dialog starts from.
            int value = pPlayer.optInt("value", 1);
            // Server state is read without a null check; any exception is caught and no dialog
            // opens.
            JSONObject fullTeams = leagueState.optJSONObject("full_teams");
            AssignPlayerDialog dialog = new AssignPlayerDialog(this, pPlayer, teams, fullTeams, value);
            dialog.setListener(this);
            dialog.show();
        }
        catch(Exception exception)
        {

        }
    }

    /**
     * Forwards any header or footer action to the server as an event of that type.
     */
    @Override
    public void onBidAction(String pAction, Map<String, Object> pData)
    {
        try
        {
            if(pAction != null && pAction.equalsIgnoreCase("delete_session"))
            {
                //La chiusura della sessione e' voluta: alla disconnessione non va mostrato alcun errore
                sessionEnding = true;
            }
            // The event goes out after the flag is set, so a socket close that follows
            // delete_session finds sessionEnding already true.
            sendEvent(pAction, pData);
        }
        catch(Exception ignored)
        {

        }
    }
}
