// Stand-in for the host's BeforeItemClickEvent: only what the project calls, written from its callers.
// Raised before a toolbar item's click: the toolbar is the source, itemKey the clicked item.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source, itemKey);
    }
}
