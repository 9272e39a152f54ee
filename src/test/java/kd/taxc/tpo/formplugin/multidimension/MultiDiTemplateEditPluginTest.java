/*
 * Runs the template spread designer tpo_template through scripted commands and a SpreadClient that
 * plays the browser side. It covers member tokens put into cells, save with its validation,
 * reopening a saved template, sheet commands, and cell rule operations. Dialogs are answered by
 * returnDataToParent on the dialog view followed by close, which hands the data to the designer.
 * Results are checked by reloading tpo_template and counting rule, dynamic-row and template
 * records, while client calls are checked as text in host.output().
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.SpreadClient;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tpo.HostRun;

/** Jobs 1-J1 and 1-J2: the template spread designer (examples/spread.json holds template 5001, T002, B2 = R2#C1). */
class MultiDiTemplateEditPluginTest {

    /** A new template; the model is picked (the default model is read once per run, from whatever store is loaded then). */
    private static HostRun newTemplate(String... more) {
        // Opens the designer, fills the required fields, then runs the extra commands in the same
        // session.
        HostRun host = new HostRun().data("spread.json").run("open tpo_template", "set model 100", "set number T001", "set name 增值税",
                "set type zzs", "set startdate 2024-03-15");
        return host.run(more);
    }

    private static int count(String entity, QFilter filter) {
        // Counts the records of an entity matching one filter, querying only their ids.
        return QueryServiceHelper.query(entity, "id", new QFilter[]{filter}).size();
    }

