package com.zalsano.betonvereniging.studiedag.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.UsersFilterModel;
import com.zalsano.betonvereniging.studiedag.models.relations.SavedUsersFilter;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.HashSet;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * An inner, non-static class, so every query runs through the enclosing helper's database and
     * needs a helper instance.
     */
    public class PreparedQueries {

        public HashSet<Integer> tagsByActionType(int actionType, final Set<Integer> ids, Set<Integer> tagsId, int eventId, final String language, boolean savedOnly, boolean distinctItems, boolean sessionsVisible) {
            // Passing null for both optional filters leaves and_conditional and tag groups
            // unfiltered.
            return tagsByActionType(actionType, ids, tagsId, eventId, language, savedOnly, distinctItems, sessionsVisible, null, null);
        }

        /**
         * Returns the distinct tag ids, or the item ids when distinctItems is set, for relations
         * of this action type that pass the language, event, saved, group and per-type filters.
         */
        public HashSet<Integer> tagsByActionType(int actionType, final Set<Integer> ids, Set<Integer> tagsId, int eventId, final String language, boolean savedOnly, boolean distinctItems, boolean sessionsVisible, Boolean tagsConditionalType, Boolean withGroupsOnly) {
            // Tag relation
            final String tagRelationTableName = "TagsRelations";
            final String tagRelationTableAlias = "L";
            final String tagId = "tagId";
            final String itemId = "itemId";
            // Tag localization
            final String tagsLocalizationTableName = "TagsLocalization";
            final String tagsLocalizationTableAlias = "R";
            final String tagsLocalizationOwner = "owner";
            final String tagsLocalizationLanguage = "language";
            // Tags
            final String tagsTableName = "Tags";
            final String tagsTableAlias = "T";
            final String tagsOwner = "_id";
            // Saved tags
            final String savedTagsTableName = "SavedTags";
            final String savedTagsTableAlias = "ST";
            final String savedTagsTagId = "tagId";
            final String savedTagsEventId = "eventId";
            final String savedTagsActionType = "actionType";
            // Tags group
            final String tagsGroupTableName = "TagGroups";
            final String tagsGroupTableAlias = "TG";
            final String tagsGroupOwner = "_id";

            String eventIdColumn = "";
            String notLocalizableTableName = "";
            String notLocalizableOwner = "";
            String notLocalizableTableAlias = "I";
            String LocalizableTableName = "";
            String LocalizableTableAlias = "LC";
            String LocalizableTableOwner = "";
            String LocalizableTableLanguage = "language";
            String CategoryColumn="";
            // Maps the action type to its item table (alias I) and its localization table (alias
            // LC). Types with no eventIdColumn are never filtered by event, and types with no
            // localization table get no item-language check.
            switch (actionType) {
                case 1:
                    eventIdColumn = "I.eventId";
                    notLocalizableTableName = "Programs";
                    notLocalizableOwner = "_id";
                    LocalizableTableName = "ProgramLocalization";
                    LocalizableTableOwner = "owner";
                    break;
                case 2:
                    eventIdColumn = "I.eventId";
                    notLocalizableTableName = "Exhibitors";
                    notLocalizableOwner = "_id";
                    LocalizableTableName = "ExhibitorLocalization";
                    LocalizableTableOwner = "owner";
                    break;
                case 5:
                    eventIdColumn = "I.eventId";
                    notLocalizableTableName = "News";
                    notLocalizableOwner = "_id";
                    LocalizableTableName = "NewsLocalization";
                    LocalizableTableOwner = "owner";
                    break;
                case 6:
                    notLocalizableTableName = "Sponsors";
                    notLocalizableOwner = "_id";
                    LocalizableTableName = "SponsorLocalization";
                    LocalizableTableOwner = "owner";
                    break;
                case 4:
                    eventIdColumn = "I.eventId";
                    notLocalizableTableName = "Speakers";
                    notLocalizableOwner = "_id";
                    LocalizableTableName = "SpeakerLocalization";
                    LocalizableTableOwner = "owner";
                    break;
                case 13:
                    notLocalizableTableName = "Novelties";
                    notLocalizableOwner = "_id";
                    LocalizableTableName = "NoveltiesLocalization";
                    LocalizableTableOwner = "owner";
                    break;
                case 15:
                    notLocalizableTableName = "TouristInfo";
                    notLocalizableOwner = "_id";
                    LocalizableTableName = "TouristicInfoLocalization";
                    LocalizableTableOwner = "owner";
                    CategoryColumn="category";
                    break;
                case 62:
                    notLocalizableTableName = "MMUsers";
                    notLocalizableOwner = "_id";
                    break;
                case 27:
                    notLocalizableTableName = "PublicEvents";
                    notLocalizableOwner = "_id";
                    LocalizableTableName = "EventLocalization";
                    LocalizableTableOwner = "owner";
                    break;
                case 1003:
                    eventIdColumn = "I.eventId";
                    notLocalizableTableName = "ContentPages";
                    notLocalizableOwner = "_id";
                    LocalizableTableName = "ContentPageLocalization";
                    LocalizableTableOwner = "owner";
                    break;
                case 29:
                    notLocalizableTableName = "Facilities";
                    notLocalizableOwner = "_id";
                    LocalizableTableName = "FacilityLocalization";
                    LocalizableTableOwner = "owner";
                    CategoryColumn="category";
                    break;
                case 66:
                    notLocalizableTableName = "TimeLineMessages";
                    notLocalizableOwner = "_id";
                    eventIdColumn = "I.eventId";
                    break;

                default:
                    break;
            }

            HashSet<Integer> result = new HashSet<>();
            String query = tagRelationTableName
                    + " as " + tagRelationTableAlias
                    + " LEFT JOIN " + tagsLocalizationTableName
                    + " as " + tagsLocalizationTableAlias
                    + " on " + tagRelationTableAlias + "." + tagId
                    + " = " + tagsLocalizationTableAlias
                    + "." + tagsLocalizationOwner
                    + " LEFT JOIN " + tagsTableName
                    + " as " + tagsTableAlias
                    + " on "
                    + tagsTableAlias + "." + tagsOwner + " = "
                    + tagRelationTableAlias + "." + tagId
                    + " LEFT JOIN " + notLocalizableTableName
                    + " as " + notLocalizableTableAlias + " on "
                    + notLocalizableTableAlias + "." + notLocalizableOwner + " = "
                    + tagRelationTableAlias + "." + itemId
                    + " LEFT JOIN " + tagsGroupTableName
                    + " as " + tagsGroupTableAlias + " on "
                    + tagsTableAlias + "." + "groupId" + " = "
                    + tagsGroupTableAlias + "." + tagsGroupOwner;
            // Types 62 and 66 have no localization table, so their items are not checked for a
            // language.
            if(!TextUtils.isEmpty(LocalizableTableName))
                query += " LEFT JOIN " + LocalizableTableName
                        + " as " + LocalizableTableAlias + " on "
                        + LocalizableTableAlias + "." + LocalizableTableOwner + " = "
                        + tagRelationTableAlias + "." + itemId;
            // Facilities and tourist info are joined to their category and its localization so
            // that items can be required to have a titled category in the current language.
            if(actionType==29||actionType==15){
                query+= " LEFT JOIN " + "categories"
                        + " AS C on I."+ CategoryColumn + " = C._id"
                + " LEFT JOIN " + "CategoryLocalization"
                        + " as CL on CL." + "owner" +" = C._id";

            }
            String[] projectionIn = new String[]{
                    tagRelationTableAlias + "." + tagId,
                    itemId};


            // Filtering on R.language in WHERE drops every relation row whose tag has no
            // localization in this language, so this LEFT JOIN behaves like an inner join.
            String language_selection = tagsLocalizationTableAlias + "." + tagsLocalizationLanguage + " = '" + language + "'";
            String selectionQuery = language_selection
                    + " AND " + tagRelationTableAlias + "." + "actionType" + " = " + actionType;

            if(!TextUtils.isEmpty(LocalizableTableName))
                selectionQuery += " AND " + LocalizableTableAlias + "." + LocalizableTableLanguage + " = '" + language + "'";
            // With personal news switched on (config "true" in any case, or "1"), only news
            // flagged favoriteSetFromBackEnd is counted.
            if (actionType == 5) {
                String value = getConfigValue("personalNewsEnabled");
                if (value.equalsIgnoreCase("true") || value.equals("1"))
                    selectionQuery += " AND " + "favoriteSetFromBackEnd" + " = 1";
            }
            // A null value leaves and_conditional unfiltered. Otherwise only tags with the
            // matching flag (1 or 0) are kept.
            if (tagsConditionalType != null)
                selectionQuery += " AND " + "and_conditional" + " = " + (tagsConditionalType ? 1 : 0);
            // For content pages, eventId -2 keeps only pages tied to some event (eventId != 0).
            // Any other eventId applies no event filter for this type.
            if (actionType == 1003 && eventId == -2) {
                selectionQuery += " AND " + eventIdColumn + " != 0";
            }
            // Only items that have not ended yet
            if (actionType==27||actionType==1003)
                selectionQuery += " AND I." + "startTime" + " IS NOT NULL AND (SUBSTR(I." + "endTime" + ",1,16) >= ? OR I." + "endTime" + " IS NULL)";

            // The saved-tags join matches on tag and action type, and the IS NOT NULL test then
            // keeps only tags that have a saved row. Several saved rows for one tag collapse in
            // the result set.
            if (savedOnly) {
                query += " LEFT JOIN " + savedTagsTableName + " as " + savedTagsTableAlias
                        + " on (" + tagRelationTableAlias + "." + tagId + " = " + savedTagsTableAlias + "." + savedTagsTagId
                        + " AND " + savedTagsTableAlias + "." + savedTagsActionType + " = " + actionType + ")";
                selectionQuery += " AND " + savedTagsTableAlias + "." + savedTagsActionType + " IS NOT NULL";
            }
            // Programs, exhibitors, news and speakers are limited to this event. Types 27 and 1003
            // are not filtered by event id, even when an event column is set.
            if(!TextUtils.isEmpty(eventIdColumn)&&actionType!=27&&actionType!=1003) {
                selectionQuery += " AND " + eventIdColumn + " = " + eventId;
                if (savedOnly)
                    selectionQuery += " AND " + savedTagsTableAlias + "." + savedTagsEventId + " = " + eventId; //to select only tags saved to selected item types and event
            }

            // A null or empty ids set means no restriction on items here, unlike tagsByIds, where
            // an empty set matches nothing.
            if (ids != null && !ids.isEmpty()) {
                selectionQuery += " AND " + itemId + " in (" + TextUtils.join(", ", ids) + ")";
            }
            if (tagsId != null && !tagsId.isEmpty()) {
                selectionQuery += " AND " + tagRelationTableAlias + "." + tagId + " in (" + TextUtils.join(", ", tagsId) + ")";
            }
            // Private programs are always excluded, and programs with sessions enabled are
            // excluded when sessions are not visible.
            if (actionType == 1) {
                selectionQuery += " AND " + "private" + " = 0";
                if (!sessionsVisible)
                selectionQuery += " AND " + "sessionsEnabled" + " = 0 ";
            }
            // Items without a category, or whose category has no localized title in this language,
            // are dropped.
            if ((actionType == 29||actionType==15)) {
                selectionQuery += " AND I." + CategoryColumn + " IS NOT NULL";
                selectionQuery +=" AND CL." + "localizedCategoryTitle" + " IS NOT NULL";
                selectionQuery +=" AND CL." + "language" + " = '"+language+"'";

            }
            if (actionType == 62) {
                selectionQuery += " AND " + "hidden" + " = 0";
            }
            // With null there is no group filter. With true, only types 62 and 66 get a group flag
            // and other types are left unfiltered. With false, only tags without a group (TG._id
            // IS NULL) are kept.
            if  (withGroupsOnly!=null){
                if(withGroupsOnly) {
                    if (actionType == 62)
                        selectionQuery += " AND " + "userGroup" + " = 1";
                    if (actionType == 66)
                        selectionQuery += " AND " + "timelineGroup" + " = 1";
                }
                else
                    selectionQuery += " AND " + tagsGroupTableAlias + "." + tagsGroupOwner + " IS NULL";
            }

            // This condition must stay identical to the one that adds the "?" for endTime; if they
            // differ, the placeholder count and the argument count no longer match.
            String[] selectionArgs = (actionType==27||actionType==1003? new String[]{DateUtils.getNow()}:null);

            Cursor cursor = getWritableDatabase().query(query, projectionIn, selectionQuery, selectionArgs, null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    // Each relation row yields one value and the set removes duplicates. For
                    // example, an item with three tags gives three rows but only one item id.
                    int itemsIndex = cursor.getColumnIndex(distinctItems ? itemId : tagId);
                    do {
                        result.add(cursor.getInt(itemsIndex));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            return result;
        }

        /**
         * Collects saved tags for this action type across all events.
         */
        public HashSet<Integer> getSavedTags(int actionType) {
            HashSet<Integer> tags = new HashSet<>();

            Cursor cursor =
                    getWritableDatabase().query(
                            "SavedTags",
                            new String[]{"tagId"},
                            "actionType" + " = " + actionType,
                            null, null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex("tagId");
                    do {
                        tags.add(cursor.getInt(columnIndex));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            return tags;
        }
        /**
         * Returns a cursor over ALL_TAGS_TABLE with one row per tag (grouped by T._id). The caller
         * owns the cursor and must close it.
         */
        public Cursor tagsByIds(int actionType, final String language, Set<Integer> ids, int groupId, boolean sortByAndConditional, boolean sortByGroup, boolean withGroupsOnly, boolean withoutGroupOnly, String... projection) {

            // Tag localizations
            final String tagsLocalizationTableAlias = "TLOC";
            final String tagsLocalizationLanguage = "language";

            // Tags
            final String tagsTableAlias = "T";
            final String tagsId = "_id";

            // Tags group
            final String tagsGroupTableAlias = "G";
            final String tagsGroupOwner = "_id";
            final String tagsGroupLocalizationTableAlias = "GLOC";


            // Rows whose group localization language is NULL are kept, so tags whose group has no
            // localization row still appear.
            String language_selection =
                    tagsLocalizationTableAlias + "." + tagsLocalizationLanguage + " = '" + language + "'" +
                            " AND (" + tagsGroupLocalizationTableAlias + "." + tagsLocalizationLanguage + " = '" + language + "'" +
                            " OR " + tagsGroupLocalizationTableAlias + "." + tagsLocalizationLanguage + " iS NULL)";

            String selectionQuery = language_selection;

            // A null set means no restriction on tags, while an empty set forces "1 = 0" so the
            // cursor comes back empty.
            if (ids != null) {
                if (!ids.isEmpty())
                    selectionQuery += " AND " + tagsTableAlias + "." + tagsId + " in (" + TextUtils.join(", ", ids) + ")";
                else selectionQuery += " AND 1 = 0";
            }
            // -1 means any group, 0 means only tags without a group, and any other value means
            // that group id.
            if (groupId != -1) {
                selectionQuery += " AND "+tagsGroupTableAlias+"."+tagsGroupOwner;
                if(groupId==0)
                    selectionQuery+= " IS NULL";
                else
                    selectionQuery+=" = "+groupId;
            }
            if (withGroupsOnly) {
                if (actionType==62)
                    selectionQuery += " AND " + "userGroup" + " = 1";
                if (actionType==66)
                    selectionQuery += " AND " + "timelineGroup" + " = 1";
            }
            if (withoutGroupOnly)
                selectionQuery += " AND " + tagsGroupTableAlias + "." + tagsGroupOwner + " IS NULL";

            String tagsOrder;
            if (sortByAndConditional)
                tagsOrder = String.format("%s, %s.%s, %s COLLATE LOCALIZED", "and_conditional", tagsTableAlias, "tags_order", "localizedTagsTitle");
            else
                tagsOrder = String.format("%s.%s, %s COLLATE LOCALIZED", tagsTableAlias, "tags_order", "localizedTagsTitle");

            // Group order and group title come first, then the tag order. With both flags set, the
            // result is "G.tags_order, GLOC.localizedTagGroupTitle COLLATE
            // LOCALIZED,and_conditional, T.tags_order, localizedTagsTitle COLLATE LOCALIZED".
            if (sortByGroup)
                tagsOrder = String.format("%s.%s, %s.%s COLLATE LOCALIZED,%s", tagsGroupTableAlias, "tags_order", tagsGroupLocalizationTableAlias, "localizedTagGroupTitle", tagsOrder);

            return getWritableDatabase().query(
                    ALL_TAGS_TABLE,
                    projection,
                    selectionQuery,
                    null,
                    tagsTableAlias + "." + tagsId, // "group by"
                    null, // "having"
                    tagsOrder);
        }

        /**
         * True as soon as one of these types reports visible tags; || stops at the first true.
         * Only programs pass true as the last argument.
         */
        public boolean allTagsIsVisible(String language){
            return tagsIsVisible(2,0,language,false) ||
                    tagsIsVisible(4,0, language,false) ||
                    tagsIsVisible(1,0,language,true)||
                    tagsIsVisible(6,0, language,false) ||
                    tagsIsVisible(5,0,language,false) ||
                    tagsIsVisible(13,0,language,false) ||
                    tagsIsVisible(29,0,language,false) ||
                    tagsIsVisible(15,0,language,false)||
                    tagsIsVisible(62,0,language,false);
        }

        /**
         * True when at least one saved row exists for this tag, type and event.
         */
        public boolean isTagSaved(int tag, int actionType, int eventId){
            Cursor cursor=getWritableDatabase().query("SavedTags", new String[]{"tagId"},
                    "tagId"+" = "+tag+
                            " AND "+"actionType"+" = "+actionType+
                            " AND "+"eventId"+" = "+eventId, null, null, null, null);
            try
            {return cursor.moveToFirst();}
            finally
            {cursor.close();}
        }
        /**
         * Saving replaces any row that conflicts on a constraint instead of failing. Unsaving a
         * tag that was never saved deletes nothing.
         */
        public void saveTag(int tag, int actionType, int eventId, boolean favorite) {
            if (favorite) {
                SQLiteDatabase db = getWritableDatabase();
                db.beginTransaction();
                try {
                    final ContentValues values = new ContentValues();
                    values.put("eventId", eventId);
                    values.put("actionType", actionType);
                    values.put("tagId", tag);
                    db.insertWithOnConflict("SavedTags", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else {
                getWritableDatabase().delete("SavedTags",
                        "tagId" + " = " + tag+
                                " AND "+"actionType"+" = "+actionType+
                                " AND "+"eventId"+" = "+eventId, null);
            }
        }
        /**
         * Table and column names go into the SQL verbatim, so they must be plain identifiers. Only
         * rows whose flag equals exactly 1 are returned.
         */
        public HashSet<Integer> getFavorites(String tableName, String columnFavorite) {
            HashSet<Integer> downloaded = new HashSet<>();
            Cursor cursor =
                    getWritableDatabase().query(
                            tableName,
                            new String[]{"_id"},
                            columnFavorite + " = 1",
                            null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex("_id");
                    do {
                        downloaded.add(cursor.getInt(columnIndex));
                    } while (cursor.moveToNext());
                }
                return downloaded;
            } finally {
                cursor.close();
            }
        }

        /**
         * False when no row has this id, and also for any flag value other than 1.
         */
        public boolean isFavorite(int itemId, String tableName, String columnFavorite) {
            Cursor cursor =
                    getWritableDatabase()
                            .query(tableName,
                                    new String[]{columnFavorite},
                                    "_id = " + itemId,
                                    null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(columnFavorite);
                    return cursor.getInt(columnIndex) == 1;
                }
                return false;
            } finally {
                cursor.close();
            }
        }

        /**
         * Writes 1 or 0. An id with no row is left unchanged, and no row is created.
         */
        public void setFavorite(int itemId, String tableName, String columnFavorite, boolean favorite) {
            String query = String.format("UPDATE %s SET %s='%d' WHERE %s='%d'",
                    tableName, columnFavorite, favorite ? 1 : 0, "_id", itemId);
            getWritableDatabase().execSQL(query);
        }

        /**
         * Saving goes through the DAO's createOrUpdate. Removing deletes rows matching value, type
         * and the temp flag.
         */
        public void saveUsersFilter(String value, UsersFilterModel.Type type, boolean save, boolean temp) {
            if (save) {
                SavedUsersFilter usersFilter=new SavedUsersFilter();
                usersFilter.setValue(value);
                usersFilter.setType(type);
                usersFilter.setTemp(temp);
                getSavedUserFiltersDAO().createOrUpdate(usersFilter);
            } else {
                // Value and type are bound as arguments so quotes in a filter value do not break the statement
                StringBuilder where = new StringBuilder();
                where.append("value").append(" = ? AND ");
                where.append("type").append(" = ? AND ");
                where.append("temp").append(" = ").append(temp?1:0);
                // The argument order must follow the placeholders: value first, then type.
                getWritableDatabase().delete("SavedUsersFilter", where.toString(),
                        new String[]{String.valueOf(value), String.valueOf(type)});
            }

        }

        /**
         * Removes every saved filter with this temp flag, whatever its type.
         */
        public void deleteSavedUserFilters(boolean temp) {
            StringBuilder where = new StringBuilder();
            where.append("temp").append(" = ").append(temp?1:0);
            getWritableDatabase().delete("SavedUsersFilter", where.toString(), null);
        }

        /**
         * A null type returns filters of all types, ordered by type. The caller must close the
         * cursor.
         */
        public Cursor getSavedUserFilters(UsersFilterModel.Type type, boolean temp) {
            StringBuilder where = new StringBuilder();
            where.append("temp").append(" = ").append(temp?1:0);
            if(type != null) where.append(" AND ").append("type").append(" = '").append(type).append("'");
            String orderTemplate = "%s";
            String order = String.format(orderTemplate, "type");

            return getWritableDatabase().query(
                    "SavedUsersFilter",
                    null,
                    where.toString(),
                    null, null, null, order);
        }
        public HashSet<String> getSavedUserFiltersList(UsersFilterModel.Type type, boolean temp) {
            HashSet<String> userFilters = new HashSet<>();
            StringBuilder where = new StringBuilder();
            where.append("temp").append(" = ").append(temp?1:0);
            if(type != null) where.append(" AND ").append("type").append(" = '").append(type).append("'");
            Cursor cursor=getSavedUserFilters(type, temp);
            try{
                // No rows gives null, not an empty set, so callers must check for null.
                if(cursor.moveToFirst()) {
                    do{userFilters.add(cursor.getString(cursor.getColumnIndex("value")));
                    } while (cursor.moveToNext());

                }else return null;
            }finally{
                if(!cursor.isClosed()) cursor.close();
            }
            return userFilters;
        }

        /**
         * Returns 0 when no rating is stored for this id, item and type, so 0 cannot be told apart
         * from a missing rating.
         */
        public int getSavedRating(int ratingId, int itemId, int actionType) {
            Cursor cursor =
                    getWritableDatabase().query(
                            "SavedRatings",
                            new String[]{"rating"},
                            "_id" + " = " + ratingId +
                                    " AND " + "itemId" + " = " + itemId +
                                    " AND " + "actionType" + " = " + actionType,
                            null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex("rating");
                    return cursor.getInt(columnIndex);
                }
                return 0;
            } finally {
                cursor.close();
            }
        }
        /**
         * Null either when no row exists or when the stored message is null.
         */
        public String getSavedRatingMessage(int ratingId, int itemId, int actionType) {
            Cursor cursor =
                    getWritableDatabase().query(
                            "SavedRatings",
                            new String[]{"message"},
                            "_id" + " = " + ratingId +
                                    " AND " + "itemId" + " = " + itemId +
                                    " AND " + "actionType" + " = " + actionType,
                            null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex("message");
                    return cursor.getString(columnIndex);
                }
            }
                finally {
                    cursor.close();
                }
            return null;
        }
        /**
         * A row with the same key fields is replaced, so calling this again overwrites the rating,
         * sent state and message.
         */
        public void saveRating(int ratingId, int itemId, int actionType, int rating, boolean sent, String message) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                final ContentValues values = new ContentValues();
                values.put("actionType", actionType);
                values.put("itemId", itemId);
                values.put("_id", ratingId);
                values.put("rating", rating);
                values.put("sent", sent);
                values.put("message",message);
                db.insertWithOnConflict("SavedRatings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // Tags attached to a single item
        public Cursor getTagsForItem(String language, int itemId, int actionType, boolean byTagTitle, boolean onlyTagsWithGroups, String... projection){
            // -----------------------------------------  Table names and aliases --------------------------------------------------------------------
            // Tag relation
            final String tagRelationTableName = "TagsRelations";
            final String tagRelationTableAlias = "L";
            final String tagId = "tagId";
            final String itemId_ = "itemId";
            final String tagRelationActionType = "actionType";
            final String tagRelationOrder = "ord";

            // Tag localization
            final String tagsLocalizationTableName = "TagsLocalization";
            final String tagsLocalizationTableAlias = "R";
            final String tagsLocalizationOwner = "owner";
            final String tagsLocalizationLanguage = "language";

            // Tags
            final String tagsTableName = "Tags";
            final String tagsTableAlias = "T";
            final String tagsOwner = "_id";
            final String tagsOrder = "tags_order";

            // Tags group
            final String tagsGroupTableName = "TagGroups";
            final String tagsGroupTableAlias = "G";
            final String tagsGroupOwner = "_id";

            // Tags group localizations
            final String tagsGroupLocalizationTableName = "TagGroupsLocalization";
            final String tagsGroupLocalizationTableAlias = "GLOC";
            final String tagsGroupLocalizationOwner = "owner";

            // Keeps tags localized in this language whose group is localized in the same language
            // or has no group localization.
            String selectionQuery =
                    tagsLocalizationTableAlias + "." + tagsLocalizationLanguage + " = '" + language + "'" +
                            " AND (" + tagsGroupLocalizationTableAlias + "." + tagsLocalizationLanguage + " = '" + language + "'" +
                            " OR " + tagsGroupLocalizationTableAlias + "." + tagsLocalizationLanguage + " iS NULL)";


            // Setup query table
            String query = tagRelationTableName
                    + " as " + tagRelationTableAlias
                    + " LEFT JOIN " + tagsLocalizationTableName
                    + " as " + tagsLocalizationTableAlias
                    + " on " + tagRelationTableAlias + "." + tagId
                    + " = " + tagsLocalizationTableAlias
                    + "." + tagsLocalizationOwner
                    + " LEFT JOIN " + tagsTableName
                    + " as " + tagsTableAlias
                    + " on "
                    + tagsTableAlias + "." + tagsOwner + " = "
                    + tagRelationTableAlias + "." + tagId
                    + " LEFT JOIN " + tagsGroupTableName
                    + " as " + tagsGroupTableAlias + " on "
                    + tagsTableAlias + "." + "groupId" + " = "
                    + tagsGroupTableAlias + "." + tagsGroupOwner
                    + " LEFT JOIN " + tagsGroupLocalizationTableName
                    + " as " + tagsGroupLocalizationTableAlias + " on "
                    + tagsGroupTableAlias + "." + tagsGroupOwner +
                    " = " + tagsGroupLocalizationTableAlias + "." + tagsGroupLocalizationOwner;

            // Add selection query to get a tags for a certain item
            selectionQuery += " AND " + itemId_+" = "+itemId
                    + " AND "  + tagRelationActionType+" = "+actionType;

            // When false, only ungrouped tags are returned. When true with a type other than 62 or
            // 66, no group filter applies at all.
            if (onlyTagsWithGroups)
            {
                if (actionType == 62)
                    selectionQuery += " AND " + "userGroup" + " = 1";
                if (actionType==66)
                    selectionQuery += " AND " + "timelineGroup" + " = 1";
            }
            else
            {
                selectionQuery += " AND " + tagsGroupTableAlias+"."+tagsGroupOwner + " IS NULL";
            }

            String sortOrder;
            if (byTagTitle) sortOrder = String.format("%s COLLATE LOCALIZED"
                    , "localizedTagsTitle");
            else sortOrder = String.format("%s.%s, %s COLLATE LOCALIZED"
                    , tagRelationTableAlias, tagRelationOrder, "localizedTagsTitle");
            // Group order and group title always come first. For example, the default gives
            // "G.tags_order, localizedTagGroupTitle COLLATE LOCALIZED, L.ord, localizedTagsTitle
            // COLLATE LOCALIZED".
            sortOrder = String.format("%s.%s, %s COLLATE LOCALIZED, %s"
                    , tagsGroupTableAlias, tagsOrder, "localizedTagGroupTitle", sortOrder);

            // Not grouped, so every matching relation row becomes a cursor row. The caller must
            // close the cursor.
            return getWritableDatabase().query(
                    query,
                    projection,
                    selectionQuery,
                    null,
                    null,// "group by"
                    null, // "having"
                    sortOrder);
        }
    }



}
