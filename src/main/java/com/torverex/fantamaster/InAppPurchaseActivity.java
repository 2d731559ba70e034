/*
 * Runs the in-app purchase screen: the user picks a monthly or yearly master pack or a bundle,
 * sees its price and trial offer, and can buy or restore purchases. The three price maps and
 * selectedPlan are the shared state; updateViews reads them to redraw the price label, trial
 * layout and purchase button. onCreate wires the views, draws defaults, registers the activity as
 * the shared PurchaseManager's listener and asks it for prices. The manager calls back through the
 * ApiListener methods, which swap in the received prices or report a purchase, restore or failure,
 * dismiss the progress dialog and refresh the views. onDestroy clears the listener.
 */
package com.torverex.fantamaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import spans.FontSpan;
import toast.ToastUtils;

public class InAppPurchaseActivity extends MyBaseActivity implements ApiListener {
    private Dialog progressDialog;

    /**
     * Default yearly prices shown until onResult replaces them. Any "trial" value other than "NO"
     * turns on the seven-day trial text and layout; "price" is printed as given.
     */
    private Map<String, String> yearlyPrices = new HashMap<String, String>() {{
        put("trial", "7"); put("price", "7.99 €");
    }};
    private Map<String, String> monthlyPrices = new HashMap<String, String>() {{
        put("trial", "NO"); put("price", "2.49 €");
    }};
    private Map<String, String> bundlePrices = new HashMap<String, String>() {{
        put("trial", "NO"); put("price", "19.99 €");
    }};

    private Button masterPackButton = null, bundleButton = null, purchaseButton = null, restoreButton = null;
    private RelativeLayout sevenDaysLayout = null;
    private TextView priceLabel = null, offerText = null;
    private SwitchCompat yearlySwitch = null;
    private LinearLayout masterPackLayout = null, bundleLayout = null;
    private TextView bundleUrlText = null;

    /**
     * Starts on the yearly plan, which matches the switch being set checked in onCreate.
     */
    private SubscriptionPlan selectedPlan = SubscriptionPlan.mp_yearly;
    /**
     * Set from the "direct_buy" intent extra; when true, onCreate starts a purchase straight away,
     * once.
     */
    private boolean directBuy = false;

    private PurchaseManager billingManager;

    /**
     * Maps each plan to its store product id and the period suffix printed after its price.
     */
    private enum SubscriptionPlan {
        mp_yearly, mp_monthly, bundle;

        /**
         * Any value other than mp_monthly and mp_yearly falls through to the bundle id.
         */
        public String getProductId() {
            if (this == mp_monthly) {
                return "master_pack_monthly";
            }
            if(this == mp_yearly) {
                return "master_pack_2";
            }

            return "bundle"; // by default
        }

        /**
         * Only the monthly plan reports a month; the yearly and bundle plans both use the year
         * suffix.
         */
        public String getPeriodLabel() {
            if (this == mp_monthly) {
                return "/ MESE";
            }

            return "/ ANNO";
        }

        public boolean isBundle() {
            return this == SubscriptionPlan.bundle;
        }

        public double getPrice() {
            if (this == mp_monthly) {
                return 2.49;
            }

            if(this == mp_yearly) {
                return 23.88;
            }

            return 22.99;
        }

        public Double getStrikePrice() {
            return  null;
        }
    }

    /**
     * Moves its text vertically by half the sum of the font's ascent and descent. For example,
     * ascent -20 and descent 6 give (-20 + 6) / 2 = -7, so the text is raised 7 pixels.
     */
    private class BaselineShiftSpan extends MetricAffectingSpan {
        private int calculateShift(TextPaint paint) {
            // Shift text up by half of its height
            return (int) ((paint.ascent() + paint.descent()) / 2.0f);
        }

        /**
         * The shift is applied both when drawing and when measuring, so the line is laid out with
         * the same offset the text is drawn with.
         */
        @Override
        public void updateDrawState(TextPaint tp) {
            tp.baselineShift += calculateShift(tp);
        }

        @Override
        public void updateMeasureState(TextPaint tp) {
            tp.baselineShift += calculateShift(tp);
        }
    }

