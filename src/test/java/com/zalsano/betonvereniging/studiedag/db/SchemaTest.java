package com.zalsano.betonvereniging.studiedag.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalsano.betonvereniging.studiedag.AppDriver;
import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ExhibitorModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NewsModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.SpeakerModel;
import com.zalsano.betonvereniging.studiedag.tasks.DiffUpdateTask;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The queries of PreparedQueries that the main screens use, with the arguments those screens
 * pass, return what the event data file holds once the app's own diff update has stored it.
 */
@RunWith(RobolectricTestRunner.class)
public class SchemaTest {

    private static final String NL = "nl";
    // The day columns of ScheduleDaysFragment.
    private static final String START_DAYS = "distinct substr(startTime, 1, 10) || ' 00:00:00.000'";
    private static final String END_DAYS = "distinct substr(endTime, 1, 10) || ' 00:00:00.000'";
    // The sort orders of SpeakersListFragment.
    private static final String BY_NAME = "localizedSpeakerFullName COLLATE LOCALIZED, localizedSpeakerFirstName COLLATE LOCALIZED";
    private static final String BY_COMPANY = "CASE WHEN (company IS NULL  or company = '') THEN 2 ELSE 1 END ASC, "
            + "company COLLATE LOCALIZED, localizedSpeakerFullName COLLATE LOCALIZED, localizedSpeakerFirstName COLLATE LOCALIZED";

    @BeforeClass
    public static void startServer() throws Exception {
        // Day boundaries: the workshop runs past midnight, the tour ends exactly at midnight; the
        // second talk is private; GroenBeton has no stand in a hall.
        AppDriver.startServer("groenbeton.example\", \"locations\": [3],", "groenbeton.example\",",
                "\"end-time\": \"2027-03-10T14:30:00\"", "\"end-time\": \"2027-03-11T01:00:00\"",
                "\"end-time\": \"2027-03-11T12:00:00\"", "\"end-time\": \"2027-03-12T00:00:00\"",
                "\"id\": 2, \"location-id\": 1,", "\"id\": 2, \"isPrivate\": true, \"location-id\": 1,");
    }

    @AfterClass
    public static void stopServer() {
        AppDriver.server.stop();
    }

    @Test
    public void programDaysAndSessionsFollowTheDayBoundaries() {
        SQLiteDataHelper helper = load();
        SQLiteDataHelper.PreparedQueries q = helper.getPreparedQueries();
        try {
            // ScheduleDaysFragment, FULL: the start days, and the end days but for an end at midnight.
            assertEquals(Arrays.asList("2027-03-10", "2027-03-11"), days(q.programDays(NL, 0, false, false, null, false, START_DAYS)));
            assertEquals(Arrays.asList("2027-03-10", "2027-03-11"), days(q.programDays(NL, 0, false, false, null, true, END_DAYS)));
            // SchedulePageListFragment, mode 1007: by start time, the private talk left out.
            assertEquals(Arrays.asList("1|Opening: beton in een circulaire economie", "3|Workshop 3D-printen"), rows(day(q, "2027-03-10", 1007)));
            assertEquals(Arrays.asList("3|Workshop 3D-printen", "4|Panel: de CO2-opgave", "5|Rondleiding expositiehal"), rows(day(q, "2027-03-11", 1007)));
            assertEquals(0, rows(day(q, "2027-03-12", 1007)).size());
            // SchedulePageLoader: the location of each program of the day.
            assertEquals(Arrays.asList("3|2", "4|1", "5|2"), rows(q.programsForDay(NL, 0, "2027-03-11", false, false, null, "_id", "locationId")));
            // Another language shows nothing.
            assertEquals(0, rows(q.programDays("en", 0, false, false, null, false, START_DAYS)).size());
        } finally {
            helper.close();
        }
    }

