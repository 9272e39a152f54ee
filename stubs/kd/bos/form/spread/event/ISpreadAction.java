// Stand-in for the host's ISpreadAction: only what the project calls, written from its callers.
// The spreadsheet's event handler, registered as a view service under ISpreadAction.class. The
// form runtime looks it up with view.getService(ISpreadAction.class) and calls selectedSpread when
// cells are selected and askExecute for a custom call from the sheet.
package kd.bos.form.spread.event;

public interface ISpreadAction {

    void selectedSpread(SpreadEvent event);

    void askExecute(SpreadEvent event);
}
