package kd.macc.sca.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Runner;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.common.enums.ExecuteTypeEnum;

/** Runs saved auto-exec schemes as the runner does and reads the rows they write. */
class ScaAutoExecShemeHelperTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
        Runner.load("{'bos_user': [{'id': 10, 'name': 'Ann'}], 'bos_org': [{'id': 100, 'name': 'Org'}],"
                + "'sca_autoexecoper': [{'id': 1, 'number': 'CLEAR_DATA'}, {'id': 2, 'number': 'SYSIMPORT'}],"
                + "'cad_colreport': [{'id': 1, 'coldate': 'now-4M', 'entryentity': [{'tip_tag': 'x'}]},"
                + " {'id': 2, 'coldate': 'now-1M', 'entryentity': [{'tip_tag': 'y'}]}],"
                + "'aca_calcreport': [{'id': 3, 'calcdate': 'now-4M', 'entryentity': [{'bigtext_tag': 'z'}]}],"
                + "'sca_schemelog': [{'id': 5, 'starttime': 'now-8d'}, {'id': 6, 'starttime': 'now-6d'}]}");
    }

    private static void scheme(String enable, long executor, String steps) {
        Runner.load("{'sca_autoexecsheme': [{'id': 1, 'enable': '" + enable + "', 'executor': " + executor
                + ", 'entryentity': [" + steps + "], 'orgentry': [{'org': 100, 'user': 10}]}]}");
    }

    private static DynamicObjectCollection newLogs() {
        return QueryServiceHelper.query("sca_schemelog", "id, executeresult, executor, appnum, executetime,"
                + " entryentity.businessname, entryentity.opername, entryentity.detail", new kd.bos.orm.query.QFilter("scheme", "=", 1L).toArray(), "entryentity.seq");
    }

    @Test
    void runsSchemeWritesLogAndDropsOldLogs() {
        scheme("1", 10L, "{'businesstype': 'colreport', 'autoexecoper': 1}");
        ScaAutoExecShemeHelper.executeSchemeById(ExecuteTypeEnum.values()[0], 1L, null, "sca");
        DynamicObjectCollection logs = newLogs();
        assertEquals(1, logs.size());
        DynamicObject log = logs.get(0);
        assertEquals("SUCCESS", log.getString("executeresult"));
        assertEquals(10L, log.getLong("executor"));
        assertEquals("sca", log.getString("appnum"));
        assertEquals("00:00:01", log.getString("executetime"));
        assertEquals("归集报告/清理数据/执行成功。", log.getString("entryentity.businessname") + "/"
                + log.getString("entryentity.opername") + "/" + log.getString("entryentity.detail"));
        assertEquals(List.of(6L), QueryServiceHelper.queryPrimaryKeys("sca_schemelog", new kd.bos.orm.query.QFilter("scheme", "=", 0L).toArray(), null, -1));
        assertEquals("", BusinessDataServiceHelper.loadSingle(1L, "cad_colreport").getDynamicObjectCollection("entryentity").get(0).getString("tip_tag"));
        assertEquals("y", BusinessDataServiceHelper.loadSingle(2L, "cad_colreport").getDynamicObjectCollection("entryentity").get(0).getString("tip_tag"));
    }

    @Test
    void clearsCalcReports() {
        scheme("1", 10L, "{'businesstype': 'calcreport', 'autoexecoper': 1}");
        ScaAutoExecShemeHelper.executeSchemeById(ExecuteTypeEnum.values()[0], 1L, "10", null);
        assertEquals("计算报告", newLogs().get(0).getString("entryentity.businessname"));
        assertEquals("", BusinessDataServiceHelper.loadSingle(3L, "aca_calcreport").getDynamicObjectCollection("entryentity").get(0).getString("bigtext_tag"));
    }

    @Test
    void disabledSchemeOrNoExecutorWritesNoLog() {
        scheme("0", 10L, "{'businesstype': 'colreport', 'autoexecoper': 1}");
        ScaAutoExecShemeHelper.executeSchemeById(ExecuteTypeEnum.values()[0], 1L, null, "sca");
        scheme("1", 0L, "{'businesstype': 'colreport', 'autoexecoper': 1}");
        ScaAutoExecShemeHelper.executeSchemeById(ExecuteTypeEnum.values()[0], 1L, null, "sca");
        assertTrue(newLogs().isEmpty());
    }

    @Test
    void chainStopsAtFailedStep() {
        Runner.load("{'sca_autoexecsheme': [{'id': 1, 'enable': '1', 'executor': 10, 'entryentity': [{'businesstype': 'cad_costobject', 'autoexecoper': 2},"
                + " {'businesstype': 'colreport', 'autoexecoper': 1}]}]}");
        ScaAutoExecShemeHelper.executeSchemeById(ExecuteTypeEnum.values()[0], 1L, null, "sca");
        DynamicObjectCollection logs = newLogs();
        assertEquals(1, logs.size());
        assertEquals("FAIL", logs.get(0).getString("executeresult"));
        assertEquals("自动执行方案未设置适用组织，方案执行失败。", logs.get(0).getString("entryentity.detail"));
        assertEquals("x", BusinessDataServiceHelper.loadSingle(1L, "cad_colreport").getDynamicObjectCollection("entryentity").get(0).getString("tip_tag"));
    }
}
