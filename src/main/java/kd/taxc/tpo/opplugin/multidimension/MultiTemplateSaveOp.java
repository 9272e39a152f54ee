/*
 * Operation plugin for saving multi-dimension templates. It loads the template header, dimension
 * entries, template type, sheet rows and period, then registers MultiTemplateSaveValidator to
 * check those sheets against the template. The fields must be listed here because the validator
 * reads them only from the loaded data entities.
 */
package kd.taxc.tpo.opplugin.multidimension;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class MultiTemplateSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("id");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("name");

        //视图
        e.getFieldKeys().add("dimensionentry.dimensiontype");
        e.getFieldKeys().add("dimensionentry.dimensiontype.id");
        e.getFieldKeys().add("dimensionentry.dimensiontype.number");
        e.getFieldKeys().add("dimensionentry.dimensiontype.name");
        e.getFieldKeys().add("dimensionentry.dimensiontype.bizobject");
        e.getFieldKeys().add("dimensionentry.dimensiontype.bizobject.id");
        e.getFieldKeys().add("dimensionentry.dimensiontype.bizobject.number");
        e.getFieldKeys().add("dimensionentry.dimensiontype.bizobject.name");

        //集合
        e.getFieldKeys().add("dimensionsubentry");
        e.getFieldKeys().add("dimensionsubentry.memberid");
        e.getFieldKeys().add("templatetype.id");
        // The validator reads the sheet rows and the template's period.
        e.getFieldKeys().add("sheetentry.entrysheet");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("enddate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator runs once per template, comparing the sheets it references with its own
        // dimension entries and period.
        e.getValidators().add(new MultiTemplateSaveValidator());
    }
}
