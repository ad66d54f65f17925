/*
 * Lets a user build an auxiliary-property combination and hands it back to the form that opened
 * it. When new data is created, it reads the org, account ids and an earlier selection from the
 * show parameters. It adds one entry row for each auxiliary property enabled on the leaf accounts,
 * then refills the saved conditions and value ids. F7 listeners limit which properties and values
 * each row can pick, and setValueProp points the multi-value field at the row's source entity. The
 * OK button returns the entry data as JSON plus a readable expression to the parent, then closes.
 */
package kd.macc.sca.formplugin.feealloc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AccountViewHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.helper.DynamicObjectHelper;

/**
 * <h1>维护辅助属性组合界面</h1>
 * <p>维护辅助属性组合界面的插件。</p>
 */
public class MfgFeeAssgrpEditPlugin extends AbstractBillPlugIn implements ClickListener {

    /**
     * Written to only when parseExp fails to look up value names.
     */
    private static final Log logger = LogFactory.getLog(MfgFeeAssgrpEditPlugin.class);

    /**
     * Read from the row's auxiliary property and compared with the cost-center entity number in
     * getValueSourceFilterBeforeF7.
     */
    private final static String FIELD_VALUESOURCENUMBER = "valuesource.number";//辅助属性的值来源ENTITY编码
    private final static String ORG = "org";// 组织
    private final static String ENTRY_ENTITY = "entryentity";// 表体
    private final static String FIELD_NAME = "fieldname";// 辅助属性编码FELD
    /**
     * Multi-basedata field holding each row's chosen value ids; setValueProp changes its base
     * entity at run time.
     */
    private final static String VALUE = "value";
    /** 辅助属性所在实体ID **/
    private final static String asstEntry = "bd_asstacttype";
    /** 确定按钮 **/
    private final static String btnOk = "okbtn";

    /**
     * Same key as ENTRY_ENTITY; both name the one entry.
     */
    private static final String entryEntity = "entryentity";

