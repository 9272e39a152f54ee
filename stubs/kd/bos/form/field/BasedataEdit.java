// Stand-in for the host's BasedataEdit: only what the project calls, written from its callers.
// A reference (F7) field editor; it keeps its before-F7 listeners. The form runtime calls them
// with a BeforeF7SelectEvent before it opens the picker (and opens none when one cancels), and
// its after-F7 listeners with an AfterF7SelectEvent once the field took the rows picked.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** Runtime hook: the listeners to call before the picker opens. */
    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return Collections.unmodifiableList(beforeF7SelectListeners);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    /** Runtime hook: the listeners to call after the field took the rows picked. */
    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return Collections.unmodifiableList(afterF7SelectListeners);
    }
}
