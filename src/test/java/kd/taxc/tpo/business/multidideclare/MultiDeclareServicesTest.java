/*
 * Covers the multi-dimension declaration services against data loaded from services.json. The
 * tests cover head queries and model versions, base-data reference checks, detail storage in the
 * large-text and entity-table versions, history records of edits, and cell-key parsing. tsc()
 * resolves the declare table for model 801, which head and detail calls take as the tables to use.
 * The detail tests load main record 503 and set its declaredataversion, because the version on the
 * head decides which storage queryDetailData reads. map() and values() build maps and flatten rows
 * so the assertions stay compact.
 */
package kd.taxc.tpo.business.multidideclare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.DeclareMainTableQueryDto;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.dto.TaxDeclareSaveDataDto;
import kd.taxc.bdtaxr.common.enums.DeclareDataVersionEnum;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.utils.GZIPUtils;
import kd.taxc.tpo.HostRun;

/** Jobs 8-J5, J7, J11, J12, J13: multi-dimension heads, base-data references, detail data, history, cell keys. */
class MultiDeclareServicesTest {

    /**
     * Resolves the table set registered for model 801 through MultiTableEnum.
     */
    private static DeclareTable tsc() {
        return MultiTableEnum.getDeclareTable(801L);
    }

    @Test
    void headsDropTransferredFilingsAndRouteConfigDecidesWithholdingTypes() {
        new HostRun().data("services.json");
        // Asking for heads 501 and 502 returns only 501. Yet existDeclareMainById still finds 502,
        // so the id query filters out a head that the existence check counts. A null id gives
        // false rather than throwing.
        DynamicObject[] heads = MultiDeclareMainService.queryDeclareMainByIds(tsc(), Arrays.asList(501L, 502L));
        assertEquals(1, heads.length);
        assertEquals(501L, heads[0].getLong("id"));
        assertTrue(MultiDeclareMainService.existDeclareMainById(tsc(), 502L));
        assertFalse(MultiDeclareMainService.existDeclareMainById(tsc(), null));
        DeclareMainTableQueryDto query = new DeclareMainTableQueryDto();
        query.setTypes(Arrays.asList("zzsybnsr", "kjqysds"));
        // Of the two requested types, only kjqysds has a head, so exactly one row comes back.
        DynamicObject[] table = MultiDeclareMainService.queryDeclareMainTable(query);
        assertEquals(1, table.length);
        assertEquals("kjqysds", table[0].getString("templatetype.number"));
        // queryTsdTable returns one record, 511, with source bill X.
        DynamicObject[] tsd = MultiDeclareMainService.queryTsdTable(query);
        assertEquals(Arrays.asList(511L, "X"), Arrays.asList(tsd[0].getLong("id"), tsd[0].getString("sourcebillno")));
        assertEquals(1, tsd.length);
        Map<Long, String> versions = MultiDeclareMainService.getModelVersionByIds(Arrays.asList(501L, 502L, 503L));
        assertEquals("2.0", versions.get(501L)); // kjqysds: the tcnfep route config (2.0) wins over the blank source bill
        assertEquals("2.0", versions.get(502L));
        assertEquals("3.0", versions.get(503L));
    }

    @Test
    void baseDataReferenceIsFoundInFiledCellsAlsoInsideJoinedValues() {
        new HostRun().data("services.json");
        // Cell R001#C01 of 503 holds "777、888" (read back below). Ids 888 and 777 are both
        // reported as referenced, although neither is the whole cell value.
        assertTrue(MultiBaseDataService.checkReference("bd_customer", Collections.singletonList(888L)));
        Map<Long, Boolean> single = MultiBaseDataService.checkSingleReference("bd_customer", Arrays.asList(777L, 999L));
        assertEquals(Boolean.TRUE, single.get(777L));
        assertEquals(Boolean.FALSE, single.get(999L));
        // The batch form returns one flag per entity name. Id 777, referenced as a customer above,
        // is not reported for bd_supplier.
        assertEquals(Collections.singletonMap("bd_supplier", false),
                MultiBaseDataService.checkReferenceBatch(Collections.singletonMap("bd_supplier", Collections.singletonList(777L))));
        // An unknown model number yields 0 rather than null.
        assertEquals(0L, MultiBaseDataService.queryModelIdByNumber("x"));
    }

