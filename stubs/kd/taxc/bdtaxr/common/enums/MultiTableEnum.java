// Stand-in for the base module's MultiTableEnum: only what the project calls, written from its callers.
// The third-version declaration models and their tables.
// - The model number (tpo_model.number) of each constant is not in the project; it is taken to be the
//   constant's own name, the only name the project gives these models.
// - The head tables are the project's own (tpo_declare_main_tsc / tpo_declare_main_tsd,
//   DeclareConfigConstants.MAIN_TABLE_ROW_NUMBERS). The detail-row and big-data tables are not named
//   in the project; they follow the head's naming: tpo_declare_detail_<x> and tpo_declare_bigdata_<x>.
// - Model ids are store data: getModelId() reads the tpo_model record by number each time, and
//   MODEL_MAP is a live view over the models present in the store.
package kd.taxc.bdtaxr.common.enums;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.DeclareTable;

public enum MultiTableEnum {
    TSCOO1("tpo_declare_main_tsc", "tpo_declare_detail_tsc", "tpo_declare_bigdata_tsc"),
    TSD001("tpo_declare_main_tsd", "tpo_declare_detail_tsd", "tpo_declare_bigdata_tsd");

    /** Model id (as a String) -> model number, for each constant whose tpo_model is in the store. */
    public static final Map<String, String> MODEL_MAP = new AbstractMap<String, String>() {
        @Override
        public Set<Map.Entry<String, String>> entrySet() {
            final Map<String, String> now = new LinkedHashMap<String, String>();
            for (MultiTableEnum e : MultiTableEnum.values()) {
                Long id = e.getModelId();
                if (id != null) {
                    now.put(String.valueOf(id), e.getModel());
                }
            }
            return new AbstractSet<Map.Entry<String, String>>() {
                @Override
                public Iterator<Map.Entry<String, String>> iterator() {
                    return now.entrySet().iterator();
                }

                @Override
                public int size() {
                    return now.size();
                }
            };
        }
    };

    private final String declareMainTable;
    private final String declareDetailTable;
    private final String bigDetailDataTable;

    MultiTableEnum(String declareMainTable, String declareDetailTable, String bigDetailDataTable) {
        this.declareMainTable = declareMainTable;
        this.declareDetailTable = declareDetailTable;
        this.bigDetailDataTable = bigDetailDataTable;
    }

    /** The model number (tpo_model.number). */
    public String getModel() {
        return name();
    }

    /** The id of this model's tpo_model record in the store; null when the store has none. */
    public Long getModelId() {
        DynamicObject model = QueryServiceHelper.queryOne("tpo_model", "id",
                new QFilter[]{new QFilter("number", "=", getModel())});
        return model == null ? null : model.getLong("id");
    }

    public String getDeclareMainTable() {
        return declareMainTable;
    }

    public String getDeclareDetailTabled() {
        return declareDetailTable;
    }

    public String getBigDetailDataTable() {
        return bigDetailDataTable;
    }

    /** The constant whose model number is modelNumber; null when none. */
    public static MultiTableEnum getMultiTableByModelNumber(String modelNumber) {
        for (MultiTableEnum e : values()) {
            if (e.getModel().equals(modelNumber)) {
                return e;
            }
        }
        return null;
    }

    /** The tables of the model whose tpo_model id is modelId; null when no constant has that id. */
    public static DeclareTable getDeclareTable(Long modelId) {
        if (modelId == null) {
            return null;
        }
        for (MultiTableEnum e : values()) {
            if (modelId.equals(e.getModelId())) {
                return new DeclareTable(e.declareMainTable, e.declareDetailTable, e.bigDetailDataTable);
            }
        }
        return null;
    }
}
