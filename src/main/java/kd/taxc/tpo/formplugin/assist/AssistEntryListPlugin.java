/*
 * Tailors a list view to the cell given by the "cellId" custom parameter. It sets the page caption
 * to the cell's key name from AssistEntryListService and hides the fields that the service lists
 * for that cell. Column captions are renamed from the optional "fieldNameMap" parameter.
 */
package kd.taxc.tpo.formplugin.assist;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tpo.business.assist.AssistEntryListService;

public class AssistEntryListPlugin extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // If the parameter is absent, cellId is null. updateCaptionByCell then leaves the caption
        // unchanged.
        String cellId = (String)customParams.get("cellId");
        updateCaptionByCell(cellId);
        List<String> fieldHideList = AssistEntryListService.getFieldHideList(cellId);
        fieldHideList.stream().forEach(f -> this.getView().setVisible(Boolean.FALSE, new String[]{f}));
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without the parameter, an empty map is used and no column is renamed. With
        // {"amount":"Tax amount"}, only the column keyed "amount" gets that caption.
        Map<String, String> fieldNameMap = (Map<String, String>)customParams.getOrDefault("fieldNameMap", new HashMap<>(8));
        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn listColumn : listColumns) {
            if (fieldNameMap.get(listColumn.getListFieldKey()) != null) {
                listColumn.setCaption(new LocaleString(fieldNameMap.get(listColumn.getListFieldKey())));
            }
        }
    }

    /**
     * 根据单元格更新页面标题
     * @param cellId
     */
    public void updateCaptionByCell(String cellId) {
        if (StringUtil.isNotBlank(cellId)) {
            String keyName = AssistEntryListService.getKeyName(cellId);
            // A blank key name leaves the existing caption in place.
            if (StringUtil.isNotBlank(keyName))
                this.getView().getFormShowParameter().setCaption(keyName);
        }
    }
}
