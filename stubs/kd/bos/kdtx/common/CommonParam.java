// Stand-in for the host platform's transaction parameter (not the platform's code): a map.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
}
