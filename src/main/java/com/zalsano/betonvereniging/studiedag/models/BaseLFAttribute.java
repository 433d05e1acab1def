package com.zalsano.betonvereniging.studiedag.models;

import com.zalsano.betonvereniging.studiedag.models.mainmodels.LFModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Base entity for LFAttribute model items.
 * Implements a many to many relation owned by an {@link LFModel}.
 * Sub classes shall be annotated with DatabaseTable!
 */
@DatabaseTable
public class BaseLFAttribute extends ManyToManyRelation {

  /**
   * Several rows may share one owner; each row keeps its own generated id from ManyToManyRelation.
   */
  public static final String OWNER_COLUMN = "owner";
  /**
   * Stores only the owning LFModel's id, referencing its _id column.
   */
  @DatabaseField(columnName = OWNER_COLUMN, foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private LFModel owner;
  public static final String TYPE_COLUMN = "type";
  @DatabaseField(columnName = TYPE_COLUMN)
  private int type;
}
