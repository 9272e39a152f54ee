/*
 * Connects a form plugin to its spreadsheet control: it turns front-end spread events into calls
 * on the control through the client view proxy, and it keeps selection and sheet state in page
 * caches. selectedSpread works out which cell is selected from the template JSON and hands the
 * result either to a SpreadCallBack plugin or to the multidimensional template editor. On the
 * editor path it also caches the rows, columns, cell key and raw post data that the getters and
 * reSelectLastCell read back. executeAction sends askExecute requests on to the control, reshaping
 * sheet, row and column parameters first. Four cell-configuration maps (merge, hide, tip, summary)
 * live in the page cache and are read and written as one config map. The pageCache field must be
 * set through setPageCache before selectedSpread or executeAction run, because several of their
 * steps use it without a null check.
 */
package kd.taxc.tpo.formplugin.multidimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.TemplateConfigMapBusiness;
import kd.taxc.bdtaxr.common.enums.TemplateConfigMapEnum;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.refactor.template.domain.SpreadConstants;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

/**
 * Spread插件事件处理
 *
 */
public class MulDiSpreadDataModel extends SpreadActionAdapter {

    /**
     * Cache key for the serialized post data of the last selection; reSelectLastCell replays it.
     */
    private static final String lastSelect = "lastselect";
    /**
     * Page cache key for the control-state JSON; getCurrentSheetName and cacheSheetName read and
     * write the sheetName stored in its "spreadap" entry.
     */
    private static final String CONTROLSTATES = "controlstates";
    private static final String SHEET_NAME = "sheetName";
    private static Log logger = LogFactory.getLog(MulDiSpreadDataModel.class);
    /**
     * The selColsList, selRowsList and cellParamMap from the last selection are cached under these
     * three keys.
     */
    private static final String selCols = "selCols";
    private static final String selRows = "selRows";
    private static final String selectCellKey = "selCellKey";

    /**
     * Target control key for every invokeControlMethod call; reSelectLastCell also uses it to look
     * up the Spread control.
     */
    private String spreadName;

    private static final String METHOD ="method";

    private static final String INDEX ="index";

    private static final String VISIBLE = "visible";

    /**
     * Holds a sheet name recorded on activeSheetChange until the next selectedSpread copies it
     * into the control states and removes it.
     */
    private static final String CURRENT_SHEET_NAME = "currentSheetName";

    /**
     * Sheet index recorded by activeSheetChange and newTab, read back by getCurrentSheetIndex.
     */
    private static final String CURRENT_SHEET_INDEX = "currentIndex";

    /**
     * Entity number that is checked against BLACKLIST and passed to loadSingle in
     * handleSelectedkey.
     */
    private String entityTemplate;

    /**
     * Injected by the owning plugin; getCurrentSheetName and cacheSheetName guard against null,
     * while selectedSpread reads it directly.
     */
    private IPageCache pageCache;



    // 黑名单实体编号，这个实体不能走多组件模板的逻辑
    private static final List<String> BLACKLIST = Collections.singletonList("tpo_batch_member_preview");

    private static final String CELLMERGE_ENTITY_NAME = "bdtaxr_cellmerge";

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * super(plugin) stores the plugin in the inherited plugin field, which supplies the view,
     * controls and plugin page cache used throughout.
     */
    public MulDiSpreadDataModel(AbstractFormPlugin plugin, String spreadName, String entityTemplate){
        super(plugin);
        this.spreadName = spreadName;
        this.entityTemplate = entityTemplate;
    }

