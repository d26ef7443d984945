// Stand-in for the host platform's business data service (not the platform's code): new objects
// and copies of whole stored objects, with their entries and references, from the entity store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    /** Copies of the stored objects with these ids; unknown ids are skipped. */
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        List<DynamicObject> loaded = new ArrayList<>();
        for (DynamicObject object : EntityStore.current().list(type.getName())) {
            if (Arrays.stream(ids).anyMatch(id -> EntityStore.same(id, object.getPkValue()))) {
                loaded.add(EntityStore.copy(object));
            }
        }
        return loaded.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, fields, filters, null);
    }

    /** Copies of the stored objects that pass the filters, by pk. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> loaded = new LinkedHashMap<>();
        for (DynamicObject object : EntityStore.current().list(entity)) {
            if (QueryServiceHelper.passes(filters, object, null, null)) {
                loaded.put(object.getPkValue(), EntityStore.copy(object));
            }
        }
        return loaded;
    }
}
