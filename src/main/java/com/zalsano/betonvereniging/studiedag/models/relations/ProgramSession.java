/*
 * Maps the ProgramSession link table, in which both columns are foreign references to ProgramModel
 * rows, so one program row is joined to another in the session role. The setters take raw ids and
 * wrap each one in a new ProgramModel carrying only that id. A foreign column stores only the
 * referenced _id, so that id is all ORMLite needs to write.
 */
package com.zalsano.betonvereniging.studiedag.models.relations;

import com.zalsano.betonvereniging.studiedag.models.ManyToManyRelation;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ProgramSession.TABLE_NAME)
public class ProgramSession extends ManyToManyRelation {

    public static final String TABLE_NAME = "ProgramSession";
    public static final String PROGRAM_COLUMN = "program";
    public static final String SESSION_COLUMN = "session";

    @DatabaseField(columnName = PROGRAM_COLUMN, foreign = true, foreignColumnName = "_id")
    private ProgramModel program;

    @DatabaseField(columnName = SESSION_COLUMN, foreign = true, foreignColumnName = "_id")
    private ProgramModel session;

    public ProgramModel getProgram() {
        return program;
    }

    public void setProgram(int program) {
        this.program = new ProgramModel();
        this.program.setId(program);
    }

    public void setSession(int session) {
        this.session = new ProgramModel();
        this.session.setId(session);
    }
}
