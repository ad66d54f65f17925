/*
 * Replays screen scripts through FormRun on the data of examples/lists.json. It checks the events
 * they cause (tips, shown forms, filter items and defaults, list rows) and the stored rows
 * afterwards. Each script starts from an empty DataStore, loads the file and logs in, so tests see
 * only their own changes. Where a guarded check fails, the operation it guards is reported as
 * cancelled.
 */
package kd.macc.sca.formplugin;

import static kd.macc.sca.FormRun.has;
import static kd.macc.sca.SchemeRun.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.host.Runner;
import kd.bos.orm.DataStore;
import kd.macc.sca.FormRun;
import kd.macc.sca.formplugin.autoexec.ScaAutologListPlugin;

/**
 * The list screens (and the absorbed cost bill) opened from the runner on the data of
 * examples/lists.json (user 10, login org 100): each job once, and one mistake its checks catch.
 */
class ListScreensTest {

    /** Fresh data, then the steps; what they caused. */
    private static List<String> run(String... steps) {
        // Clears the store first, so rows written by an earlier script are not seen.
        DataStore.clear();
        // Every script is prefixed with loading the data file and logging in as user 10 in org
        // 100.
        List<String> all = new ArrayList<>(List.of("load examples/lists.json", "user 10 100"));
        all.addAll(List.of(steps));
        return FormRun.steps(all.toArray(new String[0]));
    }

    @Test
    void autoSettlementLogsRelaunchAndCancel() {
        // The tips match the selections in turn: rows 3 and 4 together are refused for their
        // status, while row 3 alone succeeds. With an empty book filter, rows 1 and 2 together are
        // refused for the missing book, while row 1 alone is relaunched.
        List<String> caused = run("list sca_autocalclog", "select 3,4", "do recancel", "select 3", "do recancel",
                "filter costaccount.id [\"\"]", "select 1,2", "do logrelaunch", "select 1", "do logrelaunch");
        has(caused, "tip: 请选择日志状态为未执行或执行失败的行。", "success: 执行成功。", "tip: 存在成本账薄为空的数据，请重新选择。",
                "success: 重新发起成功，请刷新后查询执行状态。");
        // L1 was reset (3 tries to 0) and then settled by the engine once; L2 (no book) is untouched.
        assertEquals(List.of("1,03,1,10", "2,04,0,0", "3,05,0,10", "4,03,0,0"), rows("sca_autocalclog", "id,status,trytimes,operator").subList(0, 4));
    }

    @Test
    void autoSettlementLogFiltersAndReports() {
        // Besides the filter items, this covers report links for one row and for three rows,
        // opening the exec log of row 3, and how org 101 narrows the books to BOOK-3 and the list
        // to row 6.
        List<String> caused = run("list sca_autocalclog", "select 3", "do linkreport", "select 4,5,3", "do linkreport", "close",
                "link execlog 3", "close", "filter org.id [\"101\"]", "filterf7 period.id");
        has(caused, "filter org.id items [100=Org one, 101=Org two, 102=Org three] default [100]",
                "filter costaccount.id items [300=BOOK-1, 301=BOOK-2] default [300]",
                "filter period.id items [602=2024 February, 601=2024 January] default [602]",
                "filter manuorg.id items [200=Factory one, 201=Factory two] default []",
                "list sca_autocalclog rows [1, 3, 4, 5] ", "row 1 (3) no links: orderno, status",
                "tip: 请选择需要联查的数据。", "show form: list of sca_calcreport", "show form: bill sca_calcreport VIEW MainNewTabPage {} pk 900",
                "filter costaccount.id items [310=BOOK-3] default [310]", "list sca_autocalclog rows [6] ",
                "filter F7 period.id filters [(id >= 602 and (periodtype = 500))]");
        // This calc report list event is checked by its start and end only.
        assertTrue(caused.stream().anyMatch(e -> e.startsWith("show form: list of sca_calcreport") && e.endsWith("no filter panel filters [] pks [900]")));
    }

    @Test
    void autoSettlementLogSearchWithoutACurrentFilter() {
        run("list sca_autocalclog");
        // Builds the search arguments by hand, with one custom filter on org.id, and hands them
        // straight to the list plugin.
        List<Map<String, List<Object>>> custom = new ArrayList<>(List.of(new HashMap<>(Map.of("FieldName", List.of("org.id"), "Value", List.of("101")))));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(null, new SearchClickEvent(new HashMap<>(Map.of("customfilter", custom))));
        FormRun.view().getPlugins().stream().filter(p -> p instanceof ScaAutologListPlugin).forEach(p -> ((ScaAutologListPlugin) p).filterContainerSearchClick(args));
        // The chosen org values are cached under the key org as JSON array text.
        assertEquals("[\"101\"]", FormRun.view().getPageCache().get("org"));
    }

