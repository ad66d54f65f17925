/*
 * Exercises the custom cost driver bill and its list by running FormRun step scripts against data
 * that SchemeRun.reset reseeds before each test, then checks the effect strings and the stored
 * rows that SchemeRun.rows reads back. Steps within a test share one session, so a later step acts
 * on the form or list an earlier one opened. A dialog raised by one step is answered by a later
 * "answer" step. Rows read back follow the seeding order, so index 0 to 6 are bills 1001, 1002,
 * 1003, 1004, 1005, 1011 and 1012, and a bill added by a test lands at index 7.
 */
package kd.macc.sca.formplugin.allocstd;

import static kd.macc.sca.FormRun.has;
import static kd.macc.sca.FormRun.steps;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Runner;
import kd.macc.sca.FormRun;
import kd.macc.sca.SchemeRun;

/** The custom cost driver bill (DiyCostDriverEditPlugin) and list (DiyCostDriverListPlugin) through the runner. */
class DiyCostDriverFormTest {
    /**
     * Column list for bills(); a row reads billno, status, effect period, expiry period, effect
     * date, with an unset period shown as 0 and an unset date as null.
     */
    private static final String FIELDS = "billno, effectstatus, effectperiod, expperiod, effectdate";
    /**
     * Header shared by Org A bills: book 300 and the cost-center driver 600, in the sca app.
     */
    private static final String HEAD_A = "'org': 100, 'costaccount': 300, 'costdriver': 600, 'appnum': 'sca'";
    private static final String HEAD_B = "'org': 101, 'costaccount': 301, 'costdriver': 600, 'appnum': 'sca'";
    /**
     * Marks a bill effective from period 401 with open-ended dates, as used by bills 1001, 1002
     * and 1011.
     */
    private static final String E401 = "'effectstatus': 'E', 'effectperiod': 401, 'effectdate': '1900-01-01', 'expdate': '2999-12-31'";

