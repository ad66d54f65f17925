/*
 * Drives whole auto-exec scheme runs through SchemeRun for the import operations of the collection
 * bills. Each test reseeds the data with resetSteps, then calls run with three arguments: a
 * comma-separated list of entity/operation steps, an org row and an app number. It then reads four
 * results: the log details, the sub details, the rows written to the target entity and the
 * messages sent. The rows helper renders each row as its listed fields joined by commas, in the
 * order asked for.
 */
package kd.macc.sca.business.invocation.executor;

import static kd.macc.sca.SchemeRun.ROW;
import static kd.macc.sca.SchemeRun.STEPS;
import static kd.macc.sca.SchemeRun.details;
import static kd.macc.sca.SchemeRun.resetSteps;
import static kd.macc.sca.SchemeRun.rows;
import static kd.macc.sca.SchemeRun.sent;
import static kd.macc.sca.SchemeRun.subDetails;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.macc.sca.SchemeRun;

/** Runs the import steps of saved auto-exec schemes and reads the log, the rows imported and the messages sent. */
class ImportStepsTest {

    @BeforeEach
    void clear() {
        // Seeds the base data with an empty fragment and the flag on; tests that need source bills
        // call resetSteps again with their own fragment before running.
        resetSteps("", true);
    }

    @Test
    void importsCostObjectsOfOrgCostCenters() {
        // Only order 1 qualifies: order 2 belongs to org 101, and orders 3 and 4 use cost centers
        // 302 and 303, which are loaded just below. So one cost object comes out, with srcbillid
        // 1.
        resetSteps("'mfg_order': [{'id': 1, 'org': 100, 'costcenter': 300, 'material': 70}, {'id': 2, 'org': 101, 'costcenter': 301},"
                + " {'id': 3, 'org': 100, 'costcenter': 302}, {'id': 4, 'org': 100, 'costcenter': 303}]", true);
        // org 100's repair and disabled cost centers import nothing
        Runner.load("{'bos_costcenter': [{'id': 302, 'accountorg': 100, 'orgduty': 5, 'enable': true}, {'id': 303, 'accountorg': 100, 'orgduty': 4}]}");
        SchemeRun.run("cad_costobject/SYSIMPORT", ROW, "sca");
        assertEquals(List.of("SUCCESS 成本核算对象/从内部系统导入/成功导入1条数据。"), details());
        // The last field of a sub detail follows the imported count, as the 1, 0, 0 counts of the
        // fee-bill steps show further down.
        assertEquals(List.of("100,0,0,1"), subDetails());
        assertEquals(List.of("100,300,70,1"), rows("cad_costobject", "org, costcenter, material, srcbillid"));
        // The bracketed 10 matches user 10 in the explicit org row of the cost-center test below.
        assertEquals(List.of("[10]: 成本核算对象归集执行成功，导入数据1条。"), sent());
    }

    @Test
    void importsCostObjectsOfMultiFactoryOrgThroughItsProductionOrgs() {
        // Org 100 enables multi-factory and maps production org 600 and cost center 300 for app
        // sca, with a validity window around now. Order 1 of org 600 is then imported under org
        // 100, while order 2, placed on org 100 itself, yields no row.
        resetSteps("'bos_org': [{'id': 100, 'enablemultifactory': true}], 'mfg_order': [{'id': 1, 'org': 600, 'costcenter': 300},"
                + " {'id': 2, 'org': 100, 'costcenter': 300}], 'cad_centermanuorg': [{'org': 100, 'manuorg': 600, 'billstatus': 'C',"
                + " 'effectdate': 'now-1d', 'expdate': 'now+1d', 'appnum': 'sca', 'entryentity': [{'costcenter': 300}]}]", true);
        SchemeRun.run("cad_costobject/SYSIMPORT", ROW, "sca");
        assertEquals(List.of("100,300,1"), rows("cad_costobject", "org, costcenter, srcbillid"));
    }

