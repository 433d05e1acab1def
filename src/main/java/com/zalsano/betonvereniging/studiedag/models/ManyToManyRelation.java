package com.zalsano.betonvereniging.studiedag.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 *
 * Base entity model for many to many relations:
 * sub classes shall be annotated with DatabaseTable!
 */
@DatabaseTable
public abstract class ManyToManyRelation {
  /**
   * The name of the generated id column for ORMlite bindings
   */
  public static final String GENERATED_ID_COLUMN = "generatedId";

  /**
   * The database assigns the id on insert; allowGeneratedIdInsert keeps a non-zero preset id
   * instead.
   */
  @DatabaseField(columnName = GENERATED_ID_COLUMN, generatedId = true, allowGeneratedIdInsert = true)
  private int generatedId;
}