    /**
     *  用于缓存当前选中单元格范围
     *  并补充缓存当前sheet名称
     * @param event SpreadEvent event
     */
    @Override
    public void selectedSpread(SpreadEvent event) {
        // 如果是黑名单实体，则不执行相关的逻辑，直接退出
        if(StringUtil.isNotBlank(this.entityTemplate)
                && BLACKLIST.contains(this.entityTemplate)){
            return;
        }
        logger.info("调用SpreadDataModel.selectedSpread()");
        // A null event ends the call before any cache is touched.
        if(event == null){
            return;
        }
        //切换sheet时记录的sheetName，这里补充写入控件状态缓存
        if(pageCache.get(CURRENT_SHEET_NAME) != null){
            // The pending name is removed after it is written, so a given sheet switch updates the
            // control states only once.
            this.cacheSheetName(pageCache.get(CURRENT_SHEET_NAME));
            pageCache.remove(CURRENT_SHEET_NAME);
        }
        SpreadPostDataInfo postDataInfo = event.getPostData();
        List<Integer> selColsList = postDataInfo.getSelCols();
        List<Integer> selRowsList = postDataInfo.getSelRows();

        //电子表格“选中”事件，增加业务上面的逻辑
        if(plugin instanceof SpreadCallBack){
            // The SpreadCallBack path reads the template JSON from the page cache; null, empty and
            // "{}" all count as no template, so no callback fires.
            String json = getPageCache().get("templatejson");
            if(StringUtils.isNotEmpty(json) && !"{}".equals(json)){
                // A null id is passed, so the callback's map carries a null templateId, plus the
                // raw event under "SpreadEvent".
                Map<String, Object> cellParamMap =  this.resolveCellKey(event, json, null);
                cellParamMap.put("SpreadEvent", event);
                ((SpreadCallBack)plugin).selectedCallBack(cellParamMap);
            }
        }else{
            // 多维取数表扩展
            IDataModel model = plugin.getView().getModel();
            // The editor path takes the template JSON from the model field content_tag and passes
            // the record id as templateId.
            String json = (String) model.getValue("content_tag");
            Object id = model.getValue("id");
            Map<String, Object> cellParamMap =  this.resolveCellKey(event, json, id);
            // These writes go to the plugin's own page cache; getSelCols, getSelRows and
            // getSelectedCellKey read them from there.
            TreeUtils.putCache(plugin.getPageCache(), selCols, selColsList);
            TreeUtils.putCache(plugin.getPageCache(), selRows, selRowsList);
            TreeUtils.putCache(plugin.getPageCache(), selectCellKey, JsonUtil.toJson(cellParamMap));
            // The full post data is stored as JSON so reSelectLastCell can rebuild an equivalent
            // event later.
            TreeUtils.putCache(plugin.getPageCache(), lastSelect, SerializationUtils.toJsonString(event.getPostData()));
            if(plugin instanceof MultiDiTemplateEditPlugin){
                ((MultiDiTemplateEditPlugin) plugin).selectedCallBack(cellParamMap);
            }
        }
    }

    /**
     * Returns the column indices cached by the last selectedSpread, or null if nothing has been
     * selected yet.
     */
    public List<Integer> getSelCols() {
        return TreeUtils.getCache(plugin.getPageCache(), selCols, List.class);
    }

    /**
     * Reads the index that executeAction cached for activeSheetChange or newTab.
     */
    public Integer getCurrentSheetIndex(){
        return TreeUtils.getCache(plugin.getPageCache(), CURRENT_SHEET_INDEX, Integer.class);
    }

    /**
     * Parses the control-state JSON and returns spreadap.sheetName; returns null when pageCache is
     * null, the states are missing or empty, or the spreadap entry is absent or empty.
     */
    public String getCurrentSheetName(){
        if(pageCache != null){
            String controlstates = getPageCache().get(CONTROLSTATES);
            if(StringUtils.isNotEmpty(controlstates)){
                Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(controlstates, Map.class);
                if(map.isEmpty()){
						return null;
				}
                Map<String, Object> spreadmap = map.get("spreadap");
                if(spreadmap == null || spreadmap.isEmpty()){
						return null;
				}
                return (String) spreadmap.get(SHEET_NAME);
            }
        }
        return null;
    }

    /**
     * The value is the whole cellParamMap serialized as JSON (templateId, selectCellKey,
     * selectCellName), not just the key.
     */
    public String getSelectedCellKey(){
        logger.info("调用SpreadDataModel.getSelectedCellKey(),返回:{}", TreeUtils.getCache(plugin.getPageCache(), selectCellKey, String.class));
        return TreeUtils.getCache(plugin.getPageCache(), selectCellKey, String.class);
    }

    /**
     * Rebuilds a SpreadEvent from the cached post data and runs selectedSpread again, which
     * refreshes every selection cache and repeats the callbacks; it does nothing when no selection
     * has been cached.
     */
    public void reSelectLastCell(){
        logger.info("调用SpreadDataModel.reSelectLastCell()");
        // The key is read from this.pageCache, whereas selectedSpread wrote it to
        // plugin.getPageCache().
        String eventJson = TreeUtils.getCache(this.getPageCache(), lastSelect, String.class);
        if(StringUtils.isNotEmpty(eventJson)){
            SpreadPostDataInfo spreadPostDataInfo = SerializationUtils.fromJsonString(eventJson, SpreadPostDataInfo.class);
            Spread spread = (Spread)plugin.getControl(spreadName);
            this.selectedSpread(new SpreadEvent(spread, spreadPostDataInfo));
        }
    }

