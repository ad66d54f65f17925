package kd.bos.host;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.message.Outbox;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The host runner: plays the platform's part for a script of steps, one per line, and prints
 * what each step caused. Steps:
 * <pre>
 * load &lt;data.json&gt;                     rows of entities: {"entity": [{field: value, entry: [{...}]}]}
 * user &lt;userId&gt; [orgId]                 the current user and org
 * scheme &lt;schemeId&gt; [userId|-] [appId]   run a saved auto-exec scheme
 * call &lt;class&gt;.&lt;method&gt; [json args]     call a public static method
 * show &lt;entity&gt; [field,field...]        print an entity's rows
 * </pre>
 * Dates in data and arguments are "yyyy-MM-dd[ HH:mm:ss]" or "now", "now-8d", "now-4M".
 */
public class Runner {
    private final Path base;

    public Runner(Path base) {
        this.base = base;
    }

    public static void main(String[] args) throws IOException {
        Path script = Path.of(args[0]);
        Runner runner = new Runner(script.toAbsolutePath().getParent());
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                System.out.println("> " + line.trim());
                try {
                    runner.step(line.trim());
                } catch (Exception e) {
                    System.out.println("  failed: " + e);
                }
                for (String message : Outbox.drain()) {
                    System.out.println("  " + message);
                }
            }
        }
    }

    /** Runs one step. */
    public void step(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "load":
                load(Files.readString(base.resolve(words[1]), StandardCharsets.UTF_8));
                break;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(words[1]));
                if (words.length > 2) {
                    RequestContext.get().setOrgId(Long.parseLong(words[2]));
                }
                break;
            case "scheme":
                String[] a = line.split("\\s+");
                Object user = a.length > 2 && !"-".equals(a[2]) ? a[2] : null;
                call("kd.macc.sca.common.helper.ScaAutoExecShemeHelper.executeSchemeById",
                        JSON.toJSONString(new Object[] {"MANUAL", a[1], user, a.length > 3 ? a[3] : null}));
                break;
            case "call":
                Object result = call(words[1], words.length > 2 ? words[2] : "[]");
                System.out.println("  returned " + result);
                break;
            case "show":
                show(words[1], words.length > 2 ? words[2] : null);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + words[0]);
        }
    }

    /** Saves the rows of a data file. */
    public static void load(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            for (Object row : (JSONArray) e.getValue()) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(e.getKey());
                fill(obj, (JSONObject) row);
                SaveServiceHelper.save(new DynamicObject[] {obj});
            }
            System.out.println("  loaded " + ((JSONArray) e.getValue()).size() + " " + e.getKey());
        }
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, Object> f : row.entrySet()) {
            IDataEntityProperty p = type.getProperty(f.getKey());
            if (p instanceof EntryProp) {
                for (Object sub : (JSONArray) f.getValue()) {
                    fill(obj.getDynamicObjectCollection(f.getKey()).addNew(), (JSONObject) sub);
                }
            } else if (p == null) {
                throw new IllegalArgumentException(type.getName() + " has no field " + f.getKey());
            } else {
                obj.set(f.getKey(), value(((DynamicProperty) p).getType(), f.getValue()));
            }
        }
    }

    private static Object value(String type, Object v) {
        if (v == null) {
            return null;
        }
        switch (type) {
            case "date": return date(v.toString());
            case "decimal": return new BigDecimal(v.toString());
            case "text": return v.toString();
            case "bool": return Boolean.valueOf(v.toString()) || "1".equals(v.toString());
            case "int": return Integer.valueOf(v.toString());
            default: return Long.valueOf(v.toString());
        }
    }

    /** Parses "yyyy-MM-dd[ HH:mm:ss]", "now", "now-8d", "now+1M". */
    public static Date date(String s) {
        if (s.startsWith("now")) {
            Calendar c = Calendar.getInstance();
            if (s.length() > 3) {
                int n = Integer.parseInt(s.substring(3, s.length() - 1).replace("+", ""));
                char unit = s.charAt(s.length() - 1);
                c.add(unit == 'M' ? Calendar.MONTH : unit == 'y' ? Calendar.YEAR : unit == 'h' ? Calendar.HOUR : Calendar.DAY_OF_MONTH, n);
            }
            return c.getTime();
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Calls a public static method with JSON arguments converted to its parameter types. */
    public static Object call(String target, String jsonArgs) throws Exception {
        int dot = target.lastIndexOf('.');
        Class<?> owner = Class.forName(target.substring(0, dot));
        JSONArray args = JSON.parseArray(jsonArgs);
        for (Method m : owner.getMethods()) {
            if (m.getName().equals(target.substring(dot + 1)) && m.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(args.get(i), m.getParameterTypes()[i], m.getGenericParameterTypes()[i]);
                }
                return m.invoke(null, values);
            }
        }
        throw new NoSuchMethodException(target + " with " + args.size() + " arguments");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object v, Class<?> type, Type generic) {
        if (v == null || type.isInstance(v) && !(v instanceof JSONArray)) {
            return v;
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, v.toString());
        }
        if (type == Date.class) {
            return date(v.toString());
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(v.toString());
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(v.toString());
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(v.toString());
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(v.toString());
        }
        if (type == String.class) {
            return v.toString();
        }
        return JSON.parseObject(JSON.toJSONString(v), generic);
    }

    /** Prints the rows of an entity, whole or with the fields given. */
    public static void show(String entity, String fields) {
        if (fields == null) {
            for (DynamicObject row : BusinessDataServiceHelper.load(entity, "id", null)) {
                System.out.println("  " + row);
            }
        } else {
            for (DynamicObject row : QueryServiceHelper.query(entity, fields, null, "id")) {
                System.out.println("  " + row);
            }
        }
    }
}
