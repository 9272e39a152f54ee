/*
 * Fills two display fields, taxation system names and tax category names, from the dimension type
 * chosen in the "group" field. handleTaxationSys is called after new data, after binding, after an
 * F7 pick of "group" and on any "group" change. It loads the full type record from
 * "tpo_common_dimenison_type" and collects the distinct names with sets. The names are joined with
 * "、", and both fields are cleared when the type has no tax categories.
 */
package kd.taxc.tpo.formplugin.commondimension;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class CommonDimensionMemberPlugin extends AbstractBillPlugIn implements AfterF7SelectListener {
    public static final String TAXATION_SYS = "taxationsys";
    public static final String TAX_CATEGORY = "taxcategory";
    public static final String DIMENSION_TYPE = "group";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        handleTaxationSys();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // With no dimension type, the parent view is told to choose one and this view closes.
        // handleTaxationSys still runs, but it does nothing for a null type.
        if (getModel().getValue(DIMENSION_TYPE) == null) {
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("请先选择维度类型。", "CommonDimensionMemberPlugin_1", "taxc-tpo", new Object[0]));
            this.getView().close();
        }
        handleTaxationSys();
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Only an F7 pick on the field whose key equals "group", ignoring case, triggers a
        // recompute.
        if (afterF7SelectEvent.getSource() instanceof BasedataEdit && StringUtil.equalsIgnoreCase(((BasedataEdit) afterF7SelectEvent.getSource()).getFieldKey(), DIMENSION_TYPE)) {
            handleTaxationSys();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // One selection may also fire the F7 handler. Recomputing simply writes the same values
        // again.
        if (e.getProperty().getName().equals("group")) {
            handleTaxationSys();
        }
    }

    private void handleTaxationSys() {
        // A null type leaves both fields as they were.
        DynamicObject dimensionType = (DynamicObject) getModel().getValue(DIMENSION_TYPE);
        if (dimensionType != null) {
            DynamicObject[] commonDimensionTypes = BusinessDataServiceHelper.load(new Long[]{dimensionType.getLong("id")}, MetadataServiceHelper.getDataEntityType("tpo_common_dimenison_type"));
            // Only the first loaded record is used, because exactly one id is requested.
            DynamicObject commonDimensionType = commonDimensionTypes[0];
            // The sets drop duplicates, and the join follows set iteration order. Categories A and
            // B under system X give "X" and "A、B" or "B、A".
            Set<String> taxationSysNames = new HashSet<>(10);
            Set<String> taxCategoryNames = new HashSet<>(10);
            DynamicObjectCollection taxCategoryCollection = commonDimensionType.getDynamicObjectCollection(TAX_CATEGORY);
            // With no tax categories both fields are cleared and the method returns early.
            if (CollectionUtils.isEmpty(taxCategoryCollection)) {
                getModel().setValue(TAXATION_SYS, "");
                getModel().setValue(TAX_CATEGORY, "");
                return;
            }
            for (int i = 0; i < taxCategoryCollection.size(); i++) {
                // Each row's base data reference supplies the category name and, through
                // taxationsysid, the system name.
                DynamicObject fbasedataid = ((DynamicObject) taxCategoryCollection.get(i)).getDynamicObject("fbasedataid");
                String taxationSysName = fbasedataid.getString("taxationsysid.name");
                String taxCategoryName = fbasedataid.getString("name");
                taxationSysNames.add(taxationSysName);
                taxCategoryNames.add(taxCategoryName);
            }
            String targetTaxationSysName = String.join("、", taxationSysNames);
            String targetTaxCategoryName = String.join("、", taxCategoryNames);
            getModel().setValue(TAXATION_SYS, targetTaxationSysName);
            getModel().setValue(TAX_CATEGORY, targetTaxCategoryName);
        }
    }
}
