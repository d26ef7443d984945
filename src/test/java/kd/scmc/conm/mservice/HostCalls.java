/*
 * Serves as a test base that loads a JSON-described store, invokes service methods the way the
 * host runner does, and reads stored bills, entry rows and flows back for assertions.
 */
package kd.scmc.conm.mservice;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;
import kd.bos.host.HostRunner;

/** Calls the services as the host runner does, on a store built from JSON, and reads the store back. */
abstract class HostCalls {

    static void store(String json) {
        EntityStore.load(json);
    }

    static Object call(String service, String method, String argsJson) throws Exception {
        // The argument JSON must parse to a list with one element per method argument, which is
        // why callers wrap a single list argument as [[…]].
        return HostRunner.invoke(service, method, (List<Object>) EntityStore.parse(argsJson));
    }

    static Map<String, Object> execute(String service, String executeJson) throws Exception {
        return (Map<String, Object>) HostRunner.execute(service, (Map<String, Object>) EntityStore.parse(executeJson));
    }

    /**
     * Returns null when no object has that id. row then fails with a NullPointerException, because
     * it dereferences the bill.
     */
    static DynamicObject stored(String entity, long id) {
        return EntityStore.current().list(entity).stream().filter(o -> o.getLong("id") == id).findFirst().orElse(null);
    }

    static DynamicObject row(String entity, long id, String entry, long rowId) {
        return stored(entity, id).getDynamicObjectCollection(entry).stream().filter(o -> o.getLong("id") == rowId).findFirst().orElse(null);
    }

    static List<DynamicObject> flows() {
        return EntityStore.current().list("conm_writebackflow");
    }

    /**
     * Trailing zeros are stripped and plain notation is used, so a stored 120.00 compares equal to
     * "120" rather than "1.2E+2".
     */
    static void assertAmount(String expected, Object actual) {
        assertEquals(expected, EntityStore.toBigDecimal(actual).stripTrailingZeros().toPlainString());
    }
}
