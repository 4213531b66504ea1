// Stand-in for the host platform: answers queries by scanning the store. A path into an entry makes the query run
// over entry rows (one row per entry row; a header with no rows gives one row of blanks).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public final class Query {

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private Query() {
    }

    /** A flattened row: the header and, per entry path, the current entry row (null for a blank). */
    private static final class Ctx {
        final DynamicObject header;
        final Map<String, DynamicObject> rows;

        Ctx(DynamicObject header, Map<String, DynamicObject> rows) {
            this.header = header;
            this.rows = rows;
        }
    }

    /** The stored headers (references as ids) for which any flattened row passes, in the order asked. */
    public static List<DynamicObject> headers(String entity, QFilter[] filters, String orderBy) {
        Set<DynamicObject> headers = new LinkedHashSet<>();
        for (Ctx ctx : rows(entity, new ArrayList<>(), filters, orderBy)) {
            headers.add(ctx.header);
        }
        return new ArrayList<>(headers);
    }

    /** Flat result rows keyed by alias (or the path as written); a reference without .field gives its id. */
    public static DynamicObjectCollection select(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType entityType = Metadata.get(entity);
        List<String[]> items = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String> paths = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String path = parts[0];
            String alias = parts.length == 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2] : parts[parts.length - 1];
            String typeName;
            if (NUMBER.matcher(path).matches()) {
                typeName = path.contains(".") ? "decimal" : "int";
            } else {
                IDataEntityProperty p = propAt(entityType, path);
                if (p == null || p instanceof EntryProp) {
                    throw new IllegalArgumentException("Cannot select " + path + " from " + entity);
                }
                typeName = p instanceof BasedataProp ? "long" : ((FieldProp) p).getTypeName();
                paths.add(path);
            }
            rowType.addProperty(new FieldProp(alias, typeName));
            items.add(new String[] {path, alias});
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Ctx ctx : rows(entity, paths, filters, orderBy)) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] item : items) {
                row.set(item[1], NUMBER.matcher(item[0]).matches() ? item[0] : resolve(ctx, item[0], false));
            }
            result.add(row);
        }
        return result;
    }

    /** The property a dotted path ends on, walking entries and references; null when there is none. */
    public static IDataEntityProperty propAt(DynamicObjectType type, String path) {
        DynamicObjectType cur = type;
        String[] segs = path.split("\\.");
        IDataEntityProperty p = null;
        for (int i = 0; i < segs.length; i++) {
            p = cur.getProperty(segs[i]);
            if (p == null) {
                return null;
            }
            if (i < segs.length - 1) {
                if (p instanceof EntryProp) {
                    cur = ((EntryProp) p).getItemType();
                } else if (p instanceof BasedataProp) {
                    cur = Metadata.get(((BasedataProp) p).getBaseEntityId());
                } else {
                    return null;
                }
            }
        }
        return p;
    }

    private static List<Ctx> rows(String entity, List<String> paths, QFilter[] filters, String orderBy) {
        DynamicObjectType type = Metadata.get(entity);
        List<QFilter> conditions = new ArrayList<>();
        List<String> all = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    conditions.add(f);
                    all.addAll(f.getProperties());
                }
            }
        }
        List<String[]> order = parseOrder(orderBy);
        order.forEach(o -> all.add(o[0]));
        List<String> chains = new ArrayList<>();
        for (String path : all) {
            DynamicObjectType cur = type;
            String chain = "";
            for (String seg : path.split("\\.")) {
                IDataEntityProperty p = cur.getProperty(seg);
                if (!(p instanceof EntryProp)) {
                    break;
                }
                chain = chain.isEmpty() ? seg : chain + "." + seg;
                if (!chains.contains(chain)) {
                    chains.add(chain);
                }
                cur = ((EntryProp) p).getItemType();
            }
        }
        chains.sort(Comparator.comparingInt(c -> c.split("\\.").length));
        List<Ctx> ctxs = new ArrayList<>();
        for (DynamicObject header : Store.rows(entity)) {
            ctxs.add(new Ctx(header, new HashMap<>()));
        }
        for (String chain : chains) {
            int dot = chain.lastIndexOf('.');
            String parentKey = dot < 0 ? "" : chain.substring(0, dot);
            String name = chain.substring(dot + 1);
            List<Ctx> expanded = new ArrayList<>();
            for (Ctx ctx : ctxs) {
                DynamicObject parent = parentKey.isEmpty() ? ctx.header : ctx.rows.get(parentKey);
                List<DynamicObject> entries = parent == null ? new ArrayList<>() : parent.getDynamicObjectCollection(name);
                if (entries.isEmpty()) {
                    entries = Arrays.asList((DynamicObject) null);
                }
                for (DynamicObject row : entries) {
                    Map<String, DynamicObject> rows = new LinkedHashMap<>(ctx.rows);
                    rows.put(chain, row);
                    expanded.add(new Ctx(ctx.header, rows));
                }
            }
            ctxs = expanded;
        }
        List<Ctx> passed = new ArrayList<>();
        for (Ctx ctx : ctxs) {
            if (conditions.stream().allMatch(f -> f.test(path -> resolve(ctx, path, true)))) {
                passed.add(ctx);
            }
        }
        for (int i = order.size() - 1; i >= 0; i--) {
            String[] o = order.get(i);
            Comparator<Ctx> cmp = (a, b) -> Values.sortCompare(resolve(a, o[0], false), resolve(b, o[0], false));
            passed.sort(o[1] == null ? cmp : cmp.reversed());
        }
        return passed;
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> order = new ArrayList<>();
        if (orderBy != null) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                if (!parts[0].isEmpty()) {
                    order.add(new String[] {parts[0], parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? "desc" : null});
                }
            }
        }
        return order;
    }

    /** A path's value in a flattened row; for filters, empty text, numbers and references read as blank, 0 and 0. */
    private static Object resolve(Ctx ctx, String path, boolean forFilter) {
        String best = "";
        for (String key : ctx.rows.keySet()) {
            if (path.startsWith(key + ".") && key.length() > best.length()) {
                best = key;
            }
        }
        DynamicObject obj = best.isEmpty() ? ctx.header : ctx.rows.get(best);
        if (obj == null) {
            return null;
        }
        String rest = best.isEmpty() ? path : path.substring(best.length() + 1);
        Object value = obj.get(rest);
        IDataEntityProperty p = propAt(obj.getDataEntityType(), rest);
        if (value instanceof DynamicObject || p instanceof BasedataProp) {
            Long id = Values.toLong(value);
            return id == null ? Long.valueOf(0L) : id;
        }
        if (value == null && forFilter && p instanceof FieldProp) {
            // a null reached through an empty reference ("auxpty.id") reads as the database's blank
            String typeName = ((FieldProp) p).getTypeName();
            return "string".equals(typeName) ? "" : "long".equals(typeName) || "int".equals(typeName)
                    || "decimal".equals(typeName) ? Long.valueOf(0L) : null;
        }
        return value;
    }
}
