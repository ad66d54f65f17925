/*
 * Tests the absorbed cost adjustment bill form with FormRun step scripts against data reseeded
 * before each test. Defaults on new and copied bills, header cascades between org, book, factory,
 * cost center and cost object, the choices its lookups offer, and the dropping of rows without an
 * amount on save and submit are all checked. Steps in a test share the open view, and the only()
 * helper keeps just the effects with a given prefix, so the expected lists line up with single
 * kinds of output. Amount checks read entry rows from every stored bill: bill 5's rows first, then
 * bill 6's.
 */
package kd.macc.sca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.macc.sca.FormRun;
import kd.macc.sca.SchemeRun;

/** The absorbed cost adjustment bill (sca_absorbadjust): defaults, cascades, pickers, blank rows. */
class AbsorbCostAdjustEditPluginTest {

    /**
     * A new bill opened with org 100 (passed as a JSON array string), book 300 and factory 201.
     */
    private static final String NEW = "open sca_absorbadjust - {'org': '[\"100\"]', 'costaccount': '300', 'manuorg': '201'}";
    /**
     * Reads the header ids in a fixed order, so each expected data line lists the same seven
     * fields.
     */
    private static final String HEAD = "data org_id,costaccount_id,currency_id,period_id,manuorg_id,costcenter_id,costobject_id";

    /**
     * Orgs 100 (multi-factory, book 300 at 602), 101 (book 310 at 603) and 102 (no book); cost
     * centers 700 (of factory 201), 701 (of 200), 703 (disabled) of org 100 and 702 of org 101;
     * cost objects 950 (201, 700), 951 (200, 701) and 952 (a by-product); elements 800 (S1 the
     * default, S2) and 801 (S3); bill 5 with rows of 100, nothing and 50, bill 6 with one empty row.
     */
    @BeforeEach
    void reset() {
        // Period type 500 comes from calc policy 400, so period 650, of type 501, is expected in
        // no period lookup. Only org 100 is multi-factory. Cost object 952 has product type B.
        SchemeRun.reset("{'bos_org': [{'id': 100, 'orgfunctions': '10', 'masterid': 100, 'enablemultifactory': true}, {'id': 101, 'orgfunctions': '10', 'masterid': 101},"
                + " {'id': 102, 'orgfunctions': '10', 'masterid': 102}, {'id': 200, 'orgfunctions': '04'}, {'id': 201, 'orgfunctions': '04'}],"
                + " 'perm_userperm': [{'user': 10, 'org': 0, 'app': '', 'entity': 'sca_absorbadjust', 'permitem': 'view'}],"
                + " 'bd_currency': [{'id': 1}], 'bd_periodtype': [{'id': 500}, {'id': 501}], 'cal_bd_calpolicy': [{'id': 400, 'currency': 1, 'periodtype': 500}],"
                + " 'cal_bd_costaccount': [{'id': 300, 'calorg': 100, 'calpolicy': 400, 'enable': true}, {'id': 310, 'calorg': 101, 'calpolicy': 400, 'enable': true}],"
                + " 'sca_startstdcost': [{'org': 100, 'appnum': 'sca', 'entryentity': [{'costaccount': 300, 'isenabled': true, 'isinit': true}]},"
                + " {'org': 101, 'appnum': 'sca', 'entryentity': [{'costaccount': 310, 'isenabled': true, 'isinit': true}]}],"
                + " 'cal_sysctrlentity': [{'org': 100, 'entry': [{'costaccount': 300, 'currentperiod': 602}]}, {'org': 101, 'entry': [{'costaccount': 310, 'currentperiod': 603}]}],"
                + " 'bd_period': [{'id': 601, 'periodtype': 500}, {'id': 602, 'periodtype': 500}, {'id': 603, 'periodtype': 500}, {'id': 650, 'periodtype': 501}],"
                + " 'bos_costcenter': [{'id': 700, 'accountorg': 100, 'orgduty': 4, 'enable': true}, {'id': 701, 'accountorg': 100, 'orgduty': 4, 'enable': true},"
                + " {'id': 702, 'accountorg': 101, 'orgduty': 4, 'enable': true}, {'id': 703, 'accountorg': 100, 'orgduty': 4, 'enable': false}],"
                + " 'cad_centermanuorg': [{'org': 100, 'manuorg': 201, 'billstatus': 'C', 'appnum': 'sca', 'effectdate': '2020-01-01', 'expdate': '2099-12-31', 'entryentity': [{'costcenter': 700}]},"
                + " {'org': 100, 'manuorg': 200, 'billstatus': 'C', 'appnum': 'sca', 'effectdate': '2020-01-01', 'expdate': '2099-12-31', 'entryentity': [{'costcenter': 701}]}],"
                + " 'cad_costobject': [{'id': 950, 'org': 100, 'manuorg': 201, 'costcenter': 700, 'producttype': 'C'},"
                + " {'id': 951, 'org': 100, 'manuorg': 200, 'costcenter': 701, 'producttype': 'C'}, {'id': 952, 'org': 100, 'manuorg': 201, 'costcenter': 700, 'producttype': 'B'}],"
                + " 'cad_element': [{'id': 800, 'elementtype': 850}, {'id': 801, 'elementtype': 850}],"
                + " 'cad_subelement': [{'id': 810, 'defaultvalue': true}, {'id': 811}, {'id': 812, 'defaultvalue': true}],"
                + " 'cad_elementdetail': [{'element': 800, 'elementtype': 850, 'subelement': 810}, {'element': 800, 'elementtype': 850, 'subelement': 811},"
                + " {'element': 801, 'elementtype': 850, 'subelement': 812}],"
                + " 'sca_absorbadjust': [{'id': 5, 'billno': 'AA-5', 'billstatus': 'A', 'org': 100, 'costaccount': 300, 'period': 602, 'source': '1',"
                + " 'entryentity': [{'element': 800, 'subelement': 810, 'amount': 100}, {'element': 800}, {'element': 801, 'subelement': 812, 'amount': 50}]},"
                + " {'id': 6, 'billno': 'AA-6', 'billstatus': 'A', 'org': 100, 'costaccount': 300, 'period': 602, 'entryentity': [{'element': 800, 'amount': 0}]}]}");
        // Tests start as user 10 at org 100.
        FormRun.steps("user 10 100");
    }

