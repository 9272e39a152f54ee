// Stand-in for the base module's DeclareTable: only what the project calls, written from its callers.
// The three tables of one declaration model: head, per-cell detail rows, and the one-row big-data
// (gzip/Base64 JSON) table. MultiTableEnum.getDeclareTable builds it.
package kd.taxc.bdtaxr.common.dto;

public class DeclareTable {
    private final String mainTable;
    private final String detalTable;
    private final String bigDetailDataTable;

    public DeclareTable(String mainTable, String detalTable, String bigDetailDataTable) {
        this.mainTable = mainTable;
        this.detalTable = detalTable;
        this.bigDetailDataTable = bigDetailDataTable;
    }

    public String getMainTable() {
        return mainTable;
    }

    public String getDetalTable() {
        return detalTable;
    }

    public String getBigDetailDataTable() {
        return bigDetailDataTable;
    }
}
