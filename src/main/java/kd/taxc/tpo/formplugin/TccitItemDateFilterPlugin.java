/*
 * Customizes a tree-list form for picking tax items: it can set a caption, sorts by number, and
 * narrows both the list rows and the tree nodes using custom parameters passed in by whoever opens
 * the form. setFilter and buildTreeListFilter both call getFiltersByType, with 1 for list rows and
 * 2 for tree nodes, so the tree also admits some fixed child numbers. setFilter then walks the
 * loaded tree from its root and reorders children under specific node ids. initialize registers
 * this plugin as the list's data-provider listener, so createListDataProvider can swap in a
 * provider that drops preview rows whose filter fails the TaxcMainDataServiceHelper query for the
 * orgid parameter.
 */
package kd.taxc.tpo.formplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 所得税收入、支出
 */
public class TccitItemDateFilterPlugin extends StandardTreeListPlugin implements CreateListDataProviderListener {
    /**
     * Used only to record a failure to deserialize the custom treeFilter parameter.
     */
    private static Log logger = LogFactory.getLog(TccitItemDateFilterPlugin.class);
    /**
     * Applied only to list rows, as a not_in condition in setFilter; the tree filter built in
     * buildTreeListFilter does not use it.
     */
    private static final List<String> EXCLUDE_NUMBERS = Lists.newArrayList("1010113", "1010114", "10102",
            "1020113", "1020114", "10202", "10302",
            "1040207", "1040208", "1040209", "1040210", "1040211", "1040212", "10402",
            "2010122", "2010323", "2010506", "2010605", "");



    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The standard handling runs first, so the caption set below overrides any caption it
        // applied.
        super.preOpenForm(e);

        //设置标题
        String caption = (String) e.getFormShowParameter().getCustomParam("caption");
        // A missing or blank caption parameter leaves the form's default caption.
        if (StringUtil.isNotBlank(caption)) {
            e.getFormShowParameter().setCaption(caption);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置默认按编码排序
        TreeListModel model = (TreeListModel) this.getTreeModel();
        // Stored in the tree model's query parameters, so the first list query sorts ascending by
        // number.
        model.getQueryParas().put("order", "number asc");
    }

    @Override
    public void initialize() {
        BillList billlistap = (BillList) this.getControl("billlistap");
        // Registering here lets createListDataProvider replace the list's data provider before any
        // rows are read.
        billlistap.addCreateListDataProviderListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        //单据列表过滤
        List<QFilter> filters = getFiltersByType(1);
        // The type-1 filters carry no tree-only numbers, unlike those built in
        // buildTreeListFilter.
        e.getQFilters().addAll(filters);
        // This exclusion is added on every call, even when no custom parameters are present.
        e.getQFilters().add(new QFilter("number", QCP.not_in, EXCLUDE_NUMBERS));

        TreeListModel treeModel= (TreeListModel)this.getTreeModel();
        TreeNode treeNode = treeModel.getRoot();
        // Reordering works in place on the tree already held by the model, and it is redone each
        // time the list filter is set.
        setTreeNodePro(treeNode);
    }

