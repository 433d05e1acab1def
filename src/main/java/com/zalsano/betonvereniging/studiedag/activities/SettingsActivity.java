/*
 * Titles the screen from the "title" extra, then from module 50's look-and-feel title, and falls
 * back to a built-in string. It lists Global.availableLanguages by their own names in a
 * single-choice list with the current language checked. A tap stores the language, sets it as the
 * app-wide current language, applies it to the resources and starts a task that sends it to the
 * server.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.tasks.SendLanguageToServerTask;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The settings module (50), opened from the drawer: the app's language, one of
 * Global.availableLanguages. The chosen language is kept under Settings.KEY_LANGUAGE, where the
 * app reads it, and sent to the server for this device.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // The look-and-feel title is only read when the extra is empty, but the helper is
            // taken and released either way.
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(50, dbHelper);
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        // The built-in string covers an empty look-and-feel title as well as an empty extra.
        setTitle(TextUtils.isEmpty(title) ? getString(R.string.activities_settings) : title);

        List<String> names = new ArrayList<>();
        for (String language : Global.availableLanguages) {
            // Each language is named in its own locale, for example "nl" gives "Nederlands" and
            // "fr" gives "français". The first letter is then upper-cased, so the latter shows as
            // "Français".
            String name = new Locale(language).getDisplayLanguage(new Locale(language));
            names.add(name.substring(0, 1).toUpperCase() + name.substring(1));
        }
        ListView list = (ListView) findViewById(R.id.list_view);
        list.setEmptyView(findViewById(R.id.empty_view));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        // List positions follow the order of availableLanguages because the names were built in
        // that order, so indexOf gives the row of the current language.
        list.setItemChecked(Global.availableLanguages.indexOf(Global.currentLanguage), true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The same order turns the tapped position back into a language code.
                String language = Global.availableLanguages.get(position);
                // The choice is stored first, so it remains after a restart; the in-memory global,
                // the resources and the server are updated after it.
                Settings.get().putString(Settings.KEY_LANGUAGE, language);
                Global.currentLanguage = language;
                ViewUtils.setDefaultResourceLanguage(SettingsActivity.this, language);
                new SendLanguageToServerTask(SettingsActivity.this, language).execute();
            }
        });
    }

    @Override
    public int getContentViewId() {
        return R.layout.list_activity;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }
}
