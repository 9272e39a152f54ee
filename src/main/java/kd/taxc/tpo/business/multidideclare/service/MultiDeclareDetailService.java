/*
 * Loads and saves declaration form data in three storage styles. Large-text storage keeps the
 * whole cell map as one JSON string, gzipped and Base64-encoded, in a big-detail record.
 * Entity-table storage maps third-set report items to second-set tables, per the code's own
 * comments, and reads or writes those rows through MultiDeclareDetailDao. Detail-table storage
 * reads one row per cell. Each query returns a DeclareResponseModel holding a cell map and a
 * dynamic-row list, and each save returns BaseResult.ok wrapping the caller's resultMap.
 */
package kd.taxc.tpo.business.multidideclare.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.service.ReportItemsMappingService;
import kd.taxc.bdtaxr.common.db.MapToTableUtils;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.dto.TaxDeclareSaveDataDto;
import kd.taxc.bdtaxr.common.enums.DeclareServiceV3Enum;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.GZIPUtils;

public class MultiDeclareDetailService {


    private static Log logger = LogFactory.getLog(MultiDeclareDetailService.class);


    /**
     * Query large text data declare response model.
     *
     * @param requestModel     the request model
     * @param declareTable     the declare table
     * @return the declare response model
     */
    public static DeclareResponseModel queryLargeTextData(DeclareRequestModel requestModel, DeclareTable declareTable) {
        // With no record, or an empty tag, the data map stays empty, and the dynamic-row list is
        // still computed from that empty map.
        Long sbbId = requestModel.getId();
        DynamicObject bigDeclareData = MultiDeclareDetailDao.queryBigDetailData(sbbId, declareTable.getBigDetailDataTable());
        Map<String, String> dataMap = new HashMap<>(16);
        if (bigDeclareData != null) {
            String declaredataTag = bigDeclareData.getString("declaredata_tag");
            if (StringUtil.isNotEmpty(declaredataTag)) {
                // Reverses saveLargeTextData: decode Base64, ungzip, then parse the JSON into a
                // map.
                String declaredata = GZIPUtils.uncompressFromBase64(declaredataTag);
                dataMap = JsonUtil.fromJson(declaredata, Map.class);
            }
        }
        DeclareResponseModel responseModel = new DeclareResponseModel();
        // The dynamic rows come from the GET_DYNROWLISTDATA entry of DeclareServiceV3Enum, called
        // with the request and the decoded map. The result is cast to a list without a check.
        responseModel.setDynRowList((List<DynamicRowModel>) DeclareServiceV3Enum.getMethod(DeclareServiceV3Enum.GET_DYNROWLISTDATA, new Object[]{requestModel, dataMap}));
        responseModel.setData(dataMap);
        return responseModel;
    }

    /**
     * Query entity table data declare response model.
     *
     * @param requestModel     the request model
     * @param declareTable     the declare table
     * @return the declare response model
     */
    public static DeclareResponseModel queryEntityTableData(DeclareRequestModel requestModel, DeclareTable declareTable) {
        // Gets the template's third-set items and maps them to second-set items, then inverts that
        // mapping. The inverted second-to-third map chooses which second-set tables to read for
        // the request id. It also drives building the dynamic rows and renaming the cell keys back
        // to third-set items.
        List<String> reportItrems = ReportItemsMappingService.getThirdVersionReportItemsByTemplate(requestModel);
        // 查询第三套和第二套的报表项映射关系
        Map<String, String> thirdToSecondMappingInfo = ReportItemsMappingService.getReportItemsMappingInfoByVersionType(requestModel, reportItrems, "thirdVersion");
        Map<String, String> secondToThirdMappingInfo = ReportItemsMappingService.changeMapKeyVauleByMapping(thirdToSecondMappingInfo);
        // 拼接second表名
        Map<String, String> metaData = getSecondVersionMetaData(secondToThirdMappingInfo, "secondVersion");
        Map<String, DynamicObjectCollection> map = MultiDeclareDetailDao.queryDetailTable(requestModel.getId(), metaData);
        //根据第二套模版的数据进行初始化第三套模版结果
        List<DynamicRowModel> dynRowList = DynamicRowService.getInitedDynDataByNewTemplate(map, requestModel, secondToThirdMappingInfo);
        // Flattens the loaded rows into a cell-key map. The keys are still second-set items until
        // the next call translates them.
        Map<String, String> data = MapToTableUtils.tableToMapNew(map, metaData);
        // 根据映射关系将第二套报表项转换为对应第三套报表项
        data = ReportItemsMappingService.changeMapKeyByMappingAndVersion(data, secondToThirdMappingInfo, dynRowList, "secondVersion");
        DeclareResponseModel responseModel = new DeclareResponseModel();
        responseModel.setDynRowList(dynRowList);
        responseModel.setData(data);
        return responseModel;
    }

