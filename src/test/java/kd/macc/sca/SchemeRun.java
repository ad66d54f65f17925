package kd.macc.sca;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Runner;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.common.enums.ExecuteTypeEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

/** Test support: fresh data, a saved scheme 1 run as the runner runs it, and the log it wrote. */
public final class SchemeRun {

    private SchemeRun() {
    }

    /** Empties every table and loads the rows given (runner data format, quotes may be '). */
    public static void reset(String json) {
        DataStore.clear();
        Runner.load(json);
    }

    /**
     * Saves scheme 1 (enabled, executor 10) with the steps "entity/OPER, ..." and the org rows
     * given as JSON objects, then runs it for the app given.
     */
    public static void run(String steps, String orgRows, String appId) {
        StringBuilder entries = new StringBuilder();
        StringBuilder opers = new StringBuilder();
        int i = 0;
        for (String step : steps.split(",\\s*")) {
            String[] parts = step.split("/");
            i++;
            opers.append(i == 1 ? "" : ",").append("{'id': ").append(900 + i).append(", 'number': '").append(parts[1]).append("'}");
            entries.append(i == 1 ? "" : ",").append("{'businesstype': '").append(parts[0]).append("', 'autoexecoper': ").append(900 + i).append('}');
        }
        Runner.load("{'sca_autoexecoper': [" + opers + "], 'sca_autoexecsheme': [{'id': 1, 'enable': '1', 'executor': 10,"
                + " 'entryentity': [" + entries + "], 'orgentry': [" + orgRows + "]}]}");
        ScaAutoExecShemeHelper.executeSchemeById(ExecuteTypeEnum.MANUAL, 1L, null, appId);
    }

    /** The details of scheme 1's logs: executeresult, businessname, opername, detail, in order. */
    public static DynamicObjectCollection log() {
        return QueryServiceHelper.query("sca_schemelog", "executeresult, executor, appnum, executetime, entryentity.businessname businessname,"
                + " entryentity.opername opername, entryentity.detail detail", new QFilter("scheme", "=", 1L).toArray(), "entryentity.seq");
    }

    /** The sub-details of scheme 1's logs: org, costcenter, costaccount, successqty. */
    public static DynamicObjectCollection subDetails() {
        return QueryServiceHelper.query("sca_schemelog", "entryentity.subentryentity.org org, entryentity.subentryentity.costcenter costcenter,"
                + " entryentity.subentryentity.costaccount costaccount, entryentity.subentryentity.successqty successqty",
                new QFilter("scheme", "=", 1L).toArray(), "entryentity.seq");
    }
}