    @Test
    void defaultsOnNewAndAfterCopy() {
        // Currency 1 comes from the book's calc policy and period 602 is the book's current
        // period. Org 100 is multi-factory, so manuorg is shown, while period and manuorg are
        // locked.
        assertEquals(List.of("visible true: manuorg", "enable false: period", "enable false: manuorg", "visible true: manuorg",
                "data: org_id=100, costaccount_id=300, currency_id=1, period_id=602, manuorg_id=201, costcenter_id=null, costobject_id=null"), FormRun.steps(NEW, HEAD));
        assertFalse(FormRun.view().getModel().getDataChanged());
        // Copying bill 5 resets id, billno, status and source and keeps the org, without marking
        // the model changed.
        assertEquals(List.of("copied into a new bill", "data: id=0, billno=null, billstatus=A, source=0, org_id=100"),
                FormRun.steps("open sca_absorbadjust 5", "do copy", "data id,billno,billstatus,source,org_id").subList(2, 4));
        assertFalse(FormRun.view().getModel().getDataChanged());
    }

    @Test
    void cascades() {
        // Org 101 brings book 310, its period 603, and an empty factory. Back at org 100, choosing
        // cost center 701, which belongs to factory 200, leaves factory and cost object empty.
        assertEquals(List.of("data: org_id=101, costaccount_id=310, currency_id=1, period_id=603, manuorg_id=null, costcenter_id=null, costobject_id=null",
                "data: org_id=100, costaccount_id=300, currency_id=1, period_id=602, manuorg_id=null, costcenter_id=701, costobject_id=null"),
                only("data", "open sca_absorbadjust", "set org 101", HEAD, "set org 100", "set manuorg 201", "set costobject 950", "set costcenter 701", HEAD));
        // From a new bill at factory 201, cost center 700 keeps that factory but the cost object
        // is left empty.
        assertEquals(List.of("data: org_id=100, costaccount_id=300, currency_id=1, period_id=602, manuorg_id=201, costcenter_id=700, costobject_id=null"),
                only("data", NEW, "set costobject 950", "set costcenter 700", HEAD));
        // Setting element 801 on row 0 picks its default subelement 812.
        assertEquals(List.of("entryentity 0: element_id=801, subelement_id=812", "entryentity 1: element_id=800, subelement_id=811",
                "entryentity 2: element_id=800, subelement_id=810"),
                only("entry", "open sca_absorbadjust 5", "set element 801 0", "set subelement 811 1", "set subelement 810 2", "data entryentity element_id,subelement_id"));
    }

