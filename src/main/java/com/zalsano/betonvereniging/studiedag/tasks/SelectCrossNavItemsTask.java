/*
 * Builds the navigation drawer tree in the background from the localized hamburger-menu
 * content-list rows, inserting divider nodes between entries. The settings and user-profile module
 * rows are kept out of the tree; instead they set flags and image ids that onPostExecute uses to
 * show or hide the separate settings, profile and log-out views. Those fields are written in
 * doInBackground and read in onPostExecute, so they must be reset on each run. Clicking a category
 * collapses its open siblings, accordion style. Clicking a non-divider leaf closes the drawer and
 * opens the item's module, content page or web page.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.BaseActivity;
import com.zalsano.betonvereniging.studiedag.activities.ContentPageActivity;
import com.zalsano.betonvereniging.studiedag.activities.WebViewActivity;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.holders.TreeItemHolder;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentListModel;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;
import com.zalsano.betonvereniging.studiedag.widgets.treeview.TreeNode;
import com.zalsano.betonvereniging.studiedag.widgets.treeview.TreeView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SelectCrossNavItemsTask extends AsyncTaskCompat<Void, Void, TreeView> {
    public static final String EXTRA_TYPES = "contentTypes";

    /**
     * These references are held weakly. onPostExecute and the click listener skip their view work
     * once the referent is gone.
     */
    private WeakReference<FrameLayout> vListReference;
    private WeakReference<DrawerLayout> vDrawLayoutReference;
    private Context mContext;
    private View userProfile, settings, logOut;
    private int currentUserId;

    private int defaultIconId;
    private boolean logOutVisible;

    private int userProfileImageId;
    private int settingsImageId;
    private boolean userProfileVisible;
    private boolean settingsVisible;
    private int actionBarColor;

    public SelectCrossNavItemsTask(Context context, FrameLayout vList, LinearLayout vLeftDrawer, View usrProfile, View stgs, View lgOut, int actionBarColor) {
        this.vListReference = new WeakReference<>(vList);
        // A drawer is captured only when the left drawer's direct parent is a DrawerLayout;
        // otherwise the reference is empty and clicks do not try to close it.
        this.vDrawLayoutReference = vLeftDrawer.getParent() instanceof DrawerLayout ?
                new WeakReference<>((DrawerLayout) vLeftDrawer.getParent()) :
                new WeakReference<DrawerLayout>(null);
        this.mContext = context;
        this.userProfile = usrProfile;
        this.settings = stgs;
        this.logOut = lgOut;
        this.actionBarColor = actionBarColor;
    }

    @Override
    protected TreeView doInBackground(Void... params) {
        TreeNode root = TreeNode.root();

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);
        try {
            // Rows whose image equals this default id are later shown with no icon.
            defaultIconId = ConfigUnits.getInt(dbHelper, "imagesDefaultContentListId");

            // Cleared before the walk so that only rows found in this run turn the views on.
            userProfileVisible = settingsVisible = logOutVisible = false;

            currentUserId = NetworkingUtils.getCurrentUserId();
            // The recursive walk starts at parent id -1, which is passed to the query as the top
            // level.
            getCategoryItems(-1, root, dbHelper, actionBarColor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(dbHelper != null) OpenHelperManager.releaseHelper();
        }
        // The tree is built even if the query failed, in which case the drawer list is empty.
        final TreeView treeView = new TreeView(mContext, root);
        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        treeView.setDefaultViewHolder(TreeItemHolder.class);
        treeView.setDefaultNodeClickListener(new TreeNode.TreeNodeClickListener() {
            @Override
            public void onClick(TreeNode node, Object value) {
                if (!node.getChildren().isEmpty()) {
                    // Siblings are the root's children for the root node, and otherwise the
                    // children of the clicked node's parent.
                    List<TreeNode> nodes = (node.isRoot()) ? node.getRoot().getChildren() : node.getParent().getChildren();
                    for (TreeNode item : nodes) {
                        if (item != node && item.isExpanded()) treeView.collapseNode(item, true);
                    }
                    return; //categories only expand; other open siblings are collapsed
                }

                final TreeItemHolder.TreeItem item = (TreeItemHolder.TreeItem) value;
                // Divider rows, both real and inserted, do nothing when clicked. A category with
                // no children arrives here as a leaf, closes the drawer and matches no branch in
                // startItem.
                if (item.contentType != ContentListModel.ContentType.DIVIDER.get()) {
                    DrawerLayout drl = vDrawLayoutReference.get();
                    if (drl != null) drl.closeDrawers();
                    startItem(item.content, item.title, item.contentType);
                }
            }
        });

        return treeView;
    }

    @Override
    protected void onPostExecute(TreeView treeView) {
        FrameLayout vList = this.vListReference.get();
        if (vList != null) {
            vList.removeAllViews();
            vList.addView(treeView.getView());
        }
        this.settings.setVisibility(settingsVisible ? View.VISIBLE : View.GONE);
        this.userProfile.setVisibility(userProfileVisible ? View.VISIBLE : View.GONE);
        // Log-out shows only when the profile module exists and a user is logged in (an id other
        // than -1).
        this.logOut.setVisibility(logOutVisible && userProfileVisible && currentUserId != -1 ? View.VISIBLE : View.GONE);

        // An image id of 0 means no module row set one. The casts require the settings and profile
        // views to be ImageViews.
        if (settingsImageId > 0) AsyncImageLoader.displayImage((ImageView) settings, settingsImageId);
        if (userProfileImageId > 0) AsyncImageLoader.displayImage((ImageView) userProfile, userProfileImageId);
    }


    /**
     * Works only from a BaseActivity. The content string means a module action type for modules, a
     * page id for content pages and a URL for web containers, so the first two must be numeric.
     */
    private void startItem(String content, String title, int contentType) {
        if(!(this.mContext instanceof BaseActivity)) return;

        if (contentType == ContentListModel.ContentType.MODULE.get())
            ActivityUnits.goToModuleByActionType(Integer.parseInt(content), mContext, title, null);
        else if (contentType == ContentListModel.ContentType.CONTENT_PAGE.get())
            ((BaseActivity)this.mContext).startActivityForResult(new Intent(mContext, ContentPageActivity.class).putExtra("id", Integer.valueOf(content)).putExtra("title", title), 0);
        else if (contentType == ContentListModel.ContentType.WEB_CONTAINER.get()) {
            if (!TextUtils.isEmpty(content)) {
                try {
                    ((BaseActivity)this.mContext).startActivityForResult(new Intent(mContext, WebViewActivity.class).putExtra("url", content).putExtra("title", title), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else CancelableSnackBar.make(null, mContext, R.string.nothing_to_show, -1).show();
        }
    }

    /**
     * Reads the rows under parentId and turns them into nodes, recursing into each category with
     * its own id. The nodes are collected and attached to the parent in one call after the cursor
     * is closed.
     */
    private void getCategoryItems(int parentId, TreeNode root, SQLiteDataHelper dbHelper, int actionBarColor) {
        ArrayList<TreeNode> toAdd = new ArrayList<>();

        Cursor c = null;
        try {
            c = dbHelper.getPreparedQueries().hamburgerMenuContentListItems(Global.currentLanguage, parentId, "Contentlist._id", "content", "image", "localized_title", "content_type");
            if (c.moveToFirst()) {
                int id, imageId, contentType, badgeNumber;
                String title, content;
                // Prevents an inserted divider from being added right after a real divider row.
                boolean wasLastItemOfTypeDividerDummy = false;

                do {
                    id = c.getInt(c.getColumnIndex("_id"));
                    content = c.getString(c.getColumnIndex("content"));
                    title = c.getString(c.getColumnIndex("localized_title"));
                    imageId = c.getInt(c.getColumnIndex("image"));
                    badgeNumber = 0;

                    contentType = c.getInt(c.getColumnIndex("content_type"));

                    if (contentType == ContentListModel.ContentType.MODULE.get()) {
                        final int actionType = Integer.parseInt(content);

                        //settings module
                        if (actionType == 50) {
                            // Settings rows are kept out of the tree. In a do-while loop, continue
                            // still evaluates moveToNext, so the cursor advances.
                            settingsVisible = true;
                            settingsImageId = imageId;
                            continue;
                        //user profile module
                        } else if (actionType == 64) {
                            // Log-out shows beside the user profile entry.
                            userProfileVisible = logOutVisible = true;
                            // Profile rows are skipped in the same way and also enable log-out.
                            // Skipped rows leave the divider tracking unchanged.
                            userProfileImageId = imageId;
                            continue;
                        }
                        // Only module rows get a badge; every other type keeps 0.
                        badgeNumber = LFUtils.getBadgeCount(actionType, dbHelper);
                    }

                    // A divider is inserted before each non-divider row unless the previous row
                    // was a divider. For example, rows A, DIVIDER, B give [divider, A, DIVIDER,
                    // B].
                    if (contentType != ContentListModel.ContentType.DIVIDER.get() && !wasLastItemOfTypeDividerDummy) {
                        TreeNode itemDummy = new TreeNode(
                                new TreeItemHolder.TreeItem(0, null, 0, null,
                                        ContentListModel.ContentType.DIVIDER.get(), true, actionBarColor));
                        toAdd.add(itemDummy);
                    }

                    //the default image is shown as no icon
                    TreeNode item = new TreeNode(
                            new TreeItemHolder.TreeItem(defaultIconId != imageId ? imageId : 0, title, badgeNumber, content, contentType, false, actionBarColor));

                    // Children are built before the item is added, so a whole category subtree is
                    // complete when it is attached.
                    if (contentType == ContentListModel.ContentType.CATEGORY.get())
                        getCategoryItems(id, item, dbHelper, actionBarColor);

                    toAdd.add(item);
                    wasLastItemOfTypeDividerDummy = contentType == ContentListModel.ContentType.DIVIDER.get();
                } while (c.moveToNext());
            }
        } finally {
            // Closed here even when reading a row throws, before the exception propagates to
            // doInBackground.
            if(c != null && !c.isClosed()) c.close();
        }
        // A category with no rows gets no children, so the click listener treats it as a leaf.
        if(!toAdd.isEmpty()) root.addChildren(toAdd);
    }
}
