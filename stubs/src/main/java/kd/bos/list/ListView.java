package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Stand-in for the platform's list view of an entity: the filter panel (metadata "filters",
 * common filter columns), the columns (metadata "columns", or the header fields), the rows the
 * filters let through, the selected rows, and the list's operations.
 */
public class ListView extends FormView implements IListView {
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final Map<String, List<Object>> chosen = new LinkedHashMap<>();
    private final List<IListColumn> columns = new ArrayList<>();
    private final ListSelectedRowCollection allRows = new ListSelectedRowCollection();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, EntityMetadataCache.getDataEntityType(parameter.getBillFormId()), parent, "listplugins");
        JSONArray filters = type.getMetadata().getJSONArray("filters");
        for (Object field : filters == null ? List.of() : filters) {
            filterColumns.add(new CommonFilterColumn(field.toString()));
        }
        JSONArray declared = type.getMetadata().getJSONArray("columns");
        List<String> keys = new ArrayList<>();
        if (declared != null) {
            declared.forEach(k -> keys.add(k.toString()));
        } else {
            for (IDataEntityProperty p : type.getProperties().values()) {
                if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                    keys.add(p.getName());
                }
            }
        }
        for (String key : keys) {
            columns.add(new IListColumn() {
                public String getListFieldKey() {
                    return key;
                }

                // setFixed has an empty body in this stub, so the column is never fixed, unlike
                // the platform's list column, which this call keeps fixed in the grid.
                public void setFixed(boolean fixed) {
                }
            });
        }
    }

    private void forEachListPlugin(java.util.function.Consumer<AbstractListPlugin> event) {
        forEachPlugin(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    protected void start() {
        EventObject e = new EventObject(this);
        forEachPlugin(p -> p.initialize());
        forEachPlugin(p -> p.registerListener(e));
        forEachPlugin(p -> p.afterCreateNewData(e));
        FilterContainerInitArgs init = new FilterContainerInitArgs(new FilterContainerInitEvent(filterColumns));
        forEachListPlugin(p -> p.filterContainerInit(init));
        for (FilterColumn column : filterColumns) {
            CommonFilterColumn c = (CommonFilterColumn) column;
            if (!c.getDefaultValues().isEmpty()) {
                chosen.put(c.getFieldName(), new ArrayList<>(c.getDefaultValues()));
            }
        }
        recordFilterColumns();
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(columns);
        forEachListPlugin(p -> p.beforeCreateListColumns(columnArgs));
        record("columns " + columns.stream().map(IListColumn::getListFieldKey).collect(Collectors.joining(", ")));
        forEachPlugin(p -> p.beforeBindData(e));
        refresh();
        forEachPlugin(p -> p.afterBindData(e));
    }

    private void recordFilterColumns() {
        filterColumns.forEach(c -> record("filter " + c));
    }

    /**
     * Reads the rows the filters let through (the panel's choices, a value by "=" and several by
     * "in", come to setFilter among its filters), and fires packageData for their cells.
     */
    @Override
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent();
        for (Map.Entry<String, List<Object>> c : chosen.entrySet()) {
            List<Object> values = new ArrayList<>(c.getValue());
            values.removeIf(v -> v == null || "".equals(v.toString()));
            if (!values.isEmpty()) {
                e.getQFilters().add(values.size() == 1 ? new QFilter(c.getKey(), "=", values.get(0)) : new QFilter(c.getKey(), "in", values));
            }
        }
        forEachListPlugin(p -> p.setFilter(e));
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        ListShowParameter list = (ListShowParameter) parameter;
        filters.addAll(list.getListFilterParameter().all());
        if (list.getLinkQueryPkIdCollection() != null) {
            filters.add(new QFilter("id", "in", list.getLinkQueryPkIdCollection()));
        }
        StringBuilder select = new StringBuilder("id");
        columns.forEach(c -> select.append(',').append(c.getListFieldKey()));
        boolean hasStatus = type.getProperty("billstatus") != null;
        if (hasStatus) {
            select.append(",billstatus");
        }
        // a column of an entry's field lists one row per entry row, with the entry row's pk
        String entry = columns.stream().map(IListColumn::getListFieldKey).filter(k -> k.contains(".") && type.findEntryType(k.substring(0, k.indexOf('.'))) != null)
                .map(k -> k.substring(0, k.indexOf('.'))).findFirst().orElse(null);
        if (entry != null) {
            select.append(',').append(entry).append(".id");
        }
        allRows.clear();
        List<Object> ids = new ArrayList<>();
        int index = 0;
        // This stub reads every matching row in one query, while the platform's list fetches its
        // rows a page at a time.
        for (DynamicObject row : QueryServiceHelper.query(type.getName(), select.toString(), filters.toArray(new QFilter[0]), e.getOrderBy())) {
            if (ids.contains(row.get("id")) && entry == null) {
                continue;
            }
            if (!ids.contains(row.get("id"))) {
                ids.add(row.get("id"));
            }
            allRows.add(new ListSelectedRow(row.get("id"), entry == null ? null : row.get(entry + ".id"), hasStatus ? row.getString("billstatus") : null));
            List<String> noLink = new ArrayList<>();
            for (IListColumn column : columns) {
                PackageDataEvent cell = new PackageDataEvent(new ColumnDesc(column.getListFieldKey()), row, new ArrayList<>());
                forEachListPlugin(p -> p.packageData(cell));
                noLink.addAll(cell.getNoLinkKey());
            }
            if (!noLink.isEmpty()) {
                record("row " + index + " (" + row.get("id") + ") no links: " + String.join(", ", noLink));
            }
            index++;
        }
        record("list " + type.getName() + " rows " + ids + " filters " + filters);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRowCollection getAllRows() {
        return allRows;
    }

    /** Selects the rows with those pks among the rows shown. */
    public void select(List<Object> pks) {
        selectedRows.clear();
        for (ListSelectedRow row : allRows) {
            if (pks.stream().anyMatch(pk -> pk.toString().equals(String.valueOf(row.getPrimaryKeyValue())))) {
                selectedRows.add(row);
            }
        }
        record("selected " + List.of(selectedRows.getPrimaryKeyValues()));
    }

    /** The filter panel: a column's values chosen, then the search. */
    public void filter(String field, List<Object> values) {
        chosen.put(field, values);
        filterColumns.stream().filter(c -> c.getFieldName().equals(field)).forEach(c -> ((CommonFilterColumn) c).choose(values));
        Map<String, List<Object>> current = new HashMap<>();
        current.put("FieldName", new ArrayList<>(List.of(field)));
        current.put("Value", values);
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        for (Map.Entry<String, List<Object>> c : chosen.entrySet()) {
            Map<String, List<Object>> map = new HashMap<>();
            map.put("FieldName", new ArrayList<>(List.of(c.getKey())));
            map.put("Value", c.getValue());
            custom.add(map);
        }
        Map<String, List<Map<String, List<Object>>>> all = new HashMap<>();
        all.put("customfilter", custom);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(current, new SearchClickEvent(all));
        forEachListPlugin(p -> p.filterContainerSearchClick(args));
        chosen.clear();
        for (Map<String, List<Object>> map : all.get("customfilter")) {
            chosen.put(map.get("FieldName").get(0).toString(), map.get("Value"));
        }
        recordFilterColumns();
        refresh();
    }

    /** The F7 of a filter panel column: the filters the plug-ins give its choice list. */
    public void filterF7(String field) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(field, new ArrayList<>());
        forEachListPlugin(p -> p.filterContainerBeforeF7Select(e));
        record("filter F7 " + field + " filters " + e.getQfilters());
    }

    /** Toolbar item clicks reach every list plug-in, as the list's toolbar is theirs. */
    @Override
    protected List<AbstractFormPlugin> itemClickListeners() {
        return new ArrayList<>(plugins);
    }

    /** A hyperlink on a row's cell: the plug-ins, then (unless cancelled) the row's bill. */
    public void link(String field, int row) {
        ListSelectedRow selected = allRows.get(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(field, row, selected));
        forEachListPlugin(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(selected.getPrimaryKeyValue(), OperationStatus.VIEW);
        }
    }

    /** Opens the bill of a row (or a new one): beforeShowBill, then the bill form. */
    public void showBill(Object pk, OperationStatus status) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(type.getName());
        bill.setPkId(pk);
        bill.setStatus(status);
        bill.setAppId(parameter.getAppId());
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(bill);
        forEachListPlugin(p -> p.beforeShowBill(e));
        showForm(bill);
    }

    @Override
    protected ListSelectedRowCollection operationRows() {
        return selectedRows;
    }

    /** "new" opens a new bill; other operations run on the selected rows. */
    @Override
    protected OperationResult execute(String operateKey) {
        if ("new".equals(operateKey)) {
            showBill(null, OperationStatus.ADDNEW);
            return null;
        }
        return OperationServiceHelper.executeOperate(operateKey, type.getName(), selectedRows.getPrimaryKeyValues(), OperateOption.create());
    }

    /** The list shows the rows as the operation left them. */
    @Override
    protected void afterExecute() {
        refresh();
    }
}
