/*
 * Takes the product and role fields from the intent extras set by ZALROVIK.pay, and sends them
 * with the "uick" value saved at login to create the order. The server order id is saved in the
 * SDK preferences together with serverId, uid and roleId before Play opens. Both server steps
 * count only the reply code "1000" as success. Server replies arrive off the UI thread, so each UI
 * step and each finish is posted to it. The game hears only success, through ZALROVIK.payCallBack.
 */
package com.zalrovik.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.zalrovik.sdk.bean.YREAdBean;
import com.zalrovik.sdk.utils.CoreManager;
import com.zalrovik.sdk.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one purchase: create the order, buy it through Google Play, confirm it with the server,
 * consume it, then report success. Any failure or cancel is logged and the activity finishes.
 */
public class YREPayActivity extends Activity {
    /**
     * Extra keys shared with ZALROVIK.pay, which fills them from the game's pay arguments.
     */
    static final String EXTRA_PRODUCT_ID = "productId";
    static final String EXTRA_UID = "uid";
    static final String EXTRA_SERVER_ID = "serverId";
    static final String EXTRA_DESC = "desc";
    static final String EXTRA_ROLE_ID = "roleId";
    static final String EXTRA_ROLE_LEVEL = "roleLevel";
    static final String EXTRA_EXT_INFO = "extInfo";

    /**
     * Kept from the intent because confirmPurchase sends them again after Play returns.
     */
    private String productId;
    private String uid;
    private String serverId;
    private String roleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        productId = intent.getStringExtra(EXTRA_PRODUCT_ID);
        // Without a product id no order is created and the activity just finishes; the game gets
        // no callback.
        if (TextUtils.isEmpty(productId)) {
            fail("pay: no product id for this price");
            return;
        }
        uid = intent.getStringExtra(EXTRA_UID);
        serverId = intent.getStringExtra(EXTRA_SERVER_ID);
        roleId = intent.getStringExtra(EXTRA_ROLE_ID);
        // Empty when no login has saved a "uick" value.
        String token = SharedPreferencesSingleton.getInstance(this).getString("uick", "");

        CoreManager.getInstance().pay(this, getPackageName(), YREAdBean.getGoogleAdId(), uid, productId, serverId,
                intent.getStringExtra(EXTRA_DESC), roleId, intent.getStringExtra(EXTRA_ROLE_LEVEL), token,
                intent.getStringExtra(EXTRA_EXT_INFO), new CoreManager.RequestResultListener() {
                    @Override
                    public void onSuccess(String responseBody) {
                        onOrderCreated(responseBody);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        fail("create order failed: " + e.getMessage());
                    }
                });
    }

    // on an OkHttp thread
    private void onOrderCreated(String responseBody) {
        String orderId;
        try {
            JSONObject json = new JSONObject(responseBody);
            // Any code other than "1000", including a missing code that optString turns into "",
            // is a refusal. getString below throws if orderId is absent, and that case lands in
            // the catch.
            if (!"1000".equals(json.optString("code"))) {
                fail("create order refused: " + responseBody);
                return;
            }
            orderId = json.getString("orderId");
            // kept under the order id, which becomes the purchase's obfuscatedAccountId,
            // so GoogleIabOrdersHandler can send an unconsumed purchase again
            JSONObject order = new JSONObject();
            order.put("serverId", serverId);
            order.put("uid", uid);
            order.put("roleId", roleId);
            // Saved before Play opens, so the fields are already stored if the app stops between
            // payment and confirmation.
            SharedPreferencesSingleton.getInstance(this).saveString(orderId, order.toString());
        } catch (JSONException e) {
            fail("create order reply not understood: " + responseBody);
            return;
        }
        // googlePay works with the activity and the billing UI, so it is started on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CoreManager.getInstance().googlePay(YREPayActivity.this, orderId, productId, new CoreManager.GooglePayListener() {
                    @Override
                    public void onSuccess(Purchase purchase) {
                        confirmPurchase(purchase);
                    }

                    @Override
                    public void onFailure(String message) {
                        fail("google pay failed: " + message);
                    }

                    @Override
                    public void onCancel() {
                        fail("google pay cancelled");
                    }
                });
            }
        });
    }

    /**
     * Sends Play's signature and original JSON with the fields kept from the intent. Only a "1000"
     * reply leads to consume and to the game's success callback.
     */
    private void confirmPurchase(Purchase purchase) {
        CoreManager.getInstance().callbackGooglePay(this, getPackageName(), purchase.getSignature(),
                purchase.getOriginalJson(), serverId, uid, roleId, new CoreManager.RequestResultListener() {
                    @Override
                    public void onSuccess(String responseBody) {
                        try {
                            if (!"1000".equals(new JSONObject(responseBody).optString("code"))) {
                                fail("pay callback refused: " + responseBody);
                                return;
                            }
                        } catch (JSONException e) {
                            fail("pay callback reply not understood: " + responseBody);
                            return;
                        }
                        // Consuming only after the server has accepted means that a refused or
                        // failed confirmation leaves the purchase owned, for
                        // GoogleIabOrdersHandler to resend.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                YREGooglePay.getInstance(YREPayActivity.this).consume(purchase);
                                LogUtils.logInfo("pay success: " + purchase.getOrderId());
                                // payCallBack is the static field set by the latest ZALROVIK.pay
                                // call.
                                ZALROVIK.payCallBack.onPaySuccess();
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onFailure(Exception e) {
                        fail("pay callback failed: " + e.getMessage());
                    }
                });
    }

    /**
     * Can be called from network threads because finish is posted to the UI thread. The game
     * receives no failure callback, only this log line.
     */
    private void fail(String message) {
        LogUtils.logError(message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
