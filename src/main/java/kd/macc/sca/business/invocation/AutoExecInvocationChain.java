package kd.macc.sca.business.invocation;

import kd.macc.cad.common.dto.AutoExecSchemeDTO;

/**
 * Runs the steps of an auto-exec scheme in order: each step's entity and operation go through
 * the InvocationDispatcher, and the chain stops at the first step that returns false.
 */
public class AutoExecInvocationChain {

    private AutoExecSchemeDTO autoExecSchemeDTO;

    public AutoExecInvocationChain(AutoExecSchemeDTO autoExecSchemeDTO) {
        this.autoExecSchemeDTO = autoExecSchemeDTO;
    }

    public void exec() {
        for (String[] entityAndOperKey : autoExecSchemeDTO.getEntityAndOperKeyList()) {
            String entityName = entityAndOperKey[0];
            String oper = entityAndOperKey[1];
            if (entityName == null || entityName.isEmpty()) {
                continue;
            }
            // 跟踪号成本卷算：计算与更新由操作区分
            if ("sca_salorderstdcalclog".equals(entityName)) {
                entityName = "STDCOSTCALC".equals(oper) ? entityName + "_CALC" : entityName + "_UPDATE";
            }
            Executor executor = new InvocationDispatcher(entityName, oper).getExecutor();
            if (executor == null) {
                continue;
            }
            if (!executor.execute(autoExecSchemeDTO)) {
                break;
            }
        }
    }
}
