/*
 * Runs the close-account worklist form through FormRun against data seeded per test, with user 10
 * on org 100 logged in first. Each scenario opens the form, may select rows and click a button,
 * then reads grid columns back and checks the persisted sca_closeaccounttable rows through
 * SchemeRun.rows. Here the worklist holds one row for each of the two factories delegated to org
 * 100 under book 300, so removing the delegations or switching user changes what it lists.
 */
package kd.macc.sca.formplugin.closeaccount;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.sca.FormRun;
import kd.macc.sca.SchemeRun;

/** Close account (sca_closeaccount): the worklist, closing and undoing the close of its rows. */
class CostCloseAccountPluginTest {

    /**
     * Grid columns read back after opening; result and log start empty and are filled by the close
     * and undo buttons.
     */
    private static final String ROWS = "data entryentity calorg.number,manuorg.number,costaccount.number,currentperiod.name,closeperiod.name,result,log";

    /**
     * User 10 may close org 100 (multi-factory, book 300 at period 602) with factories 200 (closed
     * at 601) and 201; user 11 may close nothing, user 12 may see but not close or undo.
     */
    @BeforeEach
    void reset() {
        // Factory 200 already has a close row at period 601 and 201 has none, which is why the
        // worklist shows P1 and null as close periods.
        SchemeRun.reset("{'bos_org': [{'id': 100, 'number': 'ORG1', 'name': 'Org', 'orgfunctions': '10'},"
                + " {'id': 200, 'number': 'FAC1', 'name': 'Fac1', 'orgfunctions': '04'}, {'id': 201, 'number': 'FAC2', 'name': 'Fac2', 'orgfunctions': '04'}],"
                + " 'bos_org_delegate': [{'org': 100, 'orgview': '10', 'delegateorg': 200, 'delegateview': '04'}, {'org': 100, 'orgview': '10', 'delegateorg': 201, 'delegateview': '04'}],"
                + " 'perm_userperm': [{'user': 10, 'org': 100, 'app': '', 'entity': 'sca_closeaccount', 'permitem': '47150e89000000ac'},"
                + " {'user': 12, 'org': 100, 'app': '', 'entity': 'sca_closeaccount', 'permitem': '47150e89000000ac'},"
                + " {'user': 10, 'org': 0, 'entity': 'sca_closeaccount', 'permitem': '/O6GR+6VXPQ2'}, {'user': 10, 'org': 0, 'entity': 'sca_closeaccount', 'permitem': '/O6GVID5/Q7Z'},"
                + " {'user': 12, 'org': 101, 'entity': 'sca_closeaccount', 'permitem': '/O6GR+6VXPQ2'}],"
                + " 'bos_appparam': [{'app': '/KIUHEXROK3D', 'org': 100, 'key': 'multifactoryaccount', 'value': 'true'}],"
                + " 'bd_period': [{'id': 601, 'name': 'P1'}, {'id': 602, 'name': 'P2'}],"
                + " 'cal_bd_costaccount': [{'id': 300, 'number': 'BOOK-1', 'name': 'Book', 'calorg': 100, 'enable': true}],"
                + " 'sca_startstdcost': [{'org': 100, 'appnum': 'sca', 'entryentity': [{'costaccount': 300, 'isenabled': true, 'isinit': true}]}],"
                + " 'cal_sysctrlentity': [{'org': 100, 'entry': [{'costaccount': 300, 'currentperiod': 602}]}],"
                + " 'sca_closeaccounttable': [{'calorg': 100, 'manuorg': 200, 'costaccount': 300, 'closeperiod': 601}]}");
        // Every test starts as user 10 on org 100 unless it switches user.
        FormRun.steps("user 10 100");
    }

    @Test
    void loadAndRefreshTheWorklist() {
        assertEquals(List.of("entryentity 0: calorg.number=ORG1, manuorg.number=FAC1, costaccount.number=BOOK-1, currentperiod.name=P2, closeperiod.name=P1, result=, log=",
                "entryentity 1: calorg.number=ORG1, manuorg.number=FAC2, costaccount.number=BOOK-1, currentperiod.name=P2, closeperiod.name=null, result=, log="),
                FormRun.steps("open sca_closeaccount", ROWS));
        // Adds a close row for factory 201 at 602 behind the open form; the refresh button then
        // rereads it into grid row 1.
        Runner.load("{'sca_closeaccounttable': [{'calorg': 100, 'manuorg': 201, 'costaccount': 300, 'closeperiod': 602}]}");
        assertEquals(List.of("entryentity 0: manuorg.number=FAC1, closeperiod.name=P1", "entryentity 1: manuorg.number=FAC2, closeperiod.name=P2"),
                FormRun.steps("click btn_refresh", "data entryentity manuorg.number,closeperiod.name"));
    }

