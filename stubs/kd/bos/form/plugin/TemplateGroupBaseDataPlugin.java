// Stand-in for the host's TemplateGroupBaseDataPlugin: only what the project calls, written from its callers.
// The plugin of a base-data list grouped by a tree: the plain tree list plugin behaviour.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.list.plugin.StandardTreeListPlugin;

public class TemplateGroupBaseDataPlugin extends StandardTreeListPlugin {

    /** Fired when the group tree is set up; empty here. */
    public void initializeTree(EventObject e) {
    }
}
