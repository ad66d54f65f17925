/*
 * Runs the cost calculation steps of a saved auto-exec scheme on small data sets and checks the
 * logged result, sub-details, messages and the rows each step writes or changes. Every test loads
 * fresh data through data(), which holds no permissions, so a test that needs one adds it. Several
 * tests end a scheme with colreport/CLEAR_DATA and check that a failing first step leaves a single
 * log detail.
 */
package kd.macc.sca.business.invocation.executor;

import static kd.macc.sca.SchemeRun.ROW;
import static kd.macc.sca.SchemeRun.details;
import static kd.macc.sca.SchemeRun.rows;
import static kd.macc.sca.SchemeRun.sent;
import static kd.macc.sca.SchemeRun.subDetails;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.host.Runner;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.utils.AcaMutexHelper;
import kd.macc.sca.SchemeRun;

/** The cost calculation steps of saved auto-exec schemes, run on data as the runner runs them. */
class CalcStepsTest {
    /**
     * Prefix of the material-range log details: business name and the slash before the operation
     * name.
     */
    private static final String RANGE = "标准成本卷算(自动卷算)日志/";

    /** Org 100 with cost account 200 (currency 1, current period 302), 201 (no period), 202 (no currency), factory 600. */
    private static void data(String more) {
        // Account 201 has no org, calc policy or current period; 202 has a period but calc policy
        // 2 has no currency; org 600 is a delegate org of org 100 and serves as the factory.
        SchemeRun.reset("{'bos_user': [{'id': 10}], 'bos_org': [{'id': 100, 'name': 'Org'}, {'id': 600}],"
                + "'bd_currency': [{'id': 1}], 'cal_bd_calpolicy': [{'id': 1, 'currency': 1}, {'id': 2}],"
                + "'cal_bd_costaccount': [{'id': 200, 'calorg': 100, 'calpolicy': 1, 'enable': true}, {'id': 201}, {'id': 202, 'calpolicy': 2}],"
                + "'bd_period': [{'id': 302, 'begindate': '2026-02-01', 'enddate': '2026-02-28'}],"
                + "'cal_sysctrlentity': [{'org': 100, 'entry': [{'costaccount': 200, 'currentperiod': 302}, {'costaccount': 202, 'currentperiod': 302}]}],"
                + "'bos_org_delegate': [{'org': 100, 'orgview': '10', 'delegateorg': 600, 'delegateview': '04'}]"
                + (more.isEmpty() ? "" : ", " + more) + "}");
        // Drains messages left by the load, so sent() in a test sees only that test's run.
        sent();
    }

    @Test
    void purchasePriceDifferencesBecomeCostAdjustments() {
        // Two differences, 5 and -3, of org 100 and account 200; each becomes its own adjustment
        // bill with the same amount and status A.
        data("'perm_userperm': [{'user': 10, 'app': '', 'entity': 'sca_purchpricediff', 'permitem': '80513208000000ac'}],"
                + "'sca_purchpricediff': [{'org': 100, 'costaccount': 200, 'diffamount': 5}, {'org': 100, 'costaccount': 200, 'diffamount': -3}]");
        SchemeRun.run("sca_purchpricediff/IMPORT", ROW, "sca");
        assertEquals(List.of("SUCCESS 差异归集单/导入数据/成功导入2条数据。"), details());
        assertEquals(List.of("100,0,200,2"), subDetails());
        assertEquals(List.of("200,5,A", "200,-3,A"), rows("cal_costadjustbill", "costaccount, adjustamt, billstatus"));
    }

    @Test
    void purchasePriceNeedsPermissionOnItsOwnEntity() {
        // The permission is on another step's entity, so this step fails before importing
        // anything.
        data("'perm_userperm': [{'user': 10, 'app': '', 'entity': 'sca_mfgfeealloc', 'permitem': '80513208000000ac'}]");
        SchemeRun.run("sca_purchpricediff/IMPORT", ROW, "sca");
        assertEquals(List.of("FAIL 差异归集单/导入数据/没有操作权限。"), details());
    }

    @Test
    void finishCalcSettlesWaitingLogsPerAccount() {
        data("'sca_autocalclog': [{'org': 100, 'costaccount': 200, 'status': '01'}, {'org': 100, 'costaccount': 200, 'status': '01'}]");
        // The second org row uses account 201, which gets its own sub-detail with 0; both waiting
        // logs of account 200 move from 01 to 03.
        SchemeRun.run("sca_finishcalwizards/AUTOCALC", ROW + ", {'org': 100, 'costaccount': 201, 'user': 10}", "sca");
        assertEquals(List.of("SUCCESS 完工产品结算/工单关闭自动完工结算。/执行成功。"), details());
        assertEquals(List.of("100,0,200,2", "100,0,201,0"), subDetails());
        assertEquals(List.of("03", "03"), rows("sca_autocalclog", "status"));
    }

