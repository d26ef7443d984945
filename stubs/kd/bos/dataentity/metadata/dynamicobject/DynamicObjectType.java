// Stand-in for the host platform's entity type (not the platform's code): the entity's name and
// the names of the properties an object holds.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;

public class DynamicObjectType {
    private final String name;
    private final List<String> properties;

    public DynamicObjectType(String name, List<String> properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public List<String> getProperties() {
        return properties;
    }
}
