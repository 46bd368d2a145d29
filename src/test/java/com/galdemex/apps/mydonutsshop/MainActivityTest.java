/*
 * Robolectric tests of MainActivity that check its work by reading log lines: engine options,
 * registered runtime interfaces, messages sent "to game" and lifecycle calls. The store's static
 * state is cleared before each test. game() plays the script's part by calling the registered
 * "adAction" interface and draining the main looper. Where a test clears the log before an action,
 * later checks see only that action's lines.
 */
package com.galdemex.apps.mydonutsshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.egret.java.rabbitkindergarten.GameLoadingView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    /**
     * The store's products, owned purchases and paid flag are static, so without this one test's
     * purchases would show up in the next.
     */
    @Before
    public void emptyStore() {
        BillingClient.clearStore();
    }

    /**
     * The log is cleared first so each launch's lines stand alone. The controller is kept for
     * later lifecycle calls; a second launch replaces it and does not destroy the first activity.
     */
    private MainActivity launch() {
        ShadowLog.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The game's part: a message to "adAction", then the store's answers. */
    private void game(MainActivity activity, String message) {
        // The engine is read from the private field "gameEngine", so renaming that field breaks
        // every test that uses game().
        EgretGameEngine engine = ReflectionHelpers.getField(activity, "gameEngine");
        engine.callRuntimeInterface("adAction", message);
        // Runs AdMob's UI-thread runnable and the store answers it posts, so their effects are in
        // place before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Keeps the engine lines that start with prefix: "to game" picks out "to game onBought:
     * remove_ads".
     */
    private static List<String> engineLogs(String prefix) {
        List<String> messages = new ArrayList<String>();
        for (String message : logs("EgretGameEngine")) {
            if (message.startsWith(prefix)) {
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * Assumes the engine's view is the first child of the content view.
     */
    private static FrameLayout engineView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (FrameLayout) content.getChildAt(0);
    }

    @Test
    public void launchGivesTheEngineItsOptionsAndShowsItsView() {
        MainActivity activity = launch();
        String root = new File(activity.getFilesDir(), "egret").getAbsolutePath();
        List<String> options = engineLogs("option ");
        assertTrue(options.contains("option egret.runtime.egretRoot = " + root));
        assertTrue(options.contains("option egret.runtime.gameId = local"));
        // An empty URL logs with nothing after "= ".
        assertTrue(options.contains("option egret.runtime.loaderUrl = "));
        assertTrue(options.contains("option egret.runtime.updateUrl = "));
        assertTrue(options.contains("option egret.runtime.publishZip = game_code_0123456789.zip"));
        // Exactly one runtime interface is registered, under adAction.
        assertEquals(List.of("runtime interface adAction"), engineLogs("runtime interface"));

        FrameLayout view = engineView(activity);
        // The loading view is the engine view's first child, and its inflated layout starts with a
        // ProgressBar.
        GameLoadingView loading = (GameLoadingView) view.getChildAt(0);
        assertTrue(loading.getChildAt(0) instanceof ProgressBar);
        // The store sells none of products.json: the game is sent nothing.
        assertEquals(List.of(), engineLogs("to game"));
    }

    @Test
    public void hotUpdateRestartsTheEngineWithTheNewUpdateUrl() {
        MainActivity activity = launch();
        FrameLayout view = engineView(activity);
        // Cleared after launch, so the checks below see only the restart.
        ShadowLog.clear();
        activity.runGameAfterHotUpdate("http://localhost/update/");
        List<String> options = engineLogs("option ");
        assertTrue(options.contains("option egret.runtime.loaderUrl = "));
        assertTrue(options.contains("option egret.runtime.updateUrl = http://localhost/update/"));
        assertEquals(List.of("runtime interface adAction"), engineLogs("runtime interface"));
        // One init shows the engine was started again once, and the next line that it kept the
        // same view.
        assertEquals(List.of("init"), engineLogs("init"));
        assertEquals(view, engineView(activity));
    }

    @Test
    public void lifecycleReachesTheEngineBackStopsItAndDestroyReleasesIt() {
        MainActivity activity = launch();
        ShadowLog.clear();
        controller.pause().resume();
        // The whole engine log is compared, so pause and resume must each reach the engine once
        // and in that order.
        assertEquals(List.of("pause", "resume"), logs("EgretGameEngine"));

        // Back is consumed: it returns true and stops the engine, yet the activity keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(List.of("stop"), engineLogs("stop"));
        assertFalse(activity.isFinishing());

        ShadowLog.clear();
        controller.pause().stop().destroy();
        // Destroying stops the engine once more and ends the billing connection exactly once.
        assertEquals(List.of("stop"), engineLogs("stop"));
        assertEquals(List.of("connection ended"), logs("BillingClient"));
    }

    @Test
    public void showBannerPutsItAtTheBottomAndHideBannerTakesItAway() {
        MainActivity activity = launch();
        FrameLayout view = engineView(activity);
        game(activity, "showBanner");
        // The banner is the last child, drawn over the loading view.
        AdView banner = (AdView) view.getChildAt(view.getChildCount() - 1);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

        game(activity, "hideBanner");
        assertEquals(null, banner.getParent());
        game(activity, "showBanner");
        assertEquals(view, banner.getParent());
        // Only loadAd logs under "AdView", so one line proves that showing the banner again reused
        // the first view.
        assertEquals(1, logs("AdView").size());
    }

    @Test
    public void pricesReachTheGameWithOwnedNonConsumablesFlagged() {
        BillingClient.putProduct("donuts_box_small", "$0.99");
        BillingClient.putProduct("remove_ads", "$2.99");
        launch();
        // Each entry is sku, price and an owned flag joined by "__KK__", and entries are joined by
        // "..."; a flag of 0 means not owned.
        assertEquals(List.of("to game onIABLoaded: donuts_box_small__KK__$0.99__KK__0...remove_ads__KK__$2.99__KK__0"),
                engineLogs("to game"));

        BillingClient.setNextPurchasePaid(true);
        game(controller.get(), "buy__KK__remove_ads");
        // The new activity reads the paid remove_ads back from queryPurchases at setup, so its
        // flag turns to 1.
        launch();
        assertEquals(List.of("to game onIABLoaded: donuts_box_small__KK__$0.99__KK__0...remove_ads__KK__$2.99__KK__1"),
                engineLogs("to game"));
    }

    @Test
    public void paidPurchasesReachTheGameAndConsumablesAreConsumed() {
        BillingClient.putProduct("donuts_box_small", "$0.99");
        BillingClient.putProduct("remove_ads", "$2.99");
        MainActivity activity = launch();
        ShadowLog.clear();
        BillingClient.setNextPurchasePaid(true);
        game(activity, "buy__KK__donuts_box_small");
        BillingClient.setNextPurchasePaid(true);
        game(activity, "buy__KK__remove_ads");
        // Each paid flow reaches the game once, in the order bought.
        assertEquals(List.of("to game onBought: donuts_box_small", "to game onBought: remove_ads"), engineLogs("to game"));

        BillingClient store = BillingClient.newBuilder(activity).build();
        List<String> owned = new ArrayList<String>();
        // A second client reads the same static store: donuts_box_small was consumed and only
        // remove_ads is still owned.
        store.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().forEach(p -> owned.add(p.getSku()));
        assertEquals(List.of("remove_ads"), owned);
    }

    @Test
    public void unknownOrUnpaidPurchasesSendTheGameNothing() {
        BillingClient.putProduct("donuts_box_small", "$0.99");
        MainActivity activity = launch();
        ShadowLog.clear();
        game(activity, "buy__KK__donuts_box_huge");
        // An id the store doesn't sell makes MainActivity log "Billing Not Ready" rather than
        // start a flow.
        assertTrue(logs(MainActivity.TAG).contains("Billing Not Ready"));

        game(activity, "buy__KK__donuts_box_small");
        // A sold product with no payment ends as USER_CANCELED, which never reaches the game.
        assertEquals(List.of(), engineLogs("to game"));
    }
}