    /**
     * Wraps updateViews for the purchase callbacks so a redraw error cannot stop them before they
     * dismiss the progress dialog and send the broadcast.
     */
    private void refreshViews() {
        try {
            updateViews();
        } catch (Exception ignored) {}
    }

    private void closeActivity() {
        try {
            finish();
        } catch (Exception ignored) {}
    }

    /**
     * Returns the map for the current plan; any plan other than monthly or yearly gets the bundle
     * map.
     */
    private Map<String, String> getPrices() {
        if (selectedPlan == SubscriptionPlan.mp_monthly) {
            return monthlyPrices;
        }

        if (selectedPlan == SubscriptionPlan.mp_yearly) {
            return yearlyPrices;
        }

        return bundlePrices;
    }

    private void updateLayoutVisibility() {
        try {
            setMasterPackVisible(!selectedPlan.isBundle());
            setBundleVisible(selectedPlan.isBundle());
        } catch (Exception ignored) {}
    }

    private void readDirectBuyExtra(Intent in) {
        try {
            directBuy = in.getBooleanExtra("direct_buy", false);
        } catch (Exception ignored) {}
    }

    /**
     * When the switch is off, the savings banner is wrapped in an s tag so Html.fromHtml draws it
     * struck through; when it is on, the plain text is shown. The background drawable is switched
     * to match.
     */
    private void updateOfferBanner() {
        try {
            boolean enabled = yearlySwitch.isChecked();

            if (!enabled) {
                String offerString = String.format("<s>%s</s>", "RISPARMI IL 65%");
                offerText.setText(Html.fromHtml(offerString, Html.FROM_HTML_MODE_COMPACT));
            } else {
                offerText.setText("RISPARMI IL 65%");
            }

            offerText.setBackgroundResource(enabled ? R.drawable.in_app_offer_on_background : R.drawable.in_app_offer_off_background);
        } catch (Exception ignored) {}
    }

