/*
 * Edit plugin for a tree of collection sub-items kept in the entry_detail entry, where each row
 * points to its parent row through parent.id and "0" or empty marks a top row. While the user
 * edits, propertyChanged mirrors projectname and subnumber into the display fields of the focused
 * row. On save, beforeDoOperation builds an id-keyed map of the rows. From each child row's
 * ancestor chain it then rewrites that row's full number, full name, entry name and level, and it
 * sets every row's leaf flag. Each row's large filter is edited in a modal settings page and kept
 * in largefilter_tag. Before save, largefilter is emptied, and it is refilled from the tag after
 * save and after data binding.
 */
package kd.taxc.tpo.formplugin.szys;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tpo.common.utils.EndDateUpdateUtil;

public class SzysBizDefEdit extends AbstractFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * 子目编号字段
     */
    private static final String SUB_NUMBER = "subnumber";
    /**
     * 项目名称字段
     */
    private static final String PROJECT_NAME = "projectname";
    /**
     * 父级字段
     */
    private static final String PARENTID = "parent.id";
    /**
     * 级次字段
     */
    private static final String LEVEL = "level";
    /**
     * 是否末级字段
     */
    private static final String ISLEAF = "isleaf";
    /**
     * 条目全编号
     */
    private static final String LONGNUMBER = "longnumber";
    /**
     * 征收子目全名称
     */
    private static final String FULLNAME = "fullname";
    /**
     * 无父级标识值
     */
    private static final String SUPER_ROOT = "0";
    /**
     * 树形结构实体
     */
    private static final String TREEENTRYENTITY = "entry_detail";
    /**
     * 条目名称
     */
    private static final String ENTRYNAME = "entryname";
    /**
     * 大过滤器字段
     */
    private static final String LARGE_FILTER = "largefilter";
    /**
     * 设置大过滤器中间value值
     */
    private static final String LARGE_FILTER_TAG = "largefilter_tag";

    @Override
    public void initialize() {
        //注册超链接点击及父级F7选择监听事件
        EntryGrid entryGrid = getControl("entry_detail");
        // Hyperlink clicks in the grid reach hyperLinkClick, and the parent picker is routed to
        // beforeF7Select so it can receive the current organization.
        entryGrid.addHyperClickListener(this);
        BasedataEdit parentid = getView().getControl("parent");
        parentid.addBeforeF7SelectListener(this::beforeF7Select);
    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("tbmain");
    }

    /**
     * 监听菜单的按钮点击事件
     *
     * @param evt 按钮点击事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        // This runs before the save operation. The entry rows and the expired field key go to
        // EndDateUpdateUtil, and then every row's largefilter is cleared so only largefilter_tag
        // carries the filter into the save.
        if ("bar_save".equals(itemKey)) {
            //处理主表上的结束时间
            EndDateUpdateUtil.doUpdateEndDate(this.getModel().getEntryEntity("entry_detail"), "expired");
            //清空大过滤器的值
            int entryDetail = this.getModel().getEntryEntity("entry_detail").size();
            for (int i = 0; i < entryDetail; i++) {
                this.getModel().setValue(LARGE_FILTER, null, i);
            }
        }
    }

    /**
     * 设置大过滤器的页面-界面点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Only the setting column opens the page, and the action id filtername is what
        // closedCallBack later matches.
        if (event.getFieldName().equals("setting")) {
            //跳转到过滤器设置页面
            openSettingPage("tctb_tax_main", "filtername");
        }
    }

    /**
     * 界面操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Save has just emptied largefilter on every row, so it is refilled from largefilter_tag
        // here.
        if ("save".equalsIgnoreCase(operateKey)) {
            setLargeFilter();
        }
    }

    /**
     * 绑定数据后的事件
     */
    @Override
    public void afterBindData(EventObject e) {
        // After loading, largefilter is empty, so it is filled from the stored tag to show each
        // row's filter.
        setLargeFilter();
    }

    /**
     * 过滤其回调处理
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        //大过滤器设置的回写
        if ("filtername".equals(evt.getActionId())) {
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            // Nothing is written when the settings page closes without return data. Otherwise both
            // largefilter, for display, and largefilter_tag, for saving, are set on the entry's
            // current row along with the description.
            if (filterData != null) {
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entry_detail");
                this.getModel().setValue("description", filterData.get("filterdescription"), currentRowIndex);
                this.getModel().setValue(LARGE_FILTER, filterData.get("filtervalue"), currentRowIndex);
                this.getModel().setValue(LARGE_FILTER_TAG, filterData.get("filtervalue"), currentRowIndex);
            }
        }
    }

    /**
     * 设置parent前事件
     * 父级过滤组织,同当前组织信息
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Only the parent picker receives the current organization id, as its orgid parameter;
        // other fields pass through unchanged.
        if ("parent".equals(name)) {
            //父级只能选择当前组织的
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("orgid", RequestContext.get().getOrgId());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the Save operation rebuilds the tree fields. A KDBizException from the rebuild,
        // such as a parent cycle, cancels the save and shows its message instead.
        if (args.getSource() instanceof Save) {
            Map<String, Map<String, String>> map = getTreeMap();
            if (!ObjectUtils.isEmpty(map)) {
                try {
                    //更新层级信息
                    updateTreeEntity(map);
                } catch (KDBizException e) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(e.getMessage());
                }
            }
        }

    }

    /**
     * 值修改事件
     * 保证条目与征收子目相等
     * 全编码与子目编码相等
     * entryname（树形结构的条目展示名）相等
     * fullname（无层级展示名）相等
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // These copies also apply to top rows, which the save step skips; for child rows, save
        // later replaces longnumber and fullname with the dot-joined chain from the top row down.
        if (StringUtils.equalsIgnoreCase(PROJECT_NAME, e.getProperty().getName())) {
            EntryGrid entryGrid = this.getView().getControl("entry_detail");
            DynamicObject focusRow = this.getModel().getEntryRowEntity("entry_detail", entryGrid.getEntryState().getFocusRow());
            focusRow.set("entryname", focusRow.get(PROJECT_NAME));
            focusRow.set("fullname", focusRow.get(PROJECT_NAME));
        } else if (StringUtils.equalsIgnoreCase(SUB_NUMBER, e.getProperty().getName())) {
            EntryGrid entryGrid = this.getView().getControl("entry_detail");
            DynamicObject focusRow = this.getModel().getEntryRowEntity("entry_detail", entryGrid.getEntryState().getFocusRow());
            focusRow.set("longnumber", focusRow.get(SUB_NUMBER));
        }
    }
    //------------------------------------自定义方法---------------------------------------------

    /**
     * 更新树形实体的字段信息
     *
     * @param map tree map
     */
    private void updateTreeEntity(Map<String, Map<String, String>> map) {
        //查询有子级的父级id
        List<String> noLeafList = getNoLeafList(map);

        DynamicObjectCollection treeNotes = this.getModel().getEntryEntity("entry_detail");
        // Example: row A has subnumber 01, name Water and parent 0, and row B has subnumber 02,
        // name Surface and parent A. B gets longnumber 01.02, fullname Water.Surface and level 2,
        // while A keeps its own values. Then A gets isleaf false and B gets isleaf true.
        for (DynamicObject treeNote : treeNotes) {
            String subnumber = treeNote.getString(SUB_NUMBER);
            String parentId = treeNote.getString(PARENTID);
            String id = treeNote.getString("id");
            if (!ObjectUtils.isEmpty(parentId) && !StringUtils.equalsIgnoreCase(parentId, SUPER_ROOT)) {
                //条目全编码
                treeNote.set(LONGNUMBER, StringUtils.join(getLongValue(id, map, SUB_NUMBER).toArray(), "."));
                //fullname,征收子目全称
                treeNote.set(FULLNAME, StringUtils.join(getLongValue(id, map, "projectname").toArray(), "."));
                //树形结构的条目名
                treeNote.set(ENTRYNAME, treeNote.getString(PROJECT_NAME));
                //层级不包含顶层
                treeNote.set(LEVEL, getLevel(id, map));
            }
            //是否末级
            treeNote.set(ISLEAF, !noLeafList.contains(id));
        }
    }

    /**
     * 获取树形结构映射
     */
    private Map<String, Map<String, String>> getTreeMap() {
        //构建树形结构tree map
        Map<String, Map<String, String>> treesMap = new HashMap<>(10);
        DynamicObjectCollection treeNotes = this.getModel().getEntryEntity("entry_detail");
        for (DynamicObject treeNote : treeNotes) {
            String subnumber = treeNote.getString("id");
            // Rows are keyed by their id; if two rows share an id, only the first row's values are
            // kept.
            if (!treesMap.containsKey(subnumber)) {
                Map<String, String> node = new HashMap<>();
                node.put(SUB_NUMBER, treeNote.getString(SUB_NUMBER));
                node.put(PROJECT_NAME, treeNote.getString(PROJECT_NAME));
                node.put(LEVEL, treeNote.getString(LEVEL));
                node.put(PARENTID, treeNote.getString(PARENTID));
                treesMap.put(subnumber, node);
            }
        }
        return treesMap;
    }

    /**
     * 递归获取树形结构某字段的
     *
     * @param subNumber 起始节点
     * @param treeMap   树形结构map
     * @param type      搜索的字段
     */
    private List<String> getLongValue(String subNumber, Map<String, Map<String, String>> treeMap, String type) {
        List<String> list = new ArrayList<>();
        Map<String, String> node = treeMap.get(subNumber);

        // The recursion climbs to the top ancestor first and appends this node's value afterwards,
        // so the list runs from the top row down to the node. An id missing from the map yields an
        // empty list.
        if (!ObjectUtils.isEmpty(node)) {
            String parentId = node.get(PARENTID);
            if (!ObjectUtils.isEmpty(parentId) && !StringUtils.equalsIgnoreCase(parentId, SUPER_ROOT)) {
                try {
                    list.addAll(getLongValue(parentId, treeMap, type));
                } catch (java.lang.StackOverflowError e) {
                    throw new KDBizException(ResManager.loadKDString("父级ID存在循环引用", "SzysBizDefEdit_0", "taxc-tpo", new Object[0]));
                }
            }
            list.add(node.get(type));
        }
        return list;
    }

    /**
     * 获取当前层级（不包含顶层）
     *
     * @param subNumber 节点的编号id
     * @param treeMap   树形结构map
     * @return 当前层级（不包含顶层）
     */
    private int getLevel(String subNumber, Map<String, Map<String, String>> treeMap) {
        // Returns 1 for a node with no parent or with an unknown id, and adds 1 for each parent
        // step, so a row two steps below a top row gets 3.
        int level = 1;
        Map<String, String> node = treeMap.get(subNumber);
        if (null == node) {
            return level;
        }
        String parentId = node.get(PARENTID);
        if (!ObjectUtils.isEmpty(parentId) && !StringUtils.equalsIgnoreCase(parentId, SUPER_ROOT)) {
            level += getLevel(parentId, treeMap);
        }
        return level;
    }

    /**
     * 获取有子节点的父级id
     *
     * @param map 树形结构tree map
     */
    private List<String> getNoLeafList(Map<String, Map<String, String>> map) {
        List<String> list = new ArrayList<>();
        // Every parent id that some row names, other than "0", ends up in the list, and repeats
        // are kept.
        map.forEach((key, value) -> {
            if (!StringUtils.equalsIgnoreCase(value.get(PARENTID), SUPER_ROOT)) {
                list.add(value.get(PARENTID));
            }
        });
        return list;
    }

    /**
     * 设置大过滤器的值
     * 将大过滤器中间页的值设置到大过滤器中去
     */
    private void setLargeFilter() {
        int entryDetail = this.getModel().getEntryEntity("entry_detail").size();
        for (int i = 0; i < entryDetail; i++) {
            // Copies largefilter_tag into largefilter row by row, then clears the data-changed
            // flag so that this restore alone does not mark the form as modified.
            this.getModel().setValue(LARGE_FILTER, this.getModel().getValue(LARGE_FILTER_TAG, i), i);
        }
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置大过滤器界面
     */
    protected void openSettingPage(String filterpage, String actionId) {
        // Opens tpo_tcvat_assist_setting modally for the focused row, passing the entity number to
        // filter on and that row's stored largefilter_tag as filterJson, so the page starts from
        // the saved filter. Closing the page calls closedCallBack with the given action id.
        FormShowParameter formshowParameter = new FormShowParameter();//打开控件设置页面
        //关联插件页面
        formshowParameter.setFormId("tpo_tcvat_assist_setting");
        //设置回调
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCustomParam("entityNumber", filterpage);//告知辅助资料实体的编码
        //将上次的实体行的值传入以便显示。
        EntryGrid subtable = this.getControl("entry_detail");
        int focusRow = subtable.getEntryState().getFocusRow();
        DynamicObject selectedRow = getModel().getEntryRowEntity("entry_detail", focusRow);
        formshowParameter.setCustomParam("filterJson", selectedRow.get(LARGE_FILTER_TAG));
        //设置模态
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formshowParameter);
    }
}