    @Test
    void closeTheSelectedRows() {
        // Closing factory 201 records period 602, the book's current period, and marks result A
        // with no log; subList(1, 2) keeps only grid row 1.
        assertEquals(List.of("entryentity 1: manuorg.number=FAC2, closeperiod.name=P2, result=A, log=null"),
                FormRun.steps("open sca_closeaccount", "select 1 entryentity", "click btn_closeaccount", "data entryentity manuorg.number,closeperiod.name,result,log").subList(1, 2));
        // The table now holds a row for 201 at 602 beside 200's seeded row.
        assertEquals(List.of("200,601", "201,602"), SchemeRun.rows("sca_closeaccounttable", "manuorg, closeperiod"));
    }

    @Test
    void undoTheClose() {
        // Undoing factory 200's close clears its close period and marks result C.
        assertEquals(List.of("entryentity 0: manuorg.number=FAC1, closeperiod.name=null, result=C, log=null"),
                FormRun.steps("open sca_closeaccount", "select 0 entryentity", "click btn_uncloseaccount", "data entryentity manuorg.number,closeperiod.name,result,log").subList(0, 1));
        // The undone row is kept with close period 0 instead of being removed.
        assertEquals(List.of("200,0"), SchemeRun.rows("sca_closeaccounttable", "manuorg, closeperiod"));
    }

    /** Undoing an open row and closing a row closed at its period show the facade's failures. */
    @Test
    void facadeFailures() {
        // Undoing 201, which is open, gives D with a log naming org, factory and book joined by +;
        // the first close of 201 succeeds, and the second, at the same period, gives B.
        assertEquals(List.of("entryentity 0: result=, log=", "entryentity 1: result=D, log=Org+Fac2+Book未关账，不需要反关账。",
                "entryentity 0: result=, log=", "entryentity 1: result=B, log=Org+Fac2+Book已关账。"),
                FormRun.steps("open sca_closeaccount", "select 1 entryentity", "click btn_uncloseaccount", "data entryentity result,log",
                        "click btn_closeaccount", "click btn_closeaccount", "data entryentity result,log"));
        assertEquals(List.of("200,601", "201,602"), SchemeRun.rows("sca_closeaccounttable", "manuorg, closeperiod"));
    }

    /** An org none of whose factories is left: the worklist opens with no row. */
    @Test
    void noFactoryLeft() {
        // Deleting every delegation of org 100 leaves it with no factory.
        DeleteServiceHelper.delete("bos_org_delegate", new QFilter("org", "=", 100L).toArray());
        assertEquals(List.of(), FormRun.steps("open sca_closeaccount", ROWS));
    }

    /** No selection, no permission to close, no org to close: nothing is closed. */
    @Test
    void refusals() {
        // Both buttons need a selected row; without one each click only shows a tip.
        assertEquals(List.of("tip: 没有选中行", "tip: 没有选中行"), FormRun.steps("open sca_closeaccount", "click btn_closeaccount", "click btn_uncloseaccount"));
        // User 12 may see org 100 but not close it, so row 1 stays open with an empty result.
        assertEquals(List.of("entryentity 1: manuorg.number=FAC2, closeperiod.name=null, result=, log="),
                FormRun.steps("user 12 100", "open sca_closeaccount", "select 1 entryentity", "click btn_closeaccount", "data entryentity manuorg.number,closeperiod.name,result,log").subList(1, 2));
        // With no org that user 11 may close, the form shows the not-multi-factory message and
        // closes itself.
        assertEquals(List.of("message: 核算组织未启用多工厂核算，不需要处理成本关账。", "closed sca_closeaccount"), FormRun.steps("user 11 100", "open sca_closeaccount"));
        // None of the refused attempts wrote a row.
        assertEquals(List.of("200,601"), SchemeRun.rows("sca_closeaccounttable", "manuorg, closeperiod"));
    }
}