    @Test
    void largeTextDetailDataIsSavedOnceAndReadBack() {
        new HostRun().data("services.json");
        TaxDeclareSaveDataDto dto = new TaxDeclareSaveDataDto();
        dto.setSbbId(503L);
        Map<String, String> values = Collections.singletonMap("R001#C01", "100");
        // The first save returns the very map it was given as its data.
        assertSame(values, MultiDeclareDetailBusiness.saveDetailData(dto, values, values, tsc(), DeclareDataVersionEnum.LARGETEXTFIELD).getData());
        // The second save for sbbid 503 leaves a single row, so it overwrites the stored record
        // rather than adding one. The record holds the cells as JSON, GZIP-compressed and
        // Base64-encoded.
        MultiDeclareDetailBusiness.saveDetailData(dto, Collections.singletonMap("R001#C01", "120"), values, tsc(), DeclareDataVersionEnum.LARGETEXTFIELD);
        DynamicObjectCollection rows = QueryServiceHelper.query("tpo_declare_bigdata_tsc", "sbbid,version,declaredata_tag", null);
        assertEquals(1, rows.size());
        assertEquals("{\"R001#C01\":\"120\"}", GZIPUtils.uncompressFromBase64(rows.get(0).getString("declaredata_tag")));

        DynamicObject main = BusinessDataServiceHelper.loadSingle(503L, "tpo_declare_main_tsc");
        DeclareRequestModel request = new DeclareRequestModel();
        request.setId(503L);
        // Without a version set, head 503 reads its ordinary detail cells. After LARGETEXTFIELD is
        // set on the head in memory, the same call reads the compressed record, so the head's
        // version picks the source.
        assertEquals(Collections.singletonMap("R001#C01", "777、888"), MultiDeclareDetailBusiness.queryDetailData(main, request, tsc()).getData());
        main.set("declaredataversion", DeclareDataVersionEnum.LARGETEXTFIELD.getValue());
        assertEquals(Collections.singletonMap("R001#C01", "120"), MultiDeclareDetailBusiness.queryDetailData(main, request, tsc()).getData());
    }

    @Test
    void entityTableDetailDataGoesToTheMappedSecondVersionTable() {
        new HostRun().data("services.json");
        DeclareRequestModel request = new DeclareRequestModel();
        request.setId(503L);
        request.setTemplateId(701L);
        // Template 701 selects the mapping from cell keys to second-version table columns.
        request.setRefresh(false);
        TaxDeclareSaveDataDto dto = new TaxDeclareSaveDataDto();
        dto.setSbbId(503L);
        dto.setRequestModel(request);
        dto.setCurrMap(new HashMap<>());
        MultiDeclareDetailBusiness.saveDetailData(dto, map("R001#C01", "100", "R009#C09", "1"), map(), tsc(), DeclareDataVersionEnum.ENTITYTABLE);
        DynamicObject row = QueryServiceHelper.queryOne("tcvat_ybnsr_zb", "sbbid,ewblxh,bqs", null);
        assertEquals(Arrays.asList("503", "1", "100"), values(row, "sbbid,ewblxh,bqs"));
        DynamicObject main = BusinessDataServiceHelper.loadSingle(503L, "tpo_declare_main_tsc");
        main.set("declaredataversion", DeclareDataVersionEnum.ENTITYTABLE.getValue());
        assertEquals(map("R001#C01", "100"), MultiDeclareDetailBusiness.queryDetailData(main, request, tsc()).getData());
    }

    /**
     * Gives updateHisData a response whose formula collection is empty.
     */
    private static DeclareResponseModel response() {
        DeclareResponseModel response = new DeclareResponseModel();
        response.setAllFormulas(new FormulaCollectionVo());
        return response;
    }

