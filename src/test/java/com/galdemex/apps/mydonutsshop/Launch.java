/*
 * Runs MainActivity under Robolectric through its full setup, prints the window's view tree, then
 * pauses, stops and destroys it, so the run shows every class on screen.
 */
package com.galdemex.apps.mydonutsshop;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The start: does the host's part, launching MainActivity as a phone's launcher would. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        // Set before setup so that log lines written during the launch are printed as well.
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("The screen holds:");
        print(controller.get().getWindow().getDecorView(), "  ");
        controller.pause().stop().destroy();
    }

    /**
     * Depth first: each view prints before its children, two more spaces per level.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
