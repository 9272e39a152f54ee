/*
 * Routes declare data reads and saves to MultiDeclareDetailService by data version: entity table,
 * large text field, or, for reads only, the detail table. Reads take the version from the main
 * record's declaredataversion field; saves get it from the caller.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.dto.TaxDeclareSaveDataDto;
import kd.taxc.bdtaxr.common.enums.DeclareDataVersionEnum;
import kd.taxc.tpo.business.multidideclare.service.MultiDeclareDetailService;

public class MultiDeclareDetailBusiness {

    /**
     * 根据不同版本 查询申报数据
     */
    public static DeclareResponseModel queryDetailData(DynamicObject mainObj, DeclareRequestModel requestModel, DeclareTable declareTable){
        String declaredataversion = mainObj.getString("declaredataversion");
        DeclareDataVersionEnum dataVersion =  DeclareDataVersionEnum.getEnumByValue(declaredataversion);
        // Any version other than ENTITYTABLE or LARGETEXTFIELD falls through to the detail table
        // query.
        if (DeclareDataVersionEnum.ENTITYTABLE == dataVersion) {
            return MultiDeclareDetailService.queryEntityTableData(requestModel, declareTable);
        } else if (DeclareDataVersionEnum.LARGETEXTFIELD == dataVersion) {
            return MultiDeclareDetailService.queryLargeTextData(requestModel, declareTable);
        }
        return MultiDeclareDetailService.queryDetailTableData(requestModel, declareTable);
    }

    /**
     * 根据不同版本 保存数据
     */
    public static BaseResult saveDetailData(TaxDeclareSaveDataDto saveDataDto, Map<String, String> newMaps, Map<String, String> resultMap, DeclareTable declareTable, DeclareDataVersionEnum dataVersion){

        if (DeclareDataVersionEnum.LARGETEXTFIELD == dataVersion) {
            return MultiDeclareDetailService.saveLargeTextData(saveDataDto, newMaps, resultMap,declareTable);
        } else if (DeclareDataVersionEnum.ENTITYTABLE == dataVersion) {
            return MultiDeclareDetailService.saveEntityTableData(saveDataDto, newMaps, resultMap,declareTable);
        }
        // For any other version nothing is saved and a success result is returned.
        return BaseResult.ok();
    }
}
