/*
 * Opens the actual cost reduction finish page through FormRun with a custparam built from PAGE,
 * then checks its labels, panels and bound data, the reports its buttons open and the follow-up
 * finish page it starts for factories still to run. Follow-up runs are guarded by a lock on
 * sca_factcostreduction keyed by the hash of the book id followed by the factory id; the refusal
 * test takes that lock by hand and releases it. Helpers pick the started follow-up page out of the
 * steps or return the last step of a script.
 */
package kd.macc.sca.formplugin.costreduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.operate.MutexHelper;
import kd.macc.sca.FormRun;
import kd.macc.sca.SchemeRun;

/** The finish page of the actual cost reduction (sca_factcostreductend): summary, follow-up run, reports. */
class FinishFactCostReductPluginTest {

    /**
     * Placeholders in order: time, failOrgCnt, costAccountId, checkResultId and prdOrg;
     * calcReportId is fixed at 778 and calcManuOrgIds lists factories 200 and 201. A null
     * checkResultId is written as the JSON literal null.
     */
    private static final String PAGE = "open sca_factcostreductend - {'custparam': '{\"time\":%s,\"failOrgCnt\":\"%s\",\"checkFailCount\":\"0\",\"checkTipCount\":\"0\","
            + "\"sucOrgCnt\":\"1\",\"sucPrdCnt\":\"2\",\"orgId\":100,\"relaCostAccountIds\":[300,301],\"costAccountId\":%s,\"periodId\":602,\"currencyId\":1,"
            + "\"checkResultId\":%s,\"calcReportId\":\"778\",\"prdOrg\":%s,\"calcManuOrgIds\":[200,201]}'}";

    /**
     * Org 100 with books 300 (policy currency 1, reduced by org and factory, user 10 may reduce)
     * and 301 (no policy, no reduction dimension); factories 200 and 201 with a cost object each;
     * reports 777 and 778 (product material 901); the reduction task 10002 ends on this page.
     */
    @BeforeEach
    void reset() {
        // Book 301 has no policy and no sysparam row, which is why its report parameters lack a
        // currency and its follow-up run is refused.
        SchemeRun.reset("{'bos_org': [{'id': 100, 'orgfunctions': '10'}], 'bd_currency': [{'id': 1}],"
                + " 'cal_bd_calpolicy': [{'id': 400, 'currency': 1}],"
                + " 'cal_bd_costaccount': [{'id': 300, 'name': 'Book', 'calpolicy': 400}, {'id': 301, 'name': 'Book2'}],"
                + " 'perm_userperm': [{'user': 10, 'org': 100, 'app': '', 'entity': 'sca_factcostreduction', 'permitem': '4730fc9f000025ae'}],"
                + " 'cad_sysparam': [{'org': 100, 'costaccount': 300, 'tab': 'costaccounttabpage', 'appnum': 'aca', 'restoredimension': 'ORGANDMANUORG'}],"
                + " 'cad_costobject': [{'org': 100, 'manuorg': 200, 'material': 900}, {'org': 100, 'manuorg': 201, 'material': 901}],"
                + " 'sca_reductreport': [{'id': 777}, {'id': 778, 'entryentity': [{'material': 901}]}],"
                + " 'sca_taskconfig': [{'id': 10002, 'nextentity': 'sca_factcostreductend'}]}");
        // User 10 holds the reduction permission for org 100.
        FormRun.steps("user 10 100");
    }

    @Test
    void showTheSummary() {
        // Time 150 is shown as 2 with the unit 分钟; relacostaccount joins the names of books 300
        // and 301, each followed by a semicolon; prdOrg 0 leaves manuorg_id empty.
        assertEquals(List.of("label labtime: 2", "label labtimetext: 分钟", "label labfailcount: 0", "label labcheckfail: 0", "label labchecktip: 0",
                "label labsuccesscount: 1", "label labsuccesscocount: 2", "visible false: flexpanelap3", "visible false: flexpanelap141",
                "data: org_id=100, relacostaccount=Book;Book2;, costaccount_id=300, period_id=602, manuorg_id=null"),
                FormRun.steps(String.format(PAGE, 150, 0, 300, 777, 0), "data org_id,relacostaccount,costaccount_id,period_id,manuorg_id"));
        // The calcReportId from custparam is kept in the page cache.
        assertEquals("778", FormRun.view().getPageCache().get("calcReportId"));
    }

