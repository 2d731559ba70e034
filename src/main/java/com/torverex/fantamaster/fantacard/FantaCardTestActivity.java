/*
 * Test screen that loads the cards for "2020" and shows the first one in a card view. A button
 * copies the view's screenshot into an image view. onCreate hides the card view and starts the
 * request; the success callback passes the first card to showCard, which makes the view visible.
 */
package com.torverex.fantamaster.fantacard;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toast.ToastUtils;

public class FantaCardTestActivity extends MyBaseActivity {

    private FantaCardView cardView = null;

    /**
     * A null card hides the view, while a real card is bound before the view is made visible.
     */
    private void showCard(JSONObject fantaCard) {
        if(fantaCard == null)
            cardView.setVisibility(View.INVISIBLE);
        else {
            cardView.setFantaCard(fantaCard);
            cardView.setVisibility(View.VISIBLE);
        }
    }

    private void showScreenshot() {
        try {
            Bitmap screenshot = cardView.getScreenshot();
            // A null screenshot leaves the previous image in place. Exceptions are logged.
            if (screenshot != null) {
                ImageView imageView = findViewById(R.id.imageView);
                imageView.setImageBitmap(screenshot);
            }
        } catch(Exception e){
            Log.e("Error", "Unable to take card screenshot", e);
        }
    }

    private void loadCards() {
        // The response arrives later through these callbacks, so the card view can still be
        // invisible when the button is tapped.
        ApiClient.getFantacards("2020", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A missing "cards" key throws JSONException, which is logged. An empty array
                    // returns and leaves the card hidden. Only index 0 is ever shown.
                    JSONArray cards = response.getJSONArray("cards");
                    if (cards == null || cards.length() == 0) {
                        return;
                    }
                    JSONObject fantaCard = cards.getJSONObject(0);
                    showCard(fantaCard);
                } catch (JSONException e) {
                    Log.e("Error", e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Context context = FantaCardTestActivity.this;
                try {
                    // A null errorResponse or one without "error_message" throws. The catch then
                    // shows the generic toast instead. For example, {"error_message":"x"} shows
                    // "x".
                    String errorMessage = errorResponse.getString("error_message");
                    ToastUtils.normal(context, errorMessage, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    ToastUtils.normal(context, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fanta_card_test);

        cardView = findViewById(R.id.cardView);
        // The view starts hidden so that nothing unbound shows before a card arrives.
        cardView.setVisibility(View.INVISIBLE);

        Button btnImage = findViewById(R.id.buttonImage);
        btnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreenshot();
            }
        });

        loadCards();
    }
}
