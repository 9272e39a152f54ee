/*
 * Keeps the area field of the over-plan water use form at province level, checking each change
 * before it is applied. An empty value or the code "407" passes unchecked. A code that
 * AdminDivisionUtils finds with a level other than "1" is rejected by throwing KDBizException,
 * which stops the change and shows the message. A code it cannot find passes.
 */
package kd.taxc.tpo.formplugin.szys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.admindivision.AdminDivisionUtils;

/**
 * @Description 超规划用水信息界面表单插件
 */
public class OverPlanEdit extends AbstractFormPlugin {
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        if (e.getProperty().getName().equals("area")) {
            // Only the first entry of the change set is checked.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                return;
            }
            String registeraddress = String.valueOf(newValue);
            if ("407".equalsIgnoreCase(registeraddress)) {
                return;
            }
            DynamicObject registeraddressObj = AdminDivisionUtils.getObject(registeraddress);
            if (registeraddressObj != null) {
                String level = registeraddressObj.getString("level");
                if (!StringUtils.equals(level, "1")) {
                    throw new KDBizException(ResManager.loadKDString("“属地区域”应具体到省。", "OverPlanEdit_1", "taxc-tpo", new Object[0]));
                }
            }
        }
    }
}
