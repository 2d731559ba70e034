/*
 * Loads an array of explanation objects from the explanations.json asset and lists them in a
 * vertical RecyclerView. Each row shows an object's title and description and places a 104x140dp
 * player view according to the object's imagePosition. onCreate fills the shared explanations
 * array before setupRecycler attaches the adapter, because the adapter reads that array for both
 * its item count and its rows. A load failure shows an error toast, and the screen stays open with
 * the list empty or partly filled.
 */
package com.torverex.fantamaster.playersCompare;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.R;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerExplanationActivity extends AppCompatActivity {

    /**
     * Starts empty in onCreate and keeps whatever objects were copied before a failure, so
     * getItemCount is 0 when nothing loads.
     */
    JSONArray explanations;

    RecyclerView recycler;

    private class ExplanationAdapter extends RecyclerView.Adapter<ExplanationAdapter.ExplanationViewHolder> {

        public class ExplanationViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout root;
            public TextView title;
            public TextView description;
            public FrameLayout playerContainer;
            public View playerView;


            public ExplanationViewHolder(View v) {
                super(v);
                // Assumes the root of explanation_row is a LinearLayout; any other root makes
                // creating the holder throw.
                root = (LinearLayout) v;
                title = v.findViewById(R.id.title);
                description = v.findViewById(R.id.description);
                playerContainer = v.findViewById(R.id.playerContainer);
                playerView = v.findViewById(R.id.playerView);
            }

        }

        @NonNull
        @Override
        public ExplanationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explanation_row, parent, false);

            return new ExplanationViewHolder(v);
        }

        /**
         * Takes margins in dp and converts them to pixels; negative values shift the player view
         * left or up from where it would otherwise sit.
         */
        private void applyMargins(FrameLayout.LayoutParams params, int left, int top, int right, int bottom) {
            params.setMargins(DimensionUtils.dpToPx(left), DimensionUtils.dpToPx(top), DimensionUtils.dpToPx(right), DimensionUtils.dpToPx(bottom));
        }

        @Override
        public void onBindViewHolder(@NonNull final ExplanationViewHolder holder, int position) {
            try {
                // A missing key or a value of the wrong type throws JSONException, which is caught
                // below, so the rest of this bind is skipped and a recycled row may keep its
                // earlier content.
                JSONObject explanation = explanations.getJSONObject(position);

                holder.title.setText(explanation.getString("title"));
                holder.description.setText(explanation.getString("description"));

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DimensionUtils.dpToPx(104), DimensionUtils.dpToPx(140));

                // Values outside 0 to 3 match no case and leave zero margins; for example, 1 moves
                // the view 60dp left and 10dp down.
                int imagePosition = explanation.getInt("imagePosition");


                switch (imagePosition) {
                    case 0: {
                        applyMargins(params, 10, -6, 0, 0);
                        break;
                    }
                    case 1: {
                        applyMargins(params, -60, 10, 0, 0);
                        break;
                    }
                    case 2: {
                        applyMargins(params, 10, -60, 0, 0);
                        break;
                    }
                    case 3: {
                        applyMargins(params, -55, -95, 0, 0);
                        break;
                    }
                }

                holder.playerView.setLayoutParams(params);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return explanations.length();
        }
    }

    private void setupRecycler() {
        recycler = findViewById(R.id.explanationsRecycler);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        this.recycler.setLayoutManager(layoutManager);
        this.recycler.setAdapter(new ExplanationAdapter());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player_explanation);

        explanations = new JSONArray();

        try {
            InputStream is = this.getAssets().open("explanations.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String explainString = new String(buffer, "UTF-8");

            JSONArray explanationsJSON = new JSONArray(explainString);

            for (int i = 0; i < explanationsJSON.length(); i++) {
                // Copies objects one at a time into the existing field instead of replacing it; an
                // element that is not an object throws and stops copying at that index.
                explanations.put(explanationsJSON.getJSONObject(i));
            }
        } catch (Exception e) {
            // Catches any failure from opening the asset through parsing, and the screen continues
            // to setupRecycler with whatever was copied.
            toast.ToastUtils.error(this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
        }



        setupRecycler();
    }
}
