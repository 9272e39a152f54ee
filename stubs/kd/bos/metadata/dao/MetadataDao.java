// Stand-in for the host's MetadataDao: whether metadata of a number exists. This host's metadata
// are the resources entities/<number>.json and forms/<number>.json (read by host.EntityMeta).
package kd.bos.metadata.dao;

import host.EntityMeta;

public class MetadataDao {
    private MetadataDao() {
    }

    public static boolean checkNumber(String number) {
        if (number == null || number.isEmpty() || number.contains("/") || number.contains("\\") || number.contains("..")) {
            return false;
        }
        return EntityMeta.exists(number) || EntityMeta.read("forms/" + number + ".json") != null;
    }
}
