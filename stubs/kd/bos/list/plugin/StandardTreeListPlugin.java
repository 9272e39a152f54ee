// Stand-in for the host's StandardTreeListPlugin: only what the project calls, written from its callers.
// The project's tree lists extend it; everything they use comes from AbstractTreeListPlugin.
package kd.bos.list.plugin;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
