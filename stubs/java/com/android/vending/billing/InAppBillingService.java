/**
 * Stand-in for Google Play in-app billing: a purchase is never paid here, so purchase() answers
 * unpaid (null), unless a test's own call to payNextPurchase() made the next one paid. A paid
 * purchase carries Play's purchase JSON (orderId, packageName, productId, purchaseTime,
 * purchaseState, purchaseToken) and a signature.
 */
package com.android.vending.billing;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public final class InAppBillingService {

    /** A paid purchase: the purchase JSON and its signature. */
    public static final class Purchase {
        private final String mOriginalJson;
        private final String mSignature;

        Purchase(String originalJson, String signature) {
            mOriginalJson = originalJson;
            mSignature = signature;
        }

        public String getOriginalJson() {
            return mOriginalJson;
        }

        public String getSignature() {
            return mSignature;
        }
    }

    private static boolean sNextPurchasePaid = false;

    private InAppBillingService() {
    }

    /** For tests only: the next purchase() is paid. */
    public static synchronized void payNextPurchase() {
        sNextPurchasePaid = true;
    }

    /** Buys the product; returns the paid purchase, or null when nothing was paid. */
    public static synchronized Purchase purchase(Context context, String productId) {
        if (!sNextPurchasePaid) {
            return null;
        }
        sNextPurchasePaid = false;
        try {
            String token = UUID.randomUUID().toString();
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + token)
                    .put("packageName", context.getPackageName())
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", token);
            return new Purchase(json.toString(), "signature-" + token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
