/*
 * Base for save operations whose end-date field must never be stored empty; a subclass only names
 * the field.
 */
package kd.taxc.tpo.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 保存操作插件基类：校验通过后、入库前，按 EndDateUpdateUtil 的规则处理 getFieldName() 指定的结束日期空值
 */
public abstract class AbstractEndDateUpdateSavePlugin extends AbstractOperationServicePlugIn {

    /**
     * @return 结束日期字段
     */
    protected abstract String getFieldName();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the field to the loaded properties, so the data entities of the operation carry it
        // when it is read below.
        e.getFieldKeys().add(getFieldName());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Runs inside the operation's transaction, before the records are written.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            EndDateUpdateUtil.doUpdateEndDate(dataEntity, getFieldName());
        }
    }
}