    /**
     * Sends the cell values carried by an incoming event straight back to the control's
     * "updataValue" method, without changing them.
     */
    public void updateCellValue(SpreadEvent event){
        // 解析事件中的参数
        SpreadPostDataInfo postDataInfo = event.getPostData();
        // 获取cell内容
        List<LinkedHashMap<String,Object>>  list= postDataInfo.getValues();
        // 更新前端
        getClientViewProxy().invokeControlMethod(spreadName,
                "updataValue",
                new Object[]{list});
    }

    public List<Integer> getSelRows() {
        return TreeUtils.getCache(plugin.getPageCache(), selRows, List.class);
    }

    /**
     * Resets the control by sending it a null spread JSON.
     */
    public void init(){
        this.setSpreadJson(null);
    }

    /**
     * 设置cell的样式
     * @param list
     */
    public void setCellStyle(List<Map<String, Object>> list){
        // Like the other wrappers below, this forwards its argument unchanged to the front-end
        // method of the same name.
        this.getClientViewProxy().invokeControlMethod(
                spreadName,
                "setCellStyle",
                new Object[]{list});
    }

    /**
     * 手动更新表格界面值
     */
    public void updataValue(List<Map<String, Object>> list){
        this.getClientViewProxy().invokeControlMethod(
                spreadName,
                "updataValue",
                new Object[]{list});
    }

    /**
     * 设置json
     * @param json
     */
    public void setSpreadJson(String json){
        this.getClientViewProxy().invokeControlMethod(
                spreadName,
                "setSpreadJson",
                new Object[]{json});
    }

    /***
     * 获取json
     */
    public void getSpreadJson(Map<String, String> params){
        // Returns nothing here; the call only sends the request, with params, to the control.
        this.getClientViewProxy().invokeControlMethod(
                spreadName,
                "getSpreadJson",
                new Object[]{params});

    }

    /**
     * 设置spread参数
     * @param params
     */
    public void setSpreadParams(Map<String, Object> params){
        this.getClientViewProxy().invokeControlMethod(
                spreadName,
                "setSpreadParams",
                new Object[]{params});
    }

    /**
     * 为选中的单元格设置公式
     * @param params
     */
    public void setFormula(Map<String, Object> params){
        this.getClientViewProxy().invokeControlMethod(
                spreadName,
                "setFormula",
                new Object[]{params});
    }

    /**
     * 下载excel文件
     * @param params
     */
    public void downloadExcelFile(Map<String, Object> params){
        // The front-end method name differs from this wrapper's name: it is "exportExcelFile".
        this.getClientViewProxy().invokeControlMethod(
                spreadName,
                "exportExcelFile",
                new Object[]{params});
    }


    /**
     * 设置方案自定义公式
     */
    public void setCustomFormulaCell(Map<String,Object> params){
        this.getClientViewProxy().invokeControlMethod(
                spreadName,
                "setCustomFormulaCell",
                new Object[]{params});
    }




    /**
     * The proxy is looked up from the plugin's view on every call instead of being kept in a
     * field.
     */
    private IClientViewProxy getClientViewProxy(){
        return plugin.getView().getService(IClientViewProxy.class);
    }

    /**
     * 前端触发的事件
     * @param event
     */
    @Override
    public void askExecute(SpreadEvent event){
        // Front-end custom events arrive here; an empty invoke-param map is ignored, and the
        // method name is only logged before executeAction does the dispatch.
        logger.info("spread custom event");
        LinkedHashMap<String, Object> map = event.getPostData().getInvokeParams();
        logger.debug("invoke params:" + map);
        if(!map.isEmpty()){
            Object method = map.get(METHOD);
            logger.info("request method:"+method);
            this.executeAction(map);
        }
    }

