// Stand-in for the shared library's idempotency records (not the library's code): a key and value
// are recorded as handled once the operation succeeds; the records live with the entity store.
package kd.mpscmm.msbd.business.helper;

import kd.bos.host.EntityStore;

public class IdempotentHelper {

    /** True while no successful operation has been recorded under this key and value. */
    public static boolean idempotentByUniqueKey(String key, String value) {
        return !EntityStore.current().idempotentRecords().contains(key + "#" + value);
    }

    public static void idempotentOp_success(String key, String value) {
        EntityStore.current().idempotentRecords().add(key + "#" + value);
    }

    public static String getIdempotentMsg(String key, String value) {
        return "The request " + value + " to " + key + " has already been handled.";
    }
}
