/*
 * Copies four id values from the opener's custom parameters into row 0 of this dialog's entry when
 * its data is created. On OK it returns Boolean.TRUE to the parent and closes. The field values
 * are shown only and are not sent back.
 */
package kd.taxc.tpo.formplugin.multidimension.syncdimenison;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.Control;

/**
 * @Description 多维度模板同步重建新弹窗
 */
public class MultiTemplateSyncDimensionFormPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //确定按钮
        this.addClickListeners("btnok");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshData();
    }

    private void refreshData() {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // 原表维度(业务字段) id
        String dimensionBefore = (String)customParams.get("dimensionbefore");
        // 映射表维度id
        String dimensionAfter = (String)customParams.get("dimensionafter");
        // 变化维度id
        String dimensionChangedId = (String)customParams.get("dimensionchanged");
        // 模板类型id
        String templateTypeId = (String)customParams.get("templatetype");

        // All four values go into row index 0, as raw strings taken from the parameters; a
        // parameter that is absent passes null.
        getModel().setValue("dimensionbefore", dimensionBefore,0);
        getModel().setValue("dimensionafter", dimensionAfter,0);
        getModel().setValue("dimensionchanged", dimensionChangedId,0);
        getModel().setValue("templatetype", templateTypeId,0);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if ("btnok".equalsIgnoreCase(key)) {
            // 确认
            this.getView().returnDataToParent(Boolean.TRUE);
            this.getView().close();

        }
    }


}
