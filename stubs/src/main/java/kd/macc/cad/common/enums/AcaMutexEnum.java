package kd.macc.cad.common.enums;

/** Stand-in for the cost app's mutex kinds of the actual-cost calculations, each with the name shown when it is held. */
public enum AcaMutexEnum {
    CALC_CALCULATE("期末成本计算"),
    CALC_COSTREDC("实际成本还原计算"),
    REALTIME_CALCULATE("实时成本计算");

    private final String name;

    AcaMutexEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
