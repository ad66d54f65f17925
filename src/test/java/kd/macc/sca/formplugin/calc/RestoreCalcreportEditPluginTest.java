/*
 * Drives the difference allocation report form through FormRun scripts against data seeded by
 * SchemeRun.reset, then checks the steps the form emits and the rows it writes back. Each test
 * starts from BASE plus the continue parameter turned on. Tests needing other data call the
 * three-argument reset, which swaps one piece of BASE and appends other rows. Several tests take
 * the diffcalc lock on book 300 through CalcMutexHelper to stand for a running calculation. The
 * after-each hook releases that lock so it cannot carry into the next test.
 */
package kd.macc.sca.formplugin.calc;

import static kd.macc.sca.SchemeRun.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.macc.sca.FormRun;
import kd.macc.sca.SchemeRun;
import kd.macc.sca.algox.wip.CalcMutexHelper;

/** The difference allocation report (sca_restore_calcreport): viewing, dead runs, row links and continue. */
class RestoreCalcreportEditPluginTest {

    /**
     * Unformatted text that checkAndRequireXMutex returns while the lock is held; the form fills
     * the %s with the org name, as the "Org 100" error in the refusal test shows.
     */
    private static final String LOCK_HELD = "核算组织“%s”正在进行计算，请稍后再试。";

    /**
     * Org 100 with book 300 (currency 1, current period 602); user 10 may run the wizard; continuing
     * is on. Report 950 is a run whose instance is gone; 951 stopped at level 2 (newest, with level
     * codes and task record 8001 of task 10001, which names no class); 952 a check report; 953 a
     * finished run of period 601 with check rows and check report 952.
     */
    private static final String BASE = "'bos_org': [{'id': 100, 'name': 'Org 100'}], 'bd_currency': [{'id': 1}], 'cal_bd_calpolicy': [{'id': 1, 'currency': 1}],"
            + " 'cal_bd_costaccount': [{'id': 300, 'calorg': 100, 'calpolicy': 1}], 'bd_period': [{'id': 601}, {'id': 602}],"
            + " 'cal_sysctrlentity': [{'org': 100, 'entry': [{'costaccount': 300, 'currentperiod': 602}]}],"
            + " 'perm_userperm': [{'user': 10, 'org': 100, 'entity': 'sca_differencecalcwizards', 'permitem': '4730fc9f000025ae'}],"
            + " 'sca_taskconfig': [{'id': 10001, 'name': '差异分摊计算', 'nextentity': 'sca_restorecalcend'}],"
            + " 'sca_restore_calcreport': [{'id': 950, 'taskname': '差异分摊计算报告', 'billtype': '2', 'type': '2', 'instanceid': 'gone', 'usetime': 65,"
            + " 'org': 100, 'costaccount': 300, 'period': 602, 'calcdate': '2024-02-20'},"
            + " {'id': 951, 'taskname': '差异分摊计算报告', 'billtype': '2', 'type': '6', 'usetime': 80, 'org': 100, 'costaccount': 300, 'period': 602,"
            + " 'calcdate': '2024-02-21', 'entryentity': [{'item': '第1层差异分摊', 'result': '4'}, {'item': '第2层差异分摊', 'result': '6'}]},"
            + " {'id': 952, 'taskname': '差异分摊计算合法性检查报告', 'billtype': '1'},"
            + " {'id': 953, 'taskname': '差异分摊计算报告', 'billtype': '2', 'type': '4', 'usetime': 3725, 'org': 100, 'costaccount': 300, 'period': 601,"
            + " 'calcdate': '2024-01-31', 'nextpagepara': '{\"checkNoPassCount\":0,\"checkRemaindCount\":0,\"successCcCount\":2,\"checkResultId\":952}',"
            + " 'entryentity': [{'id': 9531, 'item': '检查差异分摊对数报表', 'result': '4'}, {'item': '检查实际成本是否一致', 'result': '7'}]}],"
            + " 'sca_checkreportdetail': [{'id': 9531}], 'cal_datacheck_result': [{'id': 7001, 'checkplan': 953, 'checktask': 1701567723173311488}],"
            + " 'cad_levelcode': [{'reportid': 951}], 'sca_taskrecord': [{'id': 8001, 'taskconfig': 10001, 'reportid': 951, 'status': '6', 'progress': 60,"
            + " 'entryentity': [{'subname': '第1层差异分摊', 'substatus': '4'}, {'subname': '第2层差异分摊', 'substatus': '6'}]}]";

    /**
     * Parameter row turning continuing on; tests that need it off, or need another parameter, pass
     * their own cad_bgparam row in its place.
     */
    private static final String ON = "'cad_bgparam': [{'key': 'diffcontinue', 'value': '1'}]";

