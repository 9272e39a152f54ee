/*
 * Registry of common dimension types that each constant binds to a handler service, the dimension
 * types to clear when this one changes, the message for a missing prerequisite and its
 * prerequisite types. The constants form a chain: country, then taxation system, then tax
 * category, with the remaining dimensions hanging off tax category or taxation system. Callers
 * resolve a constant through getEnumByCommonDimensionType, test prerequisites with
 * isPreRequiredDimensionType and read the clear list. Each handler instance is created once during
 * enum initialization and shared by every caller, and each message is resolved through ResManager
 * at that point and kept as a plain string.
 */
package kd.taxc.tpo.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tpo.business.commondimension.CommonDimensionHandlerService;
import kd.taxc.tpo.business.commondimension.impl.CceitCommonDimensionHandlerServiceImpl;
import kd.taxc.tpo.business.commondimension.impl.CountryCommonDimensionHandlerServiceImpl;
import kd.taxc.tpo.business.commondimension.impl.NsrsfCommonDimensionHandlerServiceImpl;
import kd.taxc.tpo.business.commondimension.impl.SbfsCommonDimensionHandlerServiceImpl;
import kd.taxc.tpo.business.commondimension.impl.SsyhlxCommonDimensionHandlerServiceImpl;
import kd.taxc.tpo.business.commondimension.impl.TaxCategoryCommonDimensionHandlerServiceImpl;
import kd.taxc.tpo.business.commondimension.impl.TaxationSysCommonDimensionHandlerServiceImpl;
import kd.taxc.tpo.business.commondimension.impl.VersionTypeCommonDimensionHandlerServiceImpl;
import kd.taxc.tpo.business.commondimension.impl.ZsfsCommonDimensionHandlerServiceImpl;

/**
 * 公共维度处理器
 * 公共维度（common_dimension）：
 * 国家（bd_country）、税收制度（bd_taxationsys）、税种（bd_taxcategory）、nsrsf、sbfs、cceit、zsfs、ssyhlx、版本类型（VersionType）
 * 当上层维度变更时需清空下层维度信息，填写下层维度前需先填写其前置必填维度
 */
public enum CommonDimensionHandlerEnum {

    /**
     * Top of the chain: the message is null and the prerequisite list is empty, so getErrorMessage
     * returns null and isPreRequiredDimensionType is false for any input.
     */
    COUNTRY("bd_country", new CountryCommonDimensionHandlerServiceImpl(), Collections.singletonList("bd_taxationsys")
        , null,  new ArrayList<>()),
    /**
     * hdlsb in the clear list has no constant in this enum, so looking it up with
     * getEnumByCommonDimensionType returns null.
     */
    TAXATION_SYS("bd_taxationsys", new TaxationSysCommonDimensionHandlerServiceImpl(),
            Arrays.asList("hdlsb", "bd_taxcategory")
            , ResManager.loadKDString("请先填写国家和地区。", "CommonDimensionHandlerEnum_0", "taxc-tpo"),
            Collections.singletonList("bd_country")),
    /**
     * Several clear-list entries, such as zgdl_lslf and tpo_tiit_bizdef_entry, have no constant
     * here; only nsrsf, sbfs, ssyhlx, cceit and VersionType resolve back to a handler.
     */
    TAX_CATEGORY("bd_taxcategory", new TaxCategoryCommonDimensionHandlerServiceImpl()
            , Arrays.asList("nsrsf", "sbfs", "ssyhlx", "cceit", "VersionType", "zgdl_lslf", "tpo_tiit_bizdef_entry","zgdl_zzs_ncpba"
              ,"zgdl_zzs_sbfs","zgdl_zzs_hzsbfs","zgdl_zzs_ncphdkc")
            , ResManager.loadKDString("请先填写税收制度。", "CommonDimensionHandlerEnum_1", "taxc-tpo"),
            Collections.singletonList("bd_taxationsys")),
    /**
     * Leaf dimensions like this one get a fresh empty ArrayList as clear list, so a change clears
     * nothing, and each names bd_taxcategory as its only prerequisite.
     */
    NSRSF("nsrsf", new NsrsfCommonDimensionHandlerServiceImpl(), new ArrayList<>(),
            ResManager.loadKDString("请先填写税种。", "CommonDimensionHandlerEnum_2", "taxc-tpo"),
            Collections.singletonList("bd_taxcategory")),
    SBFS("sbfs", new SbfsCommonDimensionHandlerServiceImpl(), new ArrayList<>(),
            ResManager.loadKDString("请先填写税种。", "CommonDimensionHandlerEnum_2", "taxc-tpo"),
            Collections.singletonList("bd_taxcategory")),
    CCEIT("cceit", new CceitCommonDimensionHandlerServiceImpl(), new ArrayList<>(),
            ResManager.loadKDString("请先填写税种。", "CommonDimensionHandlerEnum_2", "taxc-tpo"),
            Collections.singletonList("bd_taxcategory")),
    /**
     * Needs the taxation system rather than the tax category, so it reuses the message key
     * CommonDimensionHandlerEnum_1 that TAX_CATEGORY also uses.
     */
    ZSFS("zsfs", new ZsfsCommonDimensionHandlerServiceImpl(), new ArrayList<>(),
            ResManager.loadKDString("请先填写税收制度。", "CommonDimensionHandlerEnum_1", "taxc-tpo"),
            Collections.singletonList("bd_taxationsys")),
    SSYHLX("ssyhlx", new SsyhlxCommonDimensionHandlerServiceImpl(), new ArrayList<>(),
            ResManager.loadKDString("请先填写税种。", "CommonDimensionHandlerEnum_2", "taxc-tpo"),
            Collections.singletonList("bd_taxcategory")),
    VESION_TYPE("VersionType", new VersionTypeCommonDimensionHandlerServiceImpl(), new ArrayList<>(),
            ResManager.loadKDString("请先填写税种。", "CommonDimensionHandlerEnum_2", "taxc-tpo"),
            Collections.singletonList("bd_taxcategory")),

