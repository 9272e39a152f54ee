// Stand-in for the host's AttachmentServiceHelper: the attachments a bill holds in an attachment
// panel, as maps with name, url (readable through the attachment file service), size and uid.
// The files are host.Attachments'.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Attachments;

public class AttachmentServiceHelper {
    private AttachmentServiceHelper() {
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String attachKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Attachments.Attachment a : Attachments.attachments(formId, pk, attachKey)) {
            Map<String, Object> map = new HashMap<>();
            map.put("uid", a.getPath());
            map.put("name", a.getName());
            map.put("url", a.getUrl());
            map.put("size", a.getBytes().length);
            list.add(map);
        }
        return list;
    }
}
