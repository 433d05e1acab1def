package com.zalsano.betonvereniging.studiedag.widgets.treeview;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * One node of a TreeView: a value, its children and whether it is open. The root, made by root(),
 * is not shown; its children are the top level (level 1).
 */
public class TreeNode {

    /**
     * Told of a tap on a node, after the node has opened or closed.
     */
    public interface TreeNodeClickListener {
        void onClick(TreeNode node, Object value);
    }

    /**
     * Builds the row of a node from its value, and shows whether the node is open.
     */
    public static abstract class BaseNodeViewHolder<E> {
        protected Context context;

        public BaseNodeViewHolder(Context context) {
            this.context = context;
        }

        public abstract View createNodeView(TreeNode node, E value);

        /**
         * Called when the node opens (true) or closes (false).
         */
        public void toggle(boolean active) {
        }
    }

    private Object value;
    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<>();
    private boolean expanded;

    public TreeNode(Object value) {
        this.value = value;
    }

    public static TreeNode root() {
        return new TreeNode(null);
    }

    public TreeNode addChild(TreeNode child) {
        child.parent = this;
        children.add(child);
        return this;
    }

    public TreeNode addChildren(Collection<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            addChild(node);
        }
        return this;
    }

    public List<TreeNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public Object getValue() {
        return value;
    }

    public TreeNode getParent() {
        return parent;
    }

    public boolean isRoot() {
        return parent == null;
    }

    /**
     * The root of the tree this node belongs to.
     */
    public TreeNode getRoot() {
        TreeNode node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        return node;
    }

    /**
     * 0 for the root, 1 for the top level, and one more for each level below.
     */
    public int getLevel() {
        int level = 0;
        TreeNode node = this;
        while (node.parent != null) {
            node = node.parent;
            level++;
        }
        return level;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isExpanded() {
        return expanded;
    }

    void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
