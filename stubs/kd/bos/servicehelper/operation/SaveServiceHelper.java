// Stand-in for the host platform's save service (not the platform's code): writes whole objects
// back to the entity store; a new object gets an id.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        EntityStore store = EntityStore.current();
        for (DynamicObject object : objects) {
            List<DynamicObject> stored = store.list(object.getDynamicObjectType().getName());
            if (object.getPkValue() == null) {
                object.set("id", store.nextId());
            }
            int index = 0;
            while (index < stored.size() && !EntityStore.same(stored.get(index).getPkValue(), object.getPkValue())) {
                index++;
            }
            if (index < stored.size()) {
                stored.set(index, EntityStore.copy(object));
            } else {
                stored.add(EntityStore.copy(object));
            }
        }
        return objects;
    }
}
