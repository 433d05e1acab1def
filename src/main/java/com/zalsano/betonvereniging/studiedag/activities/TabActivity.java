/*
 * Abstract activity that shows a row of tab indicator views above a fragment container, and
 * switches between the fragments that belong to them. addTab attaches each tab's indicator to the
 * row and adds its fragment hidden. Selecting a tab, whether by click, by the first addTab or by
 * selectTabManually, goes through selectTabByItsIndicator: it hides every fragment and then shows
 * the chosen one. Tabs are looked up in a map keyed by indicator view, and each indicator's
 * position is stored as a view tag. onCreate must run before addTab, and each FragmentTab needs
 * both its indicator and its fragment set before it is added.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.fragments.BaseFragment;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;

import java.util.HashMap;

public abstract class TabActivity extends BaseActivity {

    protected static final String TAG = "TabActivity";
    private FragmentManager mManager;
    /**
     * Keyed by the indicator view that was passed to addTab; getTabByPosition gets from a position
     * back to a tab through the container's children.
     */
    private HashMap<View, FragmentTab> tabs;
    /**
     * Incremented once per addTab call, after the tab is registered.
     */
    private int tabsCount;
    private LayoutInflater inflater;
    private LinearLayout tabsContainer;
    /**
     * A single instance is shared by every indicator that addTab attaches.
     */
    private LinearLayout.LayoutParams cachedLinearParams;
    // current selected tab
    private FragmentTab currentTab;
    /**
     * Read from the indicator's tab_position tag each time a selection is attempted.
     */
    private int currentTabPosition = 0;

    public FragmentTab getCurrentTab() {
        return currentTab;
    }

    @Override
    public int getContentViewId() {
        return R.layout.tab_activty;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mManager = getSupportFragmentManager();
        tabs = new HashMap<View, FragmentTab>(3);
        inflater = LayoutInflater.from(this);
        tabsContainer = (LinearLayout) findViewById(R.id.tabs_container);
        // cache linear params for more performance
        cachedLinearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Each indicator gets the same weight of 1, so all indicators get an equal share of the
        // row.
        cachedLinearParams.weight = 1;

    }

    protected int getTabsCount() {
        return tabsCount;
    }

    protected int getCurrentTabPosition() {
        return currentTabPosition;
    }

    public interface OnTabSelectedListener {
        boolean onTabSelected();
    }

    public interface OnTabClickListener {
        void onTabClick(int position);
    }

    /**
     * Pairs a fragment with its indicator view, an enabled flag and optional listeners. Its
     * enabled state is mirrored onto the indicator view.
     */
    public class FragmentTab {
        private boolean enabled = true;
        private BaseFragment fr;
        private View indicator;
        private OnTabSelectedListener onSelectTabListener;
        private OnTabClickListener onTabClickListener;
        private String tabTitle;

        public String getTabTitle() {
            return tabTitle;
        }

        public void setTabTitle(String tabTitle) {
            this.tabTitle = tabTitle;
        }

        public BaseFragment getFr() {
            return fr;
        }

        public void setFragment(BaseFragment fr) {
            this.fr = fr;
        }

        public View getIndicator() {
            return indicator;
        }

        /**
         * Applies the stored enabled flag to the new indicator, so calling setEnabled before or
         * after this ends in the same view state.
         */
        public void setTabIndicator(View tab) {
            this.indicator = tab;
            if (indicator != null) {
                indicator.setEnabled(enabled);
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            if (indicator != null) {
                indicator.setEnabled(enabled);
            }
            this.enabled = enabled;
        }

        public void setOnSelectTabListener(OnTabSelectedListener onSelectTabListener) {
            this.onSelectTabListener = onSelectTabListener;
        }

        private OnTabSelectedListener getOnSelectTabListener() {
            return onSelectTabListener;
        }

        public void setOnTabClickListener(OnTabClickListener listener) {
            onTabClickListener = listener;
        }

        public OnTabClickListener getOnTabClickListener() {
            return onTabClickListener;
        }
    }

    /**
     * Registers the tab, attaches its indicator and adds its fragment hidden. It throws if the
     * indicator or the fragment is null.
     */
    public void addTab(FragmentTab tab) {
        View tabBTN = tab.getIndicator();
        // The position is the map size before the insert, so the first tab gets 0, the second 1,
        // and so on, matching its child index in tabsContainer.
        tabBTN.setTag(R.id.tab_position, tabs.size());
        tabs.put(tabBTN, tab);
        tabBTN.setOnClickListener(tabClickListener);
        tabBTN.setLayoutParams(cachedLinearParams);
        tabsContainer.addView(tabBTN);
        Log.d(TAG, "---> addTab(): " + tab.hashCode());
        // The fragment is added hidden, so only selectTabByItsIndicator ever makes one visible.
        mManager.beginTransaction()
                .add(R.id.fragment_container, tab.getFr())
                .hide(tab.getFr())
                .commit();
        // The first tab added is selected at once. From the second tab on, the tab bar's parent is
        // made visible.
        if (tabs.size() == 1) {
            tab.setEnabled(true);
            selectTabByItsIndicator(tab.getIndicator());
        } else if (tabs.size() > 0) {
            ((View) tabsContainer.getParent()).setVisibility(View.VISIBLE);
        }
        tabsCount++;
    }

    public void hideTabs() {
        ((View) tabsContainer.getParent()).setVisibility(View.GONE);
    }

    public void showTabs() {
        ((View) tabsContainer.getParent()).setVisibility(View.VISIBLE);
    }

    /**
     * Moves the selection away from a current tab that has been disabled. It needs a current tab,
     * so at least one tab must have been added. With one tab, that tab is simply re-enabled. With
     * more tabs, the first enabled tab is selected, or, if none is enabled, position 0 is enabled
     * and selected.
     */
    protected void updateTabsSelection() {
        if (!currentTab.isEnabled()) {
            if (tabs.size() == 1) {
                getTabByPosition(0).setEnabled(true);
            } else if (tabs.size() > 1) {
                boolean hasSelected = false;
                // Iteration follows HashMap order, which is not tab position order.
                for (TabActivity.FragmentTab tab : tabs.values()) {
                    if (tab.isEnabled()) {
                        selectTabByItsIndicator(tab.getIndicator());
                        hasSelected = true;
                        break;
                    }
                }
                if (!hasSelected) {
                    TabActivity.FragmentTab tab = getTabByPosition(0);
                    tab.setEnabled(true);
                    selectTabByItsIndicator(tab.getIndicator());
                    return;
                }
            }
        }
    }

    /**
     * Selects the given tab programmatically if it belongs to this activity.
     *
     * @param tabToSelect Tab to select
     */
    protected void selectTabManually(FragmentTab tabToSelect) {
        Log.d(TAG, "---> selectTabManually() - " + tabToSelect.hashCode());
        if (tabs.containsKey(tabToSelect.getIndicator())) {
            selectTabByItsIndicator(tabToSelect.getIndicator());
        }
    }

    /**
     * Returns null when no child exists at the position, for example when the position is out of
     * range.
     */
    protected FragmentTab getTabByPosition(int position) {
        View indicator = tabsContainer.getChildAt(position);
        FragmentTab result = null;
        if (indicator != null) {
            result = tabs.get(indicator);
        }
        // Falls back to the wrapper's first child in case the registered indicator sits inside a
        // ViewGroup in the container.
        if (result == null && indicator != null && indicator instanceof ViewGroup) {
            indicator = ((ViewGroup) indicator).getChildAt(0);
            result = tabs.get(indicator);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // The visible fragment gets the first chance to handle Back. This requires a selected tab.
        if (!currentTab.getFr().consumeBackEvent()) {
            super.onBackPressed();
        }
    }

    /**
     * Uses one transaction per tab, and calls onInvisible on every fragment, including ones that
     * were already hidden.
     */
    private void unSelectAllTabs() {
        for (FragmentTab t : tabs.values()) {
            t.getIndicator().setSelected(false);
            t.getFr().onInvisible();
            mManager.beginTransaction()
                    .hide(t.getFr())
                    .commit();
        }
    }

    protected View initTabIndicator(StateListDrawable image) {
        // Inflated with attachToRoot false so the view gets the container's layout params type.
        // addTab does the actual attaching.
        View v = inflater.inflate(R.layout.tab_indicator, tabsContainer, false);
        ((ImageView) v.findViewById(R.id.tab_image)).setImageDrawable(image);
        return v;
    }

    protected View createTabIndicator(StateListDrawable image, String string, ColorStateList colors) {
        View v = initTabIndicator(image);
        TextView textView = (TextView) v.findViewById(R.id.tab_text);
        textView.setText(string);
        textView.setTextColor(colors);
        return v;
    }

    /**
     * Hook for subclasses. The click listener calls it after every indicator click, even when the
     * selection was vetoed or the tab was already current.
     */
    protected void newTabWasSelectedByUser() {
    }

    /**
     * Expects an indicator registered through addTab. For an unknown view, the tag or map lookup
     * fails with an exception.
     */
    private void selectTabByItsIndicator(View tabIndicator) {
        FragmentTab tempTab = tabs.get(tabIndicator);
        // The position is recorded before the listener is consulted, so it changes even when the
        // selection is vetoed.
        currentTabPosition = (Integer) tabIndicator.getTag(R.id.tab_position);
        Log.d(TAG, "---> tabClickListener.onClick() for tab: " + tempTab.hashCode());
        // A select listener that returns true vetoes the switch: the fragments and currentTab stay
        // as they were.
        if (tempTab.getOnSelectTabListener() == null
                || !tempTab.getOnSelectTabListener().onTabSelected()) {
            ViewUtils.hideSoftKeyboard(this);
            // Re-selecting the current tab only refreshes its fragment, with no hide and show.
            if (currentTab == tempTab) {
                currentTab.getFr().refreshState();
            } else {
                currentTab = tempTab;
                unSelectAllTabs();
                currentTab.getIndicator().setSelected(true);
                mManager.beginTransaction()
                        .show(currentTab.getFr())
                        .commit();
                currentTab.getFr().onVisible();
            }
        }
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            selectTabByItsIndicator(v);
            // This hook and the per-tab click listener run regardless of whether the selection
            // went through.
            newTabWasSelectedByUser();
            FragmentTab tempTab = tabs.get(v);
            if (tempTab != null && tempTab.getOnTabClickListener() != null) {
                tempTab.getOnTabClickListener().onTabClick((Integer) v.getTag(R.id.tab_position));
            }
        }
    };
}
