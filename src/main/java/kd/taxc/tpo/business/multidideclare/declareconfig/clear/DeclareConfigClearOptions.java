/*
 * Immutable option set that tells a declare-configuration clearing step which kinds of metadata to
 * delete and how to narrow the rows by creation time and creator. Instances come from the builder,
 * either directly or through the two presets, and are read afterwards through getters only.
 */
package kd.taxc.tpo.business.multidideclare.declareconfig.clear;

import java.util.Date;

/**
 * 申报配置元数据清理选项
 *
 */
public class DeclareConfigClearOptions {

    /** 是否清理行成员 */
    private final boolean deleteRowMember;

    /** 是否清理列成员 */
    private final boolean deleteColMember;

    /** 是否清理父成员 */
    private final boolean deleteParentMember;

    /** 是否清理报表项 */
    private final boolean deleteReportItem;

    /** 是否清理公式 */
    private final boolean deleteFormula;

    /** 是否清理模板分录 */
    private final boolean clearTemplateEntry;

    /** 是否清理内容页签明细 */
    private final boolean clearContentTag;

    /** 创建时间过滤：仅清理此时间之后的数据 */
    private final Date createTimeAfter;

    /** 创建人过滤：仅清理此创建人的数据 */
    private final Long creatorId;

    /**
     * Copies every builder value into final fields, so later builder changes do not reach an
     * options object that has already been built.
     */
    private DeclareConfigClearOptions(Builder builder) {
        this.deleteRowMember = builder.deleteRowMember;
        this.deleteColMember = builder.deleteColMember;
        this.deleteParentMember = builder.deleteParentMember;
        this.deleteReportItem = builder.deleteReportItem;
        this.deleteFormula = builder.deleteFormula;
        this.clearTemplateEntry = builder.clearTemplateEntry;
        this.clearContentTag = builder.clearContentTag;
        this.createTimeAfter = builder.createTimeAfter;
        this.creatorId = builder.creatorId;
    }

    public boolean isDeleteRowMember() {
        return deleteRowMember;
    }

    public boolean isDeleteColMember() {
        return deleteColMember;
    }

    public boolean isDeleteParentMember() {
        return deleteParentMember;
    }

    public boolean isDeleteReportItem() {
        return deleteReportItem;
    }

    public boolean isDeleteFormula() {
        return deleteFormula;
    }

    public boolean isClearTemplateEntry() {
        return clearTemplateEntry;
    }

    public boolean isClearContentTag() {
        return clearContentTag;
    }

    public Date getCreateTimeAfter() {
        return createTimeAfter;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    /**
     * 默认清理全部
     */
    public static DeclareConfigClearOptions all() {
        // Uses the builder defaults unchanged: all seven flags true and both filters null.
        return new Builder().build();
    }

    /**
     * 保留行成员、列成员与报表项，其余照常清理
     */
    public static DeclareConfigClearOptions relationOnly() {
        // Parent members, formulas, template entries and content tags are still cleared here, and
        // neither the time filter nor the creator filter is set.
        return new Builder()
                .deleteRowMember(false)
                .deleteColMember(false)
                .deleteReportItem(false)
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every flag starts true and both filters start null, so any setter that is not called keeps
     * the clear-everything default. Setters return the builder for chaining, and a repeated call
     * to the same setter replaces the earlier value.
     */
    public static class Builder {
        private boolean deleteRowMember = true;
        private boolean deleteColMember = true;
        private boolean deleteParentMember = true;
        private boolean deleteReportItem = true;
        private boolean deleteFormula = true;
        private boolean clearTemplateEntry = true;
        private boolean clearContentTag = true;
        /**
         * Both filters stay null unless their setters are called, and neither preset sets them.
         */
        private Date createTimeAfter = null;
        private Long creatorId = null;

        public Builder deleteRowMember(boolean val) {
            this.deleteRowMember = val;
            return this;
        }

        public Builder deleteColMember(boolean val) {
            this.deleteColMember = val;
            return this;
        }

        public Builder deleteParentMember(boolean val) {
            this.deleteParentMember = val;
            return this;
        }

        public Builder deleteReportItem(boolean val) {
            this.deleteReportItem = val;
            return this;
        }

        public Builder deleteFormula(boolean val) {
            this.deleteFormula = val;
            return this;
        }

        public Builder clearTemplateEntry(boolean val) {
            this.clearTemplateEntry = val;
            return this;
        }

        public Builder clearContentTag(boolean val) {
            this.clearContentTag = val;
            return this;
        }

        public Builder createTimeAfter(Date val) {
            this.createTimeAfter = val;
            return this;
        }

        public Builder creatorId(Long val) {
            this.creatorId = val;
            return this;
        }

        /**
         * Can be called more than once; each call returns a new options object holding the
         * builder's values at that moment.
         */
        public DeclareConfigClearOptions build() {
            return new DeclareConfigClearOptions(this);
        }
    }
}