    /**
     * Dispatches on params["method"]: hideSheet, insertSheet and deleteSheet are renamed through
     * SpreadConstants.getActionMappings, while the other cases send the method name as received.
     */
    private void executeAction(Map<String, Object> params){
        if(!params.isEmpty()){
            Object method = params.get(METHOD);
            // Default request body; only the hideSheet, insertSheet and deleteSheet branches
            // replace or fill it.
            Map<String, Object> objectMap = new HashMap<>(16);
            if(StringUtils.isNotBlank(method)){
                switch (method.toString()){
                    // Sends {index:[i], visible:false}, so the control hides the single sheet at
                    // that index.
                    case "hideSheet":
                        objectMap = this.assembleRequestMap(params);
                        objectMap.put(VISIBLE,false);
                        getClientViewProxy().invokeControlMethod(
                                spreadName,
                                SpreadConstants.getActionMappings().get(method),
                                new Object[]{objectMap});
                        break;
                    // Example: index 2 with a default count of 2 sends sheets
                    // [{index:3,name:"Sheet3"},{index:4,name:"Sheet4"}]. The index is parsed from
                    // its string form, so a non-numeric value throws NumberFormatException.
                    case "insertSheet":
                        List<Map<String,Object>> list = new ArrayList<>(SpreadConstants.getDefaultAddSheetCount());
                        Map<String,Object> itemMap;
                        //按默认数量在当前sheet之后追加sheet
                        for (int i = 1;i <= SpreadConstants.getDefaultAddSheetCount();i++){
                            itemMap = new HashMap<>(16);
                            itemMap.put(INDEX,Integer.parseInt(params.get(INDEX).toString())+i);
                            itemMap.put("name","Sheet" + itemMap.get(INDEX));
                            list.add(itemMap);
                        }
                        objectMap.put("sheets",list);
                        getClientViewProxy().invokeControlMethod(
                                spreadName,
                                SpreadConstants.getActionMappings().get(method),
                                new Object[]{objectMap});
                        break;
                    // Records the new sheet name for the next selectedSpread, then falls through
                    // into newTab because there is no break, so both cases also cache the index
                    // and forward params unchanged.
                    case "activeSheetChange":
                        if (params.get(SHEET_NAME) != null) {
                            pageCache.put(CURRENT_SHEET_NAME, params.get(SHEET_NAME).toString());
                        }
                    case "newTab":
                        if(pageCache != null){
                            // String.valueOf turns a missing index into the text "null".
                            pageCache.put(CURRENT_SHEET_INDEX, String.valueOf(params.get(INDEX)));
                        }
                        getClientViewProxy().invokeControlMethod(spreadName,
                                method.toString(),
                                new Object[]{params});
                        break;
                    // Sends only {index:[i]}; every other request parameter is dropped by
                    // assembleRequestMap.
                    case "deleteSheet":
                        objectMap = this.assembleRequestMap(params);
                        getClientViewProxy().invokeControlMethod(
                                spreadName,
                                SpreadConstants.getActionMappings().get(method),
                                new Object[]{objectMap});
                        break;
                    // The index list in "data" is reversed in place before it is forwarded, for
                    // example [2,3,4] becomes [4,3,2].
                    case "deleteRow":
                    case "deleteCol":
                        params = this.reverseIndexArr(params);
                        getClientViewProxy().invokeControlMethod(spreadName,method.toString(),new Object[]{params});
                        break;
                    // assembleActionRequestMap rewrites params in place, so the same map object is
                    // then sent to the control.
                    case "insertRow":
                    case "insertCol":
                        this.assembleActionRequestMap(params);
                        getClientViewProxy().invokeControlMethod(spreadName,method.toString(),new Object[]{params});
                        break;
                    // Nothing is sent to the control here. getCurrentSheetName is read before
                    // cacheSheetName overwrites it, so the config maps are re-keyed from the old
                    // name to the new one; reversing these steps would lose the old name.
                    case "modifySheetName":
                        // 修改sheet名称，需要更新对应的配置映射（合并单元格、提示、隐藏、汇总）
                        Map<String, Object> configMap = getConfigMap();
                        String sheetName = (String) params.get("name");
                        TemplateConfigMapBusiness.updateConfigMapBySheetNameChange(configMap, getCurrentSheetName(), sheetName);
                        this.cacheSheetName(sheetName);
                        setConfigMap(configMap);
                        break;
                    // Any other method name is passed straight to the control with the original
                    // params.
                    default:
                        getClientViewProxy().invokeControlMethod(spreadName,method.toString(),new Object[]{params});
                }
            }
        }
    }

