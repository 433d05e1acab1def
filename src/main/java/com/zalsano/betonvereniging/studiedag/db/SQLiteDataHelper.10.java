package com.zalsano.betonvereniging.studiedag.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserModel;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.HashSet;
import java.util.Set;

/**
 * The caller owns every Cursor returned here and must close it.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

  /**
   * Builds and runs the SQL queries for pdfs, locations, relations,
   * ratings, content, interactions, localizations and chats.
   */
  public class PreparedQueries {
    /**
     * The left join keeps relation rows that have no matching Pdfs row. getPdfs then removes them
     * through the "title IS NOT NULL" condition.
     */
    private String PDFS_RELATIONS_TABLE = String.format(
        "%s as L LEFT JOIN %s as R on L.%s = R.%s",
        "PdfRelations", "Pdfs",
        "pdfId",
        "_id"
    );
    /**
     * Returns the pdfs attached to one item of one action type, sorted by title with the current
     * locale's collation.
     */
    public Cursor getPdfs(int itemId, int actionType, String... columns) {
      StringBuilder where = new StringBuilder();
      where.append("title").append(" IS NOT NULL AND ");
      where.append("itemId").append(" = ").append(itemId).append(" AND ");
      where.append("actionType").append(" = ").append(actionType);

      String orderBy = String.format("%s COLLATE LOCALIZED", "title");
      return getWritableDatabase().query(
          PDFS_RELATIONS_TABLE,
          columns,
          where.toString(),
          null,
          null,
          null,
          orderBy
      );
    }

    /**
     * Duplicate itemIds collapse in the set. An empty set means no visible nearby entries exist
     * for the type.
     */
    public HashSet<Integer> getNearBy(int actionType) {
      HashSet<Integer> result = new HashSet<>();

      final String where = String.format("%s = 1 AND %s = %d",
          "isVisible",
          "actionType",
          actionType
      );
      Cursor cursor = getWritableDatabase().query(
          "NearBy",
          new String[] {"itemId"},
          where, null, null, null, null
      );
      // The cursor is closed in finally, so it is released even if reading a row throws.
      try {
        if (cursor.moveToFirst()) {
          do {
            result.add(cursor.getInt(cursor.getColumnIndex("itemId")));
          } while (cursor.moveToNext());
        }
      } finally {
        if (!cursor.isClosed()) {
          cursor.close();
        }
      }
      return result;
    }

    public Cursor getActionNearBy(int actionId, String... columns) {
      final String where = String.format("%s = %d",
          "actionId",
          actionId
      );
      return getWritableDatabase().query(
          "ActionNearBy",
          columns,
          where, null, null, null, null
      );
    }

    /**
     * Getting location list for item (exhibitors, sponsors or novelties).
     * A limit or id of -1 means no limit or any item.
     */
    public Cursor getItemLocations(boolean isLeft, int actionType, String language, int id, int limit, boolean addSortByFloor, boolean withoutLocation, String... columns) {
      StringBuilder table = new StringBuilder();
      StringBuilder where = new StringBuilder();
      StringBuilder orderBy = new StringBuilder();

      String itemTable = null;
      String itemLocalizationTable = null;
      String itemIdColumn = null;
      String itemLocalizationOwnerColumn = null;
      String itemLocalizationTitleColumn = null;
      String itemLocalizationLanguageColumn = null;

      // Only action types 2, 13 and 6 set the table names used to build the joins below.
      switch (actionType) {
        case 2:
          itemTable = "Exhibitors";
          itemLocalizationTable = "ExhibitorLocalization";
          itemIdColumn = "_id";
          itemLocalizationOwnerColumn = "owner";
          itemLocalizationTitleColumn = "title";
          itemLocalizationLanguageColumn = "language";
          break;

        case 13:
          itemTable = "Novelties";
          itemLocalizationTable = "NoveltiesLocalization";
          itemIdColumn = "_id";
          itemLocalizationOwnerColumn = "owner";
          itemLocalizationTitleColumn = "title";
          itemLocalizationLanguageColumn = "language";
          break;

        case 6:
          itemTable = "Sponsors";
          itemLocalizationTable = "SponsorLocalization";
          itemIdColumn = "_id";
          itemLocalizationOwnerColumn = "owner";
          itemLocalizationTitleColumn = "localizedSponsorTitle";
          itemLocalizationLanguageColumn = "language";
          break;
      }

      table
          .append(itemTable).append(" AS I");

      table
          .append(" LEFT JOIN ").append(itemLocalizationTable)
          .append(" AS ILOC ON I.").append(itemIdColumn)
          .append(" = ILOC.").append(itemLocalizationOwnerColumn);

      table
          .append(" LEFT JOIN ").append("ItemRelations")
          .append(" AS R ON I.").append(itemIdColumn)
          .append(" = R.").append("left_item_id");

      table
          .append(" LEFT JOIN ").append("Locations")
          .append(" AS L ON L.").append("_id")
          .append(" = R.").append("right_item_id");

      table
          .append(" LEFT JOIN ").append("Floors")
          .append(" AS F ON F.").append("_id")
          .append(" = L.").append("floor");

      table
          .append(" LEFT JOIN ").append("LocationLocalization")
          .append(" AS LLOC ON LLOC.").append("owner")
          .append(" = L.").append("_id");

      table
          .append(" LEFT JOIN ").append("FloorLocalization")
          .append(" AS FLOC ON FLOC.").append("owner")
          .append(" = F.").append("_id");




      // An id of -1 skips the item filter. isLeft chooses which relation side must equal id.
      if (id != -1) {
        where
            .append(isLeft ? "left_item_id" : "right_item_id").append(" = ").append(id).append(" AND ");
      }

      // Because of the LEFT JOIN, an item with no relation row has left_action_type NULL, so this
      // branch returns only items without any location. In the other branch, the language checks
      // on LLOC and FLOC drop every row lacking a location or floor title in that language.
      if (withoutLocation) {
        where
            .append("left_action_type").append(" IS NULL AND ");

      } else {
        where
            .append("left_action_type").append(" = ").append(actionType).append(" AND ")
            .append("right_action_type").append(" = ").append(3);
        where.append(" AND ").append("localizedLocationTitle").append(" IS NOT NULL AND LLOC.").append("language").append(" = '").append(language).append("'");

        where.append(" AND ").append("localizedFloorTitle").append(" IS NOT NULL AND FLOC.").append("language").append(" = '").append(language).append("'").append(" AND ");
      }

      where
          .append(itemLocalizationTitleColumn).append(" IS NOT NULL AND ILOC.").append(itemLocalizationLanguageColumn).append(" = '").append(language).append("'");


      // Floor order is added ahead of location order only when requested, with floors that have no
      // order placed last.
      if (addSortByFloor) {
        orderBy
            .append("F.").append("floors_order").append(" IS NULL, ")
            .append("F.").append("floors_order").append(", ");
      }
      // "X IS NULL" sorts as 0 for present values and 1 for NULL, so rows missing an order or
      // title fall to the end. In the CASE, titles containing a letter sort as text and all others
      // are cast to int. For example, "10", "2" and "Hall A" come out as 2, 10, Hall A, because
      // SQLite puts integers before text.
      orderBy.append("locations_order").append(" IS NULL, ").append("locations_order").append(", ")
          .append("localizedFloorTitle").append(" IS NULL, ")
          .append("localizedLocationTitle").append(" IS NULL, ")
          .append("CASE WHEN (").append("localizedLocationTitle").append(" GLOB '*[A-Za-z]*') THEN ")
          .append("localizedLocationTitle").append(" ELSE CAST(")
          .append("localizedLocationTitle").append(" AS int) END, ")
          .append(itemLocalizationTitleColumn).append(" COLLATE LOCALIZED");

      return getWritableDatabase().query(
          table.toString(),
          columns,
          where.toString(),
          null,
          null,
          (limit != -1 ? String.valueOf(limit) : null),
          orderBy.toString()
      );
    }

    /**
     * Getting locations list for item.
     */
    public String getItemLocationsList(boolean isLeft, int actionType, String language, int id, boolean addSortByFloor) {
      // Location titles are joined with ", ", for example "Hall A, Hall B". The result is an empty
      // string when no location matches.
      StringBuilder result = new StringBuilder();
      final String[] COLUMNS = {
          String.format("LLOC.%s", "localizedLocationTitle")
      };
      Cursor cursor = null;
      try {
        cursor = getItemLocations(isLeft, actionType, language, id, -1, addSortByFloor, false, COLUMNS);
        if (cursor.moveToFirst()) {
          final int locationTitleIndex = cursor.getColumnIndex("localizedLocationTitle");
          do {
            if (result.length() > 0) {
              result.append(", ");
            }
            result.append(cursor.getString(locationTitleIndex));
          } while (cursor.moveToNext());
        }
      } finally {
        if (cursor != null && !cursor.isClosed()) {
          cursor.close();
        }
      }
      return result.toString();
    }

    public boolean moduleHaveLocations(int actionType, String language, String... columns) {
      // This is an existence check: the result is true when at least one item of this type has a
      // location localized in the given language.
      return getItemLocations(true, actionType, language, -1, -1, false, false).moveToFirst();
    }

    /**
     * Get items, related with first item with order by relation order
     */
    public Cursor getItemRelations(boolean isLeft, int eventId, String language, int leftItemId, int leftActionType, int rightActionType, String... columns) {
      Cursor cursor = null;
      // When both action types are equal, no query runs and the method returns null, so callers
      // must check the cursor before use.
      if (leftActionType != rightActionType) {

        boolean newLocalization = false;

        StringBuilder table = new StringBuilder();
        StringBuilder where = new StringBuilder();

        String leftTable = null;
        String leftLocalizationTable = null;
        String leftIdColumn = null;
        String leftLocalizationOwnerColumn = null;
        String orderBy = null;

        // The switch picks the table for the opposite end of the relation. With isLeft, leftItemId
        // is matched as the left item and the rows are the right-hand items.
        switch (isLeft ? rightActionType : leftActionType) {
          case 1:
            leftTable = "Programs";
            leftLocalizationTable = "ProgramLocalization";
            leftIdColumn = "_id";
            leftLocalizationOwnerColumn = "owner";
            where
                .append("localizedProgramsTitle").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'")
                .append(" AND ").append("private").append(" = 0");
            orderBy = String.format("%s, %s COLLATE LOCALIZED",
                "startTime",
                "localizedProgramsTitle"
            );
            break;

          case 4:
            leftTable = "Speakers";
            leftLocalizationTable = "SpeakerLocalization";
            leftIdColumn = "_id";
            leftLocalizationOwnerColumn = "owner";
            where
                .append("localizedSpeakerFullName").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'");
            orderBy = String.format("%s COLLATE LOCALIZED, %s COLLATE LOCALIZED",
                "localizedSpeakerFirstName",
                "localizedSpeakerFullName"
            );
            break;

          case 29:
            leftTable = "Facilities";
            leftLocalizationTable = "FacilityLocalization";
            leftIdColumn = "_id";
            leftLocalizationOwnerColumn = "owner";
            where
                .append("localizedFacilityTitle").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'");
            orderBy = String.format("%s, %s COLLATE LOCALIZED",
                "sequence",
                "localizedFacilityTitle"
            );
            break;

          case 2:
            leftTable = "Exhibitors";
            leftLocalizationTable = "ExhibitorLocalization";
            leftIdColumn = "_id";
            leftLocalizationOwnerColumn = "owner";
            where
                .append("title").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'");
            orderBy = String.format("%s COLLATE LOCALIZED",
                "title"
            );
            break;

          case 13:
            leftTable = "Novelties";
            leftLocalizationTable = "NoveltiesLocalization";
            leftIdColumn = "_id";
            leftLocalizationOwnerColumn = "owner";
            where
                .append("title").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'");
            // Novelties sort by title with the UNICODE collation, unlike the LOCALIZED collation
            // used by the other types.
            orderBy = String.format("%s COLLATE UNICODE",
                "title"
            );
            break;

          case 71:
            newLocalization = true;
            leftTable = "MyContent";
            leftLocalizationTable = "Localizations";
            leftIdColumn = "_id";
            where
                .append("ILOC.").append("title").append(" IS NOT NULL AND ILOC.").append("language").append(" = '").append(language).append("'");
            orderBy = String.format("I.%s, ILOC.%s COLLATE LOCALIZED",
                "mycontent_order",
                "title"
            );
            break;

          case 62:
            leftTable = "MMUsers";
            leftIdColumn = "_id";
            where
                .append("(").append("full_name").append(" IS NOT NULL OR ").append("last_name").append(" IS NOT NULL)");
            orderBy = String.format("%s", MMUserModel.ORDER_BY_CURRENT_NAME);
            break;

        }

        table.append(leftTable).append(" AS I");
        // MMUsers has no localization table, so no ILOC join is added for it and its where clause
        // refers to the user table only.
        if (leftLocalizationTable != null) {
          // The shared Localizations table is keyed by itemId plus actionType, so the join alone
          // would also match localizations of other item kinds. The extra actionType condition
          // keeps only this kind.
          if (newLocalization) {
            table
                .append(" LEFT JOIN ").append(leftLocalizationTable).append(" AS ILOC ON I.").append(leftIdColumn).append(" = ILOC.").append("itemId");
            where
                .append(" AND ILOC.").append("actionType").append(" = ").append((isLeft ? rightActionType : leftActionType));
          } else {
            table
                .append(" LEFT JOIN ").append(leftLocalizationTable).append(" AS ILOC ON I.").append(leftIdColumn).append(" = ILOC.").append(leftLocalizationOwnerColumn);
          }
        }
        // The INNER JOIN keeps only items that have a relation row. The join column is the side
        // opposite to the one filtered by leftItemId.
        table
            .append(" INNER JOIN ").append("ItemRelations").append(" AS R ON I.").append(leftIdColumn).append(" = R.").append(isLeft ? "right_item_id" : "left_item_id");


        where.append(" AND ");
        where.append(isLeft ? "left_item_id" : "right_item_id").append(" = ").append(leftItemId).append(" AND ").append("left_action_type").append(" = ");
        where.append(leftActionType).append(" AND ").append("right_action_type").append(" = ").append(rightActionType);

        // The event filter applies only to the relation with left type 1 and right type 2. Every
        // other pair ignores eventId.
        if (leftActionType == 1 && rightActionType == 2) {
          where.append(" AND I.").append("eventId").append(" = ").append(eventId);
        }
        // Relation order always comes first; the per-type ordering chosen in the switch only
        // breaks ties between rows with the same ir_order.
        orderBy = String.format("R.%s, %s", "ir_order", orderBy);

        cursor = getWritableDatabase().query(
            table.toString(),
            columns,
            where.toString(),
            null,
            null,
            null,
            orderBy
        );
      }
      return cursor;
    }

    private String TOURISTS_IN_TOURIST_RIGHT_TABLE = String.format(
        "%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as R on T.%s = R.%s",
        "TouristInfo",
        "TouristicInfoLocalization",
        "_id",
        "owner",
        "ItemRelations",
        "_id",
        "right_item_id"
    );

    private String TOURISTS_IN_TOURIST_LEFT_TABLE = String.format(
        "%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as R on T.%s = R.%s",
        "TouristInfo",
        "TouristicInfoLocalization",
        "_id",
        "owner",
        "ItemRelations",
        "_id",
        "left_item_id"
    );

    /**
     * The ids from both relation directions are merged into a set, so an item related both ways
     * appears once.
     */
    public Cursor touristsInTourist(String language, int id, String[] columns) {
      Set<Integer> ids = new HashSet<>();
      ids.addAll(touristsInTouristIds(language, id, true));
      ids.addAll(touristsInTouristIds(language, id, false));
      return touristsWithCategories(language, ids, columns);
    }

    public Set<Integer> touristsInTouristIds(
        String language,
        int id,
        boolean left,
        String... columns) {
      Set<Integer> ids = new HashSet<>();
      Cursor cursor;
      final int actionTyre = 15;

      final SQLiteDatabase db = getWritableDatabase();

      // Both ends of the relation must have action type 15. The language is bound as a selection
      // argument rather than inlined.
      final String where = String.format("%s IS NOT NULL AND %s = %s AND TL.%s = ? AND %s = %d AND %s = %d",
          "localizedTitle",
          left ? "left_item_id" : "right_item_id",
          id,
          "language",
          "left_action_type", actionTyre,
          "right_action_type", actionTyre
      );

      // When left is true, the where clause matches left_item_id, and this table joins T on
      // right_item_id, so T rows are the related items on the other end. The false case mirrors
      // this.
      cursor = db.query(
          left ? TOURISTS_IN_TOURIST_RIGHT_TABLE : TOURISTS_IN_TOURIST_LEFT_TABLE,
          columns,
          where,
          new String[]{language},
          null,
          null,
          null
      );
      try {
        if (cursor.moveToFirst()) {
          do {
            int tempId = cursor.getInt(cursor.getColumnIndex("_id"));
            // The item itself is excluded, so a self-relation never lists the item as related to
            // itself.
            if (id != tempId) {
              ids.add(tempId);
            }
          } while (cursor.moveToNext());
        }
      } finally {
        cursor.close();
      }

      return ids;
    }


    /**
     * The joined Localizations rows are limited to action type 1004 and the given language.
     * Results are ordered by ratings_order, then by title.
     */
    public Cursor getRatings(String language, int itemId, int actionType, String... columns) {
      StringBuilder table = new StringBuilder();
      table
          .append("Ratings").append(" AS R")
          .append(" LEFT JOIN ").append("Localizations")
          .append(" as L on R.").append("_id").append(" = L.").append("itemId");

      StringBuilder where = new StringBuilder();
      where
          .append("L.").append("language").append(" = '").append(language).append("'")
          .append(" AND L.").append("actionType").append(" = ").append(1004);

      String orderBy = String.format("R.%s, L.%s COLLATE LOCALIZED", "ratings_order", "title");
      return getWritableDatabase().query(
          table.toString(),
          columns,
          where.toString(),
          null,
          null,
          null,
          orderBy
      );
    }

    public Cursor getImages(String language, int itemId, int actionType, String... columns) {
      StringBuilder where = new StringBuilder();
      where.append("left_action_type").append(" = ").append(actionType).append(" ");
      where.append("AND ").append("left_item_id").append(" = ").append(itemId);

      return getWritableDatabase().query(
          "ItemRelations",
          columns,
          where.toString(),
          null,
          null,
          null,
          null
      );
    }

    public int getMaxRatingStarsCount(String language, int itemId, int actionType) {
      Cursor cursor = null;
      try {
        cursor = getRatings(language, itemId, actionType, String.format("MAX(%s)", "starsCount"));
        if (cursor.moveToFirst()) {
          // MAX over no rows still yields one row with a NULL value, which getInt reads as 0. The
          // method therefore returns 0 both here and below when no ratings exist.
          return cursor.getInt(0);
        }
      } finally {
        if (cursor != null && !cursor.isClosed()) {
          cursor.close();
        }
      }
      return 0;
    }

    /**
     * True when at least one rating has a localization in the given language.
     */
    public boolean ratingsEnabled(String language, int itemId, int actionType) {
      Cursor cursor = null;
      try {
        cursor = getRatings(language, itemId, actionType, "R." + "_id");
        return cursor.moveToFirst();
      } finally {
        if (cursor != null && !cursor.isClosed()) {
          cursor.close();
        }
      }
    }

    /**
     * Marks the chat messages between both users as read and returns them ordered by creation.
     */
    public Cursor getChats(int currentUserId, int otherUserId) {
      StringBuilder where = new StringBuilder();
      where.append("((").append("author_id").append(" = '").append(currentUserId).append("' AND ").append("recipient_id").append(" = '").append(otherUserId).append("') OR (").append("author_id").append(" = '").append(otherUserId).append("' AND ").append("recipient_id").append(" = '").append(currentUserId).append("'))");

      // The update runs before the query, so the returned rows already have already_read set. It
      // covers messages in both directions between the two users.
      getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d' WHERE %s", "MMChatModel", "already_read", 1, where.toString()));

      String orderBy = String.format("%s", "created");

      return getWritableDatabase().query(
          "MMChatModel",
          null,
          where.toString(),
          null,
          null,
          null,
          orderBy
      );
    }

    /**
     * The key is used as the column name to read. The method returns the value from the first
     * matching row, or null when no localization row exists.
     */
    public String getLocalizationValue(int id, int actionType, String key, String language) {
      Cursor cursor = null;
      try {
        cursor = getWritableDatabase().query(
            "Localizations",
            new String[]{key},
            "language" + " = '" + language + "' AND " + "actionType" + " = " + actionType + " AND " + "itemId" + " = " + id,
            null,
            null,
            null,
            null
        );
        if (cursor.moveToFirst()) {
          return cursor.getString(cursor.getColumnIndex(key));
        }
      } finally {
        if (cursor != null && !cursor.isClosed()) {
          cursor.close();
        }
      }
      return null;
    }

    /**
     * The code is bound as a selection argument. Only interactions with a title in the given
     * language and localization action type 73 are returned.
     */
    public Cursor getInteraction(String language, String code, String... columns) {
      StringBuilder table = new StringBuilder();
      table
          .append("Interactions").append(" AS I")
          .append(" LEFT JOIN ").append("Localizations")
          .append(" AS ILOC ON I.").append("_id").append(" = ILOC.").append("itemId");

      StringBuilder where = new StringBuilder();
      where.append("ILOC.").append("title").append(" IS NOT NULL AND ILOC.").append("language").append(" = '").append(language).append("' AND ILOC.").append("actionType").append(" = ").append(73);
      where.append(" AND ").append("code").append(" = ?");
      return getWritableDatabase().query(
          table.toString(),
          columns,
          where.toString(),
          new String[]{String.valueOf(code)},
          null,
          null,
          null
      );
    }

    /**
     * Returns MyContent items localized in the given language, optionally narrowed to the user's
     * own items, one id, one event or one QR code. Results are ordered by mycontent_order, then by
     * title.
     */
    public Cursor getMyContent(String language, boolean myOnly, int id, int eventId, String qrCode, String... columns) {
      StringBuilder table = new StringBuilder();
      table
          .append("MyContent").append(" AS I LEFT JOIN ").append("Localizations")
          .append(" AS ILOC ON I.").append("_id").append(" = ILOC.").append("itemId");

      StringBuilder where = new StringBuilder();
      where
          .append("ILOC.").append("title").append(" IS NOT NULL AND ILOC.").append("language").append(" = '").append(language).append("' AND ILOC.").append("actionType").append(" = ").append(71);

      String[] selectionArgs = null;
      // A null or empty qrCode skips the QR filter, leaving selectionArgs null.
      if (!TextUtils.isEmpty(qrCode)) {
        where.append(" AND ").append("qrCode").append(" = ?");
        selectionArgs = new String[]{qrCode};
      }
      if (myOnly) {
        where.append(" AND ").append("isMy").append(" = ").append(1);
      }

      // An id of -1 means any item, while an eventId of 0 means any event. The two sentinels
      // differ.
      if (id != -1) {
        where.append(" AND ").append("_id").append(" = ").append(id);
      }

      if (eventId != 0) {
        where.append(" AND ").append("eventId").append(" = ").append(eventId);
      }

      String orderBy = String.format("I.%s, ILOC.%s COLLATE LOCALIZED", "mycontent_order", "title");
      return getWritableDatabase().query(
          table.toString(),
          columns,
          where.toString(),
          selectionArgs,
          null,
          null,
          orderBy
      );
    }
  }
}
