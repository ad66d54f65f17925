package kd.bos.host;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.message.Outbox;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.ImportDataHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The host runner: plays the platform's part for a script of steps, one per line, and prints
 * what each step caused. Steps:
 * <pre>
 * load &lt;data.json&gt;                     rows of entities: {"entity": [{field: value, entry: [{...}]}]}
 * user &lt;userId&gt; [orgId]                 the current user and org
 * scheme &lt;schemeId&gt; [userId|-] [appId]   run a saved auto-exec scheme
 * call &lt;class&gt;.&lt;method&gt; [json args]     call a public static method ({"entity": e, "id": n} gives a row;
 *                                       a view or model parameter gets the current form's)
 * show &lt;entity&gt; [field,field...]        print an entity's rows
 * op &lt;entity&gt; &lt;opKey&gt; &lt;id,id...|rows.json&gt;  run an operation on saved rows, or on a file's unsaved rows
 * import &lt;entity&gt; &lt;rows.json&gt;          import rows ([{field: value}], references as {"number": ...});
 *                                       into the open bill form of the entity, through its plug-ins
 * open &lt;formId&gt; [pk|-] [json params]      open a form (a bill with its row when a pk is given)
 * list &lt;entity&gt; [json params]            open the list of an entity
 * set &lt;field&gt; &lt;json value&gt; [row]         set a field of the current form
 * click &lt;key&gt;                           click a button or toolbar item
 * do &lt;opKey&gt;                            run the form's operation
 * select &lt;pk,pk...&gt;                     select list rows
 * select &lt;row,row...&gt; &lt;entry&gt;            select rows of a form's entry grid
 * data [entry] &lt;field,field...&gt;        print the current form's fields, or its entry's rows
 * filter &lt;field&gt; &lt;json values&gt;          choose in the list's filter panel
 * filterf7 &lt;field&gt;                      open a filter panel column's F7
 * answer &lt;Yes|No|OK|Cancel&gt;             answer the message box shown last
 * f7 &lt;field&gt; &lt;json value&gt; [row]          choose a base data field through its F7 ([ids] for a multi-select one)
 * link &lt;field&gt; [row]                    click a hyperlink (list row, or entry row)
 * close [json data]                     close the current form, returning the data
 * progress [n]                          tick the current form's started progress bars n times (1)
 * </pre>
 * Dates in data are "yyyy-MM-dd[ HH:mm:ss]" or "now", "now-8d", "now-4M".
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
                    System.out.println("  failed: " + (e instanceof InvocationTargetException ? e.getCause().getMessage() : e));
                }
                for (String effect : FormView.drainEffects()) {
                    System.out.println("  " + effect);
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
            case "op":
                String[] o = line.split("\\s+");
                OperationResult r = o[3].endsWith(".json")
                        ? OperationServiceHelper.executeOperate(o[2], o[1], rows(o[1], Files.readString(base.resolve(o[3]), StandardCharsets.UTF_8)), OperateOption.create())
                        : OperationServiceHelper.executeOperate(o[2], o[1], o[3].split(","), OperateOption.create());
                System.out.println("  success " + r.isSuccess() + " " + r.getSuccessPkIds());
                r.getMessages().forEach(m -> System.out.println("  " + m));
                break;
            case "import":
                String[] i = line.split("\\s+");
                JSONArray imported = JSON.parseArray(Files.readString(base.resolve(i[2]), StandardCharsets.UTF_8));
                FormView bill = FormView.current();
                boolean intoBill = bill != null && !(bill instanceof ListView) && bill.getModel().getDataEntityType().getName().equals(i[1]);
                (intoBill ? bill.importData(imported) : ImportDataHelper.importData(i[1], imported)).forEach(m -> System.out.println("  " + m));
                break;
            default:
                formStep(words[0], line.split("\\s+", 2).length > 1 ? line.split("\\s+", 2)[1] : "");
        }
    }

    /** A step on the current form. */
    private static void formStep(String step, String rest) {
        String[] a = rest.split("\\s+");
        FormView view = FormView.current();
        switch (step) {
            case "open": {
                FormShowParameter p;
                if (a.length > 1 && !"-".equals(a[1])) {
                    p = new BillShowParameter();
                    ((BillShowParameter) p).setPkId(a[1]);
                    p.setStatus(OperationStatus.VIEW);
                } else {
                    p = new FormShowParameter();
                }
                p.setFormId(a[0]);
                p.setAppId(app(a[0]));
                if (a.length > 2) {
                    JSONObject params = JSON.parseObject(rest.split("\\s+", 3)[2]);
                    params.replaceAll((k, v) -> v instanceof Integer ? Long.valueOf((Integer) v) : v);
                    p.setCustomParams(params);
                }
                FormView.open(p, null);
                break;
            }
            case "list": {
                ListShowParameter p = new ListShowParameter();
                p.setFormId("bos_list");
                p.setBillFormId(a[0]);
                p.setAppId(app(a[0]));
                if (a.length > 1) {
                    p.setCustomParams(JSON.parseObject(rest.split("\\s+", 2)[1]));
                }
                FormView.open(p, null);
                break;
            }
            case "set":
            case "f7": {
                IDataEntityProperty p = view.getModel().getDataEntityType().findProperty(a[0]);
                Object value = value(((DynamicProperty) p).getType(), JSON.parse(a[1]));
                int row = a.length > 2 ? Integer.parseInt(a[2]) : -1;
                String entry = ((FormDataModel) view.getModel()).entryOf(a[0]);
                if (row >= 0 && entry != null) {
                    // working on a row makes it the entry's current row
                    ((FormDataModel) view.getModel()).setEntryCurrentRowIndex(entry, row);
                }
                if ("set".equals(step)) {
                    view.getModel().setValue(a[0], value, row);
                } else {
                    view.f7(a[0], value, row);
                }
                break;
            }
            case "click":
                view.click(a[0]);
                break;
            case "do":
                view.invokeOperation(a[0]);
                break;
            case "select":
                if (view instanceof ListView) {
                    ((ListView) view).select(List.of((Object[]) a[0].split(",")));
                } else {
                    EntryGrid grid = view.getControl(a[1]);
                    grid.selectRows(Arrays.stream(a[0].split(",")).mapToInt(Integer::parseInt).toArray(), 0);
                }
                break;
            case "data":
                DynamicObject data = view.getModel().getDataEntity();
                if (a.length > 1) {
                    int r = 0;
                    for (DynamicObject entryRow : data.getDynamicObjectCollection(a[0])) {
                        view.record(a[0] + " " + r++ + ": " + values(entryRow, a[1]));
                    }
                } else {
                    view.record("data: " + values(data, a[0]));
                }
                break;
            case "filter":
                ((ListView) view).filter(a[0], new ArrayList<>(JSON.parseArray(rest.split("\\s+", 2)[1])));
                break;
            case "filterf7":
                ((ListView) view).filterF7(a[0]);
                break;
            case "answer":
                view.answer(MessageBoxResult.valueOf(a[0]));
                break;
            case "link":
                int row = a.length > 1 ? Integer.parseInt(a[1]) : 0;
                if (view instanceof ListView) {
                    ((ListView) view).link(a[0], row);
                } else {
                    EntryGrid grid = view.getControl(((FormDataModel) view.getModel()).entryOf(a[0]));
                    grid.clickHyperLink(a[0], row);
                }
                break;
            case "progress":
                for (int t = rest.isEmpty() ? 1 : Integer.parseInt(a[0]); t > 0 && FormView.current() == view; t--) {
                    view.tickProgress();
                }
                break;
            case "close":
                if (!rest.isEmpty()) {
                    view.returnDataToParent(JSON.parse(rest));
                }
                view.close();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** The app a form is opened in: the prefix of its id, as from that app's menu. */
    private static String app(String formId) {
        return formId.substring(0, Math.max(formId.indexOf('_'), 0));
    }

    private static String values(DynamicObject row, String fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields.split(",")) {
            text.append(text.length() == 0 ? "" : ", ").append(field).append('=').append(row.get(field));
        }
        return text.toString();
    }

    /** The rows of a file of one entity's rows ([{field: value}]), unsaved. */
    public static DynamicObject[] rows(String entity, String json) {
        JSONArray rows = (JSONArray) JSON.parse(json, Feature.OrderedField);
        DynamicObject[] objs = new DynamicObject[rows.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = BusinessDataServiceHelper.newDynamicObject(entity);
            fill(objs[i], rows.getJSONObject(i));
        }
        return objs;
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

    /** Sets the fields of a row from its JSON (references by id, entries as arrays). */
    public static void fill(DynamicObject obj, JSONObject row) {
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
            case "entry": return ((JSONArray) v).stream().map(id -> Long.valueOf(id.toString())).toArray();
            default: return Long.valueOf(v.toString());
        }
    }

    /** Parses "yyyy-MM-dd[ HH:mm:ss]", "now", "now-8d", "now+1M", "now-1y". */
    public static Date date(String s) {
        if (s.startsWith("now")) {
            Calendar c = Calendar.getInstance();
            if (s.length() > 3) {
                int n = Integer.parseInt(s.substring(3, s.length() - 1).replace("+", ""));
                char unit = s.charAt(s.length() - 1);
                c.add(unit == 'M' ? Calendar.MONTH : unit == 'y' ? Calendar.YEAR : Calendar.DAY_OF_MONTH, n);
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
        if (type == IFormView.class || type == IDataModel.class) {
            return type == IFormView.class ? FormView.current() : FormView.current().getModel();
        }
        if (type == DynamicObject.class && v instanceof JSONObject) {
            return BusinessDataServiceHelper.loadSingle(((JSONObject) v).get("id"), ((JSONObject) v).getString("entity"));
        }
        if (Map.class.isAssignableFrom(type) && generic instanceof ParameterizedType && v instanceof JSONObject) {
            Type[] kv = ((ParameterizedType) generic).getActualTypeArguments();
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                map.put(convert(e.getKey(), (Class<?>) kv[0], kv[0]), convert(e.getValue(), (Class<?>) kv[1], kv[1]));
            }
            return map;
        }
        if (v == null || type.isInstance(v) && !(v instanceof JSONArray)) {
            return v;
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, v.toString());
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(v.toString());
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
