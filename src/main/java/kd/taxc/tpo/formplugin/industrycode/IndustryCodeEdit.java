/*
 * Edit plugin that reacts when the country field changes to a country record: it looks up that
 * country's taxation system id and writes it into the taxationsysid field. Changes to other fields
 * are ignored.
 */
package kd.taxc.tpo.formplugin.industrycode;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.taxc.tpo.business.industrycode.IndustryCodeBusiness;

/**
 * 国标行业代码维护
 */
public class IndustryCodeEdit extends AbstractBasePlugIn {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // 国家变更时带出该国家对应的税制
        if (StringUtils.equalsIgnoreCase(propertyName, "country")) {
            // Only the first entry of the change set is read.
            Object newValue = changeData[0].getNewValue();
            // A cleared country arrives as null, which fails this check, so taxationsysid keeps
            // its previous value.
            if (newValue instanceof DynamicObject) {
                Long taxationsysId = IndustryCodeBusiness.findTaxationSysByCountryId(((DynamicObject) newValue).getLong("id"));
                this.getModel().setValue("taxationsysid", taxationsysId);
            }
        }
    }
}
