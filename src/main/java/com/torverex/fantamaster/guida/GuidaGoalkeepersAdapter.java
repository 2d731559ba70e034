/*
 * Renders a single head-to-head card in a sectioned RecyclerView: one or two teams side by side,
 * each with up to three goalkeeper names from groups and its logo, plus a coloured count read from
 * timesJson when both sides are set. Because the section reports exactly one item,
 * onBindItemViewHolder fills the whole card from the fields firstTeam and secondTeam. Those fields
 * are null until code in the same package assigns them. Tapping a logo hands the slot index and
 * the opposite team to the SlotClickListener, so the caller can change that side.
 */
package com.torverex.fantamaster.guida;

import android.content.ContentValues;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.stories.RoundedBackgroundSpan;

import java.util.List;
import java.util.Map;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import org.json.JSONObject;

import app.guide.MatchupViewHolder;

public class GuidaGoalkeepersAdapter  extends Section {

    /**
     * Goalkeeper rows keyed by team name, each read through its "name" key. Any non-null firstTeam
     * or secondTeam must have an entry here, since the bind code calls size() on the looked-up
     * list.
     */
    Map<String, List<ContentValues>> groups;
    /**
     * Nested JSON object: the outer key is the first team, the inner key the second, and the value
     * an integer count.
     */
    JSONObject timesJson;
    /**
     * Package-visible slot values, read at bind time and again at click time; null hides that
     * team's column.
     */
    String firstTeam;
    String secondTeam;
    SlotClickListener clickListener;
    Context context;

    public GuidaGoalkeepersAdapter(Map<String, List<ContentValues>> groups, JSONObject timesJson, SlotClickListener clickListener, Context context) {
        // Only the item layout is given to the section builder.
        super(SectionParameters.builder()
                .itemResourceId(R.layout.guida_goalkeepers_recycler)
                .build());
        this.clickListener = clickListener;
        this.groups = groups;
        this.timesJson = timesJson;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new MatchupViewHolder(view, 0);
    }

    @Override
    public int getContentItemsTotal() {
        // Always one card: both teams are drawn in the same row rather than one row per team.
        return 1;
    }

    /**
     * position is never read. The holder always reflects the current firstTeam and secondTeam.
     */
    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder h, int position) {
        MatchupViewHolder holder = (MatchupViewHolder) h;

        holder.container.setVisibility(View.VISIBLE);

        if (firstTeam == null) {
            holder.team1Layout.setVisibility(View.GONE);
        } else {
            holder.team1Layout.setVisibility(View.VISIBLE);

            List<ContentValues> players = groups.get(firstTeam);
            holder.team1Title.setText(firstTeam);

            // Up to three names are shown in list order, and unused rows are blanked. With an
            // empty list all rows are blanked.
            if (players.size() >= 3) {
                holder.team1Goalkeeper1.setText(players.get(0).getAsString("name"));
                holder.team1Goalkeeper2.setText(players.get(1).getAsString("name"));
                holder.team1Goalkeeper3.setText(players.get(2).getAsString("name"));
            } else if (players.size() >= 2) {
                holder.team1Goalkeeper1.setText(players.get(0).getAsString("name"));
                holder.team1Goalkeeper2.setText(players.get(1).getAsString("name"));
                holder.team1Goalkeeper3.setText("");
            } else if (players.size() >= 1) {
                holder.team1Goalkeeper1.setText(players.get(0).getAsString("name"));
                holder.team1Goalkeeper2.setText("");
                holder.team1Goalkeeper3.setText("");
            } else {
                holder.team1Goalkeeper1.setText("");
                holder.team1Goalkeeper2.setText("");
                holder.team1Goalkeeper3.setText("");
            }

            // The logo is looked up by team name, the same key used for groups and timesJson.
            MyApplication.loadTeamLogo(holder.team1Image, firstTeam);
        }

        if (secondTeam == null) {
            holder.team2Layout.setVisibility(View.GONE);
        } else {
            holder.team2Layout.setVisibility(View.VISIBLE);

            List<ContentValues> players = groups.get(secondTeam);
            holder.team2Title.setText(secondTeam);

            if (players.size() >= 3) {
                holder.team2Goalkeeper1.setText(players.get(0).getAsString("name"));
                holder.team2Goalkeeper2.setText(players.get(1).getAsString("name"));
                holder.team2Goalkeeper3.setText(players.get(2).getAsString("name"));
            } else if (players.size() >= 2) {
                holder.team2Goalkeeper1.setText(players.get(0).getAsString("name"));
                holder.team2Goalkeeper2.setText(players.get(1).getAsString("name"));
                holder.team2Goalkeeper3.setText("");
            } else if (players.size() >= 1) {
                holder.team2Goalkeeper1.setText(players.get(0).getAsString("name"));
                holder.team2Goalkeeper2.setText("");
                holder.team2Goalkeeper3.setText("");
            } else {
                holder.team2Goalkeeper1.setText("");
                holder.team2Goalkeeper2.setText("");
                holder.team2Goalkeeper3.setText("");
            }

            MyApplication.loadTeamLogo(holder.team2Image, secondTeam);
        }

        // A count is shown only when both slots are filled. timesJson is indexed by firstTeam
        // first, then secondTeam, so swapping the slots reads a different entry.
        if (firstTeam != null && secondTeam != null) {

            // Corner radius 8dp and margin 5dp for the pill behind the count, converted to pixels
            // for the current screen.
            int radius = DimensionUtils.dpToPx(8);
            int margin = DimensionUtils.dpToPx(5);
            try {
                int times = timesJson.getJSONObject(firstTeam).getInt(secondTeam);
                int bgColor;
                // Colour bands: 29 or more is red, 6 or fewer is emerald green, and 7 to 28 is
                // yellow-orange; for example 12 gives yellow-orange behind the text "12 volte".
                if (times >= 29) {
                    bgColor = ContextCompat.getColor(context, R.color.red);
                } else if (times <= 6) {
                    bgColor = ContextCompat.getColor(context, R.color.emeraldgreen);
                } else {
                    bgColor = ContextCompat.getColor(context, R.color.yelloworange);
                }
                final RoundedBackgroundSpan roundedBackgroundSpan =
                        new RoundedBackgroundSpan(bgColor, radius, margin);
                String text = times + " volte";
                Spannable spannable = new SpannableString(text);
                spannable.setSpan(roundedBackgroundSpan, 0, text.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.countText.setText(spannable);
            } catch (Exception e) {
                holder.countText.setText("");
            }
        }

        // The listeners read secondTeam and firstTeam when tapped, not when bound, so a slot
        // changed after binding is passed with its new value.
        holder.team1Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onSlotClick(0, secondTeam);
            }
        });
        holder.team2Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onSlotClick(1, firstTeam);
            }
        });
    }

    public interface SlotClickListener {
        /**
         * The parameter receives the other slot's team, which is secondTeam for slot 0 and
         * firstTeam for slot 1.
         */
        void onSlotClick(int slot, String otherTeam);
    }
}
