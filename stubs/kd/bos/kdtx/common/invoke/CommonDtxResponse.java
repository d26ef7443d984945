// Stand-in for the host platform's transaction response (not the platform's code): a map.
package kd.bos.kdtx.common.invoke;

import java.util.HashMap;

public class CommonDtxResponse extends HashMap<String, Object> implements DtxResponse {
}
