/*
 * Static entry point that forwards a history declaration data update, with every argument
 * unchanged and in the same order, to HistoryRecordDataService.updateHisData.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * 更新历史申报数据
 */
public class HistoryRecordDataBusiness {

    public static void updateHisData(DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, String> showData, long ssbId, Map<String, String> updateData, Map<String, String> currMap, Map<String, EntityField> typeMap, Map<String, String> remarkMap, Boolean isRefresh) {
        // Any behaviour, including handling of isRefresh, lives in the service called here.
        HistoryRecordDataService.updateHisData(requestModel, responseModel, showData, ssbId, updateData, currMap, typeMap,
            remarkMap, isRefresh);
    }

}
