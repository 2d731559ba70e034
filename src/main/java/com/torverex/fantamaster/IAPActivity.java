/*
 * Shows the in-app purchase screen: a horizontally paged, snapping list of single features built
 * from a fixed product table, two master pack subscription buttons, and a restore-purchases
 * button. Every buy tap goes through startPurchase, which shows a progress dialog and asks the
 * shared PurchaseManager whether the store service is available before it starts either a
 * subscription or a one-off purchase. The activity registers itself as the manager's listener at
 * the end of onCreate and clears that link in onDestroy. Results come back through the ApiListener
 * callbacks, which show a dialog or toast, rebind the list, switch the master pack area to its
 * thank-you state when a pack is owned, and dismiss the progress dialog.
 */
package com.torverex.fantamaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.intik.overflowindicator.OverflowPagerIndicator;

import cz.intik.overflowindicator.SimpleSnapHelper;

import toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the purchase manager's callback target, so every purchase or restore outcome lands in
 * one of the overridden listener methods below.
 */
public class IAPActivity extends MyBaseActivity implements ApiListener {

    /**
     * Taken from MyApplication at the end of onCreate. It is shared, so this activity and the
     * manager point at each other until onDestroy clears the listener.
     */
    private PurchaseManager billingManager;
    /**
     * Holds whichever progress dialog was opened last, by a buy tap or a restore tap. Each outcome
     * callback dismisses it; null means no operation has been started yet.
     */
    private Dialog progressDialog;
    /**
     * Static, so the product table is built only once per process and reused by later instances of
     * this activity. The adapter reads it by position.
     */
    private static List<ContentValues> purchaseItems;
    /**
     * Created in onCreate. The callbacks call notifyDataSetChanged on it so buy buttons re-check
     * ownership through MyApplication.hasFeature.
     */
    private PurchaseAdapter adapter;

