/*
 * Stand-in for the support library's android.support.v4.widget.SwipeRefreshLayout (not served by
 * any registry reachable here): pulling its child down from the top asks for a refresh.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Holds one child. A downward drag that starts while the child cannot scroll up, and goes past
 * {@link #PULL_DP} dp, shows a progress spinner at the top and calls the listener once; the
 * spinner stays until setRefreshing(false).
 */
public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int PULL_DP = 48;

    private final ProgressBar mProgress;
    private final int mTouchSlop;
    private final float mPullDistance;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private boolean mDragging;
    private float mDownY;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = getResources().getDisplayMetrics().density;
        mPullDistance = PULL_DP * density;
        // A spinner on a white disc, raised so it draws over the child, which is added after it.
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(Color.WHITE);
        disc.setStroke(Math.max(1, Math.round(density)), Color.LTGRAY);
        int inset = Math.round(6 * density);
        mProgress = new ProgressBar(context);
        mProgress.setBackground(disc);
        mProgress.setPadding(inset, inset, inset, inset);
        mProgress.setTranslationZ(inset);
        mProgress.setVisibility(GONE);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = 2 * inset;
        addView(mProgress, params);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** Shows or hides the spinner; does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        mProgress.setVisibility(refreshing ? VISIBLE : GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        trackTouch(event);
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached when the child did not take the touch, or once the drag was intercepted.
        trackTouch(event);
        return event.getActionMasked() == MotionEvent.ACTION_DOWN ? canPull() : mDragging;
    }

    private void trackTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float pulled = event.getY() - mDownY;
                if (!mDragging && pulled > mTouchSlop && canPull()) {
                    mDragging = true;
                }
                // The refresh fires as soon as the pull passes the distance, while still dragging;
                // the real layout waits for the finger to lift.
                if (mDragging && pulled > mPullDistance && !mRefreshing) {
                    setRefreshing(true);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    mDragging = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
            default:
                break;
        }
    }

    private boolean canPull() {
        View child = getContentChild();
        return isEnabled() && !mRefreshing && (child == null || !child.canScrollVertically(-1));
    }

    private View getContentChild() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != mProgress) {
                return getChildAt(i);
            }
        }
        return null;
    }
}
