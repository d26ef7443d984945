// Stand-in for the host platform's collection of data entity objects (not the platform's code).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
