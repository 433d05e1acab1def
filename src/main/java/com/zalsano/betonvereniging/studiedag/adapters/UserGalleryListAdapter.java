/*
 * Binds album rows from a database cursor; each row shows the album title with edit and remove
 * buttons, visible only when the list belongs to the current user. bindView stores the row's _id
 * on both buttons and the title on the edit button, and the shared click listener reads them back.
 * With a network connection, edit opens a dialog prefilled with the title and remove opens a
 * confirmation. Confirming runs a UserGalleryTask that updates or deletes that album, and on
 * success calls the optional UpdateInterface so its owner can refresh. Without a network
 * connection, a snackbar says so and nothing else happens.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.interfaces.UpdateInterface;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.UserGalleryTask;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class UserGalleryListAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * When false, newView hides edit and remove, so the click listener can fire only for the
     * current user's albums.
     */
    private boolean currentUser;
    /**
     * Optional; when null, a successful task triggers no refresh.
     */
    private UpdateInterface updateInterface;

    /**
     * Shared by both buttons of every row. It tells them apart by view id and reads the album id
     * and title from the tags that bindView set.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Network.isNetworkAvailable(context)) {
                CancelableSnackBar.make(null, context, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show();
            } else {
                // The unboxing cast requires the view to carry an Integer tag from bindView; an
                // untagged view would throw.
                final int id = (int) v.getTag();
                // Only the edit button carries this keyed tag; for remove it is null and not read.
                final String title = (String) v.getTag(R.id.title);
                // Fetched only to read the interactive colour, and released in finally right after
                // the dialog is shown, before any of its buttons can be pressed.
                final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                try {
                    int color = LFUtils.getInteractiveColor(dbHelper);
                    switch (v.getId()) {
                        case R.id.edit:
                            final TextInputLayout input = new TextInputLayout(context);
                            // getDimension returns pixels as a float, truncated to int here for
                            // the side padding.
                            int margin = (int) context.getResources().getDimension(R.dimen.base_margin);
                            input.setPadding(margin, 0, margin, 0);
                            final TextInputEditText editText = new TextInputEditText(context);
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            editText.setText(title);
                            // Places the cursor after the existing title, e.g. at index 7 for
                            // "Holiday".
                            editText.setSelection(title.length());
                            ViewUtils.initEditText(editText, color);
                            input.addView(editText);
                            // Not cancelable, so back presses and outside touches do not close it;
                            // only the two buttons do.
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setTitle(R.string.gallery_edit_album)
                                    .setNegativeButton(R.string.cancel, null)
                                    .setView(input)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // An empty name is ignored without a message, and the
                                            // dialog still closes on the positive button.
                                            if (!TextUtils.isEmpty(editText.getText().toString())) {
                                                // An anonymous subclass runs the refresh after the
                                                // task's own post-execution handling.
                                                new UserGalleryTask(context, UserGalleryTask.Type.UPDATE_ALBUM, id,
                                                        editText.getText().toString(), null, true) {
                                                    @Override
                                                    protected void onPostExecute(UserGalleryTask.Result result) {
                                                        super.onPostExecute(result);
                                                        // Refresh only on success and only when a listener
                                                        // was set; the field is read when the task finishes,
                                                        // not when it starts.
                                                        if (result.isSuccess() && updateInterface != null) {
                                                            updateInterface.update();
                                                        }
                                                    }
                                                }.execute();
                                            }
                                        }
                                    }).create();
                            dialog.show();
                            break;
                        case R.id.remove:
                            if (!Network.isNetworkAvailable(context)) {
                                CancelableSnackBar.make(null, context, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show();
                            } else {
                                // Only the positive button starts the delete; cancel just closes
                                // the dialog.
                                AlertDialog deleteDialog = new AlertDialog.Builder(context)
                                        .setTitle(R.string.delete_album_title)
                                        .setMessage(R.string.delete_album_message)
                                        .setNegativeButton(R.string.cancel, null)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Deleting needs only the album id; the name
                                                // argument is null.
                                                new UserGalleryTask(context, UserGalleryTask.Type.DELETE_ALBUM, id,
                                                        null, null, true) {
                                                    @Override
                                                    protected void onPostExecute(UserGalleryTask.Result result) {
                                                        super.onPostExecute(result);
                                                        if (result.isSuccess() && updateInterface != null) {
                                                            updateInterface.update();
                                                        }
                                                    }
                                                }.execute();
                                            }
                                        })
                                        .create();
                                deleteDialog.show();
                            }
                            break;
                    }
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }
        }
    };

    /**
     * Can be set or replaced at any time; running tasks use whatever is set when they finish.
     */
    public void setUpdateInterface(UpdateInterface updateInterface) {
        this.updateInterface = updateInterface;
    }

    public UserGalleryListAdapter(Context context, Cursor c, boolean currentUser) {
        // Passing true makes CursorAdapter requery the cursor automatically when its content
        // changes.
        super(context, c, true);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.currentUser = currentUser;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View rowView = inflater.inflate(R.layout.user_album_list_row, parent, false);
        ViewHolder holder = new ViewHolder();

        holder.title = (TextView) rowView.findViewById(R.id.title);
        holder.image = (ImageView) rowView.findViewById(R.id.image);
        holder.edit = (ImageView) rowView.findViewById(R.id.edit);
        // Listeners are attached once per inflated row; bindView only refreshes the tags they
        // read.
        holder.edit.setOnClickListener(onClickListener);
        holder.remove = (ImageView) rowView.findViewById(R.id.remove);
        holder.remove.setOnClickListener(onClickListener);

        // The visibility is fixed at inflation, which is safe because currentUser never changes
        // after construction.
        if (!currentUser) {
            holder.remove.setVisibility(View.GONE);
            holder.edit.setVisibility(View.GONE);
        }

        rowView.setTag(holder);
        return rowView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // The cursor must have title and _id columns; getColumnIndex returns -1 for a missing
        // column, and the read then fails.
        String title = cursor.getString(cursor.getColumnIndex("title"));
        holder.title.setText(title);
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        // Both buttons get the id so the listener can act on either. The title goes under a
        // separate key because the default tag already holds the id.
        holder.remove.setTag(id);
        holder.edit.setTag(id);
        holder.edit.setTag(R.id.title, title);
    }

    /**
     * Stored in the row's tag so bindView reuses the views that newView found.
     */
    public class ViewHolder {
        public TextView title;
        public ImageView image;
        public ImageView edit;
        public ImageView remove;
    }

}
