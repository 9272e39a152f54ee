// Stand-in for the base module's SpreadDataModel: only what the project calls, written from its callers.
// The spread-control service of a form (registered as its ISpreadAction): spread events are not handled
// (the adapter's no-op behaviour); setSpreadJson sends the document to the client's spread control.
package kd.taxc.bdtaxr.common.refactor.template.domain;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.SpreadActionAdapter;

public class SpreadDataModel extends SpreadActionAdapter {

    private final String spreadKey;

    /** entityNumber names the template entity the spread shows; the stand-in does not need it. */
    public SpreadDataModel(AbstractFormPlugin plugin, String spreadKey, String entityNumber) {
        super(plugin);
        this.spreadKey = spreadKey;
    }

    /** Sends the spread document to the client control (null resets it). */
    public void setSpreadJson(String json) {
        IClientViewProxy proxy = plugin.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(spreadKey, "setSpreadJson", new Object[]{json});
    }
}
