/*
 * Drives the material allocation dialog through FormRun. Opened with an org it lists the books sca
 * started for that org with their current periods. Opened with type 1, a plan book and a plan
 * scheme, it lists the scheme's start periods instead and keeps each user's chosen periods in
 * cad_userdatarecord, preselecting them next time. Confirm closes the dialog returning one map per
 * selected row; cancel, an empty selection or a row without period returns nothing.
 */
package kd.macc.sca.formplugin.feealloc;

import static kd.macc.sca.FormRun.steps;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.macc.sca.FormRun;
import kd.macc.sca.SchemeRun;

/** The material allocation dialog (MatAllocateImportEditPlugin, form sca_matallocselect) through the runner. */
class MatAllocateImportEditPluginTest {
    /**
     * Plan mode: type 1 with plan book 5000000300 and plan scheme 5000000700; each use reopens the
     * dialog.
     */
    private static final String PLAN = "open sca_matallocselect - {'type': '1', 'costaccount': 5000000300, 'planscheme': 5000000700}";

    /**
     * Org 100 with the books sca started: 300 (B2, standard cost, current period 602), 301 (B1,
     * 601), 302 (B3, no control row), 303 (B4, no current period); plan book 5000000300 and plan
     * scheme 5000000700 starting in 601, 602, 603; user 10 last chose 602.
     */
    @BeforeEach
    void reset() {
        // Book 302 has no control entry and is left out of the list, while 303 has one without a
        // period and is listed with null; the plan book is not among the started books.
        SchemeRun.reset("{'bos_user': [{'id': 10}, {'id': 11}], 'bos_org': [{'id': 100}],"
                + " 'bd_period': [{'id': 601, 'number': 'P01'}, {'id': 602, 'number': 'P02'}, {'id': 603, 'number': 'P03'}],"
                + " 'cal_bd_costaccount': [{'id': 300, 'number': 'B2', 'calorg': 100, 'enable': true, 'enablestandardcost': true},"
                + " {'id': 301, 'number': 'B1', 'calorg': 100, 'enable': true}, {'id': 302, 'number': 'B3', 'calorg': 100, 'enable': true},"
                + " {'id': 303, 'number': 'B4', 'calorg': 100, 'enable': true}, {'id': 5000000300, 'number': 'PB', 'calorg': 100, 'enable': true}],"
                + " 'sca_startstdcost': [{'org': 100, 'appnum': 'sca', 'entryentity': [{'costaccount': 300, 'isenabled': true},"
                + " {'costaccount': 301, 'isenabled': true}, {'costaccount': 302, 'isenabled': true}, {'costaccount': 303, 'isenabled': true}]}],"
                + " 'cal_sysctrlentity': [{'org': 100, 'entry': [{'costaccount': 300, 'currentperiod': 602}, {'costaccount': 301, 'currentperiod': 601},"
                + " {'costaccount': 303}]}],"
                + " 'cad_planscheme': [{'id': 5000000700, 'entryentity': [{'startperiod': 601}, {'startperiod': 602}, {'startperiod': 603}]}],"
                + " 'cad_userdatarecord': [{'user': 10, 'planperiodsel': '[602]'}]}");
        // User 10's saved choice [602] preselects the plan row of period 602.
        steps("user 10 100");
    }

    @Test
    void costAccountsWithTheirCurrentPeriodsReturnTheChoice() {
        assertEquals(List.of("data: showorg.id=100", "costaccountlist 0: costaccount.number=B2, currentperiod.number=P02",
                "costaccountlist 1: costaccount.number=B1, currentperiod.number=P01", "costaccountlist 2: costaccount.number=B4, currentperiod.number=null"),
                steps("open sca_matallocselect - {'org': [100]}", "data showorg.id", "data costaccountlist costaccount.number,currentperiod.number"));
        // Confirm returns id 0 and seq as the one-based row number, so selected index 1 (B1,
        // period 601) gives seq 2.
        assertEquals("closed sca_matallocselect returning [{id=0, org=100, costaccount=301, currentperiod=601, seq=2}]",
                steps("select 1 costaccountlist", "do confirm").get(0));
    }

    @Test
    void planPeriodsAreRememberedPerUser() {
        assertEquals(List.of("field currentperiod caption 核算期间", "costaccountlist 0: currentperiod.number=P01", "costaccountlist 1: currentperiod.number=P02",
                "costaccountlist 2: currentperiod.number=P03"), steps(PLAN, "data costaccountlist currentperiod.number"));
        // Row 1, period 602, is preselected from user 10's saved choice.
        assertArrayEquals(new int[] {1}, ((EntryGrid) FormRun.view().getControl("costaccountlist")).getSelectRows());
        // Selecting rows 0 and 2 returns periods 601 and 603 with seq 1 and 3.
        assertEquals("closed sca_matallocselect returning [{id=0, org=100, costaccount=5000000300, currentperiod=601, seq=1},"
                + " {id=0, org=100, costaccount=5000000300, currentperiod=603, seq=3}]", steps("select 0,2 costaccountlist", "do confirm").get(0));
        // User 11 confirms period 602, saving a record of its own.
        steps("user 11 100", PLAN, "select 1 costaccountlist", "do confirm");
        // Each user keeps its own record; user 10's [602] was replaced by [601,603].
        assertEquals(List.of("10,[601,603]", "11,[602]"), SchemeRun.rows("cad_userdatarecord", "user, planperiodsel"));
        // Cancel closes the dialog without returning data; the first step is the caption change.
        assertEquals("closed sca_matallocselect", steps(PLAN, "do cancel").get(1));
    }

    @Test
    void confirmNeedsSelectedRowsWithPeriods() {
        // Confirm without a selected row shows a tip and cancels the operation.
        assertEquals(List.of("tip: 请选择数据后再确认。", "operation confirm cancelled"), steps("open sca_matallocselect - {'org': [100]}", "do confirm"));
        // Rows 1 and 2 include B4, which has no current period, so confirm is refused.
        assertEquals(List.of("tip: 选择的数据当前期间不能为空。", "operation confirm cancelled"), steps("select 1,2 costaccountlist", "do confirm"));
        // a plan without its book: no rows, no caption
        assertEquals(List.of(), steps("open sca_matallocselect - {'type': '1', 'planscheme': 5000000700}", "data costaccountlist currentperiod"));
    }
}
