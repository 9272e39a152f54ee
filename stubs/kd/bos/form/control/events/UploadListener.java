// Stand-in for the host's UploadListener: only what the project calls, written from its callers.
package kd.bos.form.control.events;

public interface UploadListener {

    void upload(UploadEvent evt);
}
