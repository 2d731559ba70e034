/*
 * Keeps one Smack XMPP connection for the signed-in user and moves chat traffic between it and a
 * ChatListener. connect logs in on a background thread. After that, joinRoom enters a group room,
 * or openChat starts a one-to-one conversation with one peer. Each of them first loads the last
 * page of up to 100 archived messages through MAM, then forwards live messages. Every message
 * becomes a ContentValues with msg, username and userid, plus optional picture, mentions and
 * attachments, and reaches onMessage flagged as history or live. The fields connection, room,
 * archive, chatMode and loading are shared by these paths, so connect has to finish before any
 * method that uses connection or room.
 */
package com.torverex.fantamaster;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.filter.ToMatchesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.httpfileupload.HttpFileUploadManager;
import org.jivesoftware.smackx.httpfileupload.element.Slot;
import org.jivesoftware.smackx.mam.MamManager;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.UserStatusListener;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.FormField;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.jid.impl.JidCreate;
import org.json.JSONArray;
import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

/**
 * StaticFieldLeak is the lint check raised for non-static inner AsyncTask classes. Every
 * background step in this class runs in such a class, and each one holds this ChatManager until it
 * finishes.
 */
@SuppressLint("StaticFieldLeak")
public class ChatManager {
    /**
     * Stays null until connect's background task builds it. joinRoom, openChat, the senders,
     * uploadFile and both disconnect paths dereference it, so they depend on connect having run
     * first.
     */
    private AbstractXMPPConnection connection;
    /**
     * Set only by joinRoom. loadRoomArchive, sendRoomMessage, getRoomMembers and
     * leaveAndDisconnect read it, so calling them before joinRoom dereferences null.
     */
    private MultiUserChat room;
    /**
     * Holds the result of the most recent MAM query. The room archive load and the chat archive
     * load both use it: each writes it in doInBackground and reads it back in onPostExecute, so
     * two loads that overlap share the one field.
     */
    private MamManager.MamQuery archive;
    /**
     * Becomes true in connect and false at the end of either archive load. While it is true, the
     * receive filter that openChat installs drops incoming one-to-one messages.
     */
    private boolean loading;
    /**
     * openChat sets it to true and joinRoom sets it to false. It gates both chat stanza filters
     * and both chat handlers, and it chooses the upload file-name prefix, so it always reflects
     * whichever of the two ran last.
     */
    private boolean chatMode;
    /**
     * Local part of the current one-to-one peer's JID, as passed to openChat. Handlers compare the
     * sender or recipient local part against it.
     */
    private String peerName;
    /**
     * The fullPhoneNumber passed to connect. It is the XMPP login username, the second half of the
     * room nickname, and the userid reported for this user's own outgoing chat messages.
     */
    private String userId;
    /**
     * The username passed to connect. It becomes the first half of the room nickname and the name
     * element of outgoing chat messages.
     */
    private String displayName;
    private String password;
    /**
     * Last room name given to joinRoom. leaveRoom acts only when its argument equals this value.
     */
    private String roomName;
    /**
     * May be null at any time. Every delivery path checks it before calling, so messages that
     * arrive while it is null are dropped.
     */
    private ChatListener listener;
    // The chat server's address is a setting, like ApiClient's: system properties "fantamaster.xmpp.host" and
    // "fantamaster.xmpp.port", or setServer. The XMPP domain stays getXmppDomain.
    private static String host = System.getProperty("fantamaster.xmpp.host", "localhost");
    /**
     * Defaults to 5222, the standard XMPP client port.
     */
    private static int port = Integer.getInteger("fantamaster.xmpp.port", 5222);

    /**
     * Changes apply to every instance, but connect reads host and port only when it builds its
     * configuration. A call made after connect therefore takes effect on the next connect.
     */
    public static void setServer(String host, int port) {
        ChatManager.host = host;
        ChatManager.port = port;
    }

    /**
     * Receives the results of connect, joinRoom and the message paths. The history argument of
     * onMessage is true for messages from an archive load and false for live ones.
     * onParticipantJoined and onParticipantLeft carry no identity, so a listener that needs the
     * member list calls getRoomMembers.
     */
    public interface ChatListener {
        void onParticipantJoined();
        void onConnected(String userId);
        void onMessage(ContentValues values, boolean history);
        void onParticipantLeft();
        void onRoomJoined();
        void onError(String error);
    }

