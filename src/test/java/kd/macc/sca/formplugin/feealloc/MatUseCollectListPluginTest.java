/*
 * Drives the material use collection lists of the sca and aca apps through the form runner. It
 * checks the visible buttons, columns, rows and filters, the cost center and production org
 * pickers, and the import, trace-up, report and collection config buttons. Each test starts from
 * the data loaded in reset. Steps run in order against one shared open view, so a later "filter"
 * or "click" acts on the list opened earlier in the same test. Some tests add rows or parameters
 * through Runner.load before the steps that read them.
 */
package kd.macc.sca.formplugin.feealloc;

import static kd.macc.sca.FormRun.has;
import static kd.macc.sca.FormRun.steps;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.macc.sca.SchemeRun;

/** The material use collection lists (MatUseCollectListPlugin) of sca and aca through the runner. */
class MatUseCollectListPluginTest {

    /**
     * User 10 may import in both apps, user 11 may only view, user 12 may import but only in
     * factory 200. Org 100 (cost centers 500, 501, an org-level cost object rule), org 101 (several
     * factories, factory 200, no cost centers), org 102 (cost center 520, no rule). Issues 11 and
     * 12 (im_materialreqoutbill 90); sca bills 1, 2 (org 101), 3 and 5 imported from 11 and 12;
     * aca bill 4.
     */
    @BeforeEach
    void reset() {
        // User 10's permission rows carry org 0 and a permission item, and the tests let that user
        // import in orgs 100, 101 and 102 alike. User 11's row has no item. User 12's row is for
        // 200, which the tests treat as a factory rather than an accounting org.
        SchemeRun.reset("{'bos_user': [{'id': 10}, {'id': 11}, {'id': 12}], 'bos_org': [{'id': 100, 'name': 'O1', 'orgfunctions': '10'},"
                + " {'id': 101, 'name': 'O2', 'orgfunctions': '10', 'enablemultifactory': true}, {'id': 102, 'name': 'O3', 'orgfunctions': '10'},"
                + " {'id': 200, 'name': 'F1', 'orgfunctions': '04'}],"
                + " 'perm_userperm': [{'user': 10, 'org': 0, 'app': '', 'entity': 'sca_matusecollect', 'permitem': '47156aff000000ac'},"
                + " {'user': 10, 'org': 0, 'app': '', 'entity': 'aca_matusecollect', 'permitem': '47156aff000000ac'},"
                + " {'user': 11, 'org': 100, 'app': '', 'entity': 'sca_matusecollect'},"
                + " {'user': 12, 'org': 200, 'app': '', 'entity': 'sca_matusecollect', 'permitem': '47156aff000000ac'}],"
                + " 'bos_costcenter': [{'id': 500, 'name': 'Shop1', 'accountorg': 100, 'orgduty': 4, 'enable': true},"
                + " {'id': 501, 'name': 'Shop2', 'accountorg': 100, 'orgduty': 4, 'enable': true},"
                + " {'id': 520, 'name': 'Shop3', 'accountorg': 102, 'orgduty': 4, 'enable': true}],"
                + " 'cad_centermanuorg': [{'org': 101, 'manuorg': 200, 'appnum': 'sca', 'billstatus': 'C', 'effectdate': 'now-1d', 'expdate': 'now+1d'}],"
                + " 'cad_costobjectrule': [{'accountorg': 100, 'costcenter': 0, 'status': 'C', 'caldimension': 1}],"
                + " 'cad_collconfig': [{'org': 100, 'caldimension': 1, 'entity': 'sca_matusecollect', 'appnum': 'sca', 'enable': true}],"
                + " 'bos_entityobject': [{'id': 90, 'number': 'im_materialreqoutbill'}],"
                + " 'im_materialreqoutbill': [{'id': 11, 'org': 100, 'costcenter': 500, 'qty': 3}, {'id': 12, 'org': 100, 'costcenter': 501, 'qty': 2}],"
                + " 'sca_matusecollect': [{'id': 1, 'org': 100, 'costcenter': 500, 'appnum': 'sca'}, {'id': 2, 'org': 101, 'manuorg': 200, 'appnum': 'sca'},"
                + " {'id': 3, 'org': 100, 'costcenter': 500, 'appnum': 'sca', 'sourcebillid': 11, 'srcbilltype': 90},"
                + " {'id': 5, 'org': 100, 'costcenter': 501, 'appnum': 'sca', 'sourcebillid': 12, 'srcbilltype': 90}],"
                + " 'aca_matusecollect': [{'id': 4, 'org': 100, 'appnum': 'aca'}]}");
        // Every test begins as user 10 in org 100; tests that need another user switch inside
        // their own steps.
        steps("user 10 100");
    }

