// Stand-in for the host's FormOperate: only what the project calls, written from its callers.
// An operation run from a form; what it does is the form runtime's (package host) work.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
