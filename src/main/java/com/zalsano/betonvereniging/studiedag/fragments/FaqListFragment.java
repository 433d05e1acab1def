/*
 * Builds an FAQ tree from the database, with categories at the top and question cards under them
 * whose single child is the answer text. A divider node comes before every card. update() fills a
 * root node through recursive getCategoryItems calls while holding one database helper, then wraps
 * it in a TreeView that keeps only one sibling expanded and swaps it into the container. When only
 * one category exists, its questions go straight under the root.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.holders.FaqItemHolder;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.widgets.treeview.TreeNode;
import com.zalsano.betonvereniging.studiedag.widgets.treeview.TreeView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

public class FaqListFragment extends BaseFragment {
    private View view;
    private TextView nothingToShow;
    private FrameLayout treeContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.faq_list_fragment, container, false);
        nothingToShow = (TextView) view.findViewById(R.id.no_items);
        treeContainer = (FrameLayout) view.findViewById(R.id.faq);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewUtils.setUpKeyBoardHider(view, getActivity());
        update();
    }

    /**
     * Skipped while activity is null. A query exception is printed and the tree built so far is
     * still shown.
     */
    public void update() {
        if (activity != null) {
            final TreeNode root = TreeNode.root();
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
            try {
				// -1 asks for the top level, meaning the categories.
				getCategoryItems(-1, root, dbHelper, activity.getActionBarBgColor());
                treeContainer.setBackgroundColor(activity.getActionBarBgColor());
			} catch(Exception e) {
				e.printStackTrace();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }

            final TreeView treeView = new TreeView(getActivity(), root);
            treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
            treeView.setDefaultViewHolder(FaqItemHolder.class);
            treeView.setDefaultAnimation(true);
			treeView.setDefaultNodeClickListener(new TreeNode.TreeNodeClickListener() {
				@Override
				public void onClick(TreeNode node, Object value) {
					// Nodes without children, such as answers, change nothing; otherwise every
					// other expanded sibling is collapsed, giving accordion behaviour.
					if (!node.getChildren().isEmpty()) {
                        List<TreeNode> children = node.isRoot() ? node.getRoot().getChildren() : node.getParent().getChildren();
						for(TreeNode treeNode : children) {
							if (treeNode != node && treeNode.isExpanded()) {
								treeView.collapseNode(treeNode, true);
							}
						}
					}
				}
			});

            if (treeContainer != null) {
                treeContainer.removeAllViews();
                treeContainer.addView(treeView.getView());
            }
        }
    }

    /**
     * Collects nodes in a list and attaches them only after the loop, so parentNode gets no
     * children when the query is empty. Recursion goes one level deep: categories, then their FAQ
     * entries.
     */
    private void getCategoryItems(int categoryId, TreeNode parentNode, SQLiteDataHelper dbHelper, int actionBarColor) {
        ArrayList<TreeNode> treeNodes = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (categoryId == -1) {
                cursor = dbHelper.getPreparedQueries().categoriesInFaq(Global.currentLanguage, new String[]{"localizedCategoryTitle"});
            } else {
                cursor = dbHelper.getPreparedQueries().faqByCategory(Global.currentLanguage, categoryId, "_id", "localizedSectionDescription", "is_open");
            }

            if (cursor.moveToFirst()) {
                // A single category is flattened. With one category holding three questions, the
                // three cards and their dividers go directly under parentNode with no category
                // card.
                if (categoryId == -1 && cursor.getCount() == 1) {
                    getCategoryItems(cursor.getInt(cursor.getColumnIndex("C._id")), parentNode, dbHelper, actionBarColor);
                } else {
                    do {
                        String title = categoryId == -1 ? cursor.getString(cursor.getColumnIndex("localizedCategoryTitle")) :
                                cursor.getString(cursor.getColumnIndex("item_title"));
                        // The divider has a null title and comes before each card, including the
                        // first.
                        TreeNode divider = new TreeNode(new FaqItemHolder.Item(null, true, actionBarColor));
                        treeNodes.add(divider);
                        TreeNode card = new TreeNode(new FaqItemHolder.Item(title, false, actionBarColor));

                        if (categoryId != -1) {
                            // The answer node uses colour -1 rather than the action bar colour.
                            TreeNode text = new TreeNode(new FaqItemHolder.Item(cursor.getString(cursor.getColumnIndex("localizedSectionDescription")), false, -1));
                            card.addChild(text);
                        }

                        // Each category card is filled by a recursive call that adds its question
                        // cards as children.
                        if (categoryId == -1) {
                            int id = cursor.getInt(cursor.getColumnIndex("C._id"));
                            getCategoryItems(id, card, dbHelper, actionBarColor);
                        }
                        treeNodes.add(card);
                    } while (cursor.moveToNext());
                }

                // Recursive calls also set these, but the top-level call sets them last, after its
                // recursion returns, so the category query decides the final state.
                nothingToShow.setVisibility(View.GONE);
                treeContainer.setVisibility(View.VISIBLE);
            } else {
                nothingToShow.setVisibility(View.VISIBLE);
                treeContainer.setVisibility(View.GONE);
            }
        } finally {
            // The cursor is closed here even when a recursive call throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        if (!treeNodes.isEmpty()) {
            parentNode.addChildren(treeNodes);
        }
    }
}
