/*
 * Lists the taxes and reports that carry a zero-declaration setting, giving each a localized
 * display name, the app number it belongs to and a parameter key. The two static lookups find a
 * constant by the display name that getTaxType returns and give back its app number or its
 * parameter key.
 */
package kd.taxc.tpo.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum TaxTypeZeroDeclareEnum {

    QYSDS(new MultiLangEnumBridge("企业所得税","TaxTypeZeroDeclareEnum_0","taxc-tpo"),"tccit","zerodeclare"),
    ZZS(new MultiLangEnumBridge("增值税","TaxTypeZeroDeclareEnum_1","taxc-tpo"),"tcvat","zerodeclare"),
    JYFFJ(new MultiLangEnumBridge("教育费附加","TaxTypeZeroDeclareEnum_2","taxc-tpo"),"tcvat","zerodeclare"),
    DFJYFJ(new MultiLangEnumBridge("地方教育附加","TaxTypeZeroDeclareEnum_3","taxc-tpo"),"tcvat","zerodeclare"),
    CSWHJSS(new MultiLangEnumBridge("城市维护建设税","TaxTypeZeroDeclareEnum_4","taxc-tpo"),"tcvat","zerodeclare"),
    YHS(new MultiLangEnumBridge("印花税","TaxTypeZeroDeclareEnum_5","taxc-tpo"),"tcret","zerodeclare"),
    DFSLJSJJ(new MultiLangEnumBridge("地方水利建设基金","TaxTypeZeroDeclareEnum_6","taxc-tpo"),"totf","zerodeclare"),
    SLJSJJ(new MultiLangEnumBridge("水利建设基金","TaxTypeZeroDeclareEnum_7","taxc-tpo"),"totf","zerodeclare"),
    /**
     * The three totf entries from here on have their own parameter keys; every other entry uses
     * zerodeclare.
     */
    GHJF(new MultiLangEnumBridge("工会经费","TaxTypeZeroDeclareEnum_8","taxc-tpo"),"totf","zerodeclare_ghjf"),
    GHCBJ(new MultiLangEnumBridge("工会筹备金","TaxTypeZeroDeclareEnum_9","taxc-tpo"),"totf","zerodeclare_ghcbj"),
    CZLJCLF(new MultiLangEnumBridge("城镇垃圾处理费","TaxTypeZeroDeclareEnum_10","taxc-tpo"),"totf","zerodeclare_czljcl"),
    CWBB(new MultiLangEnumBridge("财务报表","TaxTypeZeroDeclareEnum_11","taxc-tpo"),"tcvvt","zerodeclare");

    private MultiLangEnumBridge taxType;

    private String appNumber;

    private String paramKey;

    TaxTypeZeroDeclareEnum(MultiLangEnumBridge taxType, String appNumber, String paramKey) {
        this.taxType = taxType;
        this.appNumber = appNumber;
        this.paramKey = paramKey;
    }

    /**
     * The name is produced by the bridge on each call rather than stored as text, and the lookups
     * compare against this result.
     */
    public String getTaxType() {
        return taxType.loadKDString();
    }

    public String getAppNumber() {
        return appNumber;
    }

    public String getParamKey() {
        return paramKey;
    }

    /**
     * Scans in declaration order and returns the app number of the first constant whose display
     * name equals the argument. A name with no match returns an empty string, not null. Example:
     * "工会经费" gives totf, while 增值税 and 教育费附加 both give tcvat.
     */
    public static String getAppNumberBytaxType(String taxType){
        for (TaxTypeZeroDeclareEnum value : TaxTypeZeroDeclareEnum.values()) {
            if(value.getTaxType().equals(taxType))
                return value.getAppNumber();
        }
        return "";
    }

    /**
     * Runs the same scan but returns the parameter key: "工会经费" gives zerodeclare_ghjf, "增值税" gives
     * zerodeclare, and an unknown name gives an empty string.
     */
    public static String getParamKeyBytaxType(String taxType){
        for (TaxTypeZeroDeclareEnum value : TaxTypeZeroDeclareEnum.values()) {
            if(value.getTaxType().equals(taxType))
                return value.getParamKey();
        }
        return "";
    }
}