    @Test
    void importsResourceUse() {
        resetSteps("'mfg_resourcereport': [{'id': 1, 'org': 100, 'costcenter': 300, 'resource': 7, 'qty': 8}]", true);
        SchemeRun.run("sca_resourceuse/SYSIMPORT", ROW, "sca");
        assertEquals(List.of("SUCCESS 资源耗用量归集/从内部系统导入/成功导入1条数据。"), details());
        assertEquals(List.of("100,0,0,1"), subDetails());
        assertEquals(List.of("100,300,7,8,1"), rows("sca_resourceuse", "org, costcenter, resource, qty, srcbillid"));
        assertEquals(List.of("[10]: 资源耗用量归集执行成功，导入数据1条。"), sent());
    }

    @Test
    void importsPlannedOutput() {
        resetSteps("'mfg_order': [{'id': 1, 'org': 100, 'costcenter': 300, 'material': 70, 'qty': 5}]", true);
        SchemeRun.run("cad_plannedoutputbill/SYSIMPORT", ROW, "sca");
        assertEquals(List.of("SUCCESS 计划产量归集/从内部系统导入/成功导入1条数据。"), details());
        assertEquals(List.of("100,0,0,1"), subDetails());
        assertEquals(List.of("100,300,70,5,1"), rows("cad_plannedoutputbill", "org, costcenter, material, qty, srcbillid"));
        assertEquals(List.of("[10]: 计划产量归集执行成功，导入数据1条。"), sent());
    }

    @Test
    void importsCompletedOutput() {
        resetSteps("'mfg_completion': [{'id': 1, 'org': 100, 'costcenter': 300, 'material': 70, 'qty': 6}]", true);
        SchemeRun.run("cad_factnedoutputbill/SYSIMPORT", ROW, "sca");
        assertEquals(List.of("SUCCESS 完工产量归集/从内部系统导入/成功导入1条数据。"), details());
        assertEquals(List.of("100,0,0,1"), subDetails());
        assertEquals(List.of("100,300,70,6,1"), rows("cad_factnedoutputbill", "org, costcenter, material, qty, srcbillid"));
        assertEquals(List.of("[10]: 完工产量归集执行成功，导入数据1条。"), sent());
    }

    @Test
    void importsMaterialUseIntoTheCollectionOfEachApp() {
        resetSteps("'im_materialreqoutbill': [{'id': 1, 'org': 100, 'costcenter': 300, 'material': 70, 'qty': 3}]", true);
        // Two steps in one run each write their own collection, so details, rows and messages come
        // in pairs, one per app.
        SchemeRun.run("sca_matusecollect/SYSIMPORT, aca_matusecollect/SYSIMPORT", ROW, "sca");
        assertEquals(List.of("SUCCESS 材料耗用归集/从内部系统导入/成功导入1条数据。", "SUCCESS 材料耗用归集/从内部系统导入/成功导入1条数据。"), details());
        assertEquals(List.of("100,300,70,3,1"), rows("sca_matusecollect", "org, costcenter, material, qty, srcbillid"));
        assertEquals(List.of("100,300,70,3,1"), rows("aca_matusecollect", "org, costcenter, material, qty, srcbillid"));
        assertEquals(List.of("[10]: 材料耗用归集执行成功，导入数据1条。", "[10]: 材料耗用归集执行成功，导入数据1条。"), sent());
    }

    @Test
    void importsMfgFeeBillsOfCurrentPeriodForEca() {
        // The two balances differ only in period; only the period 302 balance, with amount 50,
        // reaches a fee bill.
        resetSteps("'gl_balance': [{'id': 1, 'org': 100, 'costcenter': 300, 'period': 302, 'amount': 50}, {'id': 2, 'org': 100, 'costcenter': 300, 'period': 301}]", true);
        // This runs under app eca; the same cad_mfgfeebill step run under sca imports nothing
        // further down.
        SchemeRun.run("sca_mfgfeebill/IMPORT, aca_mfgfeebill/IMPORT, cad_mfgfeebill/IMPORT", ROW, "eca");
        assertEquals(List.of("SUCCESS 制造费用归集/导入数据/成功导入1条数据。", "SUCCESS 制造费用归集/导入数据/成功导入0条数据。",
                "SUCCESS 制造费用归集/导入数据/成功导入0条数据。"), details());
        // The third field is 200 for these IMPORT steps and 0 for the SYSIMPORT steps above; the
        // last field repeats the detail counts 1, 0, 0.
        assertEquals(List.of("100,0,200,1", "100,0,200,0", "100,0,200,0"), subDetails());
        assertEquals(List.of("100,200,300,302,1,50,1"), rows("cad_mfgfeebill", "org, costaccount, costcenter, period, currency, amount, srcbillid"));
        // Only the first message is checked.
        assertEquals("[10]: 制造费用归集执行成功，数据1条。", sent().get(0));
    }

