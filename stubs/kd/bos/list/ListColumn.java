// Stand-in for the host's ListColumn: only what the project calls, written from its callers.
// A list column's plain values. Visibility: 0 hides the column, any other value shows it; a new
// column is shown (1).
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;

public class ListColumn implements IListColumn {

    private String listFieldKey;
    private LocaleString caption;
    private int visible = 1;
    private boolean blankFieldCanOrderAndFilter;
    private Tips ctlTips;

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public boolean isBlankFieldCanOrderAndFilter() {
        return blankFieldCanOrderAndFilter;
    }

    public void setBlankFieldCanOrderAndFilter(boolean blankFieldCanOrderAndFilter) {
        this.blankFieldCanOrderAndFilter = blankFieldCanOrderAndFilter;
    }

    /** The column's tip; null when it has none. */
    public Tips getCtlTips() {
        return ctlTips;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }
}
