// Stand-in for the host's AttachmentPanel: only what the project calls, written from its callers.
// The panel keeps its attachments as maps (at least "url", as the callers read it): bindData
// replaces them with stored ones, upload adds newly uploaded ones. Upload listeners are kept for
// the form runtime, which adds the user's file with upload(...) and then fires them.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachments = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public AttachmentPanel(String key) {
        super(key);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** Runtime hook: the listeners to call with upload(new UploadEvent(panel)). */
    public List<UploadListener> getUploadListeners() {
        return Collections.unmodifiableList(uploadListeners);
    }

    /** The attachments the panel holds now, in the order they came. */
    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    /** Shows the given (stored) attachments in place of the current ones. */
    public void bindData(List<Map<String, Object>> data) {
        attachments.clear();
        if (data != null) {
            attachments.addAll(data);
        }
    }

    /** Adds the given attachments as uploaded ones. */
    public void upload(List<Map<String, Object>> data) {
        if (data != null) {
            attachments.addAll(data);
        }
    }
}
