/*
 * When the operation is clear-data, clears old data from the collection report and the
 * manufacturing fee report and records the outcome in the scheme log under "colreport". Any other
 * operation clears nothing and is logged as a success.
 */
package kd.macc.sca.business.invocation.executor;

import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ClearDataHelper;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

/**
 * 报告清理
 *
 */
public class ColreportExecutor implements Executor {

    private String oper;

    public ColreportExecutor(String oper) {
        this.oper = oper;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // &= keeps a failure from the first clear but still runs the second.
        boolean success = true;
        EntityOperEnum op = EntityOperEnum.getByValue(oper);
        switch (op) {
            case OPER_CLEAR_DATA:
                success &= ClearDataHelper.clearData("cad_colreport", "coldate", "entryentity", "tip_tag");
                // The fee report is cleared by createtime and its stepentry entries instead of a
                // collection date.
                success &= ClearDataHelper.clearData("cad_mfgfee_report", "createtime", "stepentry", "tip_tag");
                break;
            // Other operations run nothing, so success stays true and a success log is written.
            default:
                break;
        }
        if (success) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(),
                    "colreport", oper, AutoExecInvEnum.SUCCESS.getName());
        } else {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
                    "colreport", oper, AutoExecInvEnum.FAIL.getName());
        }
        return success;
    }
}
