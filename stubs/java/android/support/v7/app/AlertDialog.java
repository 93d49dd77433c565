/*
 * Stand-in for the support library's android.support.v7.app.AlertDialog (not served by any
 * registry reachable here): its Builder is the framework's AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {

    /**
     * create() gives a framework dialog here, not this class.
     */
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
