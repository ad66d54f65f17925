/*
 * Covers the difference calculation task in three stages: starting it from the wizard, the running
 * page that follows a task record's status and progress, and the finish page that reads a JSON
 * summary. The start test runs all three stages in one go. The other tests open the running or
 * finish page directly with parameters. The running page changes sca_taskrecord rows, which the
 * tests read back.
 */
package kd.macc.sca.formplugin.restore;

import static kd.macc.sca.SchemeRun.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.macc.sca.FormRun;
import kd.macc.sca.SchemeRun;

/** The difference calculation task: its start, its running page (TaskRunningPlugin) and its finish page (RestoreCalcEndEditPlugin). */
class DiffCalcTaskTest {

    /**
     * The placeholders are the elapsed time, the check report id and the success flag; %s lets
     * null be written for the id. The counts and the remaining ids are fixed.
     */
    private static final String FINISH = "open sca_restorecalcend - {'custparam': '{\"time\":%d,\"checkNoPassCount\":0,\"checkRemaindCount\":1,\"successCcCount\":5,"
            + "\"successCoCount\":7,\"orgId\":100,\"periodId\":602,\"costAccountId\":300,\"currencyId\":1,\"checkResultId\":%s,\"calcReportId\":953,\"isSuccess\":%s}'}";

    /**
     * Org 100, book 300 (currency 1), period 602; task 10001 runs the stand-in engine in two steps,
     * task 10002 names no class; records 8002 (running, 60 %) and 8003 (ended) of task 10002;
     * check report 952 and calc report 953.
     */
    @BeforeEach
    void reset() {
        // Task 10001 has two sub steps, so its run shows n/2. Record 8002 is running (status 2)
        // with one sub step in status 4 and one in status 2. Record 8003 has ended (status 4).
        SchemeRun.reset("{'bos_org': [{'id': 100}], 'bd_currency': [{'id': 1}], 'cal_bd_calpolicy': [{'id': 1, 'currency': 1}],"
                + " 'cal_bd_costaccount': [{'id': 300, 'calorg': 100, 'calpolicy': 1}], 'bd_period': [{'id': 602}],"
                + " 'sca_taskconfig': [{'id': 10001, 'name': '差异分摊计算', 'nextentity': 'sca_restorecalcend', 'class': 'kd.macc.sca.formplugin.restore.RestoreCheckTask',"
                + " 'entryentity': [{'subname': '第1层差异分摊'}, {'subname': '处理计算结果'}]}, {'id': 10002, 'name': '差异分摊计算'}],"
                + " 'sca_taskrecord': [{'id': 8002, 'taskname': '差异分摊计算', 'taskconfig': 10002, 'status': '2', 'progress': 60,"
                + " 'entryentity': [{'subname': '第1层差异分摊', 'substatus': '4'}, {'subname': '处理计算结果', 'substatus': '2'}]},"
                + " {'id': 8003, 'taskconfig': 10002, 'status': '4', 'progress': 100}],"
                + " 'sca_restore_calcreport': [{'id': 952, 'taskname': '差异分摊计算合法性检查报告', 'billtype': '1'},"
                + " {'id': 953, 'taskname': '差异分摊计算报告', 'billtype': '2', 'usetime': 125}]}");
    }

    @Test
    void startRunAndFinish() {
        // The calc param JSON repeats the org, book and period set on the wizard. The final
        // progress step lets the running page poll the record.
        List<String> caused = FormRun.steps("user 10 100", "open sca_differencecalcwizards", "set org 100", "set costaccount 300", "set period 602",
                "call kd.macc.sca.formplugin.restore.RestoreTaskHelper.startDiffRunTask [null, null, 10001, '{\"org\":100,\"costaccount\":300,\"period\":602}', '2']",
                "progress");
        // The record id is generated, so only the start of the first output is checked.
        assertTrue(caused.get(0).startsWith("show form: sca_difftaskrunning ADDNEW Floating {taskRecordId="), caused.toString());
        // The run ends within that poll: the bar reaches 100%, the running page closes itself, and
        // the finish page labels show zero counts.
        assertTrue(caused.containsAll(List.of("progress bar diffprogressbarap started", "label currsteplab: 2/2执行中", "closed sca_difftaskrunning",
                "label labcheckfail: 0", "label labsuccesscount: 0", "visible false: errorflex", "progress bar diffprogressbarap at 100%")), caused.toString());
        // Last, the finish page opens in a new tab with the record id.
        assertTrue(caused.stream().anyMatch(e -> e.startsWith("show form: sca_restorecalcend \"差异分摊计算报告\" ADDNEW MainNewTabPage {calcrecordid=")));
    }

