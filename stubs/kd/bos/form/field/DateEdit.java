// Stand-in for the host's DateEdit: only what the project calls, written from its callers.
// A date field editor; it behaves as FieldEdit does.
package kd.bos.form.field;

public class DateEdit extends FieldEdit {

    public DateEdit(String key) {
        super(key);
    }
}
