/*
 * Checks the column member attributes dialog: OK returns datatype, format, maxlength and minlength
 * as a map, and cancel closes it with no return data.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.taxc.tpo.HostRun;

/** Job 5-J7: the column member attributes dialog hands its four values back. */
class BatchEditColMemberPluginTest {

    @Test
    void okReturnsTheAttributesAndCancelReturnsNothing() {
        HostRun host = new HostRun().run("open tpo_batch_colmember_edit", "set datatype 2", "set format #,##0.00",
                "set maxlength 20");
        // The dialog view is kept before OK, because its return data is read after it closes.
        FormView dialog = host.view();
        host.run("ok");
        // The map is copied into a TreeMap so the keys print sorted; minlength was never set and
        // comes back as 0.
        assertEquals("{datatype=2, format=#,##0.00, maxlength=20, minlength=0}",
                new java.util.TreeMap<>((java.util.Map<?, ?>) dialog.getReturnData()).toString());
        // Opening again gives a new dialog view, and btncancel then closes it with null return
        // data.
        dialog = host.run("open tpo_batch_colmember_edit").view();
        host.run("click btncancel");
        assertTrue(dialog.isClosed());
        assertNull(dialog.getReturnData());
    }
}
