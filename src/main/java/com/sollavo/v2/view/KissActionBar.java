package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toolbar;

/**
 * The screens' toolbar; PlayerBaseActivity makes it the action bar.
 */
public class KissActionBar extends Toolbar {

    public KissActionBar(Context context) {
        super(context);
    }

    /**
     * The constructor layout inflation calls.
     */
    public KissActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
