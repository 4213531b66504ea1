// Stand-in for the host platform: loads entity schemas (metadata/NAME.json on the class path) and their operation bindings.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public final class Metadata {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, JSONObject> SCHEMAS = new HashMap<>();

    private Metadata() {
    }

    /** The type of an entity; fails when it has no schema. */
    public static synchronized MainEntityType get(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            type = new MainEntityType(entity);
            type.addProperty(new FieldProp("id", "long"));
            addFields(type, schema(entity).getJSONObject("fields"));
            TYPES.put(entity, type);
        }
        return type;
    }

    /** The plug-in classes the schema binds to an operation key (none when unbound). */
    public static List<String> plugins(String entity, String opKey) {
        List<String> names = new ArrayList<>();
        JSONObject ops = schema(entity).getJSONObject("operations");
        JSONArray bound = ops == null ? null : ops.getJSONArray(opKey);
        if (bound != null) {
            bound.forEach(o -> names.add(o.toString()));
        }
        return names;
    }

    /** The convert rule from one entity to another (metadata/SOURCE-TARGET.json). */
    public static JSONObject convertRule(String source, String target) {
        JSONObject rule = read(source + "-" + target);
        if (rule == null) {
            throw new IllegalStateException("No convert rule from " + source + " to " + target);
        }
        return rule;
    }

    private static synchronized JSONObject schema(String entity) {
        JSONObject schema = SCHEMAS.get(entity);
        if (schema == null) {
            schema = read(entity);
            if (schema == null) {
                throw new IllegalStateException("No schema for entity " + entity);
            }
            SCHEMAS.put(entity, schema);
        }
        return schema;
    }

    private static JSONObject read(String name) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) {
                return null;
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            Object spec = field.getValue();
            if (spec instanceof JSONObject) {
                DynamicObjectType rowType = new DynamicObjectType(name);
                rowType.addProperty(new FieldProp("id", "long"));
                rowType.addProperty(new FieldProp("seq", "int"));
                addFields(rowType, (JSONObject) spec);
                type.addProperty(new EntryProp(name, rowType));
            } else {
                String typeName = spec.toString();
                switch (typeName) {
                    case "string":
                    case "long":
                    case "int":
                    case "decimal":
                    case "date":
                    case "boolean":
                        type.addProperty(new FieldProp(name, typeName));
                        break;
                    default:
                        type.addProperty(new BasedataProp(name, typeName));
                }
            }
        }
    }
}
