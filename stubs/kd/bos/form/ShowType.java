// Stand-in for the host's ShowType: only what the project calls, written from its callers.
// How a form opens: as a modal dialog, in a new main tab, or inside a container of its parent.
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage,
    InContainer
}
