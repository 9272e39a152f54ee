// Stand-in for the host's StyleCss: only what the project calls, written from its callers.
// The inline size of an opened form (CSS lengths such as "960px" or "80%").
package kd.bos.form;

public class StyleCss {

    private String width;
    private String height;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
