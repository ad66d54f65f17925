/*
 * Runs the material-consumption allocation step of an automatic execution scheme, once for each
 * valid organization and cost-account pair. execute first checks that the scheme carries
 * organization/cost-account rows and that the executor holds the import permission. For the sca
 * and eca apps it then loads one parameter DataSet through getParamData, getOriginalData and
 * getRowMeta, holding number, currency, amount precision and current period per pair. Each pair
 * runs under its own distributed lock, where the entity and app choose one of three import paths,
 * and getCurParamRow supplies parameters to the two paths that need them. Success counts are
 * summed into the scheme log, each pair's users are messaged, and the parameter DataSet is closed
 * on both the normal return and the failing return.
 */
package kd.macc.sca.business.invocation.executor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.sca.algox.alloc.ScaMatAllocHelper;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 自动执行方案材料耗用分配操作执行器
 */
public  class MatAllocOperExecutor  implements Executor {
	private Log logger = LogFactory.getLog(MatAllocOperExecutor.class);
	private String entityName;
	private String operKey;
	/**
	 * Class and method loaded by reflection in the aca branch; the method must be public, accept a
	 * single List argument, and belong to a class with a public no-argument constructor.
	 */
	private String classPath = "kd.macc.aca.algox.alloc.AcaMatAllocHelper";
	private String methodName = "importAllocData";

	public MatAllocOperExecutor(String entityIdentity, String operType) {
		this.entityName = entityIdentity;
		this.operKey = operType;
	}

