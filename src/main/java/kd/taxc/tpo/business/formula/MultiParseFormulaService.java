/*
 * Loads or receives a template's cell formulas, expands the dynamic-row ones against the table's
 * dynamic rows, then splits each formula into its bracketed references and files them into one map
 * per reference type. parse() reads tmpId and dynList, so it needs the two-argument constructor,
 * while parse(Map) needs only dynList. Both pass the map through
 * generateDynFormula/resolveFormulas, which groups dynamic formulas via parseFormula and lets
 * MultiDynamicRowService expand them, then run parse(FormulaVo) and classFormula on each result.
 * The per-type maps build up across calls on one instance, and the getters return those same map
 * objects.
 */
package kd.taxc.tpo.business.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.MultiDynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.formula.FormulaUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.LowTimer;

public class MultiParseFormulaService {

    private static Log logger = LogFactory.getLog(MultiParseFormulaService.class);

    /**
     * Working set of formulas by cell key; each parse call replaces it, and parseFormulas adds to
     * it.
     */
    private Map<String, FormulaVo> formulas = new HashMap<>(16);
    /**
     * S, R and CP references are stored value-to-value, so these three maps act as sets of
     * distinct referenced values.
     */
    private Map<String, String> sformulas =new HashMap<>(16);
    /**
     * C and P maps are keyed by the owning formula key, so a formula with two references of the
     * same type keeps only the last one.
     */
    private Map<String, String> cformulas =new HashMap<>(16);
    private Map<String, String> rformulas =new HashMap<>(16);
    private Map<String, String> mformulas =new HashMap<>(16);
    private Map<String, String> cpformulas =new HashMap<>(16);
    private Map<String, String> pformulas =new HashMap<>(16);
    /**
     * Reverse index for Q references: referenced value to the set of formula keys (stored
     * key-to-key) that use it.
     */
    private Map<String, Map<String,String>> qformulas = new HashMap<>();
    /**
     * Used only by parse() to query the stored formulas.
     */
    private Long tmpId;
    /**
     * Null or empty skips the dynamic-row expansion in resolveFormulas.
     */
    private List<DynamicRowModel> dynList;

    public MultiParseFormulaService() {
    }

    public MultiParseFormulaService(Long tmpId, List<DynamicRowModel> dynList) {
        this.tmpId = tmpId;
        this.dynList = dynList;
    }

    /**
     * 解析q公式
     * @param allFormulas
     * @return
     */
    public FormulaCollectionVo reParseQFormula(FormulaCollectionVo allFormulas){

        // A fresh instance collects the classification, so this instance's maps stay untouched and
        // only the Q index is copied back.
        MultiParseFormulaService p = new MultiParseFormulaService();
        Map<String, FormulaVo> formulaVoMap = allFormulas.getFormulas();
        for (Map.Entry<String,FormulaVo> formula : formulaVoMap.entrySet()){

            p.parseFormulas(formula.getKey(), formula.getValue());
        }
        // putAll replaces the key set of a referenced value already present in allFormulas rather
        // than merging the two sets.
        allFormulas.getQformulas().putAll(p.getQformulas());

        return allFormulas;
    }


    public void parse(){
        formulas = QueryFormulaService.queryDBFormulaById(tmpId);
        // A null query result becomes an empty map, so the expansion and loop below run on
        // nothing.
        if (null == formulas){
            formulas = new HashMap<>();
        }
        formulas = generateDynFormula(formulas, dynList);
        for(Map.Entry<String,FormulaVo> formula : formulas.entrySet()){
            this.parse(formula.getValue());
        }

    }

    /**
     * 用已查出的进行解析
     * @param dbCalFormulas
     */
    public void parse(Map<String, FormulaVo> dbCalFormulas){

        // The caller's map is used directly; resolveFormulas can add to and remove from it before
        // returning a new map.
        formulas = dbCalFormulas;
        if (null == formulas){
            formulas = new HashMap<>();
        }
        formulas = generateDynFormula(formulas, dynList);
        for(Map.Entry<String,FormulaVo> formula : formulas.entrySet()){
            this.parse(formula.getValue());
        }

    }
    /**
     * 根据公式动态行生成数量动态行公式，自定义公式按照正常公式处理
     */
    public  Map<String, FormulaVo> generateDynFormula(Map<String, FormulaVo> formulas, List<DynamicRowModel> dynList){
        // No request model is given here, so custom formulas are expanded with a null one.
        return resolveFormulas(formulas, null, dynList);
    }
    public  Map<String, FormulaVo> generateDynFormula(Map<String, FormulaVo> formulas, DeclareRequestModel requestModel, List<DynamicRowModel> dynList){
        return resolveFormulas(formulas, requestModel, dynList);
    }

