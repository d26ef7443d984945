// Stand-in for the host platform's data entity object (not the platform's code): a named bag of
// properties, with references to base data as nested objects and entries as collections.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.EntityStore;

public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = values.get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String name) {
        Object value = values.get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(values.get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = EntityStore.toBigDecimal(values.get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public Date getDate(String name) {
        return (Date) values.get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.get(name);
    }

    /**
     * Always reads "id" here; the platform reads the entity type's primary key property.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectType getDataEntityType() {
        return getDynamicObjectType();
    }

    /**
     * Lists only the properties set so far; the platform's type declares every property of the
     * entity.
     */
    public DynamicObjectType getDynamicObjectType() {
        return new DynamicObjectType(entityName, new ArrayList<>(values.keySet()));
    }
}
