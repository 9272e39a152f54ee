// Stand-in for the host's Donothing: the form operation object of an operation with no data work
// (refresh, export...), given as the source of beforeDoOperation/afterDoOperation. Its operation key
// (getOperateKey) comes from FormOperate.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {

    public Donothing(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
