/*
 * Hosts the Egret game engine in a fullscreen activity and connects it to ads and Google Play
 * in-app billing. onCreate builds the engine options from the loader and update URLs, starts the
 * engine, shows its view and registers an AdMob object under the runtime interface name
 * "adAction". It then loads the product list from the products.json asset and starts billing. The
 * first purchase update only records owned SKUs and then asks for SKU details, which are passed to
 * the game as one joined string. Later purchase updates report each bought SKU to the game and
 * consume consumable ones.
 */
package com.galdemex.apps.mydonutsshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cgs.ads.AdMob;
import com.colorgamestudio.billing.BillingManager;
import com.google.android.gms.ads.MobileAds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.egret.java.rabbitkindergarten.GameLoadingView;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    protected static final String TAG = "MyDonutsShop"; // 這是要 filter 出來看的在 Android Studio Logcat訊息Tag
    static final int RC_REQUEST = 10001;
	private PowerManager.WakeLock mWakeLock;
    private EgretGameEngine gameEngine;//引擎
    private View gameEngineView;//引擎的view
    private boolean bUsingPlugin = false;
    
    AdMob adMob;
    /**
     * Set only after game_engine_init; pause, resume, back and destroy skip engine calls while it
     * is false.
     */
    private boolean engineInited = false;
    private String egretRoot;
    private String gameId;//填写平台上的gameID
    
    //以下根据热更情况定
    private String loaderUrl;
    private String updateUrl;
    
    private static final String EGRET_ROOT = "egret";//解压的根目录
    private static final String EGRET_PUBLISH_ZIP = "game_code_0123456789.zip";//除了egret目录以外的zip包名
    private static boolean UseCustomHotUpdate;

	/**
	 * True until the first onPurchasesUpdate, which only collects owned SKUs instead of reporting
	 * them as new purchases.
	 */
	private boolean isFirstRequest;
    private List<String> consumes, productIds, purchasedIds;
	/**
	 * Filled by the SKU details response; doPurchase refuses any product ID not yet in here.
	 */
	private Map<String, SkuDetails> currentSkus;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        
        //Egret初始化引擎
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		//判斷是否為null，以免當出現未知錯誤時造成閃退
		if (pm != null) {
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "com.galdemex.apps.mydonutsshop:WakeLock");
		}
        isFirstRequest = true;
        egretRoot = new File(this.getFilesDir(), EGRET_ROOT).getAbsolutePath();
        gameId = "local";//用创建项目时的gameID赋值。离线调试时，可以修改为{local}
        gameEngine = new EgretGameEngine();
        
        // Case 2 leaves both URLs empty; this has to come before getGameOptions, which copies the
        // current field values.
        setLoaderUrl(2);
        HashMap<String, Object> options = getGameOptions();
        
        gameEngine.game_engine_set_options(options);
        //在初始化之前,设置自定义的Loading画面
        gameEngine.game_engine_set_loading_view(new GameLoadingView(this));
        
        gameEngine.game_engine_init(this);
        engineInited = true;
        gameEngineView = gameEngine.game_engine_get_view();
        setContentView(gameEngineView);
        
        // Runs after game_engine_get_view because AdMob is built from gameEngineView cast to
        // FrameLayout.
        setInterfaces();//设置与JS交互的相关接口
        
        // Runs last because the billing callbacks call into adMob, which setInterfaces has just
        // created.
        checkBilling();
 }

