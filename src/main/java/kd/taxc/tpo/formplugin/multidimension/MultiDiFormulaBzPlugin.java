/*
 * Backs a dialog for composing fetch, check and style formulas against a report template. It keeps
 * two texts in step: the focused display field ("name" or "prompt") receives readable tokens, and
 * the "formula" field receives the matching ids or numbers. Operator buttons, pick-list dialogs
 * and clicks on spreadsheet cells all end by inserting tokens at the cursor through
 * setFormulaValue, setValue, setValueName or FormulaEditHelper. The page cache holds the shared
 * state: the focused field, the loaded template JSON, a one-shot flag that swallows the first cell
 * selection after a template loads, and the report-item number-to-name map. The toolbar either
 * validates and saves the formula record, or returns its type and id to the parent page and
 * closes.
 */
package kd.taxc.tpo.formplugin.multidimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FireFocusEvent;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.multidimension.MultiDiConstant;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * Gets focus events from the name and prompt fields through InputFocusListener, and spreadsheet
 * cell selections through SpreadCallBack.selectedCallBack.
 */
public class MultiDiFormulaBzPlugin extends AbstractFormPlugin implements InputFocusListener,SpreadCallBack {

	private static final String FORMULATYPE = "formulatype";
	private static final String EDIT = "edit";
	private static final String OPERATE_TYPE = "operateType";
	private static final String REPORTITEM = "reportitem";
	/**
	 * Page-cache key naming the text field that receives inserted tokens; afterCreateNewData sets
	 * it to name, and inputFocus switches it between name and prompt.
	 */
	private static final String FOCUS_KEY = "focusfield";
	/**
	 * Token templates in which the literal text values is replaced by an id or a name, so id 100
	 * gives {R[100]}. R is used for rule sets and batch rules, C for constants, P for data-source
	 * parameters and Q for report items.
	 */
	private static final String R_FORMULA_FORMAT = "{R[values]}";



	private static final String C_FORMULA_FORMAT = "{C[values]}";


	private static final String P_FORMULA_FORMAT = "{P[values]}";
	private static final String Q_FORMULA_FORMAT = "{Q[values]}";
	private static final String BDTAXR_FORMULA_CONSTANT = "bdtaxr_formula_constant";
	private static final String SPREAD_NAME = "spreadap";

	// 运算符插入公式中
	private static final java.util.Map<String, String> operationCharacter = new HashMap<String, String>() {
		{
			// Each key is both a button key on the form and the lookup key used by click and
			// operation; the value is the text inserted at the cursor.
			put("plus", "+");
			put("subtract", "-");
			put("multiple", "*");
			put("divide", "/");
			put("equal", "==");
			put("less", "<");
			put("lessequal", "<=");
			put("leftparentheses", "(");
			put("greater", ">");
			put("greaterequal", ">=");
			put("squarebrackets", "<>");
			put("rightparentheses", ")");
			put("and", "&&");
			put("or", "||");
			// clr clears the fields instead of inserting its value, and constant opens a dialog;
			// operation branches on both values.
			put("clr", "CLR");
			put("constant", "constant");
			put("if", "if(");
			put("comma", ",");
			// click handles these keys before it reaches operation, so they open pick lists rather
			// than insert their own text.
			put("qushu","qushu");
			put("batchruleset","batchruleset");
			put("param","param");
			put("bbxqs","bbxqs");
			put("sum","sum");
			// The seqno button inserts the text seq() as it stands.
			put("seqno","seq()");
			put("bbxqssheet","bbxqssheet");
		}
	};
	private static final String CELLTYPE = "celltype";
	private static final String CHECKTYPE = "checktype";

	/**
	 * Display labels used in the save-failure message. number, datatype, celltype and checktype
	 * have no entry, so saveCheck falls back to DEFAUL_VALUE for them.
	 */
	private static Map<String, String> CHECKMAP = new HashMap<String, String>(4) {{
		put("formula", ResManager.loadKDString("公式", "MultiDiFormulaBzPlugin_3", "taxc-tpo", new Object[0]));
		put("name", ResManager.loadKDString("公式名称", "MultiDiFormulaBzPlugin_4", "taxc-tpo", new Object[0]));
		put("prompt", ResManager.loadKDString("提示语", "MultiDiFormulaBzPlugin_5", "taxc-tpo", new Object[0]));
		put("title", ResManager.loadKDString("标题", "MultiDiFormulaBzPlugin_6", "taxc-tpo", new Object[0]));
	}};
	/**
	 * Fields that saveCheck reads from the model and casts to String before validating.
	 */
	private static ArrayList<String> CHECK_FIELDS = Lists.newArrayList(new String[]{"number", "formula", "name", "prompt", "title", "datatype", "celltype", "checktype"});
	/**
	 * Generic "required item" label returned when a missing field has no CHECKMAP entry.
	 */
	private static final String DEFAUL_VALUE = getDefaultValue();

