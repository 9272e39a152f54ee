// Stand-in for the host's ICloseCallBack: only what the project calls, written from its callers.
// Told when a form it opened closes.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {

    void closedCallBack(ClosedCallBackEvent e);
}
