// Stand-in for the host's HyperLinkClickListener: only what the project calls, written from its callers.
// Told when a hyperlink cell of a grid or list is clicked.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent event);
}
