// Stand-in for the host's DcJsonSerializer: only what the project calls, written from its callers.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.metadata.domainmodel.DomainModelBinder;

/**
 * Beans to and from maps, through their bean properties (fastjson). The root type of a map to
 * read is the type given, else the first bean type the serializer was made with.
 */
public class DcJsonSerializer {
    private final List<IDataEntityType> types = new ArrayList<>();

    public DcJsonSerializer(List<IDataEntityType> types) {
        if (types != null) {
            this.types.addAll(types);
        }
    }

    /** A serializer whose types come from a domain model; the stand-in's beans need none of it. */
    public DcJsonSerializer(DomainModelBinder binder) {
    }

    public Object deserializeFromMap(Map<String, Object> map, IDataEntityType rootType) {
        IDataEntityType root = rootType != null ? rootType : (types.isEmpty() ? null : types.get(0));
        if (!(root instanceof DataEntityType)) {
            throw new IllegalArgumentException("DcJsonSerializer: no bean type to read the map as");
        }
        return JSON.parseObject(JSON.toJSONString(map), ((DataEntityType) root).getBeanClass());
    }

    /**
     * The rootType argument is ignored in this stub. The map is whatever fastjson writes for the
     * object's bean getters, turned back into a JSONObject. Circular-reference detection is off,
     * so an object reached twice is written out in full both times rather than as a reference
     * marker.
     */
    public Map<String, Object> serializeToMap(Object dataEntity, IDataEntityType rootType) {
        return JSON.parseObject(JSON.toJSONString(dataEntity, SerializerFeature.DisableCircularReferenceDetect));
    }
}
