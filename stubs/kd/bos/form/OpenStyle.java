// Stand-in for the host's OpenStyle: only what the project calls, written from its callers.
// How a form opens (reached through FormShowParameter.getOpenStyle()): show type, the key of the
// parent's container it opens in (ShowType.InContainer) and its inline size.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;
    private String targetKey;
    private StyleCss inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }
}
