package kd.macc.sca.formplugin.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;

/**
 * A list base class that keeps the org, cost center and production org filters consistent. The
 * current choices live in the page cache as plain ids under the org field name, "costcenter" (only
 * when a single one is chosen) and "manuorg".
 */
public abstract class BaseOrgAndCostCenterFilterList extends BaseListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        if (((ListShowParameter) getView().getFormShowParameter()).isLookUp()) {
            return;
        }
        filterContainerInitArgs = args;
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn column = (CommonFilterColumn) filterColumn;
            String fieldName = column.getFieldName();
            // Re-read for every column, since the org column may just have chosen the org.
            String orgId = getPageCache().get(ORG_FIELD);
            if (fieldName.startsWith(ORG_FIELD + ".")) {
                List<ComboItem> orgs = getORGComboItemList();
                column.setComboItems(orgs);
                // The cached org wins, then the "org" custom parameter, then the first option.
                if (StringUtils.isEmpty(orgId)) {
                    orgId = getCustomParam(ORG_FIELD);
                }
                if (StringUtils.isEmpty(orgId) && !orgs.isEmpty()) {
                    orgId = orgs.get(0).getValue();
                }
                if (StringUtils.isNotEmpty(orgId)) {
                    column.setDefaultValue(orgId);
                    getPageCache().put(ORG_FIELD, orgId);
                }
            } else if (fieldName.startsWith("costcenter.")) {
                String manuOrgId = getPageCache().get("manuorg");
                column.setComboItems(StringUtils.isEmpty(orgId) ? new ArrayList<>()
                        : StringUtils.isEmpty(manuOrgId) ? getCostCenterComboItemList(orgId) : getCostCenterComboItemListByManuOrg(orgId, manuOrgId));
            } else if (fieldName.startsWith("manuorg.")) {
                column.setComboItems(StringUtils.isEmpty(orgId) ? new ArrayList<>()
                        : ImportServiceHelper.getPermProOrgsByAccOrg(Long.valueOf(orgId), getBillEntityId(), getAppId()));
            }
        }
    }

    /**
     * Caches the org, cost center and production org searched for; a new org drops the cost
     * center and production org of the old one. The columns are then rebuilt.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        List<Map<String, List<Object>>> customFilter = e.getSearchClickEvent().getFilterValues().get("customfilter");
        if (customFilter == null) {
            return;
        }
        for (Map<String, List<Object>> filter : customFilter) {
            String fieldName = String.valueOf(filter.get("FieldName").get(0));
            List<Object> values = filter.get("Value");
            String value = values == null || values.isEmpty() || values.get(0) == null ? "" : values.get(0).toString();
            if ((ORG_FIELD + ".id").equals(fieldName) && !value.equals(getPageCache().get(ORG_FIELD))) {
                getPageCache().put(ORG_FIELD, value);
                getPageCache().remove("costcenter");
                getPageCache().remove("manuorg");
            } else if ("costcenter.id".equals(fieldName)) {
                getPageCache().put("costcenter", values != null && values.size() > 1 ? "" : value);
            } else if ("manuorg.id".equals(fieldName)) {
                getPageCache().put("manuorg", value);
            }
        }
        if (filterContainerInitArgs != null) {
            filterContainerInit(filterContainerInitArgs);
        }
    }

    /**
     * The cost center options of the org; a list may narrow them.
     */
    protected List<ComboItem> getCostCenterComboItemList(String orgId) {
        return getCostCenterComboItemListBy(orgId);
    }

    /**
     * The org's enabled cost centers of those org duties, by number.
     */
    public List<ComboItem> getCostCenterComboItemListBy(String orgId, List<Long> orgDuties) {
        QFilter filter = new QFilter("accountorg", "=", Long.valueOf(orgId));
        filter.and("enable", "=", true).and("orgduty", "in", orgDuties);
        return toComboItems(QueryServiceHelper.query("bos_costcenter", "id,name", filter.toArray(), "number"));
    }

    /**
     * The cached cost center as a filter, null when none or several are chosen.
     */
    protected QFilter getCostCenterFilter() {
        String costCenterId = getPageCache().get("costcenter");
        return StringUtils.isEmpty(costCenterId) ? null : new QFilter("costcenter", "=", Long.valueOf(costCenterId));
    }

    /**
     * For a multi-factory org with no production org chosen: the production orgs the user may see,
     * or none (0); null otherwise.
     */
    protected QFilter getManuOrgQFilter() {
        String orgId = getPageCache().get(ORG_FIELD);
        if (StringUtils.isEmpty(orgId) || StringUtils.isNotEmpty(getPageCache().get("manuorg"))
                || !OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId))) {
            return null;
        }
        List<Long> manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.parseLong(orgId), getBillEntityId());
        manuOrgIds.add(0L);
        return new QFilter("manuorg", "in", manuOrgIds);
    }
}
