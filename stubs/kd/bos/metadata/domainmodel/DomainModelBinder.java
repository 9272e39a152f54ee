// Stand-in for the host's DomainModelBinder: binds a serializer to a model type, with the
// "write inherited values" flag.
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
    private final DomainModelType modelType;
    private boolean writeInheritFlag;

    public DomainModelBinder(DomainModelType modelType) {
        this.modelType = modelType;
    }

    public void setWriteInheritFlag(boolean writeInheritFlag) {
        this.writeInheritFlag = writeInheritFlag;
    }
}
