/*
 * Lets the user pick an entity in the stdx field, shows that entity's list inside the flexpanelap
 * container, and exports the selected rows as an encrypted zip. Only entity numbers in ZLJH are
 * accepted; for any other entity the user gets a tip and the panel is hidden. openFormView stores
 * the embedded list's page id in the page cache under flexpanelap. beforeDoOperation and
 * afterDoOperation read that id back to find the selected rows, so a list must have been opened
 * before an export runs. The export turns the selected primary keys into SQL and long-text files
 * through MalTransInner, zips and encrypts them, and opens a temporary download URL.
 */
package kd.taxc.tpo.formplugin.zldc;

import com.google.common.collect.Sets;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.taxc.bdtaxr.common.util.FileEncryptorUtil;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tpo.common.dataexport.DataExportUtil;
import kd.taxc.tpo.common.sql.MalTransInner;

public class DataExportPlugine extends AbstractListPlugin {

    /**
     * Entity numbers that can be browsed and exported; checked on selection, before export and on
     * refresh.
     */
    private final Set<String> ZLJH = Sets.newHashSet(
            "tpo_formula_temp_edit",
            "tpo_formula_edit",
            "tpo_rule_fetch",
            "tpo_taxdeduction",
            "tpo_template_old",
            "bdtaxr_template_main",
            "tpo_template",
            "tpo_tax_calendar",
            "tpo_zspm",
            "tpo_szys_bizdef",
            "tpo_hbs_bizdef"
    );