    @Test
    void autoFinishCalcLogRecalculateChecks() {
        // In turn, the clicks meet these checks: nothing selected, a row whose log type is not
        // failed, a period no longer current, then a settled object with no change record.
        List<String> caused = run("list sca_autofinish_calclog", "click bar_recalculate", "select 3,2", "click bar_recalculate",
                "select 1", "click bar_recalculate", "select 2", "click bar_recalculate", "filter org.id [\"101\"]");
        has(caused, "filter costaccount.name items [300=BOOK-1, 301=BOOK-2]", "tip: 请选择要重新执行的日志记录。",
                "tip: 选择的日志行中存在日志类型非“失败”的数据。", "tip: 计算对应的成本核算对象“CO-001”对应的期间已不是当前期间。",
                "tip: 计算对应的成本核算对象“CO-001”已结算且没有变更记录。", "filter costaccount.name items [310=BOOK-3]");
    }

    @Test
    void autoFinishCalcLogRecalculateIsCancelledByAFailedCheck() {
        // Row 1 fails a check, so the recalculate operation itself is cancelled.
        has(run("list sca_autofinish_calclog", "select 1", "click bar_recalculate"), "operation recalculate cancelled");
    }

    @Test
    void resourceAbsorbFieldsBySourceType() {
        // Each of bills 1 and 2 hides its own set of fields when opened.
        assertEquals(List.of("visible false: outputbillno, businessdate", "visible false: bizdate, resource, resuorcename, resourceusebillno,"
                + " resourceuserow, opra, basedatapropfield5, description, route, processseq, operationno"),
                run("open sca_resourceabsorb 1", "open sca_resourceabsorb 2"));
    }

    @Test
    void materialReductionEnableRefusesAConflict() {
        has(run("list sca_matreductset", "select 3", "click tblenable", "select 2", "click tblenable"),
                "operation enable: success true [3]", "tip: 启用失败，该成本账簿已存在可用状态的配置。");
        assertEquals(List.of("1", "0", "1"), rows("sca_matreductset", "enable"));
    }

    @Test
    void overheadAllocationListNeedsAnOrgForNew() {
        // After switching to user 11 in org 100, the list filters by org 100 and app sca, and the
        // new action asks for an org first and is cancelled.
        has(run("list sca_overheadallotcost", "user 11 100", "list sca_overheadallotcost", "do new"),
                "filter costcenter.id items [500=Shop one] default []", "columns billno, org.number, costcenter",
                "list sca_overheadallotcost rows [2, 1] filters [(org.id = 100), (appnum = sca)]", "tip: 请先选择核算组织。", "operation new cancelled");
    }

    @Test
    void costDiffCollectListFiltersByCalOrg() {
        // Choosing cal org 102 leaves no cost account, with default 0, and the period F7 then gets
        // the always-false filter 1 = 0.
        has(run("list sca_costdiffcollect", "filter calorg.id [\"102\"]", "filterf7 period.id"),
                "filter manuorg.id items [200=Factory one, 201=Factory two] default [200]", "list sca_costdiffcollect rows [1] ",
                "filter costaccount.id items [] default [0]", "filter F7 period.id filters [(1 = 0)]");
    }

    @Test
    void stdCostDiffBillListShowsOnlyTheSourceKindsAndTypes() {
        has(run("list sca_stdcostdiffbill"), "list sca_stdcostdiffbill rows [1, 2] ");
    }

    @Test
    void materialAllocationStandardsByValidityAndForceDelete() {
        // Billstatus 1 lists standards 1 and 2, and billstatus 0 lists standard 3. Force delete
        // needs a selection and asks for confirmation because validity may become discontinuous;
        // after Yes, billno B and D remain.
        has(run("list sca_matallocstd", "filter billstatus [\"1\"]", "filter billstatus [\"0\"]", "filter billstatus [\"\"]",
                "click forcedelete", "select 1,3", "click forcedelete", "answer Yes"),
                "list sca_matallocstd rows [1, 2] ", "list sca_matallocstd rows [3] ", "tip: 请选中一行进行操作。",
                "confirm (OKCancel, forcedelete): 此次删除可能会导致有效期间不连续，是否继续？", "list sca_matallocstd rows [2] ");
        assertEquals(List.of("B", "D"), rows("sca_matallocstd", "billno"));
    }

    @Test
    void materialAllocationStandardNotYetInEffectIsNotValid() {
        // Runs only the load and login, so the standard added next joins the base data.
        run();
        Runner.load("{'sca_matallocstd': [{'id': 5, 'billno': 'E', 'org': 100, 'appnum': 'sca', 'effectdate': 'now+1d'}]}");
        // Standard 5 starts tomorrow, so the valid filter still lists only 1 and 2.
        has(FormRun.steps("list sca_matallocstd", "filter billstatus [\"1\"]"), "list sca_matallocstd rows [1, 2] ");
    }
}