    /** Fresh data: the base (with a text replaced) and the rows given. */
    private static void reset(String from, String to, String rows) {
        // The replace hits every occurrence of from, so callers pass a text that occurs once in
        // BASE; an empty from with an empty to leaves BASE unchanged. The rows are joined after a
        // comma inside the same object.
        SchemeRun.reset("{" + BASE.replace(from, to) + ", " + rows + "}");
    }

    @BeforeEach
    void reset() {
        // Default data: BASE untouched plus the continue parameter on.
        reset("", "", ON);
    }

    @AfterEach
    void releaseLock() {
        // Runs after every test, whether or not it took the lock; the book id goes in as a Long
        // here, while the tests acquire with the string "300".
        CalcMutexHelper.releaseXMutex("diffcalc", 300L);
    }

    @Test
    void viewReportAndRecoverDeadRun() {
        // Takes the lock first so the test can show that opening the dead run frees it.
        CalcMutexHelper.checkAndRequireXMutex("diffcalc", "300");
        // Report 950's instance id 'gone' names no live instance; usetime 65 s renders as 1分5秒 (60
        // + 5), and continue stays hidden.
        assertTrue(FormRun.steps("user 10 100", "open sca_restore_calcreport 950").containsAll(List.of("label labusetime: 1分5秒",
                "message: 监控到容器在计算过程中发生了重启，请重新进行计算！", "visible false: continue")));
        // Opening the dead run rewrites its type from 2 to 9; 950 is the first row that rows
        // returns.
        assertEquals("950,9", rows("sca_restore_calcreport", "id,type").get(0));
        // An empty result means the lock was free, so this call took it again; the after-each hook
        // releases it.
        assertEquals("", CalcMutexHelper.checkAndRequireXMutex("diffcalc", "300"));
    }

    @Test
    void rowLinks() {
        // Report 953 is opened again before the second link so each link starts from a freshly
        // opened view.
        List<String> caused = FormRun.steps("open sca_restore_calcreport 953", "link item 0", "open sca_restore_calcreport 953", "link item 1");
        // 3725 s gives 1小时2分5秒 (3600 + 120 + 5); result 4 is styled green and 7 orange. Between
        // them the two links open check report 952 by its checkResultId, the difference check
        // report built from org 100, book 300, the policy currency 1 and period 601, the check
        // detail of entry 9531, and data check result 7001, whose checkplan is 953.
        assertTrue(caused.containsAll(List.of("label labusetime: 1小时2分5秒", "grid entryentity cell styles [result@0:#1BA854, result@1:#FF991C]",
                "show form: bill sca_restore_calcreport \"差异分摊计算合法性检查报告\" ADDNEW MainNewTabPage {custparam={\"checkResultId\":952}} pk 952",
                "show form: report sca_diffalloccheckrpt ADDNEW MainNewTabPage {} {forg=100, costacc=300, currency=1, headperiod=601,"
                        + " difftypes=,C,T,S,R,Q,P,M,K,H,G,, showdiffonly=true, displaymodel=1}",
                "show form: bill sca_checkreportdetail \"差异分摊计算合法性检查结果明细\" ADDNEW MainNewTabPage {entryId=9531}",
                "show form: bill cal_datacheck_result VIEW MainNewTabPage {} pk 7001")), caused.toString());
    }

    @Test
    void continueStoppedRun() {
        // User 10 holds the wizard permission, and 951 is book 300's newest report with level
        // codes, so continue is shown.
        List<String> caused = FormRun.steps("user 10 100", "open sca_restore_calcreport 951", "click continue");
        // The running form gets task record 8001 and its config 10001, and resumes at retryLevel
        // 2, the level left at result 6; the step label then reads 1/2 for the two level rows.
        assertTrue(caused.containsAll(List.of("visible true: continue", "show form: sca_difftaskrunning ADDNEW Floating {taskRecordId=8001,"
                + " calcParam={\"org\":100,\"costaccount\":300,\"period\":602,\"validitycheck\":false,\"domatcoll\":false,\"parallel\":true,\"retryMode\":true,"
                + "\"retryLevel\":2}, taskConfigId=10001, calcReportId=951}", "label currsteplab: 1/2执行中")), caused.toString());
        // subList(1, 3) skips report 950's row; progress becomes 10, level 1 keeps result 4 and
        // level 2 goes from 6 to 1.
        assertEquals(List.of("951,10,第1层差异分摊,4", "951,10,第2层差异分摊,1"),
                rows("sca_restore_calcreport", "id,progress,entryentity.item,entryentity.result").subList(1, 3));
        // The task record follows: status 2, progress 10, substatuses 4 and 1.
        assertEquals(List.of("2,10,4", "2,10,1"), rows("sca_taskrecord", "status,progress,entryentity.substatus"));
        // After continuing, the diffcalc lock stays held, so a fresh request gets the unformatted
        // text back.
        assertEquals(LOCK_HELD, CalcMutexHelper.checkAndRequireXMutex("diffcalc", "300"));
    }

