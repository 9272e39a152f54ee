// Stand-in for the host's Save: the form operation object of a save, given as the source of
// beforeDoOperation/afterDoOperation (the project tests `instanceof Save`). Its operation key comes
// from FormOperate.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {

    public Save(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
