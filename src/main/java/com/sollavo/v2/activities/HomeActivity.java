package com.sollavo.v2.activities;

import android.os.Bundle;

import com.sollavo.core.models.PageModel;
import com.bralevio.v2.rc.R;

/**
 * The home page of the drawer.
 */
public class HomeActivity extends DrawerBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.HOME;
    }
}
