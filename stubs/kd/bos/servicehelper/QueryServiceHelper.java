// Stand-in for the host platform's query service (not the platform's code): flat rows read from
// the entity store. A field is a path with an optional "as alias"; a path through an entry
// collection gives one row per entry row, and a path ending on a reference gives its id.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<String[]> columns = columns(fields);
        List<String> paths = new ArrayList<>();
        columns.forEach(column -> paths.add(column[0]));
        Arrays.stream(filters).forEach(filter -> paths.add(filter.getProperty()));
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject header : EntityStore.current().list(entity)) {
            String entryName = entryName(header, paths);
            List<DynamicObject> entryRows = entryName == null ? null : header.getDynamicObjectCollection(entryName);
            for (DynamicObject entryRow : entryRows == null || entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                if (passes(filters, header, entryName, entryRow)) {
                    DynamicObject row = new DynamicObject(entity);
                    columns.forEach(column -> row.set(column[1], resolve(header, entryName, entryRow, column[0])));
                    result.add(row);
                }
            }
        }
        if (orderBy != null) {
            result.sort(Comparator.comparing(row -> row.get(orderBy.trim()), EntityStore::compare));
        }
        if (top >= 0 && result.size() > top) {
            result.subList(top, result.size()).clear();
        }
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = query(entity, fields, filters, orderBy, -1);
        List<String> names = new ArrayList<>();
        columns(fields).forEach(column -> names.add(column[1]));
        List<Object[]> values = new ArrayList<>();
        rows.forEach(row -> values.add(names.stream().map(row::get).toArray()));
        return new DataSet(names, values);
    }

    /** Each field as {path, property name}: the alias, else the path as written. */
    private static List<String[]> columns(String fields) {
        List<String[]> columns = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] pathAndAlias = field.trim().split("(?i)\\s+as\\s+");
            columns.add(new String[]{pathAndAlias[0], pathAndAlias[pathAndAlias.length - 1]});
        }
        return columns;
    }

    /** The entry collection the paths go through on this header, if any. */
    private static String entryName(DynamicObject header, List<String> paths) {
        for (String path : paths) {
            String first = path.split("\\.")[0];
            if (path.contains(".") && header.get(first) instanceof DynamicObjectCollection) {
                return first;
            }
        }
        return null;
    }

    /** Whether a header and, when the filters go through the entry, one entry row pass all the filters. */
    static boolean passes(QFilter[] filters, DynamicObject header, String entryName, DynamicObject entryRow) {
        return Arrays.stream(filters).allMatch(filter -> filter.test(resolve(header, entryName, entryRow, filter.getProperty())));
    }

    /** The value a path gives on a header and, when the path goes through the entry, one entry row. */
    private static Object resolve(DynamicObject header, String entryName, DynamicObject entryRow, String path) {
        Object value = header;
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length; i++) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = i == 0 && names[0].equals(entryName) ? entryRow : ((DynamicObject) value).get(names[i]);
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
