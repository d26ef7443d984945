// Stand-in's own (not the platform's code): the in-memory entity store that stands for the host
// platform's database. It is loaded from JSON (see README: entity name -> array of objects, plus
// "params" for bill parameters and "unwritable" for tables whose updates fail) and printed back.
package kd.bos.host;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Holds one current store, replaced wholesale by load, that the helpers reach through current().
 * Construction takes out the params and unwritable sections, then turns each remaining entity
 * array into DynamicObjects: maps become references, lists of maps become entry collections and
 * date-shaped strings become Dates. Meanwhile lastId keeps the largest whole-number id, so nextId
 * continues after it. toJson and toPlain turn objects back into maps, lists and date text. same
 * and compare give the numeric equality and null-first order that the query and update helpers
 * rely on.
 */
public class EntityStore {
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static EntityStore current = load("{}");

    private final Map<String, List<DynamicObject>> entities = new LinkedHashMap<>();
    private final Map<String, Object> params;
    private final Collection<Object> unwritable;
    private final Set<String> idempotentRecords = new HashSet<>();
    private long lastId;

    private EntityStore(Map<String, Object> json) {
        params = json.containsKey("params") ? (Map<String, Object>) json.remove("params") : Collections.emptyMap();
        unwritable = json.containsKey("unwritable") ? (Collection<Object>) json.remove("unwritable") : Collections.emptyList();
        for (Map.Entry<String, Object> entity : json.entrySet()) {
            List<DynamicObject> objects = list(entity.getKey());
            for (Object object : (List<Object>) entity.getValue()) {
                objects.add(toObject(entity.getKey(), (Map<String, Object>) object));
            }
        }
    }

    /** Replaces the current store with one loaded from the given JSON text. */
    public static EntityStore load(String json) {
        current = new EntityStore((Map<String, Object>) parse(json));
        return current;
    }

    public static EntityStore current() {
        return current;
    }

    /** The stored objects of an entity, in store order; the list itself is the stored one. */
    public List<DynamicObject> list(String entity) {
        return entities.computeIfAbsent(entity, name -> new ArrayList<>());
    }

    /** A bill parameter of the "params" section, null when absent. */
    public Object param(String entity, String key) {
        Map<String, Object> entityParams = (Map<String, Object>) params.get(entity);
        return entityParams == null ? null : entityParams.get(key);
    }

    public boolean isUnwritable(String table) {
        return unwritable.contains(table);
    }

    public Set<String> idempotentRecords() {
        return idempotentRecords;
    }

    public long nextId() {
        return ++lastId;
    }

    public String toJson() {
        return JSON.toJSONString(toPlain(entities), SerializerFeature.WriteBigDecimalAsPlain, SerializerFeature.PrettyFormat);
    }

    /** JSON text to Java values: whole numbers Long, numbers with a point BigDecimal, objects Map, arrays List. */
    public static Object parse(String json) {
        return plain(JSON.parse(json, Feature.OrderedField));
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((key, item) -> map.put(key, plain(item)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<Object>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        if (value instanceof Integer || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        return value;
    }

    private DynamicObject toObject(String name, Map<String, Object> map) {
        DynamicObject object = new DynamicObject(name);
        for (Map.Entry<String, Object> property : map.entrySet()) {
            Object value = property.getValue();
            if (value instanceof Map) {
                value = toObject(property.getKey(), (Map<String, Object>) value);
            } else if (value instanceof List && ((List<Object>) value).stream().allMatch(Map.class::isInstance)) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((List<Object>) value).forEach(row -> rows.add(toObject(property.getKey(), (Map<String, Object>) row)));
                value = rows;
            } else if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
                value = toDate((String) value);
            } else if (value instanceof Long && "id".equals(property.getKey())) {
                lastId = Math.max(lastId, (Long) value);
            }
            object.set(property.getKey(), value);
        }
        return object;
    }

    private static Date toDate(String text) {
        try {
            return new SimpleDateFormat(DATE_TIME.substring(0, text.length())).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** A deep copy: entries and references are copied too. */
    public static DynamicObject copy(DynamicObject object) {
        DynamicObject copy = new DynamicObject(object.getDynamicObjectType().getName());
        for (String name : object.getDynamicObjectType().getProperties()) {
            Object value = object.get(name);
            if (value instanceof DynamicObject) {
                value = copy((DynamicObject) value);
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row)));
                value = rows;
            }
            copy.set(name, value);
        }
        return copy;
    }

    /** JSON text of any value the services return or the store holds. */
    public static String toJson(Object value) {
        return JSON.toJSONString(toPlain(value), SerializerFeature.WriteBigDecimalAsPlain);
    }

    private static Object toPlain(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            object.getDynamicObjectType().getProperties().forEach(name -> map.put(name, toPlain(object.get(name))));
            return map;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<Object, Object>) value).forEach((key, item) -> map.put(String.valueOf(key), toPlain(item)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<Object>) value).forEach(item -> list.add(toPlain(item)));
            return list;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_TIME).format((Date) value);
        }
        return value;
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    /** Equality as the database compares: numbers by value, whatever their Java type. */
    public static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b)) == 0;
        }
        return a != null && a.equals(b);
    }

    /** Ordering as the database sorts: nulls first, numbers by value. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
