// Stand-in for the host's ClientViewProxy: only what the project calls, written from its callers.
// The page's channel to the client and the control states the client holds. There is no client in
// the stand-in: host.SpreadClient extends this class (each view has one, as its IClientViewProxy).
package kd.bos.mvc.form;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        // This stub always throws, whereas the platform's ClientViewProxy passes the method call
        // on to the client-side control of that key.
        throw new UnsupportedOperationException("ClientViewProxy.invokeControlMethod");
    }

    /** The state the client holds for the control key. */
    public Object getViewState(String key) {
        // This stub always throws, whereas the platform's proxy returns the state held for that
        // control key.
        throw new UnsupportedOperationException("ClientViewProxy.getViewState");
    }
}
