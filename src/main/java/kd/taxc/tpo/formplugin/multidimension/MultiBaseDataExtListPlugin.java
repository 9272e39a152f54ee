/*
 * When MultiDiUtils.checkIsExt reports the list view as an extension, hides the list's
 * dimensionshow column and passes isext=true to each bill form opened from the list.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @Description  扩展情况下不呈现维度
 */
public class MultiBaseDataExtListPlugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        Boolean isExt = MultiDiUtils.checkIsExt(this.getView());
        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn listColumn : listColumns) {
            // Only the dimensionshow column is hidden, and only when the view is an extension. All
            // other columns are left as they are.
            if ("dimensionshow".equals(listColumn.getListFieldKey()) && isExt){
                listColumn.setVisible(0);
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        if (MultiDiUtils.checkIsExt(this.getView())){
            // The parameter is set only in extension mode. Otherwise it is absent from the bill's
            // show parameters rather than false.
            parameter.setCustomParam("isext",true);
        }
    }
}
