package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.ImportDataHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Stand-in for the platform's form view. A form is described by metadata/&lt;formId&gt;.json
 * (its fields make the model; "plugins" lists its plug-in classes, "listplugins" those of its
 * list, "controls" maps a control key to its class when it is not an entry grid, a base data
 * field or the list grid, "items" maps a toolbar item to the operation it runs). The view fires the plug-ins' events in the platform's order and
 * records each effect a plug-in asks for; the runner prints them.
 */
public class FormView implements IFormView {
    private static final List<String> EFFECTS = new ArrayList<>();
    private static FormView current;

    protected final FormShowParameter parameter;
    protected final MainEntityType type;
    protected final FormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final FormView parent;
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new LinkedHashMap<>();
    private final Map<String, List<AbstractFormPlugin>> itemListeners = new LinkedHashMap<>();
    private ConfirmCallBackListener pendingConfirm;
    private String pendingCustomValue;
    private Object returnData;

    protected FormView(FormShowParameter parameter, MainEntityType type, FormView parent, String pluginKey) {
        this.parameter = parameter;
        this.type = type;
        this.parent = parent;
        this.model = new FormDataModel(type, this);
        for (Object name : type.getMetadata().getJSONArray(pluginKey) == null ? List.of() : type.getMetadata().getJSONArray(pluginKey)) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make plug-in " + name, e);
            }
        }
    }

    /** The form the runner acts on: the one opened last and not closed. */
    public static FormView current() {
        return current;
    }

    /** Records an effect for the runner to print. */
    public void record(String effect) {
        EFFECTS.add(effect);
    }

    /** The effects recorded since the last call, removed. */
    public static List<String> drainEffects() {
        List<String> effects = new ArrayList<>(EFFECTS);
        EFFECTS.clear();
        return effects;
    }

    /** Opens a form (a bill when the parameter is a BillShowParameter or names an entity with a pk, a list for a ListShowParameter). */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view;
        if (parameter instanceof ListShowParameter) {
            view = new ListView((ListShowParameter) parameter, parent);
        } else {
            view = new FormView(parameter, EntityMetadataCache.getDataEntityType(parameter.getFormId()), parent, "plugins");
        }
        current = view;
        view.start();
        return view;
    }

    protected void forEachPlugin(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** Fires the opening events: initialize, registerListener, new or loaded data, bind. */
    protected void start() {
        EventObject e = new EventObject(this);
        forEachPlugin(AbstractFormPlugin::initialize);
        forEachPlugin(p -> p.registerListener(e));
        fireGetEntityType();
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            model.setDataEntity(BusinessDataServiceHelper.loadSingle(pk, type.getName()));
            forEachPlugin(p -> {
                if (p instanceof AbstractBillPlugIn) {
                    ((AbstractBillPlugIn) p).afterLoadData(e);
                }
            });
        } else {
            BizDataEventArgs args = new BizDataEventArgs(null);
            forEachPlugin(p -> p.createNewData(args));
            if (args.getDataEntity() != null) {
                model.setDataEntity(args.getDataEntity());
            }
            newDataDefaults();
            forEachPlugin(p -> p.afterCreateNewData(e));
        }
        forEachPlugin(p -> p.beforeBindData(e));
        forEachPlugin(p -> p.afterBindData(e));
        model.setDataChanged(false);
    }

    private static void clearIds(DynamicObject row) {
        row.set("id", 0L);
        for (EntryProp entry : row.getDynamicObjectType().getEntryProps()) {
            row.getDynamicObjectCollection(entry.getName()).forEach(FormView::clearIds);
        }
    }

    /**
     * Excel import into this bill form: each row passes the bill plug-ins' beforeImportData (a
     * cancel drops the row and logs its message), then the entity's import; returns the log.
     */
    public List<String> importData(JSONArray rows) {
        JSONArray accepted = new JSONArray();
        List<String> cancelled = new ArrayList<>();
        for (Object row : rows) {
            BeforeImportDataEventArgs e = new BeforeImportDataEventArgs((JSONObject) row);
            forEachPlugin(p -> {
                if (p instanceof AbstractBillPlugIn && !e.isCancel()) {
                    ((AbstractBillPlugIn) p).beforeImportData(e);
                }
            });
            if (e.isCancel()) {
                cancelled.add(e.getCancelMessage());
            } else {
                accepted.add(row);
            }
        }
        List<String> log = ImportDataHelper.importData(type.getName(), accepted);
        log.addAll(cancelled);
        return log;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            JSONObject declared = type.getMetadata().getJSONObject("controls");
            String className = declared != null && declared.containsKey(k) ? declared.getString(k) : defaultControl(k);
            try {
                Control control = (Control) Class.forName(className).getDeclaredConstructor().newInstance();
                control.bind(k, this);
                return control;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make control " + k, e);
            }
        });
    }

    private String defaultControl(String key) {
        IDataEntityProperty p = type.findProperty(key);
        if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
            return "kd.bos.form.control.EntryGrid";
        }
        if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            return "kd.bos.form.field.BasedataEdit";
        }
        return "billlistap".equals(key) ? "kd.bos.list.BillList" : "kd.bos.form.control.Control";
    }

    public void addClickListeners(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    public void addItemClickListeners(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            itemListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    /** A button (or, when no plug-in listens to that key, a toolbar item) is clicked. */
    public void click(String key) {
        if (clickListeners.containsKey(key)) {
            Control source = getControl(key);
            BeforeClickEvent before = new BeforeClickEvent(source);
            clickListeners.get(key).forEach(p -> p.beforeClick(before));
            if (!before.isCancel()) {
                clickListeners.get(key).forEach(p -> p.click(new EventObject(source)));
            }
            return;
        }
        List<AbstractFormPlugin> listeners = itemClickListeners();
        BeforeItemClickEvent before = new BeforeItemClickEvent(key);
        listeners.forEach(p -> p.beforeItemClick(before));
        if (!before.isCancel()) {
            listeners.forEach(p -> p.itemClick(new ItemClickEvent(key)));
            JSONObject items = type.getMetadata().getJSONObject("items");
            if (items != null && items.containsKey(key)) {
                invokeOperation(items.getString(key));
            }
        }
    }

    /** The plug-ins that hear toolbar item clicks: those that listen to a toolbar. */
    protected List<AbstractFormPlugin> itemClickListeners() {
        List<AbstractFormPlugin> listeners = new ArrayList<>();
        itemListeners.values().forEach(l -> l.stream().filter(p -> !listeners.contains(p)).forEach(listeners::add));
        return listeners;
    }

    /**
     * The F7 of a base data field (the form's entity type asked for again, as on each request):
     * beforeF7Select (may cancel, may filter the choices), the value, afterF7Select.
     */
    public void f7(String field, Object value, int row) {
        BasedataEdit edit = getControl(field);
        IDataEntityProperty property = type.findProperty(field);
        fireGetEntityType();
        String entity = property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId() : ((BasedataProp) property).getBaseEntityId();
        ListShowParameter list = ShowFormHelper.createShowListForm(entity, false, 0, true);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(property, row, list);
        edit.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(before));
        if (before.isCancel()) {
            record("F7 " + field + " cancelled");
            return;
        }
        List<Object> choices = QueryServiceHelper.queryPrimaryKeys(list.getBillFormId(), list.getListFilterParameter().all().toArray(new QFilter[0]), "id", -1);
        record("F7 " + field + " choices " + choices);
        model.setValue(field, value, row);
        edit.getAfterF7SelectListeners().forEach(l -> l.afterF7Select(new AfterF7SelectEvent()));
    }

    /** One tick of the form's started progress bars: each asks its listeners for the progress, and stops at 100. */
    public void tickProgress() {
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof ProgressBar && ((ProgressBar) control).isStarted()) {
                int progress = ((ProgressBar) control).tick();
                record("progress bar " + control.getKey() + " at " + progress + "%");
                if (progress >= 100) {
                    ((ProgressBar) control).stop();
                }
            }
        }
    }

    /** The plug-ins may adjust the form's entity type (getEntityType), as the platform asks when it builds the form's model. */
    private void fireGetEntityType() {
        GetEntityTypeEventArgs args = new GetEntityTypeEventArgs();
        forEachPlugin(p -> p.getEntityType(args));
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        forEachPlugin(p -> p.propertyChanged(args));
    }

    public void fireAfterAddRow(AfterAddRowEventArgs args) {
        forEachPlugin(p -> p.afterAddRow(args));
    }

    /** The list rows an operation works on: none on a form, whose operations work on the bill being edited. */
    protected ListSelectedRowCollection operationRows() {
        return new ListSelectedRowCollection();
    }

    /** Runs an operation of the form: beforeDoOperation, the entity's operation, afterDoOperation. */
    @Override
    public void invokeOperation(String operateKey) {
        FormOperate source = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source, operationRows());
        forEachPlugin(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            record("operation " + operateKey + " cancelled");
            return;
        }
        OperationResult result = execute(operateKey);
        if (result != null) {
            record("operation " + operateKey + ": " + result);
            afterExecute();
        }
        forEachPlugin(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operateKey, result)));
    }

    /**
     * The values new data starts with: the metadata's "defaults" (field to value), and its main
     * org field ("mainorg") the org given by the custom parameter of that name, else the current org.
     */
    private void newDataDefaults() {
        JSONObject defaults = type.getMetadata().getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach(model.getDataEntity()::set);
        }
        String mainOrg = type.getMetadata().getString("mainorg");
        if (mainOrg != null) {
            Object org = parameter.getCustomParam(mainOrg);
            model.getDataEntity().set(mainOrg, org == null || "".equals(org.toString()) ? RequestContext.get().getOrgId() : Long.valueOf(org.toString()));
        }
    }

    /**
     * The entity's operation on the bill's data. Three are the view's own: "refresh" loads the
     * bill again and binds it, "copy" makes the data shown a new bill (no ids, no number, status
     * new, billstatus A) and fires afterCopyData, "newentry" adds a row to the form's first entry
     * and makes it the current row.
     */
    protected OperationResult execute(String operateKey) {
        if ("refresh".equals(operateKey) && DynamicObject.toLong(model.getDataEntity().getPkValue()) != 0L) {
            EventObject e = new EventObject(this);
            model.setDataEntity(BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), type.getName()));
            forEachPlugin(p -> p.beforeBindData(e));
            forEachPlugin(p -> p.afterBindData(e));
            model.setDataChanged(false);
            return null;
        }
        if ("copy".equals(operateKey)) {
            clearIds(model.getDataEntity());
            if (model.getDataEntity().containsProperty("billno")) {
                model.getDataEntity().set("billno", null);
            }
            if (model.getDataEntity().containsProperty("billstatus")) {
                model.getDataEntity().set("billstatus", "A");
            }
            parameter.setStatus(OperationStatus.ADDNEW);
            record("copied into a new bill");
            EventObject e = new EventObject(this);
            forEachPlugin(p -> {
                if (p instanceof AbstractBillPlugIn) {
                    ((AbstractBillPlugIn) p).afterCopyData(e);
                }
            });
            return null;
        }
        if ("newentry".equals(operateKey)) {
            String entry = type.getEntryProps().get(0).getName();
            model.createNewEntryRow(entry);
            model.setEntryCurrentRowIndex(entry, model.getEntryRowCount(entry) - 1);
            return null;
        }
        return OperationServiceHelper.executeOperate(operateKey, type.getName(), new DynamicObject[] {model.getDataEntity()}, OperateOption.create());
    }

    /** What the view does itself once the entity's operation has run: nothing on a form. */
    protected void afterExecute() {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        record("visible " + visible + ": " + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        record("enable " + enable + ": " + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        record("enable " + enable + " row " + row + ": " + String.join(", ", keys));
    }

    @Override
    public void showForm(FormShowParameter child) {
        record("show form: " + child);
        String formId = child instanceof ListShowParameter ? ((ListShowParameter) child).getBillFormId() : child.getFormId();
        if (formId != null && EntityMetadataCache.exists(formId)) {
            open(child, this);
        }
    }

    @Override
    public void showMessage(String message) {
        record("message: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        record("operation result: " + result);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Object buttonCaptions, String customValue) {
        pendingConfirm = listener;
        pendingCustomValue = customValue;
        record("confirm (" + options + ", " + listener.getCallBackId() + "): " + message + (detail == null ? "" : " / " + detail));
    }

    /** Answers the message box shown last; its OK button answers Yes, as the plug-ins read it. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(listener.getCallBackId(), result == MessageBoxResult.OK ? MessageBoxResult.Yes : result, pendingCustomValue);
        if (listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(e);
        } else {
            forEachPlugin(p -> p.confirmCallBack(e));
        }
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** Closes the form: beforeClosed may cancel; the form that opened it becomes the current one. */
    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent();
        forEachPlugin(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            record("close cancelled");
            return;
        }
        record("closed " + (parameter instanceof ListShowParameter ? "list of " + type.getName() : parameter.getFormId()) + (returnData == null ? "" : " returning " + returnData));
        if (current == this) {
            current = parent;
        }
    }
}
