// Stand-in for the host's AbstractOperate: only what the project calls, written from its callers.
// An operation run from a form (the source of BeforeDoOperationEventArgs and
// AfterDoOperationEventArgs): its key and the options it runs with.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {

    private final String operateKey;
    private final OperateOption option;

    protected AbstractOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
