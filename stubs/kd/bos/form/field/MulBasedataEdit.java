// Stand-in for the host's MulBasedataEdit: only what the project calls, written from its callers.
// A multi-select reference field editor; it behaves as BasedataEdit does.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {

    public MulBasedataEdit(String key) {
        super(key);
    }
}
