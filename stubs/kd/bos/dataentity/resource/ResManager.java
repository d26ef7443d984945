// Stand-in for the host platform's multi-language resources (not the platform's code): gives back
// the default text.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
