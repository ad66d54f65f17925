/*
 * Checks AcaInitHelper.insertOrUpdateCalcResultPeriodEndInfo, which turns an org's aca_wipcostinit
 * opening balances into an aca_calcresult bill when its last argument is false, and deletes those
 * bills when it is true. The data helper seeds one balance on the given cost account and returns
 * the per-account start period the method takes. The bill is written in the period before that
 * start period. A cost account without a current period raises KDBizException and leaves no bill.
 */
package kd.macc.sca.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.SchemeRun;

/** Stages the WIP opening balances of aca_wipcostinit as aca_calcresult bills and clears them. */
class AcaInitHelperTest {

    /** One opening balance of org 100 on the cost account given; only account 200 has a current period (302). */
    private static Map<Long, DynamicObject> data(long costAccount) {
        // The sub entry carries a JSON list in subitemjson_tag that assigns its 800 to element 60
        // and sub element 61; only account 200 gets current period 302 in cal_sysctrlentity.
        SchemeRun.reset("{'bd_periodtype': [{'id': 1}], 'bd_period': [{'id': 301, 'periodtype': 1, 'begindate': '2026-01-01', 'enddate': '2026-01-31'},"
                + " {'id': 302, 'periodtype': 1, 'begindate': '2026-02-01', 'enddate': '2026-02-28'}],"
                + "'cal_sysctrlentity': [{'org': 100, 'entry': [{'costaccount': 200, 'currentperiod': 302}]}],"
                + "'cad_subelement': [{'id': 61, 'type': '001'}], 'bd_material': [{'id': 70}, {'id': 80}], 'cad_costobject': [{'id': 500, 'material': 80}],"
                + "'aca_wipcostinit': [{'org': 100, 'costaccount': " + costAccount + ", 'costcenter': 300, 'costobject': 500, 'initqty': 10, 'initamt': 1000,"
                + " 'currency': 1, 'yearinputqty': 20, 'yearfinishqty': 12, 'entryentity': [{'element': 60, 'subelement': 61, 'amount': 1000,"
                + " 'yearinputamt': 900, 'yearfinishamt': 600, 'subentryentity': [{'submateriel': 70, 'subqty': 5, 'subamount': 800,"
                + " 'matyearinputqty': 25, 'matyearinputamt': 900, 'matyearfinishqty': 30, 'matyearfinishamt': 100,"
                + " 'subitemjson_tag': '[{\"selement\":60,\"ssubelement\":61,\"samount\":800,\"syearinamt\":900,\"syearcomamt\":100}]'}]}]}]}");
        // Maps the cost account to period 302, the start period the method is given for each
        // account.
        return Map.of(costAccount, BusinessDataServiceHelper.loadSingle(302L, "bd_period"));
    }

    @Test
    void stagesOpeningBalancesInPreviousPeriodThenClearsThem() {
        Map<Long, DynamicObject> startPeriods = data(200L);
        AcaInitHelper.insertOrUpdateCalcResultPeriodEndInfo(100L, startPeriods, false);
        // The bill lands in period 301, the period before start period 302, in currency 1 and with
        // bill status A.
        assertEquals("[{period=301, currency=1, billstatus=A}]", QueryServiceHelper.query("aca_calcresult", "period, currency, billstatus", null).toString());
        String[] fields = {"type", "feetype", "pdendqty", "pdendamount", "yearsumcomqty", "material.id", "yearsumcomunitcost", "yearsumcomuse"};
        DynamicObject bill = BusinessDataServiceHelper.load("aca_calcresult", "id, entryentity", null)[0];
        // Renders each entry row as the listed fields, with decimals stripped of trailing zeros so
        // that a stored 10.0000 compares as 10.
        String entries = bill.getDynamicObjectCollection("entryentity").stream()
                .map(row -> Arrays.stream(fields).map(f -> row.get(f) instanceof BigDecimal
                        ? ((BigDecimal) row.get(f)).stripTrailingZeros().toPlainString() : String.valueOf(row.get(f)))
                        .collect(Collectors.joining(",")))
                .collect(Collectors.joining(" | "));
        // The finalResult row carries initqty 10, initamt 1000, yearfinishqty 12 and material 80
        // of cost object 500. The materialFee row carries subqty 5, subamount 800 and
        // matyearfinishqty 30; its unit cost of 3.3333333333 matches matyearfinishamt 100 divided
        // by that 30, to ten places.
        assertEquals("finalResult,,10,1000,12,80,0,0 | detail,materialFee,5,800,30,80,3.3333333333,2.5", entries);
        // The sub detail of the material row takes samount 800 from the JSON in subitemjson_tag.
        assertEquals(800, bill.getDynamicObjectCollection("entryentity").get(1).getDynamicObjectCollection("subdetail").get(0).getInt("spdendamt"));
        // The same call with true removes the staged bill.
        AcaInitHelper.insertOrUpdateCalcResultPeriodEndInfo(100L, startPeriods, true);
        assertTrue(QueryServiceHelper.query("aca_calcresult", "id", null).isEmpty());
    }

    @Test
    void accountWithoutCurrentPeriodStagesNothing() {
        Map<Long, DynamicObject> startPeriods = data(201L);
        // Account 201 has no current period, so the call throws and no bill is left behind.
        assertThrows(KDBizException.class, () -> AcaInitHelper.insertOrUpdateCalcResultPeriodEndInfo(100L, startPeriods, false));
        assertTrue(QueryServiceHelper.query("aca_calcresult", "id", null).isEmpty());
    }
}
