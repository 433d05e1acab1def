/*
 * Builds Android views for a TreeNode tree and keeps them in step with each node's open state.
 * getView starts a fresh build: a ScrollView holds the root's container, and addNode recursively
 * gives each node a new view holder, a row view and a child container, recording holder and
 * container per node in two maps. A tap on a row calls expandNode or collapseNode, which look the
 * node's container and holder up in those maps to show or hide the children and call toggle.
 * getView throws a RuntimeException when the root has children and no view holder class has been
 * set.
 */
package com.zalsano.betonvereniging.studiedag.widgets.treeview;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a tree of TreeNodes as rows under each other in a scrolling view, each node's children
 * below it in a container of the default container style, open or closed. The rows come from the
 * default view holder class (made with its Context constructor). A tap on a node with children
 * opens or closes it; the default click listener then hears of every tap.
 */
public class TreeView {

    private Context context;
    private TreeNode root;
    private int containerStyle;
    private Class<? extends TreeNode.BaseNodeViewHolder> viewHolderClass;
    private boolean animation;
    private TreeNode.TreeNodeClickListener nodeClickListener;

    /**
     * Filled by addNode and read by expandNode and collapseNode to call toggle. Keys are TreeNode
     * instances compared by identity, since TreeNode does not override equals or hashCode.
     */
    private final Map<TreeNode, TreeNode.BaseNodeViewHolder> holders = new HashMap<>();
    /**
     * Holds an entry for every built node, leaves included (an empty container), plus the root's
     * top-level container.
     */
    private final Map<TreeNode, ViewGroup> childContainers = new HashMap<>();

    public TreeView(Context context, TreeNode root) {
        this.context = context;
        this.root = root;
    }

    public void setDefaultContainerStyle(int style) {
        this.containerStyle = style;
    }

    public void setDefaultViewHolder(Class<? extends TreeNode.BaseNodeViewHolder> viewHolderClass) {
        this.viewHolderClass = viewHolderClass;
    }

    /**
     * With animation, children fade in and out as their node opens and closes.
     */
    public void setDefaultAnimation(boolean animation) {
        this.animation = animation;
    }

    public void setDefaultNodeClickListener(TreeNode.TreeNodeClickListener nodeClickListener) {
        this.nodeClickListener = nodeClickListener;
    }

    /**
     * The view of the whole tree, built anew on each call.
     */
    public View getView() {
        // Both maps are emptied so they refer only to the views of this build.
        holders.clear();
        childContainers.clear();
        ScrollView scrollView = new ScrollView(context);
        LinearLayout rootContainer = newContainer();
        scrollView.addView(rootContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With the root recorded, collapseNode(root, ...) hides the whole top level.
        childContainers.put(root, rootContainer);
        for (TreeNode child : root.getChildren()) {
            addNode(rootContainer, child);
        }
        return scrollView;
    }

    /**
     * A vertical container with the padding of the container style.
     */
    private LinearLayout newContainer() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // A style of 0 means no style, and the padding stays 0.
        if (containerStyle != 0) {
            // The indices 0 to 3 read below follow this array's order: left, top, right, bottom.
            // An attribute the style lacks gives 0.
            TypedArray a = context.obtainStyledAttributes(containerStyle, new int[]{
                    android.R.attr.paddingLeft, android.R.attr.paddingTop, android.R.attr.paddingRight, android.R.attr.paddingBottom});
            try {
                container.setPadding(a.getDimensionPixelSize(0, 0), a.getDimensionPixelSize(1, 0),
                        a.getDimensionPixelSize(2, 0), a.getDimensionPixelSize(3, 0));
            } finally {
                // This sits in finally so the TypedArray is recycled even when reading a dimension
                // throws.
                a.recycle();
            }
        }
        return container;
    }

    @SuppressWarnings("unchecked")
    private void addNode(ViewGroup parentContainer, final TreeNode node) {
        TreeNode.BaseNodeViewHolder holder;
        try {
            // Each node gets its own holder instance. The class needs a public constructor taking
            // exactly a Context; any failure, including a null class, is rethrown as a
            // RuntimeException naming the class.
            holder = viewHolderClass.getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            throw new RuntimeException("Could not make the view holder " + viewHolderClass, e);
        }
        holders.put(node, holder);

        LinearLayout nodeLayout = new LinearLayout(context);
        nodeLayout.setOrientation(LinearLayout.VERTICAL);
        View nodeView = holder.createNodeView(node, node.getValue());
        nodeLayout.addView(nodeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout children = newContainer();
        // The starting visibility comes from the node's flag, so a rebuilt view keeps the open and
        // closed states left by earlier taps.
        children.setVisibility(node.isExpanded() ? View.VISIBLE : View.GONE);
        nodeLayout.addView(children, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        childContainers.put(node, children);
        for (TreeNode child : node.getChildren()) {
            addNode(children, child);
        }
        // toggle runs after the subtree is built, so the holder shows the same state as the
        // container.
        holder.toggle(node.isExpanded());

        nodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on a leaf only reaches the listener. On a node with children the listener
                // hears of the tap after the node has opened or closed, so isExpanded already
                // gives the new state.
                if (!node.isLeaf()) {
                    if (node.isExpanded()) {
                        // Only this node closes; open descendants keep their flag and show again
                        // as they were when it reopens.
                        collapseNode(node, false);
                    } else {
                        expandNode(node);
                    }
                }
                if (nodeClickListener != null) {
                    nodeClickListener.onClick(node, node.getValue());
                }
            }
        });
        parentContainer.addView(nodeLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void expandNode(TreeNode node) {
        node.setExpanded(true);
        ViewGroup children = childContainers.get(node);
        // This is null when the node was not part of the latest getView build; only the flag and
        // holder then change.
        if (children != null) {
            children.setVisibility(View.VISIBLE);
            if (animation) {
                // The alpha is set to 0 first so the fade always runs from transparent to opaque
                // over 200 ms.
                children.setAlpha(0f);
                children.animate().alpha(1f).setDuration(200).start();
            }
        }
        TreeNode.BaseNodeViewHolder holder = holders.get(node);
        if (holder != null) {
            holder.toggle(true);
        }
    }

    /**
     * Closes the node and, with includeSubnodes, every open node below it.
     */
    public void collapseNode(TreeNode node, boolean includeSubnodes) {
        node.setExpanded(false);
        final ViewGroup children = childContainers.get(node);
        if (children != null) {
            // Cancelling a running fade and restoring alpha 1 means the container is fully opaque
            // the next time it opens, also when animation has since been turned off.
            children.animate().cancel();
            children.setAlpha(1f);
            children.setVisibility(View.GONE);
        }
        TreeNode.BaseNodeViewHolder holder = holders.get(node);
        if (holder != null) {
            holder.toggle(false);
        }
        if (includeSubnodes) {
            for (TreeNode child : node.getChildren()) {
                // Leaves are skipped since they have no children to hide; every non-leaf below is
                // closed, whether or not it was open.
                if (!child.isLeaf()) {
                    collapseNode(child, true);
                }
            }
        }
    }
}