    /**
     * Expands data {selectIndex, count, dir} into a list of consecutive indices: selectIndex 5
     * with count 3 becomes [5,6,7], and count 0 gives an empty list. dir is copied to the top
     * level only when non-empty, and a data value that is not a Map leaves params unchanged.
     */
    private void assembleActionRequestMap(Map<String, Object> params) {
        Object data = params.get("data");
        if(data instanceof Map){
            Map<String, Object> map = (Map<String, Object>) data;
            // The int casts need both values to be present as Integer.
            int selectIndex = (int) map.get("selectIndex");
            int count = (int) map.get("count");
            String dir = (String) map.get("dir");
            List<Integer> list = Lists.newArrayListWithExpectedSize(count);
            for (int i = 0; i < count; i++) {
                list.add(selectIndex++);
            }
            params.put("data",list);
            if (StringUtils.isNotEmpty(dir)) {
                params.put("dir", dir);
            }
        }
    }

    /**
     * Writes the sheet name into controlstates.spreadap and creates spreadap if it is missing;
     * nothing is written when pageCache is null, the states are empty, or the parsed map is empty.
     */
    private void cacheSheetName(String sheetName) {
        // 设置当前sheet名称，缓存到pageCache
        if(pageCache != null){
            String controlstates = getPageCache().get(CONTROLSTATES);
            if(StringUtils.isNotEmpty(controlstates)){
                Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(controlstates, Map.class);
                if(map.isEmpty()){
                    return;
                }
                Map<String, Object> spreadmap = map.get("spreadap");
                if (spreadmap == null) {
                    spreadmap = new HashMap<>(10);
                    map.put("spreadap", spreadmap);
                }
                spreadmap.put(SHEET_NAME, sheetName);
                pageCache.put(CONTROLSTATES, SerializationUtils.toJsonString(map));
                // saveChanges persists the updated states immediately rather than waiting for the
                // request to end.
                pageCache.saveChanges();
            }
        }
    }

    /**
     * Mutates and returns the same map; the list is only reversed, not sorted.
     */
    private Map<String,Object> reverseIndexArr(Map<String, Object> params){
        //对索引arr进行倒序排序
        if(params.containsKey("data")){
            List<Integer> indexs = (List<Integer>) params.get("data");
            if(indexs != null){
                Collections.reverse(indexs);
            }
        }
        return params;
    }

    /**
     * @descriptor 装配请求参数
     * @return
     */
    private Map<String,Object> assembleRequestMap(Map<String, Object> params){
        // The cast requires the index to be an Integer or null; the request carries it as a
        // one-element list.
        Integer index = (Integer)params.get(INDEX);
        List<Integer> indexList = new ArrayList<>();
        indexList.add(index);
        // 传递参数对应前端修改
        Map<String,Object> requestMap= new HashMap<>(4);
        requestMap.put(INDEX,indexList);
        return requestMap;
    }

    /**
     * 解析电子表格选中的单元格，返回单元格的key
     * @param event
     * @return
     */
    public Map<String, Object> resolveCellKey(SpreadEvent event, String json, Object id) {
        logger.info("调用SpreadDataModel.resolveCellKey");
        Map<String, Object> paramMap = new HashMap<>(16);
        SpreadPostDataInfo postDataInfo = event.getPostData();
        Spread spread = (Spread) event.getSource();
        ClientViewProxy viewProxy = (ClientViewProxy)spread.getView().getService(IClientViewProxy.class);
        Map<String, Object> spreadmap = (Map<String, Object>) viewProxy.getViewState("spreadap");
        List<Integer> selColsList = postDataInfo.getSelCols();
        List<Integer> selRowsList = postDataInfo.getSelRows();
        if(spreadmap == null || spreadmap.isEmpty()){
                return paramMap;
        }
        if(null == spreadmap.get(SHEET_NAME) || !StringUtil.isNotBlank(json)){
                return paramMap;
        }
        String sheetName = spreadmap.get(SHEET_NAME).toString();
        Object templateId = id;
        String jsonString = json;
        // Sheets are filtered by the current sheet name, and only the first match is searched.
        List<Sheet> sheets = SpreadUtils.getSheets(jsonString, sheetName);
        List<List<Cell>> rowList;
        List<Cell> columncellList = new ArrayList<>();
        if(!sheets.isEmpty()){
            rowList = sheets.get(0).getRowList();
            // Picks the row list whose position equals the first selected row; if that row is
            // beyond the list, no cells are searched and the key stays null.
            for (int i = 0; i < rowList.size(); i++) {
                if(i == selRowsList.get(0)){
                    columncellList = rowList.get(i);
                    break;
                }
            }
        }

        String text = null;
        String textName = null;
        for (Cell cell : columncellList) {
            // Only the top-left cell of the selection (first row and first column) is matched.
            if(!(selRowsList.get(0).equals(cell.getRow()) && selColsList.get(0).equals(cell.getCol()))){
                continue;
            }
            text = cell.getText();
            // Strips placeholder markers: "${A1}" becomes "A1" and "${rate%}" becomes "rate".
            // Every "}" and "%" is removed, not just trailing ones, and text without "${" is
            // returned as it is.
            if(StringUtils.isNotEmpty(text) && text.startsWith("${")){
                text = text.replace("${", "").replace("}", "");
                if(text.endsWith("%")){
                    text = text.replace("%", "");
                }
            }
            break;
        }
        // All three keys are put even when no cell matched, so callers receive templateId with a
        // null selectCellKey.
        paramMap.put("templateId", templateId);
        paramMap.put("selectCellKey", text);
        paramMap.put("selectCellName", textName);
        return paramMap;
    }


