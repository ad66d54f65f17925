package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform's form data model over one row of the form's entity. A field of an
 * entry is read and written on a row of that entry (the current row when none is given);
 * a value that changes outside beginInit/endInit fires propertyChanged on the view's plug-ins.
 */
public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final FormView view;
    private DynamicObject data;
    private boolean init;
    private boolean changed;
    private final Map<String, Integer> currentRows = new HashMap<>();

    protected AbstractFormDataModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.data = new DynamicObject(type);
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The flag is ignored in this stub, so the row always comes with its entries; on the platform
     * the flag decides whether entry rows are included.
     */
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    /** The entry that holds a field, or null for a header field (the header's own "id" included). */
    public String entryOf(String key) {
        return type.getProperty(key) != null ? null : entryOf(type, key);
    }

    private static String entryOf(DynamicObjectType owner, String key) {
        for (EntryProp entry : owner.getEntryProps()) {
            DynamicObjectType item = entry.getDynamicCollectionItemPropertyType();
            if (item.getProperty(key) != null) {
                return entry.getName();
            }
            String deeper = entryOf(item, key);
            if (deeper != null) {
                return deeper;
            }
        }
        return null;
    }

    private DynamicObject owner(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index < rows.size() ? rows.get(index) : null;
    }

    public Object getValue(String key) {
        return getValue(key, -1);
    }

    public Object getValue(String key, int row) {
        DynamicObject owner = owner(key, row);
        return owner == null ? null : owner.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        Object old = owner.get(key);
        IDataEntityProperty field = type.findProperty(key);
        owner.set(key, field instanceof MulBasedataProp && value instanceof Object[] ? mulBasedataRows((MulBasedataProp) field, owner, (Object[]) value) : value);
        if (!init && !same(old, owner.get(key))) {
            changed = true;
            IDataEntityProperty property = type.findProperty(key);
            int index = row < 0 && entryOf(key) != null ? getEntryCurrentRowIndex(entryOf(key)) : row;
            view.firePropertyChanged(new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(Math.max(index, 0), old, owner.get(key))}));
        }
    }

    /** A multi-select base data field set by ids: one row per id, holding that row of the field's entity as it names it now. */
    private static DynamicObjectCollection mulBasedataRows(MulBasedataProp field, DynamicObject owner, Object[] ids) {
        DynamicObjectCollection rows = new DynamicObjectCollection(field.getItemType());
        for (Object id : ids) {
            rows.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(id, field.getBaseEntityId()));
        }
        return rows;
    }

    /** Whether a field keeps its value: references by their ids, decimals by value (no change fires no event). */
    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return a != null && b != null && DynamicObject.toLong(a) == DynamicObject.toLong(b);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    /** The rows of an entry at any depth (a sub-entry's rows are those of the current parent row). */
    public DynamicObjectCollection getEntryEntity(String entry) {
        DynamicObjectType entryType = type.findEntryType(entry);
        DynamicObject parent = data;
        if (entryType.getParent() != type) {
            DynamicObjectCollection parents = getEntryEntity(entryType.getParent().getName());
            int index = getEntryCurrentRowIndex(entryType.getParent().getName());
            parent = index < parents.size() ? parents.get(index) : parents.addNew();
        }
        return parent.getDynamicObjectCollection(entry);
    }

    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    public void createNewEntryRow(String entry) {
        batchCreateNewEntryRow(entry, 1);
    }

    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            getEntryEntity(entry).addNew();
            rows[i] = getEntryRowCount(entry) - 1;
            view.fireAfterAddRow(new AfterAddRowEventArgs());
        }
        changed |= !init;
        return rows;
    }

    public void batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        for (int i = 0; i < setter.getCount(); i++) {
            DynamicObject row = getEntryEntity(entry).addNew();
            for (Map.Entry<String, Object> v : setter.getRow(i).entrySet()) {
                row.set(v.getKey(), v.getValue());
            }
        }
    }

    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection all = getEntryEntity(entry);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            all.remove(sorted[i]);
        }
    }

    public void beginInit() {
        init = true;
    }

    public void endInit() {
        init = false;
    }

    public boolean getDataChanged() {
        return changed;
    }

    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }
}