    /**
     * Shows a one-button info dialog. The button colours are set in onShow because an
     * AlertDialog's buttons can be looked up only after the dialog is shown.
     */
    private void showInfoDialog(String message) {

        final AlertDialog dialog = new AlertDialog.Builder(IAPActivity.this)
                .setTitle("ACQUISTI")
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                try {
                    // Only the positive button is configured, so getButton gives null for the
                    // negative and neutral buttons; the null checks let the same styling block
                    // work for any button set.
                    TextView pos = (TextView) dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    TextView neg = (TextView) dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    TextView neu = (TextView) dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                    if (pos != null) {
                        pos.setTextColor(Color.parseColor("#090c65"));
                    }

                    if (neg != null) {
                        neg.setTextColor(Color.parseColor("#FF0040"));
                    }

                    if (neu != null) {
                        neu.setTextColor(Color.parseColor("#090c65"));
                    }
                } catch (Exception ignored) {}
            }
        });

        dialog.show();
    }

    /**
     * Reports the outcome of a purchase. The valid flag picks the success or the
     * validation-failure message, and the product id decides whether the master pack area changes.
     */
    @Override
    public void onChanged(String productId, Boolean valid) {
        Log.d("MyApplication", "onProductPurchased " + productId);

        if (valid) {
            showInfoDialog("Transazione conclusa con successo. Grazie e buon divertimento.");
        } else {
            showInfoDialog("Validazione della transazione fallita. Contattare il supporto.");
        }

        // Rebinds every card so a product that is now owned shows the disabled thank-you button
        // instead of its price.
        adapter.notifyDataSetChanged();

        // Only the two subscription ids, compared case-insensitively, hide the offer details and
        // show the thank-you text. A single feature such as remove_ads_2025 leaves this area
        // unchanged, and a null id skips the block.
        if (productId != null && (productId.equalsIgnoreCase("master_pack_2") ||
                productId.equalsIgnoreCase("master_pack_monthly"))) {
            ((TextView) findViewById(R.id.masterPackSave)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.masterPackDetail)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.masterPackPrice)).setText("GRAZIE");

            ((TextView) findViewById(R.id.masterPackSave2)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.masterPackDetail2)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.masterPackPrice2)).setText("GRAZIE");
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Maps an error code to an Italian toast message. Codes with no case, for example 0, keep the
     * generic failure text set on the first line.
     */
    @Override
    public void onFailure2(int istCode, Throwable error) {
        String msg = "Acquisto fallito. Contattare il supporto.";
        switch (istCode) {
            case 1:
                msg = "Errore durante la verifica dell'acquisto";
                break;
            case 2:
                msg = "Errore durante la finalizzazione dell'acquisto ";
                break;
            case 3:
                msg = "Errore durante la comunicazione con il Play Store ";
                break;
            case 4:
                msg = "Verifica del pagamento in corso da parte del Play Store";
                break;
            case 5:
                msg = "Errore del Play Store durante l'acquisto";
                break;
            case 6:
                msg = "Errore durante la connessione con il Play Store";
                break;
            case 7:
                msg = "Acquisto annullato dall'utente";
                break;
            case 8:
                msg = "Errore durante l'accesso alle informazioni del prodotto";
                break;
            case 60004:
                msg = "Il sistema e' temporaneamente non disponibile. Riprova tra 5 minuti.";
                break;
            case 60005:
                msg = "Errore di rete. Verifica che la tua connessione funzioni bene.";
                break;
            // Two codes that fall through to the same case share one message; 60007 and 60054
            // below work the same way.
            case 60051:
            case 60053:
                msg = "Il prodotto è stato già acquistato.";
                break;
            case 60007:
            case 60054:
                msg = "Huawei App Gallery non permette acquisti nel tuo paese";
                break;
        }

        ToastUtils.error(IAPActivity.this, msg).show();
        // The list is rebound even on failure, so buttons reflect whatever ownership state the
        // manager now reports.
        adapter.notifyDataSetChanged();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Used as the restore-failure path. It shows the failure dialog and closes the progress dialog
     * opened by the restore button.
     */
    @Override
    public void onStart2() {
        showInfoDialog("Ripristino degli acquisti fallito. Contattare il supporto.");

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Used as the restore-success path. It rebinds the list and, unlike onChanged, decides the
     * master pack state from MyApplication.hasAnyPaidPack rather than from a product id.
     */
    @Override
    public void onFinish() {
        Log.d("MyApplication", "onPurchaseHistoryRestored");

        showInfoDialog("Ripristino degli acquisti eseguito con successo");
        adapter.notifyDataSetChanged();

        if (MyApplication.hasAnyPaidPack()) {
            ((TextView) findViewById(R.id.masterPackSave)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.masterPackDetail)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.masterPackPrice)).setText("GRAZIE");

            ((TextView) findViewById(R.id.masterPackSave2)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.masterPackDetail2)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.masterPackPrice2)).setText("GRAZIE");
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onResult(Map<String, String> inAppPurses, Map<String, String> subPurses, Map<String, String> subOldPurses) {
    }

    /**
     * The billing manager sees the activity result first. The base class handles it only when the
     * manager returns false, meaning the manager did not claim the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billingManager.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A single ContentValues variable is reused; each product gets a fresh instance before it
        // is filled and added.
        ContentValues cv;

        setContentView(R.layout.activity_iap);

        // The table is filled only when the static list does not exist yet, so recreating the
        // activity does not add duplicate cards. Each entry has the keys id, name, price as a
        // float, and description, which onBindViewHolder reads back.
        if (purchaseItems == null) {
            purchaseItems = new ArrayList<>();

            cv = new ContentValues();
            cv.put("id", "remove_ads_2025");
            cv.put("name", "Rimuovi Pubblicità");
            cv.put("price", 2.99f);
            cv.put("description", "Rimuovi i banner pubblicitari all'interno dell'app e supportaci");
            purchaseItems.add(cv);

            cv = new ContentValues();
            cv.put("id", "guida_asta_2025");
            cv.put("name", "Guida all'Asta");
            cv.put("price", 3.99f);
            cv.put("description", "Accedi alla Guida all'Asta curata dagli esperti di CalcioLab");
            purchaseItems.add(cv);

            cv = new ContentValues();
            cv.put("id", "custom_logo_2025");
            cv.put("name", "Scudetto e Maglia Personalizzati");
            cv.put("price", 0.99f);
            cv.put("description", "Personalizza lo scudetto e la maglia della tua squadra");
            purchaseItems.add(cv);

            cv = new ContentValues();
            cv.put("id", "live_bid_2025");
            cv.put("name", "Asta LIVE");
            cv.put("price", 2.99f);
            cv.put("description", "Svolgi nelle tue Leghe delle Aste LIVE con i tuoi amici");
            purchaseItems.add(cv);

            cv = new ContentValues();
            cv.put("id", "advanced_stats_2025");
            cv.put("name", "Statistiche avanzate");
            cv.put("price", 2.99f);
            cv.put("description", "Statistiche avanzate per schierare la formazione");
            purchaseItems.add(cv);
        }

        ((TextView) findViewById(R.id.info)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        ((TextView) findViewById(R.id.textDiscover)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        ((TextView) findViewById(R.id.textAnd)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        ((TextView) findViewById(R.id.buttonTerms)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        ((TextView) findViewById(R.id.buttonPrivacy)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        ((Button) findViewById(R.id.recoverPurchases)).setTypeface(MyApplication.getTypeface("AkrobatBold"));

        ((TextView) findViewById(R.id.masterPackSave)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) findViewById(R.id.masterPackOffert)).setTypeface(MyApplication.getTypeface("AkrobatBold"));

        ((TextView) findViewById(R.id.masterPackDetail)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        ((TextView) findViewById(R.id.masterPackPrice)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        ((TextView) findViewById(R.id.masterPackSave2)).setTypeface(MyApplication.getTypeface("AkrobatBold"));

        ((TextView) findViewById(R.id.masterPackDetail2)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        ((TextView) findViewById(R.id.masterPackPrice2)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        // Picks a label size from the screen width in dp. A width of 340 or less gives 14, 341 to
        // 360 gives 16, and anything wider keeps 18; for example, a 360 dp screen gets 16.
        float textSize = 18.0f;

        int width = DimensionUtils.getScreenWidthDp();

        if (width <= 340) {
            textSize = 14.0f;
        } else if (width <= 360) {
            textSize = 16.0f;
        }

        ((TextView) findViewById(R.id.noAdsLabel)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        ((TextView) findViewById(R.id.astaLabel)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        ((TextView) findViewById(R.id.guidaLabel)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        ((TextView) findViewById(R.id.customLogosLabel)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        ((TextView) findViewById(R.id.advancedStatsLabel)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        ((TextView) findViewById(R.id.recommendedLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) findViewById(R.id.masterPackLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));

        ((TextView) findViewById(R.id.buttonTerms)).setText(Html.fromHtml("<u>Termini</u>", Html.FROM_HTML_MODE_COMPACT));
        ((TextView) findViewById(R.id.buttonPrivacy)).setText(Html.fromHtml("<u>Privacy Policy</u>", Html.FROM_HTML_MODE_COMPACT));

        // Owners of any paid pack see the thank-you state, and the buy areas get no click
        // listeners. Otherwise each area starts its own subscription id.
        if (MyApplication.hasAnyPaidPack()) {
            ((TextView) findViewById(R.id.masterPackSave)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.masterPackDetail)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.masterPackPrice)).setText("GRAZIE");

            ((TextView) findViewById(R.id.masterPackSave2)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.masterPackDetail2)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.masterPackPrice2)).setText("GRAZIE");
        } else {
            // The area is made clickable explicitly, so taps reach the listener even when the
            // layout does not declare it clickable.
            findViewById(R.id.masterPackBuy).setClickable(true);
            findViewById(R.id.masterPackBuy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPurchase("master_pack_2");
                }
            });

            findViewById(R.id.masterPackBuy2).setClickable(true);
            findViewById(R.id.masterPackBuy2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPurchase("master_pack_monthly");
                }
            });
        }

        ((Button) findViewById(R.id.recoverPurchases)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog stays up until onFinish or onStart2 reports the restore
                // result and dismisses it.
                progressDialog = ProgressDialogs.show(IAPActivity.this, "Ripristino degli acquisti...", "Attendere prego...", true, false);

                // Reloads purchases through the session manager and then asks the billing manager
                // to refresh. The outcome arrives asynchronously through the listener callbacks.
                SessionManager.getInstance().loadPurchases(true);
                billingManager.refreshPurchases();
            }
        });

        ((ImageButton) findViewById(R.id.closeButton))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        ((TextView) findViewById(R.id.buttonTerms)).setClickable(true);
        ((TextView) findViewById(R.id.buttonTerms)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The link opens in whatever app handles a VIEW intent for the URL; the catch
                    // keeps the screen working when no app can open it.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.fantasy-app.example/legal/tos.pdf"));
                    startActivity(i);
                } catch (Exception e) {
                    //No Activity Found
                }
            }
        });

        ((TextView) findViewById(R.id.buttonPrivacy)).setClickable(true);
        ((TextView) findViewById(R.id.buttonPrivacy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://fantasy-app.example/privacy/"));
                    startActivity(i);
                } catch (Exception e) {
                    //No Activity Found
                }
            }
        });

        // The list pages horizontally. The indicator and the snap helper are both attached to the
        // same RecyclerView so the dots follow the snapped card.
        adapter = new PurchaseAdapter();

        RecyclerView purchaseListView = (RecyclerView) findViewById(R.id.purchasesList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(IAPActivity.this);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        purchaseListView.setLayoutManager(layoutManager);
        purchaseListView.setAdapter(adapter);

        OverflowPagerIndicator view_pager_indicator = (OverflowPagerIndicator) findViewById(R.id.view_pager_indicator);
        view_pager_indicator.attachToRecyclerView(purchaseListView);

        // The snap helper is given the indicator when it is constructed and is attached after the
        // indicator has been attached.
        SimpleSnapHelper snapHelper = new SimpleSnapHelper(view_pager_indicator);
        snapHelper.attachToRecyclerView(purchaseListView);

        // Assigned last, after all click listeners are set. Clicks are delivered only after
        // onCreate returns, so startPurchase and the restore button always find it set.
        billingManager = MyApplication.getPurchaseManager();
        billingManager.listener = this;
    }

    /**
     * Clears the listener on the shared manager so it no longer refers to a finished activity. The
     * null check covers an onCreate that failed before the manager was assigned.
     */
    @Override
    public void onDestroy() {
        if (billingManager != null) {
            billingManager.listener = null;
        }

        super.onDestroy();
    }

    /**
     * Opens the progress dialog first, then checks store availability. The check's success handler
     * picks the call: the two master pack ids go to subscribe and every other id goes to
     * purchaseInApp. The progress dialog is then dismissed by onChanged or onFailure2.
     */
    public void startPurchase(final String productId) {
        progressDialog = ProgressDialogs.show(IAPActivity.this, "Acquisto in corso...", "Attendere prego...", true, false);

        billingManager.checkServiceAvailable(this, new ResultCallback<Integer>() {
            @Override
            public void onError(Exception e) {
                // Service unavailable: nothing was started, so the progress dialog is dismissed
                // here rather than by a later callback.
                showInfoDialog(
                        "Siamo spiacenti ma il " +
                                "Play Store" +
                                " non sembra essere disponibile al momento. Riprovare più tardi o contattare il supporto.");

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(Integer value) {
                if (productId.equalsIgnoreCase("master_pack_2") ||
                        productId.equalsIgnoreCase("master_pack_monthly")) {
                    billingManager.subscribe(productId, IAPActivity.this);
                } else {
                    billingManager.purchaseInApp(productId, IAPActivity.this);
                }
            }
        });
    }

    /**
     * Binds one card per entry of the static product table. Each card shows an icon, a title, a
     * description and a buy button that depends on ownership.
     */
    private class PurchaseAdapter extends RecyclerView.Adapter<PurchaseAdapter.PurchaseViewHolder> {

        public class PurchaseViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout rowLayout;

            public PurchaseViewHolder(View v) {
                super(v);

                // The inflated item root is cast to LinearLayout, so iap_item must keep a
                // LinearLayout as its root.
                rowLayout = (LinearLayout) v;
            }
        }

        @Override
        public void onBindViewHolder(PurchaseViewHolder holder, int position) {
            ContentValues cv;

            cv = purchaseItems.get(position);

            RelativeLayout layoutImage = (RelativeLayout) holder.rowLayout.findViewById(R.id.layoutImageView);
            ImageView imageView = (ImageView) holder.rowLayout.findViewById(R.id.imageView);
            Button buyButton = (Button) holder.rowLayout.findViewById(R.id.buyButton);
            TextView title = (TextView) holder.rowLayout.findViewById(R.id.title);
            TextView description = (TextView) holder.rowLayout.findViewById(R.id.description);
            LinearLayout container = (LinearLayout) holder.rowLayout.findViewById(R.id.containerIAP);
            LinearLayout cont = (LinearLayout) holder.rowLayout.findViewById(R.id.container);

            buyButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            title.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            description.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            // The id picks the icon. Any id without a matching branch gets no image and a hidden
            // image area, which also clears an icon left from a recycled card.
            final String productId = cv.getAsString("id");

            if (productId.equalsIgnoreCase("custom_logo_2025")) {
                imageView.setImageResource(R.drawable.jersey_iap);
                layoutImage.setVisibility(View.VISIBLE);
            } else if (productId.equalsIgnoreCase("remove_ads_2025")) {
                imageView.setImageResource(R.drawable.ad_block);
                layoutImage.setVisibility(View.VISIBLE);
            } else if (productId.equalsIgnoreCase("guida_asta_2025")) {
                imageView.setImageResource(R.drawable.stack_of_books);
                layoutImage.setVisibility(View.VISIBLE);
            } else if (productId.equalsIgnoreCase("live_bid_2025")) {
                imageView.setImageResource(R.drawable.auction_live);
                layoutImage.setVisibility(View.VISIBLE);
            } else if (productId.equalsIgnoreCase("advanced_stats_2025")) {
                imageView.setImageResource(R.drawable.analytics);
                layoutImage.setVisibility(View.VISIBLE);
            } else {
                imageView.setImageDrawable(null);
                layoutImage.setVisibility(View.GONE);
            }

            // Owned features show a disabled thank-you button. Otherwise the price is formatted to
            // two decimals in the default locale, so a price of 2.99f reads as 2.99€ or 2,99€, and
            // a tap starts that product's purchase.
            if (MyApplication.hasFeature(productId)) {
                buyButton.setText("Grazie");
                buyButton.setEnabled(false);
            } else {
                buyButton.setText(String.format("Acquista per %.2f€", cv.getAsFloat("price")));
                buyButton.setEnabled(true);
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPurchase(productId);
                    }
                });
            }

            title.setText(cv.getAsString("name"));
            description.setText(cv.getAsString("description"));

            // The screen height is read on every bind and converted to dp to choose a compact
            // layout.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int screenHeightDp = DimensionUtils.pxToDp(metrics.heightPixels);

            // At 680 dp or less the image area is hidden, overriding the visibility set above, and
            // the text sizes shrink. Taller screens keep the layout's own sizes.
            if (screenHeightDp <= 680) {
                layoutImage.setVisibility(View.GONE);

                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
                description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
                buyButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // The count comes straight from the static table, so the list always holds exactly the
            // five products added in onCreate.
            return purchaseItems.size();
        }

        // Create new views (invoked by the layout manager)
        @Override
        public PurchaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with attachToRoot false leaves the RecyclerView to add the view itself,
            // while the parent still supplies the layout parameters.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.iap_item, parent, false);

            return new PurchaseViewHolder(v);
        }
    }
}
