/*
 * Runs one allocation, BOM or route step per test from a saved auto-exec scheme for org 100 and
 * cost account 200. Each test then checks the log detail, the sub-detail, the rows the step wrote
 * and, for the allocation steps, the message user 10 got.
 */
package kd.macc.sca.business.invocation.executor;

import static kd.macc.sca.SchemeRun.ROW;
import static kd.macc.sca.SchemeRun.details;
import static kd.macc.sca.SchemeRun.resetSteps;
import static kd.macc.sca.SchemeRun.rows;
import static kd.macc.sca.SchemeRun.sent;
import static kd.macc.sca.SchemeRun.subDetails;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.macc.sca.SchemeRun;

/** Runs the allocation, BOM and route steps of saved auto-exec schemes and reads the log and the rows they write. */
class AllocBomRouteStepsTest {

    @BeforeEach
    void clear() {
        // Gives each step its source: fee bill 50 of org 100 and account 200, BOM 60 of material
        // 70, route 62 of material 71, and one BOM and one route setting; true grants user 10 the
        // items on every STEPS entity.
        resetSteps("'cad_mfgfeebill': [{'id': 50, 'org': 100, 'costaccount': 200}], 'mfg_bom': [{'id': 60, 'org': 100, 'material': 70}],"
                + " 'mfg_route': [{'id': 62, 'org': 100, 'material': 71}], 'cad_bomsetting': [{'id': 61, 'org': 100}],"
                + " 'cad_routersetting': [{'id': 63, 'org': 100}]", true);
    }

    @Test
    void allocatesMfgFees() {
        SchemeRun.run("sca_mfgfeealloc/ALLOC", ROW, "sca");
        assertEquals(List.of("SUCCESS 制造费用分配/分配/成功分配1条数据。"), details());
        // Sub-details read org, cost center, cost account, success count; 0 means no cost center
        // was logged.
        assertEquals(List.of("100,0,200,1"), subDetails());
        assertEquals(List.of("100,200,50"), rows("sca_mfgfeealloc", "org, costaccount, srcbill"));
        assertEquals(List.of("[10]: 制造费用分配执行成功，数据1条。"), sent());
    }

    @Test
    void allocatesWithinCostCenterForEcaOnly() {
        SchemeRun.run("cad_mfgfeeallocco/ALLOC", ROW, "sca");
        assertEquals(List.of("SUCCESS 成本中心内分配/分配/成功分配0条数据。"), details());
        // The same step run for sca wrote 0 rows; details() keeps both logs in order, so the eca
        // run is the second entry.
        SchemeRun.run("cad_mfgfeeallocco/ALLOC", ROW, "eca");
        assertEquals(List.of("SUCCESS 成本中心内分配/分配/成功分配1条数据。"), details().subList(1, 2));
        assertEquals(List.of("100,0,200,1"), subDetails());
        assertEquals(List.of("100,200,50"), rows("cad_mfgfeeallocco", "org, costaccount, srcbill"));
        // The outbox was drained by the reset, so both runs' messages appear in run order.
        assertEquals(List.of("[10]: 成本中心内分配执行成功，数据0条。", "[10]: 成本中心内分配执行成功，数据1条。"), sent());
    }

    @Test
    void syncsCostBom() {
        SchemeRun.run("cad_costbom/COSTBOM", ROW, "sca");
        assertEquals(List.of("SUCCESS 同步制造BOM/同步制造BOM/成功导入1条数据。"), details());
        // BOM and route steps log 0 as cost account, unlike the allocation steps.
        assertEquals(List.of("100,0,0,1"), subDetails());
        assertEquals(List.of("100,70,60"), rows("cad_costbom", "org, material, srcbillid"));
    }

    @Test
    void refreshesBomSettings() {
        SchemeRun.run("cad_bomsetting/REFRESHBOM", ROW, "sca");
        assertEquals(List.of("SUCCESS 成本BOM设置/刷新BOM/成功导入1条数据。"), details());
        assertEquals(List.of("100,0,0,1"), subDetails());
        // rows() prints a missing time as "null", so this checks that the refresh stamped the
        // setting.
        assertNotEquals(List.of("null"), rows("cad_bomsetting", "refreshtime"));
    }

    @Test
    void syncsCostRoute() {
        SchemeRun.run("cad_router/ROUTER", ROW, "sca");
        assertEquals(List.of("SUCCESS 同步制造工艺路线/同步制造工艺路线/成功导入1条数据。"), details());
        assertEquals(List.of("100,0,0,1"), subDetails());
        assertEquals(List.of("100,71,62"), rows("cad_router", "org, material, srcbillid"));
    }

    @Test
    void refreshesRouteSettings() {
        SchemeRun.run("cad_routersetting/REFRESHROUTE", ROW, "sca");
        assertEquals(List.of("SUCCESS 成本工艺路线设置/刷新工艺路线/成功导入1条数据。"), details());
        assertEquals(List.of("100,0,0,1"), subDetails());
        assertNotEquals(List.of("null"), rows("cad_routersetting", "refreshtime"));
    }
}
