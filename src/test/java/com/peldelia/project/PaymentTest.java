package com.peldelia.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.zalrovik.sdk.YREGooglePay;
import com.zalrovik.sdk.YREHost;
import com.zalrovik.sdk.YREPayActivity;
import com.zalrovik.sdk.https.CreateOrderApiRequestUtil;
import com.zalrovik.standin.BackendStandIn;

import java.util.Collections;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends Host {
    /**
     * Matched as a path ending by received(String), so it counts order calls whatever host and
     * prefix the order URL has.
     */
    private static final String ORDER = "/iapGc/googleplay/init";

    @Before
    public void player() {
        Host.startPlayer();
        MainActivity.application_startup("GameRoot");
    }

    /**
     * rechargeId is spliced in raw with its trailing comma, so "" drops the field; with
     * "\"rechargeId\":\"r1\"," the JSON has "rechargeId":"r1", just before "price".
     */
    private static String payment(String price, String rechargeId) {
        return "{\"throughCargo\":\"x7\",\"giftType\":\"9\"," + rechargeId + "\"price\":\"" + price
                + "\",\"productName\":\"Gems\",\"serverId\":\"12\",\"userId\":\"role-1\",\"userLevel\":\"5\"}";
    }

    @Test
    public void paymentOrdersMappedProductThenWaitsForGooglePlay() throws Exception {
        Host.login();
        String passport = new JSONObject(Host.backend.received("logininit").get(0).reply).getString("passport");
        // Orders already recorded are counted first so the asserts look only at the order this
        // payment adds.
        int orders = Host.backend.received(ORDER).size();
        MainActivity.do_payment(payment("4.99", "\"rechargeId\":\"r1\","));
        Activity pay = Host.startRequestedActivity();
        Host.waitFor(pay::isFinishing);

        assertEquals(orders + 1, Host.backend.received(ORDER).size());
        BackendStandIn.Received order = Host.backend.received(ORDER).get(orders);
        Map<String, String> form = order.form;
        // icd carries the 4.99 price, tag ends in throughCargo x7, psd is the login passport and
        // sc ends in serverId 12.
        assertEquals("hbt.google.opone.4.99", form.get("icd"));
        assertEquals("3:x7", form.get("tag"));
        assertEquals(passport, form.get("psd"));
        assertEquals("pcncgp12", form.get("sc"));
        // no Play Store: billing is unavailable, so Unity hears nothing
        assertFalse(Host.unitySaid().contains("OnDoPayment"));

        // Google Play delivers the purchase of this order (test-only: no Play Store here)
        String orderId = new JSONObject(order.reply).getString("orderId");
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"hbt.google.opone.4.99\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"tok\",\"obfuscatedAccountId\":\"" + orderId + "\"}", "sig");
        // Calls the billing listener directly with an OK result, as Play Billing would after a
        // purchase.
        YREGooglePay.getInstance((YREPayActivity) pay).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), Collections.singletonList(purchase));
        Host.waitFor(() -> Host.unitySaid().contains("OnDoPayment"));
        assertTrue(Host.unitySaid().contains("UnitySendMessage GameRoot OnDoPayment {\"result\":\"OK\"}"));
        // The callback must carry the untouched purchase JSON, the signature and the passport as
        // uid.
        Map<String, String> callback = Host.backend.received("/callback").get(0).form;
        assertEquals(purchase.getOriginalJson(), callback.get("psdata"));
        assertEquals("sig", callback.get("sign"));
        assertEquals(passport, callback.get("uid"));
    }

    @Test
    public void orderReplyThatBreaksOffEndsThePayment() throws Exception {
        MockWebServer broken = Host.breakingOff();
        String pay = YREHost.YF_PAY;
        // Order creation goes to the MockWebServer from Host.breakingOff(); finally restores the
        // URL for later tests.
        YREHost.YF_PAY = broken.url(ORDER).toString();
        try {
            MainActivity.do_payment(payment("4.99", "\"rechargeId\":\"r1\","));
            Activity activity = Host.startRequestedActivity();
            Host.waitFor(activity::isFinishing);
            // a JSON body with a bare "%" is still sent, and the caller still hears back
            String[] answer = {null};
            CreateOrderApiRequestUtil.executeRequest(activity, YREHost.YF_PAY, null, new OkHttpClient(),
                    RequestBody.create("{\"desc\":\"100%\"}", MediaType.get("application/json")), reply -> answer[0] = "" + reply);
            Host.waitFor(() -> answer[0] != null);
            // "" + reply turns a null reply into "null", so this passes only if the callback ran
            // and got null.
            assertEquals("null", answer[0]);
        } finally {
            YREHost.YF_PAY = pay;
            broken.shutdown();
        }
        assertFalse(Host.unitySaid().contains("OnDoPayment"));
    }

    @Test
    public void unknownPriceOrMissingFieldOrdersNothing() throws Exception {
        int orders = Host.backend.received(ORDER).size();
        // 4.98 has no product mapping: the pay activity still starts and finishes, but no order
        // call is made.
        MainActivity.do_payment(payment("4.98", "\"rechargeId\":\"r1\","));
        Activity pay = Host.startRequestedActivity();
        Host.waitFor(pay::isFinishing);

        // Without rechargeId no pay activity is started at all.
        MainActivity.do_payment(payment("4.99", ""));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        assertEquals(orders, Host.backend.received(ORDER).size());
        assertFalse(Host.unitySaid().contains("OnDoPayment"));
    }
}
