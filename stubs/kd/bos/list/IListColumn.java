// Stand-in for the host's IListColumn: only what the project calls, written from its callers.
// A list column: the field it shows, its caption and its visibility (0 hides it).
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {

    String getListFieldKey();

    LocaleString getCaption();

    void setCaption(LocaleString caption);

    int getVisible();

    void setVisible(int visible);
}