    ;

    CommonDimensionHandlerEnum(String commonDimensionType, CommonDimensionHandlerService commonDimensionHandlerService,
                               List<String> deleteDimensionsAfterChange, String errorMessage, List<String> preRequiredDimensionTypes) {
        this.commonDimensionType = commonDimensionType;
        this.commonDimensionHandlerService = commonDimensionHandlerService;
        this.deleteDimensionsAfterChange = deleteDimensionsAfterChange;
        this.errorMessage = errorMessage;
        this.preRequiredDimensionTypes = preRequiredDimensionTypes;
    }

    /**
     * Linear scan over values(); an unknown type or a null argument returns null because
     * String.equals(null) is false.
     */
    public static CommonDimensionHandlerEnum getEnumByCommonDimensionType(String commonDimensionType) {
        for (CommonDimensionHandlerEnum commonDimensionHandlerEnum : values()) {
            if (commonDimensionHandlerEnum.getCommonDimensionType().equals(commonDimensionType)) {
                return commonDimensionHandlerEnum;
            }
        }
        return null;
    }

    /**
     * 公共维度类型
     */
    private final String commonDimensionType;
    /**
     * 公共维度处理器
     */
    private final CommonDimensionHandlerService commonDimensionHandlerService;
    /**
     * 发生变更后需要删除的维度
     */
    private final List<String> deleteDimensionsAfterChange;
    /**
     * 错误提示
     */
    private final String errorMessage;
    /**
     * 前置必填维度类型
     */
    private final List<String> preRequiredDimensionTypes;

    public String getCommonDimensionType() {
        return commonDimensionType;
    }

    public CommonDimensionHandlerService getCommonDimensionHandlerService() {
        return commonDimensionHandlerService;
    }

    /**
     * Returns the list held by the constant, not a copy: for leaf constants it is a mutable
     * ArrayList whose changes every caller sees, while singletonList and Arrays.asList lists
     * reject structural changes.
     */
    public List<String> getDeleteDimensionsAfterChange() {
        return deleteDimensionsAfterChange;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<String> getPreRequiredDimensionTypes() {
        return preRequiredDimensionTypes;
    }

    /**
     * Checks only direct prerequisites, not ancestors:
     * SBFS.isPreRequiredDimensionType("bd_taxcategory") is true, but
     * SBFS.isPreRequiredDimensionType("bd_taxationsys") is false even though tax category itself
     * needs the taxation system.
     */
    public boolean isPreRequiredDimensionType(String dimensionTypeNumber) {
        return preRequiredDimensionTypes.contains(dimensionTypeNumber);
    }
}
