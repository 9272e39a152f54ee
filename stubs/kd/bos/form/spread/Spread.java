// Stand-in for the host's Spread (the spreadsheet control): only what the project calls, written
// from its callers. The callers reach it as an event source and for its view; what they send to the
// sheet goes through the view's IClientViewProxy, not through this control.
package kd.bos.form.spread;

import kd.bos.form.control.Control;

public class Spread extends Control {

    public Spread(String key) {
        super(key);
    }
}
