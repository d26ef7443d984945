// Stand-in for the host platform's idempotency properties of a transaction call (not the
// platform's code): the key and the value that identify the call.
package kd.bos.kdtx.common.idemponent.properties;

public class IdempotentProperties {
    private final String key;
    private final String value;

    public IdempotentProperties(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return key + ":" + value;
    }
}
