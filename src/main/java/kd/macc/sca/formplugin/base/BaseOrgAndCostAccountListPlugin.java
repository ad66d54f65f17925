/*
 * Drives a list form's filter panel for the accounting org, cost account, period and manufacturing
 * org, and keeps these choices consistent through shared page-cache entries. On init,
 * initClickEvent first compares the org shown in the panel with the cached org to set orgClick.
 * The private filterContainerInit then rebuilds each column in turn: the org column writes the org
 * cache, the cost account options come from that org, the period options come from the cached cost
 * account, and the manufacturing org options come from the org. A search click writes the
 * submitted values into the cache, rebuilds the dependent columns and then coerces the period
 * through setPeriodValue. F7 lookups and beforeShowBill read the same cache entries.
 */
package kd.macc.sca.formplugin.base;

import com.google.common.collect.Maps;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Subclasses inherit the filter wiring. The page-cache keys ORG_FIELD, costaccount,
 * beforeCostAccount, period and manuorg carry the state shared between column rebuilds, F7
 * filters, search clicks and bill opening.
 */
public abstract class BaseOrgAndCostAccountListPlugin extends BaseListPlugin {
    protected static final Log logger = LogFactory.getLog(BaseOrgAndCostAccountListPlugin.class);

    /**
     * When true, resetCostAccount still fills the options but sets an empty default and caches an
     * empty cost account.
     */
    protected Boolean isCostAccountDef = Boolean.FALSE;

    /**
     * When false, resetOrg keeps the column's configured options through resetOrgNoPerm, and the
     * org F7 lookup is not restricted.
     */
    private boolean orgNeedPerm = true;

    /**
     * Kept so that search clicks can re-run the column rebuild; it stays null until the first
     * init, and the lookup-mode early return still stores it.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;

    protected static final String ACCTORG = "org";
    /**
     * Set only by initClickEvent, and only while an org is cached; otherwise it keeps its previous
     * value. When true, a search drops the submitted cost account and period filters.
     */
    private volatile boolean orgClick =false;
    /**
     * Period options from the latest resetPeriod. setPeriodValue checks the submitted period
     * against this list.
     */
    private List<ComboItem> periodComboItems;


    /**
     * Stores the args, then detects an org change before the rebuild runs, because resetOrg
     * overwrites the org cache that initClickEvent compares against.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        filterContainerInitArgs=args;
        initClickEvent(args);
        filterContainerInit(args,null);
    }
    /**
     * Must be called before filter init to affect how the org column is built.
     */
    protected void setOrgNeedPerm(boolean orgNeedPerm) {
        this.orgNeedPerm = orgNeedPerm;
    }

