package kd.macc.sca.mservice;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the standard cost roll-up engine of material ranges: it checks each range row it
 * is given (id, material, materialattr) and marks it in cad_autocalcmatrange, status "2" (rolled
 * up) when the row has a material and "3" (failed) when it has none, with syndate set to now. It
 * returns the number of rows marked "2". The rule plan, cost type, expansion rules, the batch ids
 * and the configured flag are not used by this stand-in.
 */
public class MaterialRangeCalcServiceImpl implements MaterialRangeCalcService {

    @Override
    public int doCheckCalculate(DynamicObjectCollection rows, Long rulePlanId, Long costTypeId, Long bomRuleId,
            Long routeRuleId, List<Long> ids, boolean configMat) {
        Set<Long> rowIds = new HashSet<>();
        Set<Long> passed = new HashSet<>();
        for (DynamicObject row : rows) {
            rowIds.add(row.getLong("id"));
            if (row.getLong("material") != 0L) {
                passed.add(row.getLong("id"));
            }
        }
        Date now = TimeServiceHelper.now();
        DynamicObject[] ranges = BusinessDataServiceHelper.load("cad_autocalcmatrange", "id,status,syndate",
                new QFilter[]{new QFilter("id", "in", rowIds)});
        int success = 0;
        for (DynamicObject range : ranges) {
            if (passed.contains(range.getLong("id"))) {
                range.set("status", "2");
                success++;
            } else {
                range.set("status", "3");
            }
            range.set("syndate", now);
        }
        SaveServiceHelper.save(ranges);
        return success;
    }
}
