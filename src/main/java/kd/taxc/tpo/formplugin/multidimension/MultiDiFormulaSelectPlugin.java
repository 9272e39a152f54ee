/*
 * A dialog for picking one rule from one of three bill lists. The "formulatype" custom parameter
 * decides which list is shown, filtered and cached under BILLLISTKEY. The OK button, the toolbar's
 * refresh item and the list hyperlinks then act on that cached list. Every exit path puts its
 * result in a map, sends it with returnDataToParent and closes the dialog: OK sends the selected
 * row, "newrule" sends a request to create a rule, and a hyperlink sends an edit request.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 规则列表选择
 */
public class MultiDiFormulaSelectPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final String BTNOK = "btnok";
    /**
     * Control keys of the three rule lists; afterCreateNewData hides all of them before showing
     * the one that matches the rule type.
     */
    private static final String[] billListaps = new String[]{"billlistap", "billlistap1", "billlistap2"};
    private static final String BILLLISTKEY = "billlistkey";
    /**
     * Maps a rule type to the key of its list control; init falls back to "billlistap" for a type
     * missing from this map.
     */
    public static Map<String, String> BILLLIST_TYPE_MAP = new HashMap<String, String>(4) {//规则类型与单据列表的对应关系
        {
            put("fetchrule", "billlistap");//取数规则
            put("checkrule", "billlistap1");//校验规则
            put("stylerule", "billlistap2");//样式规则
        }
    };

    @Override
    public void registerListener(EventObject e) {
        // Registers hyperlink listeners on all three lists, so the list that ends up visible
        // reacts no matter which rule type was passed.
        init();
        addHyperClickListener("billlistap", "billlistap1", "billlistap2");
    }

    @Override
    public void initialize() {
        init();
    }

    private void init() {
        String formulatype = (String) this.getView().getFormShowParameter().getCustomParam("formulatype");
        // With no formulatype, no filter listener is attached and the list shows its rows
        // unrestricted.
        if (StringUtil.isNotEmpty(formulatype)) {
            String billListap = BILLLIST_TYPE_MAP.getOrDefault(formulatype,"billlistap");
            BillList billList = (BillList) this.getControl(billListap);
            // Guards against a key that names no BillList on this form.
            if (null != billList) {
                billList.addSetFilterListener(this::setFilter);
            }
        }
        addItemClickListeners("toolbarap");
        this.addClickListeners("btncancel", BTNOK);
    }

    /**
     * Each key is expected to name a BillList on this form, because the control is used directly.
     */
    private void addHyperClickListener(String... controls) {
        for (String control : controls) {
            BillList billList = this.getControl(control);
            billList.addHyperClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String formulatype = (String) this.getView().getFormShowParameter().getCustomParam("formulatype");
        // Hides all three lists first. For a type outside the three cases they all stay hidden and
        // no list key is cached.
        getView().setVisible(Boolean.FALSE, billListaps);
        if (StringUtil.isNotEmpty(formulatype)) {
            switch (formulatype) {
                case "fetchrule":
                    getView().setVisible(Boolean.TRUE, new String[]{"billlistap"});
                    // The cached key is what click and itemClick later read to find the visible
                    // list.
                    this.getPageCache().put(BILLLISTKEY, "billlistap");
                    break;
                case "checkrule":
                    getView().setVisible(Boolean.TRUE, new String[]{"billlistap1"});
                    this.getPageCache().put(BILLLISTKEY, "billlistap1");
                    break;
                case "stylerule":
                    getView().setVisible(Boolean.TRUE, new String[]{"billlistap2"});
                    this.getPageCache().put(BILLLISTKEY, "billlistap2");
                    break;
            }
        }
    }

    /**
     * Adds model = model id AND (fittype = TYXGZ OR (entry report item id = cellid AND fittype =
     * BBXGZ)). For example, cellid "123" and model "9" keep rows of model 9 that are either TYXGZ
     * or BBXGZ tied to report item 123. When cellid is empty, no condition is added, and a
     * non-numeric cellid makes Long.parseLong throw.
     */
    public void setFilter(SetFilterEvent e) {
        String cellid = (String) this.getView().getFormShowParameter().getCustomParam("cellid");
        if (StringUtil.isNotEmpty(cellid)) {
            List<QFilter> qFilters = e.getQFilters();
            QFilter qf = new QFilter("entryentity.reportitem.id", "=", Long.parseLong(cellid)).and("fittype", "=", "BBXGZ");
            QFilter qf1 = new QFilter("fittype", "=", "TYXGZ").or(qf);
            QFilter qFilter = new QFilter("model", "=", getModelId()).and(qf1);
            qFilters.add(qFilter);
        }
    }

    private Long getModelId() {
        String model = (String) this.getView().getFormShowParameter().getCustomParam("model");
        // An empty or missing model parameter gives 0. A non-numeric one throws
        // NumberFormatException.
        return StringUtil.isNotEmpty(model) ? Long.parseLong(model) : 0L;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTNOK.equals(key)) {
            // Depends on afterCreateNewData having cached the key of the shown list.
            String billlistkey = this.getPageCache().get(BILLLISTKEY);
            BillList billList = (BillList) this.getControl(billlistkey);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Only the first selected row's primary key is returned, even when several rows are
            // selected.
            if (selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("没有选中行。", "MultiDiFormulaSelectPlugin_2", "taxc-tpo"));
            } else {
                // The dialog's own custom parameters are sent back with okreturn and selectedRow
                // added, so the parent gets its inputs along with the choice.
                Map<String, Object> returnData = this.getView().getFormShowParameter().getCustomParams();
                returnData.put("okreturn", Boolean.TRUE);
                returnData.put("selectedRow", selectedRows.get(0).getPrimaryKeyValue());
                this.getView().setReturnData(returnData);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Closes without a selection and tells the parent to create a rule of the current type;
        // the newrule flag is the string "true", not a Boolean.
        if ("newrule".equals(key)) {
            String formulatype = (String) this.getView().getFormShowParameter().getCustomParam("formulatype");
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("formulatype", formulatype);
            customParams.put("newrule", "true");
            this.getView().setReturnData(customParams);
            this.getView().returnDataToParent(customParams);
            this.getView().close();
        } else if ("refresh".equals(key)) {
            // Reloads only the list whose key was cached when the dialog opened.
            String billlistkey = this.getPageCache().get(BILLLISTKEY);
            BillList billList = (BillList) this.getControl(billlistkey);
            billList.refresh();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        Map<String, Object> returnData = this.getView().getFormShowParameter().getCustomParams();
        BillList list = (BillList) args.getSource();
        String formulatype = (String) this.getView().getFormShowParameter().getCustomParam("formulatype");
        returnData.put("editrule", Boolean.TRUE);
        // Takes the key from the current row of the list that raised the event, and marks the
        // result with editrule = TRUE instead of okreturn.
        returnData.put("selectedRow", list.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        returnData.put("formulatype", formulatype);
        this.getView().setReturnData(returnData);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
