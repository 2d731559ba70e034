package com.torverex.fantamaster.newBid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torverex.fantamaster.R;

/**
 * One role's player limit in the auction settings: the role badge, the limit and the minus and
 * plus buttons, which step the limit between its bounds and report each change.
 */
public class BidNewSettingsRoleView extends RelativeLayout {

    public interface RoleLimitListener {
        void onRoleLimitChanged(String role, int limit);
    }

    private String role = "";
    private int limit = 0;
    private int minLimit = 0;
    private int maxLimit = Integer.MAX_VALUE;
    private boolean editable = true;
    private RoleLimitListener listener = null;

    private TextView roleText = null;
    private TextView limitText = null;
    private View minusButton = null;
    private View plusButton = null;

    public BidNewSettingsRoleView(Context context) {
        super(context);
        setup(context);
    }

    public BidNewSettingsRoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    private void setup(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.league_bid_new_settings_role_view, this, true);
        roleText = view.findViewById(R.id.text_role);
        limitText = view.findViewById(R.id.text_limit);
        minusButton = view.findViewById(R.id.button_minus);
        plusButton = view.findViewById(R.id.button_plus);

        minusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLimit(limit - 1);
            }
        });
        plusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLimit(limit + 1);
            }
        });
    }

    private void changeLimit(int newLimit) {
        newLimit = Math.max(minLimit, Math.min(maxLimit, newLimit));
        if (!editable || newLimit == limit)
            return;
        limit = newLimit;
        updateViews();
        if (listener != null)
            listener.onRoleLimitChanged(role, limit);
    }

    private void updateViews() {
        limitText.setText(String.valueOf(limit));
        minusButton.setEnabled(editable && limit > minLimit);
        plusButton.setEnabled(editable && limit < maxLimit);
        minusButton.setAlpha(minusButton.isEnabled() ? 1f : 0.3f);
        plusButton.setAlpha(plusButton.isEnabled() ? 1f : 0.3f);
    }

    /**
     * Role letters as in the player rows: P, D, C, A and T get their badge; any other has none.
     */
    public void setRole(String role) {
        this.role = role == null ? "" : role.toUpperCase();
        PlayerRowView.setRoleBadge(roleText, this.role);
    }

    /**
     * The shown value is kept as given, even outside the bounds; the buttons then step it back
     * inside them (a step from outside lands on the nearest bound).
     */
    public void setLimits(int limit, int minLimit, int maxLimit) {
        this.limit = limit;
        this.minLimit = minLimit;
        this.maxLimit = maxLimit;
        updateViews();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        updateViews();
    }

    public void setListener(RoleLimitListener listener) {
        this.listener = listener;
    }
}
