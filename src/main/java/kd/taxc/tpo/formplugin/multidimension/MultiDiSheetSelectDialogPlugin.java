/*
 * A dialog that lists the sheets named by the "tpoSheetIds" parameter and returns the ids of the
 * rows the user selects. When the data is created, the grid is rebuilt from those sheets, copying
 * the usage value from the form's default row and filling in each sheet's dimension text. When
 * "isext" is true, the dimension column is hidden. Clicking a row's usage link opens that sheet in
 * the sheet editor. OK sends the selected sheet ids to the parent and closes the dialog.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tpo.business.multidideclare.MultiSheetBusiness;
import kd.taxc.tpo.business.multidideclare.MultiTemplateBillHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 多维申报 sheet选择插件
 */
public class MultiDiSheetSelectDialogPlugin extends AbstractFormPlugin implements ICloseCallBack, HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap", "copysheet", "newsheet");
        this.addClickListeners("entryusecase", "btncancel", "btnok");
        // The hyperlink listener on the sheet grid drives hyperLinkClick, which reacts only to the
        // usage column.
        addHyperClickListener("sheetentry");
    }

    private void addHyperClickListener(String... controls) {
        for (String control : controls) {
            EntryGrid entryGrid = getControl(control);
            entryGrid.addHyperClickListener(this);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 刷新基础数据
        refreshData();

    }

    private void refreshData() {
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // tpoSheetIds must be a List<Long>. isext defaults to FALSE when the parameter is absent.
        List<Long> tpoSheetIds = (List<Long>) customParams.get("tpoSheetIds");
        Boolean isExt = (Boolean) customParams.getOrDefault("isext",Boolean.FALSE);
        List<DynamicObject> sheets = MultiSheetBusiness.querySheetsByIds(tpoSheetIds);

        DynamicObjectCollection sheetsEntryEntity = getModel().getEntryEntity("sheetentry");
        // 获取默认行的适用申报值
        DynamicObject defaultRow = sheetsEntryEntity.get(0);
        String entryUseCase = defaultRow.getString("entryusecase");
        sheetsEntryEntity.remove(0);
        // 初始化表格
        for (DynamicObject sheet : sheets) {
            DynamicObject singleEntryData = new DynamicObject(sheetsEntryEntity.getDynamicObjectType());
            singleEntryData.set("entrysheet", sheet);
            singleEntryData.set("entryusecase", entryUseCase);
            sheetsEntryEntity.add(singleEntryData);
        }
        // Fills the dimension display column of each row from that row's sheet.
        MultiTemplateBillHelper.handleSheetDimensionMemberShowItemForFormPlugin(sheetsEntryEntity, "entrydimension", "entrysheet");
        // 扩展时隐藏维度列
        if(isExt){
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("sheetentry");
            List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
            for(FieldEdit fieldEdit: fieldEdits) {
                if ("entrydimension".equals(fieldEdit.getKey())) {
                    fieldEdit.setVisible("entrydimension", false);
                }
            }
        }
        // Without updateView, the client keeps showing the grid from before the rebuild.
        this.getView().updateView("sheetentry");

    }


    @Override
    public void click(EventObject evt) {
        // Only the OK button is handled here, and the cancel button has no branch.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // 确定
        if ("btnok".equalsIgnoreCase(key)) {
            // The ids go back to the parent before the dialog closes.
            handleReturnData();
            this.getView().close();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        if ("entryusecase".equals(args.getFieldName())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // String.valueOf turns a missing template id into the text "null".
            String curTemplateId = String.valueOf(customParams.get("curTemplateId"));
            EntryGrid grid = (EntryGrid) args.getSource();
            // Uses the first selected row index of the grid that raised the event.
            int selectRow = grid.getSelectRows()[0];
            DynamicObjectCollection sheetEntryData = getModel().getEntryEntity("sheetentry");
            if (CollectionUtils.isEmpty(sheetEntryData) && sheetEntryData.size() >= selectRow) {
                return;
            }
            DynamicObject selectRowData = sheetEntryData.get(selectRow);
            DynamicObject selectRowSheet = selectRowData.getDynamicObject("entrysheet");
            // A row without a sheet opens nothing.
            if (selectRowSheet == null) {
                return;
            }
            // The editor receives the template id and sheet id as strings with operation "edit",
            // and it opens as a new tab in the main page.
            HashMap<String, Object> sheetEditCustomParams = new HashMap<>(8);
            sheetEditCustomParams.put("templateId", curTemplateId);
            sheetEditCustomParams.put("sheetId", String.valueOf(selectRowSheet.get("id")));
            sheetEditCustomParams.put("operation", "edit");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setFormId("tpo_sheet_edit");
            formShowParameter.setCustomParams(sheetEditCustomParams);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 处理回调数据
     */
    public void handleReturnData() {
        // Maps each selected index to its row, drops rows without a sheet and returns the sheet
        // ids in selection order. The parent receives a plain List<Long>, which is empty when
        // nothing is selected, rather than a map.
        DynamicObjectCollection sheets = getModel().getEntryEntity("sheetentry");

        EntryGrid control = (EntryGrid) this.getView().getControl("sheetentry");

        int[] selectRows = control.getSelectRows();
        List<Long> ids = Arrays.stream(selectRows)
                .mapToObj(sheets::get)
                .filter(sheet -> sheet.get("entrysheet") != null)
                .map(sheet -> sheet.getDynamicObject("entrysheet").getLong("id"))
                .collect(Collectors.toList());
        this.getView().returnDataToParent(ids);
    }

}