    /** Continue needs an org, the permission, the lock, and a run that stopped. */
    @Test
    void continueRefused() {
        // Report 952 has no org, so continue is refused before any other check.
        FormRun.steps("user 10 100", "open sca_restore_calcreport 952");
        assertEquals(List.of("error: 请先填写核算组织。"), FormRun.steps("click continue"));
        // User 11 has no permission row for org 100.
        FormRun.steps("user 11 100", "open sca_restore_calcreport 951");
        assertEquals(List.of("error: 很抱歉！您没有此操作的功能权限，请联系管理员。"), FormRun.steps("click continue"));
        // Holding the lock makes user 10's continue fail with the org name filled in.
        CalcMutexHelper.checkAndRequireXMutex("diffcalc", "300");
        assertEquals(List.of("error: 核算组织“Org 100”正在进行计算，请稍后再试。"), FormRun.steps("user 10 100", "click continue"));
        // Report 953 has type 4 and is not the book's newest, so continue is hidden and refused
        // when clicked anyway.
        assertTrue(FormRun.steps("open sca_restore_calcreport 953").contains("visible false: continue"));
        assertEquals(List.of("error: 不符合继续计算条件。"), FormRun.steps("click continue"));
    }

    /** Continue is offered only with the parameter on, for the book's newest report that has level codes. */
    @Test
    void continueHidden() {
        // Value '0' takes the place of the continue row, turning the parameter off.
        reset("", "", "'cad_bgparam': [{'key': 'diffcontinue', 'value': '0'}]");
        assertTrue(FormRun.steps("open sca_restore_calcreport 951").contains("visible false: continue"));
        // Moves the level codes to report 950, leaving 951 with none.
        reset("'reportid': 951}]", "'reportid': 950}]", ON);
        assertTrue(FormRun.steps("open sca_restore_calcreport 951").contains("visible false: continue"));
        // Inserts report 954 of book 300 with a later calcdate, so 951 is no longer the book's
        // newest.
        reset("{'id': 952,", "{'id': 954, 'taskname': '差异分摊计算报告', 'costaccount': 300, 'calcdate': '2024-02-22'}, {'id': 952,", ON);
        assertTrue(FormRun.steps("open sca_restore_calcreport 951").contains("visible false: continue"));
    }

    /** Without the alive test only the message shows; a run of a past period keeps the lock. */
    @Test
    void deadRunChecks() {
        // This row takes the place of ON; with serverIsAliveTest false the form shows the restart
        // message and leaves the type at 2.
        reset("", "", "'cad_bgparam': [{'key': 'serverIsAliveTest', 'value': 'false'}]");
        // Report 950 has no entry rows, so the style list is empty.
        assertEquals(List.of("label labusetime: 1分5秒", "message: 监控到容器在计算过程中发生了重启，请重新进行计算！", "grid entryentity cell styles []",
                "visible false: continue"), FormRun.steps("open sca_restore_calcreport 950"));
        assertEquals("950,2", rows("sca_restore_calcreport", "id,type").get(0));
        // Puts report 950 in period 601 while book 300's current period stays 602.
        reset("'period': 602, 'calcdate': '2024-02-20'", "'period': 601, 'calcdate': '2024-02-20'", ON);
        CalcMutexHelper.checkAndRequireXMutex("diffcalc", "300");
        // The past-period run still gets type 9, but the lock taken above is kept, as LOCK_HELD
        // below shows.
        FormRun.steps("open sca_restore_calcreport 950");
        assertEquals("950,9", rows("sca_restore_calcreport", "id,type").get(0));
        assertEquals(LOCK_HELD, CalcMutexHelper.checkAndRequireXMutex("diffcalc", "300"));
    }

    /** Row 0 opens the check report only when it exists. */
    @Test
    void rowLinkWithoutCheckReport() {
        // Inserts report 955, whose checkResultId 999 names no report.
        reset("{'id': 952,", "{'id': 955, 'taskname': '差异分摊计算报告', 'billtype': '2', 'usetime': 1, 'nextpagepara': '{\"checkResultId\":999}',"
                + " 'entryentity': [{'item': '检查实际成本是否一致', 'result': '4'}]}, {'id': 952,", ON);
        FormRun.steps("open sca_restore_calcreport 955");
        // No form is opened, since report 999 does not exist.
        assertEquals(List.of(), FormRun.steps("link item 0"));
    }
}
