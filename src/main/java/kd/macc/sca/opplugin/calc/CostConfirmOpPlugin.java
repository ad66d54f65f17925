package kd.macc.sca.opplugin.calc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * Cost confirmation and its undo: confirm sets the cost object and its record with the cost
 * account to settled (B) and the period's cost change bills to C; unconfirm sets them all back to
 * A. Cost objects calculated jointly are not looked up, so each confirmation covers its own cost
 * object only.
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
