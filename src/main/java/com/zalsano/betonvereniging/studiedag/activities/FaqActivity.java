package com.zalsano.betonvereniging.studiedag.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.FaqListFragment;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;

/**
 * The FAQ module (action type 30): the questions by category, each opening its answer.
 */
public class FaqActivity extends BaseActivity {

    private FaqListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(30, dbHelper);
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(title);
        fragment = new FaqListFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, fragment).commit();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        fragment.update();
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }
}
