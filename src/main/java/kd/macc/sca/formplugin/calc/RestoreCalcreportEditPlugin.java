/*
 * Drives the form for a difference-allocation calculation report and lets a user resume a failed
 * run from the level where it stopped. While binding, beforeBindData fills the summary labels from
 * the serialized run arguments and hides panels by report type. It also checks whether the
 * background instance is still alive; if not, it marks the report with status 9 and frees the
 * cost-account lock. afterBindData colours each step's result and shows the "continue" button when
 * checkContinueCalc finds a resumable level. Hyperlinks on the entry grid open related check
 * reports or details. Clicking "continue" is gated by a permission check, then takes the lock,
 * resets the stored steps and starts the retry task.
 */
package kd.macc.sca.formplugin.calc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.InstanceAliveHelper;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.algox.constants.RestoreCalcCheck;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.utils.CurrencyHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.formplugin.restore.RestoreTaskHelper;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the hyperlink listener of the "entryentity" grid and holds no per-report
 * state of its own; each handler reads the bound model again when it runs.
 */
public class RestoreCalcreportEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    protected static final Log logger = LogFactory.getLog(RestoreCalcreportEditPlugin.class);
    /**
     * Handed to WriteLogUtils to record the operation log when the user continues a calculation.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Hyperlink clicks on the "entryentity" grid are routed to hyperLinkClick, and clicks on the
     * "tbmain" toolbar are routed to beforeItemClick and then itemClick.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        this.addItemClickListeners("tbmain");
    }

    /**
     * Fills the summary labels from the JSON in "nextpagepara", deserialized into CalcDataArgs; a
     * null or empty string leaves every label as bound.
     */
    private void buildTotalData() {
        String param = (String) this.getModel().getValue("nextpagepara");
        if (param != null && !param.equals("")) {
            CalcDataArgs calcDataArgs = SerializationUtils.fromJsonString(param, CalcDataArgs.class);
            Label labcheckfail = (Label) this.getView().getControl("labcheckfail");
            // The two check counts are optional, so a null count keeps the label's existing text.
            // The success counts below are always written.
            if (calcDataArgs.getCheckNoPassCount() != null) {
                labcheckfail.setText(String.valueOf(calcDataArgs.getCheckNoPassCount()));
            }
            Label labcheckremaind = (Label) this.getView().getControl("labcheckremaind");
            if (calcDataArgs.getCheckRemaindCount() != null) {
                labcheckremaind.setText(String.valueOf(calcDataArgs.getCheckRemaindCount()));
            }
            Label labsuccesscount = (Label) this.getView().getControl("labsuccesscount");
            labsuccesscount.setText(String.valueOf(calcDataArgs.getSuccessCcCount()));
            Label labsuccesscocount = (Label) this.getView().getControl("labsuccesscocount");
            labsuccesscocount.setText(String.valueOf(calcDataArgs.getSuccessCoCount()));

            // Hides the failure panel only when CadEmptyUtils treats the failed cost-centre count
            // as empty and both check counts are present and zero. For example, with counts 0/0/0
            // the panel is hidden, but if the remaining-check count is null it stays visible.
            if (CadEmptyUtils.isEmpty(Integer.valueOf(calcDataArgs.getFailCcCount()))
                    && calcDataArgs.getCheckNoPassCount() != null && calcDataArgs.getCheckNoPassCount() == 0
                    && calcDataArgs.getCheckRemaindCount() != null && calcDataArgs.getCheckRemaindCount() == 0) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2"});
            }
        }
    }

    /**
     * Sets the form's layout before data binding and watches for a dead background run; it expects
     * "taskname", "billtype" and "usetime" to be set on the report.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String taskName = (String) this.getModel().getValue("taskname");
        // A validity-check report hides the result panels and returns at once, so the elapsed-time
        // label and the instance check below are skipped for it.
        if (taskName.contains(ResManager.loadKDString("合法性检查", "RestoreCalcreportEditPlugin_1", "macc-sca-form",
                new Object[0]))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3", "dtentryentity"});
            return;
        }
        // Bill type "1" hides three panels and then fills the labels; types "2" and "3" only fill
        // the labels; any other type leaves the labels alone.
        String reportType = this.getModel().getValue("billtype").toString();
        if (reportType.equals("1")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"fplfinishcalcresult"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap51"});
            buildTotalData();
        } else if ("2".equals(reportType) || "3".equals(reportType)) {
            buildTotalData();
        }
        // 显示总用时
        long allSecond = (long) this.getModel().getValue("usetime");
        Label label = (Label) this.getView().getControl("labusetime");
        label.setText(TimeUtils.formatSecondToTime(allSecond));
        // Marks the model unchanged before the instance check, so the binding steps above do not
        // leave the report flagged as edited.
        this.getModel().setDataChanged(false);
        // 实例监控
        String type = this.getModel().getDataEntity().getString("type");// 成本计算状态，启动=2
        String instanceid = this.getModel().getDataEntity().getString("instanceid");
        // The check runs only for a report in the running state that has a recorded instance id.
        if ("2".equals(type) && !StringUtils.isEmpty(instanceid)) {
            boolean isAlive = InstanceAliveHelper.isAlive(instanceid);
            if (!isAlive) {
                // The status reset and lock release need the background parameter
                // "serverIsAliveTest" to equal "true", which is also the default when it is unset.
                // The restart message below is shown whenever the instance is dead, whatever this
                // parameter says.
                if ("true".equals(CadBgParamUtils.getCadBgParamForString("serverIsAliveTest", "true"))) {
                    // 1.更新对象
                    DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                    if (costaccount != null) {
                        // Saving status "9" makes the report one of the types checkContinueCalc
                        // accepts, so the continue button can appear once the other conditions
                        // hold.
                        updateReportStatus();
                        // 2，释放框架锁
                        DynamicObject reportPeriod = this.getModel().getDataEntity().getDynamicObject("period");
                        DynamicObject period = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
                        // The lock is released only when the report's period is the cost account's
                        // current period. For example, report period id 100 and current id 100
                        // release it; current id 101 leaves it held.
                        if (period != null && reportPeriod != null && (period.getLong("id") == reportPeriod.getLong("id"))) {
                            CalcMutexHelper.releaseXMutex("diffcalc", costaccount.getLong("id"));
                        }
                    }
                }
                this.getView()
                        .showMessage(ResManager.loadKDString("监控到容器在计算过程中发生了重启，请重新进行计算！", "RestoreCalcreportEditPlugin_8",
                                "macc-sca-form", new Object[0]));
            }
        }
    }

    /**
     * Loads a fresh copy holding only id and type, so only the status column is written. Then it
     * refreshes the view so the form shows the saved status.
     */
    private void updateReportStatus() {
        Long calcReportId = this.getModel().getDataEntity().getLong("id");
        if (calcReportId != null && !CadEmptyUtils.isEmpty(calcReportId.toString())) {
            DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "sca_restore_calcreport",
                    "id,type");
            if (calcReport != null) {
                calcReport.set("type", "9");
                SaveServiceHelper.save(new DynamicObject[]{calcReport});
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Tests its branches one after another rather than as alternatives, so a single click can open
     * several forms. The detail lookup at the end runs for every clicked row.
     */
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String billType = (String) this.getModel().getValue("billtype");
        if (event.getRowIndex() == 0 && (("2".equals(billType) || "3".equals(billType)))) {
            String param = null;
            try {
                // Any failure reading the parameter, including a missing value, is logged and ends
                // the handler without opening anything.
                Object val = this.getModel().getValue("nextpagepara").toString();
                param = String.valueOf(val);
            } catch (Exception e) {
                logger.error("获取参数失败", e);
                return;
            }
            if (CadEmptyUtils.isEmpty(param)) {
                return;
            }
            // The parameter must hold a "checkResultId" that is neither JSON null nor absent, and
            // that exists as a sca_restore_calcreport record. Otherwise this branch exits the
            // whole handler.
            JSONObject checkDescJs = JSONObject.fromObject(param);
            Object checkResultId = checkDescJs.get("checkResultId");
            if (checkResultId instanceof JSONNull || checkResultId == null
                    || !QueryServiceHelper.exists("sca_restore_calcreport", checkResultId)) {
                return;
            }
            // The check report opens in the same form type with the id as its primary key, and the
            // id is also passed in the "custparam" JSON.
            JSONObject custparamJs = new JSONObject();
            custparamJs.accumulate("checkResultId", checkResultId);
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId("sca_restore_calcreport");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("custparam", custparamJs.toString());
            formShowParameter.setPkId(checkResultId);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setCaption(ResManager.loadKDString("差异分摊计算合法性检查报告",
                    "RestoreCalcreportEditPlugin_5", "macc-sca-form", new Object[0]));
            this.getView().showForm(formShowParameter);
        }
        // The clicked row's item text is matched against localized resource strings, so a match
        // needs the row text and the current resource in the same language.
        String item = String.valueOf(this.getModel().getValue("item", event.getRowIndex()));
        if (item != null) {
            // 检查差异分摊对数报表
            if (ResManager.loadKDString("检查差异分摊对数报表", "RestoreCalcreportEditPlugin_0", "macc-sca-form", new Object[0]).equals(item)) {
                // Filters the reconciliation report by org, cost account, period and the currency
                // derived from the cost account. It passes a fixed list of difference types, shows
                // differences only, uses display model "1", and grants the view right directly.
                Long orgId = (Long) this.getModel().getValue("org_id");
                Long costaccountId = (Long) this.getModel().getValue("costaccount_id");
                Long periodId = (Long) this.getModel().getValue("period_id");
                Long currencyId = CurrencyHelper.getCurrencyByCostAccountId(costaccountId);
                ReportShowParameter showParameter = new ReportShowParameter();
                showParameter.setFormId("sca_diffalloccheckrpt");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                ReportQueryParam queryParam = new ReportQueryParam();
                FilterInfo filterInfo = queryParam.getFilter();
                filterInfo.addFilterItem("forg", orgId, "=");
                filterInfo.addFilterItem("costacc", costaccountId, "=");
                filterInfo.addFilterItem("currency", currencyId, "=");
                filterInfo.addFilterItem("headperiod", periodId, "=");
                filterInfo.addFilterItem("difftypes", ",C,T,S,R,Q,P,M,K,H,G,", "=");
                filterInfo.addFilterItem("showdiffonly", true);
                filterInfo.addFilterItem("displaymodel", "1");
                showParameter.setQueryParam(queryParam);
                showParameter.setHasRight(true);
                this.getView().showForm(showParameter);
            }
            // 检查本期生成的下阶差异（从标准成本差异单获取）与下阶差异•本期投入是否一致
            if (ResManager.loadKDString("检查本期生成的下阶差异（从标准成本差异单获取）与下阶差异•本期投入是否一致",
                    "RestoreCalcreportEditPlugin_6", "macc-sca-form", new Object[0]).equals(item)) {
                // Uses the same values as the report above under different filter keys
                // ("fcostaccount", "fcurrency", "fperiod"), with no display-model item.
                Long orgId = (Long) this.getModel().getValue("org_id");
                Long costaccountId = (Long) this.getModel().getValue("costaccount_id");
                Long periodId = (Long) this.getModel().getValue("period_id");
                Long currencyId = CurrencyHelper.getCurrencyByCostAccountId(costaccountId);
                ReportShowParameter showParameter = new ReportShowParameter();
                showParameter.setFormId("sca_diffallocinrpt");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                ReportQueryParam queryParam = new ReportQueryParam();
                FilterInfo filterInfo = queryParam.getFilter();
                filterInfo.addFilterItem("forg", orgId, "=");
                filterInfo.addFilterItem("fcostaccount", costaccountId, "=");
                filterInfo.addFilterItem("fcurrency", currencyId, "=");
                filterInfo.addFilterItem("fperiod", periodId, "=");
                filterInfo.addFilterItem("difftypes", ",C,T,S,R,Q,P,M,K,H,G,", "=");
                filterInfo.addFilterItem("showdiffonly", true);
                showParameter.setQueryParam(queryParam);
                showParameter.setHasRight(true);
                this.getView().showForm(showParameter);
            }
            // 检查实际成本是否一致
            if (ResManager.loadKDString("检查实际成本是否一致", "RestoreCalcreportEditPlugin_7", "macc-sca-form", new Object[0]).equals(item)) {
                // Finds one data-check result whose check plan is this report and whose check task
                // is the fixed id. The result opens read-only when found; otherwise the click does
                // nothing here.
                QFilter filter = new QFilter("checkplan", "=", this.getModel().getDataEntity().getPkValue());
                filter.and("checktask", "=", Long.valueOf(1701567723173311488L));
                DynamicObject checkResult = QueryServiceHelper.queryOne("cal_datacheck_result", "id",
                        new QFilter[]{filter});
                if (checkResult != null) {
                    BillShowParameter formShowParameter = new BillShowParameter();
                    formShowParameter.setFormId("cal_datacheck_result");
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    formShowParameter.setPkId(checkResult.getLong("id"));
                    formShowParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(formShowParameter);
                }
            }
        }
        // The clicked row's primary key must exist as a sca_checkreportdetail record. It is passed
        // to the detail form as the "entryId" custom parameter rather than as the form's key.
        DynamicObject selected = this.getModel().getEntryEntity("entryentity").get(event.getRowIndex());
        Object entryId = selected.getPkValue();
        if (!QueryServiceHelper.exists("sca_checkreportdetail", entryId)) {
            return;
        }
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("sca_checkreportdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("entryId", entryId);
        formShowParameter.setCaption(ResManager.loadKDString("差异分摊计算合法性检查结果明细", "RestoreCalcreportEditPlugin_4",
                "macc-sca-form", new Object[0]));
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Styles the result cell of every grid row and decides the continue button's visibility after
     * the data is bound.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        AbstractGrid grid = (AbstractGrid) this.getView().getControl("entryentity");
        ArrayList<CellStyle> csList = new ArrayList<>(16);

        DynamicObjectCollection dys = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < dys.size(); i++) {
            DynamicObject obj = dys.get(i);
            String dtstatus = obj.getString("result");
            CellStyle cs = new CellStyle();
            // Result codes 3 and 6 share one colour, 4 and 5 another, and 7 a third. Any other
            // code still gets a style entry, just with no colour set.
            if ("3".equals(dtstatus) || "6".equals(dtstatus)) {
                cs.setForeColor("#FB2323");
            }
            if ("5".equals(dtstatus) || "4".equals(dtstatus)) {
                cs.setForeColor("#1BA854");
            }
            if ("7".equals(dtstatus)) {
                cs.setForeColor("#FF991C");
            }
            cs.setFieldKey("result");
            cs.setRow(i);
            csList.add(cs);
        }
        grid.setCellStyle(csList);

        // Calls the check with reSetStatus false, so only the button's visibility changes and
        // nothing is saved.
        DynamicObject reportDo = this.getModel().getDataEntity();
        int stopLevel = this.checkContinueCalc(reportDo, false);
        if (stopLevel > 0) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"continue"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"continue"});
        }
    }

    /**
     * Returns the level to resume from, or 0 when continuing is not allowed. With reSetStatus true
     * it also resets and saves the steps of the report and its task record from the stop point.
     * Every rule below can force the result back to 0.
     */
    private int checkContinueCalc(DynamicObject reportDo, boolean reSetStatus) {
        String type = reportDo.getString("type");
        int stopLevel = 0;
        // Only report types "3", "6" and "9" can be resumed; type "9" is the status
        // updateReportStatus writes after a restart.
        if (!"3".equals(type) && !"6".equals(type) && !"9".equals(type)) {
            return stopLevel;
        }
        // 只有是系统参数开启才能继续计算
        boolean iscancontinue = CadBgParamUtils.getCadParamForInt("diffcontinue", 0) == 1;
        DynamicObjectCollection entryColl = reportDo.getDynamicObjectCollection("entryentity");
        String nosucessitem = null;
        String stopLevelToken = null;
        // The first entry whose result is not 4, 5 or 7 is taken as the stopping step. The first
        // three characters of its item text become the prefix used later to choose which steps to
        // reset.
        for (DynamicObject entry : entryColl) {
            String result = entry.getString("result");
            if (!result.equals("4") && !result.equals("5") && !result.equals("7")) {
                nosucessitem = entry.getString("item");
                stopLevelToken = nosucessitem.substring(0, 3);
                break;
            }
        }

        // When every step succeeded there is nothing to resume, so the level stays 0 even with the
        // parameter on.
        if (nosucessitem == null) {
            iscancontinue = false;// 所有的步骤都执行成功，不能重试
        }

        if (iscancontinue) {
            // 从报告内容中解析层级号，如 “第15层有红冲差异存在”
            String regex = ResManager.loadKDString("第\\s*(\\d+)\\s*层", "RestoreCalcreportEditPlugin_16",
                    "macc-sca-form", new Object[0]);
            String negRegex = "Level\\s*(\\d+)Generate";
            String neg1Regex = "level\\s*(\\d+)\\s*that";
            stopLevel = getLevel(regex, nosucessitem);
            if (stopLevel == 0) {
                stopLevel = getLevel(negRegex, nosucessitem);
            }
            if (stopLevel == 0) {
                stopLevel = getLevel(neg1Regex, nosucessitem);
            }
            // A failed result-processing step with no level in its text gets the value 99, which
            // tells the reset below to match steps by that step's name.
            if (stopLevel == 0 && nosucessitem.startsWith(
                    DiffReportItemEnum.getName(DiffReportItemEnum.DEALCALCRESULT.getValue()))) {
                stopLevel = 99;
            }
        }
        // 如果层级>0，还需要判断该成本账簿最近一次的计算报告是否为本报告，若不为，则不可继续计算
        if (stopLevel > 0) {
            // 获取这个报告的成本核算账簿
            Long costacctountid = reportDo.getDynamicObject("costaccount").getLong("id");
            String taskname = ResManager.loadKDString("差异分摊计算报告", "RestoreCalcreportEditPlugin_17", "macc-sca-form",
                    new Object[0]);
            DataSet ds = QueryServiceHelper.queryDataSet(this.getPluginName(), "sca_restore_calcreport", "id",
                    new QFilter[]{new QFilter("costaccount", "=", costacctountid),
                            new QFilter("taskname", "=", taskname)},
                    "calcdate desc", 1);
            for (Row row : ds) {
                if (!row.getLong("id").equals(this.getModel().getDataEntity().getLong("id"))) {
                    stopLevel = 0;
                }
            }
            // Frees the DataSet once the single row has been read.
            ds.close();
        }
        // Resuming also needs level-code records saved against this report; with none, the level
        // becomes 0.
        if (stopLevel > 0) {
            // 查询原有报告是否有层级编码关联数据
            DynamicObject[] dos = BusinessDataServiceHelper.load("cad_levelcode", "id",
                    new QFilter[]{new QFilter("reportid", "=", Long.valueOf(reportDo.getLong("id")))});
            if (dos == null || dos.length == 0) {
                stopLevel = 0;
            }
        }
        // Resets, on both the report entries and the task-record entries, each step whose name
        // starts with the stop prefix, and sets progress back to 10. For example, a failed item
        // starting "第15层" resets only entries that also start with those three characters.
        if (reSetStatus && stopLevel > 0) {
            if (stopLevel == 99) {
                stopLevelToken = DiffReportItemEnum.getName(DiffReportItemEnum.DEALCALCRESULT.getValue());
            }
            for (DynamicObject entry : entryColl) {
                String strItem = entry.getString("item");
                if (strItem.startsWith(stopLevelToken)) {
                    entry.set("result", "1");
                    entry.set("checkdesc", "");
                    entry.set("detail", "");
                    entry.set("bigtext_tag", "");
                }
            }

            reportDo.set("progress", 10);
            SaveServiceHelper.save(new DynamicObject[]{reportDo});
            // The task record is optional; if none references the report, only the report itself
            // is reset.
            DynamicObject taskRecordDyo = BusinessDataServiceHelper.loadSingle("sca_taskrecord",
                    new QFilter("reportid", "=", Long.valueOf(reportDo.getLong("id"))).toArray());
            if (taskRecordDyo != null) {
                DynamicObjectCollection tkEntryColl = taskRecordDyo.getDynamicObjectCollection("entryentity");
                for (DynamicObject taskEntry : tkEntryColl) {
                    String strItem = taskEntry.getString("subname");
                    if (strItem.startsWith(stopLevelToken)) {
                        taskEntry.set("substatus", "1");
                        taskEntry.set("detail", "");
                        taskEntry.set("subparam_tag", "");
                    }
                }
                taskRecordDyo.set("progress", 10L);
                SaveServiceHelper.save(new DynamicObject[]{taskRecordDyo});
            }
        }
        return stopLevel;
    }

    /**
     * Keeps the number from the last match of the pattern and returns 0 when nothing matches. For
     * example, "第3层…第15层" gives 15.
     */
    private int getLevel(String regex, String item) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(item);
        int stopLevel = 0;
        while (matcher.find()) {
            stopLevel = Integer.parseInt(matcher.group(1));
        }
        return stopLevel;
    }

    /**
     * Cancels the click when the report has no org, or when the current user lacks the given
     * permission item on sca_differencecalcwizards for that org. Each case shows its own error.
     */
    private void isHasPermission(BeforeItemClickEvent evt) {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            evt.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("请先填写核算组织。",
                    "RestoreCalcreportEditPlugin_18", "macc-sca-form", new Object[0]));
            return;
        }
        boolean flag = PermissionHelper.checkOrgPermission(RequestContext.get().getCurrUserId(), org.getLong("id"),
                "sca_differencecalcwizards", "4730fc9f000025ae");

        if (!flag) {
            evt.setCancel(true);
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("很抱歉！您没有此操作的功能权限，请联系管理员。",
                            "RestoreCalcreportEditPlugin_19", "macc-sca-form", new Object[0]));
        }
    }

    /**
     * Only "continue" is guarded; every other toolbar item passes through unchanged.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "continue":
                this.isHasPermission(evt);
                break;
            default:
                break;
        }
    }

    /**
     * Runs a continue request by reloading the report from storage, so the decision uses the saved
     * state rather than the values on the form.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "continue":
                // 重新加载报告数据
                DynamicObject reportDo = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().get("id"),
                        this.getModel().getDataEntity().getDynamicObjectType());
                // A dry check with no writes, so nothing is reset or logged when continuing is not
                // allowed.
                int stoplevel = this.checkContinueCalc(reportDo, false);
                if (stoplevel <= 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("不符合继续计算条件。",
                            "RestoreCalcreportEditPlugin_12", "macc-sca-form", new Object[0]));
                    return;
                }
                // A failure to write the operation log is only logged, so it never blocks the
                // continue.
                try {
                    WriteLogUtils.writeLog(logService, RequestContext.get(),
                            ResManager.loadKDString("继续计算", "RestoreCalcreportEditPlugin_13", "macc-sca-form",
                                    new Object[0]),
                            ResManager.loadKDString("差异分摊继续计算", "RestoreCalcreportEditPlugin_14", "macc-sca-form",
                                    new Object[0]),
                            "sca_differencecalcwizards", this.getModel());
                } catch (Exception e) {
                    logger.error("+++++差异分摊计算写操作日志错误" + e.getMessage());
                }

                // The org name fills the placeholder in the lock error message passed to
                // String.format.
                DynamicObject orgDo = reportDo.getDynamicObject("org");
                String orgName = orgDo.getLocaleString("name").getLocaleValue();
                // 加框架锁
                DynamicObject acct = reportDo.getDynamicObject("costaccount");
                try {
                    // The lock is keyed on the cost account id. A non-empty message means it could
                    // not be taken, and the handler stops before any reset.
                    String lockErr = CalcMutexHelper.checkAndRequireXMutex("diffcalc", acct.getString("id"));
                    if (StringUtils.isNotEmpty(lockErr)) {
                        this.getView().showErrorNotification(String.format(lockErr, orgName));
                        return;
                    }
                    // The report and its task record are reset only once the lock is held.
                    this.checkContinueCalc(reportDo, true);

                    // Passes the level from the first check to the retry parameters; the result of
                    // the resetting call above is not used.
                    String calcParam = this.buildRetryCalcParam(reportDo, stoplevel);
                    // buildRetryCalcParam gives null when the report lacks an org or cost account,
                    // which leads to the no-scope error.
                    if (!CadEmptyUtils.isEmpty(calcParam)) {
                        JSONObject calcParamJs = JSONObject.fromObject(calcParam);
                        RestoreTaskHelper.continueDiffRunTask(this.getView(), this.getModel(), RestoreCalcCheck.CALCTASKID,
                                reportDo.getLong("id"), calcParamJs.toString());
                    } else {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("没有符合条件的核算范围，不能继续差异分摊计算。",
                                        "RestoreCalcreportEditPlugin_15", "macc-sca-form", new Object[0]));
                        return;
                    }
                } catch (Exception e) {
                    // 出错时释放锁
                    CalcMutexHelper.releaseXMutex("diffcalc", acct.getString("id"));
                    logger.error(e);
                    throw new KDBizException(e.getMessage());
                }

                break;
            default:
                break;
        }
    }

    /**
     * Builds the retry task's JSON from the report's org, cost account and optional period. It
     * skips the validity check and material collection, runs in parallel, and carries retryMode
     * and the resume level. For example, org 10, account 20, period 30 and level 15 give
     * {"org":10,"costaccount":20,"period":30,"validitycheck":false,"domatcoll":false,"parallel":true,"retryMode":true,"retryLevel":15}.
     */
    private String buildRetryCalcParam(DynamicObject reportDyo, int stoplevel) {
        JSONObject calcParamJs = new JSONObject();
        DynamicObject org = reportDyo.getDynamicObject("org");
        if (org == null) {
            return null;
        }
        calcParamJs.accumulate("org", org.getLong("id"));
        DynamicObject costAccount = reportDyo.getDynamicObject("costaccount");
        if (costAccount == null) {
            return null;
        }
        calcParamJs.accumulate("costaccount", costAccount.getLong("id"));
        // Period is optional; without it the key is left out and the JSON is still returned.
        DynamicObject period = reportDyo.getDynamicObject("period");
        if (period != null) {
            calcParamJs.accumulate("period", period.getLong("id"));
        }
        // 继续计算时不做合法性检查
        calcParamJs.accumulate("validitycheck", Boolean.FALSE);
        calcParamJs.accumulate("domatcoll", Boolean.FALSE);
        calcParamJs.accumulate("parallel", Boolean.TRUE);
        calcParamJs.accumulate("retryMode", Boolean.TRUE);
        calcParamJs.accumulate("retryLevel", stoplevel);
        return calcParamJs.toString();
    }
}
