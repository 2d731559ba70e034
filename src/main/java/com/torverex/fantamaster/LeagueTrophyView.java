/*
 * Shows one league trophy row: the team with its logo and shirt, the coach, a placing with a
 * coloured badge and an optional delete icon. bind resets every view, then fills the three
 * sections from the trophy JSON and looks the team up by id in the map of teams passed in.
 * resetViews also clears the listener, so setListener must be called after bind for the delete
 * icon to report anything. The icon's click handler reads the listener and the bound trophy at tap
 * time and passes that trophy to onDelete.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Map;

import org.json.JSONObject;

public class LeagueTrophyView extends RelativeLayout {

    public interface TrophyDeleteListener {
        void onDelete(JSONObject trophy);
    }

    private Context context = null;
    private TrophyDeleteListener listener = null;
    private JSONObject boundTrophy = null;

    private CircleImageView teamLogo = null;
    private CircleImageView teamShirt = null;
    private TextView teamName = null;
    private CircleImageView coachPic = null;
    private TextView coachName = null;
    private ImageView resultIcon = null;
    private TextView resultLabel = null;
    private ImageView deleteIcon = null;

    public LeagueTrophyView(Context context) {
        super(context);
        setup(context);
    }

    /**
     * Returns every view to an empty state before each bind, so no value from an earlier bind
     * remains.
     */
    private void resetViews() {
        try {
            boundTrophy = null;
            listener = null;
            deleteIcon.setVisibility(GONE);
            teamLogo.setImageDrawable(null);
            teamShirt.setImageDrawable(null);
            teamName.setText("");
            coachPic.setImageDrawable(null);
            coachName.setText("");
            resultIcon.setBackgroundResource(R.color.bluegrey);
            resultLabel.setText("");
        } catch (Exception e) {
        }
    }

    /**
     * With a null or empty map the method returns before touching the views, so the team name
     * stays blank from resetViews.
     */
    private void bindTeam(JSONObject trophy, Map<Long, JSONObject> teams) {
        try {
            if ((trophy == null) || (trophy.length() == 0)) {
                return;
            }
            if (teams == null) {
                return;
            }
            if (teams.size() == 0) {
                return;
            }
            // The id defaults to -1 when missing. optLong's primitive result is boxed to Long for
            // the lookup, so the map must be keyed by Long.
            Long teamId = trophy.optLong("team", -1L);
            // A team that is not in the map still gets a name from the trophy's own team_name, or
            // "-" when that is null, plus a black-on-white default logo and shirt.
            if (!teams.containsKey(teamId)) {
                if (!trophy.isNull("team_name")) {
                    teamName.setText(trophy.getString("team_name"));
                } else {
                    this.teamName.setText("-");
                }
                MyApplication.setDefaultTeamLogo(teamLogo, Color.BLACK, Color.WHITE);
                MyApplication.setDefaultTeamShirt(teamShirt, 1, Color.BLACK, Color.WHITE);
                return;
            }
            JSONObject team = teams.get(teamId);
            teamName.setText(team.getString("team_name"));
            // A missing emblem type and missing colours fall back to 1, black and white. Colours
            // are hex without '#', so "1E90FF" becomes "#1E90FF" for parseColor. A value that
            // can't be parsed throws, and the rest of the team section is skipped.
            Integer emblemType = team.isNull("emblem_type") ? 1 : team.getInt("emblem_type");
            String primaryColor = team.isNull("primary_color") ? "000000" : team.getString("primary_color");
            String secondaryColor = team.isNull("secondary_color") ? "FFFFFF" : team.getString("secondary_color");
            if (team.has("team_logo") && !team.isNull("team_logo")) {
                String logoUrl = team.getString("team_logo");
                ImageLoader.getInstance().displayImage(logoUrl, teamLogo);
            } else {
                int primaryColorInt = Color.parseColor("#" + primaryColor);
                int secondaryColorInt = Color.parseColor("#" + secondaryColor);
                MyApplication.setDefaultTeamLogo(teamLogo, primaryColorInt, secondaryColorInt);
            }
            // The shirt object must hold shirt_url. Otherwise getString throws and the shirt stays
            // empty.
            if (team.has("shirt") && !team.isNull("shirt")) {
                JSONObject shirt = team.getJSONObject("shirt");
                String shirtUrl = shirt.getString("shirt_url");
                ImageLoader.getInstance().displayImage(shirtUrl, teamShirt);
            } else {
                int primaryColorInt = Color.parseColor("#" + primaryColor);
                int secondaryColorInt = Color.parseColor("#" + secondaryColor);
                MyApplication.setDefaultTeamShirt(teamShirt, emblemType, primaryColorInt, secondaryColorInt);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Row height of 90 dp in pixels, computed from the application context.
     */
    public static int getViewHeight() {
        return (int) AppUtils.dpToPx(90, MyApplication.appContext);
    }

    private void setCoach(JSONObject trophy) {
        try {
            if ((trophy == null) || (trophy.length() == 0)) {
                return;
            }
            // A null coach shows "-" and the placeholder picture. Otherwise the name and the
            // picture are handled separately, each with its own fallback.
            if (trophy.isNull("coach")) {
                coachName.setText("-");
                coachPic.setImageResource(R.drawable.player);
                return;
            }
            JSONObject coach = trophy.getJSONObject("coach");
            if (!coach.isNull("name")) {
                String name = coach.getString("name");
                coachName.setText(name);
            } else {
                coachName.setText("-");
            }
            if (!coach.isNull("profile_pic_url")) {
                String picUrl = coach.getString("profile_pic_url");
                ImageLoader.getInstance().displayImage(picUrl, coachPic);
            } else {
                coachPic.setImageResource(R.drawable.player);
            }
        } catch (Exception e) {
        }
    }

    private void setResult(JSONObject trophy) {
        try {
            if ((trophy == null) || (trophy.length() == 0)) {
                return;
            }
            // result is required: without it getInt throws, and the label and badge keep their
            // reset values. For example, 2 gives "2° posto" on silver and 5 gives "5° posto" on
            // blue-grey.
            int result = trophy.getInt("result");
            String resultText = String.format("%d\u00b0 posto", result);
            resultLabel.setText(resultText);
            switch (result) {
                case 1:
                    resultIcon.setBackgroundResource(R.color.gold);
                    break;
                case 2:
                    resultIcon.setBackgroundResource(R.color.silver);
                    break;
                case 3:
                    resultIcon.setBackgroundResource(R.color.bronze);
                    break;
                default:
                    resultIcon.setBackgroundResource(R.color.bluegrey);
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * isEditable only controls the delete icon. An empty trophy leaves the row in its reset state
     * with the icon hidden.
     */
    public void bind(JSONObject trophy, Map<Long, JSONObject> teams, boolean isEditable) {
        try {
            resetViews();
            if ((trophy == null) || (trophy.length() == 0)) {
                return;
            }
            boundTrophy = trophy;
            // boundTrophy is set on the line above, so a visible delete icon always has a trophy to
            // report.
            deleteIcon.setVisibility(isEditable ? VISIBLE : GONE);
            // Each section catches its own exceptions, so a failure in one still leaves the others
            // filled.
            bindTeam(trophy, teams);
            setCoach(trophy);
            setResult(trophy);
        } catch (Exception e) {
        }
    }

    /**
     * Call this after bind, because bind clears the listener through resetViews.
     */
    public void setListener(TrophyDeleteListener trophyListener) {
        try {
            listener = trophyListener;
        } catch (Exception e) {
        }
    }

    protected void setup(Context context) {
        try {
            this.context = context;
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.league_palmares_trophy_view, this, true);
            teamLogo = (CircleImageView) view.findViewById(R.id.teamLogo);
            teamShirt = (CircleImageView) view.findViewById(R.id.teamShirt);
            teamName = (TextView) view.findViewById(R.id.teamName);
            coachPic = (CircleImageView) view.findViewById(R.id.coachPic);
            coachName = (TextView) view.findViewById(R.id.coachName);
            resultIcon = (ImageView) view.findViewById(R.id.resultIcon);
            resultLabel = (TextView) view.findViewById(R.id.textPosition);
            deleteIcon = (ImageView) view.findViewById(R.id.deleteIcon);
            deleteIcon.setClickable(true);
            // Registered once in setup. The handler reads both fields at tap time, so it reports
            // whatever trophy the latest bind stored.
            deleteIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDelete(boundTrophy);
                    }
                }
            });
        } catch (Exception e) {
        }
    }
}
