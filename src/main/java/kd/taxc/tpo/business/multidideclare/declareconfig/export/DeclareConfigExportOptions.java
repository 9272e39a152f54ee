/*
 * Collects the choices for one batch export of declare-config sheets: which sheet numbers to load,
 * whether fetch and style formulas are included, whether codes of non-main-table rows and columns
 * lose their parent prefix, and a file name prefix. The nested Builder writes into a single
 * options instance that build hands back, and DeclareConfigExportService reads it through the
 * getters while the export runs.
 */
package kd.taxc.tpo.business.multidideclare.declareconfig.export;

import java.util.List;

/**
 * 批量导出选项
 * <p>
 * 通过 {@link #bySheets(List)} 或 {@link Builder} 构建参数，
 * 再调用 {@link DeclareConfigExportService#exportBatchData} 执行导出。
 * </p>
 */
public class DeclareConfigExportOptions {

    /** 要导出的页签编码列表 */
    private List<String> sheetNumbers;

    /** 是否导出取数规则（默认 true） */
    private boolean exportFetchRule = true;

    /** 是否导出样式规则（默认 true） */
    private boolean exportStyleRule = true;

    /** 页签编码前缀 */
    private String sheetNumberPrefix = "";

    /** 是否省略成员代码 （去除父级字段值_前缀） */
    private boolean simplifyMemberCode = false;

    /** 文件名前缀 */
    private String fileNamePrefix = "";

    /**
     * 快捷构造——直接指定页签列表，其余字段使用默认值：
     * 取数规则导出、样式规则导出、编码无前缀、不简化成员代码、无文件名前缀
     */
    public static DeclareConfigExportOptions bySheets(List<String> sheetNumbers) {
        // A null or empty list passed here makes DeclareConfigExportService.exportBatchData stop
        // with a business exception, because no template can be loaded.
        return DeclareConfigExportOptions.builder()
                .sheetNumbers(sheetNumbers)
                .build();
    }

    /**
     * 全量导出选项 Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Created once per builder; every setter changes this instance and returns the builder, so
         * calls can be chained.
         */
        private final DeclareConfigExportOptions options = new DeclareConfigExportOptions();

        public Builder sheetNumbers(List<String> sheetNumbers) {
            // The list reference is kept as given and later used as the value set of an in filter
            // on template numbers.
            this.options.sheetNumbers = sheetNumbers;
            return this;
        }

        public Builder exportFetchRule(boolean exportFetchRule) {
            this.options.exportFetchRule = exportFetchRule;
            return this;
        }

        public Builder exportStyleRule(boolean exportStyleRule) {
            this.options.exportStyleRule = exportStyleRule;
            return this;
        }

        public Builder sheetNumberPrefix(String prefix) {
            this.options.sheetNumberPrefix = prefix;
            return this;
        }

        public Builder simplifyMemberCode(boolean simplifyMemberCode) {
            this.options.simplifyMemberCode = simplifyMemberCode;
            return this;
        }

        public Builder fileNamePrefix(String fileNamePrefix) {
            this.options.fileNamePrefix = fileNamePrefix;
            return this;
        }

        public DeclareConfigExportOptions build() {
            // Returns the builder's own instance, not a copy, so further setter calls on the same
            // builder still change the returned options.
            return this.options;
        }
    }

    // ======================== Getter ========================

    public List<String> getSheetNumbers() {
        return sheetNumbers;
    }

    public boolean isExportFetchRule() {
        return exportFetchRule;
    }

    public boolean isExportStyleRule() {
        return exportStyleRule;
    }

    public String getSheetNumberPrefix() {
        return sheetNumberPrefix;
    }

    public boolean isSimplifyMemberCode() {
        return simplifyMemberCode;
    }

    public String getFileNamePrefix() {
        return fileNamePrefix;
    }
}
