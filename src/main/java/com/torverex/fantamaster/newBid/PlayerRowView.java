/*
 * Displays one player as a row with a role badge, name, quotation and price, and reports taps on
 * its action text to a PlayerClickListener. The constructor inflates the layout and wires the
 * click handler once. setPlayer then stores the JSON object and refreshes the texts, hiding the
 * badge, numbers and action when there is no player. setRoleBadge maps a role letter to its badge
 * background.
 */
package com.torverex.fantamaster.newBid;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torverex.fantamaster.AppUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import me.grantland.widget.AutofitHelper;

import org.json.JSONObject;

public class PlayerRowView extends RelativeLayout {
    private Context context = null;
    private PlayerClickListener listener = null;
    /**
     * The row's player object; null or an empty object means no player. The click handler reads
     * this field at click time, so a later setPlayer changes what is reported.
     */
    private JSONObject player = null;

    private TextView roleText = null;
    private TextView nameText = null;
    private TextView actionText = null;
    private TextView quotationText = null;
    private TextView priceText = null;

    public PlayerRowView(Context context) {
        super(context);
        setup(context);
    }

    /**
     * Every failure is swallowed, so a row can be left partly updated. With no player, only the
     * role, quotation, price and action views are hidden; the name text keeps whatever it showed
     * before.
     */
    private void updateViews(){
        try{
            if (hasPlayer() == false){
                roleText.setVisibility(INVISIBLE);
                quotationText.setVisibility(INVISIBLE);
                priceText.setVisibility(INVISIBLE);
                actionText.setVisibility(INVISIBLE);
                return;
            }

            roleText.setVisibility(VISIBLE);
            quotationText.setVisibility(VISIBLE);
            priceText.setVisibility(VISIBLE);
            actionText.setVisibility(VISIBLE);

            String name = player.optString("name","");
            String role = player.optString("role","");
            // Quotation comes from key "value" and price from key "price", each defaulting to 1
            // when missing or not numeric.
            int quotation = player.optInt("value",1);
            int price = player.optInt("price",1);

            nameText.setText(name);
            // Applied after the text is set, so long names are shrunk to fit the view.
            AutofitHelper.create(nameText);

            setRoleBadge(roleText, role);

            quotationText.setText(String.format("%s",quotation));
            priceText.setText(String.format("%s",price));


        }catch (Exception ex){

        }
    }

    private boolean hasPlayer(){
        try{
            // An empty JSON object counts the same as null, so setPlayer(new JSONObject()) clears
            // the row.
            return (player != null && player.length() != 0);
        }catch (Exception ex){
            return false;
        }
    }

    /**
     * Static, so callers can size rows before any exist: 44 dp converted to pixels with the
     * application context, e.g. 88 px at a density of 2.0.
     */
    public static int getViewHeight(){
        return (int)AppUtils.dpToPx(44,MyApplication.appContext);
    }

    private void setup(Context context){
        try{
            this.context = context;
            // Inflated with attachToRoot true, so the returned view is this row itself and the ids
            // are found among its children.
            View view = LayoutInflater.from(this.context).inflate(R.layout.league_bid_new_transfers_player_view,this,true);
            this.roleText = view.findViewById(R.id.text_role);
            this.nameText = view.findViewById(R.id.text_name);
            this.actionText = view.findViewById(R.id.text_action);
            this.quotationText = view.findViewById(R.id.text_quotation);
            this.priceText = view.findViewById(R.id.text_price);

            this.roleText.setText("");
            this.nameText.setText("");
            this.quotationText.setText("");
            this.priceText.setText("");

            this.actionText.setClickable(true);
            this.actionText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (listener != null){
                            listener.onPlayerClicked(player);
                        }

                    }catch (Exception ex){}
                }
            });



        }catch (Exception ex){

        }
    }

    public void setListener(PlayerClickListener listener) {
        this.listener = listener;
    }

    /**
     * Refreshes at once; the views already exist because the constructor runs setup.
     */
    public void setPlayer(JSONObject player) {
        this.player = player;
        updateViews();
    }

    public interface PlayerClickListener{
        void onPlayerClicked(JSONObject player);
    }

    /**
     * The role letter on its badge. Role letters match case-insensitively. Any other role clears
     * the badge text and background.
     */
    static void setRoleBadge(TextView roleText, String role) {
        roleText.setText(role.toUpperCase());
        switch (role.toUpperCase()) {
            case "P":
                roleText.setBackgroundResource(R.drawable.guida_gk_small_background);
                break;
            case "D":
                roleText.setBackgroundResource(R.drawable.guida_df_small_background);
                break;
            case "C":
                roleText.setBackgroundResource(R.drawable.guida_md_small_background);
                break;
            case "A":
                roleText.setBackgroundResource(R.drawable.guida_at_small_background);
                break;
            case "T":
                roleText.setBackgroundResource(R.drawable.guida_playmaker_small_background);
                break;
            default:
                roleText.setText("");
                roleText.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