    /**
     * Pairs the arguments as key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    void historyRecordsEditsAndRefreshDifferences() {
        new HostRun().data("services.json");
        EntityField text = new EntityField();
        text.setFieldType("text");
        Map<String, EntityField> types = Collections.singletonMap("R001#C01", text);
        // The fifth argument is the new value and the sixth the original. The first call records
        // R001#C01 going from 100 to 120 with modifytype 2. The second call compares equal values
        // and records nothing, so one row remains.
        HistoryRecordDataBusiness.updateHisData(new DeclareRequestModel(), response(), map(), 900L, map("R001#C01", "120"),
                map("R001#C01", "100"), types, null, false);
        HistoryRecordDataBusiness.updateHisData(new DeclareRequestModel(), response(), map(), 900L, map("R001#C01", "100"),
                map("R001#C01", "100"), types, null, false);
        String fields = "cellid,modifytype,originalvalue,targetvalue,sheetid,sheetname,projectname";
        DynamicObjectCollection rows = QueryServiceHelper.query("tctb_declare_his", fields, null, "id");
        assertEquals(1, rows.size());
        // The sheet id and names come from the stored template data for R001#C01.
        assertEquals(Arrays.asList("R001#C01", "2", "100", "120", "601", "主表", "应纳税额"), values(rows.get(0), fields));

        Map<String, String> update = map("R001#C02", "5");
        // With the last flag true, the sixth map is compared with the last recorded value:
        // R001#C01 goes from 120, the previous target, to 130 as modifytype 1. The update map
        // yields a modifytype 2 row for R001#C02 from empty to 5. The call empties the caller's
        // update map, so a mutable map is required here.
        HistoryRecordDataBusiness.updateHisData(new DeclareRequestModel(), response(), map(), 900L, update,
                map("R001#C01", "130"), types, null, true);
        rows = QueryServiceHelper.query("tctb_declare_his", "cellid,modifytype,originalvalue,targetvalue", null, "id");
        assertEquals(3, rows.size());
        assertTrue(update.isEmpty());
        Map<String, String> added = new HashMap<>();
        // Rows are ordered by id, so subList(1, 3) skips the row written by the first call.
        for (DynamicObject row : rows.subList(1, 3)) {
            added.put(row.getString("cellid"), row.getString("modifytype") + ":" + row.getString("originalvalue") + "->" + row.getString("targetvalue"));
        }
        assertEquals(map("R001#C01", "1:120->130", "R001#C02", "2:->5"), added);
    }

    @Test
    void anEntityTableHistoryRowCarriesItsMappedKey() {
        new HostRun().data("services.json");
        DynamicObject main = BusinessDataServiceHelper.loadSingle(503L, "tpo_declare_main_tsc");
        main.set("declaredataversion", DeclareDataVersionEnum.ENTITYTABLE.getValue());
        // Unlike the detail tests, this test saves the version to storage. updateHisData receives
        // only ids and must read ENTITYTABLE from the stored head.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{main});
        DeclareRequestModel request = new DeclareRequestModel();
        request.setId(503L);
        request.setModelId(801L);
        request.setTemplateId(701L);
        HistoryRecordDataBusiness.updateHisData(request, response(), map(), 503L, map("tcvat_ybnsr_zb#1#bqs", "120"), map(), null, null, false);
        String fields = "cellid,sheetname,projectname,projectid";
        assertEquals(Arrays.asList("tcvat_ybnsr_zb#1#bqs", "主表", "应纳税额", "821"),
                values(QueryServiceHelper.queryOne("tctb_declare_his", fields, null), fields));
    }

    private static java.util.List<String> values(DynamicObject row, String fields) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String f : fields.split(",")) {
            out.add(row.getString(f));
        }
        return out;
    }

    @Test
    void cellKeysSplitCompareAndMatchDynamicRows() {
        // The middle segment is parsed as the row index; a non-numeric segment gives 0, and a key
        // with no # has no row member.
        assertEquals(3, DeclareCellKeyService.getMembersByCellKey("A#3#B").getIndex());
        assertEquals(0, DeclareCellKeyService.getMembersByCellKey("A#x#B").getIndex());
        assertNull(DeclareCellKeyService.getMembersByCellKey("A").getRowMember());
        // Keys are in the same row only when both carry the same row part and index; A#B has no
        // index, so it differs from A#1#B.
        assertTrue(DeclareCellKeyService.isSameRow("A#1#B", "A#1#C"));
        assertFalse(DeclareCellKeyService.isSameRow("A#1#B", "A#B"));
        // Inserts the index between the two parts: A#B with 5 gives A#5#B.
        assertEquals("A#5#B", DeclareCellKeyService.newCellKeyByRowIndex("A#B", 5));
        DynamicRowModel model = new DynamicRowModel();
        model.setDynRowNo("A#1");
        model.setStartRow(2);
        // For model A#1 starting at row 2, index 3 matches, index 1 does not, and a key without an
        // index matches by its row part. With dynamicCol set, X#3#A matches even though its row
        // part is not A.
        assertSame(model, DeclareCellKeyService.matchDynamicRow(Collections.singletonList(model), "A#3#B"));
        assertNull(DeclareCellKeyService.matchDynamicRow(Collections.singletonList(model), "A#1#B"));
        assertSame(model, DeclareCellKeyService.matchDynamicRow(Collections.singletonList(model), "A#B"));
        model.setDynamicCol(true);
        assertSame(model, DeclareCellKeyService.matchDynamicRow(Collections.singletonList(model), "X#3#A"));
    }
}
