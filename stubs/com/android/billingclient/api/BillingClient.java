// Stand-in for Google Play Billing (the 1.x API shape), which is not served here: a plain store on
// this device that answers on the main looper, as the real client does. It sells nothing and
// nobody has paid until a test's own call puts a product in it or says that the next purchase is
// paid; an unpaid purchase flow answers USER_CANCELED. Ending a connection is
// logged.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, String> prices = new LinkedHashMap<String, String>();
    private static final List<Purchase> owned = new ArrayList<Purchase>();
    private static boolean nextPurchasePaid;

    /** For tests only: the store sells sku at price. */
    public static void putProduct(String sku, String price) {
        prices.put(sku, price);
    }

    /** For tests only: the next purchase flow is paid. */
    public static void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    /** For tests only: the store sells nothing, and nothing is owned or paid. */
    public static void clearStore() {
        prices.clear();
        owned.clear();
        nextPurchasePaid = false;
    }

    /**
     * The context is ignored here and build() accepts a missing listener, as at the test's second
     * client; the library's build() throws IllegalArgumentException without one.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Always answers OK; the library binds to the Play Store service and can fail or
        // disconnect.
        handler.post(() -> listener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
        Log.i("BillingClient", "connection ended");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // Ignores skuType and returns every owned purchase, where the library filters by type.
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<Purchase>(owned));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : params.getSkusList()) {
            if (prices.containsKey(sku)) {
                details.add(new SkuDetails(sku, prices.get(sku)));
            }
        }
        handler.post(() -> listener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!nextPurchasePaid) {
            // Shows no purchase screen: an unpaid flow is cancelled at once.
            handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
            return BillingResponse.OK;
        }
        nextPurchasePaid = false;
        final Purchase purchase = new Purchase(params.getSku(), UUID.randomUUID().toString());
        owned.add(purchase);
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.OK,
                Collections.singletonList(purchase)));
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        boolean removed = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
        final int responseCode = removed ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        handler.post(() -> listener.onConsumeResponse(responseCode, purchaseToken));
    }
}
