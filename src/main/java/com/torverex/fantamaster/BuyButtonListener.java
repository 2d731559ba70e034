package com.torverex.fantamaster;

import android.view.View;

/**
 * "Acquista" on the consent screen: buys the Master Pack instead of consenting.
 */
class BuyButtonListener implements View.OnClickListener {

    final ConsentActivity activity;

    BuyButtonListener(ConsentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.billingClient.purchase("master_pack_2");
    }
}
