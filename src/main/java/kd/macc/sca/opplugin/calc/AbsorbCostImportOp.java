/*
 * Import hooks for absorbed-cost adjustment bills. Before each row is stored, the row's cost
 * object is checked against the cost object that its accounting org, production org and cost
 * center numbers resolve to. After the import, the saved bills are submitted and then audited
 * together. The two hooks share no state: the before hook reads one row's column map, and the
 * after hook reads the ids of all saved rows and writes to the import log only when an operation
 * fails.
 */
package kd.macc.sca.opplugin.calc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.JSONUtils;

/**
 * sca_absorbadjust 导入插件：导入前校验成本核算对象，导入后自动提交并审核
 */
public class AbsorbCostImportOp implements IImportPlugin {

    private Log logger = LogFactory.getLog(AbsorbCostImportOp.class);

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        String msg = "";

        HashMap<String, Object> costObjectMap = null;
        try {
            // Each reference column arrives as JSON object text. A missing column makes toString
            // throw, which is caught and logged, leaving the map null.
            costObjectMap = JSONUtils.cast(data.get("costobject").toString(), HashMap.class);
        } catch (Exception e) {
            logger.error(e);
        }
        // Rows with no cost object, unparsable JSON or no billno pass without the org check.
        if (costObjectMap == null || costObjectMap.get("billno") == null) {
            return true;
        }
        String costObjectNumber = (String) costObjectMap.get("billno");

        DynamicObject costObject = getCostObjectValue(data);
        // A row is rejected when its orgs resolve to no cost object, or to one with a different
        // billno. For example, billno CO-01 in the template, with the three org numbers matching
        // CO-02, gives the mismatch message quoting the template's cost object name.
        if (costObject == null || !costObjectNumber.equals(costObject.getString("billno"))) {
            String costObjectName = (String) costObjectMap.get("name");
            msg = String.format(ResManager.loadKDString("模板中成本核算对象“%s”的生产组织与成本中心与模板维护的生产组织与成本中心不一致。", "AbsorbCostImportOp_2", "macc-sca-form", new Object[0]), costObjectName);
            importlogs.add(new ImportLogger.ImportLog(msg));
            // Returning false, together with the log entry, marks this row as failing the
            // pre-import check.
            return false;
        }

        return true;
    }

    /**
     * Returns null when any of the three org columns is missing or fails to parse. Otherwise it
     * returns the one cad_costobject row whose org, manuorg and costcenter numbers all match, or
     * null if none match.
     */
    private DynamicObject getCostObjectValue(Map<String, Object> data) {

        HashMap<String, Object> acctorgMap = null;
        try {
            acctorgMap = JSONUtils.cast(data.get("org").toString(), HashMap.class);
        } catch (Exception e) {
            logger.error(e);
        }
        if (acctorgMap == null) {
            return null;
        }

        HashMap<String, Object> manuorgMap = null;
        try {
            manuorgMap = JSONUtils.cast(data.get("manuorg").toString(), HashMap.class);
        } catch (Exception e) {
            logger.error(e);
        }
        if (manuorgMap == null) {
            return null;
        }

        HashMap<String, Object> costcenterMap = null;
        try {
            costcenterMap = JSONUtils.cast(data.get("costcenter").toString(), HashMap.class);
        } catch (Exception e) {
            logger.error(e);
        }
        if (costcenterMap == null) {
            return null;
        }

        String acctorgNumber = (String) acctorgMap.get("number");
        String manuorgNumber = (String) manuorgMap.get("number");
        String costcenterNumber = (String) costcenterMap.get("number");
        QFilter acctFilter = new QFilter("org.number", QCP.equals, acctorgNumber);
        QFilter manuorgFilter = new QFilter("manuorg.number", QCP.equals, manuorgNumber);
        QFilter centerFilter = new QFilter("costcenter.number", QCP.equals, costcenterNumber);
        // All three filters apply together, and queryOne yields a single row, so the caller
        // compares only that row's billno.
        return QueryServiceHelper.queryOne("cad_costobject", "id, billno, name", new QFilter[]{acctFilter, manuorgFilter, centerFilter});
    }

    public void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
        // Bill numbers are read back only to quote them in failure messages. When none of the ids
        // is found, nothing is submitted.
        DynamicObjectCollection billCol = QueryServiceHelper.query(
                "sca_absorbadjust",
                "billno",
                new QFilter[]{new QFilter("id", QCP.in, pkIds)});
        if (CollectionUtils.isEmpty(billCol)) {
            return;
        }
        List<String> billNos = new ArrayList<>(pkIds.size());
        billCol.forEach(dyo->{
            billNos.add(dyo.getString("billno"));
        });
        if (!CollectionUtils.isEmpty(pkIds)) {
            // Submit and audit each run on the whole id array at once, so one failure message
            // lists every imported bill number.
            OperationResult submitOpResult = OperationServiceHelper.executeOperate(
                    "submit",
                    "sca_absorbadjust",
                    pkIds.toArray(),
                    OperateOption.create());
            // A null result counts as failure. Audit is attempted only after submit succeeds, so a
            // failed submit leaves the bills for manual submit and audit, as the message asks.
            if (null == submitOpResult || !submitOpResult.isSuccess()) {
                importlogs.add(new ImportLogger.ImportLog(String.format("数据导入成功，自动提交失败，请手工提交，审核单据，单据编号：{%s}", billNos)));
            } else {
                // 提交成功后自动审核
                OperationResult auditOpResult = OperationServiceHelper.executeOperate(
                        "audit",
                        "sca_absorbadjust",
                        pkIds.toArray(),
                        OperateOption.create());
                // An audit failure leaves the submitted bills in place, and only the audit has to
                // be done by hand.
                if (null == auditOpResult || !auditOpResult.isSuccess()) {
                    importlogs.add(new ImportLogger.ImportLog(String.format("数据导入成功，自动审核失败，请手工审核单据，单据编号：{%s}", billNos)));
                }
            }
        }
    }

}
