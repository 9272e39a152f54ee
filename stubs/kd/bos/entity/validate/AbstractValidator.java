// Stand-in for the host's AbstractValidator: only what the project calls, written from its callers.
// host.Operations gives a validator the entity, the operation key and the data entities, calls
// validate(), and reads the errors it added: any error stops the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {

    /** The data entities being validated. */
    protected ExtendedDataEntity[] dataEntities;

    /** The entity the operation runs on. */
    protected String entityKey;

    private String operateKey;

    private final List<OperationResult.ErrorInfo> errorInfos = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorInfos.add(new OperationResult.ErrorInfo(pkOf(dataEntity), OperationResult.ErrorInfo.ERROR, message));
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorInfos.add(new OperationResult.ErrorInfo(pkOf(dataEntity), OperationResult.ErrorInfo.FATAL, message));
    }

    /** The errors added so far, in order. */
    public List<OperationResult.ErrorInfo> getErrorInfos() {
        return errorInfos;
    }

    private static Object pkOf(ExtendedDataEntity dataEntity) {
        return dataEntity == null || dataEntity.getDataEntity() == null ? null : dataEntity.getDataEntity().getPkValue();
    }
}
