package com.torverex.fantamaster;

import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Leggi" on a FAQ row: marks the FAQ open (or closed again) and redraws the list, which then
 * shows or hides its answer.
 */
class FaqMoreClickListener implements View.OnClickListener {

    final HelpActivity.FaqAdapter adapter;
    final JSONObject faq;
    final TextView answer;

    FaqMoreClickListener(HelpActivity.FaqAdapter adapter, JSONObject faq, TextView answer) {
        this.adapter = adapter;
        this.faq = faq;
        this.answer = answer;
    }

    @Override
    public void onClick(View v) {
        try {
            boolean open = !(faq.has("open") && faq.getBoolean("open"));
            faq.put("open", open);
            answer.setVisibility(open ? View.VISIBLE : View.GONE);
        } catch (JSONException e) {
        }
        adapter.notifyDataSetChanged();
    }
}
