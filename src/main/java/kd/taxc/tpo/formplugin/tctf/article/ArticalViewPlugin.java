/*
 * Shows one tax article read-only and lets the user download its attachments, all keyed by the
 * "id" custom parameter the form was opened with. afterCreateNewData loads that tpo_tax_article
 * record and copies its title, number, organs, dates, rich text and tags into this form's model
 * and controls. afterBindData binds the record's stored attachments to the attachment panel. On
 * the "download" operation the record's files are saved under a fresh folder and zipped for the
 * browser. If the parameter is missing or empty, every handler does nothing.
 */
package kd.taxc.tpo.formplugin.tctf.article;

import java.io.File;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tpo.business.tctf.article.ArticalService;

import org.apache.commons.lang3.ObjectUtils;

public class ArticalViewPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(ArticalViewPlugin.class);
    private static final String ID = "id";

    private static final String TPO_TAX_ARTICLE = "tpo_tax_article";

    private static final String ATTACHMENTPANELAP = "attachmentpanelap";

    /**
     * 知识标签控件前缀，界面上最多放18个tag
     */
    private static final String KNOWLEDGELABLE = "knowledgelable";

    private static final String TEXTTITLE = "texttitle";
    private static final String ISSUEDNUM = "issuednum";
    private static final String ORGAN = "organ";
    private static final String EFFECTTYPE = "effecttype";
    private static final String EFFECTDATE = "effectdate";
    private static final String STARTDATE = "releasedate";
    private static final String EDITHISTORY_TAG = "edithistory_tag";
    private static final String TOTALTAGS = "totaltags";
    private static final String LARGETEXT_TAG = "largetext_tag";
    private static final String EDITHISTORY = "edithistory";
    private static final String TEXT = "text";
    /**
     * Equals the number of label controls knowledgelable1 to knowledgelable18, so every loop over
     * labels runs 1..COUNT.
     */
    private static final int COUNT = 18;

    @Override
    public void afterBindData(EventObject e) {
        try {
            AttachmentPanel attachmentPanel = this.getControl(ATTACHMENTPANELAP);
            // 获取以前的附件
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Any failure while loading attachments is only logged by message, so the panel stays
            // empty and the user sees no error.
            if (!ObjectUtils.isEmpty(customParams)) {
                Object pkValue = customParams.get(ID);
                // Attachments are read from the article entity's "attachmentpanel" key and bound
                // to this form's "attachmentpanelap" control.
                List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments(TPO_TAX_ARTICLE, pkValue, "attachmentpanel");
                attachmentPanel.bindData(list);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Hide all 18 labels first, so only the slots filled below become visible.
        for (int i = 1; i <= COUNT; i++) {
            String name = KNOWLEDGELABLE + i;
            this.getView().setVisible(Boolean.FALSE, new String[]{name});
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        if (!ObjectUtils.isEmpty(customParams)) {
            Object id = customParams.get(ID);

            if (!ObjectUtils.isEmpty(id)) {
                // The id must parse as a long, or NumberFormatException ends the handler before
                // any field is set.
                Long knowledgeId = Long.parseLong(id.toString());
                DynamicObject dyo = BusinessDataServiceHelper.loadSingle(knowledgeId, TPO_TAX_ARTICLE);
                String texttitle = dyo.getString(TEXTTITLE);
                String issuednum = dyo.getString(ISSUEDNUM);
                // Organ is a multi-value reference, so its names are joined with ";", e.g.
                // ["A","B"] gives "A;B;".
                List<String> organList = dyo.getDynamicObjectCollection(ORGAN).stream()
                    .map(o -> o.getString("fbasedataid.name")).collect(Collectors.toList());
                StringBuilder organ = new StringBuilder();
                if (!ObjectUtils.isEmpty(organList)) {
                    for (String s : organList) {
                        organ.append(s);
                        organ.append(";");
                    }
                }
                organ.lastIndexOf(";");
                // Removes the trailing separator, turning "A;B;" into "A;B". With no organs there
                // is no ";", and the text stays empty.
                if (-1 != organ.lastIndexOf(";")) {
                    organ.deleteCharAt(organ.lastIndexOf(";"));
                }

                String effecttype = dyo.getString(EFFECTTYPE);
                Date effectdate = dyo.getDate(EFFECTDATE);
                Date startdate = dyo.getDate(STARTDATE);
                String edithistory = dyo.getString(EDITHISTORY_TAG);
                String text = dyo.getString(LARGETEXT_TAG);

                String taxincentives = dyo.getString("taxincentives");

                List<String> mulknowledgetags = dyo.getDynamicObjectCollection(TOTALTAGS).stream()
                    .map(o -> o.getString("fbasedataid.name")).collect(Collectors.toList());

                this.getModel().setValue(TEXTTITLE, texttitle);
                this.getModel().setValue(ISSUEDNUM, issuednum);
                // The organ field on this form receives the joined text, not the collection.
                this.getModel().setValue("organ", organ.toString());
                this.getModel().setValue(EFFECTTYPE, effecttype);
                this.getModel().setValue(EDITHISTORY, edithistory);
                RichTextEditor edit = this.getView().getControl(TEXT);
                edit.setText(text);
                if (!ObjectUtils.isEmpty(effectdate)) {
                    // Dates are written as "yyyy-MM-dd" strings. A null date leaves the field
                    // untouched.
                    String effectdates = DateUtils.format(effectdate, "yyyy-MM-dd");
                    this.getModel().setValue(EFFECTDATE, effectdates);
                }

                if (!ObjectUtils.isEmpty(startdate)) {
                    String startdates = DateUtils.format(startdate, "yyyy-MM-dd");
                    // The record's "releasedate" is shown in this form's "startdate" field.
                    this.getModel().setValue("startdate", startdates);
                }

                // Tags past the 18th are dropped, e.g. 20 tags fill knowledgelable1..18 with the
                // first 18.
                int count = Math.min(mulknowledgetags.size(), COUNT);

                for (int i = 1; i <= count; i++) {
                    String name = KNOWLEDGELABLE + i;
                    this.getModel().setValue(name, mulknowledgetags.get(i - 1));
                    this.getView().setVisible(Boolean.TRUE, new String[]{name});
                }

                // 知识标签追加税收优惠
                if (StringUtil.equalsIgnoreCase(taxincentives, "1")) {
                    // The tax-incentive label takes the slot after the last tag. With 5 tags it
                    // goes to knowledgelable6. With 0 tags count is 0, so it goes to
                    // knowledgelable1. With 18 tags it overwrites knowledgelable18.
                    String name = KNOWLEDGELABLE + count;
                    if (count < COUNT) {
                        name = KNOWLEDGELABLE + (count + 1);
                    }
                    this.getModel().setValue(name, ResManager.loadKDString("税收优惠", "ArticalViewPlugin_0", "taxc-tpo", new Object[0]));
                    this.getView().setVisible(Boolean.TRUE, new String[]{name});
                }
            }
        }
    }

    /**
     * 下载附件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // The operation key is matched case-insensitively.
        if ("download".equalsIgnoreCase(operateKey)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (!ObjectUtils.isEmpty(customParams)) {
                if (!ObjectUtils.isEmpty(customParams.get(ID))) {
                    Long knowledgeId = Long.parseLong(customParams.get(ID).toString());
                    DynamicObject[] load = BusinessDataServiceHelper.load(new Object[]{knowledgeId}, MetadataServiceHelper.getDataEntityType(TPO_TAX_ARTICLE));
                    // 唯一目录
                    String seqNo = String.valueOf(System.currentTimeMillis());
                    String uuidBasePath = ArticalService.BASE_PATH + seqNo + File.separator;
                    // 保存当前文件到服务器中
                    ArticalService.saveDyoFiles(load, uuidBasePath);
                    // 处理压缩包文件 并返回前端下载操作信息
                    ArticalService.downloadZip(seqNo, uuidBasePath, this.getView());

                }
            }
        }
    }
}