    /**
     * 解析电子表格选中的单元格，返回单元格的key和name
     * @param cacheAll
     * @return
     */
    private void handleSelectedkey(Map<String, String> cacheAll,SpreadPostDataInfo postDataInfo,String sheetName, Map<String, Object> paramMap) {
        List<Integer> selColsList = postDataInfo.getSelCols();
        List<Integer> selRowsList = postDataInfo.getSelRows();
        String templateIdStr = StringUtils.isEmpty(cacheAll.get("MUTEX_OBJ_ID")) ? cacheAll.get("HMUTEX_OBJ_ID") : cacheAll.get("MUTEX_OBJ_ID");
        if(!CollectionUtils.isEmpty(cacheAll) && StringUtils.isNotEmpty(templateIdStr)){
            // A non-numeric id string throws NumberFormatException here.
            Long templateId = Long.parseLong(templateIdStr);
            logger.info("调用SpreadDataModel.handleSelectedkey，templateId={}", templateId);
            //获取模板内容数据
            DynamicObject templateObject = BusinessDataServiceHelper.loadSingle(templateId, entityTemplate);
            DynamicObjectCollection entryentity = templateObject.getDynamicObjectCollection("entryentity");
            // Keyed by report item number; if two entries share a number, the later name wins.
            Map<String,String> tempColsMap = new HashMap<>(entryentity.size());
            String name;
            String number;
            for (DynamicObject dynamicObject : entryentity) {
                DynamicObject cell = (DynamicObject) dynamicObject.get("reportitem");
                if (cell != null) {
                    name = cell.getString("name");
                    number = cell.getString("number");
                    tempColsMap.put(number,name);
                }
            }
            if(templateObject == null || StringUtils.isEmpty(templateObject.getString("content_tag"))){
                return;
            }
            String jsonString = templateObject.getString("content_tag");
            // Sheets are read with a null name filter, so the first sheet in the template JSON is
            // searched whatever sheetName holds.
            List<Sheet> sheets = SpreadUtils.getSheets(jsonString, null);
            List<List<Cell>> rowList;
            List<Cell> columncellList = new ArrayList<>();
            if(!sheets.isEmpty()){
                rowList = sheets.get(0).getRowList();
                for (int i = 0; i < rowList.size(); i++) {
                    if(i == selRowsList.get(0)){
                        columncellList = rowList.get(i);
                        break;
                    }
                }
            }
            String text = null;
            for (Cell cell : columncellList) {
                if(!(selRowsList.get(0).equals(cell.getRow()) && selColsList.get(0).equals(cell.getCol()))){
                    continue;
                }
                text = cell.getText();
                if(StringUtils.isNotEmpty(text) && text.startsWith("${")){
                    text = text.replace("${", "").replace("}", "");
                    if(text.endsWith("%")){
                        text = text.replace("%", "");
                    }
                }
                break;
            }
            // The name is null when no key was found or the key has no report item in the
            // template.
            String textName = tempColsMap.get(text);
            paramMap.put("templateId", templateId);
            paramMap.put("selectCellKey", text);
            paramMap.put("selectCellName", textName);
        }
    }

