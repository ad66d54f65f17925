/*
 * Runs auto-exec schemes through SchemeRun and ScaAutoExecShemeHelper, and checks the
 * sca_schemelog row written and the effect of CLEAR_DATA on old reports' big-text fields. The seed
 * holds reports aged four months and one month and scheme logs aged eight days and six days, so
 * each check compares an older record with a newer one. Schemes that are disabled or have no
 * executor are run by id and must leave no log.
 */
package kd.macc.sca.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.SchemeRun;
import kd.macc.sca.common.enums.ExecuteTypeEnum;

/** Runs saved auto-exec schemes as the runner does and reads the rows they write. */
class ScaAutoExecShemeHelperTest {
    /**
     * Org 100 with user 10, who shows up as the log's executor.
     */
    private static final String ORG_ROW = "{'org': 100, 'user': 10}";

    @BeforeEach
    void clear() {
        SchemeRun.reset("{'bos_user': [{'id': 10, 'name': 'Ann'}], 'bos_org': [{'id': 100, 'name': 'Org'}],"
                + "'cad_colreport': [{'id': 1, 'coldate': 'now-4M', 'entryentity': [{'tip_tag': 'x'}]},"
                + " {'id': 2, 'coldate': 'now-1M', 'entryentity': [{'tip_tag': 'y'}]}],"
                + "'aca_calcreport': [{'id': 3, 'calcdate': 'now-4M', 'entryentity': [{'bigtext_tag': 'z'}]}],"
                + "'sca_schemelog': [{'id': 5, 'starttime': 'now-8d'}, {'id': 6, 'starttime': 'now-6d'}]}");
    }

    /**
     * Reads the given field from the first entry row of one record.
     */
    private static String entryText(long id, String entity, String field) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getDynamicObjectCollection("entryentity").get(0).getString(field);
    }

    @Test
    void runsSchemeWritesLogAndDropsOldLogs() {
        SchemeRun.run("colreport/CLEAR_DATA", ORG_ROW, "sca");
        DynamicObjectCollection logs = SchemeRun.log();
        assertEquals(1, logs.size());
        DynamicObject log = logs.get(0);
        assertEquals("SUCCESS", log.getString("executeresult"));
        assertEquals(10L, log.getLong("executor"));
        assertEquals("sca", log.getString("appnum"));
        assertEquals("00:00:01", log.getString("executetime"));
        assertEquals("归集报告/清理数据/执行成功。", log.getString("businessname") + "/" + log.getString("opername") + "/" + log.getString("detail"));
        // Of the seeded logs, which sit under scheme 0, only log 6, six days old, survives; log 5,
        // eight days old, is gone after the run.
        assertEquals(List.of(6L), QueryServiceHelper.queryPrimaryKeys("sca_schemelog", new QFilter("scheme", "=", 0L).toArray(), null, -1));
        // Clearing empties the big text of the four-month-old report and keeps the one-month-old
        // report's text.
        assertEquals("", entryText(1L, "cad_colreport", "tip_tag"));
        assertEquals("y", entryText(2L, "cad_colreport", "tip_tag"));
    }

    @Test
    void clearsCalcReports() {
        // No app number is passed, yet the calc report clean still empties the text of report 3,
        // which is four months old.
        SchemeRun.run("calcreport/CLEAR_DATA", ORG_ROW, null);
        assertEquals("计算报告", SchemeRun.log().get(0).getString("businessname"));
        assertEquals("", entryText(3L, "aca_calcreport", "bigtext_tag"));
    }

    @Test
    void disabledSchemeOrNoExecutorWritesNoLog() {
        SchemeRun.run("colreport/CLEAR_DATA", ORG_ROW, "sca");
        // Scheme 1 is disabled with enable '0', and scheme 2 has executor 0.
        SchemeRun.reset("{'sca_autoexecsheme': [{'id': 1, 'enable': '0', 'executor': 10}, {'id': 2, 'enable': '1', 'executor': 0}]}");
        ScaAutoExecShemeHelper.executeSchemeById(ExecuteTypeEnum.MANUAL, 1L, null, "sca");
        ScaAutoExecShemeHelper.executeSchemeById(ExecuteTypeEnum.MANUAL, 2L, null, "sca");
        // Neither call writes a log row.
        assertTrue(QueryServiceHelper.query("sca_schemelog", "id", null).isEmpty());
    }

    /** The old big-text cleaner called directly without its date argument. */
    @Test
    void clearDataWithoutArgumentClearsNothing() {
        // Given a null date, the cleaner returns false and the old report keeps its text x.
        assertFalse(ClearDataHelper.clearData("cad_colreport", null, "entryentity", "tip_tag"));
        assertEquals("x", entryText(1L, "cad_colreport", "tip_tag"));
    }
}