    /**
     * User 10 (every org) at Org A (100: book 300, cost centers 500 CC1 and 501 CC2, factory 200
     * and once 201, effect control off) and Org B (101: book 301, cost center 510 and disabled 511,
     * factory 201, several factories, effect control on); periods 401-403, current 403; drivers
     * 600 (cost center), 601 (cost object), 602 (material), 603 (material group); group standards
     * 850, 851 of Org A and 852 of Org B. Bills: 1001 effective for CC1, 1002
     * effective with header cost center CC2, 1003 (clashes with 1001) and 1004 uneffected, 1005 of
     * aca; 1011 effective and 1012 its uneffected version for Org B.
     */
    @BeforeEach
    void reset() {
        // The factory links use dates relative to now, so 200 is current for Org A while 201 is
        // current for Org B and already expired for Org A. Only Org B has enableeffect set, which
        // is what shows its period fields and columns. CCX (511) is disabled, so it is expected in
        // no Org B lookup.
        SchemeRun.reset("{'bos_user': [{'id': 10}], 'bos_org': [{'id': 100, 'number': 'ORG-A', 'name': 'Org A', 'orgfunctions': '10'},"
                + " {'id': 101, 'number': 'ORG-B', 'name': 'Org B', 'orgfunctions': '10', 'enablemultifactory': true}, {'id': 200, 'name': 'F1'}, {'id': 201, 'name': 'F2'}],"
                + " 'perm_userperm': [{'user': 10, 'org': 0, 'app': 'sca', 'entity': 'sca_diycostdriver'}],"
                + " 'bd_period': [{'id': 401, 'name': '2024-01', 'begindate': '2024-01-01'}, {'id': 402, 'name': '2024-02', 'begindate': '2024-02-01'},"
                + " {'id': 403, 'name': '2024-03', 'begindate': '2024-03-01'}],"
                + " 'cal_bd_costaccount': [{'id': 300, 'number': 'BA', 'name': 'Book A', 'calorg': 100, 'enable': true},"
                + " {'id': 301, 'name': 'Book B', 'calorg': 101, 'enable': true, 'enablemultifactory': true}],"
                + " 'sca_startstdcost': [{'org': 100, 'appnum': 'sca', 'entryentity': [{'costaccount': 300, 'isenabled': true}]},"
                + " {'org': 101, 'appnum': 'sca', 'entryentity': [{'costaccount': 301, 'isenabled': true}]}],"
                + " 'cal_sysctrlentity': [{'org': 100, 'entry': [{'costaccount': 300, 'startperiod': 401, 'currentperiod': 403}]},"
                + " {'org': 101, 'entry': [{'costaccount': 301, 'startperiod': 401, 'currentperiod': 403}]}],"
                + " 'bos_costcenter': [{'id': 500, 'number': '01', 'name': 'CC1', 'accountorg': 100, 'orgduty': 4, 'status': 'C', 'enable': true},"
                + " {'id': 501, 'number': '02', 'name': 'CC2', 'accountorg': 100, 'orgduty': 4, 'status': 'C', 'enable': true},"
                + " {'id': 510, 'number': '03', 'name': 'CCB', 'accountorg': 101, 'orgduty': 4, 'status': 'C', 'enable': true},"
                + " {'id': 511, 'number': '04', 'name': 'CCX', 'accountorg': 101, 'orgduty': 4, 'status': 'C', 'enable': false}],"
                + " 'cad_centermanuorg': [{'org': 100, 'manuorg': 200, 'appnum': 'sca', 'billstatus': 'C', 'effectdate': 'now-1d', 'expdate': 'now+1d'},"
                + " {'org': 101, 'manuorg': 201, 'appnum': 'sca', 'billstatus': 'C', 'effectdate': 'now-1d', 'expdate': 'now+1d'},"
                + " {'org': 100, 'manuorg': 201, 'appnum': 'sca', 'billstatus': 'C', 'effectdate': 'now-2d', 'expdate': 'now-1d'}],"
                + " 'cad_sysparam': [{'accountorg': 101, 'appnum': 'sca', 'entity': 'sca_diycostdriver', 'enableeffect': true}], 'bd_measureunits': [{'id': 700}],"
                + " 'cad_costdriver': [{'id': 600, 'name': 'Machine hours', 'allocclass': 'COSTCENTER', 'unit': 700, 'enable': '1', 'appnum': 'sca'},"
                + " {'id': 601, 'allocclass': 'COSTOBJECT', 'enable': '1', 'appnum': 'sca'}, {'id': 602, 'allocclass': 'MATERIAL', 'enable': '1', 'appnum': 'sca'},"
                + " {'id': 603, 'allocclass': 'MATERIALGROUP', 'enable': '1', 'appnum': 'sca'}],"
                + " 'bd_material': [{'id': 900}, {'id': 901}], 'bd_bomversion': [{'id': 870, 'material': 900}, {'id': 871, 'material': 901}], 'bd_auxproperty': [{'id': 950}],"
                + " 'cad_costobject': [{'id': 800, 'org': 100, 'costcenter': 500, 'material': 900, 'auxpty': 950, 'billstatus': 'C', 'bizstatus': 'A'}],"
                + " 'bd_materialgroupstandard': [{'id': 850, 'createorg': 100}, {'id': 851, 'createorg': 100}, {'id': 852, 'createorg': 101}],"
                + " 'bd_materialgroup': [{'id': 860, 'standard': 850}, {'id': 861, 'standard': 851}, {'id': 862, 'standard': 852}],"
                + " 'cad_costobjectrule': [{'accountorg': 100, 'status': 'C', 'caldimension': 1}],"
                + " 'cad_collconfig': [{'org': 100, 'costaccount': 300, 'caldimension': 1, 'entity': 'sca_diycostdriver', 'appnum': 'sca', 'enable': true, 'costdriver': 601}],"
                + " 'sca_diycostdriver': [{'id': 1001, 'billno': 'DCD-001', " + HEAD_A + ", " + E401 + ", 'qty': 10, 'entryentity': [{'benefcostcenter': 500, 'entryqty': 10}]},"
                + " {'id': 1002, 'billno': 'DCD-002', " + HEAD_A + ", 'costcenter': 501, " + E401 + ", 'entryentity': [{'benefcostcenter': 501, 'entryqty': 5}]},"
                + " {'id': 1003, 'billno': 'DCD-003', " + HEAD_A + ", 'effectstatus': 'A', 'entryentity': [{'benefcostcenter': 500}]},"
                + " {'id': 1004, 'billno': 'DCD-004', " + HEAD_A + ", 'effectstatus': 'A', 'qty': 12.5000, 'entryentity': [{'benefcostcenter': 501, 'entryqty': 12.50}]},"
                + " {'id': 1005, 'billno': 'DCD-ACA', 'org': 100, 'costaccount': 300, 'appnum': 'aca', 'effectstatus': 'A'},"
                + " {'id': 1011, 'billno': 'DCD-B01', " + HEAD_B + ", " + E401 + ", 'entryentity': [{'benefcostcenter': 510}]},"
                + " {'id': 1012, 'billno': 'DCD-B02', " + HEAD_B + ", 'effectstatus': 'A', 'sourceid': 1011, 'entryentity': [{'benefcostcenter': 510}]}]}");
        // Every test starts as user 10 at Org A (100) unless it switches user or reseeds.
        steps("user 10 100");
    }