    /** While the task runs the bar follows its record, stop marks it, a second stop does nothing, and closing asks first. */
    @Test
    void runningPage() {
        // The first four outputs of opening are skipped. On poll the step control gets 1 done of
        // 2, because one sub step is in status 4. The label shows 1/2 and the running sub step's
        // name, and the bar takes the record's 60.
        assertEquals(List.of("custom control tasksteps data: {\"doneStep\":1,\"totalStep\":2,\"doingStep\":\"处理计算结果\",\"taskname\":\"差异分摊计算\",\"taskDetailInfos\":"
                + "[{\"status\":\"4\",\"name\":\"第1层差异分摊\"},{\"status\":\"2\",\"name\":\"处理计算结果\"}]}", "label currsteplab: 1/2处理计算结果",
                "progress bar diffprogressbarap at 60%"), FormRun.steps("open sca_difftaskrunning - {'calcParam': '{}', 'taskConfigId': 10002, 'taskRecordId': 8002}",
                "progress").subList(4, 7));
        // Stopping asks first; answering Yes sets record 8002 to status 6.
        FormRun.steps("click exitcalc", "answer Yes");
        // Record 8002 now reads 6, and 8003 still reads 4.
        assertEquals(List.of("6", "4"), rows("sca_taskrecord", "status"));
        // A second stop still asks, but after Yes nothing more happens.
        assertEquals(List.of("confirm (OKCancel, sca_restoretaskrunning-exitcalc): 发起停止计算后，会在当前子项任务执行完成后，停止后续运行，是否继续？"),
                FormRun.steps("click exitcalc", "answer Yes"));
        // Closing asks, so the close itself is cancelled; the Yes answer then closes the page.
        assertEquals(List.of("confirm (OKCancel, sca_restoretaskrunning-close): 关闭界面后需要在差异分摊计算报告中查询计算结果，是否继续？", "close cancelled",
                "closed sca_difftaskrunning"), FormRun.steps("close", "answer Yes"));
    }

    /** A task that has ended cannot be stopped. */
    @Test
    void stopEndedTask() {
        // Record 8003 has status 4, so it is not running.
        FormRun.steps("open sca_difftaskrunning - {'calcParam': '{}', 'taskConfigId': 10002, 'taskRecordId': 8003}", "click exitcalc");
        // The status is checked only after the confirmation is answered.
        assertEquals(List.of("error: 任务不在执行中状态，请稍后再试。"), FormRun.steps("answer Yes"));
    }

    @Test
    void finishPage() {
        // The run took 125 seconds, has check report 952 and succeeded. Each opened report is
        // closed before the next button is clicked, so every click starts from the finish page.
        List<String> caused = FormRun.steps(String.format(FINISH, 125, 952, true), "click checkresult", "close", "click calcreport", "close", "click btncalcdetcomp");
        // 125 seconds shows as 2 minutes. Both report buttons open the same form, with each id
        // given as custparam and as pk. The detail compare button opens the outlay cost report for
        // org 100, book 300 and currency 1, with period 602 as both start and end.
        assertTrue(caused.containsAll(List.of("label labtime: 2", "label labtimetext: 分钟", "label labcheckremaind: 1", "label labsuccesscocount: 7",
                "visible false: errorflex", "show form: bill sca_restore_calcreport \"差异分摊计算合法性检查报告\" ADDNEW MainNewTabPage {custparam={\"checkResultId\":952}} pk 952",
                "show form: bill sca_restore_calcreport \"差异分摊计算报告\" ADDNEW MainNewTabPage {custparam={\"checkResultId\":953}} pk 953",
                "show form: report sca_outlaycostsreport ADDNEW MainNewTabPage {hpParam={\"orgIds\":[100],\"costaccountIds\":[300],\"currency\":1,"
                        + "\"startperiod\":602,\"endperiod\":602}}")), caused.toString());
        // The page also copies org, book and period from custparam into its model.
        assertEquals("100,300,602", FormRun.view().getModel().getValue("org_id") + "," + FormRun.view().getModel().getValue("costaccount_id") + ","
                + FormRun.view().getModel().getValue("period_id"));
    }

    /** A failed run shows the error panel; without a check report its button opens nothing; without a result nothing is shown. */
    @Test
    void finishPageOfFailedRunWithoutCheckReport() {
        // 30 seconds stays in seconds. A failed run shows the error panel and hides the two result
        // panels.
        assertEquals(List.of("label labtime: 30", "label labtimetext: 秒", "label labcheckfail: 0", "label labcheckremaind: 1", "label labsuccesscount: 5",
                "label labsuccesscocount: 7", "visible true: errorflex", "visible false: flexpanelap3", "visible false: flexpanelap1"),
                FormRun.steps(String.format(FINISH, 30, null, false)));
        // Without a check report id, the button opens nothing.
        assertEquals(List.of(), FormRun.steps("click checkresult"));
        // A custparam with only the time shows nothing at all.
        assertEquals(List.of(), FormRun.steps("open sca_restorecalcend - {'custparam': '{\"time\":30}'}"));
    }
}
