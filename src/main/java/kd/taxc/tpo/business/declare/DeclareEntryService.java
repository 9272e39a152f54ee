/*
 * Collects, for a batch of declaration form ids, a list of entry rows per form, each holding a tax
 * type name, its tax category id, an amount due, a sequence number and a zero-declare flag.
 * batchQueryDeclareEntry reads the form header rows and groups the ids by template type. It passes
 * each group to a per-tax builder that reads that tax's own detail source, and every builder
 * funnels rows through buildEntryMap and addEntryMap. The instance field allTaxTypeMap is reloaded
 * at the start of each batch call and then read by getTaxTypeId, so builders rely on that load
 * having happened first.
 */
package kd.taxc.tpo.business.declare;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tpo.common.enums.TaxTypeZeroDeclareEnum;

/**
 * 获取申报表的分录信息接口
 */
public class DeclareEntryService {

    public static final Log log = LogFactory.getLog(DeclareEntryService.class);
    /**
     * Financial statement template types are matched by exact equality against this list, unlike
     * the prefix matching used for most tax groups.
     */
    private static final List<String> CWBB_TEMPLATETYPE = Lists.newArrayList("FR0001", "FR0002", "FR0003", "FR0004", "FR0011");
    //增值税
    private static final String ZZS = "zzs";
    //财产行为税
    private static final String CCXWS = "ccxws";
    //其他税费
    private static final String QTSF = "qtsf";
    //企业所得税
    private static final String QYSDS = "qysds";
    //文化事业建设费
    private static final String WHSYJSF = "whsyjsf";
    //水资源
    private static final String SZYS = "szys";
    //财务报表
    private static final String CWBB = "cwbb";
    //税种映射
    private Map<String, Long> allTaxTypeMap = new HashMap<String, Long>(16);

    /**
     * 批量查询申报表的分录信息（多税种合并申报表分录）
     */
    public List<Map<String, Object>> batchQueryDeclareEntry(List<Long> sbbIdListParam) {
        // The input ids are logged as given, before any filtering.
        log.info("调用batchQueryDeclareEntry，sbbIdList={}", sbbIdListParam);
        List<Map<String, Object>> result = new ArrayList<>(16);
        // Null or empty input returns an empty list without running any query.
        if (sbbIdListParam == null || sbbIdListParam.size() == 0) {
            return result;
        }

        Map<Long, List<Map<String, Object>>> map = new HashMap<>(16);
        Map<String, List<Long>> taxTypeMap = new HashMap<>(16);
        Map<Long, DynamicObject> dynMap = new HashMap<>(16);
        // This must run before any builder, because buildEntryMap resolves tax category ids
        // through getTaxTypeId, which reads this map.
        allTaxTypeMap = queryAllTaxcategory();

        QFilter orgFilter = new QFilter("id", "in", sbbIdListParam);
        // An id with no header row is missing from dynMap and from every group, so it still
        // appears in the output, but with a null entry.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tcvat_nsrxx", "id,type,org,bqybtse", new QFilter[]{orgFilter});
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            Long sbbId = dynamicObject.getLong("id");
            dynMap.put(sbbId, dynamicObject);
            // Each header row is routed to at most one group; the builders key their results by
            // form id, so the putAll calls below never collide across groups.
            genTaxTypeMap(dynamicObject, taxTypeMap);
        }

        // A group is built only when at least one form fell into it, which avoids an empty "in"
        // filter query.
        List<Long> sbbIdList = taxTypeMap.get(ZZS);
        if (sbbIdList != null && sbbIdList.size() > 0) {
            //增值税
            map.putAll(buildTcvat(taxTypeMap.get(ZZS), dynMap));
        }
        sbbIdList = taxTypeMap.get(CCXWS);
        if (sbbIdList != null && sbbIdList.size() > 0) {
            //财产行为税
            map.putAll(buildTcret(taxTypeMap.get(CCXWS), dynMap));
        }
        sbbIdList = taxTypeMap.get(QTSF);
        if (sbbIdList != null && sbbIdList.size() > 0) {
            //其他税费
            map.putAll(buildTotf(taxTypeMap.get(QTSF), dynMap));
        }
        sbbIdList = taxTypeMap.get(QYSDS);
        if (sbbIdList != null && sbbIdList.size() > 0) {
            //企业所得税
            map.putAll(buildTccit(taxTypeMap.get(QYSDS), dynMap));
        }
        sbbIdList = taxTypeMap.get(WHSYJSF);
        if (sbbIdList != null && sbbIdList.size() > 0) {
            //文化事业建设费
            map.putAll(buildWhsyjsf(taxTypeMap.get(WHSYJSF), dynMap));
        }
        sbbIdList = taxTypeMap.get(SZYS);
        if (sbbIdList != null && sbbIdList.size() > 0) {
            //水资源税
            map.putAll(buildSzys(taxTypeMap.get(SZYS), dynMap));
        }
        sbbIdList = taxTypeMap.get(CWBB);
        if (sbbIdList != null && sbbIdList.size() > 0) {
            //财务报表
            map.putAll(buildCwbb(taxTypeMap.get(CWBB), dynMap));
        }


