/*
 * Stand-in for the support library's android.support.v4.app.FragmentTransaction (not served by
 * any registry reachable here): wraps the framework's android.app.FragmentTransaction.
 */
package android.support.v4.app;

public class FragmentTransaction {

    private final android.app.FragmentTransaction mTransaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        mTransaction = transaction;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        mTransaction.replace(containerViewId, fragment);
        return this;
    }

    /** Like the framework's: the change runs later on the main looper. */
    public int commitAllowingStateLoss() {
        return mTransaction.commitAllowingStateLoss();
    }
}
