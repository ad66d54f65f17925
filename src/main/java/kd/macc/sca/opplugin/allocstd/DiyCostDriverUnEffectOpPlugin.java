/*
 * Expires effective custom-table cost driver definitions. The listed header and entry fields are
 * loaded first. A validator then checks each bill: bills with no org, cost account, cost driver or
 * current period for their cost account are passed over with no message. For bills whose org has
 * validity control on, is in status E, and whose current period does not compare below the effect
 * period, it sets the expiry to the current period, switches the status to F and saves the bill at
 * once. Every other bill gets a fatal error.
 */
package kd.macc.sca.opplugin.allocstd;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.SysParamHelper;

/**
 * 自定义表动因定义失效操作
 */
public class DiyCostDriverUnEffectOpPlugin extends AbstractOperationServicePlugIn {
	/**
	 * Declares the fields to load onto the bills. The validator reads org, costaccount,
	 * costdriver, effectperiod, effectstatus and appnum, and writes expperiod, expdate and
	 * effectstatus.
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billno");
		fieldKeys.add("org");
		fieldKeys.add("manuorg");
		fieldKeys.add("costaccount");
		fieldKeys.add("sourceid");
		fieldKeys.add("effectdate");
		fieldKeys.add("expdate");
		fieldKeys.add("effectstatus");
		fieldKeys.add("effectperiod");
		fieldKeys.add("expperiod");
		fieldKeys.add("costdriver");
		fieldKeys.add("costcenter");
		fieldKeys.add("materialgroupstd");
		fieldKeys.add("entryentity");
		fieldKeys.add("entryentity.benefcostcenter");
		fieldKeys.add("entryentity.costobject");
		fieldKeys.add("entryentity.matnum");
		fieldKeys.add("entryentity.matauxpty");
		fieldKeys.add("entryentity.materialgroup");
		fieldKeys.add("appnum");
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			public void validate() {
				ExtendedDataEntity[] dataEntities = getDataEntities();
				int count = dataEntities.length;
				for (int index = 0; index < count; index++) {
					ExtendedDataEntity entity = dataEntities[index];
					DynamicObject dataEntity = entity.getDataEntity();
					DynamicObject accountOrg = (DynamicObject) dataEntity.get("org");
					DynamicObject costAccount = (DynamicObject) dataEntity.get("costaccount");
					DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");
					DynamicObject effectPeriod = (DynamicObject) dataEntity.get("effectperiod");
					// Checking the cost account here is required because its id is needed to look
					// up the current period.
					if ((accountOrg == null) || (costAccount == null) || (costDriver == null)) {
						continue;
					}
					long costAccountId = costAccount.getLong("id");
					DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
					if (currentPeriod == null) {
						continue;
					}
					String status = dataEntity.getString("effectstatus");
					// The checks are nested, so each failing bill gets exactly one message: the
					// validity-control switch first, then status E, then the period order.
					if (isEnableEffectByOrg(accountOrg.getLong("id"), dataEntity.getString("appnum"))) {
						if ("E".equals(status)) {
							// A negative result from compare2period(current, effect) rejects the
							// bill. Zero, where the two periods match, is allowed.
							if (PeriodHelper.compare2period(currentPeriod, effectPeriod) < 0) {
								addFatalErrorMessage(entity,
										ResManager.loadKDString("失效失败，单据生效期间应小于当前期间",
												"DiyCostDriverUnEffectOpPlugin_2", "macc-sca-form",
												new Object[0]));
							} else {
								// The expiry is written and saved inside the validator itself. The
								// expiry date is taken from the current period's begin date.
								dataEntity.set("expperiod", currentPeriod);
								dataEntity.set("expdate", currentPeriod.getDate("begindate"));
								dataEntity.set("effectstatus", "F");
								SaveServiceHelper.update(dataEntity);
							}
						} else {
							addFatalErrorMessage(entity, ResManager.loadKDString("失效失败，单据状态不为已生效",
									"DiyCostDriverUnEffectOpPlugin_0", "macc-sca-form", new Object[0]));
						}
					} else {
						addFatalErrorMessage(entity, ResManager.loadKDString("失效失败，当前单据未启用有效期控制",
								"DiyCostDriverUnEffectOpPlugin_1", "macc-sca-form", new Object[0]));
					}
				}
			}
		});
	}

	/**
	 * Looks up the validity-control switch for this org and app, scoped to the sca_diycostdriver
	 * form.
	 */
	private boolean isEnableEffectByOrg(Long orgId, String appId) {
		return SysParamHelper.getEnableEffectByOrg(orgId, appId, "sca_diycostdriver");
	}
}
