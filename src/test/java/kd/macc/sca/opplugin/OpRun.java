package kd.macc.sca.opplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Runner;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.sca.SchemeRun;

/** Test support: fresh data and operations run as the runner runs them. */
public final class OpRun {
    /**
     * User 10; org 100 (ORG1) with book 300 (started in sca; periods 401-404 of 2024, start 401, current 403),
     * cost centers 500 CC1, 501 CC2 (duty 4) and 502 CC3 (duty 5); org 101, production org 200;
     * units 10 (hour) and 8; materials 900 and 901 (auxiliary properties), auxiliary property 950; cost object 800 (CO-1,
     * CC1, FAC1, material 900, auxpty 950); driver 600; sub-elements 1, 2; expense item 20 (master 21).
     */
    private static final String BASE = "'bos_user': [{'id': 10}], 'bos_org': [{'id': 100, 'number': 'ORG1'}, {'id': 101}, {'id': 200, 'number': 'FAC1'}],"
            + " 'bos_org_duty': [{'id': 4, 'number': '4'}, {'id': 5, 'number': '5'}], 'bd_period': [{'id': 401, 'begindate': '2024-01-01'},"
            + " {'id': 402, 'begindate': '2024-02-01'}, {'id': 403, 'begindate': '2024-03-01', 'enddate': '2024-03-31'}, {'id': 404, 'begindate': '2024-04-01'}],"
            + " 'bd_currency': [{'id': 1, 'amtprecision': 2, 'priceprecision': 2}], 'cal_bd_calpolicy': [{'id': 1, 'currency': 1}],"
            + " 'cal_bd_costaccount': [{'id': 300, 'calorg': 100, 'calpolicy': 1, 'enable': true, 'calsystem': 1}],"
            + " 'cal_sysctrlentity': [{'org': 100, 'entry': [{'costaccount': 300, 'startperiod': 401, 'currentperiod': 403}]}],"
            + " 'sca_startstdcost': [{'org': 100, 'appnum': 'sca', 'entryentity': [{'costaccount': 300, 'isenabled': true}]}],"
            + " 'bos_costcenter': [{'id': 500, 'number': 'CC1', 'name': 'Shop1', 'accountorg': 100, 'orgduty': 4, 'masterid': 500},"
            + " {'id': 501, 'number': 'CC2', 'name': 'Shop2', 'accountorg': 100, 'orgduty': 4, 'masterid': 501},"
            + " {'id': 502, 'number': 'CC3', 'name': 'Repair', 'accountorg': 100, 'orgduty': 5, 'masterid': 502}],"
            + " 'bd_measureunits': [{'id': 10}, {'id': 8}], 'bd_auxproperty': [{'id': 950}], 'bd_material': [{'id': 900, 'number': 'MAT1'}, {'id': 901, 'number': 'MAT2', 'isuseauxpty': true}],"
            + " 'cad_costobject': [{'id': 800, 'billno': 'CO-1', 'name': 'Cabinet', 'org': 100, 'manuorg': 200, 'costcenter': 500, 'material': 900,"
            + " 'auxpty': 950, 'bizstatus': 'A', 'bookdate': '2024-03-05'}], 'cad_costdriver': [{'id': 600, 'allocclass': 'COSTCENTER'}],"
            + " 'cad_subelement': [{'id': 1}, {'id': 2}], 'bd_expenseitem': [{'id': 20, 'masterid': 21}, {'id': 21, 'masterid': 21}]";

    private OpRun() {
    }

    /** Empties every table, loads the base rows and the rows given (runner data format, quotes may be '), user 10. */
    public static void reset(String rows) {
        SchemeRun.reset("{" + BASE + (rows.isEmpty() ? "" : ", " + rows) + "}");
        RequestContext.get().setCurrUserId(10L);
    }

    /** Runs the operation on the unsaved rows given as a JSON array. */
    public static OperationResult opNew(String entity, String opKey, String rows) {
        return OperationServiceHelper.executeOperate(opKey, entity, Runner.rows(entity, rows), OperateOption.create());
    }

    /** Runs the operation on the saved rows of the ids. */
    public static OperationResult op(String entity, String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, entity, ids, OperateOption.create());
    }
}
