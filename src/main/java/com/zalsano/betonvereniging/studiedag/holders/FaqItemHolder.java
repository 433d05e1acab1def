/*
 * Builds the row views for a tree of FAQ entries and switches each row's expand arrow.
 * createNodeView inflates either a small divider or a titled row. Deeper rows are indented and get
 * a lighter background made from the item's colour by brighten. The row view keeps the arrow view
 * it created, so a later toggle call can swap and retint that arrow.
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
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.treeview.TreeNode;

public class FaqItemHolder extends TreeNode.BaseNodeViewHolder<FaqItemHolder.Item> {
 /**
  * Set only for titled rows; divider rows leave it untouched, and toggle then skips work while it
  * is still null.
  */
 private ImageView arrowView;

 public FaqItemHolder(Context context) {
  super(context);
 }

 @Override
 public View createNodeView(final TreeNode node, Item value) {
  LayoutInflater inflater = LayoutInflater.from(context);
  View view;

  int depth = node.getLevel();
  int marginStep = LFUtils.getPixelsFromDp(context, 24);
  int baseMargin = (int) context.getResources().getDimension(R.dimen.base_margin);

  // Divider rows get no title, arrow, tint or padding; the inflated layout is returned as it is.
  if (value.smallDivider) {
   view = inflater.inflate(R.layout.tree_item_divider_2, null, false);
  }
  else {
   view = inflater.inflate(R.layout.faq_item, null, false);
   TextView title = (TextView) view.findViewById(R.id.text);
   title.setText(value.title);
   title.setTextColor(context.getResources().getColor(R.color.action_bar_and_top_cel));

   arrowView = (ImageView) view.findViewById(R.id.arrow);
   // Leaf nodes cannot expand, so their arrow is removed from the layout rather than only hidden.
   arrowView.setVisibility(node.isLeaf() ? View.GONE : View.VISIBLE);
   Drawable toggleIcon = arrowView.getDrawable();
   // The drawable is mutated before tinting so the tint does not spread to other users of the same
   // drawable resource.
   Drawable unwrapped = toggleIcon.mutate();
   DrawableCompat.setTint(unwrapped, context.getResources().getColor(R.color.action_bar_and_top_cel));

   // Top-level rows keep the layout's background; each deeper level adds 0.04 of full brightness,
   // so level 3 gets brighten(color, 0.08).
   if (depth != 1) {
    view.setBackgroundColor(brighten(value.actionBarColor, (depth - 1) * 0.04f));
    // Text stays readable on the near-white background that a white base colour gives.
    if (value.actionBarColor == Color.WHITE) {
     title.setTextColor(Color.BLACK);
    }
   }

   RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
           ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
   );
   titleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
   titleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
   titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
   // The left padding grows by 24dp per level. For example, depth 3 with a non-white colour gives
   // 2 * 24dp + base_margin; a white colour indents one step less. The 32dp right padding keeps
   // the text clear of the arrow.
   title.setPadding(
           (depth - 1 - (value.actionBarColor == Color.WHITE ? 1 : 0)) * marginStep + baseMargin,
           0,
           LFUtils.getPixelsFromDp(context, 32),
           0
   );
   title.setLayoutParams(titleLayoutParams);
  }

  return view;
 }

 @Override
 public void toggle(boolean active) {
  if (arrowView != null) {
   // Active shows the up arrow and inactive the down arrow. The new resource comes without the
   // tint, so it is tinted again below.
   arrowView.setImageResource(active ? R.drawable.arrow_up : R.drawable.arrow_down);
   Drawable toggleIcon = arrowView.getDrawable();
   Drawable unwrapped = toggleIcon.mutate();
   DrawableCompat.setTint(unwrapped, context.getResources().getColor(R.color.action_bar_and_top_cel));
  }
 }

 /**
  * Holds the title, whether the row is a small divider, and the ARGB base colour that brighten
  * lightens for nested rows.
  */
 static public class Item {
  public String title;
  private boolean smallDivider;
  private int actionBarColor;

  public Item(String title, boolean smallDivider, int actionBarColor) {
   this.title = title;
   this.smallDivider = smallDivider;
   this.actionBarColor = actionBarColor;
  }
 }

 /**
  * Adds 255 * fraction to each RGB channel, caps it at 255 and rounds, while alpha stays as it is.
  * For example, red 200 with fraction 0.04 becomes round(210.2) = 210, and 250 becomes 255.
  */
 public static int brighten(final int color, double fraction) {
  int red = (int)Math.round(Math.min(255, Color.red(color) + 255 * fraction));
  int green = (int)Math.round(Math.min(255, Color.green(color) + 255 * fraction));
  int blue = (int)Math.round(Math.min(255, Color.blue(color) + 255 * fraction));
  int alpha = Color.alpha(color);
  return Color.argb(alpha, red, green, blue);
 }
}
