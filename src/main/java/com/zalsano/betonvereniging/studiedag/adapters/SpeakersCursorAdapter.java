/*
 * Binds speaker rows from a cursor to a list. Each row shows a formatted name, an optional
 * position and company line, an image loaded asynchronously, and a favorite star. Tapping the star
 * flips the speaker's favorite flag in the database through the speakers DAO, recolors the star at
 * once, and then asks the hosting context to refresh its fragments through UpdateFragmentListener.
 * The context passed to the constructor must implement that interface. Each database access takes
 * the helper from OpenHelperManager and releases it in a finally block, so acquire and release
 * stay paired even when a query throws.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.SpeakerModel;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class SpeakersCursorAdapter extends CursorAdapter {

    /**
     * Callback that the hosting context implements; it is called after each favorite toggle has
     * been written with update.
     */
    public interface UpdateFragmentListener{
        public void updateFragments();
    }

    private Context context;
    private LayoutInflater inflater;
    private UpdateFragmentListener updateFragmentListener;
    private SpeakerModel model;
    /**
     * Star colors for favorite and non-favorite speakers, resolved once in the constructor and
     * reused by every bind and every click.
     */
    private int favoriteActive;
    private int favoriteInactive;
    /**
     * One listener is shared by all star views; it relies on bindView having set the star's id to
     * the speaker id and its tag to the row's ViewHolder.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                // Reads the current flag from the database rather than the cursor, so the toggle
                // starts from the stored value even if the cursor has not been requeried yet.
                model = dbHelper.getSpeakersDAO().queryForId(v.getId());
                // The star is recolored to the new state before the model is written, so the tap
                // is visible immediately.
                boolean isEnabled = model.isFavorite();
                ((ViewHolder)v.getTag()).favorite.setColor(!isEnabled ? favoriteActive : favoriteInactive);
                model.setFavorite(!isEnabled);
                dbHelper.getSpeakersDAO().update(model);
                updateFragmentListener.updateFragments();
            } finally {
                if(dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Throws IllegalArgumentException when the context does not implement UpdateFragmentListener;
     * the favorite colors are only loaded once that check passes.
     */
    public SpeakersCursorAdapter(Context context, Cursor c) {
        super(context, c, true);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        if(!(context instanceof UpdateFragmentListener)){
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }else{
            updateFragmentListener = (UpdateFragmentListener)context;
        }
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);
        } finally {
            if(dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.speakers_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView)v.findViewById(R.id.title);
        holder.subTitle = (TextView)v.findViewById(R.id.sub_title);
        holder.image = (ImageView)v.findViewById(R.id.image);
        holder.favorite = (StarView)v.findViewById(R.id.favorite);
        holder.favorite.setOnClickListener(onClickListener);
        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder)view.getTag();

        // Columns are looked up by name, so the cursor's query must expose these exact aliases;
        // getColumnIndex returns -1 for any that is absent.
        int fistNameColumn = cursor.getColumnIndex("localizedSpeakerFirstName"),
                lastNameColumn = cursor.getColumnIndex("localizedSpeakerFullName"),
        insertionColumn = cursor.getColumnIndex("insertion"),
        idColumn = cursor.getColumnIndex("_id"),
        favoriteColumn = cursor.getColumnIndex("favorite"),
        imageColumn = cursor.getColumnIndex("image"),
        companyColumn = cursor.getColumnIndex("company"),
        positionColumn = cursor.getColumnIndex("position");
        // The title is built as the full-name column, then the insertion, then the first name,
        // with a single comma after the first part: "Jansen" + "van" + "Piet" gives "Jansen, van
        // Piet", without insertion "Jansen, Piet", and with neither just "Jansen".
        StringBuilder sb = new StringBuilder();
        sb.append(cursor.getString(lastNameColumn));
        String insertion = cursor.getString(insertionColumn);
        String firstName = cursor.getString(fistNameColumn);
        if(!TextUtils.isEmpty(insertion)){
            sb.append(", ");
            sb.append(insertion + " ");
        }
        if(!TextUtils.isEmpty(firstName)){
            // Adds the comma here only when the insertion branch has not already added it.
            if(TextUtils.isEmpty(insertion)){
                sb.append(", ");
            }
            sb.append(firstName);
        }
        holder.title.setText(sb);

        // Lets the shared click listener get back to this holder from the clicked star view.
        holder.favorite.setTag(holder);
        // The view id carries the speaker id, which the click listener passes to queryForId.
        holder.favorite.setId(cursor.getInt(idColumn));
        int isFavorite = cursor.getInt(favoriteColumn);
        holder.favorite.setColor(isFavorite > 0 ? favoriteActive : favoriteInactive);
        int imageId = cursor.getInt(imageColumn);
        // The image view's tag remembers which image id the recycled view already shows. The
        // bitmap is cleared and reloaded only when the id differs, so a recycled row does not keep
        // showing the previous speaker's image while the new one loads.
        if(holder.image.getTag() == null || (int)holder.image.getTag() != imageId) {
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, imageId);
            holder.image.setTag(imageId);
        }

        // The subtitle reads "position, company" when both are present, either one alone without a
        // comma, and the view is hidden when both are empty.
        sb = new StringBuilder();
        String position = cursor.getString(positionColumn);
        if(!TextUtils.isEmpty(position)) {
            sb.append(position);
        }
        String company = cursor.getString(companyColumn);
        if(!TextUtils.isEmpty(company)) {
            sb.append(sb.length() != 0 ? ", " : "");
            sb.append(company);
        }
        if(!TextUtils.isEmpty(sb.toString())) {
            holder.subTitle.setText(sb);
            holder.subTitle.setVisibility(View.VISIBLE);
        }else {
            holder.subTitle.setVisibility(View.GONE);
        }
    }

    private class ViewHolder{
        TextView title;
        TextView subTitle;
        ImageView image;
        StarView favorite;
    }
}
