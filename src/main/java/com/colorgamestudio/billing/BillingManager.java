/*
 * Wraps one BillingClient and reports everything through BillingUpdatesListener. The constructor
 * connects at once. When setup answers OK, the listener hears onBillingClientSetupFinished first,
 * then gets the already owned in-app purchases through onPurchasesUpdate, the same callback that
 * later carries purchases made with startPurchaseFlow. Detail queries and consumes pass straight
 * through asynchronously, and destroy ends the connection.
 */
package com.colorgamestudio.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

//包裝Google Play BillingClient，連線後先回報已擁有的購買
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * onPurchasesUpdate gets both the purchases owned at setup and new ones, with nothing to tell
     * them apart, so an implementation must treat every purchase it is given the same way, seen
     * before or not.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, @BillingResponse int result);
        void onPurchasesUpdate(List<Purchase> purchases);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // Registering this as the purchases listener before connecting is what routes purchase
        // flow results into onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingResponse int responseCode) {
                Log.d(TAG, "Setup finished, response " + responseCode);
                // Any other setup code is only logged: the listener is never told and no purchases
                // are queried.
                if (responseCode == BillingResponse.OK) {
                    mBillingUpdatesListener.onBillingClientSetupFinished();
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The connection is not restarted here, so calls made after a disconnect go to a
                // disconnected client.
                Log.d(TAG, "Billing service disconnected");
            }
        });
    }

    private void queryPurchases() {
        // queryPurchases answers synchronously. A non-OK result reports nothing to the listener.
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(SkuType.INAPP);
        if (result.getResponseCode() == BillingResponse.OK) {
            mBillingUpdatesListener.onPurchasesUpdate(result.getPurchasesList());
        }
    }

    @Override
    public void onPurchasesUpdated(@BillingResponse int responseCode, List<Purchase> purchases) {
        Log.d(TAG, "Purchases updated, response " + responseCode);
        // Only OK is forwarded. A cancelled or failed flow, such as USER_CANCELED with a null
        // list, gives the listener no call at all.
        if (responseCode == BillingResponse.OK) {
            mBillingUpdatesListener.onPurchasesUpdate(purchases);
        }
    }

    /**
     * The answer goes to the caller's own listener, not to BillingUpdatesListener.
     */
    public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
        mBillingClient.querySkuDetailsAsync(params, listener);
    }

    public void startPurchaseFlow(SkuDetails skuDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // The return code is dropped; the purchase outcome comes later through onPurchasesUpdated.
        mBillingClient.launchBillingFlow(mActivity, params);
    }

    public void consumeAsync(String purchaseToken) {
        mBillingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@BillingResponse int responseCode, String token) {
                // The token is handed back so the caller can match the result to the purchase it
                // consumed.
                mBillingUpdatesListener.onConsumeFinished(token, responseCode);
            }
        });
    }

    public void destroy() {
        mBillingClient.endConnection();
    }
}