    @Test
    void scaListBrowsesByOrgCostCenterAndProductionOrg() {
        // Expected outputs follow the steps in order. The sca list hides the aca import button and
        // shows rows of org 100 only. Org 101 enables several factories, so its filter adds
        // manuorg in [200, 0], with 200 taken from the cad_centermanuorg row of org 101. The
        // production org picker then offers just 200.
        has(steps("list sca_matusecollect", "filterf7 costcenter.id", "filter org.id [\"101\"]", "filterf7 manuorg.id", "filter org.id [\"100\"]",
                "filter costcenter.id [\"500\"]"), "visible false: sysimport_aca", "visible false: tblnew, importdata, importdetails",
                "columns billno, org.number, org.name, costcenter.number, costcenter.name, manuorg.number, qty, srcbilltype, srcauditdate",
                "list sca_matusecollect rows [1, 3, 5] filters [(org.id = 100), (appnum = sca)]",
                "filter F7 costcenter.id filters [(accountorg = 100 and (enable = 1))]",
                "list sca_matusecollect rows [2] filters [(org.id = 101), (manuorg in [200, 0]), (appnum = sca)]",
                "filter F7 manuorg.id filters [(id in [200])]",
                "list sca_matusecollect rows [1, 3] filters [(org.id = 100), (costcenter.id = 500), (costcenter = 500), (appnum = sca)]");
        // Two cost centers turn the equality into an in filter, and the extra costcenter = clause
        // seen with a single center is gone.
        has(steps("filter costcenter.id [\"500\", \"501\"]"), "list sca_matusecollect rows [1, 3, 5] filters [(org.id = 100), (costcenter.id in [500, 501]), (appnum = sca)]");
        // no accounting org to work in: the production org F7 offers nothing
        has(steps("user 12 100", "list sca_matusecollect", "filterf7 manuorg.id"), "filter F7 manuorg.id filters [(1 = 0)]");
    }

    @Test
    void costCenterPickerWithoutAnAccountingOrgOffersNothing() {
        // User 12's permission is only on factory 200, so there is no accounting org and the
        // picker gets the always-false filter 1 = 0.
        has(steps("user 12 100", "list sca_matusecollect", "filterf7 costcenter.id"), "filter F7 costcenter.id filters [(1 = 0)]");
    }

    @Test
    void acaListWithDirectAllocationHidesTheMaintenanceButtons() {
        // The directMatAlloc parameter must be loaded before the list opens, since the layout is
        // chosen on opening.
        Runner.load("{'cad_bgparam': [{'key': 'directMatAlloc', 'value': 'true'}]}");
        // With that parameter the aca list hides the export buttons and the tool bar items in two
        // batches. Its columns lack srcauditdate, which the sca list shows.
        has(steps("list aca_matusecollect"), "visible false: tblnew, importdata, importdetails, exportdata, exportdata_expt",
                "visible false: tblnew, sysimport_aca, tbldel, tblsubmit, tblcheck, colreport, tbl_traceup, baritemap, tblrefresh",
                "columns billno, org.number, org.name, costcenter.number, costcenter.name, manuorg.number, qty, srcbilltype",
                "list aca_matusecollect rows [4] filters [(org.id = 100), (appnum = aca)]");
    }

    @Test
    void importFromTheInternalSystemsAsksToShowTheReport() {
        // With cost center 500 picked, one issue is expected to be imported. The runner shows
        // progress and then asks whether to open the collection report.
        has(steps("list sca_matusecollect", "filter costcenter.id [\"500\"]", "click sysimport"), "progress 导入数据",
                "confirm (OKCancel, showReport): 导入材料耗用1条，是否查看归集报告？");
        // The imported row carries org 100, cost center 500 and quantity 3 from issue 11, and
        // points back to it by source id and source bill type.
        assertTrue(SchemeRun.rows("sca_matusecollect", "org, costcenter, qty, appnum, sourcebillid, srcbilltype").contains("100,500,3,sca,11,im_materialreqoutbill"));
        List<String> report = SchemeRun.rows("cad_colreport", "id, org, appnum, colobj, entryentity.tip_tag");
        assertEquals(1, report.size());
        // The report id is generated, so it is read from the first column and reused in the
        // expected row and in the show form call.
        String reportId = report.get(0).split(",")[0];
        assertEquals(reportId + ",100,sca,MATUSE,导入材料耗用1条。", report.get(0));
        // Answering Yes opens that report by its id in a new tab.
        assertEquals(List.of("show form: bill cad_colreport \"材料耗用归集报告\" ADDNEW MainNewTabPage {id=" + reportId + "}"), steps("answer Yes"));
        // A second import after closing reports 0 rows as a plain success message, with no
        // confirm.
        has(steps("close", "click sysimport"), "success: 导入材料耗用0条。");
    }

