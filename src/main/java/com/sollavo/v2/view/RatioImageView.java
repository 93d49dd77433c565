/*
 * Sizes itself only in onMeasure; setImageRatio stores the ratio and asks for a new layout.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image whose height follows its width: width / ratio, 16:9 until set.
 */
public class RatioImageView extends ImageView {

    private float mRatio = 16 / 9f;

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageRatio(float ratio) {
        mRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored: width 320 at 16/9 gives 180, with any fraction truncated.
        setMeasuredDimension(width, (int) (width / mRatio));
    }
}