    /**
     *  解析公式 获取这个表中的所有科目 dynlist
     * @param formulas  公式
     * @param dynList  表的所有科目
     * @return
     */
    private  Map<String, FormulaVo> resolveFormulas(Map<String, FormulaVo> formulas, DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        LowTimer totalTimer = new LowTimer();
        LowTimer timer = new LowTimer();
        // Dynamic expansion runs only when the table has dynamic rows; otherwise formulas pass
        // through to the empty-row and custom handling below.
        if(dynList!=null&&dynList.size()>0){//根据公式动态行获取计算公式 动态行获取dynList
            timer.reset();
            // Besides grouping, parseFormula removes from formulas every key that isDelKey flags
            // for deletion.
            Map<String/* sum/dynRowCustomFormula/seq/copy */, Map<String/* 公式中原先的key */, FormulaVo/* 对应的值 */>> formulaMap = this.parseFormula(formulas, dynList);
            logger.info("所有公式进行分类耗时：{}", timer.msValue());
            timer.reset();
            //sum公式处理 获取dynList
            Map<String, FormulaVo> sum = MultiDynamicRowService.sumFormula(formulaMap.get("sum"),  dynList);
            // Expanded sum formulas overwrite any entry with the same key.
            formulas.putAll(sum);
            logger.info("sum公式替换为求和公式：{}", timer.msValue());
            timer.reset();
            //自定义行公式 获取dynList
            Map<String, FormulaVo> customFormula = formulaMap.get("dynRowCustomFormula");
            Map<String, FormulaVo> dynRowCustomFormulas = MultiDynamicRowService.getCustomFormulas(customFormula, requestModel, dynList);
            // The template custom entries are removed before their expansions are added, so only
            // the generated per-row keys stay.
            if(formulas!=null && customFormula!=null) {
                for(String key : customFormula.keySet()) {
                    formulas.remove(key);
                }
            }
            formulas.putAll(dynRowCustomFormulas);
            logger.info("动态行自定义公式解析耗时：{}", timer.msValue());
            timer.reset();
            //seq公式处理 获取dynList
            Map<String, FormulaVo> seqMap = MultiDynamicRowService.seqFormula(formulaMap.get("seq"), dynList);
            formulas.putAll(seqMap);
            logger.info("解析seq公式耗时：{}", timer.msValue());
            timer.reset();
            //复制公式处理
            Map<String, FormulaVo> copyMap = MultiDynamicRowService.copyFormula(formulaMap.get("copy"), dynList);
            formulas.putAll(copyMap);
            logger.info("复制公式耗时：{}", timer.msValue());
            timer.reset();
        }
        if(dynList!=null && formulas!=null) {
            // 去掉空动态行的公式
            Map<String, List<DynamicRowModel>> nulldynlisMap = dynList.stream().filter(a -> EmptyCheckUtils.isEmpty(a.getRowList())).collect(Collectors.groupingBy(a -> a.getDynRowNo()));
            // 公式中的 key 有设置动态行的，并且 动态行又是空动态行的， 去掉它
            List<String> list = formulas.keySet().stream().filter(a -> a.contains("#") && nulldynlisMap.containsKey(a.substring(0, a.lastIndexOf("#")))).collect(Collectors.toList());
            list.forEach(a -> {
                FormulaVo vo = formulas.remove(a);
            });
        }
        // 区分普通公式与自定义公式，自定义公式按动态行复制
        if (formulas != null && !formulas.isEmpty()) {
            Map<String, FormulaVo> normalFormulas = new HashMap<>(formulas.size());
            Map<String, FormulaVo> customFormulas = new HashMap<>(16);
            for(Map.Entry<String, FormulaVo> entry : formulas.entrySet()){
                String key = entry.getKey();
                FormulaVo formulaVo = entry.getValue();
                // Blank keys and null formulas land in the custom bucket too, along with those
                // starting with the custom marker.
                if(StringUtil.isNotBlank(key) && formulaVo.getFormula() != null
                        && !formulaVo.getFormula().trim().startsWith("{[DynRowCustomFormula]")) {
                    normalFormulas.put(key, formulaVo);
                } else {
                    customFormulas.put(key, formulaVo);
                }
            }
            if(!customFormulas.isEmpty()) {
                timer.reset();
                // Custom formulas are expanded here a second time, covering the case where dynList
                // was empty and the block above was skipped.
                Map<String, FormulaVo> dynRowCustomFormulas = MultiDynamicRowService.getCustomFormulas(customFormulas, requestModel, dynList);
                normalFormulas.putAll(dynRowCustomFormulas);
                logger.info("自定义公式复制时间：{}", timer.msValue());
            }
            logger.info("动态生成公式时间:{}",totalTimer.msValue());
            // The returned map is new, so callers must use the return value, not the map they
            // passed in.
            return normalFormulas;
        }

        // Null or empty input is returned as it came.
        return formulas;
    }


