/*
 * Stand-in for the support library's android.support.v4.view.PagerAdapter (not served by any
 * registry reachable here): supplies the pages of a ViewPager.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    /** Adds the page's view to the container and returns the object that stands for the page. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /** The title a TabLayout shows for the page; none by default. */
    public CharSequence getPageTitle(int position) {
        return null;
    }
}