    /**
     * Runs after a successful joinRoom. The background step queries the room's own MAM archive for
     * its last page of at most 100 messages. The main-thread step resolves a sender id and name
     * for each message and delivers it with history set to true. loading is cleared after the
     * loop, whether or not the query worked.
     */
    private void loadRoomArchive() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Passing the room gives the archive the room service keeps, not the user's
                    // personal archive.
                    MamManager mamManager = MamManager.getInstanceFor(room);
                    MamManager.MamQueryArgs mamQueryArgs = MamManager.MamQueryArgs.builder()
                            .setResultPageSizeTo(100)
                            .queryLastPage()
                            .build();
                    archive = mamManager.queryArchive(mamQueryArgs);
                    return true;
                } catch (Exception e) {
                    Log.e("Chat", "Error: " + e.getMessage());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                try {
                    // If the query threw or returned nothing, only a log entry is written, and
                    // loading is still cleared below.
                    if (result && archive != null) {
                        List<Message> messages = archive.getPage().getMessages();
                        for (Message message : messages) {
                            // The listener is checked for each message, so clearing it during the
                            // loop stops the remaining deliveries.
                            if (listener != null) {
                                try {
                                    // getOccupant only knows people who are in the room now. For a
                                    // sender who has since left it returns null, and both id and
                                    // name fall back to other sources.
                                    Occupant occupant = room.getOccupant(message.getFrom().asEntityFullJidIfPossible());
                                    Localpart userJid = null;
                                    String phoneNumber = null;
                                    // The occupant's real JID is present only when the room
                                    // reveals it to this user. Its local part is then the sender's
                                    // login id.
                                    if (occupant != null && occupant.getJid() != null) {
                                        userJid = occupant.getJid().getLocalpartOrNull();
                                    }
                                    if (userJid != null) {
                                        phoneNumber = userJid.asUnescapedString();
                                    } else {
                                        try {
                                            // Second source: a MUC user extension inside the
                                            // archived message whose item carries the sender's
                                            // real JID.
                                            MUCUser mucUser = (MUCUser) message.getExtension(MUCUser.ELEMENT, MUCUser.NAMESPACE);
                                            if (mucUser != null) {
                                                MUCItem item = mucUser.getItem();
                                                if (item != null) {
                                                    Jid jid = item.getJid();
                                                    if (jid != null) {
                                                        // getLocalpartOrThrow throws on a JID that has no
                                                        // local part. The catch below then leaves
                                                        // phoneNumber null so the last fallback applies.
                                                        phoneNumber = jid.getLocalpartOrThrow().asUnescapedString();
                                                    }
                                                }
                                            }
                                        } catch (Exception ignored) {
                                            phoneNumber = null;
                                        }
                                    }
                                    // Last fallback is the sender's room nickname. For "Player 42"
                                    // the userid becomes the whole string "Player 42", while
                                    // username becomes "Player".
                                    if (phoneNumber == null) {
                                        phoneNumber = message.getFrom().getResourceOrEmpty().toString();
                                    }
                                    String username = null;
                                    if (occupant != null) {
                                        // Nicknames are built by joinRoom as displayName plus a
                                        // space plus userId, so stripping the numeric tail
                                        // recovers the display name.
                                        username = stripNumericSuffix(occupant.getNick().toString());
                                    }
                                    if (username == null) {
                                        username = stripNumericSuffix(message.getFrom().getResourceOrEmpty().toString());
                                    }
                                    // Same keys as the live room, chat and archive paths use, so
                                    // the listener handles all of them alike.
                                    ContentValues values = new ContentValues();
                                    values.put("msg", message.getBody());
                                    values.put("username", username);
                                    values.put("userid", phoneNumber);
                                    try {
                                        // The info extension is the one sendRoomMessage attaches.
                                        // A picture of "none" means the sender had no picture and
                                        // is left out. mentions and attachments stay JSON array
                                        // strings for the listener to parse. A failure here drops
                                        // only the optional keys, not the message.
                                        if (message.hasExtension("info", "fantamaster:info")) {
                                            StandardExtensionElement info = (StandardExtensionElement) message.getExtension("info", "fantamaster:info");
                                            List<StandardExtensionElement> elements = info.getElements();
                                            for (StandardExtensionElement element : elements) {
                                                if (element.getElementName().equalsIgnoreCase("picture")) {
                                                    String pictureUrl = element.getText();
                                                    if (pictureUrl != null && !pictureUrl.equalsIgnoreCase("none")) {
                                                        values.put("picture", pictureUrl);
                                                    }
                                                }
                                                if (element.getElementName().equalsIgnoreCase("mentions")) {
                                                    String mentions = element.getText();
                                                    if (mentions != null) {
                                                        values.put("mentions", mentions);
                                                    }
                                                }
                                                if (element.getElementName().equalsIgnoreCase("attachments")) {
                                                    String attachments = element.getText();
                                                    if (attachments != null) {
                                                        values.put("attachments", attachments);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Log.e("Chat", "Error parsing extension: " + ex.getMessage());
                                    }
                                    // Archived room messages go out with history set to true.
                                    listener.onMessage(values, true);
                                    Log.d("Chat", "Received message from archive");
                                } catch (Exception e) {
                                    Log.e("Chat", "Error: " + e.getMessage());
                                }
                            }
                        }
                    } else {
                        Log.e("Chat", "Archive retrieval failed");
                    }
                } catch (Exception e) {
                    Log.e("Chat", "Error: " + e.getMessage());
                }
                // This runs even when the query failed, so openChat's receive filter stops
                // dropping messages once any archive load has finished.
                loading = false;
            }
        }.execute();
    }

    // Removes a trailing positive number (room nicknames are "<name> <id>")
    private String stripNumericSuffix(String username) {
        // null and empty input come back unchanged.
        if (username == null || username.isEmpty()) {
            return username;
        }
        // Splits on single spaces. "Player 42" gives the parts "Player" and "42". A single word
        // has no suffix and is returned as is.
        String[] parts = username.split(" ");
        if (parts.length <= 1) {
            return username;
        }
        try {
            // The Scanner reads only the last part, so hasNextLong rejects tokens such as "4x" and
            // numbers too large for a long, and the name is returned unchanged.
            Scanner scanner = new Scanner(parts[parts.length - 1]);
            if (!scanner.hasNextLong()) {
                return username;
            }
            long number = scanner.nextLong();
            // Zero and negative numbers are kept, so "Player 0" and "Player -3" are not changed.
            if (number <= 0) {
                return username;
            }
            // Only when the number is the whole last token is it removed and the rest rejoined
            // with single spaces. "Team A 7" becomes "Team A". With a double space, "Player  42"
            // splits into "Player", "" and "42" and comes back as "Player " with a trailing space.
            if (!scanner.hasNext()) {
                List<String> partsList = new ArrayList<>(Arrays.asList(parts));
                partsList.remove(partsList.size() - 1);
                return TextUtils.join(" ", partsList);
            }
        } catch (Exception ignored) {}
        // Any other outcome, including an exception, returns the input unchanged.
        return username;
    }

    /**
     * Called on the main thread from openChat's receive listener. It checks the listener, the chat
     * mode and the chat type again at handling time, then builds the same ContentValues as the
     * archive path and delivers them as live. Every exception, including a null body or sender, is
     * swallowed without a log.
     */
    private void handleIncomingChat(Message message) {
        try {
            if (listener == null || !chatMode || message.getType() != Message.Type.chat) {
                return;
            }
            // Each openChat call registers its own listeners with its own peer filter. This
            // comparison against the current peerName, ignoring case, keeps only messages from the
            // latest peer.
            if (!message.getFrom().getLocalpartOrThrow().asUnescapedString().equalsIgnoreCase(peerName)) {
                return;
            }
            // The peer's local part is its login id, so userid here is the peer's phone number.
            String phoneNumber = message.getFrom().getLocalpartOrThrow().asUnescapedString();
            String displayName = null;
            try {
                // The first name element is the sender's display name, which sendChatMessage
                // writes. A message without one shows the local part as its username instead.
                if (message.hasExtension("info", "fantamaster:info")) {
                    StandardExtensionElement info = (StandardExtensionElement) message.getExtension("info", "fantamaster:info");
                    List<StandardExtensionElement> nameList = info.getElements("name");
                    if (nameList != null && !nameList.isEmpty()) {
                        displayName = nameList.get(0).getText();
                    }
                }
            } catch (Exception ignored) {}
            if (displayName == null) {
                displayName = message.getFrom().getLocalpartOrThrow().asUnescapedString();
            }
            ContentValues values = new ContentValues();
            values.put("msg", message.getBody());
            values.put("username", displayName);
            values.put("userid", phoneNumber);
            try {
                if (message.hasExtension("info", "fantamaster:info")) {
                    StandardExtensionElement info = (StandardExtensionElement) message.getExtension("info", "fantamaster:info");
                    List<StandardExtensionElement> elements = info.getElements();
                    for (StandardExtensionElement element : elements) {
                        if (element.getElementName().equalsIgnoreCase("picture")) {
                            String pictureUrl = element.getText();
                            if (pictureUrl != null && !pictureUrl.equalsIgnoreCase("none")) {
                                values.put("picture", pictureUrl);
                            }
                        } else if (element.getElementName().equalsIgnoreCase("mentions")) {
                            String mentions = element.getText();
                            if (mentions != null) {
                                values.put("mentions", mentions);
                            }
                        } else if (element.getElementName().equalsIgnoreCase("attachments")) {
                            String attachments = element.getText();
                            if (attachments != null) {
                                values.put("attachments", attachments);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("Chat", "Error parsing extension: " + ex.getMessage());
            }
            // Live one-to-one messages are delivered with history set to false.
            listener.onMessage(values, false);
            Log.d("Chat", "Received message from chat");
        } catch (Exception ignored) {
        }
    }

    /**
     * Echoes this client's own outgoing chat messages to the listener, so they show up in the
     * conversation. The username and userid come from connect's arguments, not from the stanza.
     * Only messages addressed to the current peer pass, matched by local part and ignoring case.
     */
    private void handleOutgoingChat(Message message) {
        try {
            if (listener == null || !chatMode || message.getType() != Message.Type.chat) {
                return;
            }
            if (!message.getTo().getLocalpartOrThrow().asUnescapedString().equalsIgnoreCase(peerName)) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("msg", message.getBody());
            // Uses the displayName field; the name element inside the stanza is not read on this
            // path.
            values.put("username", displayName);
            values.put("userid", userId);
            try {
                if (message.hasExtension("info", "fantamaster:info")) {
                    StandardExtensionElement info = (StandardExtensionElement) message.getExtension("info", "fantamaster:info");
                    List<StandardExtensionElement> elements = info.getElements();
                    for (StandardExtensionElement element : elements) {
                        if (element.getElementName().equalsIgnoreCase("picture")) {
                            String pictureUrl = element.getText();
                            if (pictureUrl != null && !pictureUrl.equalsIgnoreCase("none")) {
                                values.put("picture", pictureUrl);
                            }
                        } else if (element.getElementName().equalsIgnoreCase("mentions")) {
                            String mentions = element.getText();
                            if (mentions != null) {
                                values.put("mentions", mentions);
                            }
                        } else if (element.getElementName().equalsIgnoreCase("attachments")) {
                            String attachments = element.getText();
                            if (attachments != null) {
                                values.put("attachments", attachments);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("Chat", "Error parsing extension: " + ex.getMessage());
            }
            listener.onMessage(values, false);
            Log.d("Chat", "Sent message to chat");
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs three steps in the background, each inside its own try, so a failure in one does not
     * skip the next. It leaves the room if joined, announces unavailable presence, then
     * disconnects. If joinRoom never ran, room is null and the first step only logs the resulting
     * exception.
     */
    public void leaveAndDisconnect(String userId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (room.isJoined()) {
                        room.leave();
                    }
                } catch (Exception e) {
                    Log.e("ChatManager", "Failed leave room: " + e.getMessage());
                }
                try {
                    // An unavailable presence is sent while the connection is still open, so the
                    // server and contacts see the user go offline before the socket closes.
                    Presence unavailablePresence = new Presence(Presence.Type.unavailable);
                    if (connection.isConnected()) {
                        connection.sendStanza(unavailablePresence);
                    }
                } catch (Exception e) {
                    Log.e("ChatManager", "Failed send presence: " + e.getMessage());
                }
                try {
                    if (connection.isConnected()) {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    Log.e("ChatManager", "Failed disconnection: " + e.getMessage());
                }
                return null;
            }
        }.execute();
    }

    /**
     * Switches to one-to-one mode with the peer whose login id is userId. It registers a sending
     * listener for outgoing chat and a synchronous receive listener for incoming chat, then loads
     * the archived conversation. chatMode and peerName are set before the JID is built, so a
     * XmppStringprepException leaves them changed with no listeners added.
     */
    public void openChat(String userId) throws XmppStringprepException {
        chatMode = true;
        peerName = userId;
        // The peer's bare JID is the id followed by "@" and the XMPP domain. Both filters below
        // compare against it.
        final EntityBareJid peerJid = JidCreate.entityBareFrom(userId + "@" + getXmppDomain());
        // Both filters also require the info extension, so chat messages without it are ignored
        // entirely.
        StanzaExtensionFilter extensionFilter = new StanzaExtensionFilter("info", "fantamaster:info");
        // The true argument ignores the resource, so any device the peer signs in from matches the
        // bare JID.
        final FromMatchesFilter fromFilter = new FromMatchesFilter(peerJid, true);
        final ToMatchesFilter toFilter = new ToMatchesFilter(peerJid, true);
        // Smack calls the sending listener on its own thread for each stanza this connection
        // sends. The handling is posted to the main thread, where the listener callbacks run.
        connection.addStanzaSendingListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
                try {
                    if (stanza instanceof Message) {
                        final Message message = (Message) stanza;
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                handleOutgoingChat(message);
                            }
                        });
                    }
                } catch (Exception ignored) {}
            }
        }, new StanzaFilter() {
            @Override
            public boolean accept(Stanza stanza) {
                // chatMode is read when each stanza is checked, so after joinRoom sets it to false
                // these listeners pass nothing even though they stay registered.
                if (!chatMode) {
                    return false;
                }
                if (!StanzaTypeFilter.MESSAGE.accept(stanza)) {
                    return false;
                }
                if (!MessageTypeFilter.CHAT.accept(stanza)) {
                    return false;
                }
                if (!toFilter.accept(stanza)) {
                    return false;
                }
                return extensionFilter.accept(stanza);
            }
        });
        // A sync listener is invoked by Smack in stanza order. Posting to the main Looper keeps
        // that order for the handler calls while moving the work off Smack's thread.
        connection.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
                try {
                    if (stanza instanceof Message) {
                        final Message message = (Message) stanza;
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                handleIncomingChat(message);
                                // Each live message that has a stanza id moves the read marker for
                                // this peer, through ApiClient, to that id.
                                if (message.hasStanzaIdSet()) {
                                    ApiClient.updateLastRead(peerName, message.getStanzaId(), null);
                                }
                            }
                        });
                    }
                } catch (Exception ignored) {}
            }
        }, new StanzaFilter() {
            @Override
            public boolean accept(Stanza stanza) {
                // connect sets loading and only a finished archive load clears it. Live messages
                // that arrive before then are filtered out here and never delivered.
                if (loading) {
                    return false;
                }
                if (!chatMode) {
                    return false;
                }
                if (!StanzaTypeFilter.MESSAGE.accept(stanza)) {
                    return false;
                }
                if (!MessageTypeFilter.CHAT.accept(stanza)) {
                    return false;
                }
                if (!fromFilter.accept(stanza)) {
                    return false;
                }
                return extensionFilter.accept(stanza);
            }
        });
        // Loads the last page, at most 100 messages, of this conversation from the user's own MAM
        // archive. It then delivers them with history set to true and moves the read marker once
        // to the newest message from the peer.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // ChatManager.this.userId is the logged-in user's id. The openChat parameter
                    // with the same name is the peer, which is stored in peerName.
                    MamManager mamManager = MamManager.getInstanceFor(connection, JidCreate.entityBareFrom(ChatManager.this.userId + "@" + getXmppDomain()));
                    // The "with" field limits the archive query to messages exchanged with the
                    // peer's bare JID, in both directions.
                    FormField jidFormField = FormField.builder("with").addValue(JidCreate.entityBareFrom(peerName + "@" + getXmppDomain()).asEntityBareJidString()).build();
                    MamManager.MamQueryArgs mamQueryArgs = MamManager.MamQueryArgs.builder()
                            .setResultPageSizeTo(100)
                            .queryLastPage()
                            .withAdditionalFormField(jidFormField)
                            .build();
                    archive = mamManager.queryArchive(mamQueryArgs);
                    return true;
                } catch (Exception e) {
                    Log.e("Chat", "Error: " + e.getMessage());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                try {
                    if (result && archive != null) {
                        List<Message> messages = archive.getPage().getMessages();
                        Stanza lastStanza = null;
                        for (Message stanza : messages) {
                            if (listener != null) {
                                try {
                                    // Archived messages include both directions, so the user's own
                                    // messages get their own id as userid and, through the name
                                    // element, their own display name.
                                    String from = stanza.getFrom().getLocalpartOrThrow().asUnescapedString();
                                    String displayName = null;
                                    // The first name element, when present, becomes the username.
                                    // sendChatMessage fills it with the sender's display name.
                                    if (stanza.hasExtension("info", "fantamaster:info")) {
                                        StandardExtensionElement info = (StandardExtensionElement) stanza.getExtension("info", "fantamaster:info");
                                        List<StandardExtensionElement> nameList = info.getElements("name");
                                        if (nameList != null && !nameList.isEmpty()) {
                                            displayName = nameList.get(0).getText();
                                        }
                                    }
                                    if (displayName == null) {
                                        displayName = from;
                                    }
                                    ContentValues values = new ContentValues();
                                    values.put("msg", stanza.getBody());
                                    values.put("username", displayName);
                                    values.put("userid", from);
                                    try {
                                        if (stanza.hasExtension("info", "fantamaster:info")) {
                                            StandardExtensionElement info = (StandardExtensionElement) stanza.getExtension("info", "fantamaster:info");
                                            List<StandardExtensionElement> elements = info.getElements();
                                            for (StandardExtensionElement element : elements) {
                                                if (element.getElementName().equalsIgnoreCase("picture")) {
                                                    String pictureUrl = element.getText();
                                                    if (pictureUrl != null && !pictureUrl.equalsIgnoreCase("none")) {
                                                        values.put("picture", pictureUrl);
                                                    }
                                                } else if (element.getElementName().equalsIgnoreCase("mentions")) {
                                                    String mentions = element.getText();
                                                    if (mentions != null) {
                                                        values.put("mentions", mentions);
                                                    }
                                                } else if (element.getElementName().equalsIgnoreCase("attachments")) {
                                                    String attachments = element.getText();
                                                    if (attachments != null) {
                                                        values.put("attachments", attachments);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ex2) {
                                        Log.e("Chat", "Error parsing extension: " + ex2.getMessage());
                                    }
                                    listener.onMessage(values, true);
                                    Log.d("Chat", "Received message from archive");
                                } catch (Exception ex) {
                                    Log.e("Chat", "Error: " + ex.getMessage());
                                }
                            }
                            // Only messages from the peer, matched exactly by local part and
                            // carrying a stanza id, can become the read marker. After the loop it
                            // holds the last such message in page order.
                            if (stanza.hasStanzaIdSet() && stanza.getFrom().hasLocalpart() && stanza.getFrom().getLocalpartOrThrow().asUnescapedString().equals(peerName)) {
                                lastStanza = stanza;
                            }
                        }
                        // The read marker is updated once per archive load rather than once per
                        // message. It is skipped when the page holds no qualifying message from
                        // the peer.
                        if (lastStanza != null) {
                            ApiClient.updateLastRead(peerName, lastStanza.getStanzaId(), null);
                        }
                    } else {
                        Log.e("Chat", "Archive retrieval failed");
                    }
                } catch (Exception ex) {
                    Log.e("Chat", "Error: " + ex.getMessage());
                }
                // Clears the flag that made the receive filter drop live messages, so incoming
                // chat is delivered from here on.
                loading = false;
            }
        }.execute();
    }

    /**
     * Builds the mentions and attachments JSON on the calling thread, then sends the message to
     * the joined room in the background. joinRoom must have set room first. The room sends the
     * message back to its occupants, and joinRoom's message listener is how the sender's own UI
     * receives it.
     */
    public void sendRoomMessage(String message, String userId, String picture, List<ContentValues> mentions, List<ContentValues> attachments) {
        // Each try wraps its whole loop, so an exception partway through keeps the entries already
        // added and drops the rest of the list.
        final JSONArray mentionsJson = new JSONArray();
        try {
            if (mentions != null) {
                for (ContentValues mention : mentions) {
                    JSONObject mentionJson = new JSONObject();
                    // A mention holds the start and end positions in the text, the mentioned name
                    // and the mentioned id.
                    mentionJson.put("start", mention.getAsInteger("start"));
                    mentionJson.put("end", mention.getAsInteger("end"));
                    mentionJson.put("name", mention.getAsString("name"));
                    mentionJson.put("id", mention.getAsString("id"));
                    mentionsJson.put(mentionJson);
                }
            }
        } catch (Exception ignored) {}

        // Each attachment keeps its type. Only audio, image and giphy_gif get further fields; any
        // other type is sent with just its type.
        final JSONArray attachmentsJson = new JSONArray();
        try {
            if (attachments != null) {
                for (ContentValues attachment : attachments) {
                    JSONObject attachmentJson = new JSONObject();
                    String type = attachment.getAsString("type");
                    attachmentJson.put("type", type);
                    // Audio carries url, format and duration; image carries url, format, width and
                    // height; giphy_gif carries its id and, when given, aspect_ratio.
                    if ("audio".equals(type)) {
                        attachmentJson.put("url", attachment.getAsString("url"));
                        attachmentJson.put("format", attachment.getAsString("format"));
                        attachmentJson.put("duration", attachment.getAsInteger("duration"));
                    } else if ("image".equals(type)) {
                        attachmentJson.put("url", attachment.getAsString("url"));
                        attachmentJson.put("format", attachment.getAsString("format"));
                        attachmentJson.put("width", attachment.getAsInteger("width"));
                        attachmentJson.put("height", attachment.getAsInteger("height"));
                    } else if ("giphy_gif".equals(type)) {
                        attachmentJson.put("id", attachment.getAsString("id"));
                        if (attachment.containsKey("aspect_ratio")) {
                            attachmentJson.put("aspect_ratio", attachment.getAsDouble("aspect_ratio"));
                        }
                    }
                    attachmentsJson.put(attachmentJson);
                }
            }
        } catch (Exception ignored) {}

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // createMessage addresses the message to the room as a groupchat message.
                    Message xmppMessage = room.createMessage();
                    xmppMessage.setBody(message);
                    try {
                        StandardExtensionElement.Builder builder = StandardExtensionElement.builder("info", "fantamaster:info");
                        // "none" stands for a missing picture. Every receive path in this class
                        // skips a picture with that text.
                        builder.addElement("picture", picture == null ? "none" : picture);
                        builder.addElement("mentions", mentionsJson.toString());
                        builder.addElement("attachments", attachmentsJson.toString());
                        xmppMessage.addExtension(builder.build());
                    } catch (Exception ex) {
                        Log.e("ChatManager", "Error adding extension to message: " + ex.getMessage());
                    }
                    // Failures in the background step are only logged; the caller gets no result.
                    room.sendMessage(xmppMessage);
                    Log.d("ChatManager", "Message sent");
                } catch (Exception e) {
                    Log.e("ChatManager", "Error sending message: " + e.getMessage());
                }
                return null;
            }
        }.execute();
    }

    /**
     * Builds the same mentions and attachments JSON as sendRoomMessage and sends a chat message to
     * recipientUserId at the XMPP domain in the background, named with the local user's display
     * name; recipientDisplayName is not sent. Failures are only logged. The UI sees the message
     * through the sending listener registered by openChat.
     */
    public void sendChatMessage(String message, String recipientUserId, String recipientDisplayName, String recipientPicture, List<ContentValues> mentions, List<ContentValues> attachments) {
        // Same mention and attachment JSON rules as sendRoomMessage.
        final JSONArray mentionsJson = new JSONArray();
        try {
            if (mentions != null) {
                for (ContentValues mention : mentions) {
                    JSONObject mentionJson = new JSONObject();
                    mentionJson.put("start", mention.getAsInteger("start"));
                    mentionJson.put("end", mention.getAsInteger("end"));
                    mentionJson.put("name", mention.getAsString("name"));
                    mentionJson.put("id", mention.getAsString("id"));
                    mentionsJson.put(mentionJson);
                }
            }
        } catch (Exception ignored) {}

        final JSONArray attachmentsJson = new JSONArray();
        try {
            if (attachments != null) {
                for (ContentValues attachment : attachments) {
                    JSONObject attachmentJson = new JSONObject();
                    String type = attachment.getAsString("type");
                    attachmentJson.put("type", type);
                    if ("audio".equals(type)) {
                        attachmentJson.put("url", attachment.getAsString("url"));
                        attachmentJson.put("format", attachment.getAsString("format"));
                        attachmentJson.put("duration", attachment.getAsInteger("duration"));
                    } else if ("image".equals(type)) {
                        attachmentJson.put("url", attachment.getAsString("url"));
                        attachmentJson.put("format", attachment.getAsString("format"));
                        attachmentJson.put("width", attachment.getAsInteger("width"));
                        attachmentJson.put("height", attachment.getAsInteger("height"));
                    } else if ("giphy_gif".equals(type)) {
                        attachmentJson.put("id", attachment.getAsString("id"));
                        if (attachment.containsKey("aspect_ratio")) {
                            attachmentJson.put("aspect_ratio", attachment.getAsDouble("aspect_ratio"));
                        }
                    }
                    attachmentsJson.put(attachmentJson);
                }
            }
        } catch (Exception ignored) {}

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A fresh lowercase random UUID becomes the stanza id, so each sent message
                    // has an id that can later serve as a read marker.
                    String stanzaId = UUID.randomUUID().toString().toLowerCase();
                    // Addressed to the recipient's bare JID, so the server routes it to the
                    // recipient's resources, and typed chat so the openChat filters accept it.
                    Message xmppMessage = new Message(JidCreate.entityBareFrom(recipientUserId + "@" + getXmppDomain()), Message.Type.chat);
                    xmppMessage.setBody(message);
                    xmppMessage.setStanzaId(stanzaId);
                    try {
                        StandardExtensionElement.Builder builder = StandardExtensionElement.builder("info", "fantamaster:info");
                        // The name element carries the sender's displayName. The receiving and
                        // archive paths in openChat show the first name element as the username.
                        builder.addElement("name", displayName);
                        // The picture element carries recipientPicture, written as "none" when it
                        // is null.
                        builder.addElement("picture", recipientPicture == null ? "none" : recipientPicture);
                        builder.addElement("mentions", mentionsJson.toString());
                        builder.addElement("attachments", attachmentsJson.toString());
                        xmppMessage.addExtension(builder.build());
                    } catch (Exception ex) {
                        Log.e("ChatManager", "Error adding extension to message: " + ex.getMessage());
                    }
                    // The sending listener only reports this message when chatMode is true and
                    // recipientUserId matches the peer given to openChat, because the filter
                    // compares the recipient JID.
                    connection.sendStanza(xmppMessage);
                    Log.d("ChatManager", "Message sent");
                } catch (Exception e) {
                    Log.e("ChatManager", "Error sending message: " + e.getMessage());
                }
                return null;
            }
        }.execute();
    }

    /**
     * Can be called before connect. Passing null silences every later callback.
     */
    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    /**
     * Uploads through the server's HTTP upload service. It checks the session, picks a file
     * extension from the content type, requests an upload slot in the background, then PUTs the
     * bytes and reports the slot's download URL. Every failure reaches the callback as an
     * Exception whose message is the user-facing text.
     */
    public void uploadFile(byte[] bytes, String contentType, long length, UploadCallback callback) {
        // Without a logged-in session the callback fails at once, on the calling thread, before
        // any network work.
        if (!SessionManager.getInstance().isLoggedIn()) {
            callback.onFailure(new Exception("Utente non autenticato"));
            return;
        }
        try {
            HttpFileUploadManager httpFileUploadManager = HttpFileUploadManager.getInstanceFor(connection);
            Long userId = SessionManager.getInstance().getId();
            String uuid = UUID.randomUUID().toString();
            String extension = "";
            // Lowercasing makes "IMAGE/PNG" match. A null contentType throws here and ends in the
            // generic failure from the outer catch.
            String contentTypeLower = contentType.toLowerCase();
            // Only m4a audio, jpg or jpeg images and png images are accepted. Any other type, such
            // as "image/gif", fails synchronously.
            switch (contentTypeLower) {
                case "audio/m4a":
                    extension = "m4a";
                    break;
                case "image/jpg":
                case "image/jpeg":
                    extension = "jpg";
                    break;
                case "image/png":
                    extension = "png";
                    break;
                default:
                    callback.onFailure(new Exception("File non supportato"));
                    return;
            }
            // The name is "<peer or room>-<session user id>-<uuid>.<ext>" (a file name: XEP-0363 servers
            // refuse a "/"). For room "lega1", user 42 and a PNG, that gives "lega1-42-<uuid>.png". The
            // prefix follows chatMode, so it reflects whichever of openChat or joinRoom ran last.
            final String temporaryFileName = String.format("%s-%d-%s.%s", chatMode ? peerName : roomName, userId, uuid, extension);
            Log.i("Chat", "Requesting slot for file: " + temporaryFileName);
            new AsyncTask<Void, Void, Slot>() {
                @Override
                protected Slot doInBackground(Void... voids) {
                    try {
                        // The server is given the declared length and the content type as passed,
                        // not lowercased. The bytes actually sent are whatever the array holds.
                        Slot slot = httpFileUploadManager.requestSlot(temporaryFileName, length, contentType);
                        Log.i("Chat", String.format("Get Url: %s Put Url: %s", slot.getGetUrl().toString(), slot.getPutUrl().toString()));
                        return slot;
                    } catch (Exception e) {
                        // Any slot request error becomes a null slot, which onPostExecute turns
                        // into a failure.
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Slot slot) {
                    if (slot == null) {
                        callback.onFailure(new Exception("Errore durante l'upload"));
                    } else {
                        try {
                            // Content-Type and the ACL header are added first, then the headers
                            // the slot requires.
                            AsyncHttpClient client = new AsyncHttpClient();
                            client.addHeader("Content-Type", contentType);
                            client.addHeader("x-amz-acl", "public-read");
                            // The headers the slot names (XEP-0363: the upload's Authorization) go with the PUT.
                            for (Map.Entry<String, String> header : slot.getHeaders().entrySet()) {
                                client.addHeader(header.getKey(), header.getValue());
                            }
                            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
                            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                            client.setSSLSocketFactory(sf);
                            // The timeout is 30 seconds.
                            client.setTimeout(30 * 1000);
                            client.put(null, slot.getPutUrl().toString(), new ByteArrayEntity(bytes), contentType, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    Log.i("Chat", "Successful upload");
                                    // The callback receives the GET URL, which is the public
                                    // address of the uploaded file.
                                    callback.onSuccess(slot.getGetUrl().toString());
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    Log.i("Chat", String.format("Upload error: %d", statusCode));
                                    // The HTTP status code is included in the failure message.
                                    callback.onFailure(new Exception("Errore durante l'upload (" + statusCode + ")"));
                                }
                            });
                        } catch (Exception e) {
                            callback.onFailure(new Exception("Errore durante l'upload"));
                        }
                    }
                }
            }.execute();
        } catch (Exception e) {
            callback.onFailure(new Exception("Errore sconosciuto"));
        }
    }

    public interface UploadCallback {
        void onSuccess(String mediaUrl);
        void onFailure(Exception exception);
    }

    /**
     * Stores the credentials and sets loading, then connects and logs in on a background thread.
     * On the main thread it reports onConnected with the local part of the JID the server bound,
     * or onError with the exception. A null listener at that point means the outcome is not
     * reported at all.
     */
    public void connect(String username, String fullPhoneNumber, String password) {
        userId = fullPhoneNumber;
        displayName = username;
        this.password = password;
        // Incoming one-to-one messages stay filtered out from here until an archive load clears
        // this flag.
        loading = true;

        new AsyncTask<Void, Void, Boolean>() {
            private Exception error;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
                    builder.setUsernameAndPassword(userId, ChatManager.this.password);
                    // Every login uses the same resource, so two devices of one user sharing it
                    // compete for the same full JID.
                    builder.setResource("MobileAndroidApp");
                    builder.setXmppDomain(getXmppDomain());
                    // The host name is resolved here, on the worker thread, since lookup can block
                    // on the network.
                    builder.setHostAddress(InetAddress.getByName(host));
                    builder.setPort(port);
                    // Initial presence goes out right after login, so the user appears online
                    // without a separate call.
                    builder.setSendPresence(true);
                    connection = new XMPPTCPConnection(builder.build());
                    // The connection listener only writes log entries; it does not notify the
                    // ChatListener.
                    connection.addConnectionListener(new ConnectionListener() {
                        @Override
                        public void authenticated(XMPPConnection connection, boolean resumed) {
                            Log.d("ChatManager", "Authenticated: " + connection.getUser().asEntityBareJidString());
                        }

                        @Override
                        public void connected(XMPPConnection connection) {
                            Log.d("ChatManager", "Connected");
                        }

                        @Override
                        public void connectionClosed() {
                            Log.d("ChatManager", "Connection closed");
                        }

                        @Override
                        public void connectionClosedOnError(Exception error) {
                            Log.e("ChatManager", "Connection error: " + error.getMessage());
                        }
                    });
                    // connect opens the stream and login authenticates with the configured
                    // credentials. A failure in either ends the task with the error.
                    connection.connect().login();
                } catch (Exception e) {
                    Log.e("ChatManager", "Connection error: " + e.getMessage());
                    error = e;
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (listener != null) {
                    if (result) {
                        try {
                            // Reads the server's view of the user, which is usually the same id
                            // passed to connect. An exception here is reported as onError.
                            String userId = connection.getUser().getLocalpartOrThrow().asUnescapedString();
                            listener.onConnected(userId);
                        } catch (Exception e) {
                            listener.onError(e.getMessage());
                        }
                    } else {
                        // error is set on every path that returns false, so it is non-null here.
                        listener.onError(error.getMessage());
                    }
                }
            }
        }.execute();
    }

    /**
     * Leaves roomName when it is the room joined, and closes the connection, which serves only that
     * room; another name changes nothing.
     */
    public void leaveRoom(String roomName) {
        if (roomName != null && roomName.equals(this.roomName)) {
            leaveAndDisconnect(userId);
        }
    }

    /**
     * Sends unavailable presence and disconnects in the background without leaving the room and
     * without checking isConnected first. Errors are only logged.
     */
    public void disconnect() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Presence unavailablePresence = new Presence(Presence.Type.unavailable);
                    connection.sendStanza(unavailablePresence);
                } catch (Exception e) {
                    Log.e("ChatManager", "Failed send presence: " + e.getMessage());
                }
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e("ChatManager", "Failed disconnect: " + e.getMessage());
                }
                return null;
            }
        }.execute();
    }

    /**
     * Builds the member list synchronously from the room's current occupants, which requires
     * joinRoom to have set room.
     */
    public List<ContentValues> getRoomMembers() {
        List<ContentValues> occupants = new ArrayList<>();
        // getOccupants lists occupant JIDs of the form room@rooms-domain/nickname.
        for (EntityFullJid jid : room.getOccupants()) {
            Occupant occupant = room.getOccupant(jid);
            Localpart userJid = null;
            if (occupant != null && occupant.getJid() != null) {
                userJid = occupant.getJid().getLocalpartOrNull();
            }
            ContentValues cv = new ContentValues();
            if (occupant != null) {
                // Without a real JID, the fallback is the local part of the occupant JID, which is
                // the room name. For "lega1@…/Player 42" the userid is "lega1" and the username
                // "Player".
                cv.put("userid", userJid != null ? userJid.asUnescapedString() : jid.getLocalpart().asUnescapedString());
                cv.put("username", stripNumericSuffix(occupant.getNick().toString()));
            } else {
                cv.put("userid", jid.getLocalpart().asUnescapedString());
                // With no Occupant record, the nickname in the resource supplies the name.
                cv.put("username", stripNumericSuffix(jid.getResourcepart().toString()));
            }
            occupants.add(cv);
        }
        return occupants;
    }

    /**
     * Switches to room mode, points room at the named MUC, and attaches message and participant
     * listeners. The join itself runs in the background without history. On success it calls
     * onRoomJoined and then loads the room's archive. A JID or nickname that fails stringprep, or
     * any other setup error, is reported through onError on the calling thread.
     */
    public void joinRoom(String roomName) {
        chatMode = false;
        this.roomName = roomName;
        try {
            // The room JID is the room name followed by "@" and the rooms domain.
            EntityBareJid roomJid = JidCreate.entityBareFrom(roomName + "@" + getRoomsDomain());
            // The nickname is displayName, a space and userId; "Player" and "42" give "Player 42".
            // stripNumericSuffix later reduces it back to "Player".
            Resourcepart nickname = Resourcepart.from(String.format("%s %s", displayName, userId));
            room = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomJid);
            // The room listener posts each message to the main thread and resolves it the same way
            // as loadRoomArchive, but with no MUC user extension fallback.
            room.addMessageListener(new MessageListener() {
                @Override
                public void processMessage(Message message) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                try {
                                    Occupant occupant = room.getOccupant(message.getFrom().asEntityFullJidIfPossible());
                                    Localpart userJid = null;
                                    if (occupant != null && occupant.getJid() != null) {
                                        userJid = occupant.getJid().getLocalpartOrNull();
                                    }
                                    ContentValues values = new ContentValues();
                                    values.put("msg", message.getBody());
                                    // The username comes from the occupant's nick when known,
                                    // otherwise from the sender's resource. Both are stripped of
                                    // the id suffix.
                                    values.put("username", occupant != null ? stripNumericSuffix(occupant.getNick().toString()) : stripNumericSuffix(message.getFrom().getResourceOrEmpty().toString()));
                                    // When the real JID is hidden, the userid falls back to the
                                    // full nickname, suffix included.
                                    values.put("userid", userJid != null ? userJid.asUnescapedString() : message.getFrom().getResourceOrEmpty().toString());
                                    try {
                                        if (message.hasExtension("info", "fantamaster:info")) {
                                            StandardExtensionElement info = (StandardExtensionElement) message.getExtension("info", "fantamaster:info");
                                            List<StandardExtensionElement> elements = info.getElements();
                                            for (StandardExtensionElement element : elements) {
                                                if (element.getElementName().equalsIgnoreCase("picture")) {
                                                    String pictureUrl = element.getText();
                                                    if (pictureUrl != null && !pictureUrl.equalsIgnoreCase("none")) {
                                                        values.put("picture", pictureUrl);
                                                    }
                                                } else if (element.getElementName().equalsIgnoreCase("mentions")) {
                                                    String mentions = element.getText();
                                                    if (mentions != null) {
                                                        values.put("mentions", mentions);
                                                    }
                                                } else if (element.getElementName().equalsIgnoreCase("attachments")) {
                                                    String attachments = element.getText();
                                                    if (attachments != null) {
                                                        values.put("attachments", attachments);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Log.e("Chat", "Error parsing extension: " + ex.getMessage());
                                    }
                                    // Live room messages, including this user's own reflected
                                    // ones, are delivered with history set to false.
                                    listener.onMessage(values, false);
                                    Log.d("Chat", "Received message from chat");
                                } catch (Exception ignored) {}
                            }
                        }
                    });
                }
            });
            // Every callback is empty, so being kicked, banned or seeing the room destroyed causes
            // no action here.
            room.addUserStatusListener(new UserStatusListener() {
                @Override
                public void kicked(Jid actor, String reason) {}

                @Override
                public void voiceGranted() {}

                @Override
                public void voiceRevoked() {}

                @Override
                public void banned(Jid actor, String reason) {}

                @Override
                public void membershipGranted() {}

                @Override
                public void membershipRevoked() {}

                @Override
                public void moderatorGranted() {}

                @Override
                public void moderatorRevoked() {}

                @Override
                public void ownershipGranted() {}

                @Override
                public void ownershipRevoked() {}

                @Override
                public void adminGranted() {}

                @Override
                public void adminRevoked() {}

                @Override
                public void roomDestroyed(MultiUserChat multiUserChat, String s) {}
            });
            // Only joins and departures are forwarded, posted to the main thread and without the
            // occupant's identity. Role and affiliation changes are ignored.
            room.addParticipantStatusListener(new ParticipantStatusListener() {
                @Override
                public void joined(EntityFullJid jid) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onParticipantJoined();
                            }
                        }
                    });
                }

                @Override
                public void left(EntityFullJid jid) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onParticipantLeft();
                            }
                        }
                    });
                }

                @Override
                public void kicked(EntityFullJid jid, Jid actor, String reason) {}

                @Override
                public void voiceGranted(EntityFullJid jid) {}

                @Override
                public void voiceRevoked(EntityFullJid jid) {}

                @Override
                public void banned(EntityFullJid jid, Jid actor, String reason) {}

                @Override
                public void membershipGranted(EntityFullJid jid) {}

                @Override
                public void membershipRevoked(EntityFullJid jid) {}

                @Override
                public void moderatorGranted(EntityFullJid jid) {}

                @Override
                public void moderatorRevoked(EntityFullJid jid) {}

                @Override
                public void ownershipGranted(EntityFullJid jid) {}

                @Override
                public void ownershipRevoked(EntityFullJid jid) {}

                @Override
                public void adminGranted(EntityFullJid jid) {}

                @Override
                public void adminRevoked(EntityFullJid jid) {}

                @Override
                public void nicknameChanged(EntityFullJid jid, Resourcepart nickname) {}
            });
            new AsyncTask<Void, Void, Boolean>() {
                private Exception error;

                @Override
                protected Boolean doInBackground(Void... voids) {
                    try {
                        // requestNoHistory stops the room from sending its own history on join.
                        // Past messages come from loadRoomArchive instead, which keeps them from
                        // arriving twice.
                        MucEnterConfiguration enterConfig = room.getEnterConfigurationBuilder(nickname).requestNoHistory().build();
                        // createOrJoin returns a form handle only when this join created the room.
                        // makeInstant then accepts the default configuration so the room opens at
                        // once.
                        MultiUserChat.MucCreateConfigFormHandle formHandle = room.createOrJoin(enterConfig);
                        if (formHandle != null) {
                            formHandle.makeInstant();
                        }
                    } catch (Exception e) {
                        error = e;
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (listener != null) {
                        if (result) {
                            listener.onRoomJoined();
                            // The archive loads only after a successful join and only while a
                            // listener is set. Otherwise loading stays true until openChat's
                            // archive load clears it.
                            loadRoomArchive();
                        } else {
                            listener.onError(error.getMessage());
                        }
                    }
                }
            }.execute();
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(e.getMessage());
            }
        }
    }

    /**
     * A fixed domain used for the login configuration, user JIDs and MAM queries.
     */
    private String getXmppDomain() {
        return "xmpp.example";
    }

    /**
     * Rooms live on a separate domain from the users, so room JIDs are built with this one.
     */
    private String getRoomsDomain() {
        return "rooms.example";
    }

}
