/*
 * Runs a configured background task and shows its progress until it ends, then opens a follow-up
 * page. While data binds, the task parameters from the caller are merged into JSON and the task
 * class is built by reflection and handed to a worker thread. The record, report and cost account
 * ids are stashed in the page cache. Each progress bar tick reloads the "sca_taskrecord" row to
 * redraw the step panel and decide whether to keep waiting, give up because the server instance
 * died, or close and open the next page. The page cache key "CloseComfirm" is shared by every
 * close path so that only a close started by the user is asked to confirm. The stop button asks
 * for confirmation and then writes status "6" to the record.
 */
package kd.macc.sca.formplugin.restore;

import java.lang.reflect.Constructor;
import java.util.EventObject;
import java.util.Iterator;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.thread.TaskType;
import kd.macc.cad.common.thread.ThreadHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.InstanceAliveHelper;
import kd.macc.sca.algox.task.TaskRunning;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class TaskRunningPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final String CHECKTASK_CLASS = "kd.macc.sca.formplugin.restore.RestoreCheckTask";
    private static final Log logger = LogFactory.getLog(TaskRunningPlugin.class);
    private static final String RUN_PROGRESSBARAP = "diffprogressbarap";
    private static final String CANCEL = "cancel";
    private static final String EXITCALC = "exitcalc";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = (ProgressBar) this.getView().getControl(RUN_PROGRESSBARAP);
        // Registering here makes the framework call onProgress on each progress bar tick; that
        // polling drives all later state changes.
        progressBar.addProgressListener(this);
        Button cancelBtn = (Button) this.getView().getControl(CANCEL);
        cancelBtn.addClickListener(this);
        Button exitcalcBtn = (Button) this.getView().getControl(EXITCALC);
        exitcalcBtn.addClickListener(this);
    }

    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String itemKey = ((Control) evt.getSource()).getKey();
        // Only the stop button is intercepted; its click is cancelled so the real action waits for
        // the confirm callback with id "sca_restoretaskrunning-exitcalc".
        if (EXITCALC.equals(itemKey)) {
            this.getView().showConfirm(ResManager.loadKDString("发起停止计算后，会在当前子项任务执行完成后，停止后续运行，是否继续？", "TaskRunningPlugin_7", "macc-sca-form", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("sca_restoretaskrunning-exitcalc"));
            evt.setCancel(true);
        }

    }

    public void beforeClosed(BeforeClosedEvent e) {
        // "CloseComfirm" is set by the confirmed close, by the dead instance path and by the
        // finished path; with it present the close goes ahead, otherwise the user is asked and
        // this close is cancelled.
        if (this.getView().getPageCache().get("CloseComfirm") == null) {
            this.getView().showConfirm(ResManager.loadKDString("关闭界面后需要在差异分摊计算报告中查询计算结果，是否继续？", "TaskRunningPlugin_0", "macc-sca-form", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("sca_restoretaskrunning-close"));
            e.setCancel(true);
        }

    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result;
        if ("sca_restoretaskrunning-close".equals(callBackId)) {
            result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.getValue() == result.getValue()) {
                this.getView().getPageCache().put("CloseComfirm", "Yes");
                // Closing again now passes beforeClosed, since the cache key was set just above.
                this.getView().close();
            }
        }

        if ("sca_restoretaskrunning-exitcalc".equals(callBackId)) {
            result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.getValue() == result.getValue()) {
                // Set by start during beforeBindData, so this relies on binding having run.
                String taskReocrdId = this.getPageCache().get("taskRecordId");
                DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskReocrdId), "sca_taskrecord", "id,taskname,progress,status");
                if (taskRecord != null) {
                    String taskstatus = taskRecord.getString("status");
                    // "6" is the value this handler writes, so a repeat confirmation returns
                    // without any message.
                    if ("6".equals(taskstatus)) {
                        return;
                    }

                    // Only records in status "1" or "2" are switched to "6"; any other status gets
                    // an error notification, and a missing record does nothing.
                    if (!"2".equals(taskstatus) && !"1".equals(taskstatus)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("任务不在执行中状态，请稍后再试。", "TaskRunningPlugin_8", "macc-sca-form", new Object[0]));
                    } else {
                        taskRecord.set("status", "6");
                        SaveServiceHelper.save(new DynamicObject[]{taskRecord});
                    }
                }
            }
        }

    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Both custom params must be present, as toString is called on them directly.
        String runningParaJS = this.getView().getFormShowParameter().getCustomParam("calcParam").toString();
        String taskConfigId = this.getView().getFormShowParameter().getCustomParam("taskConfigId").toString();
        // start must run before the record load below because it is what puts "taskRecordId" into
        // the page cache.
        this.start(runningParaJS, taskConfigId);
        String taskReocrdId = this.getPageCache().get("taskRecordId");
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskReocrdId), "sca_taskrecord");
        this.buildRunningParam(taskRecord);
    }

    public void onProgress(ProgressEvent paramProgressEvent) {
        String taskReocrdId = this.getPageCache().get("taskRecordId");
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskReocrdId), "sca_taskrecord", "id,taskname,progress,status,nextpage,nextpagepara,entryentity.subname,entryentity.substarttime,entryentity.subtime,entryentity.substatus");
        // Both the bar and the finish check read the progress stored on the record, so the worker
        // thread reports progress only through that row.
        paramProgressEvent.setProgress(taskRecord.getInt("progress"));
        this.buildRunningParam(taskRecord);
        int progress = taskRecord.getInt("progress");
        // Waits only while the status is neither "3" nor "4" and progress is below 100; for
        // example status "2" with progress 100, or status "3" with progress 40, both take the
        // finish branch.
        if (!"3".equals(taskRecord.getString("status")) && !"4".equals(taskRecord.getString("status")) && progress < 100) {
            String instanceId = this.getPageCache().get("instanceId");
            // The instance id is cached only when the "serverIsAliveTest" background param is
            // "true", so with it off no liveness check happens.
            if (!StringUtils.isEmpty(instanceId)) {
                try {
                    // the instance running the task is gone: mark the report and release the calculation lock
                    boolean isAlive = InstanceAliveHelper.isAlive(instanceId);
                    if (!isAlive) {
                        String costAccountId = this.getPageCache().get("costAccountId");
                        // The report type and the lock are only touched when a cost account and a
                        // calc report id were supplied; the message and close still run without
                        // them.
                        if (!CadEmptyUtils.isEmpty(costAccountId)) {
                            Object calcReportId = this.getView().getFormShowParameter().getCustomParam("calcReportId");
                            if (calcReportId != null && !CadEmptyUtils.isEmpty(calcReportId.toString())) {
                                DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "sca_restore_calcreport", "id,type");
                                if (calcReport != null && !"9".equals(calcReport.getString("type"))) {
                                    calcReport.set("type", "9");
                                    SaveServiceHelper.save(new DynamicObject[]{calcReport});
                                }

                                // Releases the "diffcalc" lock keyed by cost account, so a new
                                // calculation on that account is not blocked by the dead run.
                                CalcMutexHelper.releaseXMutex("diffcalc", Long.valueOf(costAccountId));
                            }
                        }

                        this.getView().showMessage(ResManager.loadKDString("监控到容器在计算过程中发生了重启，请重新进行计算！", "TaskRunningPlugin_9", "macc-sca-form", new Object[0]));
                        this.getView().getPageCache().put("CloseComfirm", "Yes");
                        this.getView().close();
                    }
                } catch (Throwable e) {
                    logger.error("TaskRunningFormPlugin error", e);
                }
            }
        } else {
            this.getView().getPageCache().put("CloseComfirm", "Yes");
            this.getView().close();
            // Opened after close so the next page appears as its own tab once this form is gone.
            this.nextpage(taskRecord);
        }

    }

    private void start(String taskParam, String taskConfigId) {
        // The caller must pass "taskRecordId"; the two report ids are optional and are cached only
        // when present.
        String taskRecordId = this.getView().getFormShowParameter().getCustomParam("taskRecordId").toString();
        Object calcReportId = this.getView().getFormShowParameter().getCustomParam("calcReportId");
        Object checkReportId = this.getView().getFormShowParameter().getCustomParam("checkReportId");
        this.getPageCache().put("taskRecordId", taskRecordId);
        this.getPageCache().put("taskConfigId", taskConfigId);
        if (calcReportId != null) {
            this.getPageCache().put("calcReportId", calcReportId.toString());
        }

        if (checkReportId != null) {
            this.getPageCache().put("checkReportId", checkReportId.toString());
        }

        JSONObject taskParamJs = JSONObject.fromObject(taskParam);
        // JSON-lib accumulate turns an existing key into an array, so calcParam should not already
        // hold these keys.
        taskParamJs.accumulate("taskRecordId", taskRecordId);
        taskParamJs.accumulate("calcReportId", calcReportId);
        taskParamJs.accumulate("checkReportId", checkReportId);
        taskParamJs.accumulate("appNum", this.getView().getFormShowParameter().getAppId());
        // Caching the cost account lets onProgress release that account's lock if the instance
        // dies.
        if (taskParamJs.get("costaccount") != null) {
            this.getPageCache().put("costAccountId", taskParamJs.getString("costaccount"));
        }

        QFilter filter = new QFilter("id", "=", Long.parseLong(taskConfigId));
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle("sca_taskconfig", "class", new QFilter[]{filter});
        ProgressBar progressBar = (ProgressBar) this.getView().getControl(RUN_PROGRESSBARAP);
        progressBar.setPercent(0, ResManager.loadKDString("开始执行 ...", "TaskRunningPlugin_1", "macc-sca-form", new Object[0]));
        progressBar.start();
        // With no config row the fixed check task class is used; a row whose class is empty
        // launches nothing and leaves the bar running.
        String classpath = taskConfig == null ? CHECKTASK_CLASS : taskConfig.getString("class");
        if (!CadEmptyUtils.isEmpty(classpath)) {
            try {
                // instantiate the configured task class and run it in the background
                Class<?> doClass = Class.forName(classpath);
                // The task class must declare a constructor taking one String, the merged JSON
                // parameters, and must be a TaskRunning.
                Constructor<?> con = doClass.getDeclaredConstructor(String.class);
                TaskRunning taskRunning = (TaskRunning) con.newInstance(taskParamJs.toString());
                ThreadHelper.execute(taskRunning, TaskType.SCA_DIFF_PROCESS);
                // Written to the calc report and cached so that onProgress can check whether the
                // instance that started the task is still alive.
                String instanceId = Instance.getInstanceId();
                if ("true".equals(CadBgParamUtils.getCadBgParamForString("serverIsAliveTest", "true"))) {
                    this.getPageCache().put("instanceId", instanceId);
                }

                if (calcReportId != null && !CadEmptyUtils.isEmpty(calcReportId.toString())) {
                    DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "sca_restore_calcreport", "id,instanceid");
                    if (calcReport != null) {
                        calcReport.set("instanceid", instanceId);
                        SaveServiceHelper.save(new DynamicObject[]{calcReport});
                    }
                }
            } catch (Exception e) {
                logger.error(e);
                progressBar.stop();
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("任务启动失败：%s", "TaskRunningPlugin_10", "macc-sca-form", new Object[0]), e.getMessage()));
            }

        }
    }

    /**
     * Rebuilds the step panel from the record's entries, counting steps whose mapped status is "3"
     * or "4" as done and taking the name of the last "2" entry as the current step. For example,
     * statuses 3, 7, 2, 1 map to 3, 4, 2, 1, giving doneStep 2, totalStep 4 and the third entry's
     * name; with no "2" entry the localised default text is shown.
     */
    private void buildRunningParam(DynamicObject taskRecord) {
        String taskname = taskRecord.getString("taskname");
        int doneStep = 0;
        String doingStep = ResManager.loadKDString("执行中", "TaskRunningPlugin_2", "macc-sca-form", new Object[0]);
        DynamicObjectCollection taskRecordEntrys = taskRecord.getDynamicObjectCollection("entryentity");
        JSONArray taskDetailInfos = new JSONArray();
        Iterator iterator = taskRecordEntrys.iterator();

        while (iterator.hasNext()) {
            DynamicObject entry = (DynamicObject) iterator.next();
            JSONObject taskDetailInfo = new JSONObject();
            String status = entry.getString("substatus");
            // sub status 7 is shown as 4
            if ("7".equals(entry.getString("substatus"))) {
                status = "4";
            }

            taskDetailInfo.accumulate("status", status);
            taskDetailInfo.accumulate("name", entry.get("subname"));
            if ("3".equals(status) || "4".equals(status)) {
                ++doneStep;
            }

            if ("2".equals(status)) {
                doingStep = entry.getString("subname");
            }

            taskDetailInfos.add(taskDetailInfo);
        }

        CustomControl taskRunningUI = (CustomControl) this.getView().getControl("tasksteps");
        JSONObject taskRunningUIPara = new JSONObject();
        taskRunningUIPara.accumulate("doneStep", doneStep);
        taskRunningUIPara.accumulate("totalStep", taskRecordEntrys.size());
        taskRunningUIPara.accumulate("doingStep", doingStep);
        taskRunningUIPara.accumulate("taskname", taskname);
        // The detail array is embedded as a JSON string inside the payload, not as a nested array.
        taskRunningUIPara.accumulate("taskDetailInfos", taskDetailInfos.toString());
        taskRunningUI.setData(taskRunningUIPara.toString());
        Label currstep = (Label) this.getView().getControl("currsteplab");
        // The count and the step name are joined with no separator, for example "2/4" followed
        // directly by the name.
        currstep.setText(doneStep + "/" + taskRecordEntrys.size() + doingStep);
    }

    private void nextpage(DynamicObject taskRecord) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(taskRecord.getString("nextpage"));
        FormShowParameter lsp = null;
        // The "nextpage" form id picks the show parameter type: bill entities get a
        // BillShowParameter so a primary key can be set.
        if (mainEntityType instanceof BillEntityType) {
            lsp = new BillShowParameter();
        } else {
            lsp = new FormShowParameter();
        }

        String calcRecordId = this.getPageCache().get("calcReportId");
        String checkReportId = this.getPageCache().get("checkReportId");
        lsp.setFormId(taskRecord.getString("nextpage"));
        lsp.setCaption(String.format(ResManager.loadKDString("%s报告", "TaskRunningPlugin_3", "macc-sca-form", new Object[0]), taskRecord.getString("taskname")));
        lsp.setCustomParam("custparam", taskRecord.getString("nextpagepara"));
        // Passed even when null; the null case is handled just below.
        lsp.setCustomParam("calcrecordid", this.getPageCache().get("calcReportId"));
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // No cached calc report id means a check run: the caption is replaced and the check report
        // opens by primary key. That cast holds only when "nextpage" is a bill entity, and
        // checkReportId must be a number.
        if (calcRecordId == null) {
            lsp.setCaption(ResManager.loadKDString("差异分摊计算合法性检查报告", "TaskRunningPlugin_6", "macc-sca-form", new Object[0]));
            ((BillShowParameter) lsp).setPkId(Long.parseLong(checkReportId));
        }

        this.getView().showForm(lsp);
    }
}