    /**
     * Registers the OK click and two F7 hooks: the property picker hides value type "3" and any
     * flexfield already used, and the value picker needs the row's property to be chosen first.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        addClickListeners(btnOk);
        BasedataEdit fieldNameEdit = this.getControl(FIELD_NAME);
        fieldNameEdit.addBeforeF7SelectListener(e -> {
            List<QFilter> qFilters = new ArrayList<>();
            List<String> ffList = new ArrayList<>();
            // Flexfields are collected from every row, including the row being edited, so
            // reopening the picker on a filled row also hides that row's current property.
            DynamicObjectCollection dync = this.getModel().getEntryEntity(entryEntity);
            for (DynamicObject dyn : dync) {
                DynamicObject fieldname = (DynamicObject) dyn.get(FIELD_NAME);
                if (fieldname != null) {
                    String flexfield = fieldname.getString("flexfield");
                    ffList.add(flexfield);
                }
            }
            qFilters.add(new QFilter("valuetype", "!=", "3"));
            qFilters.add(new QFilter("flexfield", "not in", ffList));

            // Only the presence of the cache key matters, not its value, and each opening re-runs
            // the account query.
            String flexStr = getPageCache().get("flexfield");
            if (flexStr != null) {
                Set<String> flexSet = getAccountFlexField();
                QFilter fflex = new QFilter("flexfield", "in", flexSet);
                qFilters.add(fflex);
            }

            ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            // setQFilters replaces whatever filters the list parameter already held.
            filterParam.setQFilters(qFilters);
        });
        BasedataEdit valueEdit = this.getControl(VALUE);
        valueEdit.addBeforeF7SelectListener(e -> {
            // Uses the entry's current row, so the picker works on the row that has focus.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            DynamicObject dyn = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
            DynamicObject assisType = dyn.getDynamicObject(FIELD_NAME);
            if (assisType == null) {
                e.setCancel(true);
                return;
            }

            ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();

            // 成本中心按当前核算组织过滤
            List<QFilter> orgFilters = getValueSourceFilterBeforeF7(assisType);
            // The org filters are appended to the list's existing filters instead of replacing
            // them.
            if (orgFilters.size() > 0) {
                filterParam.getQFilters().addAll(orgFilters);
            }

            String valuetype = assisType.getString("valuetype");
            // Only auxiliary data (value type "2") is narrowed further, by its group number.
            if (!"2".equals(valuetype)) {
                return;
            }
            DynamicObject valueSource = (DynamicObject) assisType.get("assistanttype");
            String number = valueSource.getString("number");
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("group.number", "=", number));
            // This replaces the filter list, so in this branch it also drops the org filters
            // appended above.
            filterParam.setQFilters(qFilters);
        });
    }

    /**
     * Without custom params nothing is filled in. The rows created by intialAssist must exist
     * before fillAssgrpValue runs, because that method only fills rows that are already there.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customValue = formShowParameter.getCustomParams();
        if (customValue == null) {
            return;
        }

        IDataModel model = this.getModel();
        model.setValue(ORG, customValue.get("orgId"));

        // 组织确定后才载入启用的辅助属性,带出可选辅助属性值
        intialAssist();

        // Both params are cast to String, so a value of any other type throws ClassCastException.
        fillAssgrpValue((String) customValue.get("assgrp"), (String) customValue.get("assgrpcondition"));
    }

    /**
     * assgrp is JSON mapping a flexfield to a list of id strings, and assgrpCondition maps a
     * flexfield to a condition. For example, {"f1":["101","102"]} sets ids 101 and 102, plus the
     * condition saved for f1, on the row whose property has flexfield f1. Rows with no listed ids
     * are left unchanged.
     */
    private void fillAssgrpValue(String assgrp, String assgrpCondition) {

        if (StringUtils.isEmpty(assgrp)) {
            return;
        }
        Map<String, List<String>> assgrpMap = SerializationUtils.fromJsonString(assgrp, Map.class);
        if (CadEmptyUtils.isEmpty(assgrpMap)) {
            return;
        }

        DynamicObjectCollection entry = this.getModel().getEntryEntity(entryEntity);
        if (CadEmptyUtils.isEmpty(entry)) {
            return;
        }

        // A missing condition map is replaced by an empty one, so lookups give null instead of
        // failing.
        Map<String, String> assgrpConditionMap = CadEmptyUtils.isEmpty(assgrpCondition) ? new HashMap<>(8)
                : SerializationUtils.fromJsonString(assgrpCondition, Map.class);
        MainEntityType type = this.getModel().getDataEntityType();
        for (DynamicObject row : entry) {
            String flexField = row.getString("fieldname.flexfield");
            List<String> valueList = assgrpMap.get(flexField);
            if (valueList == null || valueList.size() == 0) {
                continue;
            }
            // seq is 1-based, so seq 3 is written to row index 2.
            this.getModel().setValue("condition", assgrpConditionMap.get(flexField), row.getInt("seq") - 1);
            // Retargets the value field to this row's source entity before the ids are set. The
            // property lives on the shared entity type, so each call overwrites the target set for
            // the previous row.
            setValueProp(row.getDynamicObject(FIELD_NAME), type);

            List<Long> valList = new ArrayList<>(10);
            for (String id : valueList) {
                // A non-numeric id string throws NumberFormatException.
                valList.add(Long.parseLong(id));
            }
            this.getModel().setValue(VALUE, valList.toArray(), row.getInt("seq") - 1);
        }
    }

    /**
     * 初始化辅助属性,带出传入科目所启用且表体中尚未选择的辅助属性
     */
    private void intialAssist() {
        // Takes the account flexfields, removes those already chosen in rows, and looks up the
        // matching property ids in bd_asstacttype. It then creates one row per id, so an empty
        // result adds no rows.
        Set<String> flexSet = getAccountFlexField();
        if (flexSet.size() > 0) {
            IDataModel model = this.getModel();
            Set<String> selFlexSet = new HashSet<>();
            DynamicObjectCollection coll = model.getEntryEntity(ENTRY_ENTITY);
            for (DynamicObject row : coll) {
                DynamicObject fieldname = row.getDynamicObject(FIELD_NAME);
                if (fieldname != null) {
                    String flexfield = fieldname.getString("flexfield");
                    selFlexSet.add(flexfield);
                }
            }
            // Changes only the fresh set built by getAssistByAcc.
            flexSet.removeAll(selFlexSet);
            // 找出启用辅助属性的ID
            List<Long> asstIds = new ArrayList<>();
            if (flexSet.size() < 1) {
                return;
            }
            QFilter filter = new QFilter("flexfield", "in", flexSet);
            DataSet asstSet = QueryServiceHelper.queryDataSet("intialAssist", asstEntry, "id", new QFilter[] {filter},
                    null);
            for (Row row : asstSet) {
                asstIds.add(row.getLong("id"));
            }
            asstSet.close();

            if (asstIds.size() > 0) {
                int idIndex = 0;
                // New rows are filled in the order the ids came back from the query.
                int[] newEntryRows = model.batchCreateNewEntryRow(entryEntity, asstIds.size());
                for (int rowIndex : newEntryRows) {
                    model.setValue(FIELD_NAME, asstIds.get(idIndex), rowIndex);
                    idIndex++;
                }
            }
        }
    }

