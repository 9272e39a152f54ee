// Stand-in for the host's SpreadActionAdapter: only what the project calls, written from its callers.
// An ISpreadAction whose handlers do nothing, for subclasses to override; it keeps the plugin it
// works for.
package kd.bos.form.spread;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;

public class SpreadActionAdapter implements ISpreadAction {

    protected AbstractFormPlugin plugin;

    public SpreadActionAdapter(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void selectedSpread(SpreadEvent event) {
    }

    @Override
    public void askExecute(SpreadEvent event) {
    }
}
