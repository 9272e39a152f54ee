// Stand-in for the host's BaseDataRefrenceHelper: where a base data object is referenced.
// The reference fields come from the entity metadata (entities/<entity>.json, see
// host.EntityMeta): "ENTITY" is a reference, "ENTITY[]" a multi-select reference (rows with
// "fbasedataid"), and entries are searched through their rows. Every entity whose metadata
// references the given entity (or the entity whose rows it reads, EntityMeta.rowsOf) is queried in
// the store for a row that references the given id.
// The entities are those with a JSON file under "entities/" in a class path directory or in the
// resources directory (system property host.resources, default src/main/resources).
package kd.bos.servicehelper.basedata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONObject;

import host.EntityMeta;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataRefrenceHelper {
    private static final Set<String> PLAIN = new HashSet<>(Arrays.asList(
            "text", "largetext", "combo", "localetext", "long", "int", "decimal", "date", "boolean", "[]"));

    private BaseDataRefrenceHelper() {
    }

    /** One key per referencing (entity, field) that holds the object; empty when nothing does. */
    public static List<BaseDataRefenceKey> getAllRefs(String entityNumber, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String entity : entityNumbers()) {
            JSONObject fields = EntityMeta.json(entity).getJSONObject("fields");
            if (fields == null) {
                fields = EntityMeta.json(EntityMeta.rowsOf(entity)).getJSONObject("fields");
            }
            if (fields == null) {
                continue;
            }
            List<String> paths = new ArrayList<>();
            collectRefPaths(fields, "", entityNumber, paths);
            for (String path : paths) {
                QFilter filter = new QFilter(path + ".id", "=", pk);
                if (!QueryServiceHelper.query(entity, "id", new QFilter[]{filter}).isEmpty()) {
                    refs.add(new BaseDataRefenceKey(entity));
                }
            }
        }
        return refs;
    }

    private static void collectRefPaths(JSONObject fields, String prefix, String target, List<String> paths) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object spec = field.getValue();
            String path = prefix + field.getKey();
            JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : null;
            if (o != null && o.getJSONObject("fields") != null) {
                collectRefPaths(o.getJSONObject("fields"), path + ".", target, paths);
                continue;
            }
            String kind = o != null ? o.getString("type") : spec instanceof String ? (String) spec : null;
            if (kind == null || PLAIN.contains(kind)) {
                continue;
            }
            if (kind.equals(target) || kind.equals(EntityMeta.rowsOf(target))) { // a field of the entity whose rows it reads
                paths.add(path);
            } else if (kind.equals(target + "[]")) {
                paths.add(path + ".fbasedataid");
            }
        }
    }

    /** The entity numbers of every entities/*.json in class path directories and the resources directory. */
    private static TreeSet<String> entityNumbers() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = BaseDataRefrenceHelper.class.getClassLoader().getResources("entities");
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                if ("file".equals(dir.getProtocol())) {
                    addJsonNames(new File(dir.toURI()), names);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        addJsonNames(new File(System.getProperty("host.resources", "src/main/resources"), "entities"), names);
        return names;
    }

    private static void addJsonNames(File dir, Set<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && name.endsWith(".json")) {
                names.add(name.substring(0, name.length() - ".json".length()));
            }
        }
    }
}
