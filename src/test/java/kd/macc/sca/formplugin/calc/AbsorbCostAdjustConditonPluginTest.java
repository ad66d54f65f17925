package kd.macc.sca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.macc.sca.FormRun;
import kd.macc.sca.SchemeRun;

/** The adjustment's generate-condition dialog (sca_absorbadjustcond): its period pickers and confirm. */
class AbsorbCostAdjustConditonPluginTest {

    private static final String OPEN = "open sca_absorbadjustcond - {'costAccoutId': '300', 'periodtype': '500'}";

    /** Book 300 at period 602; monthly periods 601 to 603 and a quarter 650. */
    @BeforeEach
    void reset() {
        SchemeRun.reset("{'bd_period': [{'id': 601, 'periodtype': 500, 'begindate': '2024-01-01'}, {'id': 602, 'periodtype': 500, 'begindate': '2024-02-01'},"
                + " {'id': 603, 'periodtype': 500, 'begindate': '2024-03-01'}, {'id': 650, 'periodtype': 501, 'begindate': '2024-01-01'}],"
                + " 'cal_sysctrlentity': [{'org': 100, 'entry': [{'costaccount': 300, 'currentperiod': 602}]}]}");
    }

    @Test
    void pickThePeriodsAndConfirm() {
        assertEquals(List.of("F7 queryperiod choices [601, 602, 603]", "F7 period choices [601, 602, 603]", "closed sca_absorbadjustcond returning {period=602, queryperiod=601}"),
                FormRun.steps(OPEN, "f7 queryperiod 601", "f7 period 602", "do confirm").subList(0, 3));
    }

    /** A write period before the current one, then a missing query period, keep the dialog open. */
    @Test
    void refusals() {
        assertEquals(List.of("tip: 调整单写入期间不能小于当前期间，请重新选择。", "operation confirm cancelled", "tip: 请填写必录字段。", "operation confirm cancelled"),
                FormRun.steps(OPEN, "set queryperiod 601", "set period 601", "do confirm", "set queryperiod null", "do confirm"));
    }
}