    @Test
    void workHoursFeeImportsOneBillPerCostCenter() {
        // The permission is granted for app eca here, and cost center 300 is the only enabled one
        // of org 100, giving one bill for it in period 302.
        data("'perm_userperm': [{'user': 10, 'app': 'eca', 'entity': 'eca_workhoursfee', 'permitem': '80513208000000ac'}],"
                + "'bos_costcenter': [{'id': 300, 'accountorg': 100, 'enable': true, 'orgduty': 4}]");
        SchemeRun.run("eca_workhoursfee/IMPORT", ROW, "eca");
        assertEquals(List.of("SUCCESS 工时费用归集/导入数据/成功导入1条数据。"), details());
        assertEquals(List.of("100,0,200,1"), subDetails());
        assertEquals(List.of("300,302,A"), rows("eca_workhoursfee", "costcenter, period, billstatus"));
        assertEquals(List.of("[10]: 工时费用归集执行成功，数据1条。"), sent());
    }

    @Test
    void workHoursFeeStopsAtAccountWithoutCurrentPeriod() {
        data("'perm_userperm': [{'user': 10, 'app': '', 'entity': 'eca_workhoursfee', 'permitem': '80513208000000ac'}]");
        SchemeRun.run("eca_workhoursfee/IMPORT, colreport/CLEAR_DATA", "{'org': 100, 'costaccount': 201, 'user': 10}", "eca");
        // Account 201 has no current period, so the result stays unset (null) and only this one
        // detail is logged.
        assertEquals(List.of("null 工时费用归集/导入数据/核算组织【Org】导入数据失败。"), details());
    }

    @Test
    void planCostCalculatesEachOrg() {
        data("");
        // The same org row given twice still yields one log row and one counted success.
        SchemeRun.run("sca_plancostcalclog/PLANCOSTCALC", ROW + ", " + ROW, "sca");
        assertEquals(List.of("SUCCESS 计划成本计算日志/计划成本计算/计算成功1条数据。"), details());
        assertEquals(List.of("100,02"), rows("sca_plancostcalclog", "org, status"));
    }

    @Test
    void planCostFailsAndStopsWhenNoOrgIsCalculated() {
        data("");
        // The org row has no org, so the log entry gets no result, names or detail.
        SchemeRun.run("sca_plancostcalclog/PLANCOSTCALC, colreport/CLEAR_DATA", "{'user': 10}", "sca");
        assertEquals(List.of("null null/null/null"), details());
    }

    @Test
    void stdCostRollsUpByTrackingNumberThenUpdates() {
        data("'sca_salorderstdcalclog': [{'id': 900, 'org': 100, 'status': '01', 'material': 80}, {'id': 901, 'org': 100, 'status': '01'}]");
        // STDCOSTUPDATE has no label in getBussinessAndOperKeyNameMap: the update runs and logs nothing.
        SchemeRun.run("sca_salorderstdcalclog/STDCOSTCALC, sca_salorderstdcalclog/STDCOSTUPDATE", ROW, "sca");
        assertEquals(List.of("SUCCESS 跟踪号成本卷算日志/开启卷算（按跟踪号进行卷算）/计算成功1条数据。"), details());
        assertEquals(List.of("100,0,200,1"), subDetails());
        // Rows come back by id: log 900, the one with material 80, has an update time, while 901
        // has none.
        assertEquals(List.of(false, true), rows("sca_salorderstdcalclog", "updatetime").stream().map("null"::equals).toList());
    }

    @Test
    void autoPricingStampsTheOrgsPriceRows() {
        data("'cad_purprices': [{'org': 100}, {'org': 100}]");
        SchemeRun.run("cad_purprices/PURCHASEPRICING", ROW, "sca");
        assertEquals(List.of("SUCCESS 物料标准价目表/取价/计算成功2条数据。"), details());
        assertEquals(List.of("100,0,0,2"), subDetails());
        // Both price rows of org 100 get a price date; the sub-detail carries no cost account.
        assertEquals(List.of(false, false), rows("cad_purprices", "pricedate").stream().map("null"::equals).toList());
    }

    @Test
    void realTimeCalcCountsTheOrgsCostObjects() {
        data("'cad_costobject': [{'org': 100}, {'org': 100}]");
        SchemeRun.run("aca_realtimecalclog/REALTIMECALC", ROW, "sca");
        assertEquals(List.of("SUCCESS 实时成本计算日志/实时成本计算/计算成功2个成本核算对象。"), details());
        assertEquals(List.of("100,0,200,2"), subDetails());
        // The two cost objects of org 100 are counted in one log of account 200, saved in status
        // C.
        assertEquals(List.of("200,C"), rows("aca_realtimecalclog", "costaccount, billstatus"));
    }

