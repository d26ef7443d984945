// Stand-in for the host platform's data set row (not the platform's code); null stays null.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.host.EntityStore;

/**
 * Typed getters read a flat row's values by column name; an unknown name throws
 * IllegalArgumentException, and number getters narrow any Number.
 */
public class Row {
    private final List<String> fields;
    private final Object[] values;

    Row(List<String> fields, Object[] values) {
        this.fields = fields;
        this.values = values;
    }

    Object get(String field) {
        int index = fields.indexOf(field);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + field + " in " + fields);
        }
        return values[index];
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer getInteger(String field) {
        Object value = get(field);
        return value == null ? null : ((Number) value).intValue();
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return EntityStore.toBigDecimal(get(field));
    }
}
