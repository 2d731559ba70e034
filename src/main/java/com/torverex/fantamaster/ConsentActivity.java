/*
 * Shows a consent screen whose text comes from the consent.txt asset, with a buy button and a
 * consent button, each given this activity through its own listener class. A BillingClient is
 * created last with this activity as its BillingListener, so purchase outcomes come back to the
 * callbacks below. A successful purchase records all consent categories, refreshes the
 * application's premium and service state, and closes the screen. Back presses are swallowed.
 */
package com.torverex.fantamaster;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ConsentActivity extends AppCompatActivity implements BillingListener {

    //region Variables
    BillingClient billingClient;
    //endregion

    //region Initialization
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consent);

        TextView description = findViewById(R.id.description);
        Button consentButton = findViewById(R.id.consentButton);
        Button buyButton = findViewById(R.id.buyButton);


        TextView title = findViewById(R.id.title);
        title.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
        description.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
        consentButton.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
        buyButton.setTypeface(MyApplication.getTypeface("AkrobatRegular"));

        // Each line is appended with a trailing newline, so the text always ends with one. Any
        // failure, such as a missing asset, is caught silently and leaves the description as set
        // in the layout.
        String content = "";

        try (BufferedReader bReader = new BufferedReader(new InputStreamReader(getAssets().open("consent.txt")))) {
            StringBuilder builder = new StringBuilder();
            String line = bReader.readLine();
            while(line != null) {
                builder.append(line);
                builder.append("\n");
                line = bReader.readLine();
            }
            content = builder.toString();
            description.setText(content);
        } catch (Exception ex) {

        }

        buyButton.setOnClickListener(new BuyButtonListener(this));
        consentButton.setOnClickListener(new ConsentButtonListener(this));

        // Created after the listeners are wired, with this activity receiving the billing
        // callbacks.
        billingClient = new BillingClient(ConsentActivity.this, this);
    }
    //endregion

    //region Utils
    private void showMessage(String message) {
        // Every purchase message uses this dialog. OK is handled by DialogOkListener, and
        // DialogShowListener is given the dialog itself.
        final AlertDialog dialog = new AlertDialog.Builder(ConsentActivity.this)
                .setTitle("ACQUISTI")
                .setMessage(message)
                .setPositiveButton("OK", new DialogOkListener(this))
                .create();
        dialog.setOnShowListener(new DialogShowListener(this, dialog));

        dialog.show();
    }
    //endregion

    //region Events

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onProductPurchased(String productId, Boolean success) {
        Log.d("MyApplication", "onProductPurchased " + productId);
        if(success) {
            showMessage("Transazione conclusa con successo. Grazie e buon divertimento.");
            ConsentManager.setConsents(new String[] {"crashes", "notifications", "statistics", "marketing"});
            try {
                ((MyApplication)getApplication()).refreshPremium();
                ((MyApplication)getApplication()).refreshServices();
            } catch(Exception ex) {
            }

            finish();
        } else {
            showMessage("Validazione della transazione fallita. Contattare il supporto.");
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.d("MyApplication", "onPurchaseHistoryRestored");
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Any billing error gets the same message. Neither errorCode nor error is inspected.
        Log.e("MyApplication", "onBillingError");
        showMessage("Acquisto fallito. Contattare il supporto.");
    }

    @Override
    public void onBillingInitialized() {
        Log.d("MyApplication", "onBillingInitialized");
    }

    @Override
    public void onBillingDisconnected() {
    }
    //endregion
}
