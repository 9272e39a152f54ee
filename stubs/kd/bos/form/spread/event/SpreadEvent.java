// Stand-in for the host's SpreadEvent: only what the project calls, written from its callers.
// An event of the spreadsheet: the Spread control is the source; it carries what the sheet posted.
package kd.bos.form.spread.event;

import java.util.EventObject;

import kd.bos.form.spread.SpreadPostDataInfo;

public class SpreadEvent extends EventObject {

    private final SpreadPostDataInfo postData;

    public SpreadEvent(Object source, SpreadPostDataInfo postData) {
        super(source);
        this.postData = postData;
    }

    public SpreadPostDataInfo getPostData() {
        return postData;
    }
}
