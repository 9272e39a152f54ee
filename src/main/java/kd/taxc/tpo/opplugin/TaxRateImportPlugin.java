/*
 * Imports one tax rate record with its tree of entry rows, then registers each tax method and tax
 * rate the rows use as master data. importData first calls saveTaxRate, which deletes any stored
 * tpo_tcvat_taxrate with the same number and builds a new one inside a transaction. Each entry's
 * merge code is trimmed to a short code that yields its id, parent, dotted long number and level,
 * and each row's rate and method text is the de-duplicated union over all rows whose short code
 * starts with its own. handleDatasForTaxMethodAndRate then reads those joined strings back, splits
 * them on '、' and saves tpo_tcvat_taxperiod and tpo_tcvat_taxrates objects, after which the rate
 * record itself is saved. The static maps are filled once at class load and only read afterwards.
 */
package kd.taxc.tpo.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 税率导入插件
 */
public class TaxRateImportPlugin implements IImportPlugin {

    /**
     * Uses the same resource key as the 一般计税 entry in TAXMETHOD_MAP, so the text prefixed onto
     * non-small-scale rows resolves to code YBJS and master id "2" when
     * handleDatasForTaxMethodAndRate looks it up.
     */
    public final String YBJS = ResManager.loadKDString("一般计税","TaxRateImportPlugin_0","taxc-tpo",new Object[]{});


    /**
     * Trailing-zero patterns from 18 down to 2 digits; dealWithMergeCode stops at the first match,
     * so this longest-first order strips the longest run, since a code ending in 18 zeros also
     * ends in 2.
     */
    private static final List<String> zoreList = new ArrayList<>();

    public static final String ZORE_18 = "000000000000000000";
    public static final String ZORE_16 = "0000000000000000";
    public static final String ZORE_14 = "00000000000000";
    public static final String ZORE_12 = "000000000000";
    public static final String ZORE_10 = "0000000000";
    public static final String ZORE_08 = "00000000";
    public static final String ZORE_06 = "000000";
    public static final String ZORE_04 = "0000";
    public static final String ZORE_02 = "00";

    static {
        zoreList.add(ZORE_18);
        zoreList.add(ZORE_16);
        zoreList.add(ZORE_14);
        zoreList.add(ZORE_12);
        zoreList.add(ZORE_10);
        zoreList.add(ZORE_08);
        zoreList.add(ZORE_06);
        zoreList.add(ZORE_04);
        zoreList.add(ZORE_02);
    }

    /**
     * 征收方式名称与征收方式编码的映射
     */
    private static final Map<String, String> TAXMETHOD_MAP = new HashMap<>();

    /**
     * 按固定征收率申报的征收方式与其征收率的映射，单独存储
     */
    private static final Map<String,String> TAXMETHOD_SPECIAL = new HashMap<>();

    /**
     * 名称和编号对应征收方式主数据id
     * See ("tpo_tcvat_taxperiod")
     */
    private static final Map<String, String> TAXMETHOD_VAL = new HashMap<>();

