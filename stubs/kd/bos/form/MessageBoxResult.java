// Stand-in for the host's MessageBoxResult: only what the project calls, written from its callers.
// The button a user answered a confirmation with. getValue() is the button's number, which callers
// use as key when they rename buttons (Map<Integer, String> given to IFormView.showConfirm).
// The numbers follow the common dialog-result numbering (Cancel 2, Abort 3, Retry 4, Ignore 5,
// Yes 6, No 7).
package kd.bos.form;

public enum MessageBoxResult {
    Cancel(2),
    Abort(3),
    Retry(4),
    Ignore(5),
    Yes(6),
    No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
