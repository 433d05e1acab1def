/*
 * Maps one chat message row for ORMLite, which fills every field from its named column; the class
 * has no setters, so the values are read through the getters only.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One chat message between two networking users. created is the sending time in milliseconds;
 * already_read is set once the recipient opened the conversation.
 */
@DatabaseTable(tableName = MMChatModel.TABLE_NAME)
public class MMChatModel extends BaseDBModel {

    /**
     * Queries and the table share these column names, so renaming a constant also renames the
     * stored column.
     */
    public static final String TABLE_NAME = "MMChatModel";
    public static final String TEXT_COLUMN = "text";
    public static final String CREATED_COLUMN = "created";
    public static final String AUTHOR_ID_COLUMN = "author_id";
    public static final String RECIPIENT_ID_COLUMN = "recipient_id";
    public static final String ALREADY_READ_COLUMN = "already_read";

    @DatabaseField(columnName = TEXT_COLUMN)
    private String text;

    /**
     * A long, because a time in milliseconds overflows an int.
     */
    @DatabaseField(columnName = CREATED_COLUMN)
    private long created;

    /**
     * Plain ints, not foreign fields, so reading a message loads no user rows; callers look the
     * users up by id.
     */
    @DatabaseField(columnName = AUTHOR_ID_COLUMN)
    private int authorId;

    @DatabaseField(columnName = RECIPIENT_ID_COLUMN)
    private int recipientId;

    @DatabaseField(columnName = ALREADY_READ_COLUMN)
    private boolean alreadyRead;

    public String getText() {
        return text;
    }

    public long getCreated() {
        return created;
    }

    public int getAuthorId() {
        return authorId;
    }

    public int getRecipientId() {
        return recipientId;
    }

    public boolean isAlreadyRead() {
        return alreadyRead;
    }
}