    /**
     * 获取当前选中的范围
     * @return
     */
    public String getSelectCellRegion() {
        List<Integer> selRows = this.getSelRows();
        List<Integer> selCols = this.getSelCols();
        String sheetName = this.getCurrentSheetName();
        if(selCols == null || selCols.isEmpty() || selRows == null || selRows.isEmpty() || sheetName == null){
            return "";
        }
        String startCell = SpreadUtils.convertRowColToExcelCoordinate(selRows.get(0), selCols.get(0));
        String endCell = SpreadUtils.convertRowColToExcelCoordinate(selRows.get(selRows.size()-1), selCols.get(selCols.size()-1));
        StringBuilder cellRegion = new StringBuilder();
        cellRegion.append(sheetName);
        cellRegion.append("!");
        cellRegion.append(startCell).append(":").append(endCell);
        return cellRegion.toString();
    }

    /**
     * Returns a new empty map when nothing is cached; that map is not stored, so changes to it are
     * lost unless setCellTipsMap is called. The merge, hide and summary accessors below work the
     * same way under their own keys.
     */
    public Map<String, Object> getCellTipsMap() {
        Map<String, Object> cellMergeMap = TreeUtils.getCache(this.getPageCache(), "bdtaxr_celltip", Map.class);
        return cellMergeMap != null ? cellMergeMap : new HashMap<>(10);
    }

    public void setCellTipsMap(Map<String, Object> cellTipsMap) {
        TreeUtils.putCache(this.getPageCache(), "bdtaxr_celltip", cellTipsMap);
    }

    public Map<String, Object> getCellMergeMap() {
        Map<String, Object> cellMergeMap = TreeUtils.getCache(this.getPageCache(), "bdtaxr_cellmerge", Map.class);
        return cellMergeMap != null ? cellMergeMap : new HashMap<>(10);
    }

    public void setCellMergeMap(Map<String, Object> cellMergeMap) {
        TreeUtils.putCache(this.getPageCache(), "bdtaxr_cellmerge", cellMergeMap);
    }

    public Map<String, Object> getCellHideMap() {
        Map<String, Object> cellMergeMap = TreeUtils.getCache(this.getPageCache(), "bdtaxr_cellhide", Map.class);
        return cellMergeMap != null ? cellMergeMap : new HashMap<>(10);
    }

    public void setCellHideMap(Map<String, Object> cellMergeMap) {
        TreeUtils.putCache(this.getPageCache(), "bdtaxr_cellhide", cellMergeMap);
    }

    public Map<String, Object> getCellSummaryMap(){
        // The cache key is spelled "bdtaxr_cellsumary", and any other reader must use that exact
        // spelling.
        Map<String, Object> cellMergeMap = TreeUtils.getCache(this.getPageCache(), "bdtaxr_cellsumary", Map.class);
        return cellMergeMap != null ? cellMergeMap : new HashMap<>(10);
    }

    public void setCellSummaryMap(Map<String, Object> cellMergeMap){
        TreeUtils.putCache(this.getPageCache(), "bdtaxr_cellsumary", cellMergeMap);
    }

    /**
     * 根据json里的单元格配置更新当前缓存的映射
     * @param json
     */
    public void setConfigMapByJson(String json) {
        Map<String, Object> result = TemplateConfigMapBusiness.getConfigMapByJson(json, getConfigMap());
        if(EmptyCheckUtils.isNotEmpty(result)){
            this.setCellMergeMap((Map<String, Object>)result.get(TemplateConfigMapEnum.CELLMERGE.getType()));
            this.setCellHideMap((Map<String, Object>)result.get(TemplateConfigMapEnum.CELLHIDE.getType()));
            this.setCellTipsMap((Map<String, Object>)result.get(TemplateConfigMapEnum.CELLTIP.getType()));
            this.setCellSummaryMap((Map<String, Object>)result.get(TemplateConfigMapEnum.CELLSUMMARY.getType()));
        }
    }

    /**
     * 获取配置映射：合并单元格、提示、隐藏、汇总
     * @return
     */
    public Map<String, Object> getConfigMap() {
        // Each entry is non-null because the getters fall back to empty maps.
        Map<String, Object> configMap = new HashMap<>(10);
        configMap.put(TemplateConfigMapEnum.CELLMERGE.getType(), getCellMergeMap());
        configMap.put(TemplateConfigMapEnum.CELLHIDE.getType(), getCellHideMap());
        configMap.put(TemplateConfigMapEnum.CELLTIP.getType(), getCellTipsMap());
        configMap.put(TemplateConfigMapEnum.CELLSUMMARY.getType(), getCellSummaryMap());
        return configMap;
    }

