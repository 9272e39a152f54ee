// Stand-in for the host's New: the form operation object of a "new" (add a record), given as the
// source of beforeDoOperation/afterDoOperation (the project matches its exact class name). Its
// operation key comes from FormOperate.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class New extends FormOperate {

    public New(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