    /**
     * Query detail table data declare response model.
     *
     * @param requestModel     the request model
     * @param declareTable     the declare table
     * @return the declare response model
     */
    public static DeclareResponseModel queryDetailTableData(DeclareRequestModel requestModel, DeclareTable declareTable) {
        requestModel.getModelId();
        String detailTable = declareTable.getDetalTable();
        Long fid = requestModel.getId();
        // Rows match on entryid equal to the request id and are ordered by index. If a cellnumber
        // repeats, the later row's value overwrites the earlier one.
        QFilter qFilter = new QFilter("entryid", QCP.equals, fid);
        DynamicObjectCollection temp = QueryServiceHelper.query(detailTable, "cellnumber, dynrowno, index, value, valuetype", new QFilter[]{qFilter}, "index");
        // dynMap and dataMap get identical entries. One goes to the dynamic-row service and the
        // other into the response.
        Map<String, String> dynMap = new HashMap<>(100);
        Map<String, String> dataMap = new HashMap<>(100);
        for (DynamicObject d : temp) {
            String cellKey = d.getString("cellnumber");
            String cellValue = d.getString("value");
            dynMap.put(cellKey, cellValue);
            dataMap.put(cellKey, cellValue);
        }
        List<DynamicRowModel> dynRowList = (List<DynamicRowModel>) DeclareServiceV3Enum.getMethod(DeclareServiceV3Enum.GET_DYNROWLISTDATA, new Object[]{requestModel, dynMap});
        DeclareResponseModel responseModel = new DeclareResponseModel();
        responseModel.setDynRowList(dynRowList);
        responseModel.setData(dataMap);
        return responseModel;
    }

    /**
     * Save large text data base result.
     *
     * @param saveDataDto  the save data dto
     * @param newMaps      the new maps
     * @param resultMap    the result map
     * @param declareTable the declare table
     * @return the base result
     */
    public static BaseResult saveLargeTextData(TaxDeclareSaveDataDto saveDataDto, Map<String, String> newMaps, Map<String, String> resultMap, DeclareTable declareTable) {
        // Upserts the big-detail record for sbbId. An existing id is reused and the record
        // updated; otherwise a new id is generated and the record inserted.
        Long sbbId = saveDataDto.getSbbId();
        DynamicObject detail = new DynamicObject(EntityMetadataCache.getDataEntityType(declareTable.getBigDetailDataTable()));
        Long dbDetailId = MultiDeclareDetailDao.queryBigDetailIdBySbbId(sbbId, declareTable.getBigDetailDataTable());
        detail.set("id", dbDetailId != null ? dbDetailId.longValue() : DB.genLongId(declareTable.getBigDetailDataTable()));
        detail.set("version", "1");
        detail.set("sbbid", sbbId);

        // Stores all of newMaps as JSON, gzipped and Base64-encoded, which is the format
        // queryLargeTextData decodes. version is always set to "1".
        String declaredata = JsonUtil.toJson(newMaps);
        declaredata = GZIPUtils.compressToBase64(declaredata);
        detail.set("declaredata_tag", declaredata);
        if (dbDetailId == null) {
            SaveServiceHelper.save(new DynamicObject[]{detail});
        }else{
            SaveServiceHelper.update(new DynamicObject[]{detail});
        }
        return BaseResult.ok(resultMap);
    }