        // The output follows the input order, including duplicate ids. Any id whose type matched
        // no group, or whose builder found no rows, gets a null "entry".
        for (Long sbbId : sbbIdListParam) {
            Map<String, Object> tempMap = new HashMap<>(16);
            tempMap.put("sbbId", sbbId);
            tempMap.put("entry", map.get(sbbId));
            result.add(tempMap);
        }
        // The whole result is serialized to JSON for the log, so its cost grows with the batch
        // size.
        log.info("结束batchQueryDeclareEntry，result={}", JsonUtil.toJson(result));
        return result;
    }

    /**
     * Groups one header row by its "type" value. zzs, qtsf, qysds and szys match by prefix, ccxws
     * and whsyjsf by exact equality, and the financial statement codes by list membership. A type
     * matching none of these is dropped. For example, "zzs1" joins the ZZS group, while "whsyjsf1"
     * joins no group.
     */
    private void genTaxTypeMap(DynamicObject dynamicObject, Map<String, List<Long>> taxTypeMap) {
        if (dynamicObject == null) {
            return;
        }
        String templateType = dynamicObject.getString("type");
        Long sbbId = dynamicObject.getLong("id");
        if (templateType.startsWith(ZZS)) {
            // 增值税
            buildTaxTypeGroup(ZZS, taxTypeMap, sbbId);
        } else if (templateType.equals("ccxws")) {
            // 财产行为税
            buildTaxTypeGroup(CCXWS, taxTypeMap, sbbId);
        } else if (templateType.startsWith(QTSF)) {
            // 其他税费
            buildTaxTypeGroup(QTSF, taxTypeMap, sbbId);
        } else if (templateType.startsWith("qysds")) {
            // 企业所得税
            buildTaxTypeGroup(QYSDS, taxTypeMap, sbbId);
        } else if (templateType.equals("whsyjsf")) {
            // 文化事业建设费
            buildTaxTypeGroup(WHSYJSF, taxTypeMap, sbbId);
        } else if (templateType.startsWith(SZYS)) {
            // 水资源税
            buildTaxTypeGroup(SZYS, taxTypeMap, sbbId);
        } else if (CWBB_TEMPLATETYPE.contains(templateType)) {
            // 财务报表
            buildTaxTypeGroup(CWBB, taxTypeMap, sbbId);
        }
    }

    /**
     * Creates the group's list on first use, appends the id, then stores the list back, which
     * keeps the map entry in place even when the list was just created.
     */
    private void buildTaxTypeGroup(String taxType, Map<String, List<Long>> taxTypeMap, Long sbbId) {
        List<Long> sbbIdList = taxTypeMap.get(taxType);
        if (sbbIdList == null || sbbIdList.size() == 0) {
            sbbIdList = new ArrayList<>(16);
        }
        sbbIdList.add(sbbId);
        taxTypeMap.put(taxType, sbbIdList);
    }

    /**
     * 构造增值税明细
     */
    private Map<Long, List<Map<String, Object>>> buildTcvat(List<Long> sbbIdList, Map<Long, DynamicObject> dynMap) {
        // Value-added tax entries come from the shared entry table, one output row per detail row.
        log.info("构造增值税分录列表，sbbIdList={}", sbbIdList);
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        DynamicObjectCollection entryList = QueryServiceHelper.query("tctb_declare_entry", "sbbid,ewblxh,ewblname,bqdybtse", new QFilter[]{new QFilter("sbbid", "in", sbbIdList)});
        for (DynamicObject entry : entryList) {
            Long sbbId = entry.getLong("sbbid");
            // The detail rows were filtered by ids taken from the header query, so the dynMap
            // lookup finds a header for each of them.
            Long orgId = dynMap.get(sbbId).getLong("org");
            // The row number ewblxh serves as the sequence: empty gives 0, "3" gives 3. A
            // non-numeric value throws NumberFormatException and aborts the whole batch.
            int seq = StringUtil.isEmpty(entry.getString("ewblxh")) ? 0 : Integer.parseInt(entry.getString("ewblxh"));
            // The same ewblxh picks the tax name. For example, "2" gives the surcharge name, "5"
            // the local education surcharge, and anything else the VAT name.
            Map<String, Object> entryMap = buildEntryMap(getZzsTaxtype(entry.getString("ewblxh")), entry.getBigDecimal("bqdybtse"), seq, orgId);
            addEntryMap(sbbId, result, entryMap);
        }
        return result;
    }

    /**
     * 构造财务报表 - 暂时写死一笔数据
     */
    private Map<Long, List<Map<String, Object>>> buildCwbb(List<Long> sbbIdList, Map<Long, DynamicObject> dynMap) {
        log.info("构造财务报表分录列表，sbbIdList={}", sbbIdList);
        // Financial statements read no detail rows. Each form gets exactly one entry with amount 0
        // and sequence 0.
        String taxtype = ResManager.loadKDString("财务报表", "DeclareEntryService_0", "taxc-tpo", new Object[0]);
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        for (Long sbbId : sbbIdList) {
            Long orgId = dynMap.get(sbbId).getLong("org");
            Map<String, Object> entryMap = buildEntryMap(taxtype, new BigDecimal(0), 0, orgId);
            addEntryMap(sbbId, result, entryMap);
        }
        return result;
    }

    /**
     * 构造水资源
     */
    private Map<Long, List<Map<String, Object>>> buildSzys(List<Long> sbbIdList, Map<Long, DynamicObject> dynMap) {
        log.info("构造水资源税分录列表，sbbIdList={}", sbbIdList);
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        // sbbid in the water resource tax table is filtered as text, so the ids are converted to
        // strings here and parsed back with Long.valueOf below.
        List<String> sbbIdStrList = new ArrayList<>(16);
        for (Long sbbId : sbbIdList) {
            sbbIdStrList.add(String.valueOf(sbbId));
        }
        DynamicObjectCollection entryList = QueryServiceHelper.query("tcwat_declare_a_tax", "sbbid,bqynse,bqjmse,bqyjse,bqybtse", new QFilter[]{new QFilter("sbbid", "in", sbbIdStrList)});
        String taxtype = ResManager.loadKDString("水资源税", "DeclareEntryService_1", "taxc-tpo", new Object[0]);
        for (DynamicObject entry : entryList) {
            Long sbbId = Long.valueOf(entry.getString("sbbid"));
            Long orgId = dynMap.get(sbbId).getLong("org");
            // Every detail row gets the same localized water resource tax name and sequence 0,
            // with bqybtse as the amount.
            Map<String, Object> entryMap = buildEntryMap(taxtype, entry.getBigDecimal("bqybtse"), 0, orgId);
            addEntryMap(sbbId, result, entryMap);
        }
        return result;
    }

    /**
     * 构造文化事业建设费
     */
    private Map<Long, List<Map<String, Object>>> buildWhsyjsf(List<Long> sbbIdList, Map<Long, DynamicObject> dynMap) {
        log.info("构造文化事业建设费分录列表，sbbIdList={}", sbbIdList);
        String whsyjsf = ResManager.loadKDString("文化事业建设费", "DeclareEntryService_2", "taxc-tpo", new Object[0]);
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        // This reads the same entry table as value-added tax.
        DynamicObjectCollection entryList = QueryServiceHelper.query("tctb_declare_entry", "sbbid,ewblxh,ewblname,bqdybtse", new QFilter[]{new QFilter("sbbid", "in", sbbIdList)});
        for (DynamicObject entry : entryList) {
            Long sbbId = entry.getLong("sbbid");
            Long orgId = dynMap.get(sbbId).getLong("org");
            int seq = StringUtil.isEmpty(entry.getString("ewblxh")) ? 0 : Integer.parseInt(entry.getString("ewblxh"));
            String taxtype = "";
            // Only row "1" is named. Every other row keeps an empty name, which makes getTaxTypeId
            // return null for that entry.
            if ("1".equals(entry.getString("ewblxh"))) {
                taxtype = whsyjsf;
            }
            Map<String, Object> entryMap = buildEntryMap(taxtype, entry.getBigDecimal("bqdybtse"), seq, orgId);
            addEntryMap(sbbId, result, entryMap);
        }
        return result;
    }

    /**
     * 构造企业所得税
     */
    private Map<Long, List<Map<String, Object>>> buildTccit(List<Long> sbbIdList, Map<Long, DynamicObject> dynMap) {
        log.info("构造企业所得税分录列表，sbbIdList={}", sbbIdList);
        // Enterprise income tax reads no detail table. It emits one entry per form, with the
        // amount taken from the header's bqybtse.
        String taxtype = ResManager.loadKDString("企业所得税", "DeclareEntryService_3", "taxc-tpo", new Object[0]);
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        for (Long sbbId : sbbIdList) {
            Long orgId = dynMap.get(sbbId).getLong("org");
            int seq = 0;
            Map<String, Object> entryMap = buildEntryMap(taxtype, dynMap.get(sbbId).getBigDecimal("bqybtse"), seq, orgId);
            addEntryMap(sbbId, result, entryMap);
        }
        return result;
    }

    /**
     * 构造通用税费
     */
    private Map<Long, List<Map<String, Object>>> buildTotf(List<Long> sbbIdList, Map<Long, DynamicObject> dynMap) {
        log.info("构造通用税费分录列表，sbbIdList={}", sbbIdList);
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        // The levy item zspm is used directly as the tax type name, and each row's ybse becomes
        // the amount, always with sequence 0.
        DynamicObjectCollection entryList = QueryServiceHelper.query("totf_sjfzsf_dtb", "sbbid,zspm,ybse", new QFilter[]{new QFilter("sbbid", "in", sbbIdList)});
        for (DynamicObject entry : entryList) {
            Long sbbId = entry.getLong("sbbid");
            Long orgId = dynMap.get(sbbId).getLong("org");
            int seq = 0;
            Map<String, Object> entryMap = buildEntryMap(entry.getString("zspm"), entry.getBigDecimal("ybse"), seq, orgId);
            addEntryMap(sbbId, result, entryMap);
        }
        return result;
    }

    /**
     * 构造财产行为税
     */
    private Map<Long, List<Map<String, Object>>> buildTcret(List<Long> sbbIdList, Map<Long, DynamicObject> dynMap) {
        log.info("构造财产行为税分录列表，sbbIdList={}", sbbIdList);
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        // sbbid in this table is text, so the filter uses string ids.
        List<String> sbbIdStrList = new ArrayList<>(16);
        for (Long sbbId : sbbIdList) {
            sbbIdStrList.add(String.valueOf(sbbId));
        }
        //一个表可以存在多个税种
        DynamicObjectCollection entryList = QueryServiceHelper.query("tcret_ccxws_zb_hb", "sbbid,taxtype,ybse", new QFilter[]{new QFilter("sbbid", "in", sbbIdStrList)});
        //需要按申报表id和税种汇总应补税额
        Map<Long, Map<String, DynamicObject>> entryMap = new HashMap<>(16);
        // Rows sharing a form id and a tax type are merged by adding their ybse into the first
        // such row, which changes that queried object in place. For example, rows of one type with
        // 100 and 50 become a single entry of 150.
        for (DynamicObject object : entryList) {
            Long sbbId = Long.valueOf(object.getString("sbbid"));
            Map<String, DynamicObject> mergeObject = entryMap.get(sbbId);
            if (mergeObject == null) {
                mergeObject = new HashMap<>(16);
            }
            String key = object.getString("taxtype");
            DynamicObject haveObject = mergeObject.get(key);
            if (haveObject != null) {
                haveObject.set("ybse", haveObject.getBigDecimal("ybse").add(object.getBigDecimal("ybse")));
            } else {
                mergeObject.put(key, object);
            }
            // The per-form map is stored back every time, so a newly created inner map is kept.
            entryMap.put(sbbId, mergeObject);
        }
        //循环汇总
        Iterator<Map.Entry<Long, Map<String, DynamicObject>>> iterator = entryMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Map<String, DynamicObject>> entry = iterator.next();
            //按id
            Long sbbId = entry.getKey();
            // Each form with merged rows needs a header, and one is present in dynMap because the
            // ids came from the header query.
            Map<String, DynamicObject> map = entry.getValue();
            Long orgId = dynMap.get(sbbId).getLong("org");
            // 初始化序号
            int seq = 0;
            for (String key : entry.getValue().keySet()) {

                Map<String, Object> tempMap = buildEntryMap(map.get(key).getString("taxtype"), map.get(key).getBigDecimal("ybse"), seq, orgId);
                addEntryMap(sbbId, result, tempMap);
                seq++;
            }
        }
        return result;
    }


    /**
     * Appends one entry to its form's list, creating the list when the form has none yet.
     */
    private void addEntryMap(Long sbbId, Map<Long, List<Map<String, Object>>> result, Map<String, Object> entryMap) {
        List<Map<String, Object>> list = result.get(sbbId);
        if (list == null || list.size() == 0) {
            list = new ArrayList<>(16);
        }
        list.add(entryMap);
        result.put(sbbId, list);
    }

    /**
     * 构造分录数据
     */
    private Map<String, Object> buildEntryMap(String taxtype, BigDecimal bqybtse, int seq, Long orgId) {
        Map<String, Object> map = new HashMap<>(16);
        // Resolved through allTaxTypeMap. It is null when the name is empty or has no enabled tax
        // category.
        map.put("taxtypeId", getTaxTypeId(taxtype));
        map.put("taxtypeName", taxtype);
        map.put("bqybtse", bqybtse);
        map.put("sequence", seq);
        // The zero-declare system parameter is read only when TaxTypeZeroDeclareEnum knows an app
        // number for this tax name, per organization. Otherwise the flag is "false". Either way it
        // is stored as the string "true" or "false".
        if (!StringUtil.isBlank(TaxTypeZeroDeclareEnum.getAppNumberBytaxType(taxtype))) {
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter(TaxTypeZeroDeclareEnum.getAppNumberBytaxType(taxtype), TaxTypeZeroDeclareEnum.getParamKeyBytaxType(taxtype), orgId);
            map.put("zerodeclare", Boolean.toString(zerodeclare));
        } else {
            map.put("zerodeclare", Boolean.FALSE.toString());
        }

        return map;
    }

    /**
     * Turns a VAT row number into a localized tax name. Null, and any key outside "1" to "5", fall
     * back to the VAT name.
     */
    private String getZzsTaxtype(String key) {
        String zzs = ResManager.loadKDString("增值税", "DeclareEntryService_4", "taxc-tpo", new Object[0]);
        String fjsf = ResManager.loadKDString("附加税费", "DeclareEntryService_5", "taxc-tpo", new Object[0]);
        String cswhjss = ResManager.loadKDString("城市维护建设税", "DeclareEntryService_6", "taxc-tpo", new Object[0]);
        String jyffj = ResManager.loadKDString("教育费附加", "DeclareEntryService_7", "taxc-tpo", new Object[0]);
        String dfjyfj = ResManager.loadKDString("地方教育附加", "DeclareEntryService_8", "taxc-tpo", new Object[0]);
        if (key == null) {
            return zzs;
        }
        switch (key) {
            case "1":
                return zzs;
            case "2":
                return fjsf;
            case "3":
                return cswhjss;
            case "4":
                return jyffj;
            case "5":
                return dfjyfj;
            default:
                return zzs;
        }
    }

    /**
     * Returns null for a null or empty name. Two template display names are first replaced by
     * their tax category names, so that the lookup uses category names.
     */
    private Long getTaxTypeId(String taxtype) {
        if (StringUtils.isEmpty(taxtype)) {
            return null;
        }
        //模板名称映射为税种名称
        if (taxtype.equals(TemplateTypeConstant.getMap().get("tcvvt"))) {
            //车船使用税
            taxtype = ResManager.loadKDString("车船使用税", "DeclareEntryService_9", "taxc-tpo", new Object[0]);
        } else if (taxtype.equals(TemplateTypeConstant.getMap().get("ljclf"))) {
            //城镇垃圾处理费
            taxtype = ResManager.loadKDString("城镇垃圾处理费", "DeclareEntryService_10", "taxc-tpo", new Object[0]);
        }
        // A name with no matching tax category yields null.
        Long taxtypeId = allTaxTypeMap.get(taxtype);
        return taxtypeId;
    }

    /**
     * Loads enabled tax categories of the CHN taxation system with status C, keyed by name. Rows
     * are sorted by id, so when two categories share a name, the one with the higher id wins.
     */
    private Map<String, Long> queryAllTaxcategory() {
        Map<String, Long> map = new HashMap<>(16);
        QFilter taxationsys = new QFilter("taxationsysid", "=", TaxationsysMappingEnum.CHN.getId());
        QFilter status = new QFilter("status", "in", "C");
        QFilter enable = new QFilter("enable", "in", "1");
        DynamicObjectCollection taxCategorys = QueryServiceHelper.query("bd_taxcategory", "id,name", new QFilter[]{taxationsys, status, enable}, "id");
        for (DynamicObject dynamicObject : taxCategorys) {
            map.put(dynamicObject.getString("name"), dynamicObject.getLong("id"));
        }
        return map;
    }
}
