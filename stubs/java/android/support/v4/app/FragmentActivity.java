/*
 * Stand-in for the support library's android.support.v4.app.FragmentActivity (not served by any
 * registry reachable here): an Activity whose support fragment manager wraps the framework's.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    private FragmentManager mSupportFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (mSupportFragmentManager == null) {
            mSupportFragmentManager = new FragmentManager(getFragmentManager());
        }
        return mSupportFragmentManager;
    }
}
