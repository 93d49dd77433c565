/*
 * Stand-in for the support library's android.support.v4.app.Fragment (not served by any registry
 * reachable here): the framework's android.app.Fragment.
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