    @Test
    void restrictedPickers() {
        // Cost center lookup offers only 700: 701 is at factory 200 and 703 is disabled. Cost
        // objects exclude 951 (factory 200) and by-product 952.
        assertEquals(List.of("F7 org choices [100, 101, 102]", "F7 costcenter choices [700]", "F7 manuorg choices [200, 201]", "F7 costaccount choices [300]",
                "F7 period choices [601, 602, 603]", "F7 costobject choices [950]"),
                only("F7", NEW, "f7 org 100", "f7 costcenter 700", "f7 manuorg 201", "f7 costaccount 300", "f7 period 602", "f7 costobject 950"));
        // Without a factory, both centers are offered; picking 701 fills factory 200, and 700 then
        // fills 201.
        assertEquals(List.of("F7 costcenter choices [700, 701]", "data: manuorg_id=200", "F7 costobject choices [950]", "data: manuorg_id=201"),
                only("", "open sca_absorbadjust", "f7 costcenter 701", "data manuorg_id", "set costcenter 700", "f7 costobject 950", "data manuorg_id").subList(3, 7));
        assertEquals(List.of("F7 element choices [800]", "F7 subelement choices [811]"), only("F7", "open sca_absorbadjust 5", "f7 element 800 0", "f7 subelement 811 1"));
    }

    @Test
    void dropRowsWithNothingToAdjust() {
        // Saving bill 5 drops the middle row, which has neither subelement nor amount.
        assertEquals(List.of("operation save: success true [5]"), FormRun.steps("open sca_absorbadjust 5", "do save").subList(2, 3));
        // Bill 5 now holds 100 and 50; the final 0 is bill 6's row.
        assertEquals(List.of("100", "50", "0"), SchemeRun.rows("sca_absorbadjust", "entryentity.amount"));
        FormRun.steps("open sca_absorbadjust 5", "set amount 0 1", "do submit");
        // A row set to amount 0 is dropped on submit too, leaving 100.
        assertEquals(List.of("100", "0"), SchemeRun.rows("sca_absorbadjust", "entryentity.amount"));
    }

    @Test
    void everyRowWithNothingToAdjustIsNotSaved() {
        // Zeroes both filled rows, so no row of bill 5 keeps an amount.
        List<String> effects = only("", "open sca_absorbadjust 5", "set amount 0 0", "set amount 0 2", "do save");
        assertEquals(List.of("tip: 请填写分录金额。", "operation save cancelled"), effects.subList(2, effects.size()));
        // The refused save leaves the stored rows as seeded, with the empty row shown as 0.
        assertEquals(List.of("100", "0", "50", "0"), SchemeRun.rows("sca_absorbadjust", "entryentity.amount"));
    }

    /** No org, no book, an org without a book, a lone row with nothing to adjust. */
    @Test
    void mistakes() {
        // Org 200 is a factory, not an accounting org, so the header and both lookups ask for an
        // accounting org first.
        assertEquals(List.of("tip: 请先选择核算组织。", "tip: 请先选择核算组织。", "F7 costcenter cancelled", "tip: 请先选择核算组织。", "F7 costobject cancelled"),
                only("", "user 10 200", "open sca_absorbadjust", "f7 costcenter 700", "f7 costobject 950").subList(2, 7));
        // Without a book the period lookup is cancelled. Org 102 has no book, so book, currency
        // and period empty out and manuorg is hidden, yet factory 201 stays.
        assertEquals(List.of("tip: 请先选择成本账簿。", "F7 period cancelled", "visible false: manuorg", "data: org_id=102, costaccount_id=null, currency_id=null, period_id=null, manuorg_id=201,"
                + " costcenter_id=null, costobject_id=null"), only("", "user 10 100", NEW, "set costaccount null", "f7 period 602", "set org 102", HEAD).subList(4, 8));
        // Bill 6's only row has amount 0, so its save is refused.
        assertEquals(List.of("tip: 请填写分录金额。", "operation save cancelled"), only("", "open sca_absorbadjust 6", "do save").subList(2, 4));
        assertEquals(List.of("100", "0", "50", "0"), SchemeRun.rows("sca_absorbadjust", "entryentity.amount"));
    }

    /** The effects of the steps that start with the prefix. */
    private static List<String> only(String prefix, String... steps) {
        // Runs the steps and keeps the effects starting with the prefix; an empty prefix keeps
        // all.
        return FormRun.steps(steps).stream().filter(e -> e.startsWith(prefix)).toList();
    }
}
