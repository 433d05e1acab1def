/*
 * Binds content menu rows: a title with a left icon loaded from the image file for the row's image
 * id, plus a fixed right arrow. Icons are cached by image id in leftDrawablesCache, which is
 * locked on each access because background tasks write it. On a cache miss, SetCompDrawablesTask
 * decodes the file off the UI thread, caches the result and sets it on its holder if that holder
 * still exists. Holder and task point to each other only weakly, and each bind first cancels the
 * holder's earlier task if still running. A row click sends the holder's stored content type,
 * content and title to OnContentClickListener.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.tasks.AsyncTaskCompat;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class ContentListCursorAdapter extends CursorAdapter {
    /**
     * Shared by all rows and never cleared, so each image id is decoded at most once per adapter
     * unless two loads race.
     */
    private final SparseArray<Drawable> leftDrawablesCache = new SparseArray<>();
    private final Resources res;
    /**
     * Every loaded left icon is bounded to this square size in pixels.
     */
    private final int iconSizePx;
    private final Drawable rightDrawable;
    private LayoutInflater inflater;
    private OnContentClickListener listener;
    private int rowId;

    public ContentListCursorAdapter(Context ctx, Cursor c, int rowId, OnContentClickListener listener) {
        super(ctx, c, true);
        this.listener = listener;
        inflater = LayoutInflater.from(ctx);
        res = ctx.getResources();
        this.rowId = rowId;
        iconSizePx = res.getDimensionPixelSize(R.dimen.content_page_menu_icon_size);
        rightDrawable = ViewUtils.getVectorDrawable(ctx, R.drawable.arrow_right);
        // setCompoundDrawables uses the bounds already set on a drawable, so the arrow needs its
        // intrinsic bounds here, and loaded icons get theirs in doInBackground.
        rightDrawable.setBounds(0, 0, rightDrawable.getIntrinsicWidth(), rightDrawable.getIntrinsicHeight());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // rowId is a layout resource that must contain R.id.content_list_button, which the holder
        // looks up lazily.
        View v = inflater.inflate(rowId, parent, false);
        ViewHolder holder = new ViewHolder(v);
        v.setTag(holder);
        v.setOnClickListener(mBtnListener);
        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        int titleColId = cursor.getColumnIndex("localized_title");
        int imageColId = cursor.getColumnIndex("image");
        int typeColId = cursor.getColumnIndex("content_type");
        int contentColId = cursor.getColumnIndex("content");

        ViewHolder holder = (ViewHolder) v.getTag();

        holder.getTextButton().setText(cursor.getString(titleColId));
        int imageId = cursor.getInt(imageColId);
        Drawable drLeft;
        synchronized (leftDrawablesCache) {
            drLeft = leftDrawablesCache.get(imageId);
        }
        // Runs on both paths, so a task started by an earlier bind of this recycled row is stopped
        // before this row's icon is chosen.
        holder.cancelTaskAndRemoveLink();
        if (drLeft != null) {
            holder.getTextButton().setCompoundDrawables(drLeft, null, rightDrawable, null);
        } else {
            // load the icon in the background and cache it
            SetCompDrawablesTask task = new SetCompDrawablesTask(holder);
            // Weak, so the holder does not keep a finished task alive.
            holder.childTask = new WeakReference<>(task);
            task.safeExecute(imageId);
        }

        // Stored on the holder because the click listener has no cursor position to read from.
        holder.contentType = cursor.getInt(typeColId);
        holder.content = cursor.getString(contentColId);
        holder.title = cursor.getString(titleColId);
    }

    private View.OnClickListener mBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                ViewHolder holder = (ViewHolder) v.getTag();
                listener.onClick(holder.contentType, holder.content, holder.title);
            }
        }
    };
    private class ViewHolder {
        /**
         * childTask is the weak link to the icon load started by the last bind, or null when none
         * is pending.
         */
        public WeakReference<SetCompDrawablesTask> childTask;
        public int contentType;
        public String content;
        public String title;
        private View base;
        private TextView textButton;
        public ViewHolder(View v) {
            base = v;
        }
        public TextView getTextButton() {
            // The button is looked up on first use, then reused.
            if (textButton == null) {
                textButton = (TextView) base.findViewById(R.id.content_list_button);
            }
            return textButton;
        }

        /**
         * Cancels only a task that is still alive, not cancelled and not done. The link is dropped
         * in every case, so a second call does nothing.
         */
        public void cancelTaskAndRemoveLink() {
            if (childTask != null) {
                SetCompDrawablesTask task = childTask.get();
                if (task != null) {
                    if (!task.isCancelled() && !task.isDone()) {
                        task.cancel(true);
                    }
                    childTask.clear();
                }
                childTask = null;
            }
        }
    }

    private class SetCompDrawablesTask extends AsyncTaskCompat<Integer, Void, Drawable> {
        private WeakReference<ViewHolder> parentHolder;
        /**
         * Set only in onPostExecute, so isDone keeps cancelTaskAndRemoveLink from cancelling a
         * task that already delivered its icon.
         */
        private boolean done = false;

        public SetCompDrawablesTask(ViewHolder vh) {
            parentHolder = new WeakReference<>(vh);
        }

        public boolean isDone() {
            return done;
        }

        @Override
        protected Drawable doInBackground(Integer... params) {
            // params[0] is the image id given to safeExecute. The decoded drawable is cached even
            // when no row is waiting for it, so later binds of the same id skip the load.
            File imageFile = ImageUtils.getImageFile(params[0]);
            Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            Drawable dr = new BitmapDrawable(res, bm);
            dr.setBounds(0, 0, iconSizePx, iconSizePx);
            // This runs on a worker thread while bindView reads on the main thread, so the write
            // takes the same lock.
            synchronized (leftDrawablesCache) {
                leftDrawablesCache.put(params[0], dr);
            }
            return dr;
        }

        @Override
        protected void onCancelled(Drawable drawable) {
            if (parentHolder != null) {
                ViewHolder vh = parentHolder.get();
                // The link is cleared only if the holder still points to this task. A holder
                // already rebound to a newer task is left alone.
                if (vh != null && vh.childTask != null && vh.childTask.get() == this) {
                    vh.cancelTaskAndRemoveLink();
                }
                if (vh != null) {
                    parentHolder.clear();
                }
                parentHolder = null;
            }
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // Set before the unlink below, so cancelTaskAndRemoveLink sees a done task and only
            // clears the link.
            done = true;
            if (parentHolder != null) {
                ViewHolder vh = parentHolder.get();
                if (vh != null) {
                    vh.getTextButton().setCompoundDrawables(drawable, null, rightDrawable, null);
                    vh.cancelTaskAndRemoveLink();
                    parentHolder.clear();
                }
                parentHolder = null;
            }
        }
    }

    /**
     * type comes from content_type, id from the content column, and title from localized_title.
     */
    public interface OnContentClickListener {
        void onClick(int type, String id, String title);
    }
}
