/*
 * Operation codes for entity actions, each mapped to a string value, with getByValue resolving a
 * code back to its constant.
 */
package kd.macc.sca.common.enums;

public enum EntityOperEnum {

	// 成本BOM
	OPER_COSTBOM("COSTBOM"),
	// 刷新BOM
	OPER_REFRESHBOM("REFRESHBOM"),
	// 加工路线
	OPER_ROUTER("ROUTER"),
	// 刷新路线
	OPER_REFRESHROUTE("REFRESHROUTE"),
	OPER_PROREPORT("PROREPORT"),
	OPER_ODERIMPORT("ODERIMPORT"),
	OPER_SYSIMPORT("SYSIMPORT"),
	 // 导入
	OPER_IMPORT("IMPORT"),
	// 分配
	 OPER_ALLOC("ALLOC"),
	// 清除数据
	OPER_CLEAR_DATA("CLEAR_DATA"),
	
	OPER_UNKNOW("UNKNOW");

	private String value;

	EntityOperEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Scans the constants in declaration order; an unmatched value, including null, falls back to
	 * OPER_UNKNOW instead of failing.
	 */
	public static EntityOperEnum getByValue(String value) {
		for (EntityOperEnum entityOperEnum : EntityOperEnum.values()) {
			if (entityOperEnum.getValue().equals(value)) {
				return entityOperEnum;
			}
		}

		return OPER_UNKNOW;
	}
}
