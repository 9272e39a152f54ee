/*
 * Dialog for filling in one article property: the chosen "type" is mapped through
 * ArticleFacility.map to a field key, and only that field is shown and made mandatory. The "tags"
 * multi-select opens a picker limited to enabled leaf tags that sit under the root tags for the
 * chosen type. On the "comfirm" operation it returns the type, edit_type and the selected field's
 * value to the parent view, then closes. Visibility and mandatory flags are recomputed on creation
 * and on every property change.
 */
package kd.taxc.tpo.formplugin.tctf.article;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tpo.common.enums.ArticleFieldTagEnum;
import kd.taxc.tpo.common.utils.tctf.ArticleFacility;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 知识库属性填写弹窗
 */
public class ArticleDialogPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{



    @Override
    public void registerListener(EventObject e) {
        // Registering here is what makes beforeF7Select run when the "tags" picker opens.
        MulBasedataEdit control = (MulBasedataEdit)this.getView().getControl("tags");
        control.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        setVisibleAndMustInput();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Runs on any property change, not only "type", and recomputes everything from the current
        // type.
        setVisibleAndMustInput();
    }
    private void setVisibleAndMustInput() {
        String type = this.getView().getModel().getDataEntity(true).getString("type");
        // When the map has no entry for the type, typeField is null, and equalsIgnoreCase(null) is
        // false. All mapped fields are then hidden and none is mandatory.
        String typeField = ArticleFacility.map.get(type);

        //设置必录字段
        setMustInput(typeField);

        // Several types can share one field key, so distinct removes repeated keys. The matching
        // field is shown and every other mapped field is hidden.
        this.getView().setVisible(true,ArticleFacility.map.values().stream().filter(m->m.equalsIgnoreCase(typeField)).distinct().toArray(String[]::new));
        this.getView().setVisible(false,ArticleFacility.map.values().stream().filter(m->!m.equalsIgnoreCase(typeField)).distinct().toArray(String[]::new));
        // edit_type is shown only when the selected field is the tag list.
        this.getView().setVisible("tags".equalsIgnoreCase(typeField),new String[]{"edit_type"});

    }

    private void setMustInput(String fileType) {
        // The HashSet visits each field key once. A control is only changed if it is one of the
        // four edit classes checked here.
        for (String value : new HashSet<>(ArticleFacility.map.values())) {
            Control control = this.getControl(value);
            if (control instanceof MulBasedataEdit) {
                ((MulBasedataEdit)control).setMustInput(value.equalsIgnoreCase(fileType));
            }else if(control instanceof DateEdit){
                ((DateEdit)control).setMustInput(value.equalsIgnoreCase(fileType));
            }else if(control instanceof TextEdit){
                ((TextEdit)control).setMustInput(value.equalsIgnoreCase(fileType));
            }else if(control instanceof ComboEdit){
                ((ComboEdit)control).setMustInput(value.equalsIgnoreCase(fileType));
            }
        }
        ComboEdit editType = (ComboEdit)this.getControl("edit_type");
        editType.setMustInput("tags".equalsIgnoreCase(fileType));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The type value serves as the field key. Types not in keys open the picker with no filter
        // or caption change.
        String fieldKey = this.getView().getModel().getDataEntity(true).getString("type");
        List<QFilter> qFilters = new ArrayList<>(8);
        List<String> tagRootNumbers = new ArrayList<>(8);
        List<String> keys = Arrays.asList("filetypes", "taxtypes", "areas", "industries", "others", "organ");
        String name = null;
        if(keys.contains(fieldKey)){
            ArticleFieldTagEnum articleFieldEnum = ArticleFieldTagEnum.getEnumMetaByFieldKey(fieldKey);
            // If no enum matches, tagRootNumbers stays empty and the filters below work on an
            // empty list.
            if (articleFieldEnum != null) {
                name = articleFieldEnum.getDesc().loadKDString();
                tagRootNumbers = articleFieldEnum.getTagRootNumbers();
            }
            // 过滤其 有下级的标签、 且在tagRootNumbers内的那些标签
            QFilter qFilter = new QFilter("tag.number", "in", tagRootNumbers)
                    .and("enable", "=", true)
                    .and("isleaf", "=", false);
            // Finds enabled non-leaf tree nodes whose tag number is one of the root numbers.
            DynamicObjectCollection treeTag = QueryServiceHelper.query("tpo_tree_tag", "id,number,tag.number", qFilter.toArray());
            List<Long> ids = treeTag.stream().map(m -> m.getLong("id")).distinct().collect(Collectors.toList());
            Set<Long> childIds = new HashSet<>(8);
            if(CollectionUtils.isNotEmpty(ids)){
                // All tags are loaded once, then each root's descendants, the root included, are
                // collected into childIds.
                DynamicObjectCollection allTags = QueryServiceHelper.query("tpo_tree_tag", "id,name,number,parent", new QFilter("id", "!=", 0L).toArray());
                ids.forEach(id -> ArticleFacility.getChildIdsIncludeSelf(id,allTags,childIds));
            }
            qFilters.add(new QFilter("enable", "=", true));
            qFilters.add(new QFilter("id", "in",childIds ));
            // showtypies is matched as a comma-delimited list wrapped in commas, so ",article,"
            // must appear as a whole entry.
            qFilters.add(new QFilter("showtypies", "like", "%,article,%"));
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().addAll(qFilters);
            // Only the list is limited to leaves. The tree gets the same filters without the leaf
            // check, so parent nodes still show for navigation.
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isleaf", "=", true));
            formShowParameter.getTreeFilterParameter().getQFilters().addAll(qFilters);
            if(StringUtils.isNotEmpty(name)){
                formShowParameter.setCaption(name);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // The key "comfirm" must match the operation key spelled this way.
        if("comfirm".equalsIgnoreCase(operateKey)){
            Map<String, Object> customParams = new HashMap<>(8);
            String type = this.getModel().getDataEntity(true).getString("type");
            String edit_type  = this.getModel().getDataEntity(true).getString("edit_type");
            // With no type chosen the dialog stays open and nothing is returned.
            if(StringUtils.isEmpty(type)){
                return ;
            }
            customParams.put("type", type);
            customParams.put("edit_type", edit_type);
            // Only the value for the mapped field is added. Any other field key adds nothing
            // beyond type and edit_type.
            String valueType = ArticleFacility.map.get(type);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            if("date".equals(valueType)){
                customParams.put("date", dataEntity.getDate("date"));
            } else if ("effecttype".equals(valueType)) {
                customParams.put("effecttype", dataEntity.getString("effecttype"));
            } else if ("taxincentives".equals(valueType)) {
                customParams.put("taxincentives", dataEntity.getString("taxincentives"));
            } else if ("text".equals(valueType)) {
                customParams.put("text", dataEntity.getString("text"));
            } else if ("tags".equals(valueType)) {
                customParams.put("tags",getTagIds());
            }
            this.getView().returnDataToParent(customParams);
            // The data is handed to the parent and the parent is sent the form action before the
            // dialog closes.
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
    }

    /**
     * Collects the fbasedataid.id of each selected tag row, and returns an empty list when none is
     * selected.
     */
    private List<Long> getTagIds() {
        List<Long> ids = new ArrayList<>(8);
        DynamicObjectCollection organ = this.getModel().getDataEntity(true).getDynamicObjectCollection("tags");
        if(CollectionUtils.isNotEmpty(organ)){
            for (DynamicObject dynamicObject : organ) {
                ids.add(dynamicObject.getLong("fbasedataid.id"));
            }
        }
        return ids;
    }
}
