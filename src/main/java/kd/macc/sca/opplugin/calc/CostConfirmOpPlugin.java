package kd.macc.sca.opplugin.calc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * 成本确认、取消确认：确认 (confirm) 后成本核算对象及其与成本账簿的记录为已结算 B、期间内的成本变更单为 C；
 * 取消确认 (unconfirm) 都回到 A。Cost objects calculated jointly are not looked up, so each
 * confirmation covers its own cost object only.
 */
public class CostConfirmOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        boolean confirm = "confirm".equals(e.getOperationKey());
        DynamicObject[] costConfirms = e.getDataEntities();
        Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSide = new HashMap<>(0);
        new CostConfirm_Object().updateStatus(costConfirms, mainJoinSide, confirm ? "B" : "A", null);
        new CostConfirm_Object2Account().updateStatus(costConfirms, mainJoinSide, confirm ? "B" : "A", null);
        new CostConfirm_ChangeRecord().updateStatus(costConfirms, mainJoinSide, confirm ? "C" : "A");
    }
}
