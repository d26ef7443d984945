// Stand-in for the host platform's system parameter service (not the platform's code): bill
// parameters come from the entity store's "params" section.
package kd.bos.servicehelper.parameter;

import kd.bos.host.EntityStore;

public class SystemParamServiceHelper {

    public static Object getBillParameter(String entity, String key) {
        return EntityStore.current().param(entity, key);
    }
}
