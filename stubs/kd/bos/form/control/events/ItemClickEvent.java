// Stand-in for the host's ItemClickEvent: only what the project calls, written from its callers.
// A click on a toolbar item: the toolbar is the source, itemKey the clicked item.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {

    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
