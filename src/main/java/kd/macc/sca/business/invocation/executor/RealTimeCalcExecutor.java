/*
 * Runs the real-time cost calculation step of an auto-execution scheme when built with the
 * REALTIMECALC key. For each org and cost-account row it first takes the real-time calculation
 * mutex for the cost account. If the mutex is refused, it saves an aca_realtimecalclog record
 * holding the refusal text and moves on. Otherwise it sends the calculation to the aca
 * RealTimeCalcService and reads successSize from the JSON reply. The positive counts are summed
 * and written, with one sub-detail per counted row, in a single success entry.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.utils.AcaMutexHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

import net.sf.json.JSONObject;

public class RealTimeCalcExecutor implements Executor {

	private static final Log logger = LogFactory.getLog(RealTimeCalcExecutor.class);

	/**
	 * This is the only operation key execute accepts; any other key returns false before anything
	 * is logged.
	 */
	private static String OPR_KEY = "REALTIMECALC";

	private String entityName;
	private String oprKey;

	public RealTimeCalcExecutor(String entityName, String oprKey) {
		super();
		this.entityName = entityName;
		this.oprKey = oprKey;
	}

	/**
	 * 执行计划
	 */
	@Override
	public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {

		if (!OPR_KEY.equals(getOprKey())) {
			return false;
		}

		List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
		if (orgCostAccountUserList.isEmpty()) {
			logger.info("核算组织为空，执行失败 #execute-{}", entityName);
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "aca_realtimecalclog",
					oprKey, AutoExecInvEnum.FAIL.getName());
			return false;
		}
		String result = "";
		Map<String, Object> resultMap = new HashMap<>(4);
		List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList();
		// 成功执行单条数
		int totalSuccessSize = 0;
		if (!orgCostAccountUserList.isEmpty()) {
			for (Long[] ids : orgCostAccountUserList) {
				// Each row holds the org id at index 0 and the cost-account id at index 1; type
				// "0" is also written as calctype on the refusal record below.
				Long orgId = ids[0];
				Long costAccountId = ids[1];
				JSONObject params = new JSONObject();
				params.accumulate("orgId", orgId);
				params.accumulate("costAccountId", costAccountId);
				params.accumulate("type", "0");
				logger.info("RealTimeCalcExecutor#execute-{}", entityName);
				// A non-empty return is treated as a refusal: its text becomes the record's
				// checkdesc, and the row is skipped without calling the service.
				String lockErrStr = AcaMutexHelper.requireMutex(AcaMutexEnum.REALTIME_CALCULATE, costAccountId);
				if (StringUtils.isNotEmpty(lockErrStr)) {
					resultMap.put("isSuccess", false);
					resultMap.put("errorMsg", lockErrStr);
					long id = DBServiceHelper.genGlobalLongId();
					// 保存提示日志 任务提示
					DynamicObject realTimeLog = BusinessDataServiceHelper.newDynamicObject("aca_realtimecalclog");
					realTimeLog.set("id", id);
					realTimeLog.set("org", orgId);
					realTimeLog.set("costaccount", costAccountId);
					QFilter qfOrg = new QFilter("org", "=", orgId);
					QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
					DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity",
							"id,entry.currentperiod currentperiod", new QFilter[] { qfOrg, qfCostAccount });
					// The period is set only when cal_sysctrlentity has a row for this org and
					// cost account; otherwise the record is saved without one.
					if (sysCtrlEntity != null) {
						realTimeLog.set("period", sysCtrlEntity.getLong("currentperiod"));
					}
					realTimeLog.set("calctype", "0");
					realTimeLog.set("billstatus", "A");
					realTimeLog.set("checkdesc", lockErrStr);
					realTimeLog.set("calcdate", new Date());
					realTimeLog.set("creator", RequestContext.get().getCurrUserId());
					realTimeLog.set("createtime", new Date());
					realTimeLog.set("traceid", RequestContext.get().getTraceId());
					SaveServiceHelper.save(new DynamicObject[] { realTimeLog });
					continue;
				}

				// 不沿用上一个组织的结果
				result = "";
				resultMap = new HashMap<>(4);
				try {
					// If the call throws, the error is logged and result stays empty, so this row
					// adds nothing to the count.
					result = invokeBizService(params);
				} catch (Exception e) {
					logger.error("invokeBizService error", e);
				}

				if (!CadEmptyUtils.isEmpty(result)) {
					resultMap = (Map<String, Object>) SerializationUtils.fromJsonString(result, Map.class);
				}

				// 得到执行成功的单据数
				Integer successSize = (Integer) resultMap.get("successSize");
				// Rows whose reply lacks successSize or reports zero add no sub-detail; replies of
				// 4 and 0, for example, give a total of 4 and one sub-detail.
				if (successSize != null && successSize > 0) {
					totalSuccessSize += successSize;
					schemeLogSubDetail.add(new SchemeLogSubDetail(orgId, 0L, costAccountId, successSize));
				}
			}
		}

		// 记录日志
		ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), "aca_realtimecalclog",
				oprKey, String.format(ResManager.loadKDString("计算成功%s个成本核算对象。", "RealTimeCalcExecutor_0", "macc-sca-form"),
						totalSuccessSize),
				schemeLogSubDetail);
		// True is returned, and success has been logged above, even when every row was refused the
		// mutex or failed in the service.
		return true;
	}

	/**
	 * Sends the params as a JSON string to actRealTimeCalc of the aca RealTimeCalcService in the
	 * macc cloud, and expects a JSON string back, which execute parses as a map.
	 */
	private String invokeBizService(JSONObject params) {
		return (String) DispatchServiceHelper.invokeBizService("macc", "aca", "RealTimeCalcService", "actRealTimeCalc",
				new Object[] { SerializationUtils.toJsonString(params) });
	}

	public String getOprKey() {
		return oprKey;
	}

}
