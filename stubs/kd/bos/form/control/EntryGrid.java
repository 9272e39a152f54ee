// Stand-in for the host's EntryGrid: only what the project calls, written from its callers.
// The grid records its selected rows and focused row (row indexes of the entry), the field edits of
// its columns and its hyperlink listeners.
// Runtime hooks: selectRows(rows, focusRow) records the user's selection, addFieldEdit(edit) gives
// the grid its column editors, getHyperClickListeners() are called with
// hyperLinkClick(HyperLinkClickEvent) when a link cell is clicked.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private int focusRow = -1;
    private final List<FieldEdit> fieldEdits = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public EntryGrid(String key) {
        super(key);
    }

    /** The selected row indexes, in the order they were selected. */
    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public EntryState getEntryState() {
        return new EntryState(focusRow);
    }

    /** The field edits of the grid's columns. */
    public List<FieldEdit> getFieldEdits() {
        return new ArrayList<>(fieldEdits);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** Runtime hook: selects the given rows and puts the focus on focusRow (-1 for none). */
    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
        this.focusRow = focusRow;
    }

    /** Runtime hook: adds the field edit of one of the grid's columns. */
    public void addFieldEdit(FieldEdit fieldEdit) {
        fieldEdits.add(fieldEdit);
    }

    /** Runtime hook: the listeners to call when a hyperlink cell of the grid is clicked. */
    public List<HyperLinkClickListener> getHyperClickListeners() {
        return Collections.unmodifiableList(hyperClickListeners);
    }
}
