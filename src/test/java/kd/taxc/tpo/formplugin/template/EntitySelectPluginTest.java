/*
 * Covers the template pickers: the entity selector splitting a table's fields into row and column
 * trees, the entity tree built from metadata rows inserted by SQL, the template preview handing
 * its template and page id to a custom control, and the floating template listing tables by type.
 * The children helper reads the ids of nodes directly under ROOT, and parentOf reads one node's
 * parent id.
 */
package kd.taxc.tpo.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.taxc.tpo.HostRun;

/** Jobs 7-14 to 7-17: the template pickers, the template preview and the floating template's tables. */
class EntitySelectPluginTest {

    /**
     * Seeds one cloud, one app with function packet U1, two entities with tables and zh_CN names,
     * and unit relations E1 to U1 and E2 to U9. Since U9 is not a packet of the app, E2 sits
     * directly under the app node while E1 sits under tcvatU1.
     */
    private static final String[] META_TABLES = {
        "sql MERGE INTO t_meta_bizcloud KEY(fid) VALUES ('C1', 'TAXC')",
        "sql MERGE INTO t_meta_bizapp KEY(fid) VALUES ('A1', 'tcvat', 'C1', '<AppFunctionPackets><AppFunctionPacketElement>"
                + "<Id>U1</Id><Name>申报</Name></AppFunctionPacketElement></AppFunctionPackets>')",
        "sql MERGE INTO t_meta_entitydesign KEY(fid) VALUES ('E1', 'A1'), ('E2', 'A1')",
        "sql MERGE INTO t_meta_entityinfo KEY(fentityid) VALUES ('E1', 't_tcvat_fb1'), ('E2', 't_tcvat_fb2')",
        "sql MERGE INTO t_meta_entitydesign_l KEY(fid, flocaleid) VALUES ('E1', 'zh_CN', '附表一', 'tcvat_fb1'), "
                + "('E2', 'zh_CN', '附表二', 'tcvat_fb2')",
        "sql MERGE INTO t_meta_bizunitrelform KEY(fformid) VALUES ('E1', 'U1'), ('E2', 'U9')"};

    @Test
    void splitsATablesFieldsBetweenRowsAndColumns() {
        HostRun host = new HostRun().data("articles.json").run("open tpo_entity_select entityid=tcvat_fb1 templateType=7");
        FormView view = host.view();
        // The row tree starts with the table's entries and the column tree with its fields;
        // button_change swaps them and a second click swaps back.
        assertEquals("[tcvat_fb1#1, tcvat_fb1#2]", children(view, "rowtree"));
        assertEquals("[xse, se, bz]", children(view, "columntree"));
        host.run("click button_change");
        assertEquals("[xse, se, bz]", children(view, "rowtree"));
        // Submit checks the row tree first, then the column tree, and only with both checked
        // returns a map holding the entity name and the chosen rows.
        host.run("click button_change", "click btn_submit");
        assertEquals("请先选择行维字段", host.messages("error").get(0));
        host.run("check rowtree ROOT tcvat_fb1#1", "click btn_submit");
        assertEquals("请先选择列维字段", host.messages("error").get(1));
        host.run("check columntree xse", "click btn_submit");
        Map<?, ?> back = (Map<?, ?>) view.getReturnData();
        assertEquals("附表一", back.get("entityname"));
        assertEquals(1, ((List<?>) back.get("row")).size());
    }

    @Test
    void anotherTableRebuildsTheTrees() {
        // Opening with an unknown table and then selecting tcvat_fb2 rebuilds both trees for that
        // table; the combo offers three tables.
        FormView view = new HostRun().data("articles.json")
                .run("open tpo_entity_select entityid=tcvat_x templateType=7", "set entity_select tcvat_fb2").view();
        assertEquals("[tcvat_fb2#1]", children(view, "rowtree"));
        assertEquals("[je]", children(view, "columntree"));
        assertEquals(3, ((ComboEdit) view.getControl("entity_select")).getComboItems().size());
    }

    @Test
    void picksEntitiesFromTheAppTree() {
        HostRun host = new HostRun().run(META_TABLES).run("open tpo_entity_tree");
        FormView view = host.view();
        List<Map<String, Object>> nodes = ((TreeView) view.getControl("treeviewap")).getNodes();
        assertEquals("tcvatU1", parentOf(nodes, "tcvat_fb1"));
        assertEquals("tcvat", parentOf(nodes, "tcvat_fb2"));
        // Searching with empty text gives a tip.
        host.run("search entitysearchap");
        assertEquals("请输入编码或名称后按回车键。", host.messages("tip").get(0));
        // Checking only the group node is not a choice of entity; checking the entity too returns
        // one map named after it.
        host.run("check treeviewap tcvatU1", "click submit");
        assertEquals("请选择实体。", host.messages("error").get(0));
        host.run("check treeviewap tcvatU1 tcvat_fb1", "click submit");
        List<?> back = (List<?>) view.getReturnData();
        assertEquals(1, back.size());
        assertEquals("附表一", ((Map<?, ?>) back.get(0)).get("name"));
    }

    @Test
    void thePreviewAndTheFloatingTemplateShowTheirTemplate() {
        // The preview's custom control receives the template id T1 and the view's own page id.
        HostRun host = new HostRun().data("articles.json").run("open tpo_templat_view json=T1");
        Map<String, Object> data = ((CustomControl) host.view().getControl("customcontrolap")).getData();
        assertEquals("T1", data.get("template"));
        assertEquals(host.view().getPageId(), data.get("pageid"));
        // Type 7 fills the floating template's table combo with the two tables, and clearing the
        // type empties it.
        host.run("open tpo_template_float", "set type 7");
        List<ComboItem> items = ((ComboEdit) host.view().getControl("tableentity")).getComboItems();
        assertEquals("[tcvat_fb1, tcvat_fb2]", items.stream().map(ComboItem::getValue).collect(Collectors.toList()).toString());
        host.run("set type null");
        assertEquals(0, ((ComboEdit) host.view().getControl("tableentity")).getComboItems().size());
    }

    private static String children(FormView view, String tree) {
        return ((TreeView) view.getControl(tree)).getNodes().stream().filter(n -> "ROOT".equals(n.get("parentid")))
                .map(n -> n.get("id")).collect(Collectors.toList()).toString();
    }

    /**
     * findFirst().get() throws when no node has the id, which fails the test.
     */
    private static Object parentOf(List<Map<String, Object>> nodes, String id) {
        return nodes.stream().filter(n -> id.equals(n.get("id"))).findFirst().get().get("parentid");
    }
}
