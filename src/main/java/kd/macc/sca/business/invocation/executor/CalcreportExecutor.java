/*
 * When the operation is clear-data, clears old data from four calculation report entities and
 * records the outcome in the scheme log under "calcreport". Any other operation clears nothing and
 * is logged as a success.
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
public class CalcreportExecutor implements Executor {

    private String oper;

    public CalcreportExecutor(String oper) {
        this.oper = oper;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Starts true and is ANDed with each clear result; &= does not short-circuit, so all four
        // clears run even after one fails.
        boolean success = true;
        EntityOperEnum op = EntityOperEnum.getByValue(oper);
        switch (op) {
            case OPER_CLEAR_DATA:
                // Arguments are entity, date field, entry and tag field; the reduction report at
                // the end uses starttime instead of calcdate.
                success &= ClearDataHelper.clearData("sca_checkreportdetail", "calcdate", "entryentity", "bigtext_tag");
                success &= ClearDataHelper.clearData("sca_restore_calcreport", "calcdate", "entryentity", "bigtext_tag");
                success &= ClearDataHelper.clearData("aca_calcreport", "calcdate", "entryentity", "bigtext_tag");
                success &= ClearDataHelper.clearData("sca_reductreport", "starttime", "entryentity", "bigtext_tag");
                break;
            // Other operations run nothing, so success stays true.
            default:
                break;
        }
        if (success) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(),
                    "calcreport", oper, AutoExecInvEnum.SUCCESS.getName());
        } else {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
                    "calcreport", oper, AutoExecInvEnum.FAIL.getName());
        }
        return success;
    }
}
