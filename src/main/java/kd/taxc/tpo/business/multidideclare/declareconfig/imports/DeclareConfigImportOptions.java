/*
 * Carries the parent IDs and code-prefix flags for a spreadsheet import as an immutable value
 * built through the nested Builder. Callers chain Builder setters in any order and then call
 * build(), which copies the Builder's current values into final fields. Anything not set keeps the
 * Builder defaults: null IDs and false flags. DeclareConfigImportService passes the row and column
 * parent IDs to member processing and hands the whole object to preprocessing.
 */
package kd.taxc.tpo.business.multidideclare.declareconfig.imports;

/**
 * 申报配置导入选项配置类
 *
 * 用于配置导入过程的各种参数，支持建造者模式。
 */
public class DeclareConfigImportOptions {

    /**
     * 行成员父级ID
     */
    private final Long rowParentId;

    /**
     * 列成员父级ID
     */
    private final Long colParentId;

    /**
     * 是否将父行成员代码拼接到行成员代码前
     */
    private final boolean rowCodeAppendParent;

    /**
     * 是否将父列成员代码拼接到列成员代码前
     */
    private final boolean colCodeAppendParent;

    /**
     * 私有构造函数，使用建造者模式
     *
     * @param builder 建造者实例
     */
    private DeclareConfigImportOptions(Builder builder) {
        // Each value is copied out of the Builder, so later calls on the same Builder leave this
        // instance unchanged and one Builder can produce several option sets.
        this.rowParentId = builder.rowParentId;
        this.colParentId = builder.colParentId;
        this.rowCodeAppendParent = builder.rowCodeAppendParent;
        this.colCodeAppendParent = builder.colCodeAppendParent;
    }

    // Getters
    /**
     * 获取行成员父级ID
     *
     * @return 行成员父级ID
     */
    public Long getRowParentId() {
        // This is null when the Builder never set it, and it is passed on as is to row member
        // processing.
        return rowParentId;
    }

    /**
     * 获取列成员父级ID
     *
     * @return 列成员父级ID
     */
    public Long getColParentId() {
        // This is null when the Builder never set it, and it is passed on as is to column member
        // processing.
        return colParentId;
    }

    /**
     * 获取是否将父行成员代码拼接到行成员代码前
     *
     * @return true表示拼接，false表示不拼接
     */
    public boolean isRowCodeAppendParent() {
        return rowCodeAppendParent;
    }

    /**
     * 获取是否将父列成员代码拼接到列成员代码前
     *
     * @return true表示拼接，false表示不拼接
     */
    public boolean isColCodeAppendParent() {
        return colCodeAppendParent;
    }

    /**
     * 创建建造者实例
     *
     * @return 建造者实例
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * 建造者类，用于构建导入选项配置
     */
    public static class Builder {
        /**
         * These are the defaults used when a setter is never called: no parent ID and no code
         * prefixing.
         */
        private Long rowParentId = null;
        private Long colParentId = null;
        private boolean rowCodeAppendParent = false;
        private boolean colCodeAppendParent = false;

        /**
         * 设置行成员父级ID
         *
         * @param val 父级ID
         * @return 建造者实例
         */
        public Builder rowParentId(Long val) {
            rowParentId = val;
            return this;
        }

        /**
         * 设置列成员父级ID
         *
         * @param val 父级ID
         * @return 建造者实例
         */
        public Builder colParentId(Long val) {
            colParentId = val;
            return this;
        }

        /**
         * 设置是否将父行成员代码拼接到行成员代码前
         *
         * @param val true表示拼接，false表示不拼接
         * @return 建造者实例
         */
        public Builder rowCodeAppendParent(boolean val) {
            rowCodeAppendParent = val;
            return this;
        }

        /**
         * 设置是否将父列成员代码拼接到列成员代码前
         *
         * @param val true表示拼接，false表示不拼接
         * @return 建造者实例
         */
        public Builder colCodeAppendParent(boolean val) {
            colCodeAppendParent = val;
            return this;
        }

        /**
         * 构建导入选项配置实例
         *
         * @return 导入选项配置
         */
        public DeclareConfigImportOptions build() {
            // Repeated calls each return a new instance holding the values at the time of the
            // call.
            return new DeclareConfigImportOptions(this);
        }
    }
}