    /**
     * 根据传入的科目返回其末级科目核算项目的辅助属性字段名
     * 
     * @return 返回辅助属性字段名集合
     */
    private Set<String> getAccountFlexField() {
        // accountId is a comma-separated string, so "12,34" gives {12, 34}. A blank value becomes
        // the single id -1, which keeps the in filter from being empty.
        Map<String, Object> customValue = this.getView().getFormShowParameter().getCustomParams();
        Set<Long> accountIdSet = new HashSet<>();
        String accountId = (String) customValue.get("accountId");
        if (StringUtils.isBlank(accountId)) {
            accountIdSet.add(-1L);
        } else {
            for (String id : accountId.split(",")) {
                // Any text that is not a number, such as a space after a comma, throws
                // NumberFormatException.
                accountIdSet.add(Long.parseLong(id));
            }
        }
        Set<Long> resultAccountViewIds = AccountViewHelper.getLeafAccountViewByIds(accountIdSet);
        return getAssistByAcc(resultAccountViewIds);
    }

    /**
     * 查询科目核算项目对应的辅助属性字段名
     * 
     * @param accountIdSet
     *            科目ID集合
     * @return 辅助属性字段名集合
     */
    private Set<String> getAssistByAcc(Set<Long> accountIdSet) {
        // LinkedHashSet keeps the query order and merges a flexfield that several accounts share
        // into one entry.
        Set<String> result = new LinkedHashSet<>();
        QFilter accFilter = new QFilter("id", "in", accountIdSet);
        String fields =
                "checkitementry.asstactitem.flexfield AS flexfield, checkitementry.asstactitem.valuesource.number AS entityNum";
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_accountview", fields, new QFilter[] {accFilter});
        for (DynamicObject col : cols) {
            result.add(col.getString("flexfield"));
        }
        return result;
    }

    /**
     * Only the OK button is handled; other keys are ignored.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(btnOk)) {
            returnToData();
        }
    }

    /**
     * 打开此界面的父界面的值填充
     */
    public void returnToData() {
        // "value" carries the whole data entity as JSON and "express" carries the text from
        // parseExp. type and index are passed back unchanged from the custom params, and the view
        // closes once the data is returned.
        Map<String, Object> para = new HashMap<>();
        IFormView view = this.getView();
        para.put("value", DynamicObjectHelper.toDynamicObjectJson(this.getModel().getDataEntity(true)));
        para.put("express", parseExp());
        String type = (String)view.getFormShowParameter().getCustomParams().get("type");
        String index = (String)view.getFormShowParameter().getCustomParams().get("index");
        para.put("type", type);
        para.put("index", index);
        view.returnDataToParent(para);
        view.close();
    }

