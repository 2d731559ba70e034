/*
 * Lists FAQ entries read from a JSON asset chosen by the "type" extra: "general" loads faq.json,
 * and any other value loads league.json. Each array element becomes one row in FaqAdapter. Whether
 * a row's answer is expanded is read from that object's "open" key. For non-general types the
 * adapter appends one extra support row after the entries. The same type value drives the asset
 * choice, the row count and the analytics event name.
 */
package com.torverex.fantamaster;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import toast.ToastUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpActivity extends MyBaseActivity {
    /**
     * Static, so it outlives this instance. An intent without the extra reuses the last type, and
     * FaqAdapter reads it too.
     */
    static String type;

    private FaqAdapter adapter;
    private List<JSONObject> faqs;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        setContentView (R.layout.activity_help);

        String typeExtra = getIntent().getStringExtra("type");
        if(typeExtra != null) type = typeExtra;

        if(type == null) {
            finish();
            return;
        }

        faqs = new ArrayList<>();
        try {
            InputStream is = getAssets().open(type.equalsIgnoreCase("general") ? "faq.json" : "league.json");
            // Reads the whole asset into one buffer and decodes it as UTF-8 into a JSON array.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            JSONArray data = new JSONArray(json);
            // Each element must be an object. If one fails, earlier elements stay in the list, a
            // toast is shown, and the list is still displayed.
            for(int i = 0; i < data.length(); i++)
                faqs.add(data.getJSONObject(i));

        } catch (Exception ex){
            ToastUtils.error(this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
        }

        // The adapter gets the same list instance; getCount sizes from faqs directly.
        adapter = new FaqAdapter(this, R.layout.faq_item, faqs);

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent(type.equalsIgnoreCase("general") ? "FAQ" : "LeagueFAQ");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    class FaqAdapter extends ArrayAdapter<JSONObject> {

        public FaqAdapter(Context context, int resource, List<JSONObject> objects) {
            super(context, resource, objects);
        }

        @Override
        public int getCount() {
            // the league FAQ list has an extra support row at the end
            return type.equalsIgnoreCase("general") ? faqs.size() : faqs.size() + 1;
        }

        /**
         * For example, a league file with 5 entries gives 6 rows, where position 5 is the support
         * row. Views are recycled, so fonts and every field are set on each call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.faq_item, parent, false);
            }

            TextView question = (TextView) convertView.findViewById(R.id.question);
            TextView answer = (TextView) convertView.findViewById(R.id.answer);
            Button more = (Button) convertView.findViewById(R.id.more);

            question.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            more.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            answer.setTypeface(MyApplication.getTypeface("AkrobatRegular"));

            // Positions at or past faqs.size() occur only for non-general types and show the
            // support row.
            if(position < faqs.size()) {
                JSONObject faq = faqs.get(position);

                // A missing "question" throws before "answer" is set, and both are skipped
                // silently.
                try {
                    question.setText(faq.getString("question"));
                    answer.setText(faq.getString("answer"));
                } catch (JSONException e) {
                }

                try {
                    // A missing "open" key counts as closed. Both states get this row's toggle
                    // listener, which receives the JSON object and the answer view.
                    if (faq.has("open") && faq.getBoolean("open")) {
                        answer.setVisibility(View.VISIBLE);
                        more.setText("Chiudi");
                        more.setBackgroundResource(R.drawable.faq_background_open);
                        more.setOnClickListener(new FaqMoreClickListener(this, faq, answer));
                    }
                    else {
                        answer.setVisibility(View.GONE);
                        more.setText("Leggi");
                        more.setBackgroundResource(R.drawable.faq_background_closed);
                        more.setOnClickListener(new FaqMoreClickListener(this, faq, answer));
                    }
                } catch (JSONException e) {
                }
            }
            else {
                // The support row always shows its answer. Its button uses FaqSupportClickListener
                // instead of the toggle.
                question.setText("Non hai trovato la risposta che cercavi?");
                answer.setText("In questo caso puoi contattarci a supporto@mail.example o sulla nostra pagina Facebook, saremo lieti di aiutarti.");
                more.setText("Supporto");
                more.setBackgroundResource(R.drawable.faq_background_closed);
                answer.setVisibility(View.VISIBLE);
                more.setOnClickListener(new FaqSupportClickListener(this));
            }

            return convertView;
        }
    }
}
