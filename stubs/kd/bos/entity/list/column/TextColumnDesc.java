// Stand-in for the host's TextColumnDesc: only what the project calls, written from its callers.
// The description of a text list column, the source of a PackageDataEvent; known by its key.
package kd.bos.entity.list.column;

public class TextColumnDesc {

    private final String key;

    public TextColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
