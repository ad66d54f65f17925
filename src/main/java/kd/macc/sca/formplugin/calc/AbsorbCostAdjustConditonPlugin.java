/*
 * Runs a condition dialog that collects a query period and a write period for generating an
 * adjustment bill and passes both back to the page that opened it. The F7 lists for both fields
 * show only periods of the type the caller passes in the custom param "periodtype". On the
 * "confirm" operation, both periods must be filled in. The write period must also be no earlier
 * than the current period of the cost account given in "costAccoutId". Only after both checks pass
 * does setReturnDataToParent hand back the two primary keys and close the dialog.
 */
package kd.macc.sca.formplugin.calc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * 制造费用调整单-生成条件插件
 */
public class AbsorbCostAdjustConditonPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Registers this plugin on both period controls, so that beforeF7Select runs whichever of the
     * two fields opens its list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit queryPeriodEdit = this.getView().getControl("queryperiod");
        queryPeriodEdit.addBeforeF7SelectListener(this);

        BasedataEdit periodEdit = this.getView().getControl("period");
        periodEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        // Only the "confirm" operation is checked here; every other operation key goes through
        // with no validation.
        final String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        if (operateKey.equals("confirm")){
            DynamicObject period = (DynamicObject) this.getModel().getValue("period");
            DynamicObject queryPeriod = (DynamicObject) this.getModel().getValue("queryperiod");

            // Cancelling the operation keeps the dialog open and returns nothing to the parent, so
            // the user can correct the fields.
            if (queryPeriod == null || period == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写必录字段。", "AbsorbCostAdjustConditonPlugin_0", "macc-sca-form", new Object[0]));
                event.setCancel(true);
                return;
            }

            // 写入期间不能小于当前期间
            if (!this.checkPeriodValid()) {
                this.getView().showTipNotification(ResManager.loadKDString("调整单写入期间不能小于当前期间，请重新选择。", "AbsorbCostAdjustConditonPlugin_1", "macc-sca-form", new Object[0]));

                event.setCancel(true);
                return;
            }

            // Reached only after both checks pass; this call also closes the view.
            setReturnDataToParent();
        }
    }

    /**
     * 写入期间不能小于当前期间
     * @return true：写入期间>=当前期间 false:写入期间<当前期间
     */
    private boolean checkPeriodValid() {
        //写入期间
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");

        //当前期间
        DynamicObject currPeriod = PeriodHelper.getCurrentPeriod(Long.parseLong(this.getView().getFormShowParameter().getCustomParam("costAccoutId").toString()));

        // The current period is looked up from the caller's "costAccoutId" custom param, which
        // must be present and numeric. A compare result of 0 (the same period) is accepted, so
        // only a write period earlier than the current one fails.
        if (PeriodHelper.compare2period(period, currPeriod) >= 0) {
            //写入期间不早于当前期间
            return true;
        }
        return false;
    }

    /**
     * 返回选择的查询期间和写入期间到父页面
     */
    private void setReturnDataToParent() {
        DynamicObject queryPeriod = (DynamicObject) this.getModel().getValue("queryperiod");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");

        // 选择的查询期间和写入期间到父页面
        Map<String, Object> resMap = new HashMap<>(4);
        // Only primary keys are returned, under the same keys as the field names, so the parent
        // reads them back as "queryperiod" and "period".
        resMap.put("queryperiod", queryPeriod.getPkValue());
        resMap.put("period", period.getPkValue());
        this.getView().returnDataToParent(resMap);
        this.getView().close();
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();

        // Both period fields share one filter; any other basedata field falls through with its
        // list unchanged.
        switch (name) {
            case "queryperiod":
            case "period":
                //过滤期间类型为指定类型的
                String periodType = (String) this.getView().getFormShowParameter().getCustomParam("periodtype");

                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                ListFilterParameter filterParameter = showParameter.getListFilterParameter();
                // The "periodtype" param must be a numeric string. The condition is appended to
                // the list's existing QFilters, so any filters already set there still apply.
                filterParameter.getQFilters().add(new QFilter("periodtype", "=", Long.valueOf(Long.parseLong(periodType))));
                break;
        }
    }
}
