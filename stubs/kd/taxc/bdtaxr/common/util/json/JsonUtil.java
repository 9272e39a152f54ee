// Stand-in for the base module's JsonUtil: only what the project calls, written from its callers.
// JSON through fastjson. Map entries with null values are written (so a map round-trips whole),
// and an object met twice is written twice (no "$ref").
package kd.taxc.bdtaxr.common.util.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class JsonUtil {
    private JsonUtil() {
    }

    public static String toJson(Object value) {
        return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** json read as a clazz (a Map target gives a map of the JSON object); null or blank json gives null. */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }
}