    @Test
    void realTimeCalcOnBusyAccountSavesATipLog() {
        data("'cad_costobject': [{'org': 100}]");
        // Holding the real-time mutex on account 200 makes the step skip the calculation; it is
        // released before the checks so later tests start free.
        AcaMutexHelper.requireMutex(AcaMutexEnum.REALTIME_CALCULATE, 200L);
        SchemeRun.run("aca_realtimecalclog/REALTIMECALC", ROW, "sca");
        AcaMutexHelper.releaseMutex(AcaMutexEnum.REALTIME_CALCULATE, 200L);
        assertEquals(List.of("SUCCESS 实时成本计算日志/实时成本计算/计算成功0个成本核算对象。"), details());
        // The busy account still gets a log, in status A for period 302, with the busy message as
        // its check description.
        assertEquals(List.of("100,302,A,成本账簿正在进行实时成本计算，请稍后再试。"), rows("aca_realtimecalclog", "org, period, billstatus, checkdesc"));
    }

    @Test
    void actCostCalcWritesThePeriodsReport() {
        data("");
        SchemeRun.run("aca_terminalcalwizards/ACTCOSTCALC", ROW, "aca");
        assertEquals(List.of("SUCCESS 期末成本计算向导/期末成本计算/成功"), details());
        assertEquals(List.of("200,302"), rows("aca_calcreport", "costaccount, period"));
    }

    @Test
    void actCostCalcSkipsAccountWithoutPeriodAndFailsWithoutCurrency() {
        data("");
        // 201 is skipped for lack of a period; 202 fails for lack of a currency, so the step fails
        // and no report is written.
        SchemeRun.run("aca_terminalcalwizards/ACTCOSTCALC", "{'org': 100, 'costaccount': 201}, {'org': 100, 'costaccount': 202}", "aca");
        assertEquals(List.of("FAIL 期末成本计算向导/期末成本计算/失败"), details());
        assertEquals(List.of(), rows("aca_calcreport", "id"));
    }

    @Test
    void actCostCalcRunsOnceTheSkippedAccountHasAPeriod() {
        data("");
        SchemeRun.run("aca_terminalcalwizards/ACTCOSTCALC", "{'org': 100, 'costaccount': 201}", "aca");
        // Gives 201 an org, calc policy 1 and current period 302 without clearing the data, so the
        // second run no longer skips it.
        Runner.load("{'cal_bd_costaccount': [{'id': 201, 'calorg': 100, 'calpolicy': 1}],"
                + " 'cal_sysctrlentity': [{'org': 100, 'entry': [{'costaccount': 201, 'currentperiod': 302}]}]}");
        SchemeRun.run("aca_terminalcalwizards/ACTCOSTCALC", "{'org': 100, 'costaccount': 201}", "aca");
        assertEquals(List.of("201,302"), rows("aca_calcreport", "costaccount, period"));
    }

    @Test
    void materialRangeRollUpUndoThenAll() {
        // Cost type 700 of factory 600 supplies the rule plan, BOM rule and route rule; the batch
        // size of 1 makes each material its own batch.
        data("'cad_calcruleplan': [{'id': 701}], 'cad_bomrule': [{'id': 702}], 'cad_routerule': [{'id': 703}],"
                + "'cad_costtype': [{'id': 700, 'org': 600, 'simulate': true, 'calcruleplan': 701, 'bomrule': 702, 'routerule': 703}],"
                + "'cad_bgparam': [{'key': 'autoCalcQueryMaterialBatchSize', 'value': '1'}],"
                + "'cad_autocalcmatrange': [{'id': 1, 'manuorg': 600, 'material': 80, 'configmat': false, 'status': '0'},"
                + " {'id': 2, 'manuorg': 600, 'configmat': false, 'status': '3'}, {'id': 3, 'manuorg': 600, 'configmat': true, 'status': '2'}]");
        SchemeRun.run("cad_autocalcmatrangelog/AUTO_CALCULATION_UNDO, cad_autocalcmatrangelog/AUTO_CALCULATION_ALL,"
                + " cad_autocalcmatrangelog/AUTO_CALCULATION_ALL_RETRY", ROW, "sca");
        assertEquals(List.of("SUCCESS " + RANGE + "自动卷算(按失败物料进行卷算)/执行成功。", "SUCCESS " + RANGE + "自动卷算(按非跟踪号进行卷算)/执行成功。",
                "SUCCESS " + RANGE + "自动卷算补偿(按非跟踪号进行卷算)/执行成功。"), details());
        // UNDO rolled up 1 and failed 2 in two batches (a new record, then the given SQL); ALL moved the rolled-up 1 and 3 to 4.
        assertEquals(List.of("4", "3", "4"), rows("cad_autocalcmatrange", "status"));
        // One progress record exists, for range row 2: status 1, one success, one failure, two in
        // total.
        assertEquals(List.of("2,1,1,1,2"), rows("cad_aucalrangeprorecord", "autocalcrangeid, status, success, fail, total"));
    }

