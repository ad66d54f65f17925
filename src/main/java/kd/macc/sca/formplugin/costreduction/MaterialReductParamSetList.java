/*
 * Guards the enable toolbar item on the material cost reduction configuration list. Before the
 * click runs, it queries which selected records are disabled. For each one it checks whether an
 * enabled configuration already exists for the same organization and cost account, and for the
 * same production organization when one is set. The first such match cancels the click and shows a
 * tip.
 */
package kd.macc.sca.formplugin.costreduction;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 材料成本还原配置列表插件
 */
public class MaterialReductParamSetList extends AbstractListPlugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        // Only tblenable is checked; other toolbar items pass through unchanged.
        switch (itemKey){
            case "tblenable":
                validateTblEnable(evt);
                break;

        }
    }

    /**
     * 校验启用
     *
     */
    private void validateTblEnable(BeforeItemClickEvent evt){
        ListSelectedRowCollection selectedRows = getSelectedRows();

        Set<Long> rowPkSet = new HashSet<>(1);
        // Primary keys are turned into Long through their string form, so keys of any numeric type
        // collapse into one set.
        selectedRows.forEach(r-> rowPkSet.add(Long.valueOf(String.valueOf(r.getPrimaryKeyValue()))));

        // 校验是否有相同成本账簿+生产组织还原配置可使用
        QFilter idsFilter = new QFilter("id", "in", rowPkSet);
        QFilter enableFilter = new QFilter("enable", "=","0");//0，禁用
        // Only selected rows that are still disabled are checked, since enabling an already
        // enabled record cannot add a duplicate.
        DynamicObjectCollection resDyn = QueryServiceHelper.query("sca_matreductset", "org,costaccount,prdorg,enable", new QFilter[] { idsFilter, enableFilter });
        for(int i=0;i<resDyn.size();i++){
            DynamicObject dyn = resDyn.get(i);
            //成本账簿+生产组织（有生产组织时才按其过滤）
            QFilter qFilter = new QFilter("org", "=", dyn.getLong("org"));
            qFilter.and(new QFilter("costaccount", "=", dyn.getLong("costaccount")));
            // A missing or non-positive production organization leaves prdorg out of the filter,
            // so any enabled record for the same organization and account counts as a conflict.
            if(dyn.get("prdorg") != null && dyn.getLong("prdorg") > 0) {
                qFilter.and(new QFilter("prdorg", "=", dyn.getLong("prdorg")));
            }
            qFilter.and("enable", "=", "1");
            boolean exists = QueryServiceHelper.exists("sca_matreductset", qFilter.toArray());
            if(exists){
                // Cancelling stops the enable for the whole selection, and the loop ends so the
                // tip appears once.
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("启用失败，该成本账簿已存在可用状态的配置。", "MaterialReductParamSetList_0", "macc-sca-form",new Object[0]));
                break;
            }
        }
    }
}
