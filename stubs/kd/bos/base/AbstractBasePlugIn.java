// Stand-in for the host's AbstractBasePlugIn: only what the project calls, written from its callers.
// A base-data form's plugin: the plain bill plugin behaviour of AbstractBillPlugIn.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
