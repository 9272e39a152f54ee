// Stand-in for the host's IClientViewProxy: only what the project calls, written from its callers.
// The page's channel to the client: calls a method of a client control (a page service, got
// through IFormView.getService).
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}