    @Test
    void materialRangeImportAddsTheFactorysBomMaterials() {
        // Material 80 belongs to enabled group 11 and has a cost BOM and manufacturing info in
        // factory 600, so it is the one material imported.
        data("'bd_materialgroup': [{'id': 11, 'standard': 730148448254487552, 'enable': '1', 'status': 'C'}],"
                + "'bd_material': [{'id': 80, 'group': 11}], 'cad_costbom': [{'org': 600, 'material': 80}],"
                + "'bd_materialmftinfo': [{'masterid': 80, 'createorg': 600, 'materialattr': '10030'}]");
        SchemeRun.run("cad_autocalcmatrangelog/AUTO_IMPORT_MATERIAL", ROW, "sca");
        assertEquals(List.of("SUCCESS " + RANGE + "自动导入/成功导入1条数据。"), details());
        // The imported range row starts in status 0 for factory 600.
        assertEquals(List.of("600,80,0"), rows("cad_autocalcmatrange", "manuorg, material, status"));
    }

    @Test
    void materialRangeImportWithoutMaterialGroupImportsNothing() {
        // Same BOM and manufacturing info but no group: the step still succeeds and adds no range
        // row.
        data("'bd_material': [{'id': 80}], 'cad_costbom': [{'org': 600, 'material': 80}], 'bd_materialmftinfo': [{'masterid': 80, 'createorg': 600}]");
        SchemeRun.run("cad_autocalcmatrangelog/AUTO_IMPORT_MATERIAL", ROW, "sca");
        assertEquals(List.of("SUCCESS " + RANGE + "自动导入/成功导入0条数据。"), details());
        assertEquals(List.of(), rows("cad_autocalcmatrange", "id"));
    }

    @Test
    void materialRangeImportFailsAndStopsWhenNoOrgGetsTheLock() {
        data("");
        // Taking the import lock first makes every org fail to get it; closing it in finally frees
        // it for later tests even if the run throws.
        DLock lock = DLock.create("auto_import_material_lock");
        lock.tryLock();
        try {
            SchemeRun.run("cad_autocalcmatrangelog/AUTO_IMPORT_MATERIAL, colreport/CLEAR_DATA", ROW, "sca");
        } finally {
            lock.close();
        }
        assertEquals(List.of("FAIL " + RANGE + "自动导入/成功导入0条数据。"), details());
    }

    @Test
    void stepsWithoutOrgRowsFailOrEndSilently() {
        // Pairs of step and expected detail prefix; a null prefix means an empty log entry is
        // expected.
        String[][] steps = {{"sca_finishcalwizards/AUTOCALC", "完工产品结算/工单关闭自动完工结算。/"},
            {"sca_salorderstdcalclog/STDCOSTCALC", "跟踪号成本卷算日志/开启卷算（按跟踪号进行卷算）/"},
            {"aca_realtimecalclog/REALTIMECALC", "实时成本计算日志/实时成本计算/"},
            {"cad_autocalcmatrangelog/AUTO_CALCULATION_ALL", RANGE + "自动卷算(按非跟踪号进行卷算)/"},
            {"cad_autocalcmatrangelog/AUTO_IMPORT_MATERIAL", RANGE + "自动导入/"},
            // These return false with no detail: a log without result or detail.
            {"sca_plancostcalclog/PLANCOSTCALC", null}, {"aca_terminalcalwizards/ACTCOSTCALC", null}, {"cad_purprices/PURCHASEPRICING", null}};
        for (String[] step : steps) {
            // Reloads the data for each step, so details() holds only the current step's log.
            data("");
            // Pricing's rows all have org 0; the others have no rows. The next step never runs.
            SchemeRun.run(step[0] + ", colreport/CLEAR_DATA", step[0].startsWith("cad_purprices") ? "{'user': 10}" : "", "sca");
            // The step name is the assertion message, so a failure names the step that broke.
            assertEquals(List.of(step[1] == null ? "null null/null/null" : "FAIL " + step[1] + "自动执行方案未设置适用组织，方案执行失败。"), details(), step[0]);
        }
    }
}
