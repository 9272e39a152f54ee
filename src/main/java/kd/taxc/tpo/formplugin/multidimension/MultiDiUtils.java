/*
 * Static helpers shared by the multi-dimensional declaration forms. The add and edit helpers build
 * custom parameters and open tpo_formula_bz in a new main tab. search steps through tree nodes
 * whose text matches, keeping its match list and position in the page cache, so repeated Enter
 * presses on the same text move from one match to the next. checkIsExt resolves the extension flag
 * from the page cache first, then from the form's custom parameters.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

/**
 * @description 多维申报业务工具类
 */
public class MultiDiUtils {


    /**
     * 功能描述：打开公式规则编辑界面
     *
     * @param view
     * @param formulaType
     * @param pk
     * @param plugin
     */
    public static void openEditRuleBzForm(IFormView view, String formulaType, Object pk, IFormPlugin plugin) {
        // Edit mode passes the record key as "pk" with operateType "edit".
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("pk", pk);
        customParams.put("operateType", "edit");
        openRuleBzForm(view, formulaType, plugin, customParams);
    }

    /**
     * 功能描述：打开公式规则新增界面
     *
     * @param view
     * @param formulaType
     * @param plugin
     * @param modelId
     */
    public static void openAddRuleBzForm(IFormView view, String formulaType, IFormPlugin plugin, String modelId) {
        // Add mode passes the model id and a fixed fittype instead of a key.
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("operateType", "add");
        customParams.put("model", modelId);
        customParams.put("fittype", "TYXGZ");
        openRuleBzForm(view, formulaType, plugin, customParams);
    }

    /**
     * 功能描述：以新页签打开公式规则界面
     *
     * @param view
     * @param formulaType
     * @param plugin
     * @param customParams
     */
    private static void openRuleBzForm(IFormView view, String formulaType, IFormPlugin plugin, Map<String, Object> customParams) {
        // The caller's map is modified in place by adding formulatype.
        customParams.put("formulatype", formulaType);
        PageShowCommon.showForm(ShowType.MainNewTabPage, "tpo_formula_bz", view, customParams, plugin);
    }

    /**
     * 功能描述：搜索树节点
     *
     * @param view
     * @param treeView
     * @param rootNode
     * @param evt
     */
    public static void search(IFormView view, TreeView treeView, TreeNode rootNode, SearchEnterEvent evt) {
        String searchText = evt.getText();
        IPageCache pageCache = view.getPageCache();
        // Every cache key is prefixed with the page id, so two open pages keep separate search
        // state.
        String searchNodesCacheKey = view.getPageId() + "_searchNodes";
        String matchNodesCacheKey = view.getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = view.getPageId() + "_oldSearchText";
        String searchIndexCacheKey = view.getPageId() + "_searchIndex";

        // The previous text is read before it is overwritten so that a change of search text can
        // be detected.
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);

        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        List<TreeNode> treeNodes;
        // && binds tighter than ||. The list is rebuilt when the text changed from a remembered
        // one or when no match list is cached, so a first search with an existing cache reuses it.
        // A rebuild resets the position to 0.
        if (oldSearchText != null && !oldSearchText.equals(searchText) || StringUtils.isBlank(matchNodesCache)) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, node -> {
            }, 100);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        }
        // With no matches the search is run once more, its result and a zero position are stored,
        // and the user is told nothing was found.
        if (treeNodes.isEmpty()) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, node -> {
            }, 100);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            view.showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", "MultiDiUtils_0", "taxc-tpo", new Object[0]));
        } else {
            // Cycling example with 3 matches: successive Enter presses focus nodes 0, 1 and 2, and
            // the stored index then equals the size (3), so it wraps back to 0.
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache == treeNodes.size()) {
                    indexCache = 0;
                }
                TreeNode treeNode = treeNodes.get(indexCache);
                treeView.focusNode(treeNode);
                // Clicking the node by parent id and id makes the form react as if the user had
                // selected it.
                treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                indexCache++;
                pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
            } else {
                TreeNode treeNode = treeNodes.get(0);
                treeView.focusNode(treeNode);
                treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // The current list is stored again so the next Enter press on the same text reads it
            // back.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * 判断页面是否是拓展页面
     *
     * @param view 界面上下文对象
     * @return 是否拓展页面
     */
    public static Boolean checkIsExt(IFormView view) {
        // The page cache value wins. A custom parameter is accepted only as a Boolean or a String,
        // and any other type or a missing key gives FALSE. Example: a cached "true" returns true
        // whatever the parameters hold, and a String parameter "TRUE" also gives true because
        // parseBoolean ignores case.
        Boolean isExtFlag = Boolean.FALSE;
        String isExt = view.getPageCache().get("isext");
        Map<String, Object> currentCustomParams = view.getFormShowParameter().getCustomParams();


        if (!StringUtils.isEmpty(isExt)) {
            return Boolean.parseBoolean(isExt);
        } else if (view.getFormShowParameter().getCustomParams().containsKey("isext")) {
            Object isExtObj = currentCustomParams.get("isext");
            if (isExtObj instanceof Boolean) {
                return (Boolean) isExtObj;
            } else if (isExtObj instanceof String) {
                return Boolean.parseBoolean((String) isExtObj);
            }
        }

        return isExtFlag;
    }
}
