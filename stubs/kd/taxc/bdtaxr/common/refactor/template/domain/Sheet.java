// Stand-in for the base module's Sheet: only what the project calls, written from its callers.
// One sheet of a template: name, spread id and index, its rows of cells (indexed by row number),
// and the id of the tpo_sheet record it was built from.
package kd.taxc.bdtaxr.common.refactor.template.domain;

import java.util.ArrayList;
import java.util.List;

public class Sheet {
    private String name;
    private String id;
    private int index;
    private List<List<Cell>> rowList = new ArrayList<List<Cell>>();
    private long dbId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public List<List<Cell>> getRowList() {
        return rowList;
    }

    public void setRowList(List<List<Cell>> rowList) {
        this.rowList = rowList;
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    /** The tpo_sheet id as text. */
    public String getDbIdStr() {
        return String.valueOf(dbId);
    }
}