    @Test
    public void listsShowTheStoredItemsInTheirOrder() {
        SQLiteDataHelper helper = load();
        SQLiteDataHelper.PreparedQueries q = helper.getPreparedQueries();
        try {
            // A second language stored beside Dutch does not repeat or replace the Dutch rows.
            ContentValues en = new ContentValues();
            en.put("owner", 2);
            en.put("language", "en");
            en.put("title", "GreenConcrete");
            helper.getWritableDatabase().insertOrThrow("ExhibitorLocalization", null, en);
            // SpeakersListFragment, by name (the last name) and by company.
            assertEquals(Arrays.asList("3|Bakker", "1|de Vries", "2|van Dijk"),
                    rows(q.getSpeakers(NL, 0, false, null, null, BY_NAME, "_id", "localizedSpeakerFullName")));
            assertEquals(Arrays.asList("2|Bouwbedrijf Van Dijk", "3|Ingenieursbureau Noord", "1|TU Eindhoven"),
                    rows(q.getSpeakers(NL, 0, false, null, null, BY_COMPANY, "_id", "company")));
            // ExhibitorListFragment, by title.
            assertEquals(Arrays.asList("GroenBeton|2", "Prefab Noord|1", "PrintLab|3"),
                    rows(q.getExhibitors(NL, 0, false, null, null, false, "title", "_id")));
            assertEquals(Arrays.asList("GreenConcrete"), rows(q.getExhibitors("en", 0, false, null, null, false, "title")));
            // The search box: "%" + query + "%", matched on the descriptions too.
            assertEquals(Arrays.asList("GroenBeton"), rows(q.getExhibitors(NL, 0, false, null, "%granulaat%", false, "title")));
            // SponsorsListFragment, by title.
            assertEquals(Arrays.asList("Bekisting BV|3", "Cementfonds|1", "Wapeningsgroep|2"),
                    rows(q.getSponsors(NL, null, null, false, "localizedSponsorTitle", "_id")));
            // NewsListFragment: with personal news on (as the data file has it) only the news the
            // back end chose for the user, newest first.
            boolean personal = ConfigUnits.getBoolean(helper, "personalNewsEnabled");
            assertTrue(personal);
            assertEquals(0, news(q, false, personal).size());
            for (int id : new int[]{1, 3}) {
                NewsModel model = helper.getNewsDAO().queryForId(id);
                model.setFavorite(model.isFavorite(), true);
                helper.getNewsDAO().createOrUpdate(model);
            }
            assertEquals(Arrays.asList("3|Nieuw: 3D-printdemo", "1|Programma bekend"), news(q, false, personal));
            assertEquals(Arrays.asList("3|Nieuw: 3D-printdemo", "2|Parkeren bij De Werf", "1|Programma bekend"), news(q, false, false));
            // A news item starred in the list (NewsCursorAdapter) is the one favourite.
            NewsModel starred = helper.getNewsDAO().queryForId(1);
            starred.setFavorite(true, starred.isFavoriteSetFromBackEnd());
            helper.getNewsDAO().update(starred);
            assertEquals(Arrays.asList("1|Programma bekend"), news(q, true, personal));
        } finally {
            helper.close();
        }
    }

