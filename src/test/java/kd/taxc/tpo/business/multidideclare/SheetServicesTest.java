/*
 * Tests sheet-level services on the sheets.json data set. MultiSheetBusiness builds report items
 * from cell numbers, checks sheet numbers for repeats and removes stale fetch relations.
 * SbModelRepairService binds fetch rules to the items of the listed sheets. ImportService and
 * MultiDiTemplateImportBusiness map sheet cells to entity fields. Each test reads the store back
 * through QueryServiceHelper or host.Store to count what the services made or deleted.
 */
package kd.taxc.tpo.business.multidideclare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.dto.SheetCheckFixOptions;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.tpo.HostRun;

/** Jobs 4-J9, J14, J15: model repair, sheet and report-item services, the template field map. */
class SheetServicesTest {
    /**
     * Id given to a copy of sheet 43, so that repair can run on a sheet listed only by this id.
     */
    private static final long REPAIRED = 2159572859616390145L;

    @Test
    void buildReportCellMakesItemsOfKnownMembersOnly() {
        new HostRun().data("sheets.json");
        // Deleting item 502 first leaves one item, so reaching two items means exactly one of the
        // four numbers was made; H9#L1 and X make nothing.
        Store.delete("tpo_report_item", new Object[]{502L});
        DimensionCollectionVo dims = new DimensionCollectionVo(Collections.singletonMap("bd_taxcategory", Arrays.<Object>asList(20L)));
        MultiSheetBusiness.buildReportCell(900L, new HashSet<>(Arrays.asList("H1#L1", "H1#L2", "H9#L1", "X")), dims);
        assertEquals(2, Store.rows("tpo_report_item").size());
        DynamicObject made = QueryServiceHelper.queryOne("tpo_report_item", "name,col.number,model.id,status",
                new QFilter("number", "=", "H1#L2").toArray());
        // The made item's name has 累计 as its second #-part, and it has column L2, model 900 and
        // status C.
        assertEquals("累计 L2 900 C", made.getString("name").split("#")[1] + " " + made.getString("col.number") + " "
                + made.getLong("model.id") + " " + made.getString("status"));
        DynamicObject item = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("tpo_report_item", "id",
                new QFilter("number", "=", "H1#L2").toArray()).getLong("id"), "tpo_report_item");
        // The one dimension entry comes from the single bd_taxcategory member passed in.
        assertEquals(1, item.getDynamicObjectCollection("dimensionentry").size());
    }

    @Test
    void staleRelationsGoAndNumbersRepeatAcrossSheets() {
        new HostRun().data("sheets.json");
        // SB01 is a repeat when checked for sheet 43 but not for sheet 42, so the check leaves out
        // the sheet passed in.
        assertTrue(MultiSheetBusiness.checkNumberRepeat(43L, "SB01", "tpo_sheet"));
        assertFalse(MultiSheetBusiness.checkNumberRepeat(42L, "SB01", "tpo_sheet"));
        // Saving rule 701 under id 702 makes a second relation, so the deletes below are seen on
        // two rows.
        DynamicObject second = BusinessDataServiceHelper.loadSingle(701L, "tpo_template_rule_fetch");
        second.set("id", 702L);
        SaveServiceHelper.save(new DynamicObject[]{second});
        // Relations whose item number is in the set stay, and both rules belong to H1#L1, so the
        // first call keeps both rows and the second removes both.
        MultiSheetBusiness.deleteChangeOldRel(43L, new HashSet<>(Collections.singletonList("H1#L1")));
        assertEquals(2, Store.rows("tpo_template_rule_fetch").size());
        MultiSheetBusiness.deleteChangeOldRel(43L, new HashSet<>(Collections.singletonList("H1#L2")));
        assertTrue(Store.rows("tpo_template_rule_fetch").isEmpty());
        Map<String, EntityField> fields = MultiReportItemBusiness.getEntityFieldsByModelId(900L);
        assertEquals(2, fields.size());
    }

    @Test
    void repairBindsTheOnlyRuleOfEachItemOnListedSheets() {
        new HostRun().data("sheets.json");
        DynamicObject sheet = BusinessDataServiceHelper.loadSingle(43L, "tpo_sheet");
        // A copy of sheet 43 with a new id and number SB09, on which repair binds the one rule to
        // H1#L1.
        sheet.set("id", REPAIRED);
        sheet.set("number", "SB09");
        SaveServiceHelper.save(new DynamicObject[]{sheet});
        SbModelRepairService.repair(new SheetCheckFixOptions(Collections.singletonList(REPAIRED), false));
        List<DynamicObject> bound = QueryServiceHelper.query("tpo_template_rule_fetch", "reportitem.number,formula.id",
                new QFilter("template", "=", REPAIRED).toArray());
        assertEquals(1, bound.size());
        assertEquals("H1#L1", bound.get(0).getString("reportitem.number"));
        // Repairing sheet 43 itself leaves two relation rows.
        SbModelRepairService.repair(new SheetCheckFixOptions(Collections.singletonList(43L), false));
        assertEquals(2, Store.rows("tpo_template_rule_fetch").size());
    }

    @Test
    void templateFieldsMapSheetCellsToItems() {
        new HostRun().data("sheets.json");
        Map<String, EntityField> fields = ImportService.queryTemplateField(BusinessDataServiceHelper.loadSingle(43L, "tpo_template"));
        // Keys read sheet name#row index#column index, so 附表#2#1 is the cell B3 that the export
        // shows for H1#L1.
        EntityField field = fields.get("附表#2#1");
        assertEquals("H1 H1#L1 收入#本期", field.getEntityId() + " " + field.getFieldId() + " " + field.getFieldName());
        assertEquals(2, fields.size());
    }

    @Test
    void templateFieldsOfAMultiTemplateComeFromItsValidSheets() {
        new HostRun().data("sheets.json");
        DynamicObject template = BusinessDataServiceHelper.loadSingle(80L, "tpo_multi_template");
        // Adds sheet 43 to template 80's sheet entries before the fields are read.
        template.getDynamicObjectCollection("sheetentry").addNew().set("entrysheet", BusinessDataServiceHelper.loadSingle(43L, "tpo_sheet"));
        SaveServiceHelper.save(new DynamicObject[]{template});
        Map<String, List<Object>> ids = new java.util.HashMap<>();
        ids.put("bd_taxationsys", Arrays.<Object>asList(10L));
        ids.put("bd_taxcategory", Arrays.<Object>asList(20L));
        Date day = java.sql.Date.valueOf("2024-06-30");
        // With taxation system 10, tax category 20 and a one-day period, 附表#2#2, the cell C3, maps
        // to H1#L2.
        Map<String, EntityField> fields = MultiDiTemplateImportBusiness.queryTemplateField(80L, new DimensionCollectionVo(ids), day, day);
        assertEquals("H1#L2", fields.get("附表#2#2").getFieldId());
        assertEquals(2, fields.size());
    }
}
