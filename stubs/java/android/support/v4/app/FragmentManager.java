/*
 * Stand-in for the support library's android.support.v4.app.FragmentManager (not served by any
 * registry reachable here): wraps the framework's android.app.FragmentManager.
 */
package android.support.v4.app;

public class FragmentManager {

    private final android.app.FragmentManager mManager;

    FragmentManager(android.app.FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(mManager.beginTransaction());
    }
}
