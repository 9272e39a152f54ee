// Stand-in for the host's CardEntry: only what the project calls, written from its callers.
// An entry shown as cards; it records selection as EntryGrid does.
package kd.bos.form.cardentry;

import java.util.List;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    public CardEntry(String key) {
        super(key);
    }

    /** Selects the card of the row and puts the focus on it. */
    public void selectCard(int row) {
        selectRows(new int[] {row}, row);
    }

    /**
     * The selection changed to the rows in selectRows (the first one gets the focus). The rows
     * selected before are passed as oldSelectRows; the card entry holds its own selection, so it
     * does not need them.
     */
    public void selectRowsChanged(List<Integer> selectRows, List<Integer> oldSelectRows) {
        int[] rows = new int[selectRows.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = selectRows.get(i);
        }
        selectRows(rows, rows.length == 0 ? -1 : rows[0]);
    }
}
