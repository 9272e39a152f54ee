// Stand-in for the host's TreeEntryGrid: only what the project calls, written from its callers.
// A tree-shaped entry grid; it behaves as EntryGrid does.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    public TreeEntryGrid(String key) {
        super(key);
    }
}
