/*
 * A FrameLayout that inflates R.layout.loading_view into itself when it is built, so that layout's
 * views become its children.
 */
package org.egret.java.rabbitkindergarten;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.galdemex.apps.mydonutsshop.R;

//引擎在遊戲開始前顯示的Loading畫面
public class GameLoadingView extends FrameLayout {
    public GameLoadingView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.loading_view, this);
    }
}