    /**
     * With a null initName every matching column is rebuilt. With a name, only columns whose field
     * name contains it are rebuilt. In lookup mode the columns keep their configured state.
     */
    private void filterContainerInit(FilterContainerInitArgs args,String initName) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        if(listShowParameter.isLookUp()){
            return;
        }
        filterContainerInitArgs=args;
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            // The cache is re-read for each column, so a cost account or manuorg column that comes
            // after the org column sees the org that resetOrg has just cached.
            List<Object> orgIdList =  getOrgCache();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // when a name is given, only the matching filter columns are reset
            if(StringUtils.isNotEmpty(initName)){
                if(!fieldName.contains(initName)){
                    continue;
                }
            }
            if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
                resetOrg(commonFilterColumn, orgIdList);
            }
            if (fieldName.startsWith("costaccount.")) {
                resetCostAccount(commonFilterColumn, orgIdList);
            }
            if (fieldName.startsWith("period.")) {
                // This reads the cost account that resetCostAccount cached, provided that column
                // came earlier in the same loop.
                String costAccoutId = getPageCache().get("costaccount");
                resetPeriod(commonFilterColumn, costAccoutId);
            }
            if (fieldName.startsWith("manuorg.") || fieldName.startsWith("costobject.manuorg.")) {
                resetManuorg(commonFilterColumn, orgIdList);
            }
        }
    }

    /**
     * Adds query filters to F7 lookups from the cached org and cost account. The "1=0" filter
     * makes a lookup return no rows.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName =args.getFieldName();
        if(fieldName.startsWith(String.format("%s.", ORG_FIELD))){
            if(!orgNeedPerm){
                return;
            }
            // Only an empty permitted-org list blocks the lookup; a non-empty list adds no
            // restriction here.
            List<ComboItem> acctOrgs = getORGComboItemList();
            if (CadEmptyUtils.isEmpty(acctOrgs)) {
                args.getQfilters().add(QFilter.of("1=0", new Object[0]));
            }

        }
        // Only the first cached org is used to restrict the cost accounts.
        if (fieldName.startsWith("costaccount")) {
            List<Object> orgIdList =  getOrgCache();
            if(CadEmptyUtils.isEmpty(orgIdList)){
                args.getQfilters().add(QFilter.of("1=0", new Object[0]));
            }else{
                // After the JSON round trip, cached entries may be strings or numbers, so
                // String.valueOf normalises them before parsing. A non-numeric entry would throw
                // NumberFormatException.
                Long orgId =Long.valueOf(String.valueOf(orgIdList.get(0)));
                if(CadEmptyUtils.isEmpty(orgId)){
                    args.getQfilters().add(QFilter.of("1=0", new Object[0]));
                }else{
                    getCostAccountIdsFilter(args, orgId);
                }
            }
        }
        if (fieldName.startsWith("manuorg.") || fieldName.startsWith("costobject.manuorg.")) {
            List<Object> orgIdList =  getOrgCache();
            if(CadEmptyUtils.isEmpty(orgIdList)){
                return;
            }
            Long orgId =Long.valueOf(String.valueOf(orgIdList.get(0)));
            if(CadEmptyUtils.isEmpty(orgId)){
                return;
            }

            // When no production orgs are permitted, a single 0 keeps the in-list non-empty.
            List<Long> filterManuOrg = new ArrayList<>();
            List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(getView()));
            if(!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)){
                filterManuOrg.addAll(userHasPermProOrgsByAccOrg);
            }else {
                filterManuOrg.add(0L);
            }
            args.getQfilters().add(new QFilter("id", "in",  filterManuOrg));
        }
        // Adjustment periods are excluded from start-period choices.
        if(fieldName.startsWith("startperiod.")){
            args.getQfilters().add(new QFilter("isadjustperiod", "=",false));
        }
        if(fieldName.startsWith("period.")){
            // beforeCostAccount is written only by search clicks and is never removed here. It
            // therefore takes precedence over costaccount, which putOrgCache clears on every org
            // write.
            String beforeCostAccount = getPageCache().get("beforeCostAccount");
            String costAccoutId =null;
            if(StringUtils.isNotEmpty(beforeCostAccount)){
                costAccoutId = beforeCostAccount;
            }else {
                costAccoutId = getPageCache().get("costaccount");
            }

            if(!CadEmptyUtils.isEmpty(costAccoutId)){
                // When no period-control row exists for the cost account, no period restriction is
                // added.
                DynamicObject sysCtrlEntity = getPeriodSetDynamicObject(Long.valueOf(costAccoutId));
                if(sysCtrlEntity != null){
                    Long startPeriod = sysCtrlEntity.getLong("startperiod");
                    // only periods from the start period on, of the policy's period type
                    QFilter idQf = new QFilter("id", ">=", startPeriod);
                    idQf.and("periodtype", "=", sysCtrlEntity.getLong("periodtype"));
                    args.getQfilters().add(idQf);
                }
            }else{
                args.getQfilters().add(QFilter.of("1=0", new Object[0]));
            }
        }
    }

    /**
     * Protected so that a subclass can replace the cost account restriction. A null or empty org
     * id adds nothing.
     */
    protected void getCostAccountIdsFilter(BeforeFilterF7SelectEvent args, Long orgId) {
        if (!CadEmptyUtils.isEmpty(orgId)) {
            QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(orgId, AppIdHelper.getCurAppNumAndDefaultSca(getView()));
            args.getQfilters().add(enabledCostAccountIdsFilter);
        }
    }

    /**
     * Aliases the entry fields so that callers can read startperiod and periodtype directly from
     * the returned row; null when no row matches.
     */
    private DynamicObject getPeriodSetDynamicObject(Long costaccountId) {
        QFilter costaccountFilter = new QFilter("entry.costaccount", "=", costaccountId);
        return QueryServiceHelper.queryOne("cal_sysctrlentity",
                "id,entry.startperiod startperiod,entry.currentperiod currentperiod,entry.calpolicy.periodtype periodtype",
                new QFilter[]{costaccountFilter});
    }
    /**
     * Only org columns affect orgClick. The first selected value is read through ClickEventHelper
     * and compared as text. For example, cache ["100"] with panel selection 200 gives true, and
     * selection 100 gives false.
     */
    private void initClickEvent(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator iterator=filterColumns.iterator();
        String org=getPageCache().get(ORG_FIELD);
        while (iterator.hasNext()){
            CommonFilterColumn commonFilterColumn=(CommonFilterColumn)iterator.next();
            String fieldName=commonFilterColumn.getFieldName();
            List selectValue= (List) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(), commonFilterColumn);
            boolean selNotNull = selectValue != null && selectValue.size() > 0;
            // An empty selection compares as "" so that it counts as different from any cached
            // org.
            Object defaultValue="";
            if (selNotNull) {
                defaultValue = selectValue.get(0);
                if(defaultValue!=null){defaultValue=defaultValue.toString();}
                else{defaultValue="";}
            }
            // the org was changed when the selected org differs from the cached one
            if (!fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
                continue;
            }
            if(org!=null&&!"".equals(org)) {
                List<String> list=SerializationUtils.fromJsonString(org, List.class);
                String oldOrgId=list.get(0);
                if(!defaultValue.equals(oldOrgId)){
                    orgClick = true;
                }else{
                    orgClick = false;
                }
            }
        }
    }

    /**
     * Clears the options and refills them from the production orgs permitted under the first
     * cached org. With no org or no permitted orgs, the column is left empty and the manuorg cache
     * is unchanged.
     */
    public void resetManuorg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        if (!CollectionUtils.isEmpty(orgIdList)) {
            Long orgId =Long.valueOf(String.valueOf(orgIdList.get(0)));
            List<ComboItem> comboItems = ImportServiceHelper.getPermProOrgsByAccOrg(orgId, this.getBillEntityId(), this.getAppId());
            if (!CollectionUtils.isEmpty(comboItems)) {
                commonFilterColumn.setComboItems(comboItems);
                ComboItem item=comboItems.get(0);
                // The default is "" when ACCTORG equals ORG_FIELD, otherwise the first option. The
                // same value is cached under manuorg.
                String defVal= ACCTORG.equals(ORG_FIELD) ? "" : item.getValue();
                commonFilterColumn.setDefaultValue(defVal);
                getPageCache().put("manuorg",defVal);
            }
        }
    }

    /**
     * Default precedence is the passed orgIdList, then the custom parameter under ACCTORG, then
     * the first permitted option. With no options, the default is "0" and nothing is cached.
     */
    protected void resetOrg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        if (!orgNeedPerm) {
            resetOrgNoPerm(commonFilterColumn, orgIdList);
            return;
        }
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        List<ComboItem> acctOrgs = getORGComboItemList();
        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            commonFilterColumn.setDefaultValue("0");
            commonFilterColumn.setComboItems(new ArrayList<>(0));
            return;
        }
        String defOrgId = null;
        commonFilterColumn.setComboItems(acctOrgs);
        ComboItem item=acctOrgs.get(0);
        defOrgId = getCustomParam(ACCTORG);
        defOrgId = StringUtils.isEmpty(defOrgId) ? item.getValue() : defOrgId;
        if (CadEmptyUtils.isEmpty(orgIdList)) {
            orgIdList = Collections.singletonList(defOrgId);
        }
        commonFilterColumn.setDefaultValues(orgIdList);
        String costaccount = getPageCache().get("costaccount");
        // putOrgCache removes costaccount. The loop below puts it back only if it is among the new
        // org's accounts; for example, cached 55 with accounts [55,56] keeps 55, while accounts
        // [56] drop it.
        putOrgCache(orgIdList);
        if (!CadEmptyUtils.isEmpty(costaccount)) {
            // keep the cached cost account if it still belongs to the org
            List<ComboItem> accountItems = getCostAccountComboItemListBy(orgIdList);
            for (ComboItem cbitem : accountItems) {
                if (cbitem.getValue().equals(costaccount)) {
                    getPageCache().put("costaccount", costaccount);
                    break;
                }
            }
        }

    }

    /**
     * Uses the column's configured options rather than a permission list. For example, options
     * [10,20,30] with request org 20 become [20,10,30], so 20 is the default unless a custom
     * parameter or orgIdList overrides it.
     */
    protected void resetOrgNoPerm(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        // With no configured options the default becomes "0" and the org cache is left untouched.
        if (CadEmptyUtils.isEmpty(listcomitem)) {
            commonFilterColumn.setDefaultValue("0");
            return;
        }

        Long orgId = RequestContext.get().getOrgId();
        ComboItem defcomb = null;
        // move the current user's org to the front
        for (ComboItem comb : listcomitem) {
            if (comb.getValue().equals(String.valueOf(orgId))) {
                defcomb = comb;
                break;
            }
        }
        if (defcomb != null) {
            listcomitem.remove(defcomb);
            listcomitem.add(0, defcomb);
        }

        String defOrgId = null;
        commonFilterColumn.setComboItems(listcomitem);
        ComboItem item = listcomitem.get(0);
        defOrgId = getCustomParam(ACCTORG);
        defOrgId = StringUtils.isEmpty(defOrgId) ? item.getValue() : defOrgId;
        if (CadEmptyUtils.isEmpty(orgIdList)) {
            orgIdList = Collections.singletonList(defOrgId);
        }
        commonFilterColumn.setDefaultValues(orgIdList);
        String costaccount = getPageCache().get("costaccount");
        putOrgCache(orgIdList);
        if (!CadEmptyUtils.isEmpty(costaccount)) {
            List<ComboItem> accountItems = getCostAccountComboItemListBy(orgIdList);
            for (ComboItem cbitem : accountItems) {
                if (cbitem.getValue().equals(costaccount)) {
                    getPageCache().put("costaccount", costaccount);
                    break;
                }
            }
        }
    }

    /**
     * Default precedence is the custom parameter costaccount, then the cached costaccount if it is
     * still among the options, then the first option. With no org, the options are cleared and
     * nothing is cached.
     */
    protected void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        if (!CollectionUtils.isEmpty(orgIdList)) {
            List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIdList);
            if (CollectionUtils.isEmpty(comboItems)) {
                // The org has no cost accounts, so the column gets default "0" and the cache keeps
                // any earlier value.
                commonFilterColumn.setDefaultValue("0");
                return;
            }
            commonFilterColumn.setComboItems(comboItems);
            ComboItem item=comboItems.get(0);
            String defVal=getCustomParam("costaccount");
            if (CadEmptyUtils.isEmpty(defVal)) {
                String costaccount = getPageCache().get("costaccount");
                for (ComboItem cbitem : comboItems) {
                    if (cbitem.getValue().equals(costaccount)) {
                        defVal=costaccount;
                        break;
                    }
                }
                if (CadEmptyUtils.isEmpty(defVal)) {
                    defVal=item.getValue();
                }
            }
            defVal=isCostAccountDef?"":defVal;
            commonFilterColumn.setDefaultValue(defVal);
            // Caching the chosen value lets a later period column in the same loop build its
            // options for this account.
            getPageCache().put("costaccount", defVal);
        }
    }

    /**
     * With no cost account, 0 is passed to getPeriodComboItemsByLast. A non-numeric id would throw
     * from parseLong.
     */
    protected void resetPeriod(CommonFilterColumn commonFilterColumn, String costAccoutId) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        Long costAccout =0L;
        if(StringUtils.isNotEmpty(costAccoutId)){costAccout =Long.parseLong(costAccoutId);}
        periodComboItems = getPeriodComboItemsByLast(costAccout);
        // Empty options leave periodComboItems empty, so setPeriodValue later blanks the submitted
        // period.
        if (CollectionUtils.isEmpty(periodComboItems)) {
            commonFilterColumn.setDefaultValue("");
            return;
        }
        // Runs before the options are applied, so that the period already selected stays
        // selectable even when it is outside the computed list.
        dealSelectVal(periodComboItems,commonFilterColumn);
        commonFilterColumn.setComboItems(periodComboItems);
        commonFilterColumn.setDefaultValue(periodComboItems.get(0).getValue());
        // The first option becomes both the default and the cached period, even when dealSelectVal
        // appended the selected period.
        getPageCache().put("period",periodComboItems.get(0).getValue());
    }

    // adds the currently selected period to the options when it is not among them
    private void dealSelectVal(List<ComboItem> listcomitem,CommonFilterColumn commonFilterColumn){
        Map<String, List<Object>> valuemap = null;
        try {
            Field field = ReflectionUtils.findField(commonFilterColumn.getClass(), "commonFilters");
            AccessibleObject.setAccessible(new AccessibleObject[]{field}, Boolean.TRUE.booleanValue());
            valuemap = (Map<String, List<Object>>) field.get(commonFilterColumn);
        } catch (Exception e) {
            logger.error("\u53cd\u5c04\u83b7\u53d6\u5c5e\u6027\u5931\u8d25", e);
        }
        if (valuemap != null && valuemap.containsKey(commonFilterColumn.getFieldName())) { // period.id
            List<Object> selectedValues = valuemap.get(commonFilterColumn.getFieldName());
            if (CadEmptyUtils.isEmpty(selectedValues) || selectedValues.get(0) == null) {
                return;
            }

            try {
                // A non-numeric selection throws here; it is caught below and logged at info
                // level, leaving the list unchanged.
                Long periodId = Long.valueOf(selectedValues.get(0).toString());
                boolean contain = false;
                for (ComboItem item : listcomitem) {
                    if (item.getValue().equals(String.valueOf(periodId))) {
                        contain = true;
                    }
                }
                if (!contain) {
                    DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
                    if (periodDyn != null) {
                        ComboItem item = new ComboItem();
                        item.setCaption(new LocaleString(periodDyn.getString("name")));
                        item.setValue(periodDyn.getString("id"));
                        listcomitem.add(item);
                    }
                }
            } catch (Exception ex) {
                logger.info("\u5904\u7406\u51fa\u9519", ex);
            }
        }
    }

    /**
     * Re-detects an org change only when getOrgFileName returns the text "null" and init args
     * exist. Stale filters are then removed before the submitted values are processed.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        if("null".equals(getOrgFileName())&& filterContainerInitArgs!=null){
            initClickEvent(filterContainerInitArgs);
        }
        if(orgClick){
            ClickEventHelper.deleteCustomFilter(e,"costaccount.id");
            ClickEventHelper.deleteCustomFilter(e,"period.id");
        }
        // When the filter just changed is the cost account, the period filter is dropped so that a
        // period from the previous account is not submitted.
        if(!CadEmptyUtils.isEmpty(e.getCurrentCommonFilter())&&"costaccount.id".equals(e.getCurrentCommonFilter().get("FieldName").get(0))){
            ClickEventHelper.deleteCustomFilter(e,"period.id");
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String,List<Object>>> customfilter=filterValues.get("customfilter");
        // Runs only when custom filters exist. The current common filter is appended so that the
        // latest change is processed in the same pass.
        if(customfilter!=null&&!customfilter.isEmpty()) {
            if(!CadEmptyUtils.isEmpty(e.getCurrentCommonFilter())){
                customfilter.add(e.getCurrentCommonFilter());
            }
            // Stays empty unless a period filter with values is seen, in which case setPeriodValue
            // does nothing.
            Map<String,List<Object>> nowPeriodMap= Maps.newHashMapWithExpectedSize(16);
            for (int i=0;i<customfilter.size();i++) {
                Map<String, List<Object>> map=customfilter.get(i);
                List<Object> names=map.get("FieldName");
                if(String.format("%s.id", ORG_FIELD).equals(String.valueOf(names.get(0)))){
                    List<Object> vals=map.get("Value");
                    if(CadEmptyUtils.isEmpty(vals)){
                        continue;
                    }
                    // Caches the new org and rebuilds every column. Because putOrgCache clears
                    // costaccount, resetOrg decides whether the previous account survives.
                    putOrgCache(vals);
                    filterContainerInit(filterContainerInitArgs,null);
                }
                if("costaccount.id".equals(String.valueOf(names.get(0)))){
                    List<Object> vals=map.get("Value");
                    if(vals==null||vals.isEmpty()){continue;}
                    String val=String.valueOf(vals.get(0));
                    // Both keys are written: costaccount drives the column rebuilds, and
                    // beforeCostAccount keeps this choice for period F7 lookups even after an org
                    // write clears costaccount.
                    getPageCache().put("costaccount", val);
                    getPageCache().put("beforeCostAccount", val);
                    // Rebuilds only the columns whose names contain period or manuorg; the org and
                    // cost account columns keep their current state.
                    filterContainerInit(filterContainerInitArgs,"period");
                    filterContainerInit(filterContainerInitArgs,"manuorg");
                }
                if("manuorg.id".equals(String.valueOf(names.get(0)))){
                    List<Object> vals=map.get("Value");
                    if(vals==null||vals.isEmpty()){continue;}
                    getPageCache().put("manuorg", String.valueOf(vals.get(0)));
                }
                if("period.id".equals(String.valueOf(names.get(0)))){
                    List<Object> vals=map.get("Value");
                    if(vals==null||vals.isEmpty()){continue;}
                    nowPeriodMap=map;
                    String val=String.valueOf(vals.get(0));
                    getPageCache().put("period", val);
                }
            }
            // Runs after the loop, so periodComboItems already reflects any rebuild caused by a
            // cost account change in the same click.
            setPeriodValue(nowPeriodMap);
        }
    }

    /**
     * Edits the submitted Value list in place. For example, with options [p1,p2], a submitted p9
     * becomes p1 and period is cached as p1; with no options the value becomes "". An empty
     * submission is kept and cached as "".
     */
    private void setPeriodValue(Map<String,List<Object>> nowPeriodMap){
        if(CadEmptyUtils.isEmpty(nowPeriodMap)){return;}
        if(CadEmptyUtils.isEmpty(periodComboItems)){
            List<Object> value = nowPeriodMap.get("Value");
            if(!CadEmptyUtils.isEmpty(value)){
                value.clear();
                value.add("");
                getPageCache().put("period","");

            }
        }else{
            List<Object> values = nowPeriodMap.get("Value");
            if(!CadEmptyUtils.isEmpty(values)){
                Set<String> periodIds = periodComboItems.stream().map(ComboItem::getValue).collect(Collectors.toSet());
                if("".equals(values.get(0))){
                    getView().getPageCache().put("period","");
                }else if(!periodIds.contains(values.get(0))) {
                    values.clear();
                    values.add(periodComboItems.get(0).getValue());
                    getView().getPageCache().put("period",periodComboItems.get(0).getValue());
                }
            }
        }
    }

    /**
     * Returns null when a manuorg is cached, no org is cached, or the org has multiple factories
     * disabled, so callers must handle null. Otherwise the filter allows the permitted production
     * orgs plus 0, or only 0 when none are permitted.
     */
    protected QFilter getManuOrgQFilter() {
        QFilter manuOrgQf = null;
        String manuOrgId =  getPageCache().get("manuorg");
        List<Object> orgIdList =  getOrgCache();
        if(StringUtils.isEmpty(manuOrgId)){
            if(!CadEmptyUtils.isEmpty(orgIdList)){
                Long orgIdL = Long.valueOf(String.valueOf(orgIdList.get(0)));
                if (OrgHelper.isOrgEnableMultiFactory(orgIdL)) {
                    List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgIdL, this.getBillEntityId());
                    if(!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)){
                        // Adds 0 to the returned list itself, so rows whose manuorg is 0 also
                        // match.
                        userHasPermProOrgsByAccOrg.add(0L);
                        manuOrgQf = new QFilter("manuorg", "in",  userHasPermProOrgsByAccOrg);
                    }else{
                        manuOrgQf = new QFilter("manuorg", "=",  0L);
                    }
                }
            }
        }
        return manuOrgQf;
    }

    /**
     * Stores the values as a JSON list. Any caller that wants to keep the cost account must re-put
     * it afterwards, as resetOrg does.
     */
    protected void putOrgCache(List<Object> vals){
        getPageCache().put(ORG_FIELD, SerializationUtils.toJsonString(vals));
        // a new org invalidates the cached cost account
        getPageCache().remove("costaccount");
    }
    /**
     * Returns null when no org is cached. The elements are whatever JSON parsing yields, which is
     * why callers convert them through String.valueOf.
     */
    protected List<Object> getOrgCache(){
        String orgId = getPageCache().get(ORG_FIELD);
        if(StringUtils.isNotEmpty(orgId)){
            return SerializationUtils.fromJsonString(orgId, List.class);
        }
        return null;
    }

    /**
     * Passes the raw JSON org string under ORG_FIELD and its first element as orgId. The
     * costaccount and manuorg parameters may be null if they were never cached.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter bsp = e.getParameter();
        String acctOrg = getPageCache().get(ORG_FIELD);
        String costAccount = getPageCache().get("costaccount");
        String manuorg = getPageCache().get("manuorg");
        bsp.setCustomParam(ORG_FIELD, acctOrg);
        if(!StringUtils.isEmpty(acctOrg)){
            List<Object> orgList = SerializationUtils.fromJsonString(acctOrg, List.class);
            if(orgList != null && !orgList.isEmpty()) {
                bsp.setCustomParam("orgId", orgList.get(0));
            }
        }
        bsp.setCustomParam("costaccount", costAccount);
        bsp.setCustomParam("manuorg", manuorg);

    }
}
