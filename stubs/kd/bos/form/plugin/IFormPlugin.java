// Stand-in for the host's IFormPlugin: only what the project calls, written from its callers.
// A form plugin receives the view it works on; the form runtime hands it over through setView.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {

    void setView(IFormView view);

    IFormView getView();
}
