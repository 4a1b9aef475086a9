/*
 * Base screen that keeps itself as mContext and, each time a layout is set, looks up the shared
 * toolbar views and makes the left one finish the activity.
 */
package com.tortelix.dicall.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortelix.dicall.R;

/**
 * After setContentView the shared toolbar's views are found; they stay null where a layout has no
 * toolbar.
 */
public class BaseSimpleActivity extends FragmentActivity {
    protected Context mContext;
    protected View toolbar_iv_left;
    protected ImageView toolbar_iv_right;
    protected TextView toolbar_title, toolbar_tv_right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout must be set first; calling findViewById before it would find nothing.
        super.setContentView(layoutResID);
        toolbar_iv_left = findViewById(R.id.toolbar_iv_left);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_iv_right = (ImageView) findViewById(R.id.toolbar_iv_right);
        toolbar_tv_right = (TextView) findViewById(R.id.toolbar_tv_right);
        // Subclasses that show the back arrow rely on this listener to close the screen.
        if (toolbar_iv_left != null) {
            toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
