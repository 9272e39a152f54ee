/*
 * Edit form for a tax article. It registers itself as the F7 listener on six tag fields. Before a
 * picker opens, it limits the choices to enabled tags marked for articles that descend from the
 * root tag numbers ArticleFieldTagEnum gives for that field. The rich text editor mirrors
 * largetext_tag: it is loaded after binding and written back before save or submit. The quicklook
 * operation opens tpo_tax_article_view with the current record id.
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
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tpo.common.enums.ArticleFieldTagEnum;
import kd.taxc.tpo.common.utils.tctf.ArticleFacility;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ArticlePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String LARGETEXT_TAG = "largetext_tag";
    private static final String TEXT = "text";
    private static final String QUICK_LOOK = "quicklook";
    private static final String OP_SAVE = "save";
    private static final String OP_SUBMIT = "submit";


    /**
     * The same six field keys appear in beforeF7Select, so a new tag field needs to be added to
     * both lists.
     */
    @Override
    public void registerListener(EventObject e) {
        List<String> keys = Arrays.asList("filetypes","taxtypes","areas","industries","others","organ");
        for (String key : keys) {
            MulBasedataEdit control = this.getView().getControl(key);
            control.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // When ArticleFieldTagEnum has no entry for the field, tagRootNumbers stays empty and no
        // caption is set.
        List<QFilter> qFilters = new ArrayList<>(8);
        String fieldKey  = beforeF7SelectEvent.getProperty().getName();
        List<String> tagRootNumbers = new ArrayList<>(8);
        List<String> keys = Arrays.asList("filetypes","taxtypes","areas","industries","others","organ");
        String name = null;
        if (keys.contains(fieldKey)) {
            ArticleFieldTagEnum articleFieldEnum = ArticleFieldTagEnum.getEnumMetaByFieldKey(fieldKey);
            if (articleFieldEnum != null) {
                name = articleFieldEnum.getDesc().loadKDString();
                tagRootNumbers = articleFieldEnum.getTagRootNumbers();
            }
            // Finds the non-leaf tags under the field's root tag numbers; these are the starting
            // points whose subtrees may be picked.
            QFilter qFilter = new QFilter("tag.number", QCP.in, tagRootNumbers)
                    .and("enable", QCP.equals, true)
                    .and("isleaf", QCP.equals, false);
            DynamicObjectCollection treeTag = QueryServiceHelper.query("tpo_tree_tag", "id,number,tag.number", qFilter.toArray());
            List<Long> ids = treeTag.stream().map(m -> m.getLong("id")).distinct().collect(Collectors.toList());
            Set<Long> childIds = new HashSet<>(8);
            if (CollectionUtils.isNotEmpty(ids)) {
                // All tags are loaded once, and ArticleFacility.getChildIdsIncludeSelf adds each
                // start id plus its descendants into the shared childIds set. If no start tags
                // were found, childIds stays empty and the id-in filter selects nothing.
                DynamicObjectCollection allTags = QueryServiceHelper.query("tpo_tree_tag", "id,name,number,parent", new QFilter("id", QCP.not_equals, 0L).toArray());
                ids.forEach(id -> {
                    ArticleFacility.getChildIdsIncludeSelf(id, allTags, childIds);
                });
            }
            qFilters.add(new QFilter("enable", QCP.equals, true));
            qFilters.add(new QFilter("id", QCP.in, childIds));
            // The pattern needs "article" between commas in showtypies, so the value is expected
            // to be a comma-delimited list with leading and trailing commas.
            qFilters.add(new QFilter("showtypies", QCP.like, "%,article,%"));
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().addAll(qFilters);
            // The leaf-only condition is added to the list filter but not the tree filter, so
            // branches still appear in the tree while only leaf tags can be picked.
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isleaf", QCP.equals, true));
            formShowParameter.getTreeFilterParameter().getQFilters().addAll(qFilters);
            if (StringUtils.isNotEmpty(name)) {
                formShowParameter.setCaption(name);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        RichTextEditor edit = this.getView().getControl(TEXT);
        // The editor is a separate control, so its content is loaded from the stored largetext_tag
        // value each time data is bound.
        edit.setText((String) this.getModel().getValue(LARGETEXT_TAG));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String key = operate.getOperateKey();
        if (OP_SAVE.equalsIgnoreCase(key) || OP_SUBMIT.equalsIgnoreCase(key)) {
            RichTextEditor edit = this.getView().getControl(TEXT);
            // Copying the editor text into the model before save or submit is what persists it;
            // edits are not otherwise written to largetext_tag.
            this.getModel().setValue(LARGETEXT_TAG, edit.getText());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (QUICK_LOOK.equalsIgnoreCase(operateKey)) {
            // Only the id is passed, so tpo_tax_article_view shows the record as stored rather
            // than unsaved edits in this form.
            DynamicObject dyo = this.getModel().getDataEntity(true);
            Object id = dyo.get("id");
            FormShowParameter showParameter = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("id", id);
            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("tpo_tax_article_view");
            this.getView().showForm(showParameter);
        }
    }

}