    /**
     * Reads the stored bills as comma-joined strings of the given fields, one per bill in seeding
     * order.
     */
    private static List<String> bills(String fields) {
        return SchemeRun.rows("sca_diycostdriver", fields);
    }

    @Test
    void newBillFromTheListTakesItsContext() {
        // The list filtered to cost center 500 is expected to pass org, book and cost center into
        // the new bill. Effect periods stay hidden because Org A has effect control off.
        List<String> effects = steps("list sca_diycostdriver", "filter costcenter.id [\"500\"]", "click tblnew",
                "data org.id,costaccount.id,costcenter.id,effectstatus,appnum");
        has(effects, "show form: bill sca_diycostdriver ADDNEW Modal {costaccount=300, org=100, costcenter=500}", "visible false: effectperiod, expperiod",
                "data: org.id=100, costaccount.id=300, costcenter.id=500, effectstatus=A, appnum=sca");
        // Filling those defaults must not count as a user edit.
        assertFalse(FormRun.view().getModel().getDataChanged());
    }

    @Test
    void driverSetsUnitAndLayoutAndRowsAddUpToTheQuantity() {
        // Material-group driver 603 shows and requires the group fields, locks the header cost
        // center and hides the row cost center.
        has(steps("open sca_diycostdriver", "set costdriver 603"), "visible true: materialgroupstd, materialgroup", "field materialgroupstd must input true",
                "enable false: costcenter", "visible false: benefcostcenter");
        // Cost-center driver 600 takes its unit 700 from the driver row; the header quantity is
        // the row sum, 2 + 3.5 = 5.5.
        has(steps("set costdriver 600", "click bar_newentry", "set entryqty 2 0", "click bar_newentry", "set entryqty 3.5 1", "data costbaseunit.id,qty"),
                "visible true: benefcostcenter", "field benefcostcenter must input true", "visible false: bar_effect", "data: costbaseunit.id=700, qty=5.5");
    }

