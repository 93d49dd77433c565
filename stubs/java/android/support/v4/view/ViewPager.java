/*
 * Stand-in for the support library's android.support.v4.view.ViewPager (not served by any
 * registry reachable here): holds every page of its adapter and shows only the current one
 * (no swiping between pages).
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {

    /** Told when another page becomes the current one. */
    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    private final List<OnPageChangeListener> mListeners = new ArrayList<OnPageChangeListener>();
    private PagerAdapter mAdapter;
    private Object[] mPages = new Object[0];
    private int mCurrentItem;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Destroys the old adapter's pages and instantiates every page of the new one. */
    public void setAdapter(PagerAdapter adapter) {
        for (int i = 0; i < mPages.length; i++) {
            mAdapter.destroyItem(this, i, mPages[i]);
        }
        mAdapter = adapter;
        mPages = new Object[adapter != null ? adapter.getCount() : 0];
        // Every page is instantiated, unlike the real ViewPager, which keeps only the current page
        // and one page on each side.
        for (int i = 0; i < mPages.length; i++) {
            mPages[i] = adapter.instantiateItem(this, i);
        }
        mCurrentItem = Math.max(0, Math.min(mCurrentItem, mPages.length - 1));
        showCurrentPage();
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    /** Without an adapter the position is kept for the next setAdapter. */
    public void setCurrentItem(int item) {
        if (mAdapter == null) {
            mCurrentItem = Math.max(0, item);
            return;
        }
        item = Math.max(0, Math.min(item, mPages.length - 1));
        if (item == mCurrentItem) {
            return;
        }
        mCurrentItem = item;
        showCurrentPage();
        for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(mListeners)) {
            listener.onPageSelected(item);
        }
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    private void showCurrentPage() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean current = mPages.length > 0
                    && mAdapter.isViewFromObject(child, mPages[mCurrentItem]);
            child.setVisibility(current ? VISIBLE : GONE);
        }
    }
}
