// Stand-in for the host platform: an in-memory row set with the few relational steps the code uses.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldProp;
import standin.Values;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private static final String[] OPERATORS = {"!=", "<=", ">=", "=", "<", ">"};

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** A data set of query rows, one column per property of the row type. */
    public static DataSet of(DynamicObjectCollection queryRows) {
        List<IDataEntityProperty> props = queryRows.getDynamicObjectType().getProperties();
        Field[] fields = new Field[props.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(props.get(i).getName(), typeOf(((FieldProp) props.get(i)).getTypeName()));
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : queryRows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = row.get(fields[i].getName());
            }
            rows.add(values);
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    private static DataType typeOf(String typeName) {
        switch (typeName) {
            case "long":
                return DataType.LongType;
            case "int":
                return DataType.IntegerType;
            case "decimal":
                return DataType.BigDecimalType;
            case "boolean":
                return DataType.BooleanType;
            case "date":
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(meta, rows.get(cursor++));
    }

    /** True when no rows are left to read; reads none. */
    public boolean isEmpty() {
        return !hasNext();
    }

    /** Releases the rows: a closed set reads as empty. */
    @Override
    public void close() {
        cursor = rows.size();
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    /** Keeps the rows where "field op value" or "field op field" holds. */
    public DataSet filter(String expression) {
        // Only one comparison is read here, split at the first operator found in the order of
        // OPERATORS, so a compound test such as "a = 1 and b = 2" is not read as two tests,
        // whereas the platform's filter reads whole expressions with and, or and functions.
        for (String op : OPERATORS) {
            int at = expression.indexOf(op);
            if (at > 0) {
                int left = index(expression.substring(0, at));
                String rightText = expression.substring(at + op.length()).trim();
                int right = meta.getFieldIndex(rightText);
                Object constant = literal(rightText);
                List<Object[]> kept = new ArrayList<>();
                for (Object[] row : rows.subList(cursor, rows.size())) {
                    if (Values.test(row[left], op, right >= 0 ? row[right] : constant)) {
                        kept.add(row);
                    }
                }
                return new DataSet(meta, kept);
            }
        }
        throw new IllegalArgumentException("Cannot read filter " + expression);
    }

    private static Object literal(String text) {
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.valueOf(text);
        }
        if (text.length() > 1 && (text.startsWith("'") || text.startsWith("\""))) {
            return text.substring(1, text.length() - 1);
        }
        BigDecimal number = Values.toDecimal(text);
        return number != null ? number : text;
    }

    public DataSet select(String fields) {
        return select(fields.split(","));
    }

    /** Keeps the named columns ("field" or "field as alias"). */
    public DataSet select(String[] fields) {
        // Each entry is read as a source column as its first word, with its last word as the
        // column's name, so "qty as total" works; the platform's select also takes computed
        // expressions, of which this stub reads only the first word as a column.
        Field[] picked = new Field[fields.length];
        int[] from = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] parts = fields[i].trim().split("\\s+");
            from[i] = index(parts[0]);
            picked[i] = new Field(parts[parts.length - 1], meta.getFields()[from[i]].getDataType());
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows.subList(cursor, rows.size())) {
            Object[] values = new Object[from.length];
            for (int i = 0; i < from.length; i++) {
                values[i] = row[from[i]];
            }
            out.add(values);
        }
        return new DataSet(new RowMeta(picked), out);
    }

    public DataSet distinct() {
        Map<List<Object>, Object[]> unique = new LinkedHashMap<>();
        for (Object[] row : rows.subList(cursor, rows.size())) {
            unique.putIfAbsent(Arrays.asList(row), row);
        }
        return new DataSet(meta, new ArrayList<>(unique.values()));
    }

    public GroupBy groupBy(String[] fields) {
        return new GroupBy(fields);
    }

    public Join join(DataSet right) {
        return new Join(right);
    }

    /**
     * The join type is ignored here, so every join is an inner join on the given keys, while the
     * platform's DataSet honours the type given, for example keeping unmatched left rows for a
     * left join.
     */
    public Join join(DataSet right, JoinType joinType) {
        return new Join(right);
    }

    private int index(String field) {
        int index = meta.getFieldIndex(field);
        if (index < 0) {
            throw new IllegalArgumentException("No field " + field + " in the data set");
        }
        return index;
    }

    /** Groups rows by key columns and sums columns; a summed column keeps its name and type. */
    public class GroupBy {
        private final String[] keys;
        private final List<String> sums = new ArrayList<>();

        GroupBy(String[] keys) {
            this.keys = keys;
        }

        public GroupBy sum(String field) {
            sums.add(field);
            return this;
        }

        public DataSet finish() {
            List<Field> fields = new ArrayList<>();
            List<Integer> from = new ArrayList<>();
            for (String name : keys) {
                from.add(index(name));
            }
            for (String name : sums) {
                from.add(index(name));
            }
            from.forEach(i -> fields.add(meta.getFields()[i]));
            Map<List<Object>, BigDecimal[]> groups = new LinkedHashMap<>();
            for (Object[] row : rows.subList(cursor, rows.size())) {
                List<Object> key = new ArrayList<>();
                for (int i = 0; i < keys.length; i++) {
                    key.add(row[from.get(i)]);
                }
                BigDecimal[] totals = groups.computeIfAbsent(key, k -> new BigDecimal[sums.size()]);
                for (int j = 0; j < sums.size(); j++) {
                    BigDecimal v = Values.toDecimal(row[from.get(keys.length + j)]);
                    totals[j] = totals[j] == null ? v : v == null ? totals[j] : totals[j].add(v);
                }
            }
            List<Object[]> out = new ArrayList<>();
            groups.forEach((key, totals) -> {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < keys.length; i++) {
                    values[i] = key.get(i);
                }
                for (int j = 0; j < totals.length; j++) {
                    values[keys.length + j] = typed(totals[j], fields.get(keys.length + j).getDataType());
                }
                out.add(values);
            });
            return new DataSet(new RowMeta(fields.toArray(new Field[0])), out);
        }
    }

    private static Object typed(BigDecimal v, DataType type) {
        if (v == null) {
            return null;
        }
        switch (type) {
            case LongType:
                return v.longValue();
            case IntegerType:
                return v.intValue();
            default:
                return v;
        }
    }

    /** An inner join on equal keys. */
    public class Join {
        private final DataSet right;
        private final List<String[]> on = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields = new String[0];

        Join(DataSet right) {
            this.right = right;
        }

        public Join on(String leftField, String rightField) {
            on.add(new String[] {leftField, rightField});
            return this;
        }

        public Join select(String[] leftFields) {
            this.leftFields = leftFields;
            return this;
        }

        public Join select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        public DataSet finish() {
            List<Field> fields = new ArrayList<>();
            for (String name : leftFields) {
                fields.add(meta.getFields()[index(name)]);
            }
            for (String name : rightFields) {
                fields.add(right.meta.getFields()[right.index(name)]);
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : rows.subList(cursor, rows.size())) {
                for (Object[] r : right.rows.subList(right.cursor, right.rows.size())) {
                    boolean match = true;
                    for (String[] keys : on) {
                        Object lv = l[index(keys[0])];
                        Object rv = r[right.index(keys[1])];
                        match &= lv != null && rv != null && Values.equal(lv, rv);
                    }
                    if (match) {
                        Object[] values = new Object[fields.size()];
                        int i = 0;
                        for (String name : leftFields) {
                            values[i++] = l[index(name)];
                        }
                        for (String name : rightFields) {
                            values[i++] = r[right.index(name)];
                        }
                        out.add(values);
                    }
                }
            }
            return new DataSet(new RowMeta(fields.toArray(new Field[0])), out);
        }
    }
}