    //调整特定节点下子节点的顺序
    private  void setTreeNodePro(TreeNode treeNode){
        // Walks the tree depth first; a node that matches one of the branches below gets its
        // children rebuilt, and the walk stops there without visiting its descendants.
        List<TreeNode> childrens=treeNode.getChildren();
        // The children are rebuilt so that each of two nodes found by id sits just before a fixed
        // sibling.
        if(childrens!=null && "824589280931283968".equals(treeNode.getId())){
            TreeNode zyywsr=null;
            TreeNode qtywsr=null;
            List<TreeNode> newList=new LinkedList<>();
            // This first pass only finds the nodes to move; if an id occurs twice, the later node
            // wins.
            for(TreeNode node : childrens){
                if("1129036084823461888".equals(node.getId())){
                    zyywsr=node;
                }else if("1129039718541956096".equals(node.getId())){
                    qtywsr=node;
                }
            }

            // Example: children [824589593314658304, X, 1129036084823461888] become
            // [1129036084823461888, 824589593314658304, X].
            for(TreeNode node : childrens){
                if("824589593314658304".equals(node.getId()) && zyywsr!=null){
                    newList.add(zyywsr);
                }else if("824591207098288128".equals(node.getId()) && qtywsr!=null){
                    newList.add(qtywsr);
                }
                // Moved nodes are skipped at their old position so they appear once; if their
                // anchor sibling is absent, they drop out of the list.
                if(!"1129036084823461888".equals(node.getId()) && !"1129039718541956096".equals(node.getId())){
                    newList.add(node);
                }
            }
            treeNode.setChildren(newList);
        }else if(childrens!=null && "825141121339659264".equals(treeNode.getId())){
            TreeNode zyywcb=null;
            TreeNode qtywcb=null;
            List<TreeNode> newList=new LinkedList<>();
            for(TreeNode node : childrens){
                if("1129520519159263232".equals(node.getId())){
                    zyywcb=node;
                }else if("1129521845322690560".equals(node.getId())){
                    qtywcb=node;
                }
            }

            for(TreeNode node : childrens){
                if("825141632197320704".equals(node.getId()) && zyywcb!=null){
                    newList.add(zyywcb);
                }else if("825143437257990144".equals(node.getId()) && qtywcb!=null){
                    newList.add(qtywcb);
                }
                if(!"1129520519159263232".equals(node.getId()) && !"1129521845322690560".equals(node.getId())){
                    newList.add(node);
                }
            }
            treeNode.setChildren(newList);
        }else if(childrens!=null && "825148721108128768".equals(treeNode.getId())){
            TreeNode yhywsr=null;
            TreeNode lxsr=null;
            TreeNode sxfsr=null;
            TreeNode zqywsr=null;
            TreeNode zqywsxfsr=null;
            TreeNode yzbf=null;
            List<TreeNode> newList=new LinkedList<>();
            for(TreeNode node : childrens){
                if("1129530247495070720".equals(node.getId())){
                    yhywsr=node;
                }else if("1129732028019828736".equals(node.getId())){
                    lxsr=node;
                }else if("1129733304187152384".equals(node.getId())){
                    sxfsr=node;
                }else if("1129734057962256384".equals(node.getId())){
                    zqywsr=node;
                }else if("1129734672905988096".equals(node.getId())){
                    zqywsxfsr=node;
                }else if("1129735514618914816".equals(node.getId())){
                    yzbf=node;
                }
            }
            for(TreeNode node : childrens){
                if("825149047751958528".equals(node.getId())){
                    // Example: children [825149047751958528, X, 1129732028019828736,
                    // 1129530247495070720] become [1129530247495070720, 1129732028019828736,
                    // 825149047751958528, X].
                    newList.add(yhywsr);
                    newList.add(lxsr);
                }else if("825150622570504192".equals(node.getId())){
                    newList.add(sxfsr);
                }else if("825151884880024576".equals(node.getId())){
                    newList.add(zqywsr);
                    newList.add(zqywsxfsr);
                }else if("825153285257289728".equals(node.getId())){
                    newList.add(yzbf);
                }
                if(!"1129530247495070720".equals(node.getId()) && !"1129732028019828736".equals(node.getId()) &&
                        !"1129733304187152384".equals(node.getId()) &&
                        !"1129734057962256384".equals(node.getId()) &&
                        !"1129734672905988096".equals(node.getId()) &&
                        !"1129735514618914816".equals(node.getId())){
                    newList.add(node);
                }
            }
            // A relocated node that the filter left out is not put back.
            newList.removeIf(Objects::isNull);
            treeNode.setChildren(newList);
        }else if(childrens!=null && "825226439455708160".equals(treeNode.getId())){
            TreeNode yhywzc=null;
            TreeNode yhlxzc=null;
            TreeNode yhsxfzc=null;
            TreeNode bxywzc=null;
            TreeNode zqywzc=null;
            TreeNode zqywsxfzc=null;
            List<TreeNode> newList=new LinkedList<>();
            for(TreeNode node : childrens){
                if("1130234390866052096".equals(node.getId())){
                    yhywzc=node;
                }else if("1130234782681153536".equals(node.getId())){
                    yhlxzc=node;
                }else if("1130235179487477760".equals(node.getId())){
                    yhsxfzc=node;
                }else if("1130235509403042816".equals(node.getId())){
                    bxywzc=node;
                }else if("1130235771085668352".equals(node.getId())){
                    zqywzc=node;
                }else if("1130236003022291968".equals(node.getId())){
                    zqywsxfzc=node;
                }
            }
            for(TreeNode node : childrens){
                if("825226630237642752".equals(node.getId())){
                    newList.add(yhywzc);
                    newList.add(yhlxzc);
                }else if("825227812352070656".equals(node.getId())){
                    newList.add(yhsxfzc);
                }else if("825228643017023488".equals(node.getId())){
                    newList.add(bxywzc);
                }else if("825230282100872192".equals(node.getId())){
                    newList.add(zqywzc);
                    newList.add(zqywsxfzc);
                }
                if(!"1130234390866052096".equals(node.getId()) && !"1130234782681153536".equals(node.getId()) &&
                        !"1130235179487477760".equals(node.getId()) &&
                        !"1130235509403042816".equals(node.getId()) &&
                        !"1130235771085668352".equals(node.getId()) &&
                        !"1130236003022291968".equals(node.getId())){
                    newList.add(node);
                }
            }
            // A relocated node that the filter left out is not put back.
            newList.removeIf(Objects::isNull);
            treeNode.setChildren(newList);
        }else if(childrens!=null && "825278216108545024".equals(treeNode.getParentid())){
            List<TreeNode> newList=childrens.stream().sorted(Comparator.comparing(TreeNode::getLongNumber)).collect(Collectors.toList());
            treeNode.setChildren(newList);
        }else if(childrens!=null && childrens.size()>0){
            for(TreeNode node : childrens){
                setTreeNodePro(node);
            }
        }

    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // The standard tree filter is built first and the custom filters are then added to it.
        super.buildTreeListFilter(e);

        //隐藏显示当前节点下功能
        this.getView().setVisible(Boolean.FALSE, "iscontainnow");
        //树节点过滤
        List<QFilter> filters = getFiltersByType(2);
        TreeListModel source = (TreeListModel) e.getSource();
        // Added to the model's tree filter, so these conditions restrict tree nodes, not list
        // rows.
        source.getTreeFilter().addAll(filters);

    }