    @Test
    void importIsRefusedWithoutPermissionOrgMappingRuleOrScheme() {
        // User 11 may only view, so the import stops at the add permission check.
        has(steps("user 11 100", "list sca_matusecollect", "click sysimport"), "error: 无“材料耗用归集”的“新增”权限，请联系管理员。");
        // User 12 has no accounting org and gets the empty accounting org tip.
        has(steps("user 12 100", "list sca_matusecollect", "click sysimport"), "tip: 无法进行操作，核算组织为空。");
        // Org 101 is refused with the missing cost center to production org mapping error.
        has(steps("user 10 100", "list sca_matusecollect", "filter org.id [\"101\"]", "click sysimport"), "error: 当前核算组织下未维护成本中心与生产组织对应关系。");
        // This step reuses the list from the previous line. Org 102 has cost center 520 but no
        // cost object rule.
        has(steps("filter org.id [\"102\"]", "click sysimport"), "tip: 没有可用的成本核算对象规则。");
        // The collConfigScheme parameter turns on the scheme check. The new rule gives cost center
        // 501 dimension 2, while the only cad_collconfig row of org 100 is for dimension 1.
        Runner.load("{'cad_bgparam': [{'key': 'collConfigScheme', 'value': 'true'}],"
                + " 'cad_costobjectrule': [{'accountorg': 100, 'costcenter': 501, 'status': 'C', 'caldimension': 2}]}");
        // So importing for cost center 501 finds no collection scheme.
        has(steps("filter org.id [\"100\"]", "filter costcenter.id [\"501\"]", "click sysimport"), "tip: 没有可用的材料耗用归集方案。");
        // None of the refused imports added a row; the table still holds the four rows from reset.
        assertEquals(4, SchemeRun.rows("sca_matusecollect", "id").size());
    }

    @Test
    void importChecksTheSchemeOnlyForTheCostCentersTheUserMayImport() {
        // Shop4 is disabled, so the data rule leaves it out; only Shop2 (no scheme for its dimension) is imported.
        Runner.load("{'cad_bgparam': [{'key': 'collConfigScheme', 'value': 'true'}],"
                + " 'bos_costcenter': [{'id': 502, 'name': 'Shop4', 'accountorg': 100, 'orgduty': 4, 'enable': false}],"
                + " 'cad_costobjectrule': [{'accountorg': 100, 'costcenter': 501, 'status': 'C', 'caldimension': 2}]}");
        // Of the two picked centers only 501 is checked, and it has no scheme for dimension 2.
        has(steps("list sca_matusecollect", "filter costcenter.id [\"501\", \"502\"]", "click sysimport"), "tip: 没有可用的材料耗用归集方案。");
        // The refusal comes before any collection report is written.
        assertEquals(0, SchemeRun.rows("cad_colreport", "id").size());
    }

    @Test
    void traceUpOpensTheSourceBillsOfTheImportedOnes() {
        // Bill 1 has no source, so only the sources of bills 3 and 5 (issues 11 and 12) open, as a
        // list filtered to their ids.
        has(steps("list sca_matusecollect", "select 1,3,5", "click tbl_traceup"),
                "show form: list of im_materialreqoutbill null ADDNEW MainNewTabPage {} filters [] pks [11, 12]",
                "list im_materialreqoutbill rows [11, 12] filters [(id in [11, 12])]");
        // With only bill 1 selected there is nothing to trace, so a tip is shown instead of a
        // form.
        has(steps("close", "select 1", "click tbl_traceup"), "tip: 该单据不是从内部系统导入，不能上查。");
    }

    @Test
    void colReportOpensTheReportsOfTheOrg() {
        // The report list opens as a modal picker and receives app, org and collection object as
        // custom parameters.
        has(steps("list sca_matusecollect", "click colreport"),
                "show form: list of cad_colreport bos_listf7 \"材料耗用归集报告\" ADDNEW Modal {appnum=sca, org=100, colobj=MATUSE} filters []");
    }

    @Test
    void searchConfigShowsTheCollectionConfigsOfTheSelectedBills() {
        steps("list sca_matusecollect");
        // With no rows selected the button produces no output at all.
        assertEquals(List.of(), steps("click searchconfig"));
        // After bill 1 is selected, the config list is filtered to the orgs of the selected bills
        // and to this list's entity.
        has(steps("select 1", "click searchconfig"),
                "show form: list of cad_collconfig null ADDNEW MainNewTabPage {} filters [(org in [100] and (entity = sca_matusecollect))]");
    }
}