    static {
        //BZS,YBJS,MS,JYZS_3,JYZS_5,A_3_JYZSQJZJT_70,A_3_JYZSQJZJT_50,A_5_JYZSJA_1.5_JZ,XZHT_100,XZHT_0,XZHT,JZJT_100,JZJT_70,JZJT_50,JZJT_30,CSF_3_JZJT,CSF_8_JZJT,CSF_12_JZJT
        //不征税,一般计税,免税,按3%简易征收,按5%简易征收,按3%简易征收且即征即退70%,按3%简易征收且即征即退50%,按5%简易征收减按1.5%计征,先征后退100%,先征后退50%,先征后退,即征即退100%,即征即退70%,即征即退50%,即征即退30%,超税负3%即征即退,超税负8%即征即退,超税负12%即征即退
        TAXMETHOD_MAP.put(ResManager.loadKDString("不征税","TaxRateImportPlugin_1","taxc-tpo",new Object[]{}),"BZS");
        TAXMETHOD_MAP.put(ResManager.loadKDString("一般计税","TaxRateImportPlugin_0","taxc-tpo",new Object[]{}),"YBJS");
        TAXMETHOD_MAP.put(ResManager.loadKDString("免税","TaxRateImportPlugin_2","taxc-tpo",new Object[]{}),"MS");
        TAXMETHOD_MAP.put(ResManager.loadKDString("按3%简易征收","TaxRateImportPlugin_3","taxc-tpo",new Object[]{}),"JYZS_3");
        TAXMETHOD_MAP.put(ResManager.loadKDString("按5%简易征收","TaxRateImportPlugin_4","taxc-tpo",new Object[]{}),"JYZS_5");
        TAXMETHOD_MAP.put(ResManager.loadKDString("按3%简易征收且即征即退70%","TaxRateImportPlugin_5","taxc-tpo",new Object[]{}),"A_3_JYZSQJZJT_70");
        TAXMETHOD_MAP.put(ResManager.loadKDString("按3%简易征收且即征即退50%","TaxRateImportPlugin_6","taxc-tpo",new Object[]{}),"A_3_JYZSQJZJT_50");
        TAXMETHOD_MAP.put(ResManager.loadKDString("按5%简易征收减按1.5%计征","TaxRateImportPlugin_7","taxc-tpo",new Object[]{}),"A_5_JYZSJA_1.5_JZ");
        TAXMETHOD_MAP.put(ResManager.loadKDString("先征后退100%","TaxRateImportPlugin_8","taxc-tpo",new Object[]{}),"XZHT_100");
        TAXMETHOD_MAP.put(ResManager.loadKDString("先征后退50%","TaxRateImportPlugin_9","taxc-tpo",new Object[]{}),"XZHT_0");
        TAXMETHOD_MAP.put(ResManager.loadKDString("先征后退","TaxRateImportPlugin_10","taxc-tpo",new Object[]{}),"XZHT");
        TAXMETHOD_MAP.put(ResManager.loadKDString("即征即退100%","TaxRateImportPlugin_11","taxc-tpo",new Object[]{}),"JZJT_100");
        TAXMETHOD_MAP.put(ResManager.loadKDString("即征即退70%","TaxRateImportPlugin_12","taxc-tpo",new Object[]{}),"JZJT_70");
        TAXMETHOD_MAP.put(ResManager.loadKDString("即征即退50%","TaxRateImportPlugin_13","taxc-tpo",new Object[]{}),"JZJT_50");
        TAXMETHOD_MAP.put(ResManager.loadKDString("即征即退30%","TaxRateImportPlugin_14","taxc-tpo",new Object[]{}),"JZJT_30");
        TAXMETHOD_MAP.put(ResManager.loadKDString("超税负3%即征即退","TaxRateImportPlugin_15","taxc-tpo",new Object[]{}),"CSF_3_JZJT");
        TAXMETHOD_MAP.put(ResManager.loadKDString("超税负8%即征即退","TaxRateImportPlugin_16","taxc-tpo",new Object[]{}),"CSF_8_JZJT");
        TAXMETHOD_MAP.put(ResManager.loadKDString("超税负12%即征即退","TaxRateImportPlugin_17","taxc-tpo",new Object[]{}),"CSF_12_JZJT");

        // Only the values of this map are read: handleDatasForTaxMethodAndRate adds every one of
        // them (0%, 3%, 5%, 1.5%) to the rates it saves, whatever methods the imported rows
        // contain.
        TAXMETHOD_SPECIAL.put(ResManager.loadKDString("不征税","TaxRateImportPlugin_1","taxc-tpo",new Object[]{}),"0%");
        TAXMETHOD_SPECIAL.put(ResManager.loadKDString("免税","TaxRateImportPlugin_2","taxc-tpo",new Object[]{}),"0%");
        TAXMETHOD_SPECIAL.put(ResManager.loadKDString("按3%简易征收","TaxRateImportPlugin_3","taxc-tpo",new Object[]{}),"3%");
        TAXMETHOD_SPECIAL.put(ResManager.loadKDString("按5%简易征收","TaxRateImportPlugin_4","taxc-tpo",new Object[]{}),"5%");
        TAXMETHOD_SPECIAL.put(ResManager.loadKDString("按5%简易征收减按1.5%计征","TaxRateImportPlugin_7","taxc-tpo",new Object[]{}),"1.5%");


        TAXMETHOD_SPECIAL.put(ResManager.loadKDString("按3%简易征收且即征即退70%","TaxRateImportPlugin_5","taxc-tpo",new Object[]{}),"3%");
        TAXMETHOD_SPECIAL.put(ResManager.loadKDString("按3%简易征收且即征即退50%","TaxRateImportPlugin_6","taxc-tpo",new Object[]{}),"3%");

        // Second step of the lookup chain name → code → id: TAXMETHOD_MAP gives the code and this
        // map gives the id set on a newly created tpo_tcvat_taxperiod object.
        TAXMETHOD_VAL.put("BZS", "1");
        TAXMETHOD_VAL.put("YBJS", "2");
        TAXMETHOD_VAL.put("MS", "3");
        TAXMETHOD_VAL.put("JYZS_3", "4");
        TAXMETHOD_VAL.put("JYZS_5", "5");
        TAXMETHOD_VAL.put("A_3_JYZSQJZJT_70", "6");
        TAXMETHOD_VAL.put("A_3_JYZSQJZJT_50", "7");
        TAXMETHOD_VAL.put("A_5_JYZSJA_1.5_JZ", "8");
        TAXMETHOD_VAL.put("XZHT_100", "9");
        TAXMETHOD_VAL.put("XZHT_0", "10");
        TAXMETHOD_VAL.put("XZHT", "11");
        TAXMETHOD_VAL.put("JZJT_100", "12");
        TAXMETHOD_VAL.put("JZJT_70", "13");
        TAXMETHOD_VAL.put("JZJT_50", "14");
        TAXMETHOD_VAL.put("JZJT_30", "15");
        TAXMETHOD_VAL.put("CSF_3_JZJT", "16");
        TAXMETHOD_VAL.put("CSF_8_JZJT", "17");
        TAXMETHOD_VAL.put("CSF_12_JZJT", "18");
    }