    /**
     * Sorts formulas into four groups by kind; formulas that match no group stay in the map but
     * are not returned in any group.
     */
    private Map<String/* sum/dynRowCustomFormula/seq/copy */, Map<String/* 公式中原先的key */, FormulaVo/* 对应的值 */>> parseFormula(Map<String/* 公式中原先的key */, FormulaVo/* 对应的值 */> formulas, List<DynamicRowModel> dynList) {

        Map<String/* 公式中原先的key */, FormulaVo/* 对应的值 */> sumFormulas = new HashMap<>();                 // sum(previous(...))
        Map<String/* 公式中原先的key */, FormulaVo/* 对应的值 */> seqFormulas = new HashMap<>();
        Map<String/* 公式中原先的key */, FormulaVo/* 对应的值 */> copyFormulas = new HashMap<>();
        Map<String/* 公式中原先的key */, FormulaVo/* 对应的值 */> dynRowCustomFormulas = new HashMap<>();    //自定义公式

        Map<String/* sum/dynRowCustomFormula/seq/copy */, Map<String/* 公式中原先的key */, FormulaVo/* 对应的值 */>> result = new HashMap<>();
        Iterator<Map.Entry<String, FormulaVo>> it = formulas.entrySet().iterator();

        List<String> formulaList = new ArrayList<>();
        //删除不是常用表格
        while (it.hasNext()) {
            Map.Entry<String, FormulaVo> entry = it.next();
            String key = entry.getKey();
            FormulaVo formulaVo = entry.getValue();
            try {
                if(StringUtil.isNotBlank(key) && formulaVo.getFormula() != null && !formulaVo.getFormula().trim().startsWith("{[DynRowCustomFormula]")
                        && MultiDynamicRowService.isDelKey(dynList, key)) {
                    formulaList.add(key);
                }
            } catch (Exception e) {
                logger.error("公式存在异常数据{}",formulaVo==null?null:formulaVo.toString());
                throw e;
            }

        }

        for (String key : formulaList) {
            formulas.remove(key);
        }


        Iterator<Map.Entry<String, FormulaVo>> its = formulas.entrySet().iterator();
        while (its.hasNext()) {
            Map.Entry<String, FormulaVo> entry = its.next();
            String key = entry.getKey();
            FormulaVo formulaVo = entry.getValue();
            String formula = formulaVo.getFormula();

            // The checks run in order: a formula taken as sum is never tested for seq, custom or
            // copy.
            if(StringUtil.isNotBlank(key) && formula != null) {
                if(FormulaUtils.isSumFormula(StringUtil.formatStringNoBlank(formula))) { //sum公式
                    sumFormulas.put(key, formulaVo);
                } else if(formula.trim().startsWith("seq")) { //seq公式
                    seqFormulas.put(key, formulaVo);
                } else if (formula.trim().startsWith("{[DynRowCustomFormula]")){ //自定义动态行公式
                    dynRowCustomFormulas.put(key, formulaVo);
                } else if(DynamicRowService.matchDyn(dynList, key) != null){ //复制公式  匹配之后，动态行没有会报错
                    copyFormulas.put(key, formulaVo);
                }
            }
        }
        // All four group keys are always present, so the lookups in resolveFormulas get a map,
        // possibly empty.
        result.put("sum", sumFormulas);
        result.put("seq", seqFormulas);
        result.put("copy", copyFormulas);
        result.put("dynRowCustomFormula", dynRowCustomFormulas);
        return result;
    }


