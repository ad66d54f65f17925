package kd.macc.sca.common.costcalc;

/**
 * The calculation result of one cost object in a group of jointly calculated cost objects: the
 * object and the main object of its group.
 */
public class CalcResultObjectInfo {
    private final Long costObjectId;
    private final Long mainCostObjectId;

    public CalcResultObjectInfo(Long costObjectId, Long mainCostObjectId) {
        this.costObjectId = costObjectId;
        this.mainCostObjectId = mainCostObjectId;
    }

    public Long getCostObjectId() {
        return costObjectId;
    }

    public Long getMainCostObjectId() {
        return mainCostObjectId;
    }
}
