/*
 * Runs the effect and uneffect operations on custom cost driver bills. It checks the refusal
 * messages and the status, periods and dates written. A bill whose book has no current period is
 * skipped, while the other bills in the same call still go through.
 */
package kd.macc.sca.opplugin.allocstd;

import static kd.macc.sca.opplugin.OpRun.op;
import static kd.macc.sca.SchemeRun.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.macc.sca.opplugin.OpRun;

/** Makes custom cost driver values (sca_diycostdriver) effective and expires them through the operation service. */
class DiyCostDriverOpTest {
    /**
     * Each bill is read back as one comma separated string of these columns.
     */
    private static final String FIELDS = "billno, effectstatus, effectperiod, expperiod, effectdate, expdate";
    /**
     * Turns on validity control for this entity in org 100; uneffect is refused without it.
     */
    private static final String PER_ORG = "{'cad_sysparam': [{'accountorg': 100, 'appnum': 'sca', 'entity': 'sca_diycostdriver', 'enableeffect': true}]}";

    /** X1 effective from 401 for CC1, X2 not yet effective for CC2. */
    @BeforeEach
    void reset() {
        // Both bills share org 100, book 300 and driver 600.
        String head = "'org': 100, 'costaccount': 300, 'costdriver': 600, 'appnum': 'sca'";
        // X1 is effective from 401 with an open-ended date range; X2 is in status A.
        OpRun.reset("'sca_diycostdriver': [{'id': 1001, 'billno': 'X1', " + head + ", 'effectstatus': 'E', 'effectperiod': 401,"
                + " 'effectdate': '1900-01-01', 'expdate': '2999-12-31', 'entryentity': [{'benefcostcenter': 500}]},"
                + " {'id': 1002, 'billno': 'X2', " + head + ", 'effectstatus': 'A', 'entryentity': [{'benefcostcenter': 501}]}]");
    }

    @Test
    void effectNeedsAnUneffectedBill() {
        // X1 is already E, so effect is refused.
        assertEquals(List.of("生效失败，单据状态不为未生效。"), op("sca_diycostdriver", "effect", 1001L).getMessages());
    }

    @Test
    void expireNeedsPerOrgControlAndAnEffectiveBill() {
        // Before PER_ORG is loaded, even the effective X1 is refused.
        assertEquals(List.of("失效失败，当前单据未启用有效期控制"), op("sca_diycostdriver", "uneffect", 1001L).getMessages());
        Runner.load(PER_ORG);
        // With control on, X2 is refused because it is not effective.
        assertEquals(List.of("失效失败，单据状态不为已生效"), op("sca_diycostdriver", "uneffect", 1002L).getMessages());
        assertTrue(op("sca_diycostdriver", "uneffect", 1001L).isSuccess());
        // Expiring X1 in current period 403 writes status F, expiry period 403 and expiry date
        // 2024-03-01, the begin date of 403. The effect period and effect date stay as they were.
        assertEquals("X1,F,401,403,1900-01-01,2024-03-01", rows("sca_diycostdriver", FIELDS).get(0));
    }

    /** X3's book 301 has no current period; the bills after it are still made effective or expired. */
    @Test
    void aBillWithoutCurrentPeriodSkipsOnlyItself() {
        Runner.load("{'cal_bd_costaccount': [{'id': 301, 'calorg': 100}], 'sca_diycostdriver': [{'id': 1003, 'billno': 'X3', 'org': 100, 'costaccount': 301,"
                + " 'costdriver': 600, 'appnum': 'sca', 'effectstatus': 'A', 'entryentity': [{'benefcostcenter': 502}]}]}");
        // X3 comes first and is skipped, and X2 after it is still made effective.
        assertTrue(op("sca_diycostdriver", "effect", 1003L, 1002L).isSuccess());
        // X1 was already E before this call.
        assertEquals(List.of("X1,E", "X2,E", "X3,A"), rows("sca_diycostdriver", "billno, effectstatus"));
        Runner.load(PER_ORG);
        // Uneffect works the same way: X3 is skipped and X1 is expired.
        assertTrue(op("sca_diycostdriver", "uneffect", 1003L, 1001L).isSuccess());
        assertEquals(List.of("X1,F", "X2,E", "X3,A"), rows("sca_diycostdriver", "billno, effectstatus"));
    }
}