    /**
     * When num is 2 (tree), extra fixed numbers are admitted. Without a "type" parameter only
     * treeFilter can contribute, and with neither parameter the list is empty.
     */
    private List<QFilter> getFiltersByType(Integer num){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object type = customParams.get("type");
        Object costtype = customParams.get("costtype");
        List<QFilter> filters = new ArrayList<>();
        // Every filter in this block needs "type" to be present.
        if (type != null) {
            //配置项目过滤
            QFilter filter = new QFilter("type", QCP.equals, type);
            filters.add(filter);

            //适用项目过滤
            Object ptNumbers = customParams.get("ptNumbers");
            if (ptNumbers != null) {
                // The parameter is copied so that adding fixed numbers leaves the caller's list
                // untouched; it must hold a List of strings or the cast fails.
                List<String> ptNumbersList = new ArrayList<>((List<String>) ptNumbers);
                // "70102" is always admitted alongside the caller's numbers.
                ptNumbersList.add("70102");
                Object isSpeed = customParams.get("isSpeed");
                // Only the presence of isSpeed matters, not its value. Example: ptNumbers ["A"],
                // num 2 and no isSpeed give number in [A, 70102, 7010201 … 7010205]; with isSpeed
                // set, the list is [A, 70102, 7010206].
                if(num.intValue()==2 && isSpeed==null){
                    ptNumbersList.add("7010201");
                    ptNumbersList.add("7010202");
                    ptNumbersList.add("7010203");
                    ptNumbersList.add("7010204");
                    ptNumbersList.add("7010205");
                }else if(num.intValue()==2 && isSpeed!=null){
                    ptNumbersList.add("7010206");
                }
                QFilter filterNumbers = new QFilter("number", QCP.in, ptNumbersList);
                filters.add(filterNumbers);
            }
            //所属类别过滤
            Object suzclbNumber = customParams.get("suzclbNumber");
            if (suzclbNumber != null) {
                List<String> suzclbNumberList = new ArrayList<>((List<String>) suzclbNumber);
                suzclbNumberList.add("70102");
                // Unlike ptNumbers, this path ignores isSpeed and always adds the five numbers for
                // the tree.
                if(num.intValue()==2 ){
                    suzclbNumberList.add("7010201");
                    suzclbNumberList.add("7010202");
                    suzclbNumberList.add("7010203");
                    suzclbNumberList.add("7010204");
                    suzclbNumberList.add("7010205");
                }
                // If both ptNumbers and suzclbNumber are given, two separate in-conditions on
                // number are added.
                QFilter filterNumbers = new QFilter("number", QCP.in, suzclbNumberList);
                filters.add(filterNumbers);
            }
            // costcollect is filtered only when costtype equals the string "period".
            if ("period".equals(costtype)) {
                filters.add(new QFilter("costcollect", QCP.equals, costtype));
            }
        }

        //自定义过滤
        Object treeFilterObject = customParams.get("treeFilter");
        if (treeFilterObject != null) {
            try {
                // The custom filter does not depend on "type"; the parameter's text form is
                // deserialized into a QFilter.
                QFilter treeFilter = QFilter.fromSerializedString(String.valueOf(treeFilterObject));
                filters.add(treeFilter);
            } catch (Exception e) {
                logger.error("自定义过滤条件处理异常", e);
            }
        }
        return filters;
    }

    /**
     * 预览时过滤初始化数据
     */
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The parameters are read again on every page fetch.
                Map<String, Object> customParams = TccitItemDateFilterPlugin.this.getView().getFormShowParameter().getCustomParams();
                Object orgid = customParams.get("orgid");
                // The page is fetched first and rows are then removed from it, so a page can hold
                // fewer than limit rows.
                DynamicObjectCollection data = super.getData(start, limit);
                //过滤掉没有填报主表的预览数据
                data.removeIf(d -> {
                    //过滤条件
                    String filter = d.getString("filter");
                    // Rows with a blank filter are always kept.
                    if (StringUtil.isNotBlank(filter)) {
                        //判断预览数据是否含有填报主表
                        return !(boolean) TaxcMainDataServiceHelper.queryTaxcMainByOrgIdAndWhereJson(Long.parseLong(String.valueOf(orgid)), filter).getData();
                    }
                    return false;
                });
                // The same collection is returned after the in-place removal.
                return data;
            }
        });
    }
}
