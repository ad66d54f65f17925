/*
 * Imports absorbed cost adjustments, whose cost object must match the template's production org
 * and cost center, and checks that a passing row ends audited. It also checks that submit needs
 * entry rows and that unaudit is refused for a period before the current one.
 */
package kd.macc.sca.opplugin.calc;

import static kd.macc.sca.opplugin.OpRun.op;
import static kd.macc.sca.SchemeRun.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.servicehelper.operation.ImportDataHelper;
import kd.macc.sca.opplugin.OpRun;

/** Imports absorbed cost adjustments (sca_absorbadjust) and submits and unaudits them through the operation service. */
class AbsorbCostAdjustTest {

    /** AA-0 (period 402) and AA-4 (period 403, the current one) audited, AA-3 without rows. */
    @BeforeEach
    void reset() {
        // AA-0 is audited in 402, AA-3 is open in 403 with no entries, and AA-4 is audited in 403.
        OpRun.reset("'sca_absorbadjust': [{'id': 1, 'billno': 'AA-0', 'billstatus': 'C', 'period': 402, 'costaccount': 300, 'entryentity': [{'amount': 1}]},"
                + " {'id': 2, 'billno': 'AA-3', 'billstatus': 'A', 'period': 403, 'costaccount': 300},"
                + " {'id': 3, 'billno': 'AA-4', 'billstatus': 'C', 'period': 403, 'costaccount': 300, 'entryentity': [{'amount': 1}]}]");
    }

    @Test
    void importChecksTheCostObjectThenSubmitsAndAudits() {
        // The placeholders are the bill number and the cost center number. Org, factory and cost
        // center are given by number; the cost object is given by billno and name.
        String row = "{'billno': '%s', 'period': 403, 'costaccount': 300, 'org': {'number': 'ORG1'}, 'manuorg': {'number': 'FAC1'},"
                + " 'costcenter': {'number': '%s'}, 'costobject': {'billno': 'CO-1', 'name': 'Cabinet'}, 'entryentity': [{'subelement': 1, 'amount': 12.5}]}";
        // CO-1 belongs to CC1 and FAC1, so AA-1 with CC1 imports and AA-2 with CC2 gets the
        // mismatch message.
        assertEquals(List.of("imported 1 of 2", "模板中成本核算对象“Cabinet”的生产组织与成本中心与模板维护的生产组织与成本中心不一致。"),
                ImportDataHelper.importData("sca_absorbadjust", JSON.parseArray("[" + String.format(row, "AA-1", "CC1") + ", " + String.format(row, "AA-2", "CC2") + "]")));
        // The new bill is the fourth row after the three from reset. Its numbers resolve to ids
        // 100, 200, 500 and 800, and it ends in status C.
        assertEquals("AA-1,C,100,200,500,800", rows("sca_absorbadjust", "billno, billstatus, org, manuorg, costcenter, costobject").get(3));
    }

    @Test
    void submitNeedsRowsAndUnauditTheCurrentPeriod() {
        // AA-3 has no entry rows.
        assertEquals(List.of("单据“AA-3”明细分录未填写，请填写。"), op("sca_absorbadjust", "submit", 2L).getMessages());
        // Period 402 is before current period 403.
        assertEquals(List.of("单据“AA-0”期间比当前结账期间小，不能反审核。"), op("sca_absorbadjust", "unaudit", 1L).getMessages());
        // AA-4 lies in current period 403.
        assertTrue(op("sca_absorbadjust", "unaudit", 3L).isSuccess());
        // Only AA-4 changed, back to A.
        assertEquals(List.of("AA-0,C", "AA-3,A", "AA-4,A"), rows("sca_absorbadjust", "billno, billstatus"));
    }
}
