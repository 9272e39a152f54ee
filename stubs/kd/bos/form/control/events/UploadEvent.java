// Stand-in for the host's UploadEvent: only what the project calls, written from its callers.
// Files were uploaded: the AttachmentPanel, already holding them, is the source.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    public UploadEvent(Object source) {
        super(source);
    }
}
