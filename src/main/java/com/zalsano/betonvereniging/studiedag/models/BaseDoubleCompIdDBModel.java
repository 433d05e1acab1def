package com.zalsano.betonvereniging.studiedag.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Base database entity model to be used for entities that have a combination of both foreign keys as their ID.
 * The inheriting classes should implement the {@link #getIdPart1} and {@link #getIdPart2} methods to return the Ids.
 */
@DatabaseTable
public abstract class BaseDoubleCompIdDBModel {

  public static final String COMPOSITE_ID_COLUMN = "composite_id";
  /**
   * useGetSet makes ORMLite read getId(), so the stored key is derived from both parts.
   */
  @DatabaseField(columnName = COMPOSITE_ID_COLUMN, id = true, useGetSet = true)
  private String id;

  public String getId() {
    // Parts 3 and 7 give "3_7"; the id field set through setId is not read here.
    return getIdPart1() + "_" + getIdPart2();
  }

  /**
   * SETTING THE ID IS IRRELEVANT HERE!! the ID is generated from the other foreign keys.
   *
   * @see #getId
   */
  public void setId(String id) {
    this.id = id;
  }

  protected abstract int getIdPart1();

  protected abstract int getIdPart2();
}
