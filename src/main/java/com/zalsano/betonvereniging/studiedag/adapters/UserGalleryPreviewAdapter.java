/*
 * Shows a grid of gallery image previews with a multi-select mode. Selected positions are kept in
 * a list, and while it is non-empty every item except the last shows either a tick or an empty
 * circle. updateSelectedItems records which position changed, so the next getView for that
 * position plays a scale animation; other positions get static padding that shrinks selected
 * images. Items with a URL load through the caller's ImageLoader with a progress bar, and items
 * without one show the add view. Selection changes do not refresh the views on their own;
 * setImages does.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.UserContentModel;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter is used to show gallery image previews
 */
public class UserGalleryPreviewAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private List<UserContentModel> images;
    /**
     * Shared by every image and add view: itemWidth wide and two thirds as tall, e.g. 300 by 200.
     */
    private FrameLayout.LayoutParams params;
    /**
     * Holds positions, not ids, so the values index into whatever list is currently set.
     */
    private List<Integer> selectedItems;
    private Animation scaleIn, scaleOut;
    /**
     * Position changed by the last updateSelectedItems call; -1 means no item animates.
     */
    private int animatePosition = -1;
    private int actionBarColor;
    /**
     * Inset applied to selected images, 7% of the item width, e.g. 21 px for a 300 px item.
     */
    private int padding;
    private int interactiveColor;


    public UserGalleryPreviewAdapter(Context context, List<UserContentModel> items, DisplayImageOptions opt, ImageLoader loader, int itemWidth, int actionBarColor) {
        this.inflater = LayoutInflater.from(context);
        this.options = opt;
        this.images = items;
        this.imageLoader = loader;
        this.actionBarColor = actionBarColor;
        selectedItems = new ArrayList<>();
        params = new FrameLayout.LayoutParams(itemWidth, (int) (itemWidth / 1.5));
        scaleIn = AnimationUtils.loadAnimation(context, R.anim.scale_in);
        scaleOut = AnimationUtils.loadAnimation(context, R.anim.scale_out);
        padding = (int) (itemWidth * 0.07);
        interactiveColor = LFUtils.getInteractiveColor(context);
    }

    /**
     * Replaces the list but keeps the selected positions, which then refer to indices in the new
     * list.
     */
    public void setImages(List<UserContentModel> items) {
        this.images = items;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.images_preview_item, parent, false);
        }
        boolean isSelected = selectedItems.contains(position);
        // The last position never shows check boxes, and none are shown until at least one item is
        // selected.
        boolean showCheckBoxes = position != images.size() - 1 && !selectedItems.isEmpty();
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // The spinner is tinted on every bind, including for recycled views.
        progressBar.getIndeterminateDrawable().setColorFilter(interactiveColor, PorterDuff.Mode.MULTIPLY);
        View add = view.findViewById(R.id.add);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        ImageView selectedTick = (ImageView) view.findViewById(R.id.selected);
        ImageView notSelectedTick = (ImageView) view.findViewById(R.id.unselected);

        ((View) selectedTick.getParent()).setVisibility(showCheckBoxes && isSelected ? View.VISIBLE : View.GONE);
        notSelectedTick.setVisibility(showCheckBoxes && !isSelected ? View.VISIBLE : View.GONE);
        // mutate gives this view its own drawable state, so the tint does not change other views
        // that share the background resource.
        DrawableCompat.setTint(selectedTick.getBackground().mutate(), actionBarColor);
        DrawableCompat.setTint(notSelectedTick.getBackground().mutate(), actionBarColor);
        image.setLayoutParams(params);
        add.setLayoutParams(params);

        // Only the item just toggled animates, and only while at least one item stays selected;
        // after the final deselection it takes the static branch instead.
        if (position == animatePosition && !selectedItems.isEmpty()) {
            if (isSelected) {
                // Selecting plays scale_out; deselecting plays scale_in and removes the padding
                // immediately.
                image.startAnimation(scaleOut);
            } else {
                image.startAnimation(scaleIn);
                image.setPadding(0, 0, 0, 0);
            }
        } else {
            // Clears any animation left on a recycled view and applies the padding on all four
            // sides if selected, or zero otherwise.
            image.clearAnimation();
            image.setPadding(isSelected ? padding : 0, isSelected ? padding : 0, isSelected ? padding : 0, isSelected ? padding : 0);
        }

        final String url = images.get(position).getUrl();
        if (!TextUtils.isEmpty(url)) {
            add.setVisibility(View.GONE);
            /* Prevent from re-loading images*/
            if (image.getTag() == null || !String.valueOf(image.getTag()).equals(url)) {
                // The tag is set before loading starts, so binding the same URL again skips the
                // loader.
                image.setTag(url);
                // The listener closes over this row's progress bar, showing it while loading and
                // hiding it on failure or completion.
                imageLoader.displayImage(url, image, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            add.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public int getCount() {
        // A null list counts as empty; getItem and getView assume a non-null list.
        return images == null ? 0 : images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The last position is ignored and clears the animation marker. Any other position is marked
     * for animation and is either appended or has its first occurrence removed. Adding does not
     * check for duplicates, so a position added twice needs two removals.
     */
    public void updateSelectedItems(int position, boolean add) {
        if (position == images.size() - 1) {
            animatePosition = -1;
        } else {
            animatePosition = position;
            if (add) {
                selectedItems.add(position);
            } else {
                for (int i = 0; i < selectedItems.size(); i++) {
                    // The Integer is unboxed for this comparison, so values are compared rather
                    // than references.
                    if (selectedItems.get(i) == position) {
                        // remove(int) removes by index i, not by value.
                        selectedItems.remove(i);
                        break;
                    }
                }
            }
        }
    }

    public void clearSelectedItems() {
        // Creates a new list, so a list returned earlier by getSelectedItems keeps its old
        // contents. animatePosition is left unchanged.
        selectedItems = new ArrayList<>();
    }

    /**
     * Returns the live list, so changes made to it alter what getView shows.
     */
    public List<Integer> getSelectedItems() {
        return selectedItems;
    }

}
