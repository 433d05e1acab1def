package com.zalsano.betonvereniging.studiedag.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 *
 * Base entity model for database objects.
 * Sub classes shall be annotated with DatabaseTable!
 */
@DatabaseTable
public class BaseDBModel {

  /**
   * The name of the foreign key column for ORMlite bindings
   */
  public static final String ID_COLUMN = "_id";

  /**
   * Not generated: set the id before saving. Other models point their foreign keys at this column.
   */
  @DatabaseField(columnName = ID_COLUMN, id = true)
  private int _id;

  public int getId() {
    return _id;
  }

  public void setId(int id) {
    this._id = id;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class match, so different subclasses with equal ids stay unequal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    BaseDBModel that = (BaseDBModel) o;

    if (_id != that._id) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return _id;
  }
}
