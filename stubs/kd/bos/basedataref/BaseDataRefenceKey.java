// Stand-in for the host's BaseDataRefenceKey: one place where a base data object is referenced,
// named by the referencing entity.
package kd.bos.basedataref;

public class BaseDataRefenceKey {
    private final String refEntityKey;

    public BaseDataRefenceKey(String refEntityKey) {
        this.refEntityKey = refEntityKey;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }
}