    @Test
    public void favouritesTagsAndHomeButtons() {
        SQLiteDataHelper helper = load();
        SQLiteDataHelper.PreparedQueries q = helper.getPreparedQueries();
        try {
            // My programme holds the general opening alone until the panel is chosen, as
            // ProgramDetailsActivity stores it; the private talk shows once chosen.
            assertEquals(Arrays.asList("2027-03-10"), days(q.programDays(NL, 0, true, null, null, false, START_DAYS)));
            for (int id : new int[]{2, 4}) {
                ProgramModel program = helper.getProgramsDAO().queryForId(id);
                program.setFavorite(true);
                helper.getProgramsDAO().update(program);
            }
            assertEquals(Arrays.asList("2027-03-10", "2027-03-11"), days(q.programDays(NL, 0, true, null, null, false, START_DAYS)));
            assertEquals(Arrays.asList("1|Opening: beton in een circulaire economie", "2|Prefab bruggen in de praktijk"), rows(day(q, "2027-03-10", 1008)));
            assertEquals(Arrays.asList("4|Panel: de CO2-opgave"), rows(day(q, "2027-03-11", 1008)));
            // SpeakersListFragment and ExhibitorListFragment, FAVORITES, after a star in the list.
            SpeakerModel speaker = helper.getSpeakersDAO().queryForId(2);
            speaker.setFavorite(true);
            helper.getSpeakersDAO().update(speaker);
            assertEquals(Arrays.asList("2|van Dijk"), rows(q.getSpeakers(NL, 0, true, null, null, BY_NAME, "_id", "localizedSpeakerFullName")));
            ExhibitorModel exhibitor = helper.getExhibitorsDAO().queryForId(3);
            exhibitor.setFavorite(true);
            helper.getExhibitorsDAO().update(exhibitor);
            assertEquals(Arrays.asList("PrintLab"), rows(q.getExhibitors(NL, 0, true, null, null, false, "title")));

            // SearchByTagsActivity: the tags in use per module, and the tagged items.
            assertEquals(new HashSet<>(Arrays.asList(1, 2, 3)), q.tagsByActionType(1, null, null, 0, NL, false, false, true, false, null));
            assertEquals(new HashSet<>(Arrays.asList(1, 2, 3)), q.tagsByActionType(4, null, null, 0, NL, false, false, false, false, null));
            assertEquals(new HashSet<>(Arrays.asList(1, 2, 3)), q.tagsByActionType(2, null, null, 0, NL, false, true, false));
            // ScheduleDaysFragment, FILTERS: a saved tag (TagsCursorAdapter) picks its programs;
            // the private talk stays out.
            q.saveTag(2, 1, 0, true);
            HashSet<Integer> tagged = q.tagsByActionType(1, null, null, 0, NL, true, true, true);
            assertEquals(new HashSet<>(Arrays.asList(5)), tagged);
            assertEquals(Arrays.asList("2027-03-11"), days(q.programDays(NL, 0, false, null, tagged, false, START_DAYS)));

            // MainActivity and MainButtonsFragment: the modules in the order of the look and feel.
            List<String> ids = rows(q.getHomeButtonsIds(NL, "_id"));
            assertEquals(Arrays.asList("1", "4", "2", "6", "5", "13", "3", "29"), ids.subList(0, 8));
            HashSet<Integer> buttons = new HashSet<>();
            ids.forEach(id -> buttons.add(Integer.valueOf(id)));
            List<String> titles = rows(q.getLooknFeelButtons(NL, buttons, "R.localizedLFTitle AS title"));
            assertEquals(ids.size(), titles.size());
            assertEquals(Arrays.asList("Programma", "Sprekers", "Exposanten", "Sponsors", "Nieuws"), titles.subList(0, 5));
        } finally {
            helper.close();
        }
    }

    /**
     * Starts the app and lets the home screen come back, which loads the event's content; the
     * helper is a new one on this test's database (OpenHelperManager's may still be a former test's).
     */
    private static SQLiteDataHelper load() {
        ActivityController<MainActivity> controller = AppDriver.startApp();
        SQLiteDataHelper helper = new SQLiteDataHelper(RuntimeEnvironment.getApplication());
        final long start = System.currentTimeMillis();
        AppDriver.comeBack(controller);
        AppDriver.runUntil("the diff update", () -> DiffUpdateTask.lastUpdateTime >= start && !DiffUpdateTask.isUpdateRun);
        assertTrue("the content", helper.getProgramsDAO().countOf() > 0 && helper.getNewsDAO().countOf() > 0);
        assertEquals(NL, Global.currentLanguage);
        return helper;
    }

    /** The programs of a day as SchedulePageListFragment asks for them in this mode. */
    private static Cursor day(SQLiteDataHelper.PreparedQueries q, String day, int mode) {
        return q.programsForDay(NL, 0, day, mode == 1008, mode == 1008 ? null : Boolean.FALSE, null,
                "S._id", "localizedProgramsTitle");
    }

    private static List<String> news(SQLiteDataHelper.PreparedQueries q, boolean favourites, boolean personal) {
        return rows(q.getNews(5, 0, favourites, true, personal, NL, null, null, "_id", "localizedNewsTitle"));
    }

    private static List<String> days(Cursor c) {
        List<String> days = new ArrayList<>();
        for (String row : rows(c)) {
            days.add(row.substring(0, 10));
        }
        return days;
    }

    /** Each row of the cursor, its columns joined by "|"; closes the cursor. */
    private static List<String> rows(Cursor c) {
        List<String> rows = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        } finally {
            c.close();
        }
        return rows;
    }
}
