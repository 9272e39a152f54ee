// Stand-in for the host's CustomControl: only what the project calls, written from its callers.
// A custom (client-drawn) control; it records the data last sent to it.
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    private Map<String, Object> data;

    public CustomControl(String key) {
        super(key);
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    /** Runtime hook: the data last sent, for the form runtime to show. */
    public Map<String, Object> getData() {
        return data;
    }
}
