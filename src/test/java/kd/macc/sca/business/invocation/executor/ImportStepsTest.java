package kd.macc.sca.business.invocation.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.Outbox;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.SchemeRun;

/** Runs the import steps of saved auto-exec schemes and reads the log, the rows imported and the messages sent. */
class ImportStepsTest {
    static final String ROW = "{'org': 100, 'costaccount': 200, 'user': 10}";
    private static final String BASE = "'bos_user': [{'id': 10}], 'bos_org': [{'id': 100, 'name': 'Org100'}],"
            + " 'bos_costcenter': [{'id': 300, 'accountorg': 100, 'orgduty': 4}], 'bd_currency': [{'id': 1, 'amtprecision': 2}],"
            + " 'cal_bd_calpolicy': [{'id': 5, 'currency': 1}], 'bd_period': [{'id': 302}],"
            + " 'cal_bd_costaccount': [{'id': 200, 'number': 'CA01', 'name': 'Book', 'calorg': 100, 'calpolicy': 5, 'enable': true}],"
            + " 'cal_sysctrlentity': [{'org': 100, 'entry': [{'costaccount': 200, 'currentperiod': 302}]}]";
    private static final String[] STEPS = {"cad_costobject/SYSIMPORT", "sca_resourceuse/SYSIMPORT", "cad_plannedoutputbill/SYSIMPORT",
        "cad_factnedoutputbill/SYSIMPORT", "sca_matusecollect/SYSIMPORT", "aca_matusecollect/SYSIMPORT", "sca_mfgfeebill/IMPORT",
        "aca_mfgfeebill/IMPORT", "cad_mfgfeebill/IMPORT", "sca_matalloc/IMPORT", "aca_matalloc/IMPORT", "sca_mfgfeealloc/ALLOC",
        "cad_mfgfeeallocco/ALLOC", "cad_costbom/COSTBOM", "cad_bomsetting/REFRESHBOM", "cad_router/ROUTER", "cad_routersetting/REFRESHROUTE"};

    /** Fresh data: the base rows, the rows given and, when asked, user 10's permissions on every step's entity. */
    static void reset(String rows, boolean perms) {
        List<String> perm = new ArrayList<>();
        for (String step : perms ? STEPS : new String[0]) {
            for (String item : new String[] {"47156aff000000ac", "80513208000000ac", "4730fc9f000003ae"}) {
                perm.add("{'user': 10, 'app': '', 'entity': '" + step.split("/")[0] + "', 'permitem': '" + item + "'}");
            }
        }
        SchemeRun.reset("{" + BASE + ", 'perm_userperm': [" + String.join(",", perm) + "]" + (rows.isEmpty() ? "" : ", " + rows) + "}");
        RequestContext.get().setCurrUserId(10L);
        Outbox.drain();
    }

    /** The log details as "result businessname/opername/detail". */
    static List<String> log() {
        return SchemeRun.log().stream().map(r -> r.getString("executeresult") + " " + r.getString("businessname") + "/"
                + r.getString("opername") + "/" + r.getString("detail")).collect(Collectors.toList());
    }

    /** The sub-details as "org,costcenter,costaccount,qty". */
    static List<String> subs() {
        return SchemeRun.subDetails().stream().filter(r -> r.getLong("org") != 0L).map(r -> r.getLong("org") + "," + r.getLong("costcenter")
                + "," + r.getLong("costaccount") + "," + r.getInt("successqty")).collect(Collectors.toList());
    }

