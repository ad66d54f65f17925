package kd.macc.sca.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the interface of the standard cost roll-up of material ranges
 * (cad_autocalcmatrange); {@link MaterialRangeCalcServiceImpl} does the plain work.
 */
public interface MaterialRangeCalcService {

    int doCheckCalculate(DynamicObjectCollection rows, Long rulePlanId, Long costTypeId, Long bomRuleId,
            Long routeRuleId, List<Long> ids, boolean configMat);
}
