package com.zalsano.betonvereniging.studiedag.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Base entity for the localized fields of a {@link BaseLocalizableModel}: one row per owner and
 * language. Rows get a generated id, so the localization tables hold no _id column of their own.
 * Sub classes shall be annotated with DatabaseTable and declare their "owner" foreign field!
 */
@DatabaseTable
public abstract class BaseLocalization extends ManyToManyRelation {

  /**
   * The language code of this row, as in Global.currentLanguage (for example "nl").
   */
  public static final String LANGUAGE_COLUMN = "language";
  /**
   * The name of the column that points at the owning model in every localization table.
   */
  public static final String OWNER_COLUMN = "owner";

  @DatabaseField(columnName = LANGUAGE_COLUMN)
  private String language;

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  /**
   * Points this localization at the model with the given id.
   */
  public abstract void setOwnerId(int ownerId);
}
