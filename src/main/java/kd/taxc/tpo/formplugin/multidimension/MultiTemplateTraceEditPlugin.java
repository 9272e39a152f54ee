/*
 * Keeps the period offset field in step with the source period type. The offset is mandatory
 * whenever the type is not "1"; this is set when data is created or loaded. When the type changes
 * to a value other than "1", an empty or zero offset defaults to -1.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 预制模板-联查目标数据设置 表单插件
 */
public class MultiTemplateTraceEditPlugin extends AbstractBillPlugIn {

    private static Log logger = LogFactory.getLog(MultiTemplateTraceEditPlugin.class);

    private static final String SRCPERIODTYPE = "srcperiodtype";
    private static final String SRCPERIODOFFSET = "srcperiodoffset";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initControl();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        initControl();
    }

    private void initControl(){
        String srcPeriodType = (String) this.getModel().getValue(SRCPERIODTYPE);
        FieldEdit srcperiodoffset = this.getControl(SRCPERIODOFFSET);
        // For example, type "1" makes the offset optional, while any other value, including null,
        // makes it mandatory.
        srcperiodoffset.setMustInput(!"1".equals(srcPeriodType));
        // Sends the changed mandatory flag to the client.
        this.getView().updateView(SRCPERIODOFFSET);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Takes the new value from the first row of the change set.
        Object newProject = e.getChangeSet()[0].getNewValue();

        // 源期间类型 发生变更
        if (SRCPERIODTYPE.equals(propName)) {
            String srcPeriodType = (String) newProject;
            if ( !"1".equals(srcPeriodType) ){
                // 源期间类型不为1时，偏移量为空或0则默认为-1
                Integer srcperiodoffset = (Integer) this.getModel().getValue(SRCPERIODOFFSET);
                // An offset of null or 0 becomes -1; any other value, such as 2, is kept.
                if ( srcperiodoffset == null || srcperiodoffset == 0) {
                    this.getModel().setValue(SRCPERIODOFFSET, -1);
                }
            }
        }
    }
}
