/*
 * Checks that the batch member preview opens the spread with the sheet named by currentSheetName
 * active, read from the spreadap view state through SpreadClient. The form is opened directly from
 * a parameter map with no parent view.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.SpreadClient;
import kd.bos.mvc.form.FormView;
import kd.taxc.tpo.HostRun;

/** Job 5-J8: the batch member preview shows the spread with the given sheet active. */
class BatchMemberPreviewPluginTest {

    /**
     * The spread holds two sheets, Sheet1 at index 0 and Sheet2 at index 1.
     */
    private static final String JSON = "{\"sheets\":{\"Sheet1\":{\"name\":\"Sheet1\",\"index\":0},"
            + "\"Sheet2\":{\"name\":\"Sheet2\",\"index\":1}}}";

    @Test
    void theNamedSheetIsActive() {
        HostRun host = new HostRun();
        Map<String, Object> params = new HashMap<>();
        params.put("spreadJson", JSON);
        params.put("currentSheetName", "Sheet2");
        params.put("currentSheetIndex", 1);
        // The same params map is reused for the second opening after one key is removed.
        FormView preview = host.runtime().open("tpo_batch_member_preview", params, null);
        assertEquals("{sheetName=Sheet2}", String.valueOf(SpreadClient.of(preview).getViewState("spreadap")));
        // Without currentSheetName, Sheet1 is active even though currentSheetIndex is still 1, so
        // the index alone does not choose the sheet.
        params.remove("currentSheetName");
        preview = host.runtime().open("tpo_batch_member_preview", params, null);
        assertEquals("{sheetName=Sheet1}", String.valueOf(SpreadClient.of(preview).getViewState("spreadap")));
    }
}