    @Test
    void fillsATokenAndSavesTheTemplate() {
        // Labels go into A2 and B1 before B2 is selected; membersetting opens the row/column
        // dialog, both trees are ticked, btn_submit fills B2, and dosave is confirmed with reply.
        HostRun host = newTemplate("cell A2 收入", "cell B1 本期", "cells B2", "op membersetting", "reply",
                "check rowtree R1", "node rowtree R1", "check columntree C1", "node columntree C1", "click btn_submit",
                "op dosave", "reply", "form tpo_template");
        assertEquals("保存成功", host.messages("success").get(0));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(host.view().getModel().getValue("id"), "tpo_template");
        // The stored content keeps the token as the bare key, without member names.
        assertTrue(saved.getString("content_tag").contains("\"${R1#C1}\""));
        assertTrue(saved.getLong("creator.id") == 1L && saved.getDate("createtime") != null); // a new record is keyed before its save
        // Start date 2024-03-15 is saved as 2024-03-01, the first of its month.
        assertEquals("2024-03-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(saved.getDate("startdate")));
        DynamicObject item = saved.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("reportitem");
        // The report item's name joins row label A2 and column label B1 with "#"; its row and
        // column ids are 11 and 21.
        assertEquals("收入#本期", item.getString("name"));
        assertEquals(11L, item.getLong("row.id"));
        assertEquals(21L, item.getLong("col.id"));
        // After the save, the formula config form is opened inside a container of the designer.
        assertTrue(host.output().contains("tpo_formula_config open: tpo_formula_config InContainer"));
        // The model is not marked changed after the save.
        assertFalse(host.view().getModel().getDataChanged());
    }

    @Test
    void mergedCellsKeepTheirSpanAndTheGridFillIsTheFallback() {
        // Only B2 is selected; the client then reports B2 (r 1, c 1) as a merged cell spanning two
        // rows.
        HostRun host = newTemplate("cells B2");
        Map<String, Object> span = new HashMap<>();
        span.put("r", 1);
        span.put("c", 1);
        span.put("v", "x");
        span.put("rc", 2);
        span.put("cc", 1);
        SpreadClient.of(host.view()).invokeControlMethod("spreadap", "updataValue", Collections.singletonList(span));
        host.run("op membersetting", "reply");
        returnMembers(host);
        // With the span, the first row member fills the merged cell and keeps rc 2. The next
        // member goes to r 3, the row after r 1 plus its span of 2.
        assertTrue(host.output().contains("{\"cc\":1,\"rc\":2,\"r\":1,\"c\":1,\"v\":\"${收入#本期|R1#C1}\"},{\"cc\":1,\"rc\":1,\"r\":3,\"c\":1"), host.output());
        // without the client's JSON the selected grid is filled row by row
        host = newTemplate("cells B2", "op membersetting");
        returnMembers(host);
        // So the second member R2 lands at r 2, directly below R1.
        assertTrue(host.output().contains("\"r\":2,\"c\":1,\"v\":\"${成本#本期|R2#C1}\""));
    }

    /** The row/column dialog returns rows R1, R2 (收入, 成本) and column C1 (本期). */
    private static void returnMembers(HostRun host) {
        // Builds the answer in the dialog's shape: id and text per row member, and one column
        // member.
        List<Map<String, Object>> rows = new java.util.ArrayList<>();
        for (String[] member : new String[][]{{"R1", "收入"}, {"R2", "成本"}}) {
            Map<String, Object> row = new HashMap<>();
            row.put("id", member[0]);
            row.put("text", member[1]);
            rows.add(row);
        }
        Map<String, Object> col = new HashMap<>();
        col.put("id", "C1");
        col.put("text", "本期");
        Map<String, Object> data = new HashMap<>();
        data.put("row", rows);
        data.put("column", Collections.singletonList(col));
        // The data is set on the dialog view, which is current after membersetting; close then
        // passes it to the designer.
        host.view().returnDataToParent(data);
        host.run("close");
    }

    @Test
    void refusesToSaveWhatBreaksTheRules() {
        // Each dosave breaks one rule in turn: a null number, an end date before the start,
        // summary ticked without total logic and then without data logic, a period overlapping
        // another xfs template twice, and the duplicate number T002.
        HostRun host = newTemplate("set number null", "op dosave", "set number T001", "set enddate 2024-02-01", "op dosave",
                "set enddate null", "set enablecellsummary true", "op dosave", "set cellsummarytotallogic zmc", "op dosave",
                "set enablecellsummary false", "set type xfs", "set startdate 2025-01-01", "op dosave",
                "set startdate 2024-03-01", "set enddate 2024-04-30", "op dosave", // inside X1's period
                "set type sds", "set number T002", "op dosave", "reply");
        assertEquals("[请输入模板编码, 请模板生效日期不能晚于失效日期, 请输入逐级汇总整体逻辑。, 请输入逐级汇总数据逻辑。, "
                + "模板生效时间段已经有模板，请修改生效或失效日期, 模板生效时间段已经有模板，请修改生效或失效日期, 编码重复！]",
                host.messages("error").toString());
        // None of the attempts stored a template numbered T001.
        assertEquals(0, count("tpo_template", new QFilter("number", "=", "T001")));
        // unticking the summary cleared its logic
        assertEquals("", host.view().getModel().getValue("cellsummarytotallogic"));
    }

    @Test
    void reopensWithNamedTokensAndTheReferencedCellSelected() {
        // cellId=1_1 names the referenced cell to select after opening from the ctrl_alt_k source.
        HostRun host = new HostRun().data("spread.json").run("open tpo_template pk=5001 sourceFrom=ctrl_alt_k cellId=1_1");
        SpreadClient client = SpreadClient.of(host.view());
        // On load each token shows its member names before the key.
        assertEquals("${成本#本期|R2#C1}", client.texts("spreadap").get("Sheet1!B2"));
        // useNewInsert is sent to the client as the string "false".
        assertTrue(host.output().contains("setSpreadParams {\"data\":{\"useNewInsert\":\"false\"}}"));
        assertFalse(host.view().getModel().getDataChanged());
        host.run("op exportexcelfile", "op dosave", "reply");
        // The export goes out under an .xlsx file name.
        assertTrue(host.output().contains("(所得税.xlsx"));
        // the names are taken off again when saved
        assertTrue(BusinessDataServiceHelper.loadSingle(5001L, "tpo_template").getString("content_tag").contains("\"${R2#C1}\""));
    }

    @Test
    void sheetCommandsOfTheClientAreAnswered() {
        // One of the inserts is answered with a notice that Sheet1 already exists; the rename and
        // the row deletion act on the active sheet.
        HostRun host = newTemplate("spread insertSheet {\"index\":0}", "spread insertSheet {\"index\":1}", "spread activeSheetChange {\"sheetName\":\"Sheet2\",\"index\":1}",
                "cell A1 x", "cells A1", "spread modifySheetName {\"name\":\"附表\"}", "spread deleteRow {\"data\":[0]}");
        assertTrue(host.output().contains("a sheet Sheet1 exists already"));
        // The rename is kept in the page cache under controlstates, keyed by the spread control.
        assertEquals("{\"spreadap\":{\"sheetName\":\"附表\"}}", host.view().getPageCache().get("controlstates"));
        // currentIndex holds the active sheet index as a string, set to 1 by activeSheetChange.
        assertEquals("1", host.view().getPageCache().get("currentIndex"));
    }

    // ---- 1-J2: cell operations on a saved token cell ----

    @Test
    void deletesTheCellsFormulasAfterConfirming() {
        // B2 is selected and the designer made current before each operation, and every delete
        // needs a yes answer.
        HostRun host = new HostRun().data("spread.json").run("open tpo_template pk=5001", "cells B2", "form tpo_template",
                "op delcalculateformula", "answer yes", "form tpo_template");
        assertEquals("删除成功", host.messages("success").get(0));
        QFilter of5001 = new QFilter("template.id", "=", 5001L);
        assertEquals(0, count("tpo_template_rule_fetch", of5001));
        // delcalculateformula removes only the fetch links of 5001; the check link stays until
        // deleteformula.
        assertEquals(1, count("tpo_template_rule_check", of5001));
        host.run("op deleteformula", "answer yes", "form tpo_template", "op deldynrow", "answer yes");
        // deleteformula removes the check and style links; deldynrow removes the dynamic-row
        // records, which are filtered by template_id.
        assertEquals(0, count("tpo_template_rule_check", of5001) + count("tpo_template_rule_style", of5001));
        assertEquals(0, count("bdtaxr_template_dynrow", new QFilter("template_id", "=", 5001L)));
    }

    @Test
    void cellOperationsNeedATokenCell() {
        HostRun host = new HostRun().data("spread.json").run("open tpo_template pk=5001", "op setformula", "op dynrowsetting",
                "cells C3", "op setformula", "op dynrowsetting", "cells A1", "op setformula");
        // Errors and tips are gathered separately. The four errors come from setformula with no
        // selection, dynrowsetting with no selection, setformula on C3 and setformula on A1.
        assertEquals("[请选择已设置行列维的单元格操作。, 请先选择单元格, 请选择已设置行列维的单元格操作。, 请选择已设置行列维的单元格操作。]",
                host.messages("error").toString());
        // The only tip comes from dynrowsetting on C3.
        assertEquals("[对应报表项未生成，请先保存模板。]", host.messages("tip").toString());
        host.run("op globalmembersetting");
        // With no area left to mark, globalmembersetting adds the fifth error.
        assertEquals("无待标识区域以生成行列维", host.messages("error").get(4));
        // After a label is typed in C1 and the template saved, the batch member dialog opens
        // modally.
        host.run("cell C1 上期", "op dosave", "reply", "form tpo_template", "op globalmembersetting");
        assertTrue(host.output().contains("tpo_batch_member_setting open: tpo_batch_member_setting Modal"));
        host.run("close", "cells B2", "form tpo_template", "op dynrowsetting");
        // dynrowsetting on B2 passes its cell key R2#1#C1, muldi as the source, and template 5001.
        assertTrue(host.output().contains("bdtaxr_template_dynrow Modal {\"selectCellKey\":\"R2#1#C1\",\"jumpFrom\":\"muldi\",\"templateId\":5001"));
    }

    @Test
    void cellTipAndMergeSettingsAreSavedIntoTheTemplate() {
        // B2:C3 is selected before the tip dialog opens; its answer is returned from that dialog's
        // view.
        HostRun host = new HostRun().data("spread.json").run("open tpo_template pk=5001", "cells B2:C3", "form tpo_template",
                "op celltipsetting");
        Map<String, Object> tip = new HashMap<>();
        tip.put("enablecelltip", true);
        tip.put("tipmessage", "t");
        host.view().returnDataToParent(tip);
        host.run("close", "op cellmergesetting");
        // The merge dialog gets model type "3" and the range with its sheet name.
        assertTrue(host.output().contains("bdtaxr_cellmerge Modal {\"modeltype\":\"3\",\"cellrange\":\"Sheet1!B2:C3\""));
        Map<String, Object> merge = new HashMap<>();
        merge.put("Sheet1!B2:C3", Collections.singletonMap("merge", true));
        host.view().returnDataToParent(merge);
        host.run("close", "op dosave", "reply", "form tpo_template");
        String content = BusinessDataServiceHelper.loadSingle(5001L, "tpo_template").getString("content_tag");
        // Both the tip text and the merge range are written into content_tag on save.
        assertTrue(content.contains("\"tipMessage\":\"t\""), content);
        assertTrue(content.contains("Sheet1!B2:C3"), content);
        host.run("op memberview", "reply");
        // memberview opens tpo_templat_view after a reply.
        assertTrue(host.output().contains("tpo_templat_view open"));
    }

    @Test
    void aPickedRangeReopensTheMergeDialog() {
        HostRun host = new HostRun().data("spread.json").run("open tpo_template pk=5001", "cells B2:C3", "form tpo_template");
        // Kept because host.view() moves to the picker once it is shown.
        FormView template = host.view();
        // the base module's merge dialog opens its range picker for the template's plugin and keeps its page id
        FormShowParameter picker = new FormShowParameter();
        picker.setFormId("bdtaxr_selectcellrange");
        picker.setCustomParam("parentformid", "bdtaxr_cellmerge");
        // The callback's action id is the same string later used as the page cache key.
        picker.setCloseCallBack(new CloseCallBack(template.getPlugins().get(0), "bdtaxr_selectcellrange_bdtaxr_cellmerge"));
        template.showForm(picker);
        template.getPageCache().put("bdtaxr_selectcellrange_bdtaxr_cellmerge", picker.getPageId());
        host.view().returnDataToParent(Collections.singletonMap("cellrange", "Sheet1!B2:C4"));
        host.run("close");
        // The picked range reopens the merge dialog with its parent form id and the new range
        // B2:C4.
        assertTrue(host.output().contains("bdtaxr_cellmerge Modal {\"parentformid\":\"bdtaxr_cellmerge\",\"cellrange\":\"Sheet1!B2:C4\"}"),
                host.output());
    }
}
