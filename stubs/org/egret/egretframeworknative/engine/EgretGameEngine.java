// Stand-in for the Egret native engine, which is not rebuilt here: it runs and draws no game.
// It logs the options it is given, keeps and logs the runtime interfaces, shows the loading view in its
// one FrameLayout, and logs what the game is sent and each lifecycle call. callRuntimeInterface
// plays the game's part: it calls a registered interface as the game's script would.
package org.egret.egretframeworknative.engine;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class EgretGameEngine {
    private static final String TAG = "EgretGameEngine";

    public interface IRuntimeInterface {
        void callback(String message);
    }

    private final Map<String, IRuntimeInterface> interfaces = new HashMap<String, IRuntimeInterface>();
    private View loadingView;
    private FrameLayout view;

    public void game_engine_set_options(HashMap<String, Object> options) {
        for (Map.Entry<String, Object> option : options.entrySet()) {
            Log.i(TAG, "option " + option.getKey() + " = " + option.getValue());
        }
    }

    public void game_engine_set_loading_view(View loadingView) {
        this.loadingView = loadingView;
    }

    public void setRuntimeInterface(String name, IRuntimeInterface runtimeInterface) {
        interfaces.put(name, runtimeInterface);
        Log.i(TAG, "runtime interface " + name);
    }

    public void game_engine_init(Context context) {
        if (view == null) {
            view = new FrameLayout(context);
        }
        if (loadingView != null && loadingView.getParent() == null) {
            view.addView(loadingView);
        }
        Log.i(TAG, "init");
    }

    public View game_engine_get_view() {
        return view;
    }

    public void callExternalInterface(String name, String value) {
        Log.i(TAG, "to game " + name + ": " + value);
    }

    public void callRuntimeInterface(String name, String message) {
        interfaces.get(name).callback(message);
    }

    public void game_engine_onPause() {
        Log.i(TAG, "pause");
    }

    public void game_engine_onResume() {
        Log.i(TAG, "resume");
    }

    public void game_engine_onStop() {
        Log.i(TAG, "stop");
    }
}
