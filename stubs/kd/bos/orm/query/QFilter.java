// Stand-in for the host platform's query filter (not the platform's code): one condition on a
// field path, tested against the value the path gives on a row.
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.host.EntityStore;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    /** Whether a row whose property holds the given value passes this filter. */
    public boolean test(Object fieldValue) {
        switch (cp) {
            case QCP.equals:
                return EntityStore.same(fieldValue, value);
            case QCP.in:
                return contains(fieldValue);
            case QCP.not_in:
                return !contains(fieldValue);
            case ">=":
                return fieldValue != null && EntityStore.compare(fieldValue, value) >= 0;
            default:
                throw new UnsupportedOperationException("operator " + cp);
        }
    }

    private boolean contains(Object fieldValue) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
        return values.stream().anyMatch(item -> EntityStore.same(fieldValue, item));
    }
}
