/*
 * Immutable pair of two strings fixed at construction. Neither is split or checked here, so
 * joining and splitting the lists is left to the callers.
 */
package kd.taxc.tpo.opplugin;

/**
 * The tax rates and collection methods that one imported merge code carries, each a "、"-joined
 * list (either may be null).
 */
public class TaxRateNode {
    // 商断税率
    private final String taxrate;
    // 征收方式
    private final String taxmethod;

    public TaxRateNode(String taxrate, String taxmethod) {
        this.taxrate = taxrate;
        this.taxmethod = taxmethod;
    }

    public String getTaxrate() {
        return taxrate;
    }

    public String getTaxmethod() {
        return taxmethod;
    }
}