	@Override
	public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
		// Each element is a Long array whose first two slots are read as organization id and
		// cost-account id, by getTargetList here and by getOriginalData.
		List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
		if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),entityName, operKey,
					AutoExecInvEnum.FAIL.getName());
			return false;
		}
		// Without the permission the run is logged as FAIL and no lock is taken and no import
		// runs.
		boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), entityName, "80513208000000ac"); // 80513208000000ac 导入权限 权限点
		if(!hasPerm){
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),entityName, operKey,
					AutoExecInvEnum.NO_PERM.getName());
			return false;
		}

		int sum = 0;
		List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
		List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);//组织
		List<Long> costAccountIds = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);//核算类型
		DataSet paramDataSet = null;//核算参数
		// For any other app paramDataSet stays null, so getCurParamRow returns null and the
		// sca_matalloc and eca branches skip every pair.
		if ("sca".equals(autoExecSchemeDTO.getAppnum()) || "eca".equals(autoExecSchemeDTO.getAppnum())) {//只有sca、eca才取核算参数
			paramDataSet = this.getParamData(orgCostAccountUserList);
		}
		// Only pairs returned here are processed; organizations mapped to an empty list are
		// skipped by the check below.
		Map<Long, java.util.List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountIds, autoExecSchemeDTO.getAppnum());//获取有效的组织-核算类型
		for (Map.Entry<Long, java.util.List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
			List<Long> costAccounts = orgCostAccount.getValue();
			if (CollectionUtils.isEmpty(costAccounts)) {
				continue;
			}
			for (Long costAccount : costAccounts) {
				List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrgCostAccount(orgCostAccount.getKey(), costAccount, orgCostAccountUserList);
				Integer sucQty = 0;
				// One lock per pair, built by plain concatenation of org id and cost-account id
				// after the class name.
				String lockId = "MatAllocOperExecutor" + orgCostAccount.getKey() + costAccount;
				DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-材料耗用自动分配锁", "MatAllocOperExecutor_0", "macc-sca-form"));
				try {
					boolean isLocked = lock.tryLock();
					// A busy lock skips the pair with no log entry and no message, but the finally
					// block still runs lock.close.
					if (!isLocked) {// 获取锁失败，则认为后台正在执行任务
						continue;
					}
					// For any other operation the lock is still taken and released, and users are
					// messaged with a count of 0.
					if(EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)) {//只有导入操作才执行
						try {
							if("sca_matalloc".equals(entityName)) {
								Row row = this.getCurParamRow(paramDataSet, orgCostAccount.getKey(), costAccount);
								// A pair with no parameter row skips the rest of this iteration,
								// including the user message; the lock is still closed in finally.
								if(row == null) {
									continue;
								}
								List<Map<String, Object>> costAccountList = new ArrayList<>(10);
								Map<String, Object> costaccountMap = new HashMap<>();
								costaccountMap.put("org", row.getLong("org"));// 计算组织
								costaccountMap.put("manuorg", 0L);//生产组织
								costaccountMap.put("costaccountnum", row.getString("number"));// 核算类型
								costaccountMap.put("costaccountId", row.getLong("costaccount"));// 核算类型ID
								// A missing currency becomes 0 and a missing amount precision
								// becomes 10; org, number, cost account and current period pass
								// through even when null.
								costaccountMap.put("currencyId", row.getLong("currency")==null?0L:row.getLong("currency"));//  本位币
								costaccountMap.put("amtprecision", row.getInteger("amtprecision") == null ? 10 : row.getInteger("amtprecision"));// 金额精度
								costaccountMap.put("currentperiodId", row.getLong("currentperiod"));// 当前期间
								costaccountMap.put("appnum", "sca");
								costAccountList.add(costaccountMap);

								AllocResult result = ScaMatAllocHelper.toAlloc(costAccountList, null);
								// The count comes back as a string in the reason map and is cast
								// and parsed, e.g. "25" adds 25 to sum and becomes this pair's
								// sub-detail quantity.
								Integer successQty = result.getReasonMap().get("successQty") != null ? Integer.valueOf((String) result.getReasonMap().get("successQty")) :0;
								sum = sum + successQty;
								sucQty = successQty;
								schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostAccount.getKey(), 0L, costAccount, successQty));
							}else if("aca".equals(autoExecSchemeDTO.getAppnum()) && "aca_matalloc".equals(entityName)) {
								Class<?> doClass = Class.forName(classPath);
								Object obj = doClass.newInstance();
								Method method = doClass.getMethod(methodName,List.class);
								// This branch passes the current cost account alone and adds no
								// sub-detail, so its imports never count toward sum or sucQty.
								method.invoke(obj,Collections.singletonList(costAccount));

								// The success detail is written per organization for each cost
								// account that finishes, so one organization can log several
								// entries.
								String detail = String.format(ResManager.loadKDString("核算组织【%s】导入数据成功。", "MatAllocOperExecutor_6", "macc-sca-form"),
										ScaAutoExecShemeHelper.getNameById("bos_org", orgCostAccount.getKey()));
								ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, entityName, operKey, detail);
							}else if("eca".equals(autoExecSchemeDTO.getAppnum()) && "aca_matalloc".equals(entityName)) {
								Row row = this.getCurParamRow(paramDataSet, orgCostAccount.getKey(), costAccount);
								if(row == null) {
									continue;
								}
								List<Map<String, Object>> costAccountList = new ArrayList<>(10);
								Map<String, Object> costaccountMap = new HashMap<>();
								costaccountMap.put("org", row.getLong("org"));// 计算组织
								costaccountMap.put("manuorg", 0L);//生产组织
								costaccountMap.put("costaccountnum", row.getString("number"));// 核算类型
								costaccountMap.put("costaccountId", row.getLong("costaccount"));// 核算类型ID
								costaccountMap.put("currencyId", row.getLong("currency")==null?0L:row.getLong("currency"));//  本位币
								costaccountMap.put("amtprecision", row.getInteger("amtprecision") == null ? 10 : row.getInteger("amtprecision"));// 金额精度
								costaccountMap.put("currentperiodId", row.getLong("currentperiod"));// 当前期间
								costaccountMap.put("appnum", "eca");
								costAccountList.add(costaccountMap);


								// 调用导入接口
								Map<String, String> responseInfo = importMatUse(orgCostAccount.getKey(), costAccountList, null,autoExecSchemeDTO.getAppnum(), "aca_matalloc");
								Integer successQty = responseInfo.get("successQty") != null ? Integer.valueOf(responseInfo.get("successQty")) : 0;
								sum = sum + successQty;
								sucQty = successQty;
								schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostAccount.getKey(), 0L, costAccount, successQty));
							}
						} catch (Exception e) {
							String detail = String.format(ResManager.loadKDString("核算组织【%s】导入数据失败。", "MatAllocOperExecutor_7", "macc-sca-form"),
									ScaAutoExecShemeHelper.getNameById("bos_org", orgCostAccount.getKey()));
							ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, entityName, operKey, detail);

							logger.error(e);
							// Closed here because this return skips the close at the end of
							// execute.
							if (paramDataSet != null) {
								paramDataSet.close();
							}
							return false;
						}
					}
				} catch (Exception e) {
					// Errors raised outside the import block, such as by tryLock, are only logged,
					// and execution falls through to the user message.
					logger.error(e);
				} finally {
					if (lock != null) {
						lock.close();
					}
				}
				// Users are messaged per pair with that pair's own count, while sum keeps the
				// total for the final log.
				if (!userIds.isEmpty()) {
					// 发消息通知
					SendMessageHelper.sendMCMessage(userIds, String.format(
							ResManager.loadKDString("材料耗用分配执行成功，数据%s条。", "MatAllocOperExecutor_3", "macc-sca-form"), sucQty));
				}
			}
		}

		// For import the SUCCESS entry carries the summed count and the per-pair sub-details;
		// other operations get a plain success text.
		if (EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)) {
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey,
					String.format(AutoExecInvEnum.SUCCESSIMPORTER.getName(), sum), schemeLogSubDetail);
		} else {
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey,
					AutoExecInvEnum.SUCCESS.getName());
		}
		if (paramDataSet != null) {
			paramDataSet.close();
		}
		return true;
	}

	// 取当前组织+核算类型行
	private Row getCurParamRow(DataSet paramDataSet,Long orgId,Long costAccountId) {
		// Null when the app did not load parameters, and empty when no cost account matched any
		// pair.
		if(paramDataSet == null || paramDataSet.isEmpty()) {
			return null;
		}
		// The scan iterates a copy so that paramDataSet stays available for the pairs that follow,
		// and the copy is closed in finally.
		DataSet newDataSet = paramDataSet.copy();
		try {
			Iterator iterator = newDataSet.iterator();
			Row row;
			do {
				if (!iterator.hasNext()) {
					return null;
				}
				row = (Row)iterator.next();
			} while(!orgId.equals(row.getLong("org")) || !costAccountId.equals(row.getLong("costaccount")));
			return row;
		} finally {
			newDataSet.close();
		}
	}

	// 获取核算参数
	private DataSet getParamData(List<Long[]> orgCostAccountUserList) {
		// Only reached after execute has checked that the list is non-empty, so the returned
		// DataSet is not null.
		DataSet originalDataSet = this.getOriginalData(orgCostAccountUserList);
		QFilter accountFilter = null, sysCtrlFilter = null;
		for (Row row : originalDataSet) {
			// Each input pair adds one (calorg AND id) clause, and the clauses are OR-ed, e.g.
			// pairs (1,10) and (2,20) select cost accounts 10 under org 1 or 20 under org 2.
			QFilter tempFilter1 = new QFilter("calorg", "=", row.getLong("orgid"));//计算组织
			tempFilter1.and("id", "=", row.getLong("costaccountid"));//核算类别ID
			if (accountFilter == null) {
				accountFilter = tempFilter1;
			} else {
				accountFilter.or(tempFilter1);
			}
			// The same pairs become (org AND entry.costaccount) clauses against the system control
			// entity, which supplies the current period.
			QFilter tempFilter2 = new QFilter("org", "=", row.getLong("orgid"));//计算组织
			tempFilter2.and("entry.costaccount", "=", row.getLong("costaccountid"));
			if (sysCtrlFilter == null) {
				sysCtrlFilter = tempFilter2;
			} else {
				sysCtrlFilter.or(tempFilter2);
			}
		}
		String selectFields = "id costaccount,number,calorg org,calpolicy.currency currency,calpolicy.currency.amtprecision amtprecision";
		DataSet accountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".accountDataSet", "cal_bd_costaccount", selectFields, new QFilter[]{accountFilter}, null);
		selectFields = "org,entry.costaccount costaccount,entry.currentperiod currentperiod";
		DataSet sysCtrlDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".sysCtrlDataSet", "cal_sysctrlentity", selectFields, new QFilter[]{sysCtrlFilter}, null);
		// A left join keeps every matched cost account even when no control entry exists, in which
		// case currentperiod is null in the row.
		return accountDataSet.leftJoin(sysCtrlDataSet)
				.on("org", "org").on("costaccount", "costaccount")
				.select(accountDataSet.getRowMeta().getFieldNames(), new String[]{"currentperiod"})
				.finish();
	}

	// 获取原始数据
	private DataSet getOriginalData(List<Long[]> orgCostAccountUserList) {
		RowMeta rowMeta = this.getRowMeta();
		java.util.List<Object[]> dataList = new ArrayList<>(10);
		Field[] fields = rowMeta.getFields();
		for (Long[] orgCostAccountUser : orgCostAccountUserList) {
			Object[] rowData = new Object[fields.length];
			// Only the first two elements of each array are copied, matching the two fields of
			// getRowMeta; any further elements are dropped and an array shorter than two throws.
			System.arraycopy(orgCostAccountUser, 0, rowData, 0, fields.length);
			dataList.add(rowData);
		}
		// Empty input yields null instead of an empty DataSet.
		if (dataList.isEmpty()) {
			return null;
		}
		return Algo.create("macc.sca.business.MatAllocOperExecutor").createDataSet(dataList.iterator(), rowMeta);
	}

	private RowMeta getRowMeta() {
		// Column order must match the array layout: organization id first, cost-account id second.
		Field[] fields = new Field[]{new Field("orgid", DataType.LongType), new Field("costaccountid", DataType.LongType)};
		return new RowMeta(fields);
	}

	// 导入
	private Map<String, String> importMatUse( Long orgId, List<Map<String, Object>> costAccountList,
											  String progressId, String appNum,String entityId) {
		// 调用导入接口
		Map<String, String> resultInfo = (Map<String, String>)DispatchServiceHelper.invokeBizService("macc", "cad", "matUseService", "importMatUse", new Object[]{orgId,costAccountList,progressId, appNum,entityId});
		// The cast is unchecked; callers read successQty from the map and default to 0 when it is
		// absent.
		return resultInfo;
	}

}
