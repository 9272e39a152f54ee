// Stand-in for the host's DomainModelType: the kind of model a serializer binds to, by name
// (e.g. "DynamicFormModel").
package kd.bos.metadata.domainmodel;

public class DomainModelType {
    private final String name;

    private DomainModelType(String name) {
        this.name = name;
    }

    /** The model type of that name; the flag (whether to include extension types) changes nothing here. */
    public static DomainModelType getDomainModelType(String name, boolean withExtensions) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Domain model type name is empty");
        }
        return new DomainModelType(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