    /**
     * 数据包变化
     * @param e the property changed event.
     */
    public void propertyChanged(PropertyChangedArgs e){

        String eventName = e.getProperty().getName();
        if (!"stdx".equals(eventName)) return;
        // Only the first change in the change set is read.
        DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
        // Clearing the field hides the embedded list without showing a message.
        if(Objects.isNull(newValue)) {
            this.getView().setVisible(false, "flexpanelap");
            return;
        }
        if (ZLJH.contains(newValue.getString("number"))) {
            openFormView(newValue.getString("number"));
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("当前“实体对象”暂不支持此功能。", "DataExportPlugine_0", "taxc-tpo", new Object[0]));
            this.getView().setVisible(false, "flexpanelap");
        }
    }

    /**
     * 打开单据操作事件监听
     * @param args 参数
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // Only Donothing operations are checked; other operation types pass through unchanged.
        if (args.getSource() instanceof Donothing) {
            Object stdx = this.getModel().getValue("stdx");
            String operateKey = ((Donothing)args.getSource()).getOperateKey();
            if (Objects.isNull(stdx)) {
                // A refresh with no entity selected is cancelled silently; any other operation is
                // also cancelled but shows a tip.
                if(!"refresh".equals(operateKey)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DataExportPlugine_1", "taxc-tpo", new Object[0]));
                }
                args.setCancel(true);
                return;
            }
            if ("zlexport".equals(operateKey) && !Objects.isNull(stdx)) {
                String number = ((DynamicObject)stdx).getString("number");
                if (!ZLJH.contains(number)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DataExportPlugine_1", "taxc-tpo", new Object[0]));
                    args.setCancel(true);
                }else {
                    // The page id saved by openFormView locates the embedded list view, and the
                    // export needs at least one selected row in it.
                    ListView listView = (ListView)this.getView().getView((String)this.getPageCache().get("flexpanelap"));
                    ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                    if(selectedRows.size() < 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DataExportPlugine_1", "taxc-tpo", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * 资料导出
     * @param args 参数
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        Object stdx = this.getModel().getValue("stdx");
        String number = ((DynamicObject)stdx).getString("number");
        String name = ((DynamicObject)stdx).getString("name");
        // Refresh reopens the list so the panel reloads for the current entity; every other
        // operation key that reaches this method runs the export.
        if("refresh".equals(operateKey)) {
            if (ZLJH.contains(number)) {
                openFormView(number);
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("当前“实体对象”暂不支持此功能。","DataExportPlugine_2", "taxc-tpo", new Object[0]));
                this.getView().setVisible(false, "flexpanelap");
            }
        }else {
            ListView listView = (ListView)this.getView().getView((String)this.getPageCache().get("flexpanelap"));
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // The selected rows' primary keys are passed to MalTransInner as strings.
            String[] collect = selectedRows.stream().map(o-> o.getPrimaryKeyValue().toString()).toArray(String[]::new);
            try {
                Map<String, Object> generateSQL = MalTransInner.generateSQL(number, collect);
                exportFile(generateSQL, number, name);
                OperatorDialogUtils.operateDialogByAppid("tpo", "tpo_dataexport_main",ResManager.loadKDString("资料导出", "DataExportPlugine_5", "taxc-tpo", new Object[0]), String.format(ResManager.loadKDString("“%s”资料导出成功。", "DataExportPlugine_4", "taxc-tpo", new Object[0]), name));
            }catch (Exception e) {
                throw new KDBizException(e, BosErrorCode.bOS, new Object[]{String.format("KSQLExpPlugin error:%s.", e.getMessage())});
            }
        }
    }

    /**
     * 创建文件
     * @param generateSQL 源文件数据
     * @param number 实体编码
     * @param name 实体名称
     */
    private void exportFile(Map<String, Object> generateSQL, String number, String name) {
        Object sql = generateSQL.get("sql");
        Object xml = generateSQL.get("xml");

        // Named from the entity number and the current time to the second, for example tpo_zspm,
        // an underscore, the 14-digit timestamp and .sql.
        String sqlFileName = String.format("%s_%s.sql", number, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));

        Map<String, byte[]> allStream = new HashMap<>();
        // The xml value, when present, maps file names to StringWriter contents; each one becomes
        // a UTF-8 zip entry under its own name.
        if (!Objects.isNull(xml)) {
            HashMap<String, Object> longTextDataFile = (HashMap<String, Object>)xml;
            for (Map.Entry<String, Object> entry : longTextDataFile.entrySet()) {
                StringWriter sw = (StringWriter)entry.getValue();
                byte[] barray = sw.toString().getBytes(StandardCharsets.UTF_8);
                allStream.put(entry.getKey(), barray);
            }
        }
        // Added after the xml entries, so it would replace an xml entry with the same name.
        allStream.put( sqlFileName, sql.toString().getBytes(StandardCharsets.UTF_8));
        byte[] bytes = DataExportUtil.zipFiles(allStream);
        String dateStr = DateUtils.format(new Date(), "yyyyMMddHHmmss");
        // The zip bytes pass through FileEncryptorUtil before caching; the URL returned by the
        // temp file cache, with 5000 as the timeout argument, is then opened to start the
        // download.
        String sqlurl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(String.format(ResManager.loadKDString("导出文件_%1$s_%2$s.zip", "DataExportPlugine_3", "taxc-tpo", new Object[0]), name, dateStr), FileEncryptorUtil.encryptDecryptFile(bytes), 5000);
        this.getView().openUrl(sqlurl);
    }

    /**
     * 显示资料详情服务
     * @param formId 单据ID
     */
    private void openFormView(String formId) {
        getView().setVisible(true, "flexpanelap");
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(formId);
        // The list form id comes from the bill's metadata, so formId must be a known entity
        // number.
        FormConfig formConfig = FormMetadataCache.getListFormConfig(formId);
        param.setFormId(formConfig.getListFormId());
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("flexpanelap");
        // Marks the embedded list as opened from this page and hides its filter controls.
        param.setCustomParam("from", "zlxz");
        param.setShowFilter(false);
        param.setShowQuickFilter(false);
        getView().showForm(param);
        // Overwritten on each open, so later operations act on the most recently shown list.
        getPageCache().put("flexpanelap", param.getPageId());
    }
}
