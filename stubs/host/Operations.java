// The stand-in host's entity operations (no host API name): runs an operation on an entity's data
// the way HOST.md "Forms" says -- the entity's operation plugins and validators, then the store's work.
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class Operations {

    private Operations() {
    }

    /**
     * Runs operation opKey of entity entityNumber on objs. Each class named for the operation in the
     * entity's metadata is created and called in order: onPreparePropertys, onAddValidators (then the
     * metadata's own validators, EntityMeta.operationValidators, are added), then (a save's new objects
     * and rows having got their ids) every validator added runs (validate()); an error refuses the
     * records it names (by id; all when it names none) before the store is touched and is reported in
     * the result (isSuccess() false, getAllErrorInfo()). The other records go on:
     * beforeExecuteOperationTransaction, beginOperationTransaction, the store's work,
     * endOperationTransaction, afterExecuteOperationTransaction, and getSuccessPkIds() are their ids
     * (after saving, the ids the store gave); the result is a success when nothing was refused.
     * The store's work by key: save -> Store.save; delete -> Store.delete; enable / disable -> the
     * "enable" field set to "1" / "0", then saved; any other key -> none (the plugins still run).
     * beginOperationTransaction..endOperationTransaction run in one transaction (host.Transactions);
     * an exception there marks it for rollback. Exceptions from plugins or the store propagate.
     */
    public static OperationResult execute(String opKey, String entityNumber, DynamicObject[] objs, OperateOption option) {
        DynamicObject[] dataEntities = objs == null ? new DynamicObject[0] : objs;
        OperateOption opOption = option == null ? OperateOption.create() : option;

        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<String> classNames = EntityMeta.operationPlugins(entityNumber, opKey);
        if (!classNames.isEmpty()) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            for (String className : classNames) {
                AbstractOperationServicePlugIn plugin = newPlugin(className);
                plugin.initialize(entityType, opOption);
                plugins.add(plugin);
            }
        }

        // The field keys that plugins add to prepareArgs are never read here, and the objects are
        // passed on exactly as the caller gave them. The platform, by contrast, uses the keys
        // added in onPreparePropertys to choose which fields it loads for the operation.
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepareArgs);
        }

        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(dataEntities);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(validatorArgs);
        }

        for (com.alibaba.fastjson.JSONObject v : EntityMeta.operationValidators(entityNumber, opKey)) {
            validatorArgs.addValidator(newValidator(v.getString("validator"), v.getJSONArray("args")));
        }

        if ("save".equals(opKey)) {
            for (DynamicObject obj : dataEntities) {
                Store.giveIds(obj); // a save gives new records their ids before the validators see them
            }
        }
        OperationResult result = new OperationResult();
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setEntityKey(entityNumber);
            validator.setOperateKey(opKey);
            validator.setDataEntities(extended);
            validator.validate();
            result.getAllErrorInfo().addAll(validator.getErrorInfos());
        }
        if (!result.getAllErrorInfo().isEmpty()) {
            // an error refuses the records it names (all, when it names none); the others go on
            List<String> refused = new ArrayList<>();
            for (OperationResult.ErrorInfo error : result.getAllErrorInfo()) {
                refused.add(error.getPkValue() == null ? null : String.valueOf(error.getPkValue()));
            }
            List<DynamicObject> others = new ArrayList<>();
            for (DynamicObject obj : dataEntities) {
                if (!refused.contains(null) && !refused.contains(String.valueOf(obj.getPkValue()))) {
                    others.add(obj);
                }
            }
            result.setSuccess(false);
            if (others.isEmpty()) {
                return result;
            }
            dataEntities = others.toArray(new DynamicObject[0]);
        }

        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(dataEntities);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(beforeArgs);
        }
        // begin..end run in one transaction (joined when one is open): a failure rolls back
        // what the store registered for undo in it, and the exception goes on to the caller.
        Transactions.Tx tx = Transactions.begin(false);
        try {
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(dataEntities);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(beginArgs);
            }

            storeWork(opKey, entityNumber, dataEntities);

            EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(dataEntities);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(endArgs);
            }
        } catch (RuntimeException | Error e) {
            Transactions.markRollback(tx);
            throw e;
        } finally {
            Transactions.end(tx);
        }
        AfterOperationArgs afterArgs = new AfterOperationArgs(dataEntities);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(afterArgs);
        }

        for (DynamicObject obj : dataEntities) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }

    private static void storeWork(String opKey, String entityNumber, DynamicObject[] dataEntities) {
        if ("save".equals(opKey)) {
            Store.save(dataEntities);
        } else if ("delete".equals(opKey)) {
            Object[] pks = new Object[dataEntities.length];
            for (int i = 0; i < dataEntities.length; i++) {
                pks[i] = dataEntities[i].getPkValue();
            }
            Store.delete(entityNumber, pks);
        } else if ("enable".equals(opKey) || "disable".equals(opKey)) {
            String value = "enable".equals(opKey) ? "1" : "0";
            for (DynamicObject obj : dataEntities) {
                obj.set("enable", value);
            }
            Store.save(dataEntities);
        }
    }

    /** A validator of the metadata: the public constructor taking as many arguments as given. */
    private static AbstractValidator newValidator(String className, List<Object> args) {
        Object[] values = args == null ? new Object[0] : args.toArray();
        try {
            for (java.lang.reflect.Constructor<?> c : Class.forName(className).getConstructors()) {
                if (c.getParameterCount() == values.length) {
                    return (AbstractValidator) c.newInstance(values);
                }
            }
            throw new IllegalStateException("validator " + className + " has no constructor of " + values.length + " arguments");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("validator " + className + " cannot be created", e);
        }
    }

    private static AbstractOperationServicePlugIn newPlugin(String className) {
        try {
            return (AbstractOperationServicePlugIn) Class.forName(className).newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("operation plugin " + className + " cannot be created", e);
        }
    }
}