    /** The entity's rows as the fields given, joined by commas. */
    static List<String> rows(String entity, String fields) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, null, "id")) {
            List<String> values = new ArrayList<>();
            for (String field : fields.split(",\\s*")) {
                Object value = row.get(field);
                values.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value));
            }
            rows.add(String.join(",", values));
        }
        return rows;
    }

    /** The messages sent since the last call, as "[users]: text". */
    static List<String> sent() {
        return Outbox.drain().stream().map(m -> m.replace("message to users ", "").replace("自动执行方案: ", "")).collect(Collectors.toList());
    }

    @BeforeEach
    void clear() {
        reset("", true);
    }

    @Test
    void importsCostObjectsOfOrgCostCenters() {
        reset("'mfg_order': [{'id': 1, 'org': 100, 'costcenter': 300, 'material': 70}, {'id': 2, 'org': 101, 'costcenter': 301}]", true);
        SchemeRun.run("cad_costobject/SYSIMPORT", ROW, "sca");
        assertEquals(List.of("SUCCESS 成本核算对象/从内部系统导入/成功导入1条数据。"), log());
        assertEquals(List.of("100,0,0,1"), subs());
        assertEquals(List.of("100,300,70,1"), rows("cad_costobject", "org, costcenter, material, srcbillid"));
        assertEquals(List.of("[10]: 成本核算对象归集执行成功，导入数据1条。"), sent());
    }

    @Test
    void importsCostObjectsOfMultiFactoryOrgThroughItsProductionOrgs() {
        reset("'bos_org': [{'id': 100, 'enablemultifactory': true}], 'mfg_order': [{'id': 1, 'org': 600, 'costcenter': 300},"
                + " {'id': 2, 'org': 100, 'costcenter': 300}], 'cad_centermanuorg': [{'org': 100, 'manuorg': 600, 'billstatus': 'C',"
                + " 'effectdate': 'now-1d', 'expdate': 'now+1d', 'appnum': 'sca', 'entryentity': [{'costcenter': 300}]}]", true);
        SchemeRun.run("cad_costobject/SYSIMPORT", ROW, "sca");
        assertEquals(List.of("100,300,1"), rows("cad_costobject", "org, costcenter, srcbillid"));
    }

    @Test
    void importsResourceUse() {
        reset("'mfg_resourcereport': [{'id': 1, 'org': 100, 'costcenter': 300, 'resource': 7, 'qty': 8}]", true);
        SchemeRun.run("sca_resourceuse/SYSIMPORT", ROW, "sca");
        assertEquals(List.of("SUCCESS 资源耗用量归集/从内部系统导入/成功导入1条数据。"), log());
        assertEquals(List.of("100,0,0,1"), subs());
        assertEquals(List.of("100,300,7,8,1"), rows("sca_resourceuse", "org, costcenter, resource, qty, srcbillid"));
        assertEquals(List.of("[10]: 资源耗用量归集执行成功，导入数据1条。"), sent());
    }

    @Test
    void importsPlannedOutput() {
        reset("'mfg_order': [{'id': 1, 'org': 100, 'costcenter': 300, 'material': 70, 'qty': 5}]", true);
        SchemeRun.run("cad_plannedoutputbill/SYSIMPORT", ROW, "sca");
        assertEquals(List.of("SUCCESS 计划产量归集/从内部系统导入/成功导入1条数据。"), log());
        assertEquals(List.of("100,0,0,1"), subs());
        assertEquals(List.of("100,300,70,5,1"), rows("cad_plannedoutputbill", "org, costcenter, material, qty, srcbillid"));
        assertEquals(List.of("[10]: 计划产量归集执行成功，导入数据1条。"), sent());
    }

    @Test
    void importsCompletedOutput() {
        reset("'mfg_completion': [{'id': 1, 'org': 100, 'costcenter': 300, 'material': 70, 'qty': 6}]", true);
        SchemeRun.run("cad_factnedoutputbill/SYSIMPORT", ROW, "sca");
        assertEquals(List.of("SUCCESS 完工产量归集/从内部系统导入/成功导入1条数据。"), log());
        assertEquals(List.of("100,0,0,1"), subs());
        assertEquals(List.of("100,300,70,6,1"), rows("cad_factnedoutputbill", "org, costcenter, material, qty, srcbillid"));
        assertEquals(List.of("[10]: 完工产量归集执行成功，导入数据1条。"), sent());
    }

    @Test
    void importsMaterialUseIntoTheCollectionOfEachApp() {
        reset("'im_materialreqoutbill': [{'id': 1, 'org': 100, 'costcenter': 300, 'material': 70, 'qty': 3}]", true);
        SchemeRun.run("sca_matusecollect/SYSIMPORT, aca_matusecollect/SYSIMPORT", ROW, "sca");
        assertEquals(List.of("SUCCESS 材料耗用归集/从内部系统导入/成功导入1条数据。", "SUCCESS 材料耗用归集/从内部系统导入/成功导入1条数据。"), log());
        assertEquals(List.of("100,300,70,3,1"), rows("sca_matusecollect", "org, costcenter, material, qty, srcbillid"));
        assertEquals(List.of("100,300,70,3,1"), rows("aca_matusecollect", "org, costcenter, material, qty, srcbillid"));
        assertEquals(List.of("[10]: 材料耗用归集执行成功，导入数据1条。", "[10]: 材料耗用归集执行成功，导入数据1条。"), sent());
    }

    @Test
    void importsMfgFeeBillsOfCurrentPeriodForEca() {
        reset("'gl_balance': [{'id': 1, 'org': 100, 'costcenter': 300, 'period': 302, 'amount': 50}, {'id': 2, 'org': 100, 'costcenter': 300, 'period': 301}]", true);
        SchemeRun.run("sca_mfgfeebill/IMPORT, aca_mfgfeebill/IMPORT, cad_mfgfeebill/IMPORT", ROW, "eca");
        assertEquals(List.of("SUCCESS 制造费用归集/导入数据/成功导入1条数据。", "SUCCESS 制造费用归集/导入数据/成功导入0条数据。",
                "SUCCESS 制造费用归集/导入数据/成功导入0条数据。"), log());
        assertEquals(List.of("100,0,200,1", "100,0,200,0", "100,0,200,0"), subs());
        assertEquals(List.of("100,200,300,302,1,50,1"), rows("cad_mfgfeebill", "org, costaccount, costcenter, period, currency, amount, srcbillid"));
        assertEquals("[10]: 制造费用归集执行成功，数据1条。", sent().get(0));
    }

    @Test
    void importsScaMaterialAllocation() {
        reset("'sca_matusecollect': [{'id': 40, 'org': 100}]", true);
        SchemeRun.run("sca_matalloc/IMPORT", ROW, "sca");
        assertEquals(List.of("SUCCESS 材料耗用分配/导入数据/成功导入1条数据。"), log());
        assertEquals(List.of("100,0,200,1"), subs());
        assertEquals(List.of("100,200,40"), rows("sca_matalloc", "org, costaccount, srcbill"));
        assertEquals(List.of("[10]: 材料耗用分配执行成功，数据1条。"), sent());
    }

    @Test
    void importsEcaMaterialAllocationThroughTheMaterialUseService() {
        reset("'aca_matusecollect': [{'id': 41, 'org': 100}]", true);
        SchemeRun.run("aca_matalloc/IMPORT", ROW, "eca");
        assertEquals(List.of("SUCCESS 材料耗用分配/导入数据/成功导入1条数据。"), log());
        assertEquals(List.of("100,200,41"), rows("aca_matalloc", "org, costaccount, srcbillid"));
    }

    @Test
    void failsWithoutOrgRowsOrPermission() {
        for (String step : STEPS) {
            reset("", false);
            SchemeRun.run(step, "", "sca");
            assertEquals("FAIL", log().get(0).split(" ")[0], step);
            assertEquals("自动执行方案未设置适用组织，方案执行失败。", SchemeRun.log().get(0).getString("detail"), step);
            reset("", false);
            SchemeRun.run(step, ROW, "sca");
            assertEquals("没有操作权限。", SchemeRun.log().get(0).getString("detail"), step);
        }
    }

    @Test
    void skipsOrgsWithoutCostCentersAndImportsNothingOutsideEca() {
        SchemeRun.run("sca_resourceuse/SYSIMPORT, cad_mfgfeebill/IMPORT", "{'org': 101, 'costaccount': 200, 'user': 10}", "sca");
        assertEquals(List.of("SUCCESS 资源耗用量归集/从内部系统导入/成功导入0条数据。", "SUCCESS 制造费用归集/导入数据/成功导入0条数据。"), log());
        assertEquals(List.of(), subs());
        assertEquals(List.of("[10]: 制造费用归集执行成功，数据0条。"), sent());
    }

    @Test
    void otherOpersDoNothingAndUnmatchedImportStopsTheChain() {
        SchemeRun.run("sca_mfgfeealloc/IMPORT, sca_matalloc/ALLOC, cad_plannedoutputbill/ODERIMPORT, cad_costbom/COSTBOM", ROW, "sca");
        assertEquals(List.of("SUCCESS 材料耗用分配/分配/执行成功。"), log());
        assertEquals(List.of("[10]: 材料耗用分配执行成功，数据0条。"), sent());
    }
}
