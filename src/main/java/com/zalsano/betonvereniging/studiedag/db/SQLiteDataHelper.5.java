package com.zalsano.betonvereniging.studiedag.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Open helper whose inner PreparedQueries builds raw SQL over base tables joined to their
 * localization tables.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Контейнер готовых запросов из разных разделов
     */
    public class PreparedQueries {

        /**
         * Expands to "Novelties as L LEFT JOIN NoveltiesLocalization as R on L._id = R.owner". The
         * queries filter on language and non-null titles, so base rows without a localization in
         * that language drop out.
         */
        private String NOVELTY_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Novelties", "NoveltiesLocalization", "_id", "owner");

        private String TOURIST_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s",
                "TouristInfo", "TouristicInfoLocalization", "_id", "owner");

        private String FACILITIES_TABLE = String.format("%s as F LEFT JOIN %s as FL on F.%s = FL.%s",
                "Facilities", "FacilityLocalization", "_id", "owner");

        private String FAQ_TABLE = String.format("%s as F LEFT JOIN %s as FL on F.%s = FL.%s",
                "sections", "SectionLocalization", "_id", "owner");

        /**
         * The INNER JOIN keeps only tourist items linked to a program, one row per link. A tourist
         * item in two requested programs therefore appears twice.
         */
        private String TOURISTS_IN_PROGRAM_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s INNER JOIN %s as P on L.%s = P.%s",
                "TouristInfo", "TouristicInfoLocalization", "_id", "owner", "ProgramsTourists", "_id", "tourist");

        private String BUILDINGS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Buildings", "BuildingLocalization", "_id", "owner");

        private String FLOORS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Floors", "FloorLocalization", "_id", "owner");

        /**
         * Contentlist has no alias, so its columns are named by the full table name. This expands
         * to "Contentlist LEFT JOIN ContentListLocalization as NL ON Contentlist._id = NL.owner
         * LEFT JOIN Submodule as SM ON SM._id = Contentlist.submoduleId".
         */
        private String SUB_MODULES_CONTENT_LIST_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
                "Contentlist",
                "ContentListLocalization",
                "_id",
                "owner",
                "Submodule",
                "_id",
                "submoduleId");

        /**
         * Возвращает все точки по этажам в соответствии с фильтром
         *
         * @param language language
         * @param floorsId идентификаторы для фильтра
         * @param columns  Колонки которые требуется указать
         * @return курсор
         */
        public Cursor floorsWithLocationsByIds(String language, Collection<? extends Integer> floorsId, String... columns) {
            // Both ? placeholders take the same language, first for LL and then for FL. The ids
            // are written into the SQL text, so an empty collection gives an empty IN list that
            // matches nothing. The collection must not be null. Locations with fictive set are
            // left out.
            String where = String.format("%s IS NOT NULL AND %s IS NOT NULL AND %s in (%s) AND LL.%s = ? AND FL.%s = ? AND L.%s = 0",
                    "localizedLocationTitle", "localizedFloorTitle", "L._id", TextUtils.join(", ", floorsId), "language", "language", "fictive"
            );

            // The positional arguments reorder the sort to floors_order, localizedFloorTitle,
            // locations_order and then the location title. Titles containing a letter sort as
            // text, and the rest are cast to int so that "2" comes before "10". SQLite orders
            // integers before text, so numbered titles come before lettered ones, for example "2",
            // "10", "A1".
            String orderBy = String.format("%3$s, %1$s, %4$s, CASE WHEN (%2$s GLOB '*[A-Za-z]*') THEN %2$s ELSE CAST(%2$s AS int) END",
                    "localizedFloorTitle", "localizedLocationTitle", "floors_order", "locations_order");

            SQLiteDatabase database = getWritableDatabase();
            return database.query(FLOOR_LOCATIONS_TABLE, columns, where, new String[]{language, language}, null, null, orderBy);
        }

        /**
         * Returns tourist items belonging to any of the given programs, ordered by pt_order and
         * then localized title. An empty id set matches nothing.
         */
        public Cursor touristsInProgram(String language, Set<Integer> programIds, String... columns) {
            SQLiteDatabase database = getWritableDatabase();

            String where = String.format("%s IS NOT NULL AND %s in (%s) AND %s = ?", "localizedTitle",
                    "program", TextUtils.join(", ", programIds), "language");

            ArrayList<String> columnsList = new ArrayList<>();
            // P.tourist always comes first, followed by the caller's columns as given.
            columnsList.add("P.tourist");

            columnsList.addAll(Arrays.asList(columns));

            columns = columnsList.toArray(new String[columnsList.size()]);

            // Сортировка
            String orderBy = String.format("P.%s, %s COLLATE LOCALIZED", "pt_order", "localizedTitle");

            return database.query(
                    TOURISTS_IN_PROGRAM_TABLE, columns,
                    where, new String[]{
                            language
                    }, null, null, orderBy);
        }

        /**
         * Возвращает все достопримечательности с их категориями
         *
         * @param language язык
         * @param columns  колонки
         * @param touristInfoItems     туристические достопримечательности для отображения
         * @return курсор
         */
        public Cursor touristsWithCategories(String language, Set<Integer> touristInfoItems, String... columns) {
            SQLiteDatabase database = getWritableDatabase();

            StringBuilder whereSB = new StringBuilder();
            // Both ? placeholders take the same language, first for TL and then for CL. An empty
            // id set matches nothing.
            whereSB.append("localizedTitle").append(" IS NOT NULL AND ")
                    .append("localizedCategoryTitle").append(" IS NOT NULL AND ")
                    .append("TL.language").append(" = ? AND ")
                    .append("CL.language").append(" = ?")
                    .append(" AND ")
                    .append("T._id").append(" in (")
                    .append(TextUtils.join(", ", touristInfoItems))
                    .append(")");

            // Сортировка категорий
            String orderBy = String.format("C.%1$s, CL.%2$s COLLATE LOCALIZED, T.%1$s, TL.%3$s COLLATE LOCALIZED",
                    "sequence", "localizedCategoryTitle", "localizedTitle");

            return database.query(TOURISTS_WITH_CATEGORIES_TABLE, columns, whereSB.toString(),
                    new String[]{language, language}, null, null, orderBy);
        }

        /**
         * Возвращает все непубличные программы, в которые входит туристическая достопримечательность
         *
         * @param language       язык
         * @param touristId     идентификатор достопримечательности
         * @param columns        список колонок
         * @return курсор
         */
        public Cursor programsInTourists(String language, int touristId, String... columns) {
            SQLiteDatabase database = getWritableDatabase();

            // The single id is written as a one-element IN list. private = 0 leaves out private
            // programs, and only the language is bound.
            String where = String.format("%s IS NOT NULL AND %s = ? AND %s in (%s) and %s = 0",
                    "localizedProgramsTitle", "language", "tourist", String.valueOf(touristId), "private");

            // Сортировка
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");

            return database.query(
                    PROGRAM_IN_TOURISTS_TABLE, columns,
                    where, new String[]{
                            language
                    }, null, null, orderBy);
        }

        /**
         * Counts the buildings that have a title in the given language. The cursor is closed even
         * if getCount throws.
         */
        public int countOfBuildings(String language) {
            Cursor cursor = allBuildings(language, "_id");

            try {
                int count = cursor.getCount();
                return count;
            } finally {
                cursor.close();
            }
        }

        /**
         * Returns buildings with a title in the given language, ordered by buildings_order and
         * then by title using the locale's collation.
         */
        public Cursor allBuildings(String language, String... columns) {
            SQLiteDatabase database = getWritableDatabase();

            // Условие выборки
            String where = String.format("%s IS NOT NULL AND %s = ?",
                    "localizedBuildingTitle", "language");

            // Сортировка
            String orderBy = String.format("%s, %s COLLATE LOCALIZED",
                    "buildings_order", "localizedBuildingTitle");

            // Отправка запроса в БД
            return database.query(
                    BUILDINGS_TABLE, columns,
                    where, new String[]{
                            language
                    }, null, null, orderBy);
        }

        /**
         * Возвращает все этажи
         *
         * @param language язык выбора
         * @param buildingId здание, к которому прикреплены этажи (-1 - все здания)
         * @param columns  колонки, которые будут доступны для выбора
         * @return курсор
         */
        public Cursor getFloors(String language, int buildingId, String... columns) {
            SQLiteDatabase database = getWritableDatabase();

            StringBuilder where = new StringBuilder();
            where.append("localizedFloorTitle").append(" IS NOT NULL AND ")
                    .append("language").append(" = ?");

            // -1 selects all buildings. Any other value keeps only floors of that building.
            if (buildingId != -1) {
                where.append(" AND ").append("building").append(" in (").append(String.valueOf(buildingId)).append(")");
            }

            // Сортировка
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "floors_order", "localizedFloorTitle");

            return database.query(
                    FLOORS_TABLE, columns,
                    where.toString(), new String[]{
                            language
                    }, null, null, orderBy);
        }

        /**
         * Получение новинок
         *
         * @param language     язык выбора
         * @param isNeedFavorite нужно ли что бы было избранное
         * @param isNeedVisited  нужно ли что бы было просмотренное
         * @param noveltyId    идентификаторы новинок для фильтра
         * @param searchData   строка поиска
         * @param sortColumn   колонка, по которой сортируется
         * @param columns      список колонок
         * @return курсор
         */
        public Cursor getNovelties(String language, boolean isNeedFavorite, Boolean isNeedVisited, Set<Integer> noveltyId, String searchData, String sortColumn, String... columns) {
            SQLiteDatabase database = getWritableDatabase();

            StringBuilder where = new StringBuilder();
            where.append("title").append(" IS NOT NULL AND ")
                    .append("language").append(" = ?");

            if (isNeedFavorite) {
                where.append(" AND ").append("favorite").append(" = 1");
            }

            // This filter has three states. Null skips it, true keeps visited = 1 and false keeps
            // visited = 0.
            if (isNeedVisited != null) {
                where.append(" AND ").append("visited").append(" = ").append((isNeedVisited) ? 1 : 0);
            }

            if (!TextUtils.isEmpty(searchData)) {
                where.append(" AND ")
                        .append("(")
                        .append("title")
                        .append(" like ?")
                        .append(" OR ")
                        .append("briefDescription")
                        .append(" like ?")
                        .append(" OR ")
                        .append("fullDescription")
                        .append(" like ?")
                        .append(")");
            }

            // A null or empty set means no id filter here, unlike the methods that always write
            // the IN list.
            if (noveltyId != null && !noveltyId.isEmpty()) {
                where.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", noveltyId)).append(")");
            }

            // The number of bind arguments must match the placeholders: one without search text,
            // four with it. The search text reaches LIKE unchanged, so a substring match needs %
            // wildcards added by the caller.
            return database.query(NOVELTY_TABLE, columns, where.toString(), TextUtils.isEmpty(searchData) ?
                    new String[]{language} : new String[]{language, searchData, searchData, searchData}, null, null, sortColumn);
        }

        public int getAvailableNoveltyOrder(String language) {
            Cursor cursor = null;
            try {
                // The false for isNeedVisited autoboxes to FALSE, so only unvisited novelties
                // count. Sorting by n_sequence ascending puts the smallest value first.
                cursor = getNovelties(language, false, false, null, null, "n_sequence", "n_sequence");

                // Returns the lowest n_sequence among those rows, or 0 when there are none.
                return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("n_sequence")) : 0;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        /**
         * Возвращает все категории в достопримечательностях
         *
         * @param language язык выбора
         * @param columns  колонки, которые будут доступны для выбора
         * @return курсор
         */
        public Cursor categoriesInTourists(String language, String[] columns,
                                           Set<Integer> categoriesIds, boolean enumerableFavoritesOnly, Set<Integer> touristIds,
                                           String queryText, boolean noItems) {
            SQLiteDatabase database = getWritableDatabase();

            StringBuilder where = new StringBuilder();
            where.append("CL.language").append(" = ? AND ")
                    .append("TL.language").append(" = ?")
                    .append(" AND ").append("displayInInfoList").append(" = 1");

            // "1 = 0" makes the query return no rows while the cursor keeps the same columns.
            if (noItems) {
                where.append(" AND 1 = 0");
            }

            if (categoriesIds != null && !categoriesIds.isEmpty()) {
                where.append(" AND C.").append("_id").append(" in (").append(TextUtils.join(", ", categoriesIds)).append(")");
            }

            if (enumerableFavoritesOnly) {
                where.append(" AND ").append("favorite").append(" = 1");
            }

            if (!TextUtils.isEmpty(queryText)) {
                where.append(" AND ")
                        .append("(")
                        .append("localizedFullDescription")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedTitle")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("address")
                        .append(" LIKE ?")
                        .append(")");
            }

            if (touristIds != null && !touristIds.isEmpty()) {
                where.append(" AND T.").append("_id").append(" in (").append(TextUtils.join(", ", touristIds)).append(")");
            }

            // C._id and category_logo always lead the column list. The columns array must not be
            // null.
            ArrayList<String> columnsList = new ArrayList<>();
            columnsList.add("C._id");
            columnsList.add("C.image as category_logo");
            columnsList.addAll(Arrays.asList(columns));

            columns = columnsList.toArray(new String[columnsList.size()]);

            // Сортировка
            String orderBy = String.format("C.%s, %s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle");

            // The join yields one row per item in a category, and grouping by C._id collapses
            // these into one row per category. Columns that are not aggregated then come from one
            // row of the group picked by SQLite. The bind array holds 2 entries without query text
            // and 5 with it, matching the number of placeholders.
            return database.query(CATEGORIES_EXIST_IN_TOURISTS, columns, where.toString(),
                    TextUtils.isEmpty(queryText) ? new String[]{language, language} : new String[]{language, language, queryText, queryText, queryText}, "C._id", null, orderBy);
        }

        /**
         * Получение туристических достопримечательностей по категории
         *
         * @param language     язык выбора
         * @param categoryId   категория
         * @param itemIds     идентификаторы туристических достопримечательностей
         * @param isNeedFavorite нужно ли что бы достопримечательности были избранными
         * @param searchData   строка поиска
         * @return курсор
         */
        public Cursor touristsByCategory(String language, int categoryId, Set<Integer> itemIds, boolean isNeedFavorite,
                                         String searchData) {
            SQLiteDatabase database = getWritableDatabase();

            StringBuilder where = new StringBuilder();
            where.append("language").append(" = ? AND ").append("category").append(" = ?")
                    .append(" AND ").append("displayInInfoList").append(" = 1");

            if (itemIds != null && !itemIds.isEmpty()) {
                where.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", itemIds)).append(")");
            }

            if (isNeedFavorite) {
                where.append(" AND ").append("favorite").append(" = 1");
            }

            if (!TextUtils.isEmpty(searchData)) {
                where.append(" AND ")
                        .append("(")
                        .append("localizedFullDescription")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedTitle")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("address")
                        .append(" LIKE ?")
                        .append(")");
            }

            ArrayList<String> columnsList = new ArrayList<>();
            columnsList.add("_id");
            columnsList.add("category");
            columnsList.add("favorite");
            columnsList.add("T.image as item_logo");
            columnsList.add("localizedTitle as item_title");
            columnsList.add("status");

            String[] columns = columnsList.toArray(new String[columnsList.size()]);

            // Сортировка
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedTitle");

            // The bind order follows the placeholders: language, category id, then the search text
            // three times. The column list is fixed and is not taken from the caller.
            return database.query(TOURIST_TABLE, columns, where.toString(), TextUtils.isEmpty(searchData) ?
                    new String[]{language, String.valueOf(categoryId)} : new String[]{language, String.valueOf(categoryId), searchData, searchData, searchData}, null, null, orderBy);

        }

        /**
         * Возвращает все достопримечательности для карты
         * @param language язык
         * @param columns  колонки
         * @param touristsForMapItems     туристические достопримечательности для отображения
         * @return курсор
         */
        public Cursor getTouristsForMap(String language, Set<Integer> touristsForMapItems,
                                        boolean favorites, boolean needSort, String queryText, String... columns) {

            SQLiteDatabase database = getWritableDatabase();
            StringBuilder where = new StringBuilder();
            where.append("language").append(" = ? AND ")
                    .append("displayInInfoList").append(" = 1");

            if (touristsForMapItems != null && !touristsForMapItems.isEmpty()) {
                where.append(" AND ").append("T.").append("_id").append(" in (").append(TextUtils.join(", ", touristsForMapItems)).append(")");
            }

            if (favorites) {
                where.append(" AND ").append("favorite").append(" = 1");
            }

            if (!TextUtils.isEmpty(queryText)) {
                where.append(" AND ")
                        .append("(")
                        .append("localizedFullDescription")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedTitle")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("address")
                        .append(" LIKE ?")
                        .append(")");
            }

            // Categories sort by sequence descending and items by sequence ascending, then by
            // title without case. NOCASE folds ASCII letters only.
            String orderBy = String.format("C.%s DESC, T.%s, %s COLLATE NOCASE",
                    "sequence", "sequence", "localizedTitle");

            Cursor cursor = database.query(TOURIST_FOR_MAP_TABLE, columns, where.toString(),
                    TextUtils.isEmpty(queryText) ? new String[]{language} : new String[]{language, queryText, queryText, queryText}, null, null, orderBy);

            return cursor;
        }

        /**
         * Возвращает все категории в услугах
         *
         * @param language   язык выбора
         * @param categoriesId Категории, по которым требуется выбрать
         * @param itemIds    услуги, по которым требуется выбрать
         * @param columns    колонки, которые будут доступны для выбора
         * @return курсор
         */
        public Cursor categoriesInFacilities(String language, Set<Integer> categoriesId, Set<Integer> itemIds,
                                              String queryText, boolean noItems, String[] columns) {

            // Выбор по идентификатору и языку
            StringBuilder where = new StringBuilder();
            where.append("CL.language").append(" = ? AND ")
                    .append("FL.language").append(" = ?");

            if (noItems) {
                where.append(" AND 1 = 0");
            }

            if (!TextUtils.isEmpty(queryText)) {
                where.append(" AND ")
                        .append("(")
                        .append("localizedFacilityFullDescr")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedFacilityTitle")
                        .append(" LIKE ?")
                        .append(")");
            }

            if (categoriesId != null && !categoriesId.isEmpty()) {
                where.append(" AND C.").append("_id").append(" in (").append(TextUtils.join(", ", categoriesId)).append(")");
            }

            if (itemIds != null && !itemIds.isEmpty()) {
                where.append(" AND F.").append("_id").append(" in (").append(TextUtils.join(", ", itemIds)).append(")");
            }

            ArrayList<String> columnsList = new ArrayList<>();
            columnsList.add("C._id");
            columnsList.add("C.image as category_logo");
            columnsList.addAll(Arrays.asList(columns));

            columns = columnsList.toArray(new String[columnsList.size()]);

            // Сортировка
            String orderBy = String.format("C.%s, %s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle");

            // queryText is bound twice here because the facility search uses two LIKE terms.
            // Grouping by C._id gives one row per category.
            return SQLiteDataHelper.this.getWritableDatabase().query(CATEGORIES_EXIST_IN_FACILITIES, columns, where.toString(),
                    TextUtils.isEmpty(queryText) ? new String[]{language, language} : new String[]{language, language, queryText, queryText}, "C._id", null, orderBy);
        }

        public Cursor facilitiesByCategory(String language, int categoryId, Set<Integer> itemIds,
                                            String searchData) {
            SQLiteDatabase database = getWritableDatabase();

            StringBuilder where = new StringBuilder();
            where.append("language").append(" = ? AND ")
                    .append("category").append(" = ?");

            if (!TextUtils.isEmpty(searchData)) {
                where.append(" AND ")
                        .append("(")
                        .append("localizedFacilityFullDescr")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedFacilityTitle")
                        .append(" LIKE ?")
                        .append(")");
            }

            if (itemIds != null && !itemIds.isEmpty()) {
                where.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", itemIds)).append(")");
            }

            ArrayList<String> columnsList = new ArrayList<>();
            columnsList.add("_id");
            columnsList.add("category");
            columnsList.add("F.image as item_logo");
            columnsList.add("localizedFacilityTitle as item_title");

            String[] columns = columnsList.toArray(new String[columnsList.size()]);

            // Сортировка
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedFacilityTitle");
            // The facility search has only two LIKE terms, so the search text is bound twice.
            return database.query(
                    FACILITIES_TABLE, columns,
                    where.toString(), TextUtils.isEmpty(searchData) ? new String[]{language, String.valueOf(categoryId)} : new String[]{language, String.valueOf(categoryId), searchData, searchData},
                    null, null, orderBy);

        }

        /**
         * Возвращает все пункты, теги которых удовлетворяют условиям
         *
         * @param showType               Тип отображения, к которому нужно получить данные
         * @param language               язык
         * @param filteredProgramIds  Выбранные теги, хотя бы один из которых должен быть у элемента
         * @param conditionalElementIds Выбранные теги с условием "И"
         * @return набор идентификаторов подходящих элементов
         */
        public HashSet<Integer> getItemsWithConditionalTags(int showType, String language,
                                                     Set<Integer> filteredProgramIds,
                                                     Set<Integer> conditionalElementIds) {

            // Collects the ids of items whose tags satisfy the filters. The set is empty when
            // nothing matches.
            HashSet<Integer> conditionalIds = new HashSet<>();

            String tableName = null;
            String commonLanguageColumn = null;
            String idsColumn = null;

            // Only show types 15 and 29 choose a table and id column, so callers must pass one of
            // them.
            switch (showType) {
                // достопримечательности
                case 15:
                    tableName = TOURIST_TABLE;
                    commonLanguageColumn = "language";
                    idsColumn = "_id";
                    break;
                // услуги
                case 29:
                    tableName = FACILITIES_TABLE;
                    commonLanguageColumn = "language";
                    idsColumn = "_id";
                    break;
            }

            StringBuilder where = new StringBuilder();
            where.append(commonLanguageColumn ).append(" = ?");

            Cursor cursorWithIds = null;

            try {

                HashSet<Integer> parentTags;

                cursorWithIds = SQLiteDataHelper.this.getWritableDatabase().query(tableName, new String[]{idsColumn},
                        where.toString(), new String[]{language},
                        null, null, null);

                if (cursorWithIds.moveToFirst()) {
                    do {
                        int idIndex = cursorWithIds.getColumnIndex(idsColumn);
                        int id = cursorWithIds.getInt(idIndex);
                        // One tag lookup runs for every row of the id cursor, so the cost grows
                        // with the number of items localized in this language.
                        parentTags = getPreparedQueries().getTagsIdsForItem(language, id, showType, true, -1, false);
                        // Items with no tags are never added, whatever the filters. With both sets
                        // null, nothing is added at all.
                        if (parentTags != null && !parentTags.isEmpty()) {

                            boolean containRequiredTag = false;
                            boolean containRequiredAndConditionals = false;

                            if (filteredProgramIds != null) {
                                for (int tag : filteredProgramIds) {
                                    if (parentTags.contains(tag)) {
                                        containRequiredTag = true;
                                        break;
                                    }
                                }
                            }
                            if (conditionalElementIds != null) {
                                for (int tagAnd : conditionalElementIds) {
                                    if (parentTags.contains(tagAnd)) {
                                        containRequiredAndConditionals = true;
                                        break;
                                    }
                                }
                            }

                            // If either tag set is null or empty, an item passes when it holds any
                            // tag from either set. Only when both sets are non-empty must it hold
                            // at least one tag from each. Example: filtered {1, 2}, conditional
                            // {5}: tags {2, 7} fail and tags {2, 5} pass. With conditional empty,
                            // tags {2, 7} pass.
                            if (conditionalElementIds == null || conditionalElementIds.isEmpty() ||
                                    filteredProgramIds == null || filteredProgramIds.isEmpty()) {
                                if (containRequiredAndConditionals || containRequiredTag) {
                                    conditionalIds.add(id);
                                }
                            } else {
                                if (containRequiredTag && (containRequiredAndConditionals || conditionalElementIds.isEmpty())) {
                                    conditionalIds.add(id);
                                }
                            }
                        }
                    } while (cursorWithIds.moveToNext());
                }

            } finally {
                if (cursorWithIds != null && !cursorWithIds.isClosed()) cursorWithIds.close();
            }

            return conditionalIds;
        }

        public Cursor faqByCategory(String language, int categoryId,
                                     String... columns) {
            SQLiteDatabase database = getWritableDatabase();

            // The bind order is language first, then category id. Sections lacking a title or
            // description are left out.
            String whereString = String.format("%s = ? AND %s = ? AND %s IS NOT NULL AND %s IS NOT NULL"
                    , "language", "category", "localizedSectionTitle", "localizedSectionDescription");

            ArrayList<String> columnsList = new ArrayList<>();
            columnsList.add("F.image as item_logo");
            columnsList.add("localizedSectionTitle as item_title");
            columnsList.addAll(Arrays.asList(columns));

            columns = columnsList.toArray(new String[columnsList.size()]);

            // Сортировка
            String orderBy = String.format("F.%s, %s COLLATE LOCALIZED", "sequence", "localizedSectionTitle");
            return database.query(
                    FAQ_TABLE, columns, whereString, new String[]{
                            language,
                            String.valueOf(categoryId),
                    }, null, null, orderBy);
        }

        /**
         * Возвращает все категории в FAQ
         *
         * @param language   язык выбора
         * @param columns    колонки, которые будут доступны для выбора
         * @return курсор
         */
        public Cursor categoriesInFaq(String language, String[] columns) {
            SQLiteDatabase database = getWritableDatabase();

            // Выбор по языку
            String where = String.format("CL.%s = ? AND FL.%s = ? AND %s IS NOT NULL AND %s IS NOT NULL",
                    "language", "language", "localizedSectionTitle", "localizedSectionDescription");

            ArrayList<String> columnsList = new ArrayList<>();
            columnsList.add("C._id");
            columnsList.add("C.image as category_logo");
            columnsList.addAll(Arrays.asList(columns));

            columns = columnsList.toArray(new String[columnsList.size()]);

            // Сортировка
            String orderBy = String.format("C.%s, %s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle");

            // Grouping by C._id collapses the rows for each section into one row per category.
            return database.query(CATEGORIES_EXIST_IN_FAQ, columns, where, new String[]{language, language}, "C._id", null, orderBy);
        }

        public Cursor getContentList(int actionType, boolean includeNoActionTypeItems, int eventId, String language, String... columns) {
            SQLiteDatabase database = getReadableDatabase();

            StringBuilder where = new StringBuilder();

            where.append("(")
                    .append("localized_title")
                    .append(" is NOT NULL) and (")
                    .append("language")
                    .append(" = ?) AND ")
                    .append("eventId")
                    .append(" = ")
                    .append(eventId);

            // With the flag set, rows with no actionType are kept alongside rows of the given
            // type. Without it, only an exact match counts, because NULL never equals a number.
            if (includeNoActionTypeItems) {
                where.append(" AND ((").append("actionType").append(" = ").append(actionType).append(") OR (")
                        .append("actionType").append(" IS NULL))");
            } else {
                where.append(" AND (").append("actionType").append(" = ").append(actionType).append(")");
            }

            //sorting
            String orderBy = String.format("%1$s, %2$s  COLLATE LOCALIZED",
                    "_order", "localized_title");

            // _id есть в нескольких таблицах, поэтому уточняем таблицу
            for (int i = 0; i < columns.length; i++) {
                // _id exists in both Contentlist and Submodule, so a bare "_id" would be
                // ambiguous. It is qualified with the table name because Contentlist has no alias.
                // This rewrites the caller's array in place, and only an entry exactly equal to
                // "_id" is changed.
                if ("_id".equals(columns[i])) columns[i] = "Contentlist." + columns[i];
            }

            return database.query(
                    SUB_MODULES_CONTENT_LIST_TABLE, columns,
                    where.toString(), new String[]{language},
                    null, null, orderBy);
        }

        /**
         * Надо ли отображать строку по подпунктам таблицы tags
         *
         * @param actionType      тип действия
         * @param eventId         идентификатор мероприятия
         * @param language        язык
         * @param sessionsVisible отображаются ли сессии
         * @return Есть ли какие то записи в таблице по условию с переданными данными
         */
        public boolean tagsIsVisible(int actionType, int eventId, String language, boolean sessionsVisible) {
                // Returns true when tagsByActionType gives at least one entry for these arguments.
                return tagsByActionType(actionType, null, null, eventId, language, false, false, sessionsVisible).size() != 0;
        }
    }

}
