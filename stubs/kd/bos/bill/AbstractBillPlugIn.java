// Stand-in for the host's AbstractBillPlugIn: only what the project calls, written from its callers.
// A bill form's plugin: the plain form plugin behaviour of AbstractFormPlugin.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
