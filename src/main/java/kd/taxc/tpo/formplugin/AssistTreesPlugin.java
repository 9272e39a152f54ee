/*
 * Form plugin for adding or editing an additional-type detail, which fills and hides its tax type.
 */
package kd.taxc.tpo.formplugin;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 *@Description 用于增值税附加分页中的新增/修改附加类型明细
 */
public class AssistTreesPlugin extends AbstractFormPlugin {


    /**
     * 新增类型明细时，赋值
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // taxtype is copied from the parent's custom parameters and then hidden, so the user
        // neither sees nor changes it.
        Object taxtype = this.getView().getParentView().getFormShowParameter().getCustomParams().get("taxtype");
        this.getModel().setValue("taxtype",taxtype);
        this.getView().setVisible(Boolean.FALSE,"taxtype");
    }
}