	private static String getDefaultValue() {
		return ResManager.loadKDString("必填项", "MultiDiFormulaBzPlugin_2", "taxc-tpo", new Object[0]);
	}

	@Override

	public void initialize() {

		// Expects the form to define one button for each key in operationCharacter, because a
		// click listener is attached to the control with that key.
		java.util.Iterator<java.util.Map.Entry<String, String>> iterator = operationCharacter.entrySet().iterator();
		while (iterator.hasNext()) {
			java.util.Map.Entry<String, String> entry = iterator.next();
			String key = entry.getKey().toString().toLowerCase();
			Button btn = this.getControl(key);
			btn.addClickListener(this);
		}

		// Focus on name or prompt updates FOCUS_KEY, which decides where later tokens go.
		TextEdit name = this.getControl("name");
		name.addInputFocusListener(this);

		TextEdit content = this.getControl("prompt");
		content.addInputFocusListener(this);

		// Registers the spreadsheet model as the view's ISpreadAction service; getSpreadDataModel
		// and afterCreateNewData get it back from the view, so this registration has to happen
		// first.
		MulDiSpreadDataModel spreadDataModel = new MulDiSpreadDataModel(this, SPREAD_NAME, "tpo_template");
		spreadDataModel.setPageCache(getPageCache());
		getView().addService(ISpreadAction.class, spreadDataModel);
	}

	private MulDiSpreadDataModel getSpreadDataModel() {
		return (MulDiSpreadDataModel) getView().getService(ISpreadAction.class);
	}

	@Override
	public void registerListener(EventObject e) {
		// Toolbar clicks go to itemClick, which handles bar_save and bar_close.
		this.addItemClickListeners(new String[]{"toolbarap"});

	}

	@Override

	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Starts with name focused, so tokens go to name and formula until the user focuses
		// prompt.
		getPageCache().put(FOCUS_KEY, "name");

