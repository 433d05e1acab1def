/*
 * Loads one day's schedule in the background and arranges it into columns, one per location. In
 * loadInBackground the programs for the day are read from SQLite and grouped by location id, or by
 * timeline location id when the config flag is set. The titles of those locations are then looked
 * up, and each program gets the index of its location's column. The Result is kept in mData:
 * onStartLoading delivers it again and reloads when the content changed or nothing is held, and
 * onReset drops it.
 */
package com.zalsano.betonvereniging.studiedag.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.ScheduleDaysFragment;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LocationModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SchedulePageLoader extends AsyncTaskLoader<SchedulePageLoader.Result> {
 private final Date mCurrentDate;
 /**
  * Passed to the query only in FILTERS mode; other modes ignore it.
  */
 private HashSet<Integer> programWithTagsIds;
 private int eventId;
 /**
  * Compared with ScheduleDaysFragment.FAVORITES and FILTERS to choose the query filters.
  */
 private int mode;

 // We hold a reference to the Loader's data here.
 private Result mData;

 public SchedulePageLoader(Context context, Date currentDate, int mode, HashSet<Integer> programWithTagsIds, int eventId) {
  super(context);
  mCurrentDate = currentDate;
  this.mode = mode;
  this.programWithTagsIds = programWithTagsIds;
  this.eventId = eventId;
 }

 @Override
 public Result loadInBackground() {
  Result result = null;
  // The helper is released in the finally block on every path, so each call is matched by one
  // release.
  SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

  try {
   boolean isTimeLine = ConfigUnits.getBoolean(helper, "scheduleTimelineLocationEnabled");

   // Only the first ten characters of the formatted date are passed to the query as the day.
   String date = DateUtils.formatSqlDate(mCurrentDate).substring(0, 10);

   Map<Integer, Set<ProgramModel>> locationScheduleMap = new HashMap<>();
   // Mode 1008 shows only own programs, mode 1009 filters by tagged programs.
   Cursor workPlaces = helper.getPreparedQueries().programsForDay(Global.currentLanguage, eventId, date, mode == ScheduleDaysFragment.FAVORITES, mode != ScheduleDaysFragment.FAVORITES && mode != ScheduleDaysFragment.FILTERS ? false : null, mode == ScheduleDaysFragment.FILTERS ? programWithTagsIds : null, "_id", "locationId", "timeLineLocationId");
   try {
    if (workPlaces.moveToFirst()) {
     do {
      int workPlaceId = workPlaces.getInt(workPlaces.getColumnIndex("_id"));
      int locationId = workPlaces.getInt(workPlaces.getColumnIndex(isTimeLine ? "timeLineLocationId" : "locationId"));
      if (!locationScheduleMap.containsKey(locationId)) {
       locationScheduleMap.put(locationId, new HashSet<ProgramModel>());
      }

      // Each row costs one extra DAO query, which loads the full program by its id.
      locationScheduleMap.get(locationId).add(helper.getProgramsDAO().queryForId(workPlaceId));
     } while (workPlaces.moveToNext());
    }
   } finally {
    // The cursor is closed even if a DAO lookup throws partway through.
    workPlaces.close();
   }

   // Location id 0 is left out. Only whether any non-zero id exists is checked below, and this
   // decides if the location query runs.
   StringBuilder locationIds = new StringBuilder();
   for (int key : locationScheduleMap.keySet()) {
    if (key != 0) {
     if (locationIds.length() > 0) {
      locationIds.append(',');
     }
     locationIds.append(key);
    }
   }

   List<LocationModel> locations = new ArrayList<>();
   if (locationIds.length() > 0) {
    Cursor locationCursor;
    if (isTimeLine) {
     locationCursor = helper.getPreparedQueries().timeLineLocationsByIds(Global.currentLanguage, locationScheduleMap.keySet(), "localizedTimeLineLocationTitle", "_id");
    } else {
     locationCursor = helper.getPreparedQueries().locationsByIds(Global.currentLanguage, locationScheduleMap.keySet(), "localizedLocationTitle", "_id", "fictive");
    }
    locations = new ArrayList<>();
    try {
     if (locationCursor.moveToFirst()) {
      int idIndex = locationCursor.getColumnIndex("_id");
      int titleIndex = locationCursor.getColumnIndex(isTimeLine ? "localizedTimeLineLocationTitle" : "localizedLocationTitle");

      do {
       LocationModel location = new LocationModel();
       location.setId(locationCursor.getInt(idIndex));
       location.setUtilityTitle(locationCursor.getString(titleIndex));
       // Timeline locations are always marked fictive. Plain locations are fictive only when their
       // fictive column is 1.
       location.setFictive(isTimeLine || locationCursor.getInt(locationCursor.getColumnIndex("fictive")) == 1);
       locations.add(location);
      } while (locationCursor.moveToNext());
     }
    } finally {
     locationCursor.close();
    }
   }

   // Adds a catch-all column with id 0, placed last, for programs without a location or with a
   // location the query did not return. For example, keys {5, 7} with only 5 found give the
   // columns [5, 0].
   if (locationScheduleMap.containsKey(0) || locations.size() < locationScheduleMap.size()) {
    LocationModel location = new LocationModel();
    location.setId(0);
    location.setUtilityTitle("");
    location.setFictive(true);
    locations.add(location);
   }

   // Maps each location id to its column index, in the order the locations were read.
   Map<Integer, Integer> map = new HashMap<>();
   for (int i = 0; i < locations.size(); i++) {
    map.put(locations.get(i).getId(), i);
   }

   List<ProgramModel> schedules = new ArrayList<>();
   for (int key : locationScheduleMap.keySet()) {
    for (ProgramModel ws : locationScheduleMap.get(key)) {
     if (map.containsKey(key)) {
      ws.setColumn(map.get(key));
     } else {
      // Programs whose location row was missing go to the catch-all column that the step above
      // added.
      ws.setColumn(map.get(0));
     }
     schedules.add(ws);
    }
   }

   result = new Result();
   result.setSchedules(schedules);
   result.setTitles(locations);

  } catch (Exception e) {
   // Any failure is only logged, and null is returned. Because mData then stays null, the next
   // onStartLoading forces a new load.
   e.printStackTrace();
  } finally {

   if (helper != null) {
    OpenHelperManager.releaseHelper();
   }
  }

  return result;
 }

 @Override
 public void deliverResult(Result data) {
  // After a reset, late results are thrown away rather than stored.
  if (!isReset()) {
   // Store the result as a field for later.
   mData = data;

   // If we're started, deliver result to the client immediately.
   if (isStarted()) {
    super.deliverResult(data);
   }
  }
 }

 @Override
 protected void onStartLoading() {
  if (mData != null) {
   deliverResult(mData);
  }

  // If the content changed or we have no data yet, start loading it.
  if (takeContentChanged() || mData == null) {
   forceLoad();
  }
 }

 @Override
 protected void onStopLoading() {
  // Attempt to cancel any running load task.
  super.onStopLoading();
  // Cancels any load still running, so its result is not delivered while the loader is stopped.
  cancelLoad();
 }

 @Override
 protected void onReset() {
  super.onReset();

  onStopLoading();

  // Release our resources. We won't reuse data, so null out the field to enable garbage collection.
  if (mData != null) {
   // With mData cleared, the next start has to load again.
   mData = null;
  }
 }

 /**
  * Holds the programs, each with its column index set, and the matching list of column titles. A
  * title's index in the list equals the column number.
  */
 public static class Result {
  private List<ProgramModel> schedules;
  private List<LocationModel> titles;

  public List<ProgramModel> getSchedules() {
   return schedules;
  }

  public void setSchedules(List<ProgramModel> schedules) {
   this.schedules = schedules;
  }

  public List<LocationModel> getTitles() {
   return titles;
  }

  public void setTitles(List<LocationModel> titles) {
   this.titles = titles;
  }
 }
}
