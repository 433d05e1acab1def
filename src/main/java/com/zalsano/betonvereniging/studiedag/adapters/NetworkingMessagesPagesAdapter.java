package com.zalsano.betonvereniging.studiedag.adapters;

import android.support.v4.app.FragmentManager;

import com.zalsano.betonvereniging.studiedag.fragments.BaseFragment;

import java.util.List;

/**
 * Tab pages of lists under titles, as FragmentPageAdapter pages them: page i shows fragments[i]
 * under pageTitles[i].
 */
public class NetworkingMessagesPagesAdapter extends FragmentPageAdapter {

    public NetworkingMessagesPagesAdapter(FragmentManager fm, List<? extends BaseFragment> fragments, List<String> pageTitles) {
        super(fm, fragments, pageTitles);
    }
}