    /**
     * Formulas without text are skipped; an already parsed formula reuses its cached parse infos
     * and is only classified again.
     */
    public void parse(FormulaVo formulaVo){
        if (!StringUtils.isEmpty(formulaVo.getFormula())){
            if (!formulaVo.isParsed()){//没解析过
                List<Map<String, String>> parseInfos = new ArrayList<>(16);
                List<String> list = ParseUtils.parseformula(formulaVo.getFormula());
                for (String formula : list) {
                    Map<String, String> map = ParseUtils.parseFormulaZKH(formula);
                    String value = ParseUtils.getValue(map);
                    String type = ParseUtils.getType(map);
                    // References are filed under formulaKey, so the key must already be set on the
                    // FormulaVo.
                    classFormula(formulaVo.getFormulaKey(), type, value);
                    parseInfos.add(map);
                }
                formulaVo.setParsed(true);
                formulaVo.setParseInfos(parseInfos);
            }else {
                for (Map<String, String> parseInfo : formulaVo.getParseInfos()) {
                    String value = ParseUtils.getValue(parseInfo);
                    String type = ParseUtils.getType(parseInfo);
                    classFormula(formulaVo.getFormulaKey(), type, value);
                }
            }
        }
    }


    /**
     * 查到的常规计算公式解析处理
     * 处理成解析完的结构
     * @param formulaVo
     */
    public static void parseDetail(FormulaVo formulaVo) {
        if (!StringUtils.isEmpty(formulaVo.getFormula()) && !formulaVo.isParsed()){
            List<Map<String, String>> parseInfos = new ArrayList<>(4);
            List<String> list = ParseUtils.parseformula(formulaVo.getFormula());
            for(String formula : list){
                Map<String, String> map = ParseUtils.parseFormulaZKH(formula);
                parseInfos.add(map);
            }
            formulaVo.setParsed(true);
            formulaVo.setParseInfos(parseInfos);
        }
    }

    /**
     *处理自定义公式结构， 加入公式parse结构
     * @param key
     * @param formulaVo
     */
    public void parseFormulas(String key, FormulaVo formulaVo) {
        if (formulaVo == null) {
            return;
        }
        // The key is set before the empty check, so even a formula with no text gets it.
        formulaVo.setFormulaKey(key);
        if (!StringUtils.isEmpty(formulaVo.getFormula())){

            List<String> list = ParseUtils.parseformula(formulaVo.getFormula());
            List<Map<String, String>> formulaList = new ArrayList<>(1);
            for(String formula : list){
                Map<String, String> map = ParseUtils.parseFormulaZKH(formula);
                formulaList.add(map);
                String value = ParseUtils.getValue(map);
                String type = ParseUtils.getType(map);
                classFormula(key,type,value);
                // Put on each pass, but always with the same key and value, so the result matches
                // a single put.
                formulas.put(key, formulaVo);

            }
            formulaVo.setFormulaParseList(formulaList);
        }

    }

    /**
     *
     * @param type =复制公式 S说明量化表 C常规表 M 名称满足_fs$rd说明量化公式
     * @param value
     */
    private void classFormula(String key, String type, String value){
        switch (type) {
            case "S":
                sformulas.put(value,value);
                break;
            case "C":
                cformulas.put(key,value);
                break;
            case "R":
                rformulas.put(value,value);
                break;
            case "M":
                // M references are keyed by a hash of their text, so identical texts share one
                // entry.
                String md5 = StringUtil.hashFormulaStr(value);
                mformulas.put(md5, value);
                break;
            case "CP":
                cpformulas.put(value,value);
                break;
            case "Q" :
                // Example: if formulas k1 and k2 both reference value v, qformulas holds v ->
                // {k1=k1, k2=k2}.
                Map<String, String> temp = qformulas.get(value);
                if (null == temp){
                    temp = new HashMap<>();
                    qformulas.put(value,temp);
                }
                temp.put(key, key);
                break;
            case "P" :
                pformulas.put(key, value);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the live map; changes made through it affect this instance.
     */
    public Map<String, FormulaVo> getFormulas() {
        return formulas;
    }

    public void setFormulas(Map<String, FormulaVo> formulas) {
        this.formulas = formulas;
    }

    public Map<String, String> getSformulas() {
        return sformulas;
    }

    public Map<String, String> getMformulas() {
        return mformulas;
    }

    public Map<String, String> getCpformulas() {
        return cpformulas;
    }

    public Map<String, String> getCformulas() {
        return cformulas;
    }

    public Map<String, String> getRformulas() {
        return rformulas;
    }

    public Map<String, Map<String, String>> getQformulas() {
        return qformulas;
    }

    public Map<String, String> getPformulas() {
        return pformulas;
    }

    /**
     * Replaces the P map entirely; references classified later go into the new map.
     */
    public void setPformulas(Map<String, String> pformulas) {
        this.pformulas = pformulas;
    }
}
