// Stand-in for the host's entry grid state (reached only through EntryGrid.getEntryState()).
// It holds the focused row index of the grid, -1 while no row has the focus.
package kd.bos.form.control;

public class EntryState {

    private final int focusRow;

    public EntryState(int focusRow) {
        this.focusRow = focusRow;
    }

    public int getFocusRow() {
        return focusRow;
    }
}
