/*
 * Operation plugin for records that carry dimensions: it loads the fields the uniqueness validator
 * reads, then registers that validator. onPreparePropertys adds the header, dimension-type and
 * member fields, plus template type and period where the entity needs them. onAddValidators tells
 * the validator whether to compare periods, using the same entity list.
 */
package kd.taxc.tpo.opplugin.multidimension;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class DimensionMemberUniqueOp extends AbstractOperationServicePlugIn {

    /**
     * Entities whose records carry startdate and enddate. Both the field loading and the
     * validator's period flag key off this one shared list.
     */
    private static List<String> checkDataRangeEntityIds = Lists.newArrayList("tpo_multi_template", "tpo_sheet");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("id");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("name");

        //视图
        e.getFieldKeys().add("dimensionentry.dimensiontype");
        // The dimension type and business object fields let the validator rebuild each record's
        // dimension collection from dimensionentry.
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

        //多维申报模板需要模板类型字段，模板类型不同时不校验维度
        if ("tpo_multi_template".equals(this.billEntityType.getName())){
            e.getFieldKeys().add("templatetype.id");
        }

        if (checkDataRangeEntityIds.contains(this.billEntityType.getName())) {
            e.getFieldKeys().add("startdate");
            e.getFieldKeys().add("enddate");
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // For entities in the list, overlap is reported only when periods also intersect. For any
        // other entity the validator treats every pair of periods as overlapping, so only
        // dimensions decide.
        e.getValidators().add(new DimensionMemberUniqueValidator(checkDataRangeEntityIds.contains(this.billEntityType.getName())));
    }
}
