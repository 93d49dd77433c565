/*
 * Stand-in for the support library's android.support.v4.view.ViewCompat (not served by any
 * registry reachable here): hands on to the framework's View methods.
 */
package android.support.v4.view;

import android.view.View;

public final class ViewCompat {

    private ViewCompat() {
    }

    public static void setTransitionName(View view, String transitionName) {
        view.setTransitionName(transitionName);
    }
}
