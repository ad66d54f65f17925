/*
 * Shows the outcome of a difference-allocation calculation run and links to its reports.
 * beforeBindData parses the JSON custparam passed in by the opener and fills the duration, the
 * count labels, and the org, period and cost account fields. It also stores checkResultId and
 * calcReportId in the page cache. The two report buttons read those cache entries, so they only
 * work after binding has run. The three detail buttons instead deserialize the same custparam as
 * CalcDataArgs and open a report scoped to one org, cost account, currency and period.
 */
package kd.macc.sca.formplugin.restore;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

import net.sf.json.JSONObject;

public class RestoreCalcEndEditPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(RestoreCalcEndEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key registered here has a branch in click; a key registered without a matching case
        // does nothing when clicked, since the switch has no default.
        this.addClickListeners("checkresult","calcreport","btncalcdetcomp","btncalcdetcomprehensive","btncalcdetcomprehensivelv");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initData(getView());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
		// The first two branches pass the page-cache key that initData filled; the other three
		// pass the form id of the report to open.
		switch (key) {
			case "checkresult":
				openReportResult("checkResultId");
				break;
			case "calcreport":
				openReportResult("calcReportId");
				break;
			case "btncalcdetcomp":
				openCalcRpt("sca_outlaycostsreport");
				break;
			case "btncalcdetcomprehensive":
				openCalcRpt("sca_diffresultcomprpt");
				break;
			case "btncalcdetcomprehensivelv":
				openCalcRpt("sca_diffresultcomplevrpt");
				break;
		}
    }
    
    private void openCalcRpt(String rptName) {
		String custparam = (String)this.getView().getFormShowParameter().getCustomParam("custparam");
		ReportShowParameter showParameter = new ReportShowParameter();
		showParameter.setFormId(rptName);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// With no custparam nothing opens at all, because showForm sits inside this branch.
		if(!CadEmptyUtils.isEmpty(custparam)){
			CalcDataArgs calcDataArgs = SerializationUtils.fromJsonString(custparam, CalcDataArgs.class);
			JSONObject obj= new JSONObject();
			
			obj.put("orgIds", new Object[] {calcDataArgs.getOrgId()});
			obj.put("costaccountIds", new Object[] {calcDataArgs.getCostAccountId()});
			obj.put("currency", calcDataArgs.getCurrencyId());
			obj.put("startperiod", calcDataArgs.getPeriodId());
			// Start and end period are both the run's period, so the report covers that single
			// period; orgIds and costaccountIds are one-element arrays.
			obj.put("endperiod", calcDataArgs.getPeriodId());
			showParameter.setCustomParam("hpParam",obj.toString());
			showParameter.setHasRight(true);
			getView().showForm(showParameter);
		}
    }

    private void openReportResult(String key){
        BillShowParameter lsp = new BillShowParameter();
        lsp.setFormId("sca_restore_calcreport");
        JSONObject  custparamJs = new JSONObject();
        String reportId = getPageCache().get(key);
        // The literal text "null" is rejected along with empty values, so that text never reaches
        // Long.parseLong and no form opens.
        if(CadEmptyUtils.isEmpty(reportId) || "null".equals(reportId)){
        	return;
        }
        long checkResultId = 0L;
        try {
        	checkResultId = Long.parseLong(reportId);
		} catch (Exception e) {
			logger.error("error:",e);
			return;
		}
        // Both report buttons pass the id under checkResultId and as the bill's primary key; only
        // the caption chosen below depends on the key.
        custparamJs.accumulate("checkResultId", checkResultId);
        lsp.setPkId(reportId);
        lsp.setCustomParam("custparam", custparamJs.toString());
        switch (key) {
        	case "checkResultId":
        		lsp.setCaption(ResManager.loadKDString("差异分摊计算合法性检查报告", "RestoreCalcEndEditPlugin_0", "macc-sca-form", new Object[0]));
        		break;
        	case "calcReportId":
        		lsp.setCaption(ResManager.loadKDString("差异分摊计算报告", "RestoreCalcEndEditPlugin_1", "macc-sca-form", new Object[0]));
        		break;
		}
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(lsp);

    }

    private void initData(IFormView view){
        String custparam = (String)view.getFormShowParameter().getCustomParam("custparam");
        if(CadEmptyUtils.isEmpty(custparam)){
            return;
        }
        JSONObject calcParamJs = JSONObject.fromObject(custparam);
       	// Fewer than two keys is treated as no result data, and the form keeps its default labels
       	// and panel visibility.
       	if(calcParamJs.size() < 2) {
       		return;
       	}
        //计算用时
        Label labtime = (Label)this.getView().getControl("labtime");
        Label labTimeText = (Label)this.getView().getControl("labtimetext");
        Long time = calcParamJs.getLong("time");
        // time is in seconds. Under 60 it is shown as is; otherwise it is shown as whole minutes
        // by integer division, so 150 becomes 2 minutes and the remaining 30 seconds are dropped.
        if(time < 60){
            labtime.setText(String.valueOf(time));
            labTimeText.setText(ResManager.loadKDString("秒", "RestoreCalcEndEditPlugin_2", "macc-sca-form", new Object[0]));
        }else if(time >= 60){
            labtime.setText(String.valueOf(time / 60));
            labTimeText.setText(ResManager.loadKDString("分钟", "RestoreCalcEndEditPlugin_3", "macc-sca-form", new Object[0]));
        }else {
            labtime.setText(String.valueOf(time / 3600));
            labTimeText.setText(ResManager.loadKDString("小时", "RestoreCalcEndEditPlugin_4", "macc-sca-form", new Object[0]));
        }
        Label labcheckfail = (Label)this.getView().getControl("labcheckfail");
        labcheckfail.setText(calcParamJs.getString("checkNoPassCount"));
        Label labcheckremaind = (Label)this.getView().getControl("labcheckremaind");
        labcheckremaind.setText(calcParamJs.getString("checkRemaindCount"));
        Label labsuccesscount = (Label)this.getView().getControl("labsuccesscount");
        labsuccesscount.setText(calcParamJs.getString("successCcCount"));
        Label labsuccesscocount = (Label)this.getView().getControl("labsuccesscocount");
        labsuccesscocount.setText(calcParamJs.getString("successCoCount"));
        getModel().setValue("org", calcParamJs.getLong("orgId"));
		getModel().setValue("period", calcParamJs.getLong("periodId"));
        getModel().setValue("costaccount", calcParamJs.getLong("costAccountId"));

        // These cache entries are what openReportResult reads when the report buttons are clicked.
        getPageCache().put("checkResultId",calcParamJs.getString("checkResultId"));
        getPageCache().put("calcReportId",calcParamJs.getString("calcReportId"));
        boolean isErrorShow = false;
        // Only an explicit false shows the error panel; a missing isSuccess key counts as success.
        if(calcParamJs.containsKey("isSuccess") && !calcParamJs.getBoolean("isSuccess")){
            isErrorShow = true;
        }
        // The error panel and the two result panels are shown as alternatives, never together.
        this.getView().setVisible(isErrorShow, "errorflex");
        this.getView().setVisible(!isErrorShow, "flexpanelap3");
        this.getView().setVisible(!isErrorShow, "flexpanelap1");
    }
}