    @Test
    void importsScaMaterialAllocation() {
        resetSteps("'sca_matusecollect': [{'id': 40, 'org': 100}]", true);
        SchemeRun.run("sca_matalloc/IMPORT", ROW, "sca");
        assertEquals(List.of("SUCCESS 材料耗用分配/导入数据/成功导入1条数据。"), details());
        assertEquals(List.of("100,0,200,1"), subDetails());
        // srcbill holds id 40, the sca material use row that the allocation came from.
        assertEquals(List.of("100,200,40"), rows("sca_matalloc", "org, costaccount, srcbill"));
        assertEquals(List.of("[10]: 材料耗用分配执行成功，数据1条。"), sent());
    }

    @Test
    void importsEcaMaterialAllocationThroughTheMaterialUseService() {
        resetSteps("'aca_matusecollect': [{'id': 41, 'org': 100}]", true);
        SchemeRun.run("aca_matalloc/IMPORT", ROW, "eca");
        assertEquals(List.of("SUCCESS 材料耗用分配/导入数据/成功导入1条数据。"), details());
        // The eca allocation reads aca_matusecollect and stores its id 41 in srcbillid, where the
        // sca allocation used srcbill.
        assertEquals(List.of("100,200,41"), rows("aca_matalloc", "org, costaccount, srcbillid"));
    }

    @Test
    void failsWithoutOrgRowsOrPermission() {
        // Every step in STEPS must fail in two ways, each after a fresh reset with the flag off:
        // an empty org row gives FAIL with the no-org detail, and the normal row gives the
        // no-permission detail.
        for (String step : STEPS) {
            resetSteps("", false);
            SchemeRun.run(step, "", "sca");
            // The result word is the text before the first space of a detail line, such as FAIL or
            // SUCCESS.
            assertEquals("FAIL", details().get(0).split(" ")[0], step);
            assertEquals("自动执行方案未设置适用组织，方案执行失败。", SchemeRun.log().get(0).getString("detail"), step);
            resetSteps("", false);
            SchemeRun.run(step, ROW, "sca");
            assertEquals("没有操作权限。", SchemeRun.log().get(0).getString("detail"), step);
        }
    }

    @Test
    void skipsOrgsWithoutCostCentersAndImportsNothingOutsideEca() {
        // Runs with org 101, cost account 200 and user 10 under app sca; both steps report zero
        // imported rows.
        SchemeRun.run("sca_resourceuse/SYSIMPORT, cad_mfgfeebill/IMPORT", "{'org': 101, 'costaccount': 200, 'user': 10}", "sca");
        assertEquals(List.of("SUCCESS 资源耗用量归集/从内部系统导入/成功导入0条数据。", "SUCCESS 制造费用归集/导入数据/成功导入0条数据。"), details());
        // Neither step writes a sub detail, and only the fee-bill step sends a message, with a
        // count of 0.
        assertEquals(List.of(), subDetails());
        assertEquals(List.of("[10]: 制造费用归集执行成功，数据0条。"), sent());
    }

    @Test
    void otherOpersDoNothingAndUnmatchedImportStopsTheChain() {
        // Of the four steps, only sca_matalloc/ALLOC leaves a detail and a message; the other
        // three leave neither.
        SchemeRun.run("sca_mfgfeealloc/IMPORT, sca_matalloc/ALLOC, cad_plannedoutputbill/ODERIMPORT, cad_costbom/COSTBOM", ROW, "sca");
        assertEquals(List.of("SUCCESS 材料耗用分配/分配/执行成功。"), details());
        assertEquals(List.of("[10]: 材料耗用分配执行成功，数据0条。"), sent());
    }
}
