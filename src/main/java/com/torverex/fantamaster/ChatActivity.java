/*
 * Opens one chat from intent extras and connects to ChatManager as the session user; on connection
 * it opens the private chat or joins the room. Every message the listener delivers, past or live,
 * is appended to a list the adapter reads, and the view scrolls to it. Sending waits for the user
 * id set in onConnected, and onDestroy detaches the listener before leaving with that id.
 */
package com.torverex.fantamaster;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import toast.ToastUtils;

/**
 * One chat: a private conversation ("type" "private", with "recipientId" and "recipientName") or a
 * league's room ("type" "league", with "roomId", "roomName" and "leagueId"). It connects through
 * ChatManager as the signed-in user, shows the history and the new messages, and sends text.
 */
public class ChatActivity extends MyBaseActivity {
    /**
     * Created in connect; stays null if onCreate finished early, which onDestroy checks.
     */
    private ChatManager chatClient;
    /**
     * The chat service's id for this user, set in onConnected; while null, sending is blocked and
     * no message counts as the user's own.
     */
    private String chatUserId;
    private boolean isPrivate;
    private String recipientId;
    private String recipientName;
    private String roomId;
    /**
     * Every delivered message in arrival order; adapter positions index straight into it.
     */
    private final List<ContentValues> messages = new ArrayList<>();
    private MessagesAdapter adapter;
    private RecyclerView messagesList;
    private EditText messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        isPrivate = "private".equals(getIntent().getStringExtra("type"));
        recipientId = getIntent().getStringExtra("recipientId");
        recipientName = getIntent().getStringExtra("recipientName");
        roomId = getIntent().getStringExtra("roomId");
        // Without a peer or a room there is nothing to open.
        if (isPrivate ? recipientId == null : roomId == null) {
            finish();
            return;
        }
        // A league room takes its title from "roomName"; a private chat uses the peer's name.
        setTitle(isPrivate ? recipientName : getIntent().getStringExtra("roomName"));

        messagesList = findViewById(R.id.messagesList);
        messagesList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MessagesAdapter();
        messagesList.setAdapter(adapter);

        messageText = findViewById(R.id.messageText);
        ImageButton sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        connect();
    }

    private void connect() {
        chatClient = new ChatManager();
        chatClient.setListener(new ChatManager.ChatListener() {
            @Override
            public void onParticipantJoined() {
            }

            @Override
            public void onConnected(String userId) {
                // Stored before opening the chat so sendMessage and the adapter can tell the
                // user's own messages apart.
                chatUserId = userId;
                try {
                    if (isPrivate) {
                        chatClient.openChat(recipientId);
                    } else {
                        chatClient.joinRoom(roomId);
                    }
                } catch (Exception e) {
                    // A failure to open or join is reported through this same listener's onError.
                    onError(e.getMessage());
                }
            }

            @Override
            public void onMessage(ContentValues values, boolean history) {
                // The history flag is ignored: past and new messages are appended alike, in
                // delivery order.
                messages.add(values);
                // With four messages already listed, the add makes the size 5, so position 4 is
                // inserted and scrolled to.
                adapter.notifyItemInserted(messages.size() - 1);
                messagesList.scrollToPosition(messages.size() - 1);
            }

            @Override
            public void onParticipantLeft() {
            }

            @Override
            public void onRoomJoined() {
            }

            @Override
            public void onError(String error) {
                // Callbacks can arrive after the screen closed, when no toast should be shown.
                if (isDestroyed()) return;
                ToastUtils.error(ChatActivity.this, "Errore durante la connessione alla chat: " + error, Toast.LENGTH_LONG).show();
            }
        });
        SessionManager session = SessionManager.getInstance();
        chatClient.connect(session.getName(), String.valueOf(session.getId()), session.getAuthToken());
    }

    /**
     * Sends the typed text, once connected; the message comes back through onMessage.
     */
    private void sendMessage() {
        String text = messageText.getText().toString().trim();
        if (text.isEmpty() || chatUserId == null) return;
        String picture = SessionManager.getInstance().getProfilePicUrl();
        if (isPrivate) {
            // Private messages address the peer by id and name; the profile picture goes only to
            // rooms.
            chatClient.sendChatMessage(text, recipientId, recipientName, null, null, null);
        } else {
            chatClient.sendRoomMessage(text, chatUserId, picture, null, null);
        }
        // The field is cleared at once; the sent text is not added locally.
        messageText.setText("");
    }

    @Override
    protected void onDestroy() {
        if (chatClient != null) {
            chatClient.setListener(null);
            // chatUserId can still be null here if the connection never completed.
            chatClient.leaveAndDisconnect(chatUserId);
        }
        super.onDestroy();
    }

    private class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessageViewHolder> {
        class MessageViewHolder extends RecyclerView.ViewHolder {
            final TextView author;
            final TextView message;

            MessageViewHolder(View itemView) {
                super(itemView);
                author = itemView.findViewById(R.id.messageAuthor);
                message = itemView.findViewById(R.id.messageBody);
            }
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            ContentValues values = messages.get(position);
            // Ids match ignoring case; a message without "userid", or one bound before connecting,
            // never counts as the user's own.
            boolean mine = chatUserId != null && chatUserId.equalsIgnoreCase(values.getAsString("userid"));
            // In a private chat every message not the user's own is the peer's, shown with the peer's name.
            holder.author.setText(mine ? "Tu" : isPrivate ? recipientName : values.getAsString("username"));
            holder.message.setText(values.getAsString("msg"));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
