/*
 * Maps the ProgramsTourists link table, which joins a ProgramModel row to a TouristInfoModel row,
 * with an int sequence stored in pt_order. Rows are built from plain ids: each setter makes a
 * fresh model object holding just the id. getProgram returns that object, or, after a query, the
 * object ORMLite filled in with the stored id.
 */
package com.zalsano.betonvereniging.studiedag.models.relations;

import com.zalsano.betonvereniging.studiedag.models.ManyToManyRelation;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TouristInfoModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ProgramsTourists.TABLE_NAME)
public class ProgramsTourists extends ManyToManyRelation {

    public static final String TABLE_NAME = "ProgramsTourists";
    public static final String PROGRAM_COLUMN = "program";
    public static final String TOURIST_COLUMN = "tourist";
    public static final String ORDER_COLUMN = "pt_order";

    @DatabaseField(columnName = PROGRAM_COLUMN, foreign = true, foreignColumnName = "_id")
    private ProgramModel program;

    @DatabaseField(columnName = TOURIST_COLUMN, foreign = true, foreignColumnName = "_id")
    private TouristInfoModel tourist;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int sequenceNumber;

    public ProgramModel getProgram() {
        return program;
    }

    public void setProgram(int program) {
        this.program = new ProgramModel();
        this.program.setId(program);
    }

    /**
     * Sets the tourist column, storing only the id through a stub TouristInfoModel.
     */
    public void setTourist(int tourist) {
        this.tourist = new TouristInfoModel();
        this.tourist.setId(tourist);
    }

    /**
     * Stored as given; no range is enforced here.
     */
    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

}
