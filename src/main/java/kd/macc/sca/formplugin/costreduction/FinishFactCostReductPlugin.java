/*
 * Backs the completion page shown after an actual cost reduction calculation: it reads a JSON
 * "custparam" handed in by the caller, fills the summary labels and fields, and shows or hides
 * panels based on the success and failure counts. It stores the check and calculation report ids
 * in the page cache, and the buttons later open those reports or the level and item reduction
 * reports. When the run succeeded and covered several production organizations, it starts another
 * reduction run for the remaining ones. That run takes two locks in order, an account-level mutex
 * and then a form mutex keyed on a hash. If the second lock or the task start fails, it releases
 * what it holds.
 */
package kd.macc.sca.formplugin.costreduction;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.AcaMutexHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.constants.FactCostReductCalcCheck;
import kd.macc.sca.algox.utils.FactCostReductTaskHelper;
import kd.macc.sca.algox.utils.TaskHelper;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * <p>Title: FinishFactCostReductPlugin </p>
 */
public class FinishFactCostReductPlugin  extends AbstractFormPlugin {
     /**
      * Used only to record the exception when starting the follow-up reduction fails.
      */
     private static final Log logger = LogFactory.getLog(FinishFactCostReductPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These four keys are the only cases handled in click; any other source key does nothing
        // there.
        this.addClickListeners(new String[]{"checkresult","btncalcrpt","btnreductlevel","btnreductitem"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // With no custparam the page keeps its default labels and values, and no follow-up
        // calculation is started.
        String customParam = (String) getView().getFormShowParameter().getCustomParam("custparam");
        if (CadEmptyUtils.isEmpty(customParam)) {
            return;
        }

        JSONObject json = JSONObject.fromObject(customParam);

        Label labtime = this.getControl("labtime");
        Label labTimeText = this.getControl("labtimetext");
        long spendTimeOnSeconds = json.getLong("time");
        // Elapsed time under 60 is shown in seconds; anything else is shown as whole minutes by
        // integer division, so 150 shows as 2 minutes and 59 shows as 59 seconds.
        if (spendTimeOnSeconds >= 0 && spendTimeOnSeconds < 60) {
            labtime.setText(String.valueOf(spendTimeOnSeconds));
            labTimeText.setText(ResManager.loadKDString("秒", "FinishFactCostReductPlugin_0", "macc-sca-form"));
        } else {
            labtime.setText(String.valueOf(spendTimeOnSeconds / 60));
            labTimeText.setText(ResManager.loadKDString("分钟", "FinishFactCostReductPlugin_1", "macc-sca-form"));
        }

        Label labfailcount = this.getControl("labfailcount");
        labfailcount.setText(json.getString("failOrgCnt"));

        Label labcheckfail = this.getControl("labcheckfail");
        labcheckfail.setText(json.getString("checkFailCount"));

        Label labchecktip = this.getControl("labchecktip");
        labchecktip.setText(json.getString("checkTipCount"));

        Label labsuccesscount = this.getControl("labsuccesscount");
        labsuccesscount.setText(json.getString("sucOrgCnt"));

        Label labsuccesscocount= this.getControl("labsuccesscocount");
        labsuccesscocount.setText(json.getString("sucPrdCnt"));

        // The counts are compared as strings, so the panel is hidden only when all three fields
        // are exactly "0".
        if ("0".equals(json.getString("checkFailCount")) && "0".equals(json.getString("checkTipCount")) && "0".equals(json.getString("failOrgCnt"))) {
            this.getView().setVisible(false, new String[]{"flexpanelap3"});
        }

        // Any non-zero failed-organization count hides both the success panel and the
        // product-count panel.
        if(!"0".equals(json.getString("failOrgCnt"))) {
            this.getView().setVisible(false, new String[]{"flexpanelap1"});
            this.getView().setVisible(false, new String[]{"flexpanelap7"});
        }

        if(CadEmptyUtils.isEmpty(json.getString("sucPrdCnt"))){
            this.getView().setVisible(false, new String[]{"flexpanelap7"});
        }
        this.getModel().setValue("org",json.getLong("orgId"));

        // Names of the related cost accounts are joined with a trailing semicolon after each, for
        // example "A;B;", in the order the cache map returns them; with no related accounts, their
        // panel is hidden instead.
        JSONArray array = json.getJSONArray("relaCostAccountIds");
        if (array != null && array.size()>0) {
            Object[] vals = new Object[array.size()];
            for (int i = 0; i < array.size(); i++) {
                vals[i] = array.getLong(i);
            }
            Map<Object, DynamicObject> costaccountMaps = BusinessDataServiceHelper.loadFromCache(vals,"cal_bd_costaccount");
            StringBuilder sb = new StringBuilder();
            for (DynamicObject obj : costaccountMaps.values()) {
                sb.append(obj.getString("name")).append(";");
            }
            this.getModel().setValue("relacostaccount", sb.toString());
        }else{
            this.getView().setVisible(false, new String[]{"relacostflexpanelap"});
        }
        this.getModel().setValue("costaccount",json.getLong("costAccountId"));
        this.getModel().setValue("period",json.getLong("periodId"));

        //保存上下文信息
        this.getPageCache().put("checkResultId",json.getString("checkResultId"));
        // Both ids are stored as strings so the click handlers can read them later;
        // openReportResult treats an empty value or the literal "null" as no report.
        this.getPageCache().put("calcReportId",json.getString("calcReportId"));
        // A present production organization shows its panel and fills manuorg; without one, the
        // panel is hidden and the follow-up run below is skipped.
        Long prdOrg = json.getLong("prdOrg");
        if(!CadEmptyUtils.isEmpty(prdOrg)) {
            this.getView().setVisible(true, new String[]{"flexpanelap141"});
            this.getModel().setValue("manuorg", prdOrg);
        } else{
            this.getView().setVisible(false, new String[]{"flexpanelap141"});
        }

        //若计算成功，且一次性计算多组织还原，需再次进行计算
        if(json.getInt("failOrgCnt") == 0 && !CadEmptyUtils.isEmpty(prdOrg) && json.containsKey("calcManuOrgIds") && json.get("calcManuOrgIds") != JSONNull.getInstance()) {
            // Example: with calcManuOrgIds [A, B, C] and prdOrg A, the list becomes [B, C] and
            // calcReduct is started once for them; a list of one organization starts nothing.
            JSONArray calcManuOrgIds = json.getJSONArray("calcManuOrgIds");
            if(calcManuOrgIds.size() > 1) {
                List<Long> calcManuOrgIdList = new ArrayList<>(10);
                for(int i=0;i<calcManuOrgIds.size();i++){
                    if(calcManuOrgIds.getLong(i) != prdOrg) {
                        calcManuOrgIdList.add(calcManuOrgIds.getLong(i));
                    }
                }
                if(!calcManuOrgIdList.isEmpty()) {
                    calcReduct(json.getLong("orgId"), json.getLong("costAccountId"), json.getLong("prdOrg"), json.getLong("periodId"), json.getLong("currencyId"), calcManuOrgIdList);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The key of the clicked control picks the report to open; the two report buttons read ids
        // from the page cache, and the other two rebuild parameters from custparam.
        Control source = (Control) evt.getSource();
        String btnKey = source.getKey();
        switch (btnKey){
            case "checkresult":
                openReportResult("checkResultId");
                break;
            case "btncalcrpt":
                openReportResult("calcReportId");
                break;
            case "btnreductlevel":
                showRptFormNew("sca_costredlevelrptnew", ResManager.loadKDString("成本还原分级表","FinishFactCostReductPlugin_9","macc-sca-form",new Object[0]));
                break;
            case "btnreductitem":
                showRptFormNew("sca_costreditemrptnew", ResManager.loadKDString("成本还原分项表","FinishFactCostReductPlugin_10","macc-sca-form",new Object[0]));
                break;
            default:
                break;
        }
    }

    /**
     * 查看检查报告
     */
    private void openReportResult(String key) {
        // The id read from the page cache under the given key becomes both the bill primary key
        // and the checkResultId custom parameter of sca_reductreport, whichever report is
        // requested.
        BillShowParameter lsp = new BillShowParameter();
        lsp.setFormId("sca_reductreport");
        JSONObject custparamJs = new JSONObject();

        String reportId=this.getPageCache().get(key);
        if(StringUtils.isEmpty(reportId) || "null".equals(reportId)){
            this.getView().showTipNotification(ResManager.loadKDString("未生成检查报告","FinishFactCostReductPlugin_2","macc-sca-form",new Object[0]));
            return;
        }
        else  {

            custparamJs.accumulate("checkResultId",reportId);

            //检查报告
            lsp.setPkId(reportId);
            lsp.setCustomParam("custparam", custparamJs.toString());

            // Only the caption differs between the check report and the calculation report; any
            // other key leaves the caption unset.
            switch (key) {
                case "checkResultId":
                    lsp.setCaption(
                            ResManager.loadKDString("实际成本还原计算合法性检查报告","FinishFactCostReductPlugin_3","macc-sca-form",new Object[0]));
                    break;

                case "calcReportId":
                    lsp.setCaption(
                            ResManager.loadKDString("实际成本还原计算报告","FinishFactCostReductPlugin_4","macc-sca-form",new Object[0]));
                    break;

            }

            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(lsp);
        }

    }

    /**
     * 成本还原分级表、成本还原分项表功能加载
     * @param rprEntityName
     */
    private void showRptFormNew(String rprEntityName,String reportName) {
        // Rereads custparam from the show parameter instead of the page cache, because it needs
        // org, cost account and period as well as the report id.
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId(rprEntityName);
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("custparam");
        JSONObject json = JSONObject.fromObject(customParam);
        // A missing or null calculation report id means no report was produced.
        if (JSONNull.getInstance().equals(json.opt("calcReportId"))) {
            this.getView().showTipNotification(ResManager.loadKDString("未生成检查报告","FinishFactCostReductPlugin_2","macc-sca-form",new Object[0]));
            return;
        }

        long calcReportId = json.getLong("calcReportId");
        // The products tied to the calculation report are sent as "materials", so the opened
        // report is limited to them.
        Set<Long> prdSet = FactCostReductTaskHelper.getPrdSetByCalcReportId(calcReportId);

        JSONObject custom = new JSONObject();
        custom.put("orgId", json.getLong("orgId"));
        custom.put("costaccountId", json.getLong("costAccountId"));
        DynamicObject currency = FactCostReductTaskHelper.getCurrency(json.getLong("costAccountId"));
        // The currency is sent only when the cost account yields a currency record.
        if(currency != null){
            custom.put("currency", currency.getLong("currency"));
        }
        custom.put("periodId", json.getLong("periodId"));
        custom.put("materials", prdSet);
        custom.put("appnum", this.getView().getFormShowParameter().getAppId());

        // Everything is passed as one JSON string under "hpParam" in the report's custom
        // parameters.
        rsp.getShowParameter().setCustomParam("hpParam", custom.toString());
        if(!StringUtils.isEmpty(reportName)) {
            rsp.setCaption(reportName);
        }

        this.getView().showForm(rsp);
    }

    /**
     * 对其余生产组织发起成本还原计算
     * @param orgId
     * @param costAccountId
     * @param manuorgId
     * @param periodId
     */
    private void calcReduct(Long orgId ,Long costAccountId, Long manuorgId , Long periodId ,Long currencyId ,List<Long> calcManuOrgIdList){
        //拼接计算所需的参数
        JSONObject recoveryParam = getCostRecoveryParam(orgId,costAccountId,manuorgId,periodId,currencyId);
        // Steps run in order: build parameters, load the cost parameter, check permission, take
        // the account mutex, then the form mutex, and only then start the task; each early exit
        // stops before any later step.
        if (recoveryParam == null) {
            return;
        }

        // The reduction range and dimension come from the cost parameter record of the "aca" app
        // for this organization and cost account; without that record the run cannot be set up.
        DynamicObject costParam = getCostParam(orgId, costAccountId,"aca");
        if (costParam == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前成本账簿没有维护实际成本还原计算维度，请先在“成本参数>成本核算参数”进行维护","FinishFactCostReductPlugin_6","macc-sca-form",new Object[0]));
            return;
        }

        // 计算范围
        String calRange = costParam.getString("restorecalcrange");
        // 计算维度
        String calDimenSion = costParam.getString("restoredimension");
        recoveryParam.accumulate("calRange",calRange);
        recoveryParam.accumulate("calDimension",calDimenSion);

        //功能权限 核算组织
        List<Long> permOrgIds =
                OrgHelper.getHasPermAccountOrgIdsByPermItem("sca_factcostreduction", this.getView().getFormShowParameter().getAppId(),
                        "4730fc9f000025ae");
        // The user must hold the function permission on the accounting organization for
        // sca_factcostreduction in the current app.
        if (!permOrgIds.contains(orgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("很抱歉！您没有实际成本还原计算操作的功能权限，请联系管理员。","FinishFactCostReductPlugin_7","macc-sca-form",new Object[0]));
            return;
        }

        String costAccStr = String.valueOf(costAccountId);
        try {
            // A non-empty return value is an error message from a lock that could not be taken,
            // shown to the user as is.
            String lockErrAcct = AcaMutexHelper.requireMutex(AcaMutexEnum.CALC_COSTREDC, costAccountId);
            if (StringUtils.isNotEmpty(lockErrAcct)) {
                this.getView().showErrorNotification(lockErrAcct);
                return;
            }

            // Under the organization-plus-production-organization dimension, the first remaining
            // organization becomes manuOrgId and also extends the mutex key; for example, account
            // 100 and organization 7 give "1007".
            if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(calDimenSion)) {
                recoveryParam.accumulate("manuOrgId", calcManuOrgIdList.get(0));
                recoveryParam.accumulate("calcManuOrgIds", calcManuOrgIdList);
                costAccStr = costAccStr + calcManuOrgIdList.get(0);
            }
            // If this second lock fails, the account mutex taken above is released before
            // returning, so neither lock is left held.
            boolean mutexFlag = MutexHelper.require("sca_factcostreduction", costAccStr.hashCode(), "reductcalc", true, new StringBuilder());
            // 互斥锁抢占不成功
            if (!mutexFlag) {
                String accountName = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "name", new QFilter[] {
                    new QFilter("id", "=", costAccountId)}).getString("name");
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("成本账簿“%s”正在进行实际成本还原计算，请稍后执行。" ,  "FinishFactCostReductPlugin_8","macc-sca-form", new Object[0]), accountName));
                AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_COSTREDC, costAccountId);
                return;
            }

            // The JSON parameters are passed as a string to the task started under the calculation
            // task id.
            TaskHelper.startTaskForCostReduct(this.getView(),FactCostReductCalcCheck.CALCTASKID,recoveryParam.toString());
        } catch (Exception ex) {
            // On any exception both locks are released, the form mutex by the string form of the
            // same hash used to take it.
            logger.error("计算完成执行成本还原报错：", ex);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("其余生产组织的实际成本还原计算发起失败：%s","FinishFactCostReductPlugin_11","macc-sca-form",new Object[0]), ex.getMessage()));
            AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_COSTREDC, costAccountId);
            MutexHelper.release("sca_factcostreduction", "reductcalc", String.valueOf(costAccStr.hashCode()));
        }

    }
    /**
     * 获取实际成本计算时，成本还原所需的参数
     * @param orgId
     * @param costAccountId
     * @param manuorgId
     * @param periodId
     * @return
     */
    private JSONObject getCostRecoveryParam(Long orgId, Long costAccountId, Long manuorgId, Long periodId,Long currencyId) {
        // Returns null when organization, cost account or period is missing, and calcReduct then
        // returns without notice.
        if (orgId == null || costAccountId == null || periodId == null) {
            return null;
        }
        JSONObject jsonObj = new JSONObject();
        jsonObj.accumulate("calOrgId",orgId);
        jsonObj.accumulate("costAccountId",costAccountId);
        jsonObj.accumulate("periodId",periodId);
        jsonObj.accumulate("currency",currencyId);
        jsonObj.accumulate("taskId",0);
        jsonObj.accumulate("usePreConstr",false);
        jsonObj.accumulate("checkMaterial",false);
        jsonObj.accumulate("checkConfigId",1386108939132735488L);
        jsonObj.accumulate("periodIsCurrent",true);
        // The relation organization and account sets each hold just the one id passed in, and
        // relaOrgCostAccountMap maps that organization id, as a string, to its account.
        Set<Long> allOrgIds = new HashSet<>(16);
        Set<Long> allCostAccounts = new HashSet<>(16);

        allOrgIds.add(orgId);
        allCostAccounts.add(costAccountId);

        jsonObj.accumulate("relationCalOrgIds" , allOrgIds);
        jsonObj.accumulate("relationCostAccountIds" , allCostAccounts);

        JSONObject relaOrgCostAccountMap = new JSONObject();
        relaOrgCostAccountMap.accumulate(String.valueOf(orgId),costAccountId);

        jsonObj.accumulate("relaOrgCostAccountMap",relaOrgCostAccountMap);
        jsonObj.accumulate("appnum","aca");
        return jsonObj;
    }

    /**
     * Filters cad_sysparam by organization, cost account and the costaccounttabpage tab, plus
     * appnum when one is given; it returns the first record from the cache map, or null when none
     * match.
     */
    public static DynamicObject getCostParam(Long orgId, Long costaccountId,String appNum) {
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and(new QFilter("costaccount", "=", costaccountId));
        qFilter.and(new QFilter("tab", "=", "costaccounttabpage"));
        if(!StringUtils.isEmpty(appNum)){
            qFilter.and(new QFilter("appnum", "=", appNum));
        }
        Map<Object, DynamicObject> params = BusinessDataServiceHelper.loadFromCache("cad_sysparam", qFilter.toArray());
        if (params.size() > 0) {
            return params.values().iterator().next();
        } else {
            return null;
        }
    }

}
