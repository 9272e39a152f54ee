/*
 * Hides the dimension parts of a bill form when MultiDiUtils.checkIsExt reports the view as an
 * extension. After copy, load or new data it caches "isext" and hides dimensionpanel, and before
 * binding it hides entrydimension.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

public class MultiBaseDataExtEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        handleIsExt();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        handleIsExt();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        handleIsExt();
    }

    @Override
    public void beforeBindData(EventObject e) {
        if (MultiDiUtils.checkIsExt(this.getView())){
            this.getView().setVisible(false,"entrydimension");
        }
        this.getView().updateView("sheetentry");
    }

    private void handleIsExt(){
        Boolean isExt = MultiDiUtils.checkIsExt(this.getView());
        if (isExt){
            // The page cache stores strings, so the flag is kept as "true".
            this.getPageCache().put("isext", isExt.toString());
            //不展示选择维度
            this.getView().setVisible(false, new String[]{"dimensionpanel"});
        }
    }
}
