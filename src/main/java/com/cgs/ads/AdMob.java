/*
 * Messages from the game reach callback, which moves every action onto the UI thread. There a
 * single banner, built once, is attached to or detached from the shared layout, or a buy request
 * goes to the hosting activity, which must be a MainActivity or the cast throws
 * ClassCastException. Store results flow back through onIABLoaded and onBought, which pass their
 * string unchanged to the engine's external interface under the same name.
 */
package com.cgs.ads;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.galdemex.apps.mydonutsshop.MainActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.egret.egretframeworknative.engine.EgretGameEngine;

//遊戲透過 "adAction" 呼叫的介面：橫幅廣告與購買，並把商店結果傳回遊戲
public class AdMob implements EgretGameEngine.IRuntimeInterface {
    private static final String BANNER_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private static final String BUY = "buy__KK__";

    private final Activity activity;
    private final FrameLayout layout;
    private final EgretGameEngine gameEngine;
    private AdView adView;

    public AdMob(Activity activity, FrameLayout layout, EgretGameEngine gameEngine) {
        this.activity = activity;
        this.layout = layout;
        this.gameEngine = gameEngine;
    }

    //遊戲的訊息：showBanner, hideBanner, buy__KK__<productId>
    @Override
    public void callback(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Show and hide need the exact text, but buy is a prefix test:
                // "buy__KK__remove_ads" leaves "remove_ads" once the prefix is cut off. Any other
                // message is ignored.
                if (message.equals("showBanner")) {
                    showBanner();
                } else if (message.equals("hideBanner")) {
                    // adView is kept after removal, so the next showBanner re-attaches the same
                    // view and loads no second ad.
                    layout.removeView(adView);
                } else if (message.startsWith(BUY)) {
                    ((MainActivity) activity).doPurchase(message.substring(BUY.length()));
                }
            }
        });
    }

    private void showBanner() {
        if (adView == null) {
            adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(BANNER_UNIT_ID);
            adView.loadAd(new AdRequest.Builder().build());
        }
        // Adding a view that already has a parent throws IllegalStateException, so a repeated
        // showBanner leaves an attached banner alone. Added last, the banner sits on top at the
        // bottom centre.
        if (adView.getParent() == null) {
            layout.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
    }

    public void onIABLoaded(String skus) {
        gameEngine.callExternalInterface("onIABLoaded", skus);
    }

    public void onBought(String sku) {
        gameEngine.callExternalInterface("onBought", sku);
    }
}
