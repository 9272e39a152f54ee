// Stand-in for the base module's AccrualMQSender: only what the project calls, written from its callers.
// Smallest honest message queue: the accrual message for a saved declaration head is appended to the
// host's in-memory outbox (host.Outbox) with the entity and the head's id.
package kd.taxc.bdtaxr.common.mq.accrual;

import host.Outbox;
import kd.bos.dataentity.entity.DynamicObject;

public class AccrualMQSender {

    private AccrualMQSender() {
    }

    public static void sendMQ(DynamicObject declare) {
        if (declare == null) {
            return;
        }
        Outbox.append("AccrualMQ", declare.getDataEntityType().getName() + " id=" + declare.getPkValue());
    }
}
