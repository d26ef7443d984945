// Stand-in for the host platform's database access (not the platform's code): runs a
// parametrised "update <table> set f<field> = ?, ... where fentryid|fid = ?" on the entity
// store, once per parameter row. Tables map to entities through the application's
// entity-tables.properties; other SQL, and updates of a table the store lists as unwritable,
// throw.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;

/**
 * Applies parametrised updates to the in-memory store: for each parameter row, it sets the listed
 * properties on each header or entry row whose pk equals that row's last value, counting the rows
 * changed.
 */
public class DB {
    private static final Pattern UPDATE = Pattern.compile("(?i)\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(fentryid|fid)\\s*=\\s*\\?\\s*");
    private static final Pattern ASSIGNMENT = Pattern.compile("\\s*f(\\w+)\\s*=\\s*\\?\\s*");
    private static final Properties TABLES = tables();

    /**
     * The route only appears in the error message here, unlike the platform's DB, which runs the
     * statement on the route's database.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Matcher update = UPDATE.matcher(sql);
        String target = update.matches() ? TABLES.getProperty(update.group(1).toLowerCase()) : null;
        if (target == null) {
            throw new UnsupportedOperationException("unsupported SQL on route " + route + ": " + sql);
        }
        if (EntityStore.current().isUnwritable(update.group(1))) {
            throw new IllegalStateException("table " + update.group(1) + " cannot be written");
        }
        List<String> fields = new ArrayList<>();
        for (String assignment : update.group(2).split(",")) {
            Matcher matcher = ASSIGNMENT.matcher(assignment);
            if (!matcher.matches()) {
                throw new UnsupportedOperationException("unsupported SQL: " + sql);
            }
            fields.add(matcher.group(1));
        }
        String[] entityAndEntry = target.split("\\.");
        boolean byEntry = update.group(3).equalsIgnoreCase("fentryid");
        int[] counts = new int[params.size()];
        for (int i = 0; i < params.size(); i++) {
            Object[] values = params.get(i);
            for (DynamicObject header : EntityStore.current().list(entityAndEntry[0])) {
                List<DynamicObject> rows = new ArrayList<>();
                if (!byEntry) {
                    rows.add(header);
                } else if (header.getDynamicObjectCollection(entityAndEntry[1]) != null) {
                    rows.addAll(header.getDynamicObjectCollection(entityAndEntry[1]));
                }
                for (DynamicObject row : rows) {
                    if (EntityStore.same(row.getPkValue(), values[fields.size()])) {
                        for (int f = 0; f < fields.size(); f++) {
                            row.set(fields.get(f), values[f]);
                        }
                        counts[i]++;
                    }
                }
            }
        }
        return counts;
    }

    private static Properties tables() {
        Properties tables = new Properties();
        try (InputStream in = DB.class.getResourceAsStream("/entity-tables.properties")) {
            if (in != null) {
                tables.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return tables;
    }
}