    /**
     * 解析条件表达式,格式为: 辅助属性名 条件 值1,值2；辅助属性名 条件 值1 ...
     *
     * @return 解析的表达式
     */
    private String parseExp() {
        // Builds one segment per row as "name condition values", joining segments with a
        // full-width semicolon. Rows with property Material, condition in and values A and B give
        // "Material in A,B". Rows with no property, no values, or a value type other than 1 or 2
        // are skipped.
        IDataModel model = this.getModel();
        String expression = "";
        DynamicObjectCollection entryCollection = model.getEntryEntity(entryEntity);
        for (int i = 0; i < entryCollection.size(); i++) {
            DynamicObject rowDyn = entryCollection.get(i);

            // Reads the same row as rowDyn, through the model and by index.
            DynamicObject assisType = (DynamicObject) model.getValue(FIELD_NAME, i);
            if (assisType == null) {
                continue;
            }
            DynamicObject valueSource = null;
            String entityId = null;
            String valuetype = assisType.getString("valuetype");
            if ("1".equals(valuetype)) {// 基础资料
                valueSource = assisType.getDynamicObject("valuesource");
                entityId = valueSource.getString("id");
            } else if ("2".equals(valuetype)) {// 辅助资料
                valueSource = assisType.getDynamicObject("assistanttype");
                entityId = "bos_assistantdata_detail";
            }

            String condition = rowDyn.getString("condition");
            DynamicObjectCollection collValues = rowDyn.getDynamicObjectCollection(VALUE);
            if (CadEmptyUtils.isEmpty(collValues)) {
                continue;
            }
            if (CadEmptyUtils.isEmpty(condition)) {
                // An empty condition is written as ":".
                condition = ":";
            }

            if (valueSource != null) {
                String fieldName = rowDyn.getDynamicObject(FIELD_NAME).getLocaleString("name").getLocaleValue();
                if (fieldName == null) {
                    fieldName = "";
                }

                if (expression.isEmpty()) {
                    expression = fieldName + " " + condition + " ";
                } else {
                    expression += "；" + fieldName + " " + condition + " ";
                }

                // The text starts as a single space. The trim test lets the first name replace it,
                // but if the lookup finds no names the space remains as the segment's value.
                String valName = " ";
                if (collValues != null && collValues.size() > 0) {
                    List<Long> valIds = new ArrayList<>();
                    for (DynamicObject value : collValues) {
                        long id = value.getLong("fbasedataid_id");
                        valIds.add(id);
                    }
                    // 在当前的基础资料查询名称
                    QFilter fQFilter = new QFilter("id", "in", valIds);
                    try {
                        // Names come from the row's source entity. If the query fails it is
                        // logged, and the segment keeps the placeholder space.
                        DynamicObjectCollection coll =
                                QueryServiceHelper.query(entityId, "name", new QFilter[] {fQFilter});
                        for (DynamicObject value : coll) {
                            String name = value.getString("name");
                            if (valName.trim().isEmpty()) {
                                valName = name;
                            } else {
                                valName += "," + name;
                            }
                        }
                    } catch (Exception e) {
                        logger.error("解析表达式异常", e);
                    }
                }
                expression += valName;
            }
        }
        return expression;
    }

    /**
     * 获取实体类型时按当前行的辅助属性设置值字段的基础资料类型
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        IDataModel model = this.getModel();
        MainEntityType type = model.getDataEntityType();
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        DynamicObject assisType = (DynamicObject) model.getValue(FIELD_NAME, rowIndex);
        setValueProp(assisType, type);
    }

    /**
     * 根据传入的辅助属性设置值属性类型
     * 
     * @param assisType
     *            辅助属性类型
     * @param type
     *            单据主实体类型
     */
    private void setValueProp(DynamicObject assisType, MainEntityType type) {
        // The casts run before the null check. A null property, or a value type other than "1" or
        // "2", leaves the value field unchanged.
        EntryProp entry = (EntryProp) type.getProperty(entryEntity);
        MulBasedataProp prop = (MulBasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty(VALUE);
        if (assisType == null) {
            return;
        }

        DynamicObject valueSource = null;
        String entityId = null;
        String valuetype = assisType.getString("valuetype");
        if ("1".equals(valuetype)) {// 基础资料
            valueSource = assisType.getDynamicObject("valuesource");
            // For basedata, the entity id is the id of the property's value source.
            entityId = valueSource.getString("id");
        } else if ("2".equals(valuetype)) {// 辅助资料
            valueSource = assisType.getDynamicObject("assistanttype");
            entityId = "bos_assistantdata_detail";
        }

        if (valueSource != null) {
            prop.setBaseEntityId(entityId);
            // The collection property, its inner fbasedataid property and that property's complex
            // type are all switched to the same entity, so the stored items use that entity's
            // metadata.
            BasedataProp baseProp = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
            baseProp.setBaseEntityId(entityId);
            baseProp.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
        }
    }

    /**
     * Returns an accountorg filter equal to the form's org id only when the property's values come
     * from bos_costcenter. In every other case, including a null property, it returns an empty
     * list.
     */
    public List<QFilter> getValueSourceFilterBeforeF7(DynamicObject assisType) {
        List<QFilter> retFilters = new ArrayList<>();
        if (assisType == null) {
            return retFilters;
        }

        String entityNum = assisType.getString(FIELD_VALUESOURCENUMBER);
        if ("bos_costcenter".equals(entityNum)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            retFilters.add(new QFilter("accountorg", "=", org.get("id")));
        }
        return retFilters;
    }

}
