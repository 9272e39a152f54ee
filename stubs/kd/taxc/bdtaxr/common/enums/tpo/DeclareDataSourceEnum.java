// Stand-in for the base module's DeclareDataSourceEnum: only what the project calls, written from its callers.
// Where a shown declaration's data comes from (a head's "datatype", DeclareRequestModel.getDataSource):
// a history copy or the tax bureau's copy. The stored codes are not in the project: each code is the
// constant's name in lower case.
package kd.taxc.bdtaxr.common.enums.tpo;

public enum DeclareDataSourceEnum {
    HISTORY("history"),
    TAXBUREAU("taxbureau");

    private final String dataSource;

    DeclareDataSourceEnum(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getDataSource() {
        return dataSource;
    }
}
