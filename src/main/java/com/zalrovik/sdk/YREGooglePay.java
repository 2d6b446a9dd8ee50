/*
 * Drives Play purchases through one shared BillingClient. startBilling connects if needed,
 * queryProduct loads the product details, launchFlow opens the purchase sheet, and Play's result
 * arrives in onPurchasesUpdated, which reports to the listener stored by the latest startBilling.
 * The activity and listener fields are replaced on each getInstance and startBilling, so only the
 * latest caller is notified. Consuming is left to the caller, after its server has confirmed the
 * purchase; until then the purchase stays owned.
 */
package com.zalrovik.sdk;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.zalrovik.sdk.utils.LogUtils;

import java.util.Collections;
import java.util.List;

/**
 * Google Play Billing for one-time (INAPP) products. Without a Play Store the setup fails,
 * and that is reported as a failed purchase.
 */
public class YREGooglePay implements PurchasesUpdatedListener {
    private static YREGooglePay instance;
    private final BillingClient billingClient;
    private YREPayActivity activity;
    private GPPurchasesListener listener;

    /**
     * The client is built from the application context, so the client itself holds no activity.
     */
    private YREGooglePay(YREPayActivity activity) {
        billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    public static synchronized YREGooglePay getInstance(YREPayActivity activity) {
        if (instance == null) {
            instance = new YREGooglePay(activity);
        }
        // Set on every call, even when the instance already exists, so launchFlow uses the
        // activity passed most recently.
        instance.activity = activity;
        return instance;
    }

    public void startBilling(String productId, String developerPayload, GPPurchasesListener listener) {
        // Stored before any async step, because later callbacks report to this field. A second
        // startBilling before the first finishes sends the first flow's results to the new
        // listener.
        this.listener = listener;
        // When already connected, the connect step is skipped and the query runs at once.
        if (billingClient.isReady()) {
            queryProduct(productId, developerPayload);
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProduct(productId, developerPayload);
                } else {
                    // This branch reports to the listener passed to this call, not to the field.
                    listener.onFailed("billing setup failed: " + billingResult.getResponseCode()
                            + " " + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged, with no reconnect here. The next startBilling
                // reconnects because isReady is then false.
                LogUtils.logError("billing service disconnected");
            }
        });
    }

    private void queryProduct(String productId, String developerPayload) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()))
                .build();
        // Exactly one INAPP product is requested, so only the first entry of the list is used.
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            // A non-OK code, a null list or an empty list, such as for an unknown product id, all
            // end in onFailed.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || productDetailsList == null || productDetailsList.isEmpty()) {
                listener.onFailed("product not found: " + productId + " " + billingResult.getDebugMessage());
                return;
            }
            launchFlow(productDetailsList.get(0), developerPayload);
        });
    }

    private void launchFlow(ProductDetails productDetails, String developerPayload) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()))
                .setObfuscatedAccountId(developerPayload)
                .build();
        // the flow must start on the UI thread
        activity.runOnUiThread(() -> {
            // A non-OK result means the sheet never opened. An OK result only means it opened; the
            // outcome arrives later in onPurchasesUpdated.
            BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                listener.onFailed("launch billing flow failed: " + result.getResponseCode() + " " + result.getDebugMessage());
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        // Only the first purchase is examined, matching the single-product flow, and a pending
        // state is reported through onFailed rather than onSuccess.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            Purchase purchase = purchases.get(0);
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                listener.onSuccess(purchase);
            } else {
                listener.onFailed("purchase not completed, state " + purchase.getPurchaseState());
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A purchase sheet the user closed is reported through onCancel, separately from
            // failures.
            listener.onCancel();
        } else {
            // Any other code, or OK with a null or empty list, counts as a failure.
            listener.onFailed("purchase failed: " + code + " " + billingResult.getDebugMessage());
        }
    }

    /**
     * Consuming lets the product be bought again. The result is only logged, so a failed consume
     * leaves the purchase owned, and GoogleIabOrdersHandler then sends it again on a later start.
     */
    public void consume(Purchase purchase) {
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(params, (billingResult, purchaseToken) ->
                LogUtils.logInfo("consume " + purchaseToken + ": " + billingResult.getResponseCode()));
    }

    public interface GPPurchasesListener {
        void onSuccess(Purchase purchase);

        void onFailed(String message);

        void onCancel();
    }
}
