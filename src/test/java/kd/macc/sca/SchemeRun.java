package kd.macc.sca;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Runner;
import kd.bos.message.Outbox;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.common.enums.ExecuteTypeEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

/** Test support: fresh data, a saved scheme 1 run as the runner runs it, the log it wrote, rows and messages. */
public final class SchemeRun {
    /** The org row of org 100, cost account 200 and user 10. */
    public static final String ROW = "{'org': 100, 'costaccount': 200, 'user': 10}";

    /** The import, allocation, BOM and route steps. */
    public static final String[] STEPS = {"cad_costobject/SYSIMPORT", "sca_resourceuse/SYSIMPORT", "cad_plannedoutputbill/SYSIMPORT",
        "cad_factnedoutputbill/SYSIMPORT", "sca_matusecollect/SYSIMPORT", "aca_matusecollect/SYSIMPORT", "sca_mfgfeebill/IMPORT",
        "aca_mfgfeebill/IMPORT", "cad_mfgfeebill/IMPORT", "sca_matalloc/IMPORT", "aca_matalloc/IMPORT", "sca_mfgfeealloc/ALLOC",
        "cad_mfgfeeallocco/ALLOC", "cad_costbom/COSTBOM", "cad_bomsetting/REFRESHBOM", "cad_router/ROUTER", "cad_routersetting/REFRESHROUTE"};

    /** User 10; org 100 with cost center 300 and cost account 200 (currency 1, current period 302). */
    private static final String STEP_BASE = "'bos_user': [{'id': 10}], 'bos_org': [{'id': 100, 'name': 'Org100'}],"
            + " 'bos_costcenter': [{'id': 300, 'accountorg': 100, 'orgduty': 4, 'enable': true}], 'bd_currency': [{'id': 1, 'amtprecision': 2}],"
            + " 'cal_bd_calpolicy': [{'id': 5, 'currency': 1}], 'bd_period': [{'id': 302}],"
            + " 'cal_bd_costaccount': [{'id': 200, 'number': 'CA01', 'name': 'Book', 'calorg': 100, 'calpolicy': 5, 'enable': true}],"
            + " 'cal_sysctrlentity': [{'org': 100, 'entry': [{'costaccount': 200, 'currentperiod': 302}]}]";

    private SchemeRun() {
    }

    /** Empties every table and loads the rows given (runner data format, quotes may be '). */
    public static void reset(String json) {
        DataStore.clear();
        Runner.load(json);
    }

    /** Fresh data for the STEPS: their base rows, the rows given and, when asked, user 10's permissions on every step's entity. */
    public static void resetSteps(String rows, boolean perms) {
        List<String> perm = new ArrayList<>();
        for (String step : perms ? STEPS : new String[0]) {
            for (String item : new String[] {"47156aff000000ac", "80513208000000ac", "4730fc9f000003ae"}) {
                perm.add("{'user': 10, 'app': '', 'entity': '" + step.split("/")[0] + "', 'permitem': '" + item + "'}");
            }
        }
        reset("{" + STEP_BASE + ", 'perm_userperm': [" + String.join(",", perm) + "]" + (rows.isEmpty() ? "" : ", " + rows) + "}");
        RequestContext.get().setCurrUserId(10L);
        Outbox.drain();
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

    /** The log details as "result businessname/opername/detail". */
    public static List<String> details() {
        return log().stream().map(r -> r.getString("executeresult") + " " + r.getString("businessname") + "/"
                + r.getString("opername") + "/" + r.getString("detail")).collect(Collectors.toList());
    }

    /** The sub-details of scheme 1's logs as "org,costcenter,costaccount,successqty". */
    public static List<String> subDetails() {
        return QueryServiceHelper.query("sca_schemelog", "entryentity.subentryentity.org org, entryentity.subentryentity.costcenter costcenter,"
                + " entryentity.subentryentity.costaccount costaccount, entryentity.subentryentity.successqty successqty",
                new QFilter("scheme", "=", 1L).toArray(), "entryentity.seq").stream().filter(r -> r.getLong("org") != 0L)
                .map(r -> r.getLong("org") + "," + r.getLong("costcenter") + "," + r.getLong("costaccount") + "," + r.getInt("successqty"))
                .collect(Collectors.toList());
    }

    /** The messages sent since the last call, as "[users]: text". */
    public static List<String> sent() {
        return Outbox.drain().stream().map(m -> m.replace("message to users ", "").replace("自动执行方案: ", "")).collect(Collectors.toList());
    }

    /** The entity's rows as the fields given joined by commas (decimals plain, dates as yyyy-MM-dd). */
    public static List<String> rows(String entity, String fields) {
        return QueryServiceHelper.query(entity, fields, null, "id").stream().map(row -> Arrays.stream(fields.split(",\\s*")).map(f -> {
            Object v = row.get(f);
            return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                    : v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(v) : String.valueOf(v);
        }).collect(Collectors.joining(","))).collect(Collectors.toList());
    }
}
