// Stand-in for the base module's MultiDeclareMQSender: only what the project calls, written from its callers.
// Smallest honest message queue: each send appends one message per declaration head to the host's
// in-memory outbox (host.Outbox), naming the operation, the entity and the head's id.
package kd.taxc.bdtaxr.common.mq;

import host.Outbox;
import kd.bos.dataentity.entity.DynamicObject;

public class MultiDeclareMQSender {

    private MultiDeclareMQSender() {
    }

    public static void sendMQ(DynamicObject[] declares, String operation) {
        if (declares == null) {
            return;
        }
        for (DynamicObject declare : declares) {
            if (declare != null) {
                Outbox.append("MultiDeclareMQ", operation + " " + declare.getDataEntityType().getName() + " id=" + declare.getPkValue());
            }
        }
    }
}
