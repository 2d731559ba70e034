/*
 * Shows a full-screen dialog that lists teams from a JSON array as radio-style rows and passes the
 * chosen team's JSONObject to a listener. The constructor copies the array into a list and records
 * which index matches the preselected id. onCreate then builds the buttons and attaches the
 * adapter. Tapping a row calls selectTeam, which stores that index and rebinds every row so that
 * only the chosen row shows the filled radio. Confirm hands teams[selectedIndex] to the listener
 * and closes the dialog, while cancel only closes it.
 */
package com.torverex.fantamaster.newfreemarket;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import de.hdodenhof.circleimageview.CircleImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamSelectorDialog extends AppCompatDialog {
    private RecyclerView recyclerView = null;
    private TeamSelectorDialog.TeamAdapter adapter = null;
    /**
     * A value of -1 means no team is chosen, and confirmSelection then skips the listener.
     */
    private int selectedIndex = -1;
    private List<JSONObject> teams = null;
    private TeamSelectorDialog.OnTeamSelectedListener listener = null;

    /**
     * Entries without an "id" compare as -99, so they match only when selectedTeamId is also -99.
     * If several entries share the id, the last one wins because the loop keeps overwriting
     * selectedIndex. A JSON error stops the loop and is logged, and the teams read so far are
     * kept.
     */
    public TeamSelectorDialog(Context context, JSONArray teamList, long selectedTeamId, TeamSelectorDialog.OnTeamSelectedListener listener) {
        super(context);

        try {
            this.listener = listener;
            // The list is created before any checks, so it is empty rather than null when teamList
            // is null or empty.
            this.teams = new ArrayList();
            if(teamList != null && teamList.length() != 0) {
                for(int i = 0; i < teamList.length(); ++i) {
                    if(teamList.getJSONObject(i).optLong("id", -99L) == selectedTeamId) {
                        this.selectedIndex = i;
                    }

                    this.teams.add(teamList.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            Log.e("GNFD", e.getLocalizedMessage());
        }

    }

    private void closeDialog() {
        try {
            this.dismiss();
        } catch (Exception e) {
            Log.e("GNFD", e.getLocalizedMessage());
        }

    }

    /**
     * The early returns still pass through the finally block, so confirming with nothing selected
     * closes the dialog without calling the listener.
     */
    private void confirmSelection() {
        try {
            if(this.teams == null || this.teams.isEmpty()) {
                return;
            }

            if(this.selectedIndex < 0) {
                return;
            }

            if(this.listener != null) {
                this.listener.onTeamSelected(this.teams.get(this.selectedIndex));
            }
        } catch (Exception e) {
            Log.e("GNFD", e.getLocalizedMessage());
        } finally {
            this.dismiss();
        }

    }

    private void selectTeam(int position) {
        try {
            // No bounds check is made here; the value comes from the adapter position captured in
            // bind.
            this.selectedIndex = position;
            if(this.adapter != null) {
                // A full rebind is needed so the row that was selected before goes back to the
                // empty radio.
                this.adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.e("GNFD", e.getLocalizedMessage());
        }

    }

    @Override
    protected void onCreate(Bundle bundle) {
        try {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            // The view is inflated with no parent, because it becomes the whole window content
            // through setContentView.
            View rootView = inflater.inflate(R.layout.new_free_market_team_selector_dialog, null);
            Button closeButton = (Button)rootView.findViewById(R.id.button_close);
            LinearLayout confirmButton = (LinearLayout)rootView.findViewById(R.id.button_confirm);
            // The label is underlined by rendering it as HTML.
            closeButton.setText(Html.fromHtml("<u>ANNULLA</u>", Html.FROM_HTML_MODE_COMPACT));
            closeButton.setClickable(true);
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TeamSelectorDialog.this.closeDialog();
                }
            });
            confirmButton.setClickable(true);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TeamSelectorDialog.this.confirmSelection();
                }
            });

            this.recyclerView = (RecyclerView)rootView.findViewById(R.id.teamsRecycler);
            this.recyclerView.setHasFixedSize(true);
            this.recyclerView.setVerticalScrollBarEnabled(false);
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
            this.adapter = new TeamSelectorDialog.TeamAdapter();
            // Item ids are the positions (see getItemId). They stay stable because the team list
            // never changes after construction.
            this.adapter.setHasStableIds(true);
            this.recyclerView.setAdapter(this.adapter);
            this.recyclerView.setVisibility(View.VISIBLE);

            // Android requires window features to be requested before content is added, so this
            // call must come before setContentView.
            this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(rootView);
            // Back presses and outside taps do nothing, so the dialog can close only through the
            // two buttons.
            this.setCancelable(false);
        } catch (Exception e) {
            Log.e("GNFD", e.getLocalizedMessage());
        }

        // This runs after the content is set, and it still runs when the setup above failed and
        // was logged.
        super.onCreate(bundle);
    }

    @Override
    public void show() {
        try {
            super.show();
            // The window is stretched to the full screen width and height once it is shown.
            this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            Log.e("GNFD", e.getLocalizedMessage());
        }

    }

    public interface OnTeamSelectedListener {
        void onTeamSelected(JSONObject team);
    }

    private class TeamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private TeamAdapter() {
        }

        /**
         * Returns null for an out-of-range position; bind then leaves the row blank and
         * unclickable.
         */
        private JSONObject getTeam(int position) {
            try {
                return TeamSelectorDialog.this.teams.get(position);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public int getItemCount() {
            try {
                return TeamSelectorDialog.this.teams.size();
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast relies on every holder coming from onCreateViewHolder. Any failure is
            // swallowed, so the row keeps whatever it showed before.
            try {
                ((TeamSelectorDialog.TeamAdapter.TeamViewHolder)holder).bind(this.getTeam(position), position);
            } catch (Exception e) {
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The holder stays null if inflation fails.
            TeamSelectorDialog.TeamAdapter.TeamViewHolder viewHolder = null;

            try {
                View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fm_team_selector_item, parent, false);
                viewHolder = new TeamSelectorDialog.TeamAdapter.TeamViewHolder(rootView);
            } catch (Exception e) {
            }

            return viewHolder;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class TeamViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout layoutMain = null;
            private CircleImageView teamImage = null;
            private TextView teamLabel = null;
            private ImageView selectedIcon = null;

            public TeamViewHolder(View itemView) {
                super(itemView);
                this.layoutMain = (RelativeLayout)itemView.findViewById(R.id.layoutMain);
                this.teamImage = (CircleImageView)itemView.findViewById(R.id.teamImage);
                this.teamLabel = (TextView)itemView.findViewById(R.id.teamLabel);
                this.selectedIcon = (ImageView)itemView.findViewById(R.id.imageSelected);
            }

            /**
             * Holders are recycled across positions, so the logo, label, click listener and radio
             * from an earlier team are cleared before each bind.
             */
            private void resetViews() {
                try {
                    this.layoutMain.setClickable(false);
                    this.layoutMain.setOnClickListener(null);
                    this.teamImage.setImageDrawable(null);
                    this.teamLabel.setText("");
                    this.selectedIcon.setImageResource(R.drawable.radio_empty);
                } catch (Exception e) {
                }

            }

            /**
             * The position is captured in the click listener, so a tap reports the adapter
             * position that was last bound to this holder.
             */
            public void bind(JSONObject team, final int position) {
                try {
                    resetViews();

                    if(team == null || team.length() == 0) {
                        return;
                    }

                    layoutMain.setClickable(true);
                    layoutMain.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            selectTeam(position);
                        }
                    });

                    this.teamLabel.setText(team.optString("team_name", ""));
                    String logo = "";
                    // A logo is used only when the key exists, is not JSON null, and is not the
                    // text "null" in any letter case.
                    if(team.has("team_logo") && !team.isNull("team_logo") && !team.optString("team_logo", "").equalsIgnoreCase("null")) {
                        logo = team.optString("team_logo", "");
                    }

                    if(!logo.isEmpty()) {
                        teamImage.setImageDrawable(null);
                        ImageLoader.getInstance().displayImage(logo, this.teamImage);
                    } else {
                        // No logo: draw a placeholder from the team's colours
                        ImageLoader.getInstance().cancelDisplayTask(this.teamImage);
                        // Any pending load from an earlier bind of this recycled holder is
                        // cancelled first, so a late logo cannot overwrite the colour placeholder.
                        teamImage.setImageDrawable(null);
                        // Colours are hex strings without '#'; for example "FF0000" becomes
                        // "#FF0000". A missing or null key falls back to the default. If
                        // parseColor rejects a value, the placeholder is skipped and the bind
                        // continues.
                        String color1 = team.isNull("primary_color")?"000000":team.getString("primary_color");
                        String color2 = team.isNull("secondary_color")?"FFFFFF":team.getString("secondary_color");
                        try {
                            MyApplication.setDefaultTeamLogo(teamImage, Color.parseColor("#" + color1), Color.parseColor("#" + color2));
                        } catch (Exception e) {
                        }
                    }

                    // The selection is compared by position, so after selectTeam exactly one row
                    // gets the filled radio.
                    if(position == selectedIndex) {
                        selectedIcon.setImageResource(R.drawable.radio_fill);
                    } else {
                        selectedIcon.setImageResource(R.drawable.radio_empty);
                    }
                } catch (Exception e) {
                }

            }
        }
    }
}
