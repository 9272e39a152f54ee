package kd.taxc.tpo.common.constant;

/**
 * 多维度表样常量类
 */
public class MultiSheetConstant {
    /**
     * 保存
     */
    public static final String DO_SAVE = "dosave";
    /**
     * 导入
     */
    public static final String MEMBER_IMPORT = "memberimport";
    /**
     * 导出
     */
    public static final String EXPORT_EXCEL_FILE = "exportexcelfile";
    /**
     * 导入公式
     */
    public static final String IMPORT_FORMULAS = "importformulas";
    /**
     * 下载公式配置
     */
    public static final String DOWNLOAD_FORMULAS = "downloadformulas";
    /**
     * 维度成员设置
     */
    public static final String MEMBER_SETTING = "membersetting";
    /**
     * 全局setting参数
     */
    public static final String GLOBALMEMBER_SETTING = "globalmembersetting";
    /**
     * 动行行次setting参数
     */
    public static final String DESIGNATEDMEMBER_SETTING = "designatedmembersetting";
    /**
     * 维度成员视图
     */
    public static final String MEMBER_VIEW = "memberview";
    /**
     * 合并单元格视图
     */
    public static final String CELLMERGE_VIEW = "cellmergeview";
    /**
     * 单元格隐藏视图
     */
    public static final String CELLHIDE_VIEW = "cellhideview";
    /**
     * 单元格合计视图
     */
    public static final String CELLSUMMARY_VIEW = "cellsummaryview";
    /**
     * 单元格匹配规则
     */
    public static final String SET_FORMULA = "setformula";
    /**
     * 删除公式
     */
    public static final String DELETE_FORMULA = "deleteformula";
    /**
     * 删除取数公式
     */
    public static final String DEL_CALCULATEFORMULA = "delcalculateformula";
    /**
     * 删除校验公式
     */
    public static final String DEL_VALIDATEFORMULA = "delvalidateformula";
    /**
     * 删除风格公式
     */
    public static final String DEL_STYLEFORMULA = "delstyleformula";
    /**
     * 附件模版设置
     */
    public static final String TEMPALTETYPE_SETTING = "tempaltetypesetting";
    /**
     * 动行行次设置
     */
    public static final String DYNROW_SETTING = "dynrowsetting";
    /**
     * 删除设置动行行次
     */
    public static final String DEL_DYNROW = "deldynrow";
    /**
     * 单元格提示
     */
    public static final String CELLTIP_SETTING = "celltipsetting";
    /**
     * 保存单元格合并自定义参数
     */
    public static final String CELLMERGE_SETTING = "cellmergesetting";
    /**
     * 保存单元格隐藏自定义参数
     */
    public static final String CELLHIDE_SETTING = "cellhidesetting";

    /**
     * 保存单元格合计自定义参数
     */
    public static final String CELLSUMMARY_SETTING = "cellsummarysetting";

    /**
     * 多版本模板实体
     */
    public static final String TPO_TEMPLATE = "tpo_template";

    /**
     * sheet实体
     */
    public static final String TPO_SHEET_ENTITYNAME = "tpo_sheet";

    /**
     * sheet实体(分录编辑实体)
     */
    public static final String TPO_SHEET_EDIT_ENTITYNAME = "tpo_sheet_edit";


    /**
     * 动行分录实体名称
     */
    public static final String DYNROWSET_ENTITY_NAME = "bdtaxr_template_dynrow";

    /**
     *分录表标识
     */
    public static final String BILLENTITYID = "billentityid";

    /**
     *操作标识
     */
    public static final String OPERATION = "operation";

    /**
     * 模板标识
     */
    public static final String TEMPLATEID = "templateId";

    /**
     * 税种标识
     */
    public static final String TAXTYPEID = "taxtypeId";

    /**
     * 表样标识
     */
    public static final String SHEETID = "sheetId";
    /**
     * 公共维度对应的成员集
     */
    public static final String DIMENSION_MEMBER_ID_MAP="dimensionMemberIdMap";
    /**
     * 区分大小写的sheet编码集合
     */
    public static final String SHEET_FILTER = "sheetFilter";
    /**
     * 已存在的sheet编码
     */
    public static final String EXISTING_SHEET_NUMBERS = "existingSheetNumbers";
    /**
     * 新增sheet标识集合
     */
    public static final String TPO_SHEET_IDS = "tpoSheetIds";
    /**
     * 当前模板id
     */
    public static final String CUR_TEMPLATE_ID = "curTemplateId";
}
