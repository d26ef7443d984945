// Stand-in for the host platform's data set engine (not the platform's code): union, ordering,
// grouping with sums, projection and joins, computed on rows held in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.EntityStore;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<String> fields;
    private final List<Object[]> rows;

    public DataSet(List<String> fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows);
        for (Row row : other) {
            all.add(fields.stream().map(row::get).toArray());
        }
        return new DataSet(fields, all);
    }

    public DataSet orderBy(String[] orderFields) {
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort((a, b) -> {
            for (String field : orderFields) {
                int index = fields.indexOf(field);
                int result = EntityStore.compare(a[index], b[index]);
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        });
        return new DataSet(fields, sorted);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    public DataSet select(String selectFields) {
        return select(selectFields.split(","));
    }

    /** Projection; a field may be renamed with "name as alias". */
    public DataSet select(String[] selectFields) {
        List<String> names = new ArrayList<>();
        List<String> sources = new ArrayList<>();
        for (String field : selectFields) {
            String[] nameAndAlias = field.trim().split("(?i)\\s+as\\s+");
            sources.add(nameAndAlias[0]);
            names.add(nameAndAlias[nameAndAlias.length - 1]);
        }
        List<Object[]> projected = new ArrayList<>();
        for (Row row : this) {
            projected.add(sources.stream().map(row::get).toArray());
        }
        return new DataSet(names, projected);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, false);
    }

    public JoinDataSet fullJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(values -> new Row(fields, values)).iterator();
    }

    /**
     * Empty here because the rows live in memory; the platform's data set releases its underlying
     * resources on close.
     */
    @Override
    public void close() {
    }

    /** The rows grouped by some fields, with sums of fields or of "a-b" / "a+b" expressions. */
    public static class GroupbyDataSet {
        private final DataSet source;
        private final String[] groupFields;
        private final List<String> sumExpressions = new ArrayList<>();
        private final List<String> sumNames = new ArrayList<>();

        GroupbyDataSet(DataSet source, String[] groupFields) {
            this.source = source;
            this.groupFields = groupFields;
        }

        public GroupbyDataSet sum(String field) {
            return sum(field, field);
        }

        public GroupbyDataSet sum(String expression, String alias) {
            sumExpressions.add(expression);
            sumNames.add(alias);
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Row row : source) {
                List<Object> key = new ArrayList<>();
                for (String field : groupFields) {
                    key.add(row.get(field));
                }
                Object[] group = groups.computeIfAbsent(key, k -> Arrays.copyOf(k.toArray(), groupFields.length + sumExpressions.size()));
                for (int i = 0; i < sumExpressions.size(); i++) {
                    BigDecimal value = evaluate(row, sumExpressions.get(i));
                    int index = groupFields.length + i;
                    if (value != null) {
                        group[index] = group[index] == null ? value : ((BigDecimal) group[index]).add(value);
                    }
                }
            }
            List<String> names = new ArrayList<>(Arrays.asList(groupFields));
            names.addAll(sumNames);
            return new DataSet(names, new ArrayList<>(groups.values()));
        }

        /** A sum of fields joined by + and -; null when any of them is null, as in SQL. */
        private static BigDecimal evaluate(Row row, String expression) {
            BigDecimal result = BigDecimal.ZERO;
            for (String term : expression.split("(?=[-+])")) {
                boolean minus = term.startsWith("-");
                BigDecimal value = row.getBigDecimal(term.replaceFirst("^[-+]", "").trim());
                if (value == null) {
                    return null;
                }
                result = minus ? result.subtract(value) : result.add(value);
            }
            return result;
        }
    }

    /** A left or full join on one field of each side, then the fields taken from each side. */
    public static class JoinDataSet {
        private final DataSet left;
        private final DataSet right;
        private final boolean full;
        private String leftField;
        private String rightField;
        private String[] leftSelect;
        private String[] rightSelect;

        JoinDataSet(DataSet left, DataSet right, boolean full) {
            this.left = left;
            this.right = right;
            this.full = full;
        }

        public JoinDataSet on(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
            return this;
        }

        public JoinDataSet select(String[] leftSelect, String[] rightSelect) {
            this.leftSelect = leftSelect;
            this.rightSelect = rightSelect;
            return this;
        }

        public DataSet finish() {
            List<String> names = new ArrayList<>(Arrays.asList(leftSelect));
            names.addAll(Arrays.asList(rightSelect));
            List<Object[]> joined = new ArrayList<>();
            List<Row> rightRows = new ArrayList<>();
            right.forEach(rightRows::add);
            boolean[] used = new boolean[rightRows.size()];
            for (Row leftRow : left) {
                boolean matched = false;
                for (int i = 0; i < rightRows.size(); i++) {
                    if (EntityStore.same(leftRow.get(leftField), rightRows.get(i).get(rightField))) {
                        joined.add(combine(leftRow, rightRows.get(i)));
                        used[i] = matched = true;
                    }
                }
                if (!matched) {
                    joined.add(combine(leftRow, null));
                }
            }
            for (int i = 0; full && i < rightRows.size(); i++) {
                if (!used[i]) {
                    joined.add(combine(null, rightRows.get(i)));
                }
            }
            return new DataSet(names, joined);
        }

        private Object[] combine(Row leftRow, Row rightRow) {
            List<Object> values = new ArrayList<>();
            for (String field : leftSelect) {
                values.add(leftRow == null ? null : leftRow.get(field));
            }
            for (String field : rightSelect) {
                values.add(rightRow == null ? null : rightRow.get(field));
            }
            return values.toArray();
        }
    }
}