    /**
     * 更新配置映射：合并单元格、提示、隐藏、汇总
     * @param configMap
     */
    public void setConfigMap(Map<String, Object> configMap) {
        // Empty or missing entries are skipped, so this method can replace a cached map but can
        // never clear it.
        if(EmptyCheckUtils.isEmpty(configMap)){
            return;
        }
        Map<String, Object> cellMergeMap = (Map<String, Object>)configMap.get(TemplateConfigMapEnum.CELLMERGE.getType());
        if (EmptyCheckUtils.isNotEmpty(cellMergeMap)) {
            setCellMergeMap(cellMergeMap);
        }
        Map<String, Object> cellHideMap = (Map<String, Object>)configMap.get(TemplateConfigMapEnum.CELLHIDE.getType());
        if (EmptyCheckUtils.isNotEmpty(cellHideMap)) {
            setCellHideMap(cellHideMap);
        }
        Map<String, Object> cellTipMap = (Map<String, Object>)configMap.get(TemplateConfigMapEnum.CELLTIP.getType());
        if (EmptyCheckUtils.isNotEmpty(cellTipMap)) {
            setCellTipsMap(cellTipMap);
        }
        Map<String, Object> cellSummaryMap = (Map<String, Object>)configMap.get(TemplateConfigMapEnum.CELLSUMMARY.getType());
        if (EmptyCheckUtils.isNotEmpty(cellSummaryMap)) {
            setCellSummaryMap(cellSummaryMap);
        }
    }

    /**
     * 判断选择指标取数范围表单是否在打开
     * @return
     */
    public boolean isOpenSelectCellRangeForm(String parentEntityName) {
        // The page id of the range-selection form is cached under a key that includes the parent
        // entity name; the form counts as open when the view can still resolve that id.
        String pageKey = "bdtaxr_selectcellrange_" + parentEntityName;
        String pageId = this.getPageCache().get(pageKey);
        IFormView view = plugin.getView().getView(pageId);
        if(view != null) {
            return true;
        }
        return false;
    }

    /**
     * 为当前激活 sheet 注入一个单元格选区。
     *
     * <p>按 activeSheetIndex 在 json.sheets 中定位 sheet，找不到则取首个，
     * 并写入以 row/col 为起点的单格选区。</p>
     *
     * @param jsonStr spread json
     * @param row     选区行索引
     * @param col     选区列索引
     * @return 注入选区后的 json；若入参为空、没有 sheet 或解析出错，则返回原始 json
     */
    public String injectSelectionsToJson(String jsonStr, int row, int col) {
        if (StringUtils.isEmpty(jsonStr)) {
            return jsonStr;
        }
        try {
            Map<String, Object> obj = (Map<String, Object>) SerializationUtils.fromJsonString(jsonStr, Map.class);
            Map<String, Object> sheets = (Map<String, Object>) obj.get("sheets");
            if (sheets == null || sheets.isEmpty()) {
                return jsonStr;
            }

            // 定位目标 sheet：优先按 activeSheetIndex，找不到则取首个
            Map<String, Object> targetSheet = null;
            Object idxVal = obj.get("activeSheetIndex");
            // A missing or non-numeric activeSheetIndex is treated as 0.
            int activeIdx = idxVal instanceof Number ? ((Number) idxVal).intValue() : 0;
            int i = 0;
            // sheets is an object keyed by sheet name, so the position is counted in the parsed
            // map's iteration order; activeIdx 1 picks the second entry.
            for (Map.Entry<String, Object> e : sheets.entrySet()) {
                if (i == activeIdx) {
                    targetSheet = (Map<String, Object>) e.getValue();
                    break;
                }
                i++;
            }
            // An index past the last sheet falls back to the first entry.
            if (targetSheet == null) {
                targetSheet = (Map<String, Object>) sheets.values().iterator().next();
            }

            // 注入单元格选区（单格）
            Map<String, Object> selection = new HashMap<>(4);
            selection.put("row", row);
            selection.put("rowCount", 1);
            selection.put("col", col);
            selection.put("colCount", 1);

            // The selections are written as an array-like object: key "0" holds the range and
            // "length" is 1.
            Map<String, Object> selections = new HashMap<>(4);
            selections.put("0", selection);
            selections.put("length", 1);

            // Any selections the sheet already had are replaced.
            targetSheet.put("selections", selections);

            return SerializationUtils.toJsonString(obj);
        } catch (Exception e) {
            logger.warn("injectSelectionsToJson failed, return original json. error: " + e.getMessage());
            return jsonStr;
        }
    }

}
