/*
 * Shows a list of poll JSON objects in a RecyclerView, one row per object, inflated from
 * ballottaggio_user_view. The constructor copies the given list. onCreateViewHolder builds a
 * BallottaggioViewHolder, and onBindViewHolder fetches the row's object through getItem and hands
 * it, with the adapter's context and click listener, to the holder's bind. bind first clears the
 * recycled row, then fills icon, question, vote count and expiration from the "type", "count",
 * "expired", "question" and "expiration" keys, and greys out expired polls. Exceptions during
 * construction and binding are swallowed, so a row keeps whatever was set before the failure.
 */
package com.torverex.fantamaster.ballottaggi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class BallottaggioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context = null ;
    private OnBallottaggioClickListener listener = null ;

    /**
     * The adapter's own list, filled in the constructor. The JSONObjects themselves are shared
     * with the caller, but later additions to or removals from the caller's list do not reach the
     * adapter.
     */
    private List<JSONObject> items = null ;

    public interface OnBallottaggioClickListener {

        void onClick(JSONObject poll, int position) ;

    }

    /**
     * Looks up the row views once per inflated row, so rebinding a recycled row only sets values.
     */
    public static class BallottaggioViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout container = null ;

        private ImageView iconImage = null ;

        private TextView questionText = null ;
        private TextView votesText = null ;
        private TextView dueText = null ;

        public BallottaggioViewHolder(View view) {

            super(view);

            container = (RelativeLayout)view.findViewById(R.id.layoutContainer);

            iconImage = (ImageView)view.findViewById(R.id.imageIcon);

            questionText = (TextView)view.findViewById(R.id.textQuestion);
            votesText = (TextView)view.findViewById(R.id.textVotes);
            dueText = (TextView)view.findViewById(R.id.textDue);

        }

        /**
         * Clears click handling, icon and texts so values from the previously bound poll do not
         * stay on a recycled row. Text colours are not cleared here, which is why bind sets all
         * three colours in both of its branches.
         */
        private void reset() {

            try {

                container.setClickable(false);
                container.setOnClickListener(null);

                iconImage.setImageDrawable(null);

                questionText.setText("");
                votesText.setText("");
                dueText.setText("");

            }
            catch (Exception ignored) {}

        }

        /**
         * Picks the icon by a case-insensitive match on "lineup", "exchange" or "transfers", using
         * the disabled variant when expired. Any other or empty type leaves the icon that reset
         * cleared.
         */
        private void setIcon(String type, boolean expired) {

            try {

                if(type == null || type.isEmpty()) {

                    return ;

                }

                if(type.equalsIgnoreCase("lineup")) {

                    if(expired) {

                        iconImage.setImageResource(R.drawable.dubbio_disabled);

                    }
                    else iconImage.setImageResource(R.drawable.dubbio_active);

                }
                else if(type.equalsIgnoreCase("exchange")) {

                    if(expired) {

                        iconImage.setImageResource(R.drawable.scambio_disabled);

                    }
                    else iconImage.setImageResource(R.drawable.scambio_active);

                }
                else if(type.equalsIgnoreCase("transfers")) {

                    if(expired) {

                        iconImage.setImageResource(R.drawable.bid_disabled);

                    }
                    else iconImage.setImageResource(R.drawable.bid_active);

                }

            }
            catch (Exception ignored) {}

        }

        public void bind(Context context, final JSONObject item, final int position, final OnBallottaggioClickListener listener) {

            try {

                reset();

                // A null or key-less item leaves the row blank and not clickable.
                if(item == null || item.length() == 0) {

                    return;

                }

                String type = item.optString("type", "") ;
                int votes = item.optInt("count", 0) ;
                boolean expired = item.optBoolean("expired", false) ;

                setIcon(type, expired);

                questionText.setText(item.optString("question", ""));
                // Uses the singular word only for exactly one vote: 1 gives "1 voto  •", while 0
                // or 3 give "0 voti  •" and "3 voti  •".
                votesText.setText(String.format(
                        Locale.getDefault(),
                        "%d %s  •",
                        votes,
                        votes == 1 ? "voto" : "voti"
                ));

                dueText.setText(item.optString("expiration", ""));

                if(expired) {

                    questionText.setTextColor(ContextCompat.getColor(context, R.color.bluegrey));
                    votesText.setTextColor(ContextCompat.getColor(context, R.color.bluegrey));
                    dueText.setTextColor(ContextCompat.getColor(context, R.color.bluegrey));

                }
                else {

                    questionText.setTextColor(ContextCompat.getColor(context, R.color.darktext));
                    votesText.setTextColor(ContextCompat.getColor(context, R.color.darktext));
                    dueText.setTextColor(ContextCompat.getColor(context, R.color.emeraldgreen));

                }

                // Without a listener the row stays not clickable, as reset left it.
                if(listener != null) {

                    container.setClickable(true);
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Reports the item and the position captured at bind time, not the
                            // holder's current adapter position.
                            listener.onClick(item, position);

                        }
                    });

                }

            }
            catch (Exception ignored) {}

        }

    }

    public BallottaggioAdapter(Context context, List<JSONObject> list, OnBallottaggioClickListener listener) {

        try {

            this.context = context ;
            this.listener = listener ;

            // Always starts a new list, so getItemCount and getItem work even when a null list is
            // passed.
            items = new ArrayList<>() ;

            if(list != null) {

                items.addAll(list);

            }

        }
        catch (Exception ignored) {}

    }

    /**
     * Returns null for an empty list or an out-of-range index. In the second case get throws and
     * the catch falls through to the null return; for example, index 5 on a list of 3 yields null,
     * and bind then shows a blank row.
     */
    public JSONObject getItem(int index) {

        try {

            if(items != null && items.size() != 0) {

                return items.get(index) ;

            }

        }
        catch (Exception ignored) {}

        return null ;

    }

    @Override
    public int getItemCount() {

        if (items == null) {

            return 0 ;

        }

        return 0 + items.size() ;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        try {

            // The cast relies on every holder coming from onCreateViewHolder, which only creates
            // BallottaggioViewHolder.
            BallottaggioViewHolder baseHolder = (BallottaggioViewHolder) holder;
            baseHolder.bind(context, getItem(position), position, listener);

        }
        catch (Exception ignored) {}

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;

        try {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ballottaggio_user_view, parent, false);

            viewHolder = new BallottaggioViewHolder(itemView);

        }
        catch (Exception ignored) {}

        return viewHolder;

    }

}
