/*
 * Lets the user pick one item from a mixed list of models, shown grouped under section headers by
 * model type, and opens that item's detail screen. setList has to be called before the view is
 * created, because onCreateView hands the list to the adapter and the click handler reads it.
 * onCreateView loads the section titles from the database, builds a sectioned adapter using the
 * sectionizer ss, and releases the database helper in a finally block. A tap maps the adapter
 * position back to the list, starts the matching activity from the host activity, and always
 * closes the dialog.
 */
package com.zalsano.betonvereniging.studiedag.widgets.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.ExhibitorDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.FacilityDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.NetworkingProfileActivity;
import com.zalsano.betonvereniging.studiedag.activities.NoveltyDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.ProgramDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.SponsorDetailsActivity;
import com.zalsano.betonvereniging.studiedag.adapters.PrettyModelAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.Sectionizer;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ExhibitorModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.FacilityModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NoveltiesModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.SponsorModel;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class LocationFilterDialog extends DialogFragment {

    private String scheduleTitle;
    private String noveltyTitle;
    private String exhibitorsTitle;
    private String sponsorsTitle;
    private String connectUserTitle;
    private String facilityTitle;
    private List<BaseLocalizableModel> list;
    private View mainView;

    /**
     * The list is held by reference. Because the fragment is retained, the same list remains in
     * use after a configuration change.
     */
    public void setList(List<BaseLocalizableModel> list) {
        this.list = list;
    }

    /**
     * The dialog has no title bar, so the section headers serve as headings. It is retained across
     * a rotation, as the list it is given cannot be saved in its state.
     */
    public LocationFilterDialog() {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every OpenHelperManager.getHelper has to be paired with releaseHelper; the finally block
        // below does this even when inflation throws.
        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        try {
            // Section titles are read from the database by numeric key; only the networking users
            // title comes from a string resource.
            scheduleTitle = LFUtils.getTitle(1, databaseHelper);
            noveltyTitle = LFUtils.getTitle(13, databaseHelper);
            sponsorsTitle = LFUtils.getTitle(6, databaseHelper);
            exhibitorsTitle = LFUtils.getTitle(2, databaseHelper);
            connectUserTitle = getString(R.string.networking_tab_users);
            facilityTitle = LFUtils.getTitle(29, databaseHelper);


            mainView = inflater.inflate(R.layout.picker_dialog, container, false);
            PinnedSectionListView listView = (PinnedSectionListView) mainView.findViewById(R.id.list_view);
            // One header colour is used both for the list's pinned-header shadow and for the
            // section headers.
            int color = LFUtils.getListHeaderColor(databaseHelper, 0);
            listView.setShadowColor(color);
            // The base adapter renders the models, and the section adapter adds headers, labelled
            // through ss, drawn with the list_header layout and the colour above.
            adapter = new SimpleSectionAdapter<BaseLocalizableModel>(getActivity(), new PrettyModelAdapter(getActivity(), list), R.layout.list_header, R.id.title,
                    ss, color, R.id.divider, false);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(clickListener);

            return mainView;
        } finally {
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Assigned only in onCreateView; the click listener uses it, so clicks work only once the view
     * has been created.
     */
    private SimpleSectionAdapter<BaseLocalizableModel> adapter;
    private Sectionizer<BaseLocalizableModel> ss = new Sectionizer<BaseLocalizableModel>() {

        @Override
        public String getSectionTitleForItem(BaseLocalizableModel instance) {
            String title;
            // Types are tested in this order and the first match wins; a model of none of these
            // types is placed under an empty title.
            if (instance instanceof ProgramModel) {
                title = scheduleTitle;
            } else if (instance instanceof FacilityModel) {
                title = facilityTitle;
            }
            else if (instance instanceof ExhibitorModel) {
                title = exhibitorsTitle;
            } else if (instance instanceof NoveltiesModel) {
                title = noveltyTitle;
            } else if (instance instanceof SponsorModel) {
                title = sponsorsTitle;
            } else if (instance instanceof MMUserModel) {
                title = connectUserTitle;
            } else {
                title = "";
            }
            return title;
        }
    };

    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter maps the clicked position back to an index into list, the same list the
            // base adapter was built from.
            BaseLocalizableModel baseModel = list.get(adapter.getIndexForPosition(position));
            Intent intent = null;
            if (baseModel instanceof ProgramModel) {
                // Most detail screens take the model id under "id"; the networking profile expects
                // it under "user_id".
                intent = new Intent(getActivity(), ProgramDetailsActivity.class).putExtra("id", baseModel.getId());
            }
            else if (baseModel instanceof ExhibitorModel) {
                intent = new Intent(getActivity(), ExhibitorDetailsActivity.class).putExtra("id", baseModel.getId());
            } else if (baseModel instanceof NoveltiesModel) {
                intent = new Intent(getActivity(), NoveltyDetailsActivity.class).putExtra("id", baseModel.getId());
            }
            else if (baseModel instanceof FacilityModel) {
                intent = new Intent(getActivity(), FacilityDetailsActivity.class);
                intent.putExtra("id", baseModel.getId());
            }
            else if (baseModel instanceof SponsorModel) {
                intent = new Intent(getActivity(), SponsorDetailsActivity.class);
                intent.putExtra("id", baseModel.getId());
            } else if (baseModel instanceof MMUserModel) {
                intent = new Intent(getActivity(), NetworkingProfileActivity.class);
                intent.putExtra("user_id", baseModel.getId());
            }

            if (intent != null) {
                // The activity is started from the hosting activity with request code 0, so any
                // result goes to that activity rather than to this fragment.
                getActivity().startActivityForResult(intent, 0);
            }
            // The dialog closes even when the model type matched nothing and no screen was opened.
            dismiss();

        }
    };

}