//利用Google check billing
	private void checkBilling() {
    	// All four collections are created before the asset is read, so even on a parse failure
    	// doPurchase finds currentSkus empty and returns.
    	consumes = new ArrayList<String>();
    	productIds = new ArrayList<String>();
    	purchasedIds = new ArrayList<String>();
    	currentSkus = new HashMap<String, SkuDetails>();
    	//拿到搜尋產品ID所需要的參數
		try {
			// The asset must be a JSON array of objects that each have "type" and "id"; only type
			// "CONSUME" marks a product as consumable.
			InputStream ims = getAssets().open("products.json");
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n = 0;
			while (-1 != (n = ims.read(buffer))) {
				os.write(buffer, 0, n);
			}
			String s = new String(os.toByteArray());
			JSONArray arr = new JSONArray(s);
			int count = arr.length();
			for (int i = 0; i < count; i++) {
				JSONObject joItem = arr.getJSONObject(i);
				String type = joItem.getString("type");
				String id = joItem.getString("id");
				Log.d(TAG, "find product " + id);
				productIds.add(id);
				if (type.equals("CONSUME")) {
					consumes.add(id);
				}
			}


		} catch (Exception e) {
			// Returning here skips creating billingManager, which then stays null; onDestroy
			// checks for that.
			e.printStackTrace();
			return;
		}
		
		SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
				if(responseCode == BillingClient.BillingResponse.OK) {
					Log.d(TAG, "Got SkuDetail");
					List<String> skuStrings = new ArrayList<String>();
					for (SkuDetails skuDetail : skuDetailsList) {
						Log.d(TAG, "SKU " + skuDetail.getTitle() + " price =" + skuDetail.getPrice() + ",owned=" + skuDetail.getSku());
						String sku = skuDetail.getSku();
						currentSkus.put(sku, skuDetail);
						if(consumes.contains(sku)) {
							// Each entry is sku, price and owned flag joined by "__KK__";
							// consumables always report 0 because they are consumed after
							// purchase.
							skuStrings.add(sku+"__KK__" + skuDetail.getPrice() + "__KK__0");
						}else {
							purchasedIds.contains(sku);
							boolean o = purchasedIds.contains(sku);
							// The owned flag is 1 only if the SKU came back in the first purchase
							// list, e.g. "noads__KK__$1.99__KK__1".
							skuStrings.add(sku+"__KK__" + skuDetail.getPrice() + "__KK__" + (o ? "1":"0"));
						}
					}
					// With two entries the game gets "a__KK__$0.99__KK__0...b__KK__$1.99__KK__1",
					// joined by "..."; with none, onIABLoaded is not called.
					if (skuStrings.size() > 0) {
						adMob.onIABLoaded(TextUtils.join("...", skuStrings));
					}

				}
			}
		};
        billingManager = new BillingManager(this, new BillingManager.BillingUpdatesListener()
		{
			@Override
			public void onBillingClientSetupFinished() {

			}

			@Override
			public void onConsumeFinished(String token, @BillingClient.BillingResponse int result) {

			}

			@Override
			public void onPurchasesUpdate(List<Purchase> purchases) {
				// The same callback serves the initial owned list and later completed purchases,
				// and isFirstRequest tells them apart.
				for(Purchase pur : purchases) {
					if (isFirstRequest) {
						purchasedIds.add(pur.getSku());
					}
					else {
						String sku = pur.getSku();
						adMob.onBought(sku);
						if(consumes.contains(sku)) {
							// Only consumable SKUs are consumed, so they can be bought again;
							// others stay owned.
							billingManager.consumeAsync(pur.getPurchaseToken());
						}
					}
				}
				// Details are requested only after the owned list is known, so the owned flags in
				// the details response are filled in.
				if(isFirstRequest) {
					isFirstRequest = false;
					Log.d(TAG, "queryDetail");
					billingManager.querySkuDetailsAsync(SkuType.INAPP, productIds, listener);
				}
			}
		});
    }

    private BillingManager billingManager;

    //購買，讓遊戲呼叫的函式
    public void doPurchase(final String productID) {
	    // Until the details response has arrived, and for IDs Google Play did not return, the
	    // purchase is dropped with only a log line.
	    if(!currentSkus.containsKey(productID)) {
	    	Log.d(TAG, "Billing Not Ready");
	        return;
        }
        billingManager.startPurchaseFlow(currentSkus.get(productID));
    }

    //热更新后用新的updateUrl重新初始化引擎
    public void runGameAfterHotUpdate(String url){
   	 	// An empty loaderUrl with the new updateUrl makes getGameOptions pass the hot update
   	 	// address to the restarted engine.
   	 	loaderUrl = ""; 
        updateUrl = url;
   	 	
        HashMap<String, Object> options = getGameOptions();
        gameEngine.game_engine_set_options(options);
        // The interface is registered again before init, in the same order as onCreate.
        setInterfaces();
        gameEngine.game_engine_init(this);
        engineInited = true;
        setContentView(gameEngine.game_engine_get_view());
    }
    
    /**
     * 设定loaderUrl与updateUrl
     * index=1使用远程地址
     * index=2两者都为空
     * 其他值使用本地zip包
     */
    private void setLoaderUrl(int index){
    	switch (index) {
			case 1:
				loaderUrl = "http://www.example.com/" + EGRET_PUBLISH_ZIP;
				updateUrl = "http://www.example.com/";
				break;
			
			case 2:
				loaderUrl = "";
				updateUrl = "";
	    		break;
	    		
			default:
				loaderUrl = EGRET_PUBLISH_ZIP;
				updateUrl = "";
				break;
		}
    }
    private void setInterfaces(){
    	adMob = new AdMob(this, (FrameLayout)gameEngineView, gameEngine);
    	gameEngine.setRuntimeInterface("adAction", adMob);
    }
       
    /**
     * Reads the fields at call time, so setLoaderUrl or runGameAfterHotUpdate must set the URLs
     * first.
     */
    private HashMap<String, Object> getGameOptions(){
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("egret.runtime.egretRoot", egretRoot);
        options.put("egret.runtime.gameId", gameId);
        options.put("egret.runtime.loaderUrl", loaderUrl);
        options.put("egret.runtime.updateUrl", updateUrl);
        options.put("egret.runtime.publishZip", EGRET_PUBLISH_ZIP);
        return options;
    }

    @Override
    public void onPause() {
    	super.onPause();
    	if(engineInited)
    		gameEngine.game_engine_onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(engineInited)
        	gameEngine.game_engine_onResume();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_BACK :
    		// Returning true consumes the back key, so the engine is stopped but the activity is
    		// not finished by the default back handling.
    		if(engineInited)
    			gameEngine.game_engine_onStop();
    		return true;
    	default:
    		return super.onKeyDown(keyCode, event);
    	}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs the result; the request code is not checked and nothing is forwarded.
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	}

	@Override
    public void onDestroy() {
		super.onDestroy();
        Log.d(TAG, "Destroying helper.");
        // Null when products.json could not be read or parsed.
        if (billingManager != null)
        	billingManager.destroy();
        if(engineInited)
        	gameEngine.game_engine_onStop();
    }
	
    private interface IRuntimeInterface {
        void callback(String message);
    }    
}