    /** A run of factory 200 that also covered 201 runs 201, whose page ends the chain; the locks are free again. */
    @Test
    void runTheRemainingProductionOrgs() {
        // With prdOrg 200 among factories 200 and 201, the page starts another finish page for
        // 201, passing only the remaining factory.
        String page = followUp(FormRun.steps(String.format(PAGE, 20, 0, 300, 777, 200)));
        assertTrue(page.contains("\"prdOrg\":201,") && page.contains("\"calcManuOrgIds\":[201]"), page);
        // Reads the view now current, the follow-up page, which is bound to factory 201.
        assertEquals(List.of("data: manuorg_id=201"), FormRun.steps("data manuorg_id"));
        // Running the same page again still starts 201, so the first run did not leave the lock
        // held.
        assertTrue(followUp(FormRun.steps(String.format(PAGE, 20, 0, 300, 777, 200))).contains("\"prdOrg\":201,"));
    }

    @Test
    void openTheReports() {
        // subList(9, 15) skips the nine summary steps; each report is closed before the next
        // button. The level and item reports get materials [901] from report 778's entries and
        // currency 1 from book 300's policy.
        assertEquals(List.of("show form: bill sca_reductreport \"实际成本还原计算合法性检查报告\" ADDNEW MainNewTabPage {custparam={\"checkResultId\":\"777\"}} pk 777",
                "closed sca_reductreport", "show form: bill sca_reductreport \"实际成本还原计算报告\" ADDNEW MainNewTabPage {custparam={\"checkResultId\":\"778\"}} pk 778",
                "closed sca_reductreport", "show form: report sca_costredlevelrptnew \"成本还原分级表\" ADDNEW MainNewTabPage"
                + " {hpParam={\"orgId\":100,\"costaccountId\":300,\"currency\":1,\"periodId\":602,\"materials\":[901],\"appnum\":\"sca\"}}",
                "show form: report sca_costreditemrptnew \"成本还原分项表\" ADDNEW MainNewTabPage"
                + " {hpParam={\"orgId\":100,\"costaccountId\":300,\"currency\":1,\"periodId\":602,\"materials\":[901],\"appnum\":\"sca\"}}"),
                FormRun.steps(String.format(PAGE, 5, 0, 300, 777, 0), "click checkresult", "close", "click btncalcrpt", "close", "click btnreductlevel",
                        "click btnreductitem").subList(9, 15));
    }

    /**
     * No custparam binds nothing; a failed org hides the success panels and starts no run; no
     * check report; a book without policy sends no currency.
     */
    @Test
    void pageMistakes() {
        // Without custparam the page emits no step at all.
        assertEquals(List.of(), FormRun.steps("open sca_factcostreductend"));
        // failOrgCnt 1 swaps the success panels for the failure panel; with a null checkResultId
        // the check button only tips.
        assertEquals(List.of("visible false: flexpanelap1", "visible false: flexpanelap7", "visible true: flexpanelap141", "tip: 未生成检查报告"),
                FormRun.steps(String.format(PAGE, 5, 1, 300, null, 200), "click checkresult").subList(7, 11));
        // Book 301 has no policy, so hpParam carries no currency.
        assertEquals("{hpParam={\"orgId\":100,\"costaccountId\":301,\"periodId\":602,\"materials\":[901],\"appnum\":\"sca\"}}",
                FormRun.steps(String.format(PAGE, 5, 0, 301, 777, 0), "click btnreductlevel").get(9).replaceAll(".*MainNewTabPage ", ""));
    }

    /** No reduction dimension, no permission, or the book being reduced stops the follow-up run. */
    @Test
    void followUpRefusals() {
        // Book 301 has no reduction dimension, so the follow-up for factory 200's remaining 201 is
        // refused.
        assertEquals("tip: 当前成本账簿没有维护实际成本还原计算维度，请先在“成本参数>成本核算参数”进行维护", last(String.format(PAGE, 5, 0, 301, 777, 200)));
        // User 11 has no reduction permission.
        assertEquals("tip: 很抱歉！您没有实际成本还原计算操作的功能权限，请联系管理员。", last("user 11 100", String.format(PAGE, 5, 0, 300, 777, 200)));
        StringBuilder error = new StringBuilder();
        // Takes the lock that a follow-up run of factory 201 on book 300 needs.
        MutexHelper.require("sca_factcostreduction", "300201".hashCode(), "reductcalc", true, error);
        assertEquals("tip: 成本账簿“Book”正在进行实际成本还原计算，请稍后执行。", last("user 10 100", String.format(PAGE, 5, 0, 300, 777, 200)));
        // Frees that lock so it does not block later tests.
        MutexHelper.release("sca_factcostreduction", "reductcalc", String.valueOf("300201".hashCode()));
    }

    /**
     * First follow-up finish page among the steps, or "none" so a failed assertion shows nothing
     * was started.
     */
    private static String followUp(List<String> caused) {
        return caused.stream().filter(e -> e.startsWith("show form: sca_factcostreductend")).findFirst().orElse("none");
    }

    /**
     * Runs the script and returns the output of its last step.
     */
    private static String last(String... steps) {
        List<String> caused = FormRun.steps(steps);
        return caused.get(caused.size() - 1);
    }
}