    @Test
    void switchingTheDriverWithRowsAsksBeforeClearingThem() {
        steps("open sca_diycostdriver", "set costdriver 600", "click bar_newentry", "set benefcostcenter 500 0");
        // Answering No keeps driver 600 and the row with cost center 500.
        has(steps("set costdriver 601", "answer No", "data costdriver.id", "data entryentity benefcostcenter.id"),
                "confirm (YesNo, costdriverconfirm): 切换成本动因将清空明细信息，是否清空？ / ", "data: costdriver.id=600", "entryentity 0: benefcostcenter.id=500");
        // Answering Yes to a driver switch empties the rows, leaving a count of 0.
        steps("set costdriver 602", "answer Yes");
        assertEquals(0, FormRun.view().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void answeringNoToAnotherGroupStandardRestoresIt() {
        steps("open sca_diycostdriver", "set costdriver 603", "f7 materialgroupstd 850", "click bar_newentry", "f7 materialgroup 860 0");
        // After No the standard goes back to 850; manuorg stays empty throughout at Org A.
        has(steps("set materialgroupstd 851", "answer No", "data materialgroupstd.id,manuorg.id"),
                "confirm (YesNo, materialgroupstdconfirm): 切换物料分类标准将清空明细信息，是否清空？ / ", "data: materialgroupstd.id=850, manuorg.id=null");
    }

    @Test
    void costCenterSetsTheOrgWhichResetsTheProductionOrgWhichClearsTheCostCenter() {
        // Picking cost center 510 of Org B moves the org to 101; Org B runs several factories, so
        // manuorg becomes visible and required.
        has(steps("open sca_diycostdriver", "set costcenter 510", "f7 costcenter 510", "data org.id,costcenter.id"), "F7 costcenter choices [510]",
                "data: org.id=101, costcenter.id=510", "visible true: manuorg", "field manuorg must input true");
        // Choosing a factory then clears the header cost center.
        has(steps("f7 manuorg 201", "data manuorg.id,costcenter.id"), "F7 manuorg choices [201]", "data: manuorg.id=201, costcenter.id=null");
        // Going back to Org A hides manuorg and empties it.
        has(steps("set org 100", "data manuorg.id"), "visible false: manuorg", "data: manuorg.id=null");
    }

    @Test
    void costObjectRowsTakeTheHeaderCostCenterAndFillFromTheCostObject() {
        // Driver 601 locks each row's cost center to the header one, 500 here, and makes the cost
        // object required; the header lookup offers Org A's centers 500 and 501.
        has(steps("open sca_diycostdriver", "set costdriver 601", "f7 costcenter 500", "click bar_newentry"), "F7 costcenter choices [500, 501]",
                "enable false row 0: benefcostcenter", "field costobject must input true");
        // Cost object 800 fills material 900, aux property 950 and cost center 500 from its own
        // record.
        has(steps("f7 costobject 800 0", "data entryentity costobject.id,material.id,auxpty.id,benefcostcenter.id"), "F7 costobject choices [800]",
                "entryentity 0: costobject.id=800, material.id=900, auxpty.id=950, benefcostcenter.id=500");
        // Changing the row cost center away from the object's cost center clears the cost object.
        has(steps("set benefcostcenter 501 0", "data entryentity benefcostcenter.id,costobject.id"), "entryentity 0: benefcostcenter.id=501, costobject.id=null");
    }

    @Test
    void lookupsOfferOnlyValidChoices() {
        // The factory lookup offers only 200, since Org A's link to 201 has expired. Row 1 is
        // offered only 501 because row 0 already holds 500.
        has(steps("open sca_diycostdriver", "f7 costdriver 600", "f7 manuorg 200", "click bar_newentry", "set benefcostcenter 500 0", "click bar_newentry",
                "f7 benefcostcenter 501 1"), "F7 costdriver choices [600, 601, 602, 603]", "F7 manuorg choices [200]", "F7 benefcostcenter choices [501]");
        // Only standards created by Org A (850, 851) are offered, and only group 860 belongs to
        // standard 850.
        has(steps("set costdriver 603", "answer Yes", "f7 materialgroupstd 850", "click bar_newentry", "f7 materialgroup 860 0"),
                "F7 materialgroupstd choices [850, 851]", "F7 materialgroup choices [860]");
        // With Org B's standard 852 chosen, the group lookup is expected to offer nothing.
        has(steps("set materialgroupstd 852", "answer Yes", "click bar_newentry", "f7 materialgroup 860 0"), "F7 materialgroup choices []");
        // Driver 602 limits the BOM version lookup to the versions of the row's material, 871 for
        // 901.
        has(steps("set costdriver 602", "answer Yes", "click bar_newentry", "set matnum 901 0", "f7 matversion 871 0"), "F7 matversion choices [871]");
    }

    @Test
    void savingAChangedEffectiveBillMakesItUneffected() {
        // Bill 1002 is effective but belongs to Org A, where effect control is off, so its rows
        // stay editable and copy and effect stay hidden.
        has(steps("open sca_diycostdriver 1002"), "enable true: entryentity, bar_newentry, bar_deleteentry, bar_configure", "visible false: bar_copy, bar_effect",
                "visible true: bar_save");
        // Saving brings the effect button back.
        has(steps("set entryqty 12 0", "click bar_save"), "operation save: success true [1002]", "visible true: bar_effect");
        // Row 1 is 1002, now uneffected (A) with period 0; its header quantity follows the single
        // row, 12.
        assertEquals("DCD-002,A,0,12,12", SchemeRun.rows("sca_diycostdriver", "billno, effectstatus, effectperiod, qty, entryentity.entryqty").get(1));
    }

    @Test
    void effectFromTheBillAsksForTheCurrentPeriodThenReplacesTheEarlierVersion() {
        // Bill 1012 is at Org B, so the period fields show, while driver and cost center stay
        // locked.
        has(steps("open sca_diycostdriver 1012"), "visible true: effectperiod, expperiod", "enable false: costdriver, costcenter");
        // The confirm names the current period of book 301, which is 403, named 2024-03.
        has(steps("click bar_effect"), "confirm (OKCancel, bar_effect): 当前生效期间为“2024-03”，请确认是否生效。");
        // Once effective, the bill's fields and row buttons are locked, and copy and effect are
        // shown.
        has(steps("answer OK"), "operation effect: success true [1012]", "enable false: billno, manuorg, remark, entryentity, bar_newentry, bar_deleteentry, bar_configure",
                "visible true: bar_copy, bar_effect");
        // Index 5 and 6 are 1011 and 1012. The earlier version 1011 becomes F, expiring at 403.
        // 1012 takes effect at 403, dated from that period's begin date, 2024-03-01.
        assertEquals(List.of("DCD-B01,F,401,403,1900-01-01", "DCD-B02,E,403,0,2024-03-01"), bills(FIELDS).subList(5, 7));
    }

    @Test
    void copyMakesANewUneffectedVersionAndNewUnlocksTheFields() {
        // Saving a copy of effective bill 1011 keeps driver and cost center locked.
        has(steps("open sca_diycostdriver 1011", "click bar_copy", "set billno \"DCD-B03\"", "click bar_save"), "copied into a new bill",
                "enable false: costdriver, costcenter", "visible true: bar_save");
        // The saved copy (index 7) starts uneffected with period 0 and sourceid pointing back to
        // 1011.
        assertEquals("DCD-B03,A,1011,0", SchemeRun.rows("sca_diycostdriver", "billno, effectstatus, sourceid, effectperiod").get(7));
        // The source bill 1011 is still effective from 401 with no expiry period.
        assertEquals("DCD-B01,E,401,0,1900-01-01", bills(FIELDS).get(5));
        // A blank new bill opened from 1011 unlocks the fields again.
        has(steps("open sca_diycostdriver 1011", "click bar_new"), "enable true: costcenter, costdriver",
                "enable true: billno, manuorg, remark, entryentity, bar_newentry, bar_deleteentry, bar_configure");
    }

    @Test
    void importIntoTheBillStampsTheAppAndStartsUneffected() {
        // Imports a fixture file through the open bill form.
        steps("open sca_diycostdriver", "import sca_diycostdriver examples/diycostdriver-import.json");
        // The imported bill (index 7) starts as A with no periods and no effect date.
        assertEquals("IMP-1,A,0,0,null", bills(FIELDS).get(7));
        // The import stamps appnum sca on the bill.
        assertEquals("sca,501", SchemeRun.rows("sca_diycostdriver", "appnum, entryentity.benefcostcenter").get(7));
    }

    @Test
    void listShowsTheAppsBillsByTheFilterPanelWithTrimmedQuantities() {
        // At Org A the list shows bills 1001 to 1004. Bill 1005 (app aca) and the Org B bills are
        // left out. Stored quantities such as 12.5000 are shown trimmed to 12.5.
        has(steps("list sca_diycostdriver"), "filter org.id items [100=Org A, 101=Org B] default [100]", "filter costaccount.id items [300=Book A] default [300]",
                "filter manuorg.id items [200=F1] default []", "filter costcenter.id items [500=CC1, 501=CC2] default []",
                "columns billno, costcenter.number, costdriver.name, qty, effectstatus, entryentity.entryqty",
                "list sca_diycostdriver rows [1001, 1002, 1003, 1004] filters [(org.id = 100), (costaccount.id = 300), (appnum = sca), (appnum = sca)]",
                "list cell qty@3 = 12.5", "list cell entryqty@3 = 12.5");
        // The cost center filter lookup is limited to enabled centers of org 100, and the factory
        // lookup to 200. Switching the org filter to 101 moves the book to 301 and the cost
        // centers to 510 only.
        has(steps("filterf7 costcenter.id", "filterf7 manuorg.id", "filter org.id [\"101\"]"), "filter F7 costcenter.id filters [(accountorg = 100 and (enable = 1))]",
                "filter F7 manuorg.id filters [(id in [200])]", "filter costaccount.id items [301=Book B] default [301]", "filter costcenter.id items [510=CCB] default []");
        // Opened for Org B, where effect control is on, the list adds the effect and expiry period
        // columns.
        has(steps("list sca_diycostdriver {\"org\": \"101\"}"),
                "columns billno, costcenter.number, costdriver.name, qty, effectstatus, effectperiod.name, expperiod.name, entryentity.entryqty",
                "list sca_diycostdriver rows [1011, 1012] filters [(org.id = 101), (costaccount.id = 301), (appnum = sca), (appnum = sca)]");
    }

    @Test
    void effectFromTheListRunsTheEffectOperationAndRefreshes() {
        // Effecting from the list is followed by a list refresh.
        has(steps("list sca_diycostdriver", "select 1004", "click tbleffect"), "operation effect: success true [1004]", "operation refresh: success true [1004]");
        // Bill 1004 at Org A becomes effective from 401 with date 1900-01-01, not at the current
        // period as on Org B.
        assertEquals("DCD-004,E,401,0,1900-01-01", bills(FIELDS).get(3));
        // At Org B the list confirm names period 2024-03 and warns about overwriting the original.
        has(steps("filter org.id [\"101\"]", "filter costaccount.id [\"301\"]", "select 1012", "click tbleffect"),
                "confirm (OKCancel, tbleffect): 当前生效期间为“2024-03”，若当期修改生效后将覆盖原单，请确认是否生效。");
        has(steps("answer Yes"), "operation effect: success true [1012]");
    }

    @Test
    void effectiveBillsAreOnlyForceDeletedAfterAConfirm() {
        // Selects the effective Org B bill 1011.
        steps("list sca_diycostdriver", "filter org.id [\"101\"]", "filter costaccount.id [\"301\"]", "select 1011");
        // A plain delete of an effective bill is refused with a tip.
        has(steps("click delete"), "tip: 不允许删除生效/失效状态的单据。");
        has(steps("click forcedelete"), "confirm (OKCancel, forcedelete): 此次删除可能会导致有效期间不连续，是否继续？");
        // After Yes, 1011 is removed and the list refreshes to 1012 alone, leaving 6 of the 7
        // seeded bills.
        has(steps("answer Yes"), "list sca_diycostdriver rows [1012] filters [(org.id = 101), (costaccount.id = 301), (appnum = sca), (appnum = sca)]");
        assertEquals(6, bills("billno").size());
    }

    @Test
    void upgradeFillsBookAndStatusAndSearchConfigShowsTheConfigs() {
        // A second seeding with two bills that lack a book and a status; the only enabled
        // start-standard-cost book for org 100 is 300.
        SchemeRun.reset("{'cal_bd_costaccount': [{'id': 300, 'calorg': 100, 'enable': true}], 'bd_period': [{'id': 401}],"
                + " 'sca_startstdcost': [{'org': 100, 'appnum': 'sca', 'entryentity': [{'costaccount': 300, 'isenabled': true}]}],"
                + " 'cal_sysctrlentity': [{'org': 100, 'entry': [{'costaccount': 300, 'startperiod': 401, 'currentperiod': 403}]}],"
                + " 'sca_diycostdriver': [{'id': 1021, 'billno': 'OLD-1', 'org': 100, 'appnum': 'sca', 'effectdate': '1900-01-01', 'expdate': '2999-12-31'},"
                + " {'id': 1022, 'billno': 'OLD-2', 'org': 100, 'appnum': 'sca', 'effectdate': '1900-01-01', 'expdate': '2024-02-01'}]}");
        has(steps("list sca_diycostdriver", "click tblupdate"), "success: 数据升级成功");
        // The upgrade fills book 300. OLD-1 becomes E at start period 401; OLD-2, whose expiry
        // date has already passed, becomes F with period 0.
        assertEquals(List.of("OLD-1,300,E,401", "OLD-2,300,F,0"), SchemeRun.rows("sca_diycostdriver", "billno, costaccount, effectstatus, effectperiod"));
        steps("select 1021");
        // Search config lists collection configs for the selected bill's org and entity; none
        // exist in this seeding.
        has(steps("click searchconfig"), "list cad_collconfig rows [] filters [(org in [100] and (entity = sca_diycostdriver))]");
    }

    @Test
    void upgradeKeepsTheBookOfBillsThatHaveOne() {
        SchemeRun.reset("{'cal_bd_costaccount': [{'id': 300, 'calorg': 100, 'enable': true}, {'id': 302, 'calorg': 100, 'enable': true}],"
                + " 'sca_startstdcost': [{'org': 100, 'appnum': 'sca', 'entryentity': [{'costaccount': 300, 'isenabled': true}]}],"
                + " 'sca_diycostdriver': [{'id': 1021, 'billno': 'OLD-1', 'org': 100, 'appnum': 'sca'},"
                + " {'id': 1023, 'billno': 'NEW-1', 'org': 100, 'costaccount': 302, 'appnum': 'sca', 'effectstatus': 'A'}]}");
        steps("list sca_diycostdriver", "click tblupdate");
        // NEW-1 already names book 302 and keeps it; only OLD-1 gets 300.
        assertEquals(List.of("OLD-1,300", "NEW-1,302"), SchemeRun.rows("sca_diycostdriver", "billno, costaccount"));
    }

    @Test
    void headerFieldsLeftEmptyStopTheLookupsThatNeedThem() {
        // Minimal seeding with no bills, costs centers or factory links.
        SchemeRun.reset("{'bos_org': [{'id': 100}], 'cad_costdriver': [{'id': 601, 'allocclass': 'COSTOBJECT'}, {'id': 603, 'allocclass': 'MATERIALGROUP'}]}");
        // Org 0 means no accounting org, so the factory lookup is cancelled with a tip. The row
        // cost center lookup is cancelled because no driver is set.
        has(steps("user 10 0", "open sca_diycostdriver", "f7 manuorg 200", "click bar_newentry", "f7 benefcostcenter 500 0"), "tip: 请选择核算组织。",
                "F7 manuorg cancelled", "tip: 请选择成本动因。", "F7 benefcostcenter cancelled");
        // Under driver 601 the row cost center needs a header cost center. The cost object lookup
        // needs the row cost center first.
        has(steps("set costdriver 601", "f7 benefcostcenter 500 0", "f7 costobject 800 0"), "tip: 请选择成本中心。", "tip: 先确认受益成本中心后再选择成本核算对象。",
                "F7 costobject cancelled");
        // The group standard lookup is still cancelled while no org is set.
        has(steps("set costdriver 603", "answer Yes", "f7 materialgroupstd 850"), "F7 materialgroupstd cancelled");
        // With org 100 set but no standard, the group lookup is cancelled with a tip.
        has(steps("set org 100", "f7 materialgroup 860"), "tip: 请选择物料分类标准。", "F7 materialgroup cancelled");
    }

    @Test
    void effectOfABillClashingWithAnEffectiveOneIsListedAndStopped() {
        // Bill 1003 would make a second effective bill for Org A + Book A + driver 600 + CC1,
        // which clashes with DCD-001. Effect is refused and both rows stay as they were.
        has(steps("open sca_diycostdriver 1003", "click bar_newentry", "f7 benefcostcenter 501 1", "click bar_effect", "data entryentity benefcostcenter.id"),
                "message: 生效 自定义成本动因数值\n自定义成本动因数值生效 Error"
                + " 已存在【Org A】+【Book A】+【Machine hours】+【CC1】的生效单据【DCD-001】，当前单据不能生效", "entryentity 0: benefcostcenter.id=500", "entryentity 1: benefcostcenter.id=501");
        // The same effect from the list is cancelled too.
        has(steps("list sca_diycostdriver", "select 1003", "click tbleffect"), "operation effect cancelled");
        // Bill 1003 (index 2) stays uneffected.
        assertEquals("DCD-003,A,0,0,null", bills(FIELDS).get(2));
    }

    @Test
    void importWithoutAnAppIsRefused() throws Exception {
        steps("open sca_diycostdriver");
        // Empties the app id before calling importData on the view directly.
        FormRun.view().getFormShowParameter().setAppId("");
        // Nothing is imported, and a message asks for the import to be redone.
        assertEquals(List.of("imported 0 of 0", "未获取到应用标识，请重新导入！"),
                FormRun.view().importData(JSON.parseArray(Files.readString(Path.of("examples/diycostdriver-import.json")))));
        // The seeded 7 bills are unchanged.
        assertEquals(7, bills("billno").size());
    }

    @Test
    void listActionsNeedASelectionAndAnAccountingOrg() {
        // Effect, force delete and delete are clicked at Org B with no row selected.
        List<String> effects = steps("list sca_diycostdriver", "filter org.id [\"101\"]", "click tbleffect", "click forcedelete", "click delete");
        // None of the three clicks may raise a confirm.
        assertFalse(effects.stream().anyMatch(e -> e.startsWith("confirm")), effects::toString);
        // Exactly two of the effects are the select-a-row tip.
        assertEquals(2, effects.stream().filter("tip: 请选中一行进行操作。"::equals).count());
        // User 11 has no permission row, so the org filter has no items, and new and import ask
        // for an accounting org.
        has(steps("user 11 0", "list sca_diycostdriver", "click tblnew", "click sysimport"), "filter org.id items [] default []", "tip: 请输入核算组织。");
        // A repeated new click under user 11 must open no form.
        assertFalse(steps("click tblnew").stream().anyMatch(e -> e.startsWith("show form")));
    }

    @Test
    void internalImportNeedsCostObjectRulesAndCollectionConfigs() {
        // Org A has a cost object rule and a collection config, so the import runs with a progress
        // bar.
        has(steps("list sca_diycostdriver", "click sysimport"), "progress 导入数据");
        // Org B has no cost object rule, so import stops with a tip.
        has(steps("filter org.id [\"101\"]", "click sysimport"), "tip: 没有可用的成本核算对象规则。");
        // Adds a rule for Org B to the running data without reseeding.
        Runner.load("{'cad_costobjectrule': [{'accountorg': 101, 'status': 'C', 'caldimension': 1}]}");
        // With the rule in place, import now stops on the missing collection config.
        has(steps("click sysimport"), "tip: 没有可用的自定义成本动因数值归集方案。");
    }
}
