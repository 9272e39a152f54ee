/*
 * Holds the string keys that the template-management form plugins compare against: entity and form
 * identifiers, entry and control keys, toolbar items, operation keys and event names. Old and
 * current entity codes sit side by side, and callers share one value instead of repeating
 * literals.
 */
package kd.taxc.tpo.formplugin.constant;

/**
 * 模板管理
 * 
 *
 */
public class TemplateConstant {

    /**
     * old单据标识
     */
    public final static String FORMULA_MAIN_ENTITY_OLD = "tpo_formula_temp_edit";
    /**
     * old单据标识
     */
    public final static String TEMPLATE_MAIN_ENTITY_OLD = "tpo_template_old";
    /**
     * 模板主实体编码
     */
    public final static String TEMPLATE_MAIN_ENTITY = "bdtaxr_template_main";
    /**
     * 公式定义主实体编码
     */
    public final static String FORMULA_MAIN_ENTITY = "tpo_formula_edit";

    /**
     * The keys below are matched as plain strings, so each must stay equal to the key used in the
     * form metadata or event it is compared with.
     */
    public static final String SAVE = "save";

    /**
     * Holds the same value as COPY further down, so either constant matches the same key.
     */
    public static final String COPY_SHEET = "copysheet";

    public static final String CONFIG_SHEET_LEVEL = "configsheetlevel";

    public static final String SHEET_ENTRY = "sheetentry";

    public static final String ENTRY_USE_CASE = "entryusecase";

    public static final String ENTRY_SHOW_NAME = "entryshowname";

    public static final String DIMENSION_PANEL = "dimensionpanel";

    public static final String SOURCE_TEMPLATE = "sourcebill";

    public static final String TEMPLATE_TYPE = "templatetype";

    public static final String ENTRY_SHEET = "entrysheet";

    public static final String ENTRY_DIMENSION = "entrydimension";

    public static final String SHEET_LEVEL = "sheetlevel";

    public static final String SAVE_CHECK = "savecheck";

    public static final String ENTRY_IS_DISPLAY = "entryisdisplay";

    public static final String VISIABLE_FORMULA = "visiableformula";

    /**
     * Unlike the lowercase keys around it, this value is camel case, so a case-sensitive
     * comparison must use exactly this spelling.
     */
    public static final String TEMPLATE_TYPE_CHANGED = "templateTypeChanged";

    // 模板定义
    /**
     * sheet定义单据标识
     */
    public final static String TPO_SHEET_EDIT = "tpo_sheet_edit";

    public final static String TPO_SHEET_SELECT_DIALOG = "tpo_sheet_select_dialog";

    // 控件标识
    public final static String NAME = "name";

    public final static String NUMBER = "number";

    public final static String STARTDATE = "startdate";

    public final static String ENDDATE = "enddate";

    public final static String DESCRIPTION = "description";

    public static final String BTN_OK = "btnok";

    public static final String BTN_CANCEL = "btncancel";

    public static final String TOOL_BAR_AP = "toolbarap";

    public static final String ADD_NEW = "newsheet";

    public static final String COPY = "copysheet";

    public static final String ROW_TOOL_BAR_AP = "rowtoolbarap";

    public static final String CREATE_NEW_SHEET = "createnewsheet";

    public static final String SHEET_TOOL_BARS = "sheettoolbars";

    /**
     * The update keys form an append family and an override family, each split into sheet and item
     * variants, with a row/column variant only on the append side.
     */
    public static final String APPEND_UPDATE = "appendupdate";

    public static final String OVERRIDE_UPDATE = "overrideupdate";

    public static final String OVERRIDE_UPDATE_SHEET = "overrideupdatesheet";

    public static final String OVERRIDE_UPDATE_ITEM = "overrideupdateitem";

    public static final String APPEND_UPDATE_SHEET = "appendupdatesheet";

    public static final String APPEND_UPDATE_ITEM = "appendupdateitem";

    public static final String APPEND_UPDATE_ROWCOL = "appendupdaterowcol";

    public static final String DIMENSION_CHANGED = "dimensionchanged";

}
