/*
 * Before the save transaction, overwrites each record's name with its number, so any entered name
 * is replaced and the two fields stay equal.
 */
package kd.taxc.tpo.opplugin.multidimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 保存时用编码填充名称
 */
public class MultiTemplateTraceSaveOp extends AbstractOperationServicePlugIn {

	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		
		for(DynamicObject data: e.getDataEntities()) {
			data.set("name", data.getString("number"));
		}
	}

}
