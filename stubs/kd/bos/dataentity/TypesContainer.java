// Stand-in for the host's TypesContainer: only what the project calls, written from its callers.
package kd.bos.dataentity;

/** Creates objects from class names. */
public final class TypesContainer {
    private TypesContainer() {
    }

    /** A new instance of the named class, made with its no-argument constructor. */
    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            return (T) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className, e);
        }
    }
}
