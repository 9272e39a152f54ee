/*
 * Checks the sheets each template references before it is saved. For every template it collects
 * the sheets named in sheetentry and loads their stored records with dimensions, period and
 * showname. It then runs two checks: the sheets must match the template's dimensions within its
 * period, and their show names must not repeat. Each check adds at most one fatal error per
 * template, listing every offending sheet by name.
 */
package kd.taxc.tpo.opplugin.multidimension;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.tpo.business.multidideclare.DimensionMemberBusiness;
import kd.taxc.tpo.business.multidideclare.MultiTemplateBusiness;

import org.apache.commons.collections.CollectionUtils;

public class MultiTemplateSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection sheetEntry = dataEntity.getDataEntity().getDynamicObjectCollection("sheetentry");

            // The period comes from the template itself and is handed, with the sheets, to the
            // dimension check.
            Date startDate = (Date) dataEntity.getValue("startdate");
            Date endDate = (Date) dataEntity.getValue("enddate");
            //过滤出实体
            List<DynamicObject> sheetEntryEntities = sheetEntry.stream().filter(entry -> entry.getDynamicObject("entrysheet") != null).map(entry -> entry.getDynamicObject("entrysheet")).collect(Collectors.toList());
            // No sheet: nothing to check (empty ids would read every enabled sheet).
            if (sheetEntryEntities.isEmpty()) {
                continue;
            }
            //查询实体，只查询有效数据
            List<DynamicObject> sheetDynamic = DimensionMemberBusiness.queryEnableDimensionObjectByEntityIdAndIds("tpo_sheet",
                    sheetEntryEntities.stream().map(v -> v.getLong("id")).collect(Collectors.toList()),
                    "id,number,name,enable,status,startdate,enddate,dimensionentry,dimensionentry.dimensiontype,dimensionentry.dimensiontype.id,dimensionentry.dimensiontype.number,dimensionentry.dimensiontype.name,dimensionentry.dimensiontype.bizobject,dimensionentry.dimensiontype.bizobject.id,dimensionentry.dimensiontype.bizobject.number,dimensionentry.dimensiontype.bizobject.name,dimensionsubentry,dimensionsubentry.memberid,showname");

            //与模版维度比较
            checkSheetEntryByTemplateDimension(dataEntity, sheetDynamic, startDate, endDate);
            //检查表展示名称是否重复
            checkSheetEntryByShowName(dataEntity, sheetDynamic);
        }
    }

    /**
     * 检查申报表维度和模板维度是否不匹配
     */
    private void checkSheetEntryByTemplateDimension(ExtendedDataEntity dataEntity, List<DynamicObject> sheetDynamicObjects, Date startDate, Date endDate) {
        //获取模版维度
        DimensionCollectionVo templateTypeDimensionMember = DimensionMemberBusiness.getDimensionFromDynCollection(dataEntity.getDataEntity().getDynamicObjectCollection("dimensionentry"));
        // The business method returns the sheets that fail the match. A null or empty result adds
        // no error.
        List<DynamicObject> errorSheets = MultiTemplateBusiness.checkSheetEntryByTemplateDimension(sheetDynamicObjects, templateTypeDimensionMember, startDate, endDate);
        if (CollectionUtils.isNotEmpty(errorSheets)) {
            // Names are joined with a comma and a space, so failing sheets A and B appear as "A,
            // B" in a single message.
            String errorSheetsName = errorSheets.stream().map(errorSheet -> errorSheet.getString("name")).collect(Collectors.joining(", "));
            this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("页签 %s 和当前模版已选择的维度不匹配。", "MultiTemplateEditPlugin_1", "taxc-tpo"), errorSheetsName));
        }
    }

    /**
     * 检查申报表展示名称是否重复
     */
    private void checkSheetEntryByShowName(ExtendedDataEntity dataEntity, List<DynamicObject> sheetDynamic) {
        // Deciding which names repeat is left to the business method, and every sheet it returns
        // is named in a single error.
        List<DynamicObject> errorSheets = MultiTemplateBusiness.checkSheetEntryByShowName(sheetDynamic);
        if (CollectionUtils.isNotEmpty(errorSheets)) {
            String errorSheetsName = errorSheets.stream().map(errorSheet -> errorSheet.getString("name")).collect(Collectors.joining(", "));
            this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("页签 %s 展示名称不能重复。", "MultiTemplateEditPlugin_15", "taxc-tpo"), errorSheetsName));
        }
    }
}
