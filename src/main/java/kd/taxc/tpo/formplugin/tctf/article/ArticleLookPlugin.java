/*
 * Fills a preview form entirely from custom parameters set by the opener: the title (also copied
 * to titleshow), the release date parsed as yyyy-MM-dd, the issued number, the organ and totaltags
 * multi-basedata fields, and the rich text. It then copies the attachments from the parent view's
 * attachment panel and marks the model unchanged. setMulDatabase loads the tree tags for the given
 * ids and rebuilds the target collection.
 */
package kd.taxc.tpo.formplugin.tctf.article;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

import org.apache.commons.collections4.CollectionUtils;

public class ArticleLookPlugin extends AbstractFormPlugin {

    private static final String TEXT = "text";
    private static final String ATTACHMENT_PANEL = "attachmentpanel";

    @Override
    public void afterCreateNewData(EventObject e) {
        setQuickLookValue();
    }

    private void setQuickLookValue() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        String texttitle = (String) customParams.get("texttitle");
        Date releasedate = DateUtils.stringToDate2((String)customParams.get("releasedate"), "yyyy-MM-dd");
        String issuednum = (String) customParams.get("issuednum");
        // A JSON round trip turns the passed id lists into Lists of Long whatever numeric type
        // they arrived as.
        List<Long> organIds = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(customParams.get("organIds")), Long.class);
        List<Long> totaltagIds = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(customParams.get("totaltagIds")), Long.class);
        String editText = (String) customParams.get("editText");
        getModel().setValue("texttitle", texttitle);
        getModel().setValue("titleshow", texttitle);
        getModel().setValue("releasedate", releasedate);
        getModel().setValue("issuednum", issuednum);
        setMulDatabase("organ", organIds);
        setMulDatabase("totaltags", totaltagIds);
        RichTextEditor edit = this.getView().getControl(TEXT);
        edit.setText(editText);

        // The early returns below also skip setDataChanged(false), so without a parent view or
        // parent panel the model keeps its changed flag from the values set above.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        AttachmentPanel parentPanel = parentView.getControl(ATTACHMENT_PANEL);
        if (parentPanel == null) {
            return;
        }
        List<Map<String, Object>> list = parentPanel.getAttachmentData();
        if (CollectionUtils.isNotEmpty(list)) {
            AttachmentPanel attachmentPanel = this.getView().getControl(ATTACHMENT_PANEL);
            attachmentPanel.upload(list);
        }
        // Resetting the changed flag stops the values set programmatically above from counting as
        // user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * A null or empty id list leaves the field untouched. Otherwise the existing rows are cleared
     * and one row is added per id, in the given order.
     */
    private void setMulDatabase(String key, List<Long> tagIds) {
        if (CollectionUtils.isEmpty(tagIds)) {
            return;
        }
        MulBasedataDynamicObjectCollection totaltags = (MulBasedataDynamicObjectCollection) getModel().getValue(key);
        totaltags.clear();
        List<Long> idList = new ArrayList<>(tagIds);
        QFilter qFilter = new QFilter("id", QCP.in, idList);
        DynamicObject[] treeTags = BusinessDataServiceHelper.load("tpo_tree_tag", MetadataUtil.getAllFieldToQuery("tpo_tree_tag"), qFilter.toArray());
        Map<Long, List<DynamicObject>> map = Arrays.stream(treeTags).collect(Collectors.groupingBy(r -> r.getLong("id")));
        if (CollectionUtils.isNotEmpty(tagIds)) {
            for (Long id : idList) {
                // A row is created before the lookup, so an id that does not match exactly one
                // loaded tag still adds a row, with no basedata set.
                DynamicObject dynamicObject = totaltags.addNew();
                List<DynamicObject> objects =map.getOrDefault(id, new ArrayList<>());
                if (objects.size() == 1) {
                    DynamicObject object = objects.get(0);
                    dynamicObject.set("fbasedataid", object);
                    dynamicObject.set("fbasedataid_id", id);
                }
            }
        }
        // The collection was changed directly, so the field control is refreshed to show it.
        this.getView().updateView(key);
    }
}
