package com.zalrovik.sdk;

import android.content.Context;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zalrovik.sdk.utils.CoreManager;
import com.zalrovik.sdk.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * At start, sends paid but unconsumed purchases to the server again, and consumes each one the
 * server accepts.
 */
public class GoogleIabOrdersHandler {

    /**
     * Each call builds and connects a separate client. Its purchases-updated listener only logs,
     * because the purchases handled here come from the query below and not from new buys.
     */
    public static void start(Context context) {
        BillingClient billingClient = BillingClient.newBuilder(context)
                .setListener((billingResult, purchases) -> LogUtils.logInfo("GoogleIabOrdersHandler purchases updated: " + billingResult.getResponseCode()))
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On any setup code other than OK, nothing is queried or resent on this start.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    LogUtils.logError("GoogleIabOrdersHandler billing setup failed: " + billingResult.getResponseCode()
                            + " " + billingResult.getDebugMessage());
                    return;
                }
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                // Only INAPP products are asked for, and only the returned list is read here, not
                // the result code.
                billingClient.queryPurchasesAsync(params, (result, purchases) -> {
                    for (Purchase purchase : purchases) {
                        // Pending or unspecified purchases are skipped, so only completed payments
                        // reach the server.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            resend(context, billingClient, purchase);
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                LogUtils.logError("GoogleIabOrdersHandler billing service disconnected");
            }
        });
    }

    private static void resend(Context context, BillingClient billingClient, Purchase purchase) {
        AccountIdentifiers ids = purchase.getAccountIdentifiers();
        if (ids == null || ids.getObfuscatedAccountId() == null) {
            LogUtils.logError("GoogleIabOrdersHandler purchase without order id: " + purchase.getOrderId());
            return;
        }
        // serverId, uid and roleId saved by YREPayActivity under the order id
        JSONObject order;
        try {
            // A missing key reads as "{}", which gives an empty object, and a stored value that
            // fails to parse also falls back to an empty object. In both cases optString then
            // sends "" for serverId, uid and roleId.
            order = new JSONObject(SharedPreferencesSingleton.getInstance(context).getString(ids.getObfuscatedAccountId(), "{}"));
        } catch (JSONException e) {
            order = new JSONObject();
        }
        // The server receives Play's signature and original purchase JSON together with the three
        // stored order fields.
        CoreManager.getInstance().callbackGooglePay(context, context.getPackageName(), purchase.getSignature(),
                purchase.getOriginalJson(), order.optString("serverId"), order.optString("uid"), order.optString("roleId"),
                new CoreManager.RequestResultListener() {
                    @Override
                    public void onSuccess(String responseBody) {
                        try {
                            // Only code "1000" counts as accepted. Any other code, or a missing
                            // one that optString turns into "", leaves the purchase unconsumed, so
                            // a later start sends it again.
                            if (!"1000".equals(new JSONObject(responseBody).optString("code"))) {
                                LogUtils.logError("GoogleIabOrdersHandler callback refused: " + responseBody);
                                return;
                            }
                        } catch (JSONException e) {
                            LogUtils.logError("GoogleIabOrdersHandler reply not understood: " + responseBody);
                            return;
                        }
                        // Consuming removes the purchase from the owned list and so ends further
                        // resends. Its result is only logged.
                        ConsumeParams params = ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        billingClient.consumeAsync(params, (result, token) ->
                                LogUtils.logInfo("GoogleIabOrdersHandler consume " + token + ": " + result.getResponseCode()));
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // On a request failure the purchase stays unconsumed and is tried again on
                        // a later start.
                        LogUtils.logError("GoogleIabOrdersHandler callback failed: " + e.getMessage());
                    }
                });
    }
}