    private void updateSwitchTint() {
        try {
            if (yearlySwitch.isChecked()) {
                yearlySwitch.setTrackTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.azureColor)));
            } else {
                yearlySwitch.setTrackTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.grayScoreColor)));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Buying the bundle needs a logged-in session. Without one, the user is sent to the login
     * screen with a toast, and no dialog or store call is made.
     */
    private void startPurchase() {
        try {
            if (selectedPlan.isBundle() && !SessionManager.getInstance().isLoggedIn()) {
                startActivity(new Intent(this, LoginNewActivity.class));
                ToastUtils.normal(this, "Per acquistare il bundle è necessario eseguire il login", Toast.LENGTH_SHORT).show();

                return;
            }

            String productId = selectedPlan.getProductId();

            // Replaces the stored progressDialog. Each callback that ends this flow (success,
            // failure, or the store being unavailable) dismisses it.
            progressDialog = ProgressDialogs.show(this, "Acquisto in corso...",
                    "Attendere prego...", true, false);

            // Check that the store is available first
            billingManager.checkServiceAvailable(this, new ResultCallback<Integer>() {
                @Override
                public void onError(Exception e) {
                    showAlert("Siamo spiacenti ma il " + "Play Store" + " non sembra essere disponibile al momento. Riprovare più tardi o contattare il supporto.");

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onSuccess(Integer data) {
                    // The three ids returned by SubscriptionPlan go through subscribe; any other
                    // id goes through purchaseInApp.
                    if (productId.equalsIgnoreCase("master_pack_2") || productId.equalsIgnoreCase("master_pack_monthly")  || productId.equalsIgnoreCase("bundle")) {
                        billingManager.subscribe(productId, InAppPurchaseActivity.this);
                    } else {
                        billingManager.purchaseInApp(productId, InAppPurchaseActivity.this);
                    }
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Redraws everything that depends on selectedPlan and the price maps. A map lacking "trial" or
     * "price" throws here; the exception is caught and logged, and the screen is left partly
     * updated.
     */
    private void updateViews() {
        try {
            sevenDaysLayout.setVisibility(!getPrices().get("trial").equals("NO") ? View.VISIBLE : View.INVISIBLE);
            updateLayoutVisibility();

            // The switch is locked first and unlocked only in the purchasable branch below, so
            // once the plan is owned the user cannot toggle between periods.
            yearlySwitch.setClickable(false);

            // Owning the bundle blocks every plan. Owning the master pack blocks only the master
            // pack plans, so the bundle can still be bought.
            if (MyApplication.hasBundle()) {
                purchaseButton.setClickable(false);
                purchaseButton.setText("GRAZIE!");
            } else if (!selectedPlan.isBundle() && MyApplication.hasMasterPack()) {
                purchaseButton.setClickable(false);
                purchaseButton.setText("GRAZIE!");
            } else {
                purchaseButton.setClickable(true);
                yearlySwitch.setClickable(true);

                if (!getPrices().get("trial").equals("NO")) {
                    // The first line "PROVA GRATIS 7 GIORNI" is 21 characters plus the newline, so
                    // index 22 is where "poi" starts. The spans below shrink and restyle only the
                    // second line.
                    String text = String.format("PROVA GRATIS 7 GIORNI\npoi %s %s, disdici quando vuoi", getPrices().get("price"), selectedPlan.getPeriodLabel());
                    SpannableString spannable = new SpannableString(text);
                    spannable.setSpan(new RelativeSizeSpan(0.50f), 22, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new FontSpan(MyApplication.getTypeface("AkrobatBold")), 22, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    purchaseButton.setText(spannable);
                } else {
                    if(selectedPlan.isBundle()) {
                        purchaseButton.setText("ACQUISTA BUNDLE");
                    } else {
                        purchaseButton.setText("ACQUISTA");
                    }
                }
            }

            // Cleared first so nothing from the previous plan stays if building the new label
            // throws.
            priceLabel.setText("");

            if(selectedPlan.getStrikePrice() != null) {
                String strikePrice = String.format("%.2f", selectedPlan.getPrice());
                String increasedPrice = String.format("%s %s", strikePrice, getPrices().get("price"));
                SpannableString priceString = new SpannableString(increasedPrice);

                int offset = 0;
                int priceLen = strikePrice.length();
                int periodOffset = priceLen + 1;
                int periodLen = increasedPrice.length();

                priceString.setSpan(new FontSpan(MyApplication.getTypeface("AkrobatBold")), offset, priceLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                priceString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.specialOffer)), offset, priceLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                priceString.setSpan(new RelativeSizeSpan(0.50f), 0, strikePrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                priceString.setSpan(new StrikethroughSpan(), 0, strikePrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                priceString.setSpan(new BaselineShiftSpan(), offset, priceLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                priceString.setSpan(new FontSpan(MyApplication.getTypeface("AkrobatExtraBold")), periodOffset, periodLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                priceString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), periodOffset, periodLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                priceLabel.setText(priceString);
            } else {
                priceLabel.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                priceLabel.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
                // Worked example with "7.99 €" (6 characters) and the yearly suffix: the text is
                // "7.99 € / ANNO". The spans begin at index 7, so only "/ ANNO" is drawn at half
                // size in the lighter font.
                String current = getPrices().get("price");

                String text = String.format("%s %s", current, selectedPlan.getPeriodLabel());
                SpannableString spannable = new SpannableString(text);
                spannable.setSpan(new RelativeSizeSpan(0.5f), current.length() + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new FontSpan(MyApplication.getTypeface("AkrobatBold")), current.length() + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                priceLabel.setText(spannable);
            }
        } catch (Exception error) {
            Log.e("error", error.getLocalizedMessage());
        }
    }

    /**
     * Shows a progress dialog, reloads the session's purchases and asks the billing manager to
     * refresh. The outcome arrives through onFinish or onStart2, and both dismiss the dialog.
     */
    private void restorePurchases() {
        try {
            progressDialog = ProgressDialogs.show(this, "Ripristino degli acquisti...",
                    "Attendere prego...", true, false);

            SessionManager.getInstance().loadPurchases(true);

            billingManager.refreshPurchases();
        } catch (Exception ignored) {}
    }

    /**
     * Sends an in-process broadcast that carries only the action name. Nothing is sent once the
     * activity is destroyed.
     */
    private void sendBroadcastAction(String action) {
        try {
            if (isDestroyed()) {
                return;
            }

            Intent intent = new Intent(action);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception ignored) {}
    }

    /**
     * The plan buttons are updated before updateViews so the button states and the price area
     * change together on each selection.
     */
    private void selectPlan(SubscriptionPlan plan) {
        try {
            selectedPlan = plan;
            updatePlanButtons();
            updateViews();
        } catch (Exception ignored) {}
    }

    /**
     * The selected plan's button is made unclickable, so tapping it again does not reselect and
     * redraw. The other button stays clickable.
     */
    private void updatePlanButtons() {
        try {
            // Update button selection states
            if (selectedPlan.isBundle()) {
                masterPackButton.setSelected(false);
                bundleButton.setSelected(true);

                masterPackButton.setClickable(true);
                bundleButton.setClickable(false);

                masterPackButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                bundleButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else {
                masterPackButton.setSelected(true);
                bundleButton.setSelected(false);

                masterPackButton.setClickable(false);
                bundleButton.setClickable(true);

                masterPackButton.setTextColor(ContextCompat.getColor(this, R.color.white));
                bundleButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            }
        } catch (Exception ignored) {}
    }

    private void updateTermsText() {
        try {
            // Fills the terms from the current price maps, in this order: yearly price, store
            // name, bundle price, yearly, monthly, store name. Because onResult calls this, the
            // text follows the queried prices.
            String text = String.format("La prova gratuita, se disponibile, puo' essere interrotta in qualsiasi momento " +
                    "e ha una durata di 7 giorni, al termine dei quali viene rinnovato automaticamente " +
                    "l'abbonamento al costo di %s all'anno. Il pagamento sarà addebitato sull'account %s " +
                    "alla conferma di acquisto.\n" +
                    "L'abbonamento viene rinnovato automaticamente ogni anno o mese 24h prima della data di scadenza " +
                    "al prezzo di %s/%s/%s. Il rinnovo automatico e le sottoscrizioni possono essere gestiti e " +
                    "disattivati tramite l'account %s almeno 24h prima della data di scadenza. Scopri i " +
                    "<b><u>Termini e le Condizioni</u></b>.", yearlyPrices.get("price"), "Play Store", bundlePrices.get("price"), yearlyPrices.get("price"), monthlyPrices.get("price"), "Play Store");
            TextView label = findViewById(R.id.label_terms);
            label.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
        } catch (Exception ignored) {}
    }

    /**
     * Builds a one-button alert whose OK button only closes it.
     */
    private void showAlert(String message) {
        try {
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("ACQUISTI")
                    .setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();

            // Dialog buttons are looked up only once the dialog is showing. Each lookup is
            // null-checked because the dialog may not have all three buttons.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    try {
                        TextView button1 = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                        TextView button2 = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                        TextView button3 = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);

                        if (button1 != null) {
                            button1.setTextColor(Color.parseColor("#090c65"));
                        }

                        if (button2 != null) {
                            button2.setTextColor(Color.parseColor("#FF0040"));
                        }

                        if (button3 != null) {
                            button3.setTextColor(Color.parseColor("#090c65"));
                        }
                    } catch (Exception ignored) {
                    }
                }
            });

            dialog.show();
        } catch (Exception ignored) {}
    }

    private void openTermsPage() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/legal/tos.pdf"));
            startActivity(i);
        } catch (Exception ignored) {}
    }

    private void setBundleVisible(boolean visible) {
        try {
            bundleLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        } catch (Exception ignored) {}
    }

    private void setMasterPackVisible(boolean visible) {
        try {
            masterPackLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        } catch (Exception ignored) {}
    }

    /**
     * Replaces all three price maps with the ones delivered to the listener, then redraws the
     * terms and the price area. It is skipped after destroy because the views may no longer be
     * usable.
     */
    @Override
    public void onResult(Map<String, String> yearlyPrices, Map<String, String> monthlyPrices, Map<String, String> bundlePrices) {
        if (isDestroyed()) {
            return;
        }

        this.yearlyPrices = yearlyPrices;
        this.monthlyPrices = monthlyPrices;
        this.bundlePrices = bundlePrices;

        updateTermsText();
        updateViews();
    }

    /**
     * Reports a finished purchase. data2 tells whether validation passed and picks the alert;
     * either way the views are refreshed, the dialog is closed and "productPurchased" is
     * broadcast.
     */
    @Override
    public void onChanged(String data, Boolean data2) {
        try {
            Log.d("MyApplication", "onProductPurchased " + data);

            if (data2) {
                showAlert("Transazione conclusa con successo. Grazie e buon divertimento.");
            } else {
                showAlert("Validazione della transazione fallita. Contattare il supporto.");
            }

            refreshViews();

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // send broadcast
            sendBroadcastAction("productPurchased");
        } catch (Exception ignored) {}
    }

    /**
     * Completion of a restore: shows a success alert, refreshes the owned state, closes the dialog
     * and sends the same "productPurchased" broadcast as a purchase.
     */
    @Override
    public void onFinish() {
        try {
            Log.d("MyApplication", "onPurchaseHistoryRestored");

            showAlert("Ripristino degli acquisti eseguito con successo");

            refreshViews();

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // send broadcast
            sendBroadcastAction("productPurchased");
        } catch (Exception ignored) {}
    }

    /**
     * Maps each known error code to a message shown as an error toast. Codes 60051 and 60053 share
     * one message, as do 60007 and 60054, through case fall-through. Any code not listed gets the
     * generic failure message.
     */
    @Override
    public void onFailure2(int errorCode, Throwable error) {
        try {
            String message;

            switch (errorCode) {
                case 1:
                    message = "Errore durante la verifica dell'acquisto";
                    break;
                case 2:
                    message = "Errore durante la finalizzazione dell'acquisto ";
                    break;
                case 3:
                    message = "Errore durante la comunicazione con il " +  "Play Store" + " ";
                    break;
                case 4:
                    message = "Verifica del pagamento in corso da parte del " + "Play Store";
                    break;
                case 5:
                    message = "Errore del " + "Play Store" + " durante l'acquisto";
                    break;
                case 6:
                    message = "Errore durante la connessione con il " + "Play Store";
                    break;
                case 7:
                    message = "Acquisto annullato dall'utente";
                    break;
                case 8:
                    message = "Errore durante l'accesso alle informazioni del prodotto";
                    break;
                case 60005:
                    message = "Errore di rete. Verifica che la tua connessione funzioni bene.";
                    break;
                case 60004:
                    message = "Il sistema e' temporaneamente non disponibile. Riprova tra 5 minuti.";
                    break;
                case 60051:
                case 60053:
                    message = "Il prodotto è stato già acquistato.";
                    break;
                case 60007:
                case 60054:
                    message = "Huawei App Gallery non permette acquisti nel tuo paese";
                    break;
                default:
                    message =  "Acquisto fallito. Contattare il supporto.";
            }

            ToastUtils.error(this, message).show();

            refreshViews();

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Shows the restore-failure alert, then refreshes the views and closes the progress dialog.
     */
    @Override
    public void onStart2() {
        try {
            showAlert("Ripristino degli acquisti fallito. Contattare il supporto.");

            refreshViews();

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Results are offered to the billing manager first; only results it does not handle reach the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Pass on the activity result to the helper for handling
            if (!billingManager.onActivityResult(requestCode, resultCode, data)) {
                // Not handled by the billing manager
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_in_app_purchse);

            ImageButton closeButton = findViewById(R.id.button_close);
            closeButton.setClickable(true);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeActivity();
                }
            });

            masterPackButton = findViewById(R.id.button_masterpack);
            masterPackButton.setClickable(true);
            // Selecting the master pack uses the switch to choose between the yearly and monthly
            // plan.
            masterPackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (yearlySwitch.isChecked()) {
                        selectPlan(SubscriptionPlan.mp_yearly);
                    } else {
                        selectPlan(SubscriptionPlan.mp_monthly);
                    }
                }
            });

            bundleButton = findViewById(R.id.button_bundle);
            bundleButton.setClickable(true);
            bundleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectPlan(SubscriptionPlan.bundle);
                }
            });

            offerText = findViewById(R.id.text_mp_offer);
            offerText.setText("");

            yearlySwitch = findViewById(R.id.switch_masterpack);
            // The listener is removed before setChecked(true) so the initial check does not fire
            // it. At this point priceLabel and the other views are still unset, so updateViews
            // would fail.
            yearlySwitch.setOnCheckedChangeListener(null);
            yearlySwitch.setChecked(true);
            updateSwitchTint();

            updateOfferBanner();
            yearlySwitch.setClickable(true);
            yearlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        updateSwitchTint();

                        updateOfferBanner();

                        // Flipping the switch changes the period directly without calling
                        // updatePlanButtons. The switch belongs to the master pack layout, which
                        // updateViews hides while the bundle is selected.
                        selectedPlan = isChecked ? SubscriptionPlan.mp_yearly : SubscriptionPlan.mp_monthly;

                        updateViews();
                    } catch (Exception ignored) {}
                }
            });

            sevenDaysLayout = findViewById(R.id.layout_seven_days);
            sevenDaysLayout.setVisibility(View.INVISIBLE);

            priceLabel = findViewById(R.id.label_price);
            priceLabel.setText("");

            masterPackLayout = findViewById(R.id.layoutMasterPack);
            bundleLayout = findViewById(R.id.layoutBundle);

            purchaseButton = findViewById(R.id.button_purchase);
            purchaseButton.setClickable(true);
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startPurchase();
                }
            });

            bundleUrlText = findViewById(R.id.text_bundle_url);
            bundleUrlText.setText(Html.fromHtml("<u>leghe.app.example/tool</u>", Html.FROM_HTML_MODE_COMPACT));

            restoreButton = findViewById(R.id.button_restore);
            String text = "<u>" + "RIPRISTINA ACQUISTI" + "</u>";
            restoreButton.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
            restoreButton.setClickable(true);
            restoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    restorePurchases();
                }
            });

            // Placeholder terms text; updateTermsText, called further down, sets this label again
            // from the price maps.
            String text2 = String.format("La prova gratuita, se disponibile, puo' essere interrotta in qualsiasi momento " +
                    "e ha una durata di 7 giorni, al termine dei quali viene rinnovato automaticamente " +
                    "l'abbonamento al costo di 6.99 Euro all'anno. Il pagamento sarà addebitato sull'account %s " +
                    "alla conferma di acquisto.\n" +
                    "L'abbonamento viene rinnovato automaticamente ogni anno o mese 24h prima della data di scadenza " +
                    "al prezzo di 15.99/6.99/1.99 Euro. Il rinnovo automatico e gli abbonamenti possono essere gestiti " +
                    "e disattivati tramite l'account %s almeno 24h prima della data di scadenza. Scopri i " +
                    "<b><u>Termini e le Condizioni</u></b>.", "Play Store", "Play Store");
            TextView label = findViewById(R.id.label_terms);
            label.setText(Html.fromHtml(text2, Html.FROM_HTML_MODE_COMPACT));
            label.setClickable(true);
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openTermsPage();
                }
            });

            // Views are drawn with the default prices before the billing manager is touched, so
            // the screen is filled even if the manager calls below throw.
            readDirectBuyExtra(getIntent());
            updatePlanButtons();
            updateViews();
            updateTermsText();

            billingManager = MyApplication.getPurchaseManager();
            // Registers this activity as the shared manager's listener; onDestroy clears it so
            // callbacks stop reaching the destroyed activity.
            billingManager.listener = this;

            billingManager.queryPrices();

            // The flag is cleared before buying, so this automatic purchase runs at most once per
            // creation.
            if (directBuy) {
                directBuy = false;
                startPurchase();
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        try {
            if (billingManager != null) {
                billingManager.listener = null;
            }
        } catch (Exception ignored) {}

        super.onDestroy();
    }
}
