/*
 * Narrows the rows shown by a standard cost difference bill list, adding query filters on top of
 * those from the base list plugin. The entity id of the list picks one of two filter sets. The
 * collect entity is limited by a set of bill type ids. That set is looked up once, when the class
 * loads, from the bill type table for seven fixed form numbers, and every later filter call reuses
 * it.
 */
package kd.macc.sca.formplugin.restore;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

public class StdCostDiffBillListPlugin extends BaseOrgAndCostAccountListPlugin {
    protected static final String ACCTORG = "calorg";
    private static final String[] COLLECT_BILLTYPE = {"im_mdc_mftreturnorder", "im_mdc_mftfeedorder", "im_materialreqoutbill", "im_mdc_mftproorder", "im_mdc_omoutbill", "im_mdc_omfeedbill", "im_mdc_omreturnbill"};
    /**
     * Built in the static initialiser, so the query runs once per class load and never sees bill
     * types added later; if no bill type matches, the list is empty.
     */
    private static List<Long> collectBillTypeFilter = getBillTypeFilter(COLLECT_BILLTYPE);

    public StdCostDiffBillListPlugin() {
        // Sets the inherited org field key to the "calorg" field before the base plugin uses it.
        ORG_FIELD = ACCTORG;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        String entityId = getBillEntityId();
        // Only "sca_costdiffcollect" gets the bill type filter; every other entity id falls to the
        // else branch with its own biztype, srcsys and createtype limits.
        if ("sca_costdiffcollect".equals(entityId)) {
            qFilters.add(new QFilter("biztype", "=", "B"));
            qFilters.add(new QFilter("costaccount.enable", "=", "1"));
            qFilters.add(new QFilter("billtype", "in", collectBillTypeFilter));
        } else {
            qFilters.add(new QFilter("biztype", "=", "A"));
            qFilters.add(new QFilter("costaccount.enable", "=", "1"));
            qFilters.add(new QFilter("srcsys", "=", "B"));
            qFilters.add(new QFilter("createtype", "in", Sets.newHashSet(new String[]{"W", "Y", "Z"})));
        }
    }

    /**
     * Maps form numbers to the ids of their bill type records with one query on "bos_billtype",
     * returning the ids in the order the query yields them.
     */
    private static List<Long> getBillTypeFilter(String[] billNums) {
        QFilter billformidQF = new QFilter("billformid", "in", billNums);
        DynamicObjectCollection billtypes = QueryServiceHelper.query("bos_billtype", "id", new QFilter[]{billformidQF});
        java.util.List<Long> billTypeList = new ArrayList(10);

        for (DynamicObject billtype : billtypes) {
            billTypeList.add(billtype.getLong("id"));
        }

        return billTypeList;
    }
}
