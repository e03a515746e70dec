/*
 * Sells the full version and the MIDI export. It connects to billing on create, queries both
 * products, attaches a buy handler to each offered product's button, and on each purchase update
 * saves the completed purchases, acknowledges them and refreshes the buttons. A button's click
 * listener serves as the mark that billing has offered that product.
 */
package com.norvavik.dalratix;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Offers the full version and the MIDI export through Google Play billing, and saves what billing
 * reports as bought in the Store. The caller checks the Store again when this screen closes.
 */
public class StoreActivity extends FragmentActivity {
    private BillingClient mBilling;
    private TextView mStatus;
    private Button mBuyFull, mBuyMidi;

    /**
     * mBilling is set in onCreate before the connection starts, so it exists whenever this
     * listener runs.
     */
    private final PurchasesUpdatedListener mPurchasesListener = (result, purchases) -> {
        // Error codes, such as a cancelled flow, and a null list leave the store unchanged.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) return;
        // StoreUtils.convert keeps only purchases in the PURCHASED state, so pending ones are not
        // recorded as owned.
        MainApplication.get(this).getStore().save(StoreUtils.convert(purchases));
        for (Purchase p : purchases) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !p.isAcknowledged()) {
                // Purchased but unacknowledged items are acknowledged; the result callback is
                // empty, so a failed acknowledgement goes unnoticed.
                mBilling.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(p.getPurchaseToken()).build(), r -> { });
            }
        }
        // runOnUiThread keeps the view changes on the UI thread whatever thread runs the listener.
        runOnUiThread(this::updateButtons);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        mStatus = findViewById(R.id.store_status);
        mBuyFull = findViewById(R.id.buy_full);
        mBuyMidi = findViewById(R.id.buy_midi);
        // Before billing connects no button has a listener, so both start disabled, and owned ones
        // already show as owned.
        updateButtons();
        mBilling = BillingClient.newBuilder(this)
                .setListener(mPurchasesListener)
                .enablePendingPurchases()
                .build();
        mBilling.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // When setup fails nothing is queried and the buttons stay disabled.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProducts();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                runOnUiThread(() -> mStatus.setText(R.string.store_unavailable));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes the billing connection before the activity is torn down.
        mBilling.endConnection();
        super.onDestroy();
    }

    private void queryProducts() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // Both products are queried as one-time in-app products.
        for (String id : new String[]{Store.FULL_VERSION, Store.MIDI_EXPORT}) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id).setProductType(BillingClient.ProductType.INAPP).build());
        }
        mBilling.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, details) -> runOnUiThread(() -> {
                    mStatus.setText(R.string.store_ready);
                    for (ProductDetails d : details) {
                        // Any id other than the full version is routed to the MIDI button.
                        Button b = Store.FULL_VERSION.equals(d.getProductId()) ? mBuyFull : mBuyMidi;
                        // Setting the listener marks the product as offered, which updateButtons
                        // reads.
                        b.setOnClickListener(v -> buy(d));
                        updateButtons();
                    }
                }));
    }

    private void buy(ProductDetails details) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()))
                .build();
        // The outcome arrives later in mPurchasesListener, not here.
        mBilling.launchBillingFlow(this, params);
    }

    /**
     * A product can be bought once the store has offered it and as long as it is not owned.
     */
    private void updateButtons() {
        Store store = MainApplication.get(this).getStore();
        // For example, when both products are offered and only the full version is owned, the full
        // button is disabled and shows the owned label while the MIDI button is enabled.
        mBuyFull.setEnabled(mBuyFull.hasOnClickListeners() && !store.isFullPurchased());
        mBuyMidi.setEnabled(mBuyMidi.hasOnClickListeners() && !store.isMidiPurchased());
        if (store.isFullPurchased()) mBuyFull.setText(R.string.store_owned);
        if (store.isMidiPurchased()) mBuyMidi.setText(R.string.store_owned);
    }
}