    /**
     * Save entity table data base result.
     *
     * @param saveDataDto  the save data dto
     * @param newMaps      the new maps
     * @param resultMap    the result map
     * @param declareTable the declare table
     * @return the base result
     */
    public static BaseResult saveEntityTableData(TaxDeclareSaveDataDto saveDataDto, Map<String, String> newMaps, Map<String, String> resultMap, DeclareTable declareTable) {
        // Renames third-set cell keys in newMaps to second-set keys and keeps only cells whose
        // table is among the mapped tables. It then hands them to mapToTable together with the old
        // map, with mainTable and sbbId as the main key and id.
        DeclareRequestModel requestModel = saveDataDto.getRequestModel();
        //需要保存到的第二套模板表
        String mainTable = declareTable.getMainTable();
        String sbbId = String.valueOf(saveDataDto.getSbbId());
        // 查询第三套和第二套映射关系
        List<String> reportItrems = ReportItemsMappingService.getThirdVersionReportItemsByTemplate(requestModel);
        Map<String, String> thirdToSecondMappingInfo = ReportItemsMappingService.getReportItemsMappingInfoByVersionType(requestModel, reportItrems, "thirdVersion");
        Map<String, String> metaData = getSecondVersionMetaData(thirdToSecondMappingInfo, "thirdVersion");
        // 将第三套报表项转换为第二套报表项
        newMaps= ReportItemsMappingService.changeMapKeyByMappingAndVersion(newMaps, thirdToSecondMappingInfo, saveDataDto.getDynList(),"thirdVersion");
        Map<String, String> currMap = null;
        //编辑界面 -- 查询-- 再编辑： 数据库里存在数据  需要先删除数据库
        if (requestModel.getRefresh() && "edit".equals(requestModel.getOperation())) {
            MultiDeclareDetailDao.deleteDeclareData(saveDataDto.getSbbId(), new ArrayList<>(metaData.keySet()));
            currMap = new HashMap<>(16);

        } else {
            currMap = saveDataDto.getCurrMap();
            // 将数据库的第三套报表项转换为第二套报表项
            currMap= ReportItemsMappingService.changeMapKeyByMappingAndVersion(currMap, thirdToSecondMappingInfo, saveDataDto.getDynList(),"thirdVersion");
        }
        Map<String, String> filterNewData = filterNewMaps(newMaps, metaData);
        MultiDeclareDetailDao.mapToTable(mainTable, sbbId, filterNewData, currMap, metaData);
        return BaseResult.ok(resultMap);
    }

    /**
     * 获取第二套的报表表名+字段
     *
     * @param reportItemMappings
     * @param versionType
     * @return Map<String, String>
     */
    public static Map<String, String> getSecondVersionMetaData(Map<String, String> reportItemMappings, String versionType) {
        // tcvat_nsrxx is always removed, so these paths never read or write that table. The map is
        // changed in place, so the service must return a mutable map.
        Map<String, String> metaData = ReportItemsMappingService.getSecondVersionMetaData(reportItemMappings, versionType);
        // 排除增值税纳税人信息表
        metaData.remove("tcvat_nsrxx");
        return metaData;
    }

    /**
     * 过滤新的填报数据，按映射表名过滤
     *
     * @param newMaps
     * @param metaData
     * @return Map<String, String>
     */
    public static Map<String, String> filterNewMaps(Map<String, String> newMaps, Map<String, String> metaData) {
        // Keeps an entry only when the text before its first "#" names a table in metaData; for
        // example, tableA#2#col is kept when tableA is present. A key with no "#", or with "#" at
        // position 0, is compared whole. With empty metaData, newMaps itself is returned
        // unfiltered, not a copy.
        Map<String, String> filterNewData = newMaps;
        if (EmptyCheckUtils.isNotEmpty(metaData)) {
            Map<String, String> map = new HashMap<>(newMaps.size());
            for (Map.Entry<String, String> entry : newMaps.entrySet()) {
                // 取第一个#号前的key
                String key = entry.getKey();
                int pos = key.indexOf('#');
                String prefix = pos > 0 ? key.substring(0, pos) : key;
                if (metaData.containsKey(prefix)) {
                    map.put(key, entry.getValue());
                }
            }
            filterNewData = map;
        }
        return filterNewData;
    }
}