		// When a template id is passed, its content_tag JSON is shown in the spreadsheet with cell
		// numbers swapped for report-item names.
		Object primaryKeyValue = customParams.get("templateid");
		getSpreadDataModel().init();
		if (primaryKeyValue != null) {
			DynamicObject template = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "tpo_template");
			String json = template.getString("content_tag");
			getPageCache().put("templatejson", json);
			// Makes selectedCallBack ignore the selection event that follows loading the
			// spreadsheet.
			getPageCache().put("firstflag", "1");
			json = replaceCellNumberToName(json);
			getSpreadDataModel().setSpreadJson(json);
		}

		String formulatype = (String) customParams.get("formulatype");
		String operateType = (String) customParams.get(OPERATE_TYPE);
		String formulaBillId = MultiDiConstant.FORMULA_BILL_TYPE_MAP.get(formulatype);
		// Hides reportitem first; setFieldVisible at the end shows it again only when a report
		// item is set.
		getView().setVisible(Boolean.FALSE, new String[]{REPORTITEM});
		// In edit mode the formula type and model are locked, because they decide which bill is
		// loaded and saved.
		getView().setEnable(!EDIT.equals(operateType), new String[]{FORMULATYPE, "model"});

		if (EDIT.equals(operateType)) {
			Object id = customParams.get("pk");
			getModel().setValue("id", id);
			// Edit mode loads the existing record from the bill mapped to formulatype and copies
			// its fields into the form.
			DynamicObject formula = BusinessDataServiceHelper.loadSingle(id, formulaBillId);
			if (formula != null) {
				this.getModel().setValue(FORMULATYPE, formulatype);
				this.getModel().setValue("model", formula.getString("model.id"));
				this.getModel().setValue("number", formula.getString("number"));
				this.getModel().setValue("formula", formula.getString("formula"));
				this.getModel().setValue("name", formula.getString("name"));
				this.getModel().setValue("description", formula.getString("description"));
				DynamicObjectCollection entryentity = formula.getDynamicObjectCollection("entryentity");
				// Only the first entry row's report item is shown.
				if (EmptyCheckUtils.isNotEmpty(entryentity)) {
					this.getModel().setValue(REPORTITEM, entryentity.get(0).get(REPORTITEM));
				}
				this.getModel().setValue("description", formula.getString("description"));
				// A switch on a String throws NullPointerException when formulatype is null, so
				// the caller must pass a formulatype in edit mode.
				switch (formulatype) {
					case "fetch":
						this.getModel().setValue("datatype", formula.getString("datatype"));
						break;
					case "check":
						this.getModel().setValue("title", formula.getString("title"));
						this.getModel().setValue("prompt", formula.getString("content"));
						this.getModel().setValue("checktype", formula.get("checktype"));
						break;
					case "style":
						this.getModel().setValue("celltype", formula.getString("celltype"));
						break;
					default:
						break;
				}
			}
		} else {
			// New mode presets the type, the optional report cell and the model, then asks the
			// code rule for a number.
			String fittype = (String) customParams.get("fittype");
			String cellid = (String) customParams.get("cellid");
			this.getModel().setValue(FORMULATYPE, formulatype);
			// A cell id ties the formula to that report item, so the model is locked as well.
			if (StringUtil.isNotEmpty(cellid)) {
				this.getModel().setValue(REPORTITEM, Long.valueOf(cellid));
				getView().setEnable(Boolean.FALSE, new String[]{"model"});
			}
			Long modelId = this.getModelId();
			// getModelId returns 0 when no model parameter was passed, and the model field then
			// stays empty.
			if(modelId > 0L) {
				getModel().setValue("model", modelId);
			}
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(formulaBillId);
			// fittype is set on a blank object before readNumber, so a coding rule that depends on
			// it can use it.
			dynamicObject.set("fittype", fittype);
			String number = CodeRuleServiceHelper.readNumber(formulaBillId, dynamicObject, null);
			this.getModel().setValue("number", number);
		}
		setFieldVisible((String) getModel().getValue(FORMULATYPE), (String) getModel().getValue(CELLTYPE),getModel().getValue(REPORTITEM));
	}

	private void setFieldVisible(String formulaType, String cellType,Object cell) {

		// Only the report-item field's visibility is driven here; the type and cell type arguments
		// are not read.
		getView().setVisible(cell != null, new String[]{REPORTITEM});

	}


	@Override

	public void propertyChanged(PropertyChangedArgs e) {

	}


	@Override

	public void click(EventObject evt) {
		// The dialog-opening keys are checked before the operator-map lookup, since they are map
		// keys as well.
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		//取数
		if ("qushu".equals(key)) {
			showQushuForm(this.getView().getFormShowParameter().getCustomParams());
		}else if ("batchruleset".equals(key)) {
			showBatchRuleSetForm(this.getView().getFormShowParameter().getCustomParams());
		}else if ("param".equals(key)){
			showRuleListForm(this.getView().getFormShowParameter().getCustomParams());
		}else if ("bbxqs".equals(key)){
			// Both table-reference buttons open a template or sheet list, and both use
			// cellCallback, which loads the chosen record into the spreadsheet.
			bbxqsClick("tpo_template", "cellCallback");	//调用本期 ==>表引用
		}else if ("bbxqssheet".equals(key)){
			bbxqsClick("tpo_sheet","cellCallback");		//调用本期 -->表间引用
		} else if (null != operationCharacter.get(key)) {
			operation(key);
		}
	}

	/**
	 * Opens a modal list of the given bill type; the chosen rows come back to closedCallBack under
	 * callbackName.
	 */
	private void bbxqsClick(String billEntityId,String callbackName){
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(billEntityId, false, 0);
		listShowParameter.setStatus(OperationStatus.EDIT);
		listShowParameter.setBillFormId(billEntityId);
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		listShowParameter.setParentPageId(this.getView().getPageId());
		CloseCallBack closeCallBack = new CloseCallBack(this, callbackName);
		listShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(listShowParameter);

	}

	/**
	 * 只插入名称，后台存储名称
	 * @param values
	 * @param key
	 */
	private void setValueName(String values, int index, String key) {
		String currentFormular = (String) this.getModel().getValue(key);
		StringBuilder sb = new StringBuilder();
		sb.append(currentFormular);
		// When the field is blank the token goes at position 0, whatever cursor position was
		// passed.
		if (StringUtils.isBlank(currentFormular))
			index = 0;
		sb.insert(index, values);
		this.getModel().setValue(key, sb.toString());
		// Moves the cursor to just after the inserted text; with "a+b", index 2 and "{R[Rule]}"
		// the field becomes "a+{R[Rule]}b" and the cursor goes to 11.
		FormulaEditHelper.setCursorIndex(this.getView(), key, index + values.length());
	}

	/**
	 * 在光标位置插入值
	 * @param values
	 * @param key
	 */
	private void setValue(String values, int index, String key) {
		String currentFormular = (String) this.getModel().getValue(key);
		StringBuilder sb = new StringBuilder();
		sb.append(currentFormular);
		// Unlike setValueName, index is not reset, so it must lie within the current text length,
		// as StringBuilder.insert requires.
		sb.insert(index, values);
		this.getModel().setValue(key, sb.toString());
		FormulaEditHelper.setCursorIndex(this.getView(), key, index + values.length());
	}
	/**
	 * 拼接
	 * @param id
	 * @param name
	 * @param formulaType
	 */
	private void setFormulaValue(String id, String name,String formulaType) {
		// With name focused, a readable token goes into name and an id token into formula. With
		// prompt focused, only the id token is inserted, into prompt.
		String focusKey = getPageCache().get(FOCUS_KEY);
		String btnName = formulaType;


		// 只插入名称，后台存储名称
		if ("name".equals(focusKey)) {
			String formulaTextName = "name";
			// 调用					取数
			if ("qushu".equals(formulaType) ||"batchruleset".equals(formulaType)) {
				// Example: a rule set with id 100 and name Rule puts {R[Rule]} into name and,
				// below, {R[100]} into formula.
				String formulaName = R_FORMULA_FORMAT.replace("values",name);
				setValueName(formulaName, FormulaEditHelper.getCursorIndex(getView(), btnName, formulaTextName), formulaTextName);
			} else if ("param".equals(formulaType)){	//调用    	参数
				String formulaName = P_FORMULA_FORMAT.replace("values", name);
				setValueName(formulaName, FormulaEditHelper.getCursorIndex(getView(), btnName, formulaTextName), formulaTextName);
			}else if ("reportitem".equals(formulaType)){	//调用    	本期		填报项
				String formulaName = Q_FORMULA_FORMAT.replace("values",name);
				setValueName(formulaName, FormulaEditHelper.getCursorIndex(getView(), btnName, formulaTextName), formulaTextName);
			}else if ("constant".equals(formulaType) && StringUtils.isNotBlank(name)){
				String formulaName = C_FORMULA_FORMAT.replace("values",name);
				setValueName(formulaName, FormulaEditHelper.getCursorIndex(getView(), btnName, formulaTextName), formulaTextName);
			}
		}

		// Name maps to formula, so names and ids stay paired; any other focused field gets the id
		// token directly.
		String formulaKey = "name".equals(focusKey) ? "formula" : focusKey;
		// 调用					取数
		if ("qushu".equals(formulaType) ||"batchruleset".equals(formulaType)) {
			String formulaId = R_FORMULA_FORMAT.replace("values",id);
			setValue(formulaId, FormulaEditHelper.getCursorIndex(getView(), btnName, formulaKey), formulaKey);
		} else if ("param".equals(formulaType)){	//调用    	参数
			String formulaId = P_FORMULA_FORMAT.replace("values",id);

			setValue(formulaId, FormulaEditHelper.getCursorIndex(getView(), btnName, formulaKey), formulaKey);
		}else if ("reportitem".equals(formulaType)){	//调用    	本期		填报项
			String formulaId = Q_FORMULA_FORMAT.replace("values",id);
			setValue(formulaId, FormulaEditHelper.getCursorIndex(getView(), btnName, formulaKey), formulaKey);
		}else if ("constant".equals(formulaType) && StringUtils.isNotBlank(name)){
			String formulaName = C_FORMULA_FORMAT.replace("values",id);
			setValue(formulaName, FormulaEditHelper.getCursorIndex(getView(), btnName, formulaKey), formulaKey);
		}
	}
	/**
	 * 窗口回调
	 *
	 * @param event
	 */

	@Override

	public void closedCallBack(ClosedCallBackEvent event) {
		// A dialog closed without a selection returns null and changes nothing.
		if (event.getReturnData() == null) {
			return;
		}
		//选择取数
		if ("selectQushu".equals(event.getActionId())) {
			// Only the first selected row is used; its name is read from bdtaxr_rule_set before
			// the qushu tokens are inserted.
			ListSelectedRowCollection list = (ListSelectedRowCollection) event.getReturnData();
			if (list != null && list.size() > 0) {
				ListSelectedRow row = list.get(0);
				String id = row.getPrimaryKeyValue().toString();
				// The primary key must be numeric, or Long.parseLong throws NumberFormatException.
				QFilter q1 = new QFilter("id", "=", Long.parseLong(id));
				QFilter[] filters = new QFilter[]{q1};
				DynamicObject d = QueryServiceHelper.queryOne("bdtaxr_rule_set", "id,name", filters);
				if (null != d) {
					String name = d.get("name").toString();
					setFormulaValue(id, name,"qushu");
				}
			}
		}else if ("batchRuleSet".equals(event.getActionId())){	//批量取数结果 通过回显
			ListSelectedRowCollection list = (ListSelectedRowCollection) event.getReturnData();
			if (list != null && list.size() > 0){
				ListSelectedRow row = list.get(0);
				String id = row.getPrimaryKeyValue().toString();
				String formulaValue = "";
				String formulaName = "";
				// The selected row is a batch-rule entry, and entryid refers to the rule it
				// belongs to.
				DynamicObject fetchField = BusinessDataServiceHelper.loadSingle(id, MetadataServiceHelper.getDataEntityType("bdtaxr_batch_rule_entry"));
				DynamicObject entryid = fetchField.getDynamicObject("entryid");
				if(EmptyCheckUtils.isNotEmpty(fetchField))	{
					DynamicObject table = null;
					DynamicObject distinctfield = fetchField.getDynamicObject("distinctfield");
					// With a distinct field the value is built from the data-source table,
					// otherwise from the entry's own text fields.
					if(distinctfield != null){
						table = BusinessDataServiceHelper.loadSingle(Long.valueOf(distinctfield.getLong("tableId")), MetadataServiceHelper.getDataEntityType("bdtaxr_custom_datasource"));
						// Value is ruleNumber#entityname#fieldname and name is
						// ruleName#bizname_bizsubname; for example R1, T and F give R1#T#F.
						formulaValue = entryid.getString("number")+"#"+table.getString("entityname")+"#"+distinctfield.getString("fieldname");
						formulaName = entryid.getString("name")+ "#" + table.getString("bizname") + "_" + distinctfield.getString("bizsubname");		//规则名称#实体名称_字段名称
					}else{
						// Without a distinct field the value is ruleNumber#distinctfieldtext and
						// the name is ruleName#fielddesc.
						formulaValue = entryid.getString("number") + "#" + fetchField.getString("distinctfieldtext");
						formulaName = entryid.getString("name") + "#" + fetchField.getString("fielddesc");
					}
					setFormulaValue(formulaValue, formulaName, "batchruleset");
				}
			}
		}else if("callbackRuleList".equals(event.getActionId())) { //取数规则规则规则对象返回结果对应
			ListSelectedRowCollection list = (ListSelectedRowCollection) event.getReturnData();
			if (list != null && list.size() > 0) {
				ListSelectedRow row = list.get(0);
				String id = row.getPrimaryKeyValue().toString();
				QFilter q1 = new QFilter("id", "=", Long.parseLong(id));
				QFilter[] filters = new QFilter[]{q1};
				DynamicObject d = QueryServiceHelper.queryOne("bdtaxr_datasource_entry", "fieldsubname,fieldname,bizsubname", filters);
				if (null != d) {
					String fieldsubname = d.get("fieldsubname").toString();
					String fieldname = d.get("fieldname").toString();
					String bizsubname = d.get("bizsubname").toString();
					// The P token id is fieldsubname#fieldname and its display name is
					// fieldsubname#bizsubname.
					setFormulaValue(fieldsubname+'#'+fieldname, fieldsubname+'#'+bizsubname,"param");
				}
			}
		}else if ("selectConstant".equals(event.getActionId())) {
			// The constant dialog returns plain text, which is used as both id and name.
			String constantValue = (String) event.getReturnData();
			setFormulaValue(constantValue, constantValue, "constant");
		}else if ("cellCallback".equals(event.getActionId())){
			// 加载模板
			ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)event.getReturnData();
			// An empty selection leaves the spreadsheet as it was.
			Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
			if (primaryKeyValues == null || primaryKeyValues.length <= 0) {
				return;
			}
			Object primaryKeyValue = primaryKeyValues[0];
			DynamicObject template = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "tpo_template");
			String json = template.getString("content_tag");
			getPageCache().put("templatejson", json);
			// Same loading steps as afterCreateNewData: the raw JSON is cached, the next selection
			// event is skipped, and names replace numbers.
			getPageCache().put("firstflag", "1");
			json = replaceCellNumberToName(json);

			getSpreadDataModel().setSpreadJson(json);
		}
	}


	/**
	 * Rewrites each ${number} placeholder for a report item into ${name}, so ${A01} becomes
	 * ${Sales} when A01 is named Sales.
	 */
	private String replaceCellNumberToName(String json) {
		Map<String, String> colsMap = getColsMap();
		Iterator<Map.Entry<String, String>> it = colsMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> ent = it.next();
			json = json.replace("${" + ent.getKey() + "}", "${" + ent.getValue() + "}");
		}
		return json;
	}

	private Map<String, String> getColsMap() {
		// The map is cached in the page cache, so later calls on this page reuse the first result
		// without querying again.
		Map<String, String> colsMap = TreeUtils.getCache(getPageCache(), "tpo_report_item_allField", Map.class);
		if (colsMap != null) {
			return colsMap;
		}
		DynamicObjectCollection query = QueryServiceHelper.query("tpo_report_item",
				"number ,name", new QFilter("model", "=", getModelId()).toArray());
		colsMap=  query.stream()
				.collect(Collectors.toMap(item -> item.getString("number"), item -> item.getString("name"), (first, second) -> first));
		TreeUtils.putCache(getPageCache(), "tpo_report_item_allField", colsMap);
		return colsMap;
	}

	/**
	 * @param customParams 取数
	 */
	private void showQushuForm(Map<String, Object> customParams) {
		ListShowParameter parameter = ShowFormHelper.createShowListForm("bdtaxr_rule_set", false, 0);
		parameter.setStatus(OperationStatus.EDIT);
		if (EmptyCheckUtils.isNotEmpty(customParams)) {
			List<QFilter> qFilterList = new ArrayList<>(customParams.size());
			// The enable filter is applied only when the dialog was opened with custom parameters.
			qFilterList.add(new QFilter("enable", "=", "1"));
			parameter.getListFilterParameter().setQFilters(qFilterList);
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, "selectQushu");
		parameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameter);
	}
	/**
	 * @param customParams 批量取数
	 */
	private void showBatchRuleSetForm(Map<String, Object> customParams) {
		ListShowParameter parameter = ShowFormHelper.createShowListForm("bdtaxr_batch_rule_entry", false, 0);
		parameter.setStatus(OperationStatus.EDIT);
		if (EmptyCheckUtils.isNotEmpty(customParams)) {
			List<QFilter> qFilterList = new ArrayList<>(customParams.size());
			// Lists only entries whose rule has datareturntype 0 or 1.
			qFilterList.add(new QFilter("entryid.datareturntype","=","0").or(new QFilter("entryid.datareturntype","=","1")));
			parameter.getListFilterParameter().setQFilters(qFilterList);
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, "batchRuleSet");
		parameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameter);
	}

	private void showRuleListForm(Map<String, Object> customParams) {
		ListShowParameter parameter = ShowFormHelper.createShowListForm("bdtaxr_datasource_entry", false, 0);
		parameter.setStatus(OperationStatus.EDIT);
		if (EmptyCheckUtils.isNotEmpty(customParams)) {
			List<QFilter> qFilterList = new ArrayList<>(customParams.size());
			// Sets an empty filter list, so every data-source entry is listed.
			parameter.getListFilterParameter().setQFilters(qFilterList);
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, "callbackRuleList");
		parameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameter);
	}

	private void operation(String key) {
		// focusfield is the FOCUS_KEY value, so tokens go to the field that last had focus.
		String character = operationCharacter.get(key);
		String focusKey = getPageCache().get("focusfield");
		// clr empties the focused field; with name focused formula is emptied too, which keeps the
		// two in step.
		if (character.equalsIgnoreCase("clr")) {
			this.getModel().setValue(focusKey, "");
			FormulaEditHelper.setCursorIndex(this.getView(), focusKey, 0);
			// 如果插入的是名称，则后台存编码 操作formula
			if ("name".equals(focusKey)) {
				this.getModel().setValue("formula", "");
				FormulaEditHelper.setCursorIndex(this.getView(), "formula", 0);
			}
		} else if ("backspace".equalsIgnoreCase(character)) {
			FormulaEditHelper.backSpaceExpression(this.getView(), key, focusKey);
			// 如果插入的是名称，则后台存编码 操作formula
			if ("name".equals(focusKey)) {
				FormulaEditHelper.backSpaceExpression(this.getView(), key, "formula");
			}
		} else if ("constant".equalsIgnoreCase(character)) {
			// constant only opens the dialog; the text is inserted later by closedCallBack under
			// selectConstant.
			showConstantForm();
		} else {
			// Other operators go to the focused field and, with name focused, also to formula, so
			// symbols such as && appear in both.
			FormulaEditHelper.insertExpression(this.getView(), key, focusKey, character);
			// 如果插入的是名称，则后台存编码 操作formula
			if ("name".equals(focusKey)) {
				FormulaEditHelper.insertExpression(this.getView(), key, "formula", character);
			}
		}
	}

	private void showConstantForm() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(BDTAXR_FORMULA_CONSTANT);
		showParameter.setParentPageId(getView().getPageId());
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.EDIT);
		CloseCallBack closeCallBack = new CloseCallBack(this, "selectConstant");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}


	@Override

	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		if ("bar_save".equals(key)) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			String formulatype = (String) customParams.get(FORMULATYPE);
			String fittype = (String) customParams.get("fittype");
			// saveCheck returns the label of the first missing field, or an empty string when
			// every required field is filled.
			String checkResult = saveCheck(formulatype);
			if (StringUtil.isNotEmpty(checkResult)) {
				String msg = String.format(ResManager.loadKDString("保存失败，请填写%s。", "MultiDiFormulaBzPlugin_0", "taxc-tpo", new Object[0]), checkResult);
				this.getView().showTipNotification(msg);
				return;
			}
			DynamicObject record = null;
			String formulaBillId = null;
			// A positive id means the record exists, either opened for editing or already saved in
			// this dialog.
			Long id = (Long) this.getModel().getValue("id");
			if (id != null && id > 0L) {
				formulaBillId = MultiDiConstant.FORMULA_BILL_TYPE_MAP.get(formulatype);
				record = BusinessDataServiceHelper.loadSingle(id,formulaBillId);
			}else{
				// New records take the bill type from the form's formulatype field, not from the
				// show parameter.
				formulaBillId = MultiDiConstant.FORMULA_BILL_TYPE_MAP.get(this.getModel().getValue(FORMULATYPE));
				record = BusinessDataServiceHelper.newDynamicObject(formulaBillId);
				// A BBXGZ formula with a report item gets one entry row that links it to that
				// item; anything else is stored as TYXGZ.
				if ("BBXGZ".equals(fittype) && this.getModel().getValue(REPORTITEM) != null) {
					DynamicObjectCollection entryentity = record.getDynamicObjectCollection("entryentity");
					DynamicObject dynamicObject = entryentity.addNew();
					dynamicObject.set(REPORTITEM, this.getModel().getValue(REPORTITEM));
					record.set("fittype", "BBXGZ");
				}else{
					record.set("fittype", "TYXGZ");
				}
			}
			record.set("number", this.getModel().getValue("number"));
			record.set("name", this.getModel().getValue("name"));
			record.set("formula", this.getModel().getValue("formula"));
			record.set("description", this.getModel().getValue("description"));
			record.set("model", this.getModel().getValue("model"));
			record.set("modifytime", new Date());
			record.set("modifier", RequestContext.get().getCurrUserId());
			// Creator and creation time are set only on first save, so later saves keep them.
			if (id == null || id <= 0L) {
				record.set("createtime", new Date());
				record.set("creator", RequestContext.get().getCurrUserId());
			}
			// Every save stores status A and enable 1.
			record.set("status", "A");
			record.set("enable", "1");
			// formulatype comes from the show parameters, so it must not be null here either.
			switch (formulatype) {
				case "fetch":
					record.set("datatype", this.getModel().getValue("datatype"));
					break;
				case "check":
					record.set("title", this.getModel().getValue("title"));
					record.set("content", this.getModel().getValue("prompt"));
					record.set("checktype", this.getModel().getValue("checktype"));
					break;
				case "style":
					record.set("celltype", this.getModel().getValue("celltype"));

					break;
				default:
					break;
			}

			OperationResult operationResult = SaveServiceHelper.saveOperate(formulaBillId, new DynamicObject[]{record}, OperateOption.create());
			if (operationResult.isSuccess()) {
				operationResult.setMessage(ResManager.loadKDString("保存成功！", "MultiDiFormulaBzPlugin_1", "taxc-tpo", new Object[0]));
				// Storing the new primary key makes the next save update this record rather than
				// create another.
				this.getModel().setValue("id",operationResult.getSuccessPkIds().get(0));
			}

			this.getView().showOperationResult(operationResult);
		} else if ("bar_close".equals(key)) {
			// Returns the formula type and the current id, null if never saved, to the parent page
			// before closing.
			String formulatype = (String) this.getView().getFormShowParameter().getCustomParam(FORMULATYPE);
			Map<String, Object> customParams = new HashMap<>();
			customParams.put(FORMULATYPE, formulatype);
			customParams.put("id", this.getModel().getValue("id"));
			this.getView().setReturnData(customParams);
			this.getView().returnDataToParent(customParams);
			this.getView().close();
		}
	}

	private Long getModelId() {
		// The model id arrives as a String parameter and must be numeric when present; an empty
		// value gives 0.
		String model = (String) this.getView().getFormShowParameter().getCustomParam("model");
		return StringUtil.isNotEmpty(model) ? Long.parseLong(model) : 0L;
	}

	private String saveCheck(String formulatype) {
		HashMap<String, String> valueMap = new HashMap<String, String>(8);

		// Each field value is cast to String, so these fields must hold text values in the model.
		for(String field : CHECK_FIELDS) {
			valueMap.put(field, (String)this.getModel().getValue(field));
		}

		// number is required for every formula type and is checked first.
		if (StringUtil.isEmpty((String)valueMap.get("number"))) {
			return (String)CHECKMAP.getOrDefault("number", DEFAUL_VALUE);
		} else {
			Iterator checkIterator;
			String s;
			List checks;
			// Fields are checked in list order and the first empty one is reported, so a check
			// formula with no prompt and no title reports the prompt label.
			switch(formulatype) {
				case "fetch":
					checks = Arrays.asList("datatype", "name", "formula");
					checkIterator = checks.iterator();

					while(checkIterator.hasNext()) {
						s = (String)checkIterator.next();
						if (StringUtil.isEmpty((String)valueMap.get(s))) {
							return (String)CHECKMAP.getOrDefault(s, DEFAUL_VALUE);
						}
					}
					break;
				case "check":
					checks = Arrays.asList("prompt", "title", "formula", "name");
					checkIterator = checks.iterator();

					while(checkIterator.hasNext()) {
						s = (String)checkIterator.next();
						if (StringUtil.isEmpty((String)valueMap.get(s))) {
							return (String)CHECKMAP.getOrDefault(s, DEFAUL_VALUE);
						}
					}
					break;
				case "style":
					checks = Arrays.asList("celltype", "formula", "name");
					// For style formulas with cell type 1, 6, 10 or 11, nothing is required beyond
					// number. With cell type 3 and an empty formula, the formula label is
					// returned.
					List<String> needFormulas = Arrays.asList("1", "6", "10", "11");
					checkIterator = checks.iterator();

					while(checkIterator.hasNext()) {
						s = (String)checkIterator.next();
						// An empty celltype is never in needFormulas, so it is reported with
						// DEFAUL_VALUE.
						if (StringUtil.isEmpty((String)valueMap.get(s)) && !needFormulas.contains(valueMap.get("celltype"))) {
							return (String)CHECKMAP.getOrDefault(s, DEFAUL_VALUE);
						}
					}
					break;
				default:
					break;
			}

			// An empty string means the check passed; any other type is checked only for number.
			return "";
		}
	}


	@Override

	public void inputFocus(FireFocusEvent fireFocusEvent) {

		Control control = (Control) fireFocusEvent.getSource();

		String key = control.getKey();
		// Only name and prompt change the target; focusing other fields leaves the last target as
		// it was.
		if ("name".equals(key)) {
			getPageCache().put(FOCUS_KEY, key);
		} else if ("prompt".equals(key)) {
			getPageCache().put(FOCUS_KEY, key);
		}
	}

	public void doubleClickLockedCell(Integer row, Integer cloumn) {

	}

	public void showFormulaPanel(Integer row, Integer cloumn) {

	}


	@Override
	public void selectedCallBack(Map<String, Object> params) {

		// firstflag is removed on first use, so only the first selection after a template load is
		// ignored.
		Map<String, String> cacheAll = getPageCache().getAll();
		if (cacheAll.containsKey("firstflag")) {
			getPageCache().remove("firstflag");
			return;
		}
		// Selections without a cell key are ignored.
		if (params == null || params.get("selectCellKey") == null) {
			return;
		}

		String focusKey = getPageCache().get(FOCUS_KEY);

		String selectCellKey = (String) params.get("selectCellKey");
		// The display name comes from the report-item map; it is null when the key is not a
		// report-item number.
		String selectCellName = getColsMap().get(selectCellKey);
		if (StringUtil.isNotEmpty(selectCellKey)){
			String formulaKey = "formula";
			//调用    	本期		表间引用
			String formulaId = Q_FORMULA_FORMAT.replace("values",selectCellKey);
			// The Q token with the cell number always goes into formula, whichever field has
			// focus.
			setValue(formulaId, FormulaEditHelper.getCursorIndex(getView(), "bbxqs", formulaKey), formulaKey);
		}

		// The readable Q token goes into name only when name is focused and the cell has a known
		// report-item name.
		if ("name".equals(focusKey) && StringUtil.isNotEmpty(selectCellName)) {
			String formulaTextName = "name";
			//调用    	本期		表间引用
			String formulaName = Q_FORMULA_FORMAT.replace("values",selectCellName);
			setValueName(formulaName, FormulaEditHelper.getCursorIndex(getView(), "bbxqs", formulaTextName), formulaTextName);
		}
	}
}
