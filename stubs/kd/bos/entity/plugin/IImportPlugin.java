// Stand-in for the host's IImportPlugin: only what the project calls, written from its callers.
// An import plugin turns one imported row (field name -> value) into saved objects and returns
// their ids.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {

    List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs);
}
