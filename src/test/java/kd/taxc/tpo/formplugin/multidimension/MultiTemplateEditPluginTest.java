/*
 * Drives the multi-dimension template edit form through a scripted host seeded from
 * templates.json, then checks the view's model, control states, queued messages and stored
 * records. Tests send text commands such as set, click, f7, focus, answer, ok, close and op save,
 * and the helpers read entry rows, flatten dimension members into one string and confirm a dialog
 * by handing data back to its parent. Order matters throughout: a confirm prompt must be answered
 * before its effect shows, and message lists are indexed by how many messages of that kind came
 * earlier. Reads through BusinessDataServiceHelper tell what save actually stored apart from what
 * only sits in the view.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tpo.HostRun;

/** Jobs 3-J3..J7: editing a template, its sheets, its save, and pushing dimensions up and down. */
class MultiTemplateEditPluginTest {

    /**
     * Builds a new host from templates.json and opens the template with the given primary key; the
     * returned host can be chained with more run calls.
     */
    private static HostRun open(String pk) {
        return new HostRun().data("templates.json").run("open tpo_multi_template pk=" + pk);
    }

    private static DynamicObjectCollection rows(HostRun host, String entry) {
        return host.view().getModel().getEntryEntity(entry);
    }

    /**
     * Appends each dimensionentry row's dimensionmember followed by ';', so one row holding X
     * gives "X;" and no rows give the empty string; tests compare the whole string, so row order
     * counts.
     */
    private static String members(DynamicObject obj) {
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : obj.getDynamicObjectCollection("dimensionentry")) {
            text.append(row.getString("dimensionmember")).append(';');
        }
        return text.toString();
    }

    /** What a dialog hands back when the user confirms it. */
    private static void returns(HostRun host, Object data) {
        // The return value is set before the close command, so closing the dialog delivers it to
        // the parent form as confirmed data.
        host.view().returnDataToParent(data);
        host.run("close");
    }

    @Test
    void templateTypeChangeIsConfirmedAndCellSummaryFollowsItsSwitch() {
        // Answering no to the type-change confirm must leave type 5 and all five dimension rows as
        // they were; the confirm text is trimmed before comparing.
        HostRun host = open("801").run("set templatetype 6", "answer no");
        assertEquals("模版类型修改会清空维度信息。", host.messages("confirm").get(0).trim());
        assertEquals("5", host.view().getModel().getDataEntity().getString("templatetype.id"));
        assertEquals(5, rows(host, "dimensionentry").size());
        // After yes, the dimension entry is rebuilt from type 6, which yields a single member row.
        host.run("set templatetype 6", "answer yes");
        assertEquals("美国;", members(host.view().getModel().getDataEntity()));
        // Clearing the type is refused with an error and the type stays 6.
        host.run("set templatetype null");
        assertEquals("模版类型不能为空。", host.messages("error").get(0));
        assertEquals("6", host.view().getModel().getDataEntity().getString("templatetype.id"));

        FormView view = host.view();
        assertEquals("国家和地区:中国;税收制度:中国税制;税种:增值税", rows(host, "sheetentry").get(0).getString("entrydimension"));
        // Turning cell summary on makes the data-logic field required and the total-logic field
        // visible; turning it off empties total logic and hides data logic.
        host.run("set enablecellsummary true", "set cellsummarytotallogic zmc");
        assertTrue(((FieldEdit) view.getControl("cellsummarydatalogic")).isMustInput());
        assertTrue(view.getVisibleStates().get("cellsummarytotallogic"));
        host.run("set enablecellsummary false");
        assertEquals("", view.getModel().getValue("cellsummarytotallogic"));
        assertFalse(view.getVisibleStates().get("cellsummarydatalogic"));
    }

    @Test
    void anExtensionCopyKeepsItsHeaderLocked() {
        // isext=true opens the record as an extension copy; comparing with Boolean.FALSE requires
        // an explicit disabled state, so a missing entry (null) also fails.
        HostRun host = new HostRun().data("templates.json").run("open tpo_multi_template pk=802 isext=true");
        assertEquals(Boolean.FALSE, host.view().getEnableStates().get("number"));
        assertEquals(Boolean.FALSE, host.view().getEnableStates().get("sourcebill"));
    }

    @Test
    void sheetsArePickedLevelledAndGivenAFormula() {
        // The sheet picker is the second open message (index 1) and its parameters carry 204 as a
        // selectable sheet; returning [204] appends S4 as the third sheet row.
        HostRun host = open("801").run("f7 entrysheet");
        assertTrue(host.messages("open").get(1).contains("\"tpoSheetIds\":[204]"));
        returns(host, Collections.singletonList(204L));
        DynamicObject added = rows(host, "sheetentry").get(2);
        assertTrue(added.getLong("id") > 0); // a row added by code has its own id
        assertEquals("S4", added.getString("entrysheet.number"));
        // Defaults of the added row joined with '|': displayed 1, calculated 1, its use case, and
        // dimension text holding only the country dimension.
        assertEquals("1|1|页签详情|国家和地区:中国", added.getString("entryisdisplay") + "|" + added.getString("entryiscalculate")
                + "|" + added.getString("entryusecase") + "|" + added.getString("entrydimension"));

        // levels: S4 under S3 under S1; then S3 back to the left (unlevelled)
        String s1 = rows(host, "sheetentry").get(0).getString("id");
        String s3 = rows(host, "sheetentry").get(1).getString("id");
        String s4 = added.getString("id");
        // The level dialog returns two trees keyed tree_right (levelled) and tree_left
        // (unlevelled); here the right tree is root "-1" with S1 and S4 under S1, and the left
        // holds S3 alone. Each TreeNode is built from parent id, id and text.
        host.run("click configsheetlevel");
        TreeNode root = new TreeNode("", "-1", "root", null);
        TreeNode n1 = new TreeNode("-1", s1, "S1", null);
        TreeNode n4 = new TreeNode(s1, s4, "S4", null);
        n1.setChildren(Collections.singletonList(n4));
        root.setChildren(Collections.singletonList(n1));
        Map<String, List<TreeNode>> trees = new HashMap<>();
        trees.put("tree_right", Collections.singletonList(root));
        trees.put("tree_left", Collections.singletonList(new TreeNode("-1", s3, "S3", null)));
        returns(host, trees);
        // Rows are reordered to follow the trees: right-tree sheets first, parent before child,
        // then left-tree sheets.
        assertEquals("[S1, S4, S3]", rows(host, "sheetentry").stream().map(r -> r.getString("entrysheet.number"))
                .collect(Collectors.toList()).toString());
        DynamicObject s4row = rows(host, "sheetentry").stream().filter(r -> r.getString("id").equals(s4)).findFirst().get();
        // S4 at depth 2 gets level text "层级 2" with S1 as both pid and parent sheet, while S3 from
        // the left tree gets an empty level and no parent.
        assertEquals("层级 2", s4row.getString("sheetlevel"));
        assertEquals(s1, s4row.getString("pid"));
        assertEquals("S1", s4row.getString("parentsheet.number"));
        DynamicObject s3row = rows(host, "sheetentry").stream().filter(r -> r.getString("id").equals(s3)).findFirst().get();
        assertEquals("", s3row.getString("sheetlevel"));
        assertNull(s3row.get("parentsheet"));

        // Row 0 is focused first because the formula button works on the focused sheet; the
        // formula dialog is the fourth open message (index 3), and a returned map with key formula
        // is written into that row's visiableformula.
        host.run("focus sheetentry 0", "click visiableformula");
        assertTrue(host.messages("open").get(3).contains("tpo_simpleformula_input"));
        Map<String, Object> formula = new HashMap<>();
        formula.put("formula", "2>1");
        returns(host, formula);
        assertEquals("2>1", rows(host, "sheetentry").get(0).getString("visiableformula"));
    }

    @Test
    void aSheetWithAnEmptySpreadOpensInItsPage() {
        // Linking row 1's use case opens that sheet's own page, whose data entity id is 203.
        HostRun host = open("801").run("link entryusecase 1"); // S3's content is {"sheets":{}}
        assertEquals(203L, host.view().getModel().getDataEntity().getLong("id"));
    }

    @Test
    void sheetActionsNeedARowAndADate() {
        // Copying with no row selected and picking sheets with the start date cleared each give
        // one error, and the list holds exactly these two in that order.
        HostRun host = open("801").run("click copysheet", "set startdate null", "f7 entrysheet");
        assertEquals(Arrays.asList("请选择一行数据再执行复制。", "请先选择生效日期。"), host.messages("error"));
    }

    @Test
    void saveWaitsForTheSheetLevelAnswer() {
        // Saving with no sheet levels stops at a confirm; until it is answered the stored name is
        // unchanged, and answering no cancels the save.
        HostRun host = open("802").run("set name 改名", "op save");
        assertEquals("尚未配置页签层级，是否将模板中所有页签配置为1级？", host.messages("confirm").get(0).trim());
        assertEquals("模板二", stored("802").getString("name"));
        host.run("answer no");
        assertEquals("模板二", stored("802").getString("name"));
        // Saving again and answering yes stores the new name and gives the first sheet level
        // "层级1", written without the space the level dialog uses.
        host.run("op save", "answer yes");
        assertEquals("改名", stored("802").getString("name"));
        assertEquals("层级1", stored("802").getDynamicObjectCollection("sheetentry").get(0).getString("sheetlevel"));
    }

    /**
     * Loads straight from storage by primary key to see what a save actually persisted.
     */
    private static DynamicObject stored(String pk) {
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), "tpo_multi_template");
    }

    @Test
    void saveRefusesSheetsOutsideTheDimensionsOrWithAShowNameTaken() {
        // The first save fails because sheets one and four share a show name (the regex accepts
        // either order); the second fails because sheet two does not match the template's
        // dimensions. Row 1 still holding sheet 203 in storage shows neither save persisted.
        HostRun host = open("801").run("set entrysheet 204 1", "op save", "set entrysheet 202 1", "op save");
        List<String> errors = host.messages("error");
        assertTrue(errors.get(0).matches("页签 (页签一, 页签四|页签四, 页签一) 展示名称不能重复。"), errors.get(0));
        assertEquals("页签 页签二 和当前模版已选择的维度不匹配。", errors.get(1));
        assertEquals(203L, stored("801").getDynamicObjectCollection("sheetentry").get(1).getLong("entrysheet.id"));
    }

    @Test
    void aNewTemplateWithoutSheetsSaves() {
        // Builds a new template with type 5 and picks members for dimension rows 2, 3 and 4
        // through the member dialog; with no sheets, save gives no error and the record exists.
        HostRun host = new HostRun().data("templates.json").run("open tpo_multi_template", "set number T9",
                "set name 模板九", "set templatetype 5", "set startdate 2024-01-01",
                "focus dimensionentry 2", "click dimensionmember", "select 10", "ok",
                "focus dimensionentry 3", "click dimensionmember", "select 20", "ok",
                "focus dimensionentry 4", "click dimensionmember", "select 40", "ok", "op save");
        assertEquals(Collections.emptyList(), host.messages("error"));
        assertTrue(kd.bos.servicehelper.QueryServiceHelper.exists("tpo_multi_template", host.view().getModel().getDataEntity().getPkValue()));
    }

    @Test
    void templateDimensionsAreAppendedOrOverriddenFromTheType() {
        // Append opens a dialog whose parameters hold the changed dimension (US dollar added to
        // currency) and the merged text; ok applies it. A second append has nothing to add and
        // gives a tip.
        HostRun host = open("801").run("click appendupdate");
        Map<String, Object> params = host.view().getFormShowParameter().getCustomParams();
        assertEquals("币种:美元;", params.get("dimensionchanged"));
        assertTrue(((String) params.get("dimensionafter")).contains("币种:人民币,美元;"));
        host.run("ok");
        assertEquals("模板同步维度成功。", host.messages("success").get(0));
        assertTrue(members(host.view().getModel().getDataEntity()).contains("人民币,美元;"));
        host.run("click appendupdate");
        assertEquals("当前模板已包含所有模板类型维度。", host.messages("tip").get(0));
        // Override closed without ok leaves the five rows; override confirmed with ok replaces
        // them with the type's dimensions, leaving two members.
        host.run("click overrideupdate", "close");
        assertEquals(5, rows(host, "dimensionentry").size());
        host.run("click overrideupdate", "ok");
        assertEquals("中国;人民币,美元;", members(host.view().getModel().getDataEntity()));
    }

    @Test
    void anItemOverrideGivesTheItemTheSheetsDimensionsExactly() {
        // With no single sheet focused the item override only gives a tip; with sheet 0 and item
        // row 0 chosen, item 500 ends with exactly the sheet's three members.
        HostRun host = open("801").run("click overrideupdateitem");
        assertEquals("只能勾选单个页签向报表项同步维度。", host.messages("tip").get(0));
        host.run("focus sheetentry 0", "click overrideupdateitem", "focus entryentity 0", "ok");
        assertEquals("报表项同步维度成功。", host.messages("success").get(0));
        assertEquals("中国;中国税制;增值税;", members(BusinessDataServiceHelper.loadSingle(500L, "tpo_report_item")));
    }

    @Test
    void anItemThatHoldsMoreThanTheSheetIsStillOfferedForOverride() {
        // After an append the item holds at least the sheet's dimensions, yet override still lists
        // it, with dimensionafter in the sheet's own dimension order.
        HostRun host = open("801").run("focus sheetentry 0", "click appendupdateitem", "focus entryentity 0", "ok",
                "click overrideupdateitem");
        assertEquals("税种:增值税;国家和地区:中国;税收制度:中国税制;", rows(host, "entryentity").get(0).getString("dimensionafter"));
        host.run("focus entryentity 0", "ok");
        assertEquals("中国;中国税制;增值税;", members(BusinessDataServiceHelper.loadSingle(500L, "tpo_report_item")));
    }

    @Test
    void changedDimensionsArePushedToSheetsThenItemsThenRowsAndColumns() {
        // Sheet sync needs a saved template: the unsaved description change brings a tip, and
        // after save the retry answer reopens the list of two sheets.
        HostRun host = open("801").run("click appendupdate", "ok",
                "set description x", "click appendupdatesheet");
        assertEquals("同步页签维度前，需要先保存当前模板数据。", host.messages("tip").get(0));
        host.run("op save", "answer retry");
        DynamicObjectCollection listed = rows(host, "entryentity");
        assertEquals(2, listed.size());
        assertEquals("币种:人民币,美元;任务类型:申报;", listed.get(0).getString("dimensionchanged"));
        assertEquals("模板一;", listed.get(0).getString("referencedtemplate"));
        host.run("ok");
        // ok with no row focused errors; with row 0 focused, sheet 201 receives the template's
        // dimensions. Success index 1 is used because index 0 was the template append.
        assertEquals("请选择要执行的数据。", host.messages("error").get(0));
        host.run("focus entryentity 0", "ok");
        assertEquals("页签同步维度成功。", host.messages("success").get(1));
        assertEquals("中国;中国税制;增值税;申报;人民币,美元;", members(BusinessDataServiceHelper.loadSingle(201L, "tpo_sheet")));

        host.run("focus sheetentry 0", "click appendupdateitem");
        assertEquals("页签一;", rows(host, "entryentity").get(0).getString("referenced"));
        host.run("focus entryentity 0", "ok");
        assertEquals("报表项同步维度成功。", host.messages("success").get(2));
        assertEquals(5, BusinessDataServiceHelper.loadSingle(500L, "tpo_report_item").getDynamicObjectCollection("dimensionentry").size());

        // Row/column sync gives column member 400 five dimension rows while row member 300 keeps
        // one until its own row is synced; after that a further click only gives a tip.
        host.run("click appendupdaterowcol", "focus entryentitycol 0", "ok");
        assertEquals("行维列维同步维度成功。", host.messages("success").get(3));
        assertEquals(5, BusinessDataServiceHelper.loadSingle(400L, "tpo_col_member").getDynamicObjectCollection("dimensionentry").size());
        assertEquals(1, BusinessDataServiceHelper.loadSingle(300L, "tpo_row_member").getDynamicObjectCollection("dimensionentry").size());
        host.run("click appendupdaterowcol", "focus entryentityrow 0", "ok", "click appendupdaterowcol");
        assertEquals("当前页签所涉及的所有报表项已包含所在报表项的所有维度。", host.messages("tip").get(1));
    }
}
