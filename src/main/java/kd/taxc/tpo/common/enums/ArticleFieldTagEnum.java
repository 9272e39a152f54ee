/*
 * Maps each article field key to the root numbers of the tag types offered when that field's tags
 * are picked, plus a multilingual prompt for the picker. A caller resolves a constant from a field
 * key through getEnumMetaByFieldKey and then reads its root numbers and description. The fields
 * are not final and have public setters, so any setter call changes the single shared enum
 * constant for every later caller in the same JVM.
 */
package kd.taxc.tpo.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum ArticleFieldTagEnum {

    /**
     * Root lists built with Collections.singletonList are immutable and those built with
     * Arrays.asList are fixed-size, so a caller that tries to add to or remove from
     * getTagRootNumbers() gets an UnsupportedOperationException.
     */
    filetypes("filetypes", Collections.singletonList("filetype_s"),
            new MultiLangEnumBridge("选择文件类型标签", "ArticleFieldTagEnum_0", "taxc-tpo")),
    taxtypes("taxtypes", Arrays.asList("tax001_s", "tax002_s"),
            new MultiLangEnumBridge("选择税收业务标签", "ArticleFieldTagEnum_1", "taxc-tpo")),
    areas("areas", Arrays.asList("area001_s", "file001005_s"),
            new MultiLangEnumBridge("选择地区标签", "ArticleFieldTagEnum_2", "taxc-tpo")),
    industries("industries", Collections.singletonList("portrait003_s"),
            new MultiLangEnumBridge("选择行业分类标签", "ArticleFieldTagEnum_3", "taxc-tpo")),
    others("others", Arrays.asList("keyword_s", "taxpayerportrait_s"),
            new MultiLangEnumBridge("选择其他标签", "ArticleFieldTagEnum_4", "taxc-tpo")),
    organ("organ", Collections.singletonList("issuingauthority_s"),
            new MultiLangEnumBridge("选择发文机关", "ArticleFieldTagEnum_6", "taxc-tpo"));

    ArticleFieldTagEnum(String fieldKey, List<String> tagRootNumbers, MultiLangEnumBridge desc) {
        this.fieldKey = fieldKey;
        this.tagRootNumbers = tagRootNumbers;
        this.desc = desc;
    }

    /**
     * 文件类型标签key：filetypes
     * 选择文件类型标签的文件类型标签类型根编码
     * filetypes——filetype_s
     * 选择税收业务标签的税收业务和会计核算业务标签类型根编码
     * taxtypes——tax001_s
     * taxtypes——tax002_s
     * 选择地区标签的行政区划和专题标签类型根编码
     * areas——area001_s
     * areas——file001005_s
     * 选择行业分类标签的行业名称标签类型根编码
     * industries——portrait003_s
     * 选择其他标签的关键字和纳税人画像标签类型根编码
     * others——keyword_s
     * others——taxpayerportrait_s
     * 选择发文机关的标签类型根编码
     * organ——issuingauthority_s
     */

    private String fieldKey;
    //标签类型对应的标签定义entry根集合
    private List<String> tagRootNumbers;
    private MultiLangEnumBridge desc;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public List<String> getTagRootNumbers() {
        return tagRootNumbers;
    }

    public void setTagRootNumbers(List<String> tagRootNumbers) {
        this.tagRootNumbers = tagRootNumbers;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    public void setDesc(MultiLangEnumBridge desc) {
        this.desc = desc;
    }

    /**
     * Linear scan in declaration order that compares the current fieldKey, which a setter may have
     * changed, not the constant name; the first match wins, and an unknown or null key returns
     * null, so callers must null-check.
     */
    public static ArticleFieldTagEnum getEnumMetaByFieldKey(String fieldKey) {
        for (ArticleFieldTagEnum value : ArticleFieldTagEnum.values()) {
            if (value.getFieldKey().equals(fieldKey)) {
                return value;
            }
        }
        return null;
    }


}
