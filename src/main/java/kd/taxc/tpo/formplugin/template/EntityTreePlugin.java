/*
 * Shows the TAXC cloud's apps, their function packets and their entities as a searchable tree, and
 * returns the checked entities to the parent form. queryEntityList reads the metadata tables
 * directly into a flat node list linked by parent ids, and parseXml adds packet nodes from each
 * app's stored XML. TreeUtils.build turns the list into the tree. On submit, the root is read back
 * from the page cache under the tree's key to find each selected node's data. Searching and the
 * previous/next buttons are handed to SearchUtil with the same view, cache and tree.
 */
package kd.taxc.tpo.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

public class EntityTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    private static Log logger = LogFactory.getLog(EntityTreePlugin.class);

    @Override
    public void initialize() {

    }


    @Override
    public void registerListener(EventObject e) {
        // These are held in finals so the anonymous search listener can use them.
        final Search sl = (Search) this.getControl("entitysearchap");

        final IFormView view = this.getView();
        final IPageCache pageCache = this.getPageCache();
        final TreeView treeView = (TreeView) this.getControl("treeviewap");
        sl.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(SearchEnterEvent event) {
                // Empty input clears the cached "_resultlist" and shows a hint. Whitespace-only
                // input passes this check and is searched as an empty string after trimming.
                if (event.getText() == null || "".equals(event.getText())) {
                    getPageCache().put("_resultlist", null);
                    getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "EntityTreePlugin_0", "taxc-tpo"));
                    return;
                }
                // The search text is lowercased and trimmed before matching.
                SearchUtil.searchMember(event.getText().toLowerCase().trim(),
                        false, view, pageCache, treeView, "treeviewap");
            }
        });
        this.addClickListeners(new String[]{"searchbefore", "searchnext", "submit"});
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        List<TreeNode> nodeList = this.queryEntityList();
        TreeView treeView = (TreeView) this.getControl("treeviewap");
        TreeUtils.build(treeView, nodeList, this.getPageCache(), false);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            String[] btns = {"searchbefore", "searchnext"};
            SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key, (TreeView) this.getControl("treeviewap"), btns, "treeviewap");
        }
        if ("submit".equals(key)) {
            TreeView treeView = (TreeView) this.getControl("treeviewap");
            List<String> selectIds = treeView.getTreeState().getSelectedNodeId();
            TreeNode root = (TreeNode) TreeUtils.getCache(this.getPageCache(), "treeviewap", TreeNode.class);
            List<Map<String, String>> list = new ArrayList<>();

            for (String id : selectIds) {

                // Only entity nodes carry data; app and packet nodes have none. If only those are
                // checked, the list stays empty and the error below is shown.
                TreeNode node = root.getTreeNode(id, 20);

                if (node.getData() != null)
                    list.add((Map) node.getData());
            }
            if (list.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择实体。", "EntityTreePlugin_1", "taxc-tpo"));
                return;
            }

            // The parent receives a list of maps holding each entity's "id" and "name".
            this.getView().returnDataToParent(list);
            this.getView().close();
        }
    }

    private List<TreeNode> queryEntityList() {
        List<TreeNode> listNode = new ArrayList<>();
        // Uses only zh_CN names and apps of the TAXC cloud. Inner joins drop entities with no
        // business-unit relation. Ordering by app number keeps each app's rows together, so its
        // node and packet nodes are added on its first row.
        String sql = "SELECT a.Fnumber,a.Fid,a.Fdata,d.Ftablename,e.Fname Entityname,e.Fnumber Entityid,f.fbizunitid " +
                "      FROM t_Meta_Bizapp         a, " +
                "     t_Meta_Bizcloud       b, " +
                "     t_Meta_Entitydesign   c, " +
                "      t_Meta_Entityinfo     d, " +
                "      t_Meta_Entitydesign_l e, " +
                "     T_meta_bizunitrelform f " +
                "  WHERE a.Fbizcloudid = b.Fid " +
                "   AND b.Fnumber = 'TAXC' " +
                "   AND a.Fid = c.Fbizappid " +
                "   AND e.Flocaleid = 'zh_CN' " +
                "   AND c.Fid = e.Fid " +
                "   AND c.Fid = d.Fentityid " +
                "  and d.fentityid=f.fformid " +
                "ORDER BY a.Fnumber, f.fbizunitid, e.Fnumber ";
        List<Map<String, Object>> columnList = DBUtils.query(DBRoute.meta.getRouteKey(), sql);
        List<String> bizList = new ArrayList<>();
        for (Map<String, Object> map : columnList) {
            // Column labels are read in upper case. A null app number, entity name, entity id or
            // FDATA would fail on toString, while FBIZUNITID is allowed to be null.
            String bizid = map.get("FNUMBER").toString();
            String entityname = map.get("ENTITYNAME").toString();
            String entityid = map.get("ENTITYID").toString();
            Object fbizunitid = map.get("FBIZUNITID");
            String bizunitid = null;
            if (fbizunitid != null) {
                bizunitid = fbizunitid.toString();
            }
            // bizList holds both app numbers and app+packet ids, so this test adds each app and
            // its packets once only.
            if (!bizList.contains(bizid)) {
                TreeNode bizNode = new TreeNode();
                bizNode.setId(bizid);
                bizNode.setText(bizid);
                bizNode.setParentid("");
                listNode.add(bizNode);
                bizList.add(bizid);
                String fdata = map.get("FDATA").toString();
                parseXml(fdata, bizList, listNode, bizid);
            }
            TreeNode node = new TreeNode();
            node.setId(entityid);
            node.setText(entityid + "_" + entityname);
            Map<String, String> data = new HashMap<>();
            data.put("id", entityid);
            data.put("name", entityname);
            node.setData(data);
            // An entity goes under the packet whose id equals app number + unit id, otherwise
            // straight under the app. Example: app "A" with unit "7" goes under "A7" if parseXml
            // made it. A null unit gives "Anull", which falls back to "A".
            if (bizList.contains(bizid + bizunitid)) {
                node.setParentid(bizid + bizunitid);
            } else {
                node.setParentid(bizid);
            }

            listNode.add(node);
        }
        return listNode;
    }

    /**
     * Scans the text with string searches rather than an XML parser. It takes the
     * AppFunctionPackets section, splits it at each element's closing tag and reads the first Id
     * and Name of every piece.
     */
    private void parseXml(String xml, List<String> unitList, List<TreeNode> listNode, String parent) {
        int start = xml.indexOf("<AppFunctionPackets>");
        int end = xml.indexOf("</AppFunctionPackets>");
        // If either tag is missing, the whole text except its last character is scanned instead.
        if (start < 0 || end < 0) {
            start = 0;
            end = xml.length() - 1;
            logger.debug("indexOf(<AppFunctionPackets>)<0:" + xml);
        }
        String pack = xml.substring(start, end);
        String[] packItems = pack.split("</AppFunctionPacketElement>");
        for (String item : packItems) {
            if (item.indexOf("<Id>") > 0 && item.indexOf("<Name>") > 0) {
                // The offsets 6 and 4 skip the lengths of "<Name>" and "<Id>".
                String name = item.substring(item.indexOf("<Name>") + 6, item.indexOf("</Name>"));
                String id = item.substring(item.indexOf("<Id>") + 4, item.indexOf("</Id>"));
                TreeNode bizNode = new TreeNode();
                // The packet id is the app number and packet Id joined with no separator, which is
                // the key queryEntityList builds from app number + unit id.
                bizNode.setId(parent + id);
                bizNode.setText(name);
                bizNode.setParentid(parent);
                listNode.add(bizNode);
                unitList.add(parent + id);
            }
        }
    }


}
