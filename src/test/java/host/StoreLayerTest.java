package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tpo.HostRun;

/** The rules of the data layer the public services rest on, through the host's public API. */
class StoreLayerTest {

    private static QFilter[] where(String field, Object value) {
        return new QFilter[]{new QFilter(field, "=", value)};
    }

    @Test
    void filtersFollowEntriesAndReferencesAndEntryFieldsGiveOneRowPerEntryRow() {
        new HostRun().data("services.json");
        DynamicObjectCollection viaEntry = QueryServiceHelper.query("tpo_rowcol_mapping", "number", where("rowentity.rowmember.number", "R001"));
        assertEquals("tcvat_ybnsr_zb", viaEntry.get(0).getString("number"));
        assertEquals(1, viaEntry.size());

        DynamicObject viaRef = QueryServiceHelper.queryOne("tpo_declare_sync_conf", "synctype,templatetype.id as type,templatetype.name",
                where("templatetype.number", "zzsybnsr"));
        assertEquals(Arrays.asList("2", "7", "增值税一般纳税人"),
                Arrays.asList(viaRef.getString("synctype"), viaRef.getString("type"), viaRef.getString("templatetype.name")));

        DynamicObjectCollection rows = QueryServiceHelper.query("tpo_rowcol_mapping", "number,columnentity.column,columnentity.columnmember.number",
                where("number", "tcvat_ybnsr_zb"));
        assertEquals(Arrays.asList("bqs/C01", "bnlj/C02"), rows.stream()
                .map(r -> r.getString("columnentity.column") + "/" + r.getString("columnentity.columnmember.number")).collect(Collectors.toList()));
    }

    @Test
    void savingGivesIdsToNewObjectsAndEntryRowsAndKeepsGivenIds() {
        new HostRun().data("services.json");
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("tpo_rowcol_mapping");
        mapping.set("number", "new");
        mapping.getDynamicObjectCollection("rowentity").addNew().set("row", "2");
        DynamicObject given = BusinessDataServiceHelper.newDynamicObject("tpo_rowcol_mapping");
        given.set("id", 9999L);
        SaveServiceHelper.save(new DynamicObject[]{mapping, given});
        long id = mapping.getLong("id");
        long rowId = mapping.getDynamicObjectCollection("rowentity").get(0).getLong("id");
        assertTrue(id > 0 && rowId > 0 && rowId != id);
        assertEquals("2", BusinessDataServiceHelper.loadSingle(id, "tpo_rowcol_mapping").getDynamicObjectCollection("rowentity").get(0).getString("row"));
        assertTrue(QueryServiceHelper.exists("tpo_rowcol_mapping", 9999L));
    }

    @Test
    void aValidatorErrorStopsTheOperationBeforeTheStore() {
        new HostRun().data("services.json");
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(701L, "tpo_multi_template");
        copy.set("id", 0L);
        copy.set("number", "T702");
        OperationResult result = OperationServiceHelper.executeOperate("save", "tpo_multi_template", new DynamicObject[]{copy}, null);
        assertFalse(result.isSuccess());
        assertEquals("T702和T701的维度配置存在交集。", result.getAllErrorInfo().get(0).getMessage());
        assertFalse(QueryServiceHelper.exists("tpo_multi_template", where("number", "T702")));
    }
}
