package kd.macc.sca.formplugin.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;

/**
 * Base of the cost lists: the list's org field, the options of the org, cost account, period and
 * cost center filter columns, and the parameters the list was opened with. The filter panel
 * events are left to the subclasses.
 */
public abstract class BaseListPlugin extends AbstractListPlugin {

    /**
     * The list's accounting org field, also the page cache key of the chosen org. A list whose
     * org field has another name sets it in its constructor.
     */
    protected String ORG_FIELD = "org";

    /**
     * The filter panel's init arguments, kept to rebuild its columns after a search.
     */
    protected FilterContainerInitArgs filterContainerInitArgs;

    protected String getAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    /**
     * The custom parameter as text, null when the list was opened without it.
     */
    protected String getCustomParam(String key) {
        Object value = getView().getFormShowParameter().getCustomParam(key);
        return value == null ? null : value.toString();
    }

    /**
     * The org field name the list was opened with (custom parameter "orgFileName"), "null" when
     * none was given.
     */
    protected String getOrgFileName() {
        return String.valueOf(getCustomParam("orgFileName"));
    }

    /**
     * The accounting orgs the user may see in the list's entity.
     */
    protected List<ComboItem> getORGComboItemList() {
        return OrgHelper.getAccountOrg(getBillEntityId(), getAppId());
    }

    /**
     * The enabled cost accounts the app (sca when none) has started for the orgs, by number.
     */
    public List<ComboItem> getCostAccountComboItemListBy(List<Object> orgIds) {
        QFilter filter = StartCostHelper.getEnabledFilter(orgIds, AppIdHelper.getCurAppNumAndDefaultSca(getView())).and("enable", "=", true);
        return toComboItems(QueryServiceHelper.query("cal_bd_costaccount", "id,name", filter.toArray(), "number"));
    }

    public List<ComboItem> getEnabledCostAccountComboItemListBy(List<String> orgIds) {
        return getCostAccountComboItemListBy(new ArrayList<>(orgIds));
    }

    /**
     * The periods of the cost account from its start period to its current period, the current
     * one first; none for an account without them.
     */
    public List<ComboItem> getPeriodComboItemsByLast(Long costAccountId) {
        DynamicObject startPeriod = PeriodHelper.getStartPeriod(costAccountId);
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if (startPeriod == null || currentPeriod == null) {
            return new ArrayList<>();
        }
        QFilter filter = new QFilter("periodtype", "=", currentPeriod.getLong("periodtype.id"));
        filter.and("begindate", ">=", startPeriod.getDate("begindate")).and("begindate", "<=", currentPeriod.getDate("begindate"));
        return toComboItems(QueryServiceHelper.query("bd_period", "id,name", filter.toArray(), "begindate desc"));
    }

    /**
     * The enabled cost centers of the org; a list may narrow them.
     */
    protected List<ComboItem> getCostCenterComboItemListBy(String orgId) {
        QFilter filter = new QFilter("enable", "=", true).and("accountorg", "=", Long.valueOf(orgId));
        return toComboItems(QueryServiceHelper.query("bos_costcenter", "id,name", filter.toArray(), "number"));
    }

    /**
     * The org's enabled cost centers of the production org, those of getCostCenterComboItemListBy
     * when none is given.
     */
    public List<ComboItem> getCostCenterComboItemListByManuOrg(String orgId, String manuOrgId) {
        if (StringUtils.isEmpty(manuOrgId)) {
            return getCostCenterComboItemListBy(orgId);
        }
        QFilter filter = CostCenterHelper.getCostCenterByMultFactory(Long.parseLong(orgId),
                Collections.singletonList(Long.valueOf(manuOrgId)), getAppId());
        filter.and("enable", "=", true);
        return toComboItems(QueryServiceHelper.query("bos_costcenter", "id,name", filter.toArray(), "number"));
    }

    /**
     * Rows of id and name as options.
     */
    protected static List<ComboItem> toComboItems(DynamicObjectCollection rows) {
        List<ComboItem> items = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            items.add(new ComboItem(new LocaleString(row.getString("name")), row.getString("id")));
        }
        return items;
    }
}
