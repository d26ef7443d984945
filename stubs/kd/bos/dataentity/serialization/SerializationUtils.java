// Stand-in for the host platform's serialization helper (not the platform's code).
package kd.bos.dataentity.serialization;

import kd.bos.host.EntityStore;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return EntityStore.toJson(value);
    }
}
