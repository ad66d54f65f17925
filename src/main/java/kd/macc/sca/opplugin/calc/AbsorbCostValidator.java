/*
 * Validates absorbed-cost adjustment bills according to the operation key. Submit requires at
 * least one detail entry line, unaudit compares the bill's period with the current period of its
 * cost account, and any other key passes without checks.
 */
package kd.macc.sca.opplugin.calc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * 	提交时校验明细分录，反审核时校验单据期间不早于当前期间
 */
public class AbsorbCostValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Each failing bill gets its own error message, and the loop goes on, so every bill in the
        // batch is checked.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (getOperateKey().equalsIgnoreCase("submit")) {
                DynamicObjectCollection col = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
                // A null collection and an empty one are both treated as having no entries.
                if (null == col || col.isEmpty()) {
                    // 单据“%s”明细分录未填写，请填写。
                    addErrorMessage(
                            dataEntity,
                            String.format(ResManager.loadKDString(
                                    "单据“%s”明细分录未填写，请填写。",
                                    "AbsorbCostValidator_3",
                                    "macc-sca-form",
                                    new Object[0]
                            ), dataEntity.getBillNo()));
                }
            } else if (getOperateKey().equalsIgnoreCase("unaudit")) {
                DynamicObject period = dataEntity.getDataEntity().getDynamicObject("period");
                Long costAccountId = dataEntity.getDataEntity().getLong("costaccount.id");
                // The current period is looked up separately for each bill, using that bill's own
                // cost account id.
                DynamicObject currPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
                // A negative comparison means the bill's period is earlier than the current one
                // and blocks unaudit. For example, a bill in period 3 is refused when the current
                // period is 5, while period 5 or later passes.
                if (PeriodHelper.compare2period(period, currPeriod) < 0) {
                    addErrorMessage(
                            dataEntity,
                            String.format(ResManager.loadKDString(
                                            "单据“%s”期间比当前结账期间小，不能反审核。",
                                            "AbsorbCostValidator_4",
                                            "macc-sca-form",
                                            new Object[0]),
                                    dataEntity.getBillNo()));
                }
            }
        }
    }

}
