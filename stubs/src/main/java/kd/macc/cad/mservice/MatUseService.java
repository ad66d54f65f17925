package kd.macc.cad.mservice;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.CollectObjectEnum;

/**
 * Stand-in for the cost app's material use service: the collection import brings the material
 * issues (im_materialreqoutbill) of the org's cost centers into the collection entity it is given
 * (sca_matusecollect, aca_matusecollect), as rows of the app naming their source bill, and writes a
 * collection report (cad_colreport) of the run; the allocation import writes, for each cost account
 * given, one row of the allocation entity it is given (aca_matalloc) per aca_matusecollect row of
 * the org not yet allocated to that account.
 */
public class MatUseService {
    private static final String SOURCE = "im_materialreqoutbill";

    /**
     * Collection import; the arguments the callers pass as null are not read. Returns {type
     * "confirm", msg, colReportId, successQty}: the question whether to view the report, or, when
     * nothing was imported, type "success" with the outcome as msg.
     */
    public Map<String, String> importMatUse(Object unused1, Object unused2, Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds, String appnum,
            String entity, Object unused3) {
        String qty = SourceImport.importOfOrg(SOURCE, "costcenter, material, qty, id sourcebillid", orgId, costCenterIds, manuOrgIds, entity).get("successQty");
        DynamicObject sourceType = BusinessDataServiceHelper.loadSingle("bos_entityobject", new QFilter("number", "=", SOURCE).toArray());
        QFilter imported = new QFilter("org", "=", orgId);
        imported.and("sourcebillid", ">", 0L).and("appnum", "=", "");
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "appnum, srcbilltype", imported.toArray());
        for (DynamicObject row : rows) {
            row.set("appnum", appnum);
            row.set("srcbilltype", sourceType);
        }
        SaveServiceHelper.save(rows);
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("cad_colreport");
        report.set("coldate", new Date());
        report.set("org", orgId);
        report.set("appnum", appnum);
        report.set("colobj", CollectObjectEnum.MAT_USE.getObj());
        String outcome = String.format("导入材料耗用%s条。", qty);
        report.getDynamicObjectCollection("entryentity").addNew().set("tip_tag", outcome);
        SaveServiceHelper.save(new DynamicObject[] {report});
        Map<String, String> result = new HashMap<>(4);
        result.put("type", "0".equals(qty) ? "success" : "confirm");
        result.put("msg", "0".equals(qty) ? outcome : String.format("导入材料耗用%s条，是否查看归集报告？", qty));
        result.put("colReportId", report.getPkValue().toString());
        result.put("successQty", qty);
        return result;
    }

    /** Allocation import over the cost account maps (costaccountId); returns {successQty}. */
    public Map<String, String> importMatUse(Long orgId, List<Map<String, Object>> costAccounts, String progressId, String appnum, String entity) {
        int qty = 0;
        for (Map<String, Object> costAccount : costAccounts) {
            qty += SourceImport.importNew("aca_matusecollect", "", new QFilter("org", "=", orgId), entity,
                    Map.of("org", orgId, "costaccount", costAccount.get("costaccountId")));
        }
        return Map.of("successQty", String.valueOf(qty));
    }
}
