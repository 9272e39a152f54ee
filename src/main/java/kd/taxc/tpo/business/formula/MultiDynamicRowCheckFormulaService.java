/*
 * Expands check formulas against dynamic row models, so that formulas tied to a dynamic row region
 * are dropped when the region has no rows and are otherwise regenerated once per real row.
 * generateDynCheckFormula is the entry point. It has parseCheckFormula split the caller's map into
 * sum, seq, copy and plugin buckets, runs sumFormula, getCustomFormulas, seqFormula and
 * copyFormula on them, and merges their output back into that same map, which it mutates in place.
 * Per-row keys come from getNewKey, which puts the concrete row index, counted from the model's
 * startRow, into a "#"-separated key.
 */
package kd.taxc.tpo.business.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.formula.FormulaUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class MultiDynamicRowCheckFormulaService {
    private static Log logger = LogFactory.getLog(MultiDynamicRowCheckFormulaService.class);

    /**
     * 动态生成复杂公式（sum、seq、copy等）
     */
    public Map<String, List<FormulaVo>> generateDynCheckFormula(Map<String, List<FormulaVo>> formulas,
                                                                List<DynamicRowModel> dynList) {
        long time = System.currentTimeMillis();
        if (dynList != null && dynList.size() > 0) {
            // parseCheckFormula also deletes from formulas every key that lies under a region with
            // no rows, so the caller's map is already changed before any bucket is processed.
            Map<String, Map<String, List<FormulaVo>>> formulaMap = parseCheckFormula(formulas, dynList);
            // 获取sum公式
            Map<String, List<FormulaVo>> sum = sumFormula(formulaMap.get("sum"), dynList);
            // putAll replaces the whole list under each sum key with the list built by sumFormula,
            // which holds only that key's sum formulas.
            formulas.putAll(sum);
            //自定义公式获取
            Map<String, List<FormulaVo>> customFormula = formulaMap.get("dynRowCustomFormula");
            //获取动态行自定义公式
            Map<String, List<FormulaVo>> dynRowCustomFormulas = getCustomFormulas(customFormula, null, dynList);
            // The plugin placeholder keys are removed because plugins return their own keys, so a
            // placeholder key stays only if a plugin returns it again.
            if (formulas != null && customFormula != null) {
                for (String key :
                        customFormula.keySet()) {
                    formulas.remove(key);
                }
            }
            formulas.putAll(dynRowCustomFormulas);
            // 获取seq公式
            Map<String, List<FormulaVo>> seqMap = seqFormula(formulaMap.get("seq"), dynList);
            // The expanded per-row keys are added next to the template keys, which stay in the map
            // unless their region is empty.
            formulas.putAll(seqMap);
            // 获取复制公式
            Map<String, List<FormulaVo>> copyMap = copyFormula(formulaMap.get("copy"), dynList);
            formulas.putAll(copyMap);
        }
        //没有数据的公式，处理一下
        if (dynList != null && formulas != null) {
            //无数据的动态行
            Map<String, List<DynamicRowModel>> nulldynlisMap = dynList.stream().filter(a -> EmptyCheckUtils.isEmpty(a.getRowList())).collect(Collectors.groupingBy(a -> a.getDynRowNo()));
            //无数据的动态公式key
            List<String> list = formulas.keySet().stream().filter(a -> a.contains("#") && nulldynlisMap.containsKey(a.substring(0, a.lastIndexOf("#")))).collect(Collectors.toList());
            // Keys are collected first and removed afterwards, because removing while streaming
            // the key set would fail with a concurrent modification.
            list.forEach(a -> {
                List<FormulaVo> formulaVos = formulas.remove(a);
            });
        }
        // When dynList is null the expansion above is skipped, and a null map is returned as it
        // came in.
        if (formulas == null || formulas.isEmpty()) {
            return formulas;
        }
        Map<String, List<FormulaVo>> normalFormulas = new HashMap<>(formulas.size());
        Map<String, List<FormulaVo>> customFormulas = new HashMap<>(16);
        for (Map.Entry<String, List<FormulaVo>> entry : formulas.entrySet()) {
            String key = entry.getKey();
            List<FormulaVo> formulaVos = entry.getValue();
            for (FormulaVo formulaVo : formulaVos) {
                // Entries with a blank key, a null formula or the plugin marker all go to the
                // custom bucket.
                if (StringUtil.isNotBlank(key) && formulaVo.getFormula() != null && !formulaVo.getFormula().trim().startsWith("{[DynRowCustomFormula]")) {
                    normalFormulas.computeIfAbsent(key, k -> new ArrayList<>(1)).add(formulaVo);
                } else {
                    customFormulas.computeIfAbsent(key, k -> new ArrayList<>(1)).add(formulaVo);
                }
            }
        }
        // This covers plugin entries when dynList was empty and the first block was skipped, and
        // plugin output that again carries the marker; only the plugins' results go into the
        // returned map, never the marker entries themselves.
        if (!customFormulas.isEmpty()) {
            Map<String, List<FormulaVo>> dynRowCustomFormulas = getCustomFormulas(customFormulas, null, dynList);
            normalFormulas.putAll(dynRowCustomFormulas);
        }

        logger.info("动态生成公式时间:" + (System.currentTimeMillis() - time));
        // A new map is returned, while the caller's map also keeps the changes made above.
        return normalFormulas;
    }

    /**
     * 公式解析分类
     */
    private Map<String, Map<String, List<FormulaVo>>> parseCheckFormula(Map<String, List<FormulaVo>> formulas, List<DynamicRowModel> dynList) {
        // The bucket names "sum", "seq", "copy" and "dynRowCustomFormula" are read back by
        // generateDynCheckFormula as exact strings, and each bucket is always present, even when
        // it is empty.
        Map<String, Map<String, List<FormulaVo>>> result = new HashMap<>();
        // sum
        Map<String, List<FormulaVo>> sumFormulas = new HashMap<>();
        // 序号
        Map<String, List<FormulaVo>> seqFormulas = new HashMap<>();
        // 本表复制
        Map<String, List<FormulaVo>> copyFormulas = new HashMap<>();
        //动态行自定义
        Map<String, List<FormulaVo>> dynRowCustomFormulas = new HashMap<>();

        // 移除无数据动态行的公式
        Iterator<Entry<String, List<FormulaVo>>> it = formulas.entrySet().iterator();
        // Keys are deleted after the loop to avoid changing the map while iterating it; a key may
        // be listed once per formula, and removing it twice does no harm.
        List<String> formulaList = new ArrayList<>();
        while (it.hasNext()) {
            Entry<String, List<FormulaVo>> entry = it.next();
            String key = entry.getKey();
            List<FormulaVo> formulaVos = entry.getValue();
            for (FormulaVo formulaVo : formulaVos) {
                try {
                    // Plugin formulas are exempt, so they survive even when their region has no
                    // rows.
                    if (StringUtil.isNotBlank(key) && formulaVo.getFormula() != null && !formulaVo.getFormula().trim().startsWith("{[DynRowCustomFormula]")) {
                        if (isDelKey(dynList, key)) {
                            formulaList.add(key);
                        }
                    }
                } catch (Exception e) {
                    // The catch only logs the offending formula and rethrows, so the caller still
                    // sees the failure.
                    logger.error("公式存在异常数据{}", formulaVo == null ? null : formulaVo.toString());
                    throw e;
                }
            }

        }
        for (String key : formulaList) {
            formulas.remove(key);
        }
        // 分类自动生成公式
        Iterator<Entry<String, List<FormulaVo>>> its = formulas.entrySet().iterator();
        while (its.hasNext()) {
            Entry<String, List<FormulaVo>> entry = its.next();
            String key = entry.getKey();
            List<FormulaVo> formulaVos = entry.getValue();
            for (FormulaVo formulaVo : formulaVos) {
                String formula = formulaVo.getFormula();
                if (StringUtil.isNotBlank(key) && formula != null) {
                    // Each formula goes to the first bucket it matches, in the order sum, seq,
                    // plugin, copy. The sum test runs on blank-stripped text, and a formula whose
                    // key matches no dynamic row stays in the map untouched, in no bucket.
                    if (FormulaUtils.isSumFormula(StringUtil.formatStringNoBlank(formula))) {
                        sumFormulas.computeIfAbsent(key, k -> new ArrayList<>(1)).add(formulaVo);
                    } else if (formula.trim().startsWith("seq")) {// sequence
                        seqFormulas.computeIfAbsent(key, k -> new ArrayList<>(1)).add(formulaVo);
                    } else if (formula.trim().startsWith("{[DynRowCustomFormula]")) {
                        dynRowCustomFormulas.computeIfAbsent(key, k -> new ArrayList<>(1)).add(formulaVo);
                    } else if (DynamicRowService.matchDyn(dynList, key) != null) {
                        copyFormulas.computeIfAbsent(key, k -> new ArrayList<>(1)).add(formulaVo);
                    }
                }
            }
        }
        result.put("sum", sumFormulas);
        result.put("seq", seqFormulas);
        result.put("copy", copyFormulas);
        result.put("dynRowCustomFormula", dynRowCustomFormulas);
        return result;
    }

    /**
     * 复制公式
     *
     * @param formulas 原公式
     * @param dynList  动态行模型
     */
    public static Map<String, List<FormulaVo>> copyFormula(Map<String, List<FormulaVo>> formulas, List<DynamicRowModel> dynList) {
        Map<String, List<FormulaVo>> result = new HashMap<>();
        if (formulas == null || CollectionUtils.isEmpty(dynList)) {
            return result;
        }
        // If two models share a dynRowNo, the first one is kept.
        Map<String, DynamicRowModel> dynamicRowModelMap = dynList.stream().collect(Collectors.toMap(DynamicRowModel::getDynRowNo, v -> v, (v1, v2) -> v1));
        formulas.values().stream().flatMap(r -> r.stream()).forEach(v -> {
            String formula = v.getFormula();
            String formulaKey = v.getFormulaKey();
            // The region is found from the FormulaVo's own formulaKey, not from the map key it was
            // stored under.
            DynamicRowModel dynamicRowModel = DynamicRowService.matchDyn(dynamicRowModelMap, formulaKey);
            if (dynamicRowModel == null) {
                return;
            }
            // This yields one copy per row of the matched region, keyed by that row's new key.
            Map<String, FormulaVo> map = copyFormula(dynamicRowModel, v, dynamicRowModelMap);
            logger.info("动态行复制公式，原公式为：" + formula + "，复制后的公式为：" + map.toString());
            for (Map.Entry<String, FormulaVo> entry : map.entrySet()) {
                List<FormulaVo> formulaVos = result.computeIfAbsent(entry.getKey(), k -> new ArrayList<>(1));
                formulaVos.add(entry.getValue());
            }
        });
        return result;
    }

    /**
     * Returns an empty map when the formula or its key is blank or the region has no rows.
     */
    private static Map<String, FormulaVo> copyFormula(DynamicRowModel rowModel, FormulaVo srcFormulaVo, Map<String, DynamicRowModel> dynamicRowModelMap) {
        List<Map<String, String>> rowList = rowModel.getRowList();
        Map<String, FormulaVo> result = new HashMap<>(CollectionUtils.isEmpty(rowList) ? 0 : rowList.size());
        String formula = srcFormulaVo.getFormula();
        String formulaKey = srcFormulaVo.getFormulaKey();
        if (StringUtil.isBlank(formula) || StringUtil.isBlank(formulaKey)) {
            return result;
        }
        if (CollectionUtils.isEmpty(rowList)) {
            return result;
        }
        // Each bracketed expression is parsed once here, and formulaExpMap reuses that result for
        // every row.
        List<String> formulaExp = ParseUtils.parseformula(formula);
        Map<String, Map<String, String>> formulaExpMap = new HashMap<>(16);
        for (String formulaStr : formulaExp) {
            Map<String, String> map = ParseUtils.parseFormulaZKH(formulaStr);
            formulaExpMap.put(formulaStr, map);
        }
        // Row indexes start at startRow; for example, startRow 3 with two rows gives indexes 3 and
        // 4.
        long startRow = rowModel.getStartRow();
        for (int i = 0; i < rowList.size(); i++) {
            String newKey = getNewKey(formulaKey, i + startRow);
            // This first object, with an empty formula, is only passed through to
            // handleCopyFormula; the stored object is built again with the rewritten text.
            FormulaVo formulaVo = bulidFormulaVo(newKey, "", srcFormulaVo);
            String formulaTemp = handleCopyFormula(formulaVo, formula, formulaExp, formulaExpMap, formulaKey, rowModel, i + startRow, dynamicRowModelMap);
            result.put(newKey, bulidFormulaVo(newKey, formulaTemp, srcFormulaVo));
        }
        return result;
    }

    /**
     * copy公式处理
     */
    private static String handleCopyFormula(FormulaVo formulaVo, String formula, List<String> formulaExp,
                                            Map<String, Map<String, String>> formulaExpMap, String formulaKey,
                                            DynamicRowModel rowModel, long rowIndex, Map<String, DynamicRowModel> dynamicRowModelMap) {
        // Parsing again must give the same strings as formulaExp, because they are used as lookup
        // keys in formulaExpMap.
        List<String> list = ParseUtils.parseformula(formula);
        String formulaTemp = formula;
        String tableName = rowModel.getDynRowNo().split("#")[0];
        for (String formulaStr : list) {
            Map<String, String> map = formulaExpMap.get(formulaStr);
            String key = ParseUtils.getValue(map);
            String type = ParseUtils.getType(map);
            // 如果引用的是动态行，则按当前行号替换引用
            if ("Q".equals(type) && DynamicRowService.matchDyn(dynamicRowModelMap, key) != null) {
                // Only Q references that point into a dynamic region are renumbered; for example,
                // Q[T#1#A] at row 5 becomes Q[T#5#A]. replaceAll treats the pattern as a regex,
                // which is why the brackets are escaped.
                formulaTemp = formulaTemp.replaceAll("Q\\[" + key + "\\]", "Q\\[" + getNewKey(key, rowIndex) + "\\]");
            }
            // Every P reference whose key contains "#" is renumbered, whether or not it matches a
            // region, and middle parts collapse into the index: "a#b#c#d" at row 5 becomes
            // "a#5#d".
            if ("P".equals(type) && key.contains("#")) {
                String[] ary = key.split("#");
                String newKey = getJoinKey("#", ary[0], rowIndex, ary[ary.length - 1]);
                formulaTemp = formulaTemp.replace("P[" + key + "]", "P[" + newKey + "]");
            }
        }
        return formulaTemp;
    }

    /**
     * 序号公式
     */
    public static Map<String, List<FormulaVo>> seqFormula(Map<String, List<FormulaVo>> formulas,
                                                          List<DynamicRowModel> dynList) {
        Map<String, List<FormulaVo>> result = new HashMap<>();
        if (formulas == null || CollectionUtils.isEmpty(dynList)) {
            return result;
        }
        // seqNo, groupNo and seq carry over from one model and formula to the next.
        long seqNo = 1;
        String groupNo = "";
        String seq = "";
        for (DynamicRowModel rowModel : dynList) {
            List<FormulaVo> formulaList = findSeqFormulaVo(rowModel.getDynRowNo(), formulas);
            if (null == formulaList || formulaList.size() == 0) {
                continue;
            }
            for (FormulaVo formulaVo : formulaList) {
                String formula = formulaVo.getFormula();
                String formulaKey = formulaVo.getFormulaKey();
                if (StringUtil.isBlank(groupNo) || !groupNo.equals(rowModel.getGroupNo())) {
                    // 如果两个行模型分组不同，则序号重置
                    seqNo = 1;
                }
                groupNo = rowModel.getGroupNo();
                List<Map<String, String>> rowList = rowModel.getRowList();
                // groupNo has already been updated when an empty region is skipped here.
                if (CollectionUtils.isEmpty(rowList)) {
                    continue;
                }
                long startRow = rowModel.getStartRow();
                // The argument is taken only from text shaped exactly like "seq(...)"; any other
                // text keeps the seq value left by the previous formula.
                if (formula.substring(0, 4).equalsIgnoreCase("seq(") && formula.substring(formula.length() - 1).equalsIgnoreCase(")")) {
                    seq = formula.replace("seq(", "");
                    seq = seq.replace(")", "");
                }
                // The start number comes from the argument: "5" gives 5 and "2.3" gives 3.
                seqNo = getDefaultSeqNo(seq);
                for (int i = 0; i < rowList.size(); i++) {
                    String newKey = getNewKey(formulaKey, i + startRow);
                    // This is the zero-padded form: seqNo 12 takes "00000000".substring(0, 6) as
                    // its prefix, giving C[00000012].
                    if (seq.equals("00000001")) {
                        String zeroPrefix = "00000000".substring(0, 8 - String.valueOf(seqNo).length());
                        formula = "{C[" + zeroPrefix + seqNo + "]}";
                    } else {
                        // A dotted argument keeps its first part as a prefix, so "2.3" numbers
                        // rows C[2.3], C[2.4] and so on; "5" gives C[5], C[6].
                        formula = "{C[" + (seq.contains(".") ? seq.split("\\.")[0] + "." : "") + seqNo + "]}";
                    }
                    // Only the formula type is copied from the source here; content, title and
                    // check type are not.
                    result.computeIfAbsent(newKey, k -> new ArrayList<>(1)).add(bulidFormulaVo(newKey, formula, formulaVo.getFormulaType()));
                    seqNo = seqNo + 1;
                }
            }
        }
        return result;
    }

    /**
     * For "1.a" the dotted parse fails, the whole-string parse then fails too, and 1 is returned.
     * Any text that cannot be parsed also returns 1.
     */
    private static long getDefaultSeqNo(String seq) {
        long seqNo = 1L;
        if (StringUtil.isBlank(seq)) {
            return seqNo;
        }
        if (seq.contains(".")) {
            String[] seqs = seq.split("\\.");
            try {
                return Long.parseLong(seqs[seqs.length - 1]);
            } catch (Exception e) {
                logger.error("序号公式格式不正确：" + e.getMessage());
            }
        }

        if (seq.equals("00000001")) {
            return seqNo;
        }

        try {
            return Long.parseLong(seq);
        } catch (Exception e) {
            logger.error("序号公式格式不正确：" + e.getMessage());
        }

        return seqNo;
    }

    /**
     * Matching is by key prefix up to the next "#" and by "seq" anywhere in the text, so a row
     * number such as "T#1" does not pick up keys of "T#10".
     */
    private static List<FormulaVo> findSeqFormulaVo(String dynRowNo, Map<String, List<FormulaVo>> formulas) {
        // The whole map is scanned once per model, so the cost grows with models times formulas.
        List<FormulaVo> formulaList = new ArrayList<>(1);
        Iterator<Entry<String, List<FormulaVo>>> it = formulas.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, List<FormulaVo>> entry = it.next();
            List<FormulaVo> formulaVos = entry.getValue();
            for (FormulaVo formulaVo : formulaVos) {
                if (formulaVo.getFormulaKey().startsWith(dynRowNo + "#") && formulaVo.getFormula().contains("seq")) {
                    formulaList.add(formulaVo);
                }
            }
        }
        return formulaList;
    }

    /**
     * 生成公式对象
     */
    @Deprecated
    private static FormulaVo bulidFormulaVo(String newKey, String formulaTemp, String formulaType) {
        FormulaVo formulaVo = new FormulaVo();
        formulaVo.setFormulaKey(newKey);
        // A blank type defaults to "1", and the name repeats the formula text.
        formulaVo.setFormulaType(StringUtil.isBlank(formulaType) ? "1" : formulaType);
        formulaVo.setFormula(formulaTemp);
        formulaVo.setFormulaName(formulaTemp);
        return formulaVo;
    }

    /**
     * 生成公式对象
     */
    private static FormulaVo bulidFormulaVo(String newKey, String formulaTemp, FormulaVo formula) {
        // Unlike the other overload, this one also carries content, title and check type over from
        // the source.
        FormulaVo formulaVo = new FormulaVo();
        formulaVo.setFormulaKey(newKey);
        formulaVo.setFormulaType(StringUtil.isBlank(formula.getFormulaType()) ? "1" : formula.getFormulaType());
        formulaVo.setFormula(formulaTemp);
        formulaVo.setFormulaName(formulaTemp);
        formulaVo.setContent(formula.getContent());
        formulaVo.setTitle(formula.getTitle());
        formulaVo.setChecktype(formula.getChecktype());
        return formulaVo;
    }

    /**
     * 动态行sum公式解析
     */
    public static Map<String, List<FormulaVo>> sumFormula(Map<String, List<FormulaVo>> formulas, List<DynamicRowModel> dynList) {
        // The FormulaVo objects passed in are changed in place and put into the result map as the
        // same objects.
        Map<String, List<FormulaVo>> result = new HashMap<>();
        if (formulas == null) {
            return result;
        }
        formulas.values().stream().flatMap(r -> r.stream()).forEach(v -> {
            String key = v.getFormulaKey();
            String sumFormula = StringUtil.formatStringNoBlank(v.getFormula());
            // Each sum sub-expression f is expanded on its own, using the keys it matches.
            List<String> sumFormulas = FormulaUtils.getSumFormula(sumFormula);
            for (String f : sumFormulas) {
                List<String> sumMatchKey = FormulaUtils.getMatchKeyList(f);
                List<String> list = getSumFormulaList(dynList, sumMatchKey, key, f);
                if (!CollectionUtils.isEmpty(list)) {
                    StringBuilder formula = new StringBuilder();
                    // For example, keys T#3#A and T#4#A produce "{Q[T#3#A]}, {Q[T#4#A]}", which is
                    // then wrapped as " sum(...)".
                    for (int i = 0; i < list.size(); i++) {
                        if (i == list.size() - 1) {
                            formula.append("{Q[").append(list.get(i)).append("]}");
                        } else {
                            formula.append("{Q[").append(list.get(i)).append("]}, ");
                        }
                    }
                    // When no rows are found, f is left in the text as written.
                    sumFormula = sumFormula.replace(f, " sum(" + formula + ")");
                }
            }
            v.setFormula(sumFormula);
            // The parsed flag is cleared because the formula text has just been replaced.
            v.setParsed(false);
            result.computeIfAbsent(key, k -> new ArrayList<>(1)).add(v);
        });
        return result;
    }


    /**
     * 获取自定义动态公式
     */
    public static Map<String, List<FormulaVo>> getCustomFormulas(Map<String, List<FormulaVo>> formulas, DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        Map<String, List<FormulaVo>> result = new HashMap<>();
        if (formulas == null) {
            return result;
        }
        formulas.values().stream().flatMap(r -> r.stream()).forEach(v -> {
            String formula = v.getFormula();
            // The class name is what remains after removing the marker and all braces; for
            // example, "{[DynRowCustomFormula]a.B}" gives "a.B".
            String pluginName = formula.replace("[DynRowCustomFormula]", "").replace("{", "").replace("}", "");
            logger.info("公式处理后的自定义插件为：{}", pluginName);
            // resultFlag means "0" when no entries came back, "1" when the plugin returned entries
            // and "2" when loading or calling it threw.
            String resultFlag = "0";
            if (StringUtil.isNotEmpty(pluginName)) {
                try {
                    // The class must be loadable by name and have an accessible no-argument
                    // constructor; classes that are not plugins are skipped silently.
                    Class<?> aClass = Class.forName(pluginName);
                    if (AbstractDynamicCustomFormulaPlugin.class.isAssignableFrom(aClass)) {
                        AbstractDynamicCustomFormulaPlugin plugin = (AbstractDynamicCustomFormulaPlugin) aClass.newInstance();
                        logger.info("自定义公式的自定义插件对象为：{}", plugin);
                        // requestModel is passed straight through, and generateDynCheckFormula
                        // always passes null.
                        Map<String, FormulaVo> value = plugin.queryByDeclareRequestModel(requestModel, dynList);
                        logger.info("自定义公式返回的结果为：{}", value);
                        if (!CollectionUtils.isEmpty(value)) {
                            for (Entry<String, FormulaVo> entry : value.entrySet()) {
                                // Entries that several plugins return under the same key are
                                // merged into one list.
                                result.computeIfAbsent(entry.getKey(), k -> new ArrayList<>(1))
                                        .add(entry.getValue());
                            }
                            resultFlag = "1";
                        }
                    }
                } catch (Exception e) {
                    logger.error("公式：{}获取动态行自定义公式异常：{}", formula, e);
                    resultFlag = "2";
                }
            }
            // A type "2" formula whose plugin returned nothing and did not throw gets "1" as its
            // formula text; this changes the source object, which is not in the result.
            if ("2".equals(v.getFormulaType()) && "0".equals(resultFlag)) {
                v.setFormula("1");
            }
        });
        return result;
    }

    /**
     * Only the first and last "#" parts survive: "T#1#A" at row 5 gives "T#5#A", and a key without
     * "#", such as "A", gives "A#5#A".
     */
    public static String getNewKey(String srcKey, long rowIndex) {
        String[] ary = srcKey.split("#");
        String newKey = getJoinKey("#", ary[0], rowIndex, ary[ary.length - 1]);
        return newKey;
    }

    /**
     * The parts are joined with the separator between them and none at the end, and each part is
     * appended through its string form.
     */
    public static String getJoinKey(String joinStr, Object... split) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            if (i == split.length - 1) {
                stringBuilder.append(split[i]);
            } else {
                stringBuilder.append(split[i]);
                stringBuilder.append(joinStr);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 动态行公式获取取数公式列表
     *
     * @param list           配置的动态行
     * @param sumFormulaList 取数公式matchKey
     * @param formulaKey     原公式的key
     * @param formula        原公式
     */
    public static List<String> getSumFormulaList(List<DynamicRowModel> list, List<String> sumFormulaList, String formulaKey, String formula) {
        List<String> dataResult = new ArrayList<>();
        if (CollectionUtils.isEmpty(list)) {
            return dataResult;
        }
        for (String sumFormula : sumFormulaList) {
            // Each matched region adds one key per row; an unmatched key is logged and skipped, so
            // the returned list may cover only some of the keys.
            DynamicRowModel rowModel = DynamicRowService.matchDyn(list, sumFormula);
            if (rowModel != null) {
                List<Map<String, String>> rowList = rowModel.getRowList();
                if (CollectionUtils.isEmpty(rowList)) {
                    continue;
                }
                long startRow = rowModel.getStartRow();
                for (int i = 0; i < rowList.size(); i++) {
                    String newKey = getNewKey(sumFormula, i + startRow);
                    dataResult.add(newKey);
                }
            } else {
                logger.error("动态行sum公式，配置有误:formulaKey=" + formulaKey + ",formula=" + formula);
            }
        }
        return dataResult;
    }

    /**
     * Returns true when the key lies under any region that has no rows, judged by the prefix
     * dynRowNo + "#".
     */
    public static boolean isDelKey(List<DynamicRowModel> list, String key) {

        for (DynamicRowModel rowModel : list) {
            String dynRowNo = rowModel.getDynRowNo();
            List<Map<String, String>> rowList = rowModel.getRowList();
            if (key.startsWith(dynRowNo + "#") && (CollectionUtils.isEmpty(rowList) || rowList.size() == 0)) {
                return true;
            }
        }
        return false;
    }
}