    /**
     * 去掉合并码末尾成对的零, 得到短编码
     */
    private String dealWithMergeCode(String code) {
        if (code != null) {
            for (String s : zoreList) {
                if (code.endsWith(s)) {
                    // Because the code ends with s, i is where the zero run starts; an even i is
                    // bumped by one so the kept prefix has odd length. Example: "1010000" matches
                    // "0000" at i = 3 and gives "101"; "1000000" matches "000000" at i = 1 and
                    // gives "1".
                    int i = code.lastIndexOf(s);
                    // 保证截取后的编码长度为奇数
                    if (i % 2 == 0) {
                        i += 1;
                    }
                    return code.substring(0, i);
                }
            }
        }
        // Null input, or a code with no trailing pair of zeros, comes back unchanged.
        return code;
    }

    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option,
                                   List<ImportLogger.ImportLog> importlogs) {
        // The record must be built first because the master-data step reads the joined taxmethod
        // and taxrate strings from its entry rows.
        DynamicObject dobj = saveTaxRate(data);
        handleDatasForTaxMethodAndRate(dobj);
        // Saves only the tax rate record; the method and rate master data were already saved
        // inside handleDatasForTaxMethodAndRate.
        Object[] objects = SaveServiceHelper.save(new DynamicObject[]{dobj});
        return Arrays.asList(objects);
    }

    private DynamicObject saveTaxRate(Map<String, Object> data) {

        // The transaction covers the delete of the old record and the building of the new object.
        try (TXHandle tx = TX.required()) {
            try {

                String number = (String) data.get("number");
                // Removes any stored record with the same number so a re-import replaces it
                // instead of adding a second record with that number.
                DeleteServiceHelper.delete("tpo_tcvat_taxrate", new QFilter[]{new QFilter("number", "=", number)});
                Date now = new Date();
                DynamicObject taxRateObj = BusinessDataServiceHelper.newDynamicObject("tpo_tcvat_taxrate");
                taxRateObj.set("number", number);
                taxRateObj.set("name", data.get("name"));
                taxRateObj.set("taxpayertype", data.get("taxpayertype"));
                taxRateObj.set("startdate", DateUtils.stringToDate((String) data.get("startdate")));
                if (data.get("enddate") != null) {
                    taxRateObj.set("enddate", DateUtils.stringToDate((String) data.get("enddate")));
                }
                taxRateObj.set("status", "C");
                taxRateObj.set("enable", "1");
                taxRateObj.set("creator", RequestContext.get().getUserId());
                taxRateObj.set("modifier", RequestContext.get().getUserId());
                taxRateObj.set("createtime", now);
                taxRateObj.set("createtime", now);

                DynamicObjectCollection entryentity = taxRateObj.getDynamicObjectCollection("entryentity");
                List<Map<String, Object>> list = (List<Map<String, Object>>) data.get("entryentity");
                // Keyed by short code; two rows that trim to the same short code leave only the
                // later row's rate and method. This pass must finish before the next loop, because
                // each row aggregates over descendants that may appear later in the list.
                Map<String,TaxRateNode> map = new HashMap<>(list.size());
                for (Map<String, Object> entryMap : list) {
                    TaxRateNode taxRateNode = new TaxRateNode((String) entryMap.get("taxrate"),(String) entryMap.get("taxmethod"));
                    String shortNumber = dealWithMergeCode((String) entryMap.get("mergecode"));
                    map.put(shortNumber,taxRateNode);
                }
                //是否小规模纳税人
                boolean isXgmnsr = "xgmnsr".equals(data.get("taxpayertype"));
                int i = 0;
                for (Map<String, Object> entryMap : list) {
                    String shortNumber = dealWithMergeCode((String) entryMap.get("mergecode"));
                    DynamicObject entryObj = entryentity.addNew();
                    // The id is the record number followed by the short code, the same form used
                    // for parent references below, so parent links point at rows of this record.
                    entryObj.set("id", number + shortNumber);
                    entryObj.set("subnumber", shortNumber);
                    entryObj.set("longnumber", getLongNumber(shortNumber));
                    entryObj.set("mergecode", entryMap.get("mergecode"));
                    entryObj.set("subname", entryMap.get("subname"));
                    // The parent is the short code minus its last two characters: "10101" points
                    // to number + "101", and "101" to number + "1". A one-character code gets no
                    // parent, and a two-character one, whose trimmed key is empty, points to
                    // itself.
                    if (shortNumber.length() > 1) {
                        String key = shortNumber.substring(0, shortNumber.length() - 2);
                        if (StringUtils.isEmpty(key)) {
                            entryObj.set("parent", number + shortNumber);
                        } else {
                            entryObj.set("parent", number + key);
                        }
                    }
                    //获取本层级以下，所有商断税率（以及对应征收方式）去重以、拼接
                    Map<String, String> taxMap = getTaxRateAndMethodMap(map, shortNumber);

                    entryObj.set("taxrate", taxMap.get("taxrate"));
                    String taxmethod = taxMap.get("taxmethod");
                    // Small-scale taxpayers keep only the aggregated methods. Other types always
                    // get 一般计税 first: an empty aggregate gives just that text, and descendants
                    // with 免税 give "一般计税、免税".
                    if(isXgmnsr){
                        //小规模纳税人不附加一般计税
                        entryObj.set("taxmethod", taxmethod == null ? "" : taxmethod);
                    } else {
                        if (taxmethod == null || taxmethod.trim().isEmpty()){
                            entryObj.set("taxmethod", YBJS);
                        }else{
                            entryObj.set("taxmethod", YBJS + "、" + taxmethod);
                        }
                    }

                    Object sumitem = entryMap.get("sumitem");
                    entryObj.set("sumitem", sumitem);
                    if (sumitem != null) {
                        // isleaf is the inverse of sumitem read as text: only a case-insensitive
                        // "true" marks a non-leaf, any other non-null value marks a leaf, and a
                        // null sumitem leaves isleaf unset.
                        entryObj.set("isleaf", !Boolean.parseBoolean(String.valueOf(sumitem)));
                    }
                    entryObj.set("subdescription", entryMap.get("description"));
                    entryObj.set("substatus", "C");
                    entryObj.set("subenable", "1");
                    // Level is half the short code length rounded down: "1" is 0, "101" is 1,
                    // "10101" is 2.
                    entryObj.set("level", getLevelFromNumber(shortNumber));
                    entryObj.set("creator1", RequestContext.get().getUserId());
                    entryObj.set("createtime1", now);
                    entryObj.set("modifier1", RequestContext.get().getUserId());
                    entryObj.set("modifytime1", now);
                    // seq follows the order of rows in the imported list, starting at 0.
                    entryObj.set("seq", i++);
                }
                return taxRateObj;
            } catch (Throwable e){
                // Any failure while deleting or building marks the transaction for rollback, so
                // the delete of the old record is undone, and the error then propagates to the
                // caller.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 通过合并码获得所在合并码层级
     * @param shortNumber 合并码
     */
    private int getLevelFromNumber(String shortNumber) {
        int length = shortNumber.length();
        return length / 2;
    }

    /**
     * 获得本合并码下，对所有商断明细税率去重后拼接
     * @param map 税率征收方式Map
     * @param shortNumber 合并码
     * @return taxrate 商断税率  taxmethod 征收方式
     */
    private Map<String,String> getTaxRateAndMethodMap(Map<String,TaxRateNode> map,String shortNumber) {
        // Scans every short code in the map, not only direct children: a prefix match takes the
        // row itself and all descendants, so "101" collects "101", "10101" and "10102". Pieces go
        // into hash sets, so repeats collapse and the joined order is not fixed; blank pieces are
        // dropped, and with no matches both values are empty strings, not null.
        Set<String> taxrateSet = new HashSet<>();
        Set<String> taxmethodSet = new HashSet<>();
        Iterator<Map.Entry<String, TaxRateNode>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, TaxRateNode> next = iterator.next();
            if (next.getKey().startsWith(shortNumber)){
                TaxRateNode taxRateNode = next.getValue();
                if (StringUtils.isNotBlank(taxRateNode.getTaxrate())) {
                    taxrateSet.addAll(Arrays.asList(taxRateNode.getTaxrate().split("、")));
                }
                if(StringUtils.isNotBlank(taxRateNode.getTaxmethod())){
                    taxmethodSet.addAll(Arrays.asList(taxRateNode.getTaxmethod().split("、")));
                }
            }
        }
        String taxrate = taxrateSet.stream().filter(s -> !s.trim().isEmpty()).collect(Collectors.joining("、"));
        String taxmethod = taxmethodSet.stream().filter(s -> !s.trim().isEmpty()).collect(Collectors.joining("、"));
        Map<String,String> result = new HashMap<>();
        result.put("taxrate",taxrate);
        result.put("taxmethod",taxmethod);
        return result;
    }

    private String getLongNumber(String shortNumber) {
        StringBuilder sb = new StringBuilder();
        // Chains every odd-length prefix with dots: "10101" yields "1.101.10101". With an odd
        // length the loop's last prefix is the whole code, so no trailing dot is added.
        for (int i = 1; i <= shortNumber.length(); i+=2)  {
            sb.append(shortNumber, 0, i);
            if (i != shortNumber.length()) {
                sb.append('.');
            }
        }
        return sb.toString();
    }

    /**
     * 创建征收方式或征收率主数据信息, 并返回主数据信息FID
     * @param entryName 主数据实体名
     * @param name 名称
     * @param number 编号
     * @param fid fid
     * @return 主数据对象
     */
    private DynamicObject createDynamicObject (String entryName, String name, String number, String fid) {
        QFilter nameFilter = new QFilter("name", "=", name);
        // Looks up by name, not id: an existing object with that name is reused and its fields
        // overwritten, and the given fid is applied only to a newly created object.
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(entryName, new QFilter[]{nameFilter});
        if (dynObj == null) {
            dynObj = BusinessDataServiceHelper.newDynamicObject(entryName);
            dynObj.set("id", fid);
        }
        dynObj.set("name", name);
        dynObj.set("number", number);
        dynObj.set("status", "C");
        dynObj.set("creator", "0");
        dynObj.set("enable", "1");
        dynObj.set("masterid", 0);
        return dynObj;
    }

    /**
     * 抽取税率信息搜集合并码对应的税率信息&征收方式信息
     *
     * @param dobj 税率信息对象
     */
    private void handleDatasForTaxMethodAndRate (DynamicObject dobj) {
        String entryNameMethod = "tpo_tcvat_taxperiod";
        String entryNameRate = "tpo_tcvat_taxrates";
        // Each row already holds the union of its subtree, so parent rows repeat their children's
        // values; the sets below remove those repeats across all rows.
        List<DynamicObject> list = (List<DynamicObject>) dobj.get("entryentity");
        Set<String> methods = new HashSet<>(list.size());
        Set<String> rates = new HashSet<>(list.size());
        List<DynamicObject> methodList = new ArrayList<>(list.size());
        List<DynamicObject> rateList = new ArrayList<>(list.size());
        for (DynamicObject entryObj : list) {
            String methodStr = (String) entryObj.get("taxmethod");
            String rateStr = (String) entryObj.get("taxrate");
            if (methodStr != null && !methodStr.isEmpty()) {
                String[] methodArr = methodStr.split("、");
                for (String str : methodArr) {
                    methods.add(str);
                }
            }
            if (rateStr != null && !rateStr.isEmpty()) {
                String[] rateArr = rateStr.split("、");
                for (String str : rateArr) {
                    rates.add(str);
                }
            }
        }

        Set<Map.Entry<String, String>> entrySet = TAXMETHOD_SPECIAL.entrySet();
        Iterator<Map.Entry<String, String>> it = entrySet.iterator();
        while (it.hasNext()){
            Map.Entry<String, String> entry = it.next();
            rates.add(entry.getValue());
        }

        for (String str : methods) {
            // A method name missing from TAXMETHOD_MAP gives a null number, and TAXMETHOD_VAL then
            // gives a null id.
            String number = TAXMETHOD_MAP.get(str);
            String fid = TAXMETHOD_VAL.get(number);
            methodList.add(createDynamicObject(entryNameMethod, str, number, fid));
        }

        for (String str : rates) {
            // The id is the text before '%', so "13%" gives "13" and "1.5%" gives "1.5", except
            // "0%", which gets "101"; since TAXMETHOD_SPECIAL always adds "0%", that object is
            // written on every import.
            String fid = "0".equals(str.split("%")[0]) ? "101" : str.split("%")[0] ;
            rateList.add(createDynamicObject(entryNameRate, str, str, fid));
        }

        DynamicObject[] methodArr = new DynamicObject[methodList.size()];
        methodArr = methodList.toArray(methodArr);
        DynamicObject[] rateArr = new DynamicObject[rateList.size()];
        rateArr = rateList.toArray(rateArr);
        // Methods and rates are saved in two separate calls, both before importData saves the tax
        // rate record.
        SaveServiceHelper.save(methodArr);
        SaveServiceHelper.save(rateArr);
    }
}
