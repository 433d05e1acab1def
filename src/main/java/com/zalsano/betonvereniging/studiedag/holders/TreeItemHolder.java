/*
 * Builds the row views for a navigation tree of content items and switches each row's expand
 * arrow. Each row is one of three kinds, picked by the item's content type and divider flag: a
 * small divider, a full-width divider line, or a titled row with an icon, an arrow and a count
 * badge. Nested rows are indented by 36dp per level, and brighten lightens the item's base colour
 * for their background. The arrow view built by createNodeView is kept in a field so that toggle
 * can later change its image.
 */
package com.zalsano.betonvereniging.studiedag.holders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentListModel;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.treeview.TreeNode;

public class TreeItemHolder extends TreeNode.BaseNodeViewHolder<TreeItemHolder.TreeItem> {
 /**
  * Stays null for divider rows, which makes toggle do nothing for them.
  */
 private ImageView arrowView;

 public TreeItemHolder(Context context) {
  super(context);
 }

 @Override
 public View createNodeView(final TreeNode node, TreeItem value) {
  LayoutInflater inflater = LayoutInflater.from(context);
  View view;

  int depth = node.getLevel();
  int marginStep = LFUtils.getPixelsFromDp(context, 36);
  int justIcon = (int) context.getResources().getDimension(R.dimen.tree_icon);
  int baseMargin = (int) context.getResources().getDimension(R.dimen.base_margin);
  // Half of base_margin, cut down to an int (for example 15px gives 7px); it is the gap between
  // the icon and the title.
  int marginMiddle = (int) (baseMargin / 2.0);

  // Divider items skip the title, icon, arrow and badge set-up.
  if (value.contentType == ContentListModel.ContentType.DIVIDER.get()) {
   if (value.smallDivider) {
    view = inflater.inflate(R.layout.tree_item_divider_2, null, false);
   }
   else {
    view = inflater.inflate(R.layout.tree_item_divider, null, false);

    // At depth 1 the divider keeps its layout's look; deeper dividers get a lighter background and
    // an indented line.
    if (depth != 1) {
     View innerView = view.findViewById(R.id.divider);
     view.setBackgroundColor(brighten(value.actionBarColor, (depth - 1) * 0.04f));

     // The line is 1dp tall and starts (depth - 1) * 36dp from the left. For example, at depth 3
     // it starts 72dp in.
     RelativeLayout.LayoutParams dividerLayoutParams = new RelativeLayout.LayoutParams(
             ViewGroup.LayoutParams.MATCH_PARENT, LFUtils.getPixelsFromDp(context, 1)
     );
     dividerLayoutParams.setMargins(
             (depth - 1) * marginStep,
             0,
             0,
             0
     );
     dividerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
     dividerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
     dividerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
     innerView.setLayoutParams(dividerLayoutParams);
    }
   }
  }
  else {
   view = inflater.inflate(R.layout.tree_item, null, false);
   TextView title = (TextView) view.findViewById(R.id.text);
   title.setText(value.title);
   title.setTextColor(context.getResources().getColor(R.color.action_bar_and_top_cel));

   arrowView = (ImageView) view.findViewById(R.id.arrow);
   // Leaf nodes have nothing to expand, so the arrow is removed from the layout.
   arrowView.setVisibility(node.isLeaf() ? View.GONE : View.VISIBLE);
   Drawable toggleIcon = arrowView.getDrawable();
   // Mutating first keeps the tint from reaching other views that use the same arrow drawable.
   Drawable unwrapped = toggleIcon.mutate();
   DrawableCompat.setTint(unwrapped, context.getResources().getColor(R.color.action_bar_and_top_cel));

   ImageView iconView = (ImageView) view.findViewById(R.id.icon);
   // A positive imageId loads the icon asynchronously. Otherwise the icon is made INVISIBLE rather
   // than GONE, so it still takes its space and the title stays aligned.
   if (value.imageId > 0) {
    iconView.setVisibility(View.VISIBLE);
    AsyncImageLoader.displayImage(iconView, value.imageId);
   }
   else {
    iconView.setVisibility(View.INVISIBLE);
   }

   // Only nested rows replace the icon's layout params: a square of tree_icon size with a left
   // margin of (depth - 1) * 36dp + base_margin.
   if (depth != 1) {
    view.setBackgroundColor(brighten(value.actionBarColor, (depth - 1) * 0.04f));

    RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(justIcon, justIcon);
    iconLayoutParams.setMargins(
            (depth - 1) * marginStep + baseMargin,
            0,
            marginMiddle,
            0
    );
    iconLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    iconView.setLayoutParams(iconLayoutParams);
   }

   TextView badge = (TextView) view.findViewById(R.id.number_badge);
   // Any non-zero count shows the badge, negative counts included; zero removes it from the
   // layout.
   if (value.badgeCount != 0) {
    badge.setText(String.valueOf(value.badgeCount));
    badge.setVisibility(View.VISIBLE);
   } else {
    badge.setVisibility(View.GONE);
   }
  }
  
  return view;
 }

 @Override
 public void toggle(boolean active) {
  if (arrowView != null) {
   // Expanded rows point down and collapsed rows point right. The new drawable comes without the
   // tint, so it is tinted again.
   arrowView.setImageResource(active ? R.drawable.arrow_down : R.drawable.arrow_right);
   Drawable toggleIcon = arrowView.getDrawable();
   Drawable unwrapped = toggleIcon.mutate();
   DrawableCompat.setTint(unwrapped, context.getResources().getColor(R.color.action_bar_and_top_cel));

  }
 }

 /**
  * Holds the data for one tree row. contentType is compared against the DIVIDER content type, and
  * actionBarColor is the ARGB base that brighten lightens for nested rows.
  */
 public static class TreeItem {
  public String title;
  public int badgeCount;
  public int contentType;
  public int imageId;
  public String content;
  private boolean smallDivider;
  private int actionBarColor;

  public TreeItem(int imageId, String title, int badgeCount, String content, int contentType, boolean smallDivider, int actionBarColor) {
   this.imageId = imageId;
   this.title = title;
   this.badgeCount = badgeCount;
   this.content = content;
   this.contentType = contentType;
   this.smallDivider = smallDivider;
   this.actionBarColor = actionBarColor;
  }
 }

 /**
  * Adds 255 * fraction to each RGB channel, caps it at 255 and rounds, while alpha is kept. For
  * example, a depth-2 row uses fraction 0.04, which adds about 10 to each channel.
  */
 public static int brighten(final int color, double fraction) {
  int red = (int)Math.round(Math.min(255, Color.red(color) + 255 * fraction));
  int green = (int)Math.round(Math.min(255, Color.green(color) + 255 * fraction));
  int blue = (int)Math.round(Math.min(255, Color.blue(color) + 255 * fraction));
  int alpha = Color.alpha(color);
  return Color.argb(alpha, red, green, blue);
 }
}
