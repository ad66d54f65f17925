/*
 * Runs the system-import collection of material usage for an automatic execution scheme, one
 * organization at a time. execute acts only on the system-import operation, checks the import
 * permission across all scheme organizations, and asks the scheme helper for each organization's
 * cost centers and production organizations. For each organization with cost centers it takes a
 * per-organization distributed lock, calls the cad matUseService importMatUse service, adds the
 * returned count to the run total and to a sub-detail, and messages that organization's users. Any
 * exception ends the whole run with a failure detail and false.
 */
package kd.macc.sca.business.invocation.executor;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 自动执行方案材料耗用归集操作执行器
 */
public class MatUseCollectOperExecutor implements Executor {
	private Log logger = LogFactory.getLog(MatUseCollectOperExecutor.class);
	private String operKey;
	private String entityName;

	public MatUseCollectOperExecutor(String entityIdentity, String operType) {
		this.entityName = entityIdentity;
		this.operKey = operType;
	}

	@Override
	public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
		// Other operations return false without writing any scheme log entry.
		if(!EntityOperEnum.OPER_SYSIMPORT.getValue().equals(operKey)) {//不是系统导入操作,直接退出
			return false;
		}
		int sum = 0;
		List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
		List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
		if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),entityName, operKey,
					AutoExecInvEnum.FAIL.getName());
			return false;
		}
		// Organization ids are passed to the permission check as the list's text form, e.g. ids
		// 101 and 102 give "[101, 102]".
		String strOrgIds = autoExecSchemeDTO.getOrgCostAccountUserList().stream().map(data->data[0]).collect(Collectors.toList()).toString();
		boolean hasPerm = CadPermissionUtil.check(autoExecSchemeDTO.getExecutor(), strOrgIds, true, autoExecSchemeDTO.getAppnum(), entityName, "47156aff000000ac"); // 导入权限 权限点
		if(!hasPerm){
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),entityName, operKey,
					AutoExecInvEnum.NO_PERM.getName());
			return false;
		}
		List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
		// The result holds two maps under the keys manuorg and costcenter, each keyed by
		// organization id; the entity key is fixed here rather than taken from entityName.
		Map<String, Map<Long, java.util.List<Long>>> orgAndManuOrgsCostCentersMap = ScaAutoExecShemeHelper.getOrgAndSysImportCostCostCenterMap(orgList, autoExecSchemeDTO.getAppnum(), "sca_matusecollect");//获取有效的组织-生产组织、成本中心
		Map<Long, java.util.List<Long>> orgManuOrgs = orgAndManuOrgsCostCentersMap.get("manuorg");
		Map<Long, java.util.List<Long>> orgCostCenters = orgAndManuOrgsCostCentersMap.get("costcenter");

		// Only organizations present in the cost-center map are processed, and those with no cost
		// centers are skipped.
		for (Map.Entry<Long, java.util.List<Long>> entry : orgCostCenters.entrySet()) {
			if (CollectionUtils.isEmpty(entry.getValue())) {
				continue;
			}
			List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrg(entry.getKey(), orgCostAccountUserList);
			Integer sucQty = 0;
			// Locking is per organization only, so two runs for the same organization never import
			// at the same time.
			String lockId = "MatUseCollectOperExecutor" + entry.getKey();
			DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-材料耗用量自动归集锁", "MatUseCollectOperExecutor_0", "macc-sca-form"));
			try {
				boolean isLocked = lock.tryLock();
				if (!isLocked) {// 获取锁失败，则认为后台正在执行任务
					// A busy lock skips the organization without a sub-detail or a message, while
					// finally still closes the lock.
					continue;
				}
				// 调用导入接口
				logger.info("自动执行-材料耗用归集覆盖导入-成本中心："+ JSON.toJSONString(entry.getValue()));
				// Positional arguments: two nulls, the organization, its cost centers, its
				// production organizations (null when the manuorg map has none), the app, the
				// entity and a trailing null.
				Map<String, String> resultInfo = (Map<String, String>)DispatchServiceHelper.invokeBizService(
						"macc", "cad", "matUseService", "importMatUse", new Object[]{null,null,entry.getKey(),entry.getValue(),
								orgManuOrgs.get(entry.getKey()), autoExecSchemeDTO.getAppnum() , entityName,null});
				// 计算中心 成本中心 生产组织
				Integer successQty = Integer.parseInt(resultInfo != null && resultInfo.get("successQty") != null ? resultInfo.get("successQty") : "0");

				// A missing result or a missing count gives 0, and only positive counts are added,
				// e.g. "12" raises sum and sucQty by 12.
				if(resultInfo != null && successQty > 0) {
					sum = sum + successQty;
					sucQty = sucQty + successQty;
				}

				// A sub-detail is recorded for each processed organization, even with a count of
				// 0, with 0L for both the second and third ids.
				schemeLogSubDetail.add(new SchemeLogSubDetail(entry.getKey(), 0L, 0L, successQty));
			} catch (Exception e) {
				String detail = String.format(ResManager.loadKDString("核算组织【%s】导入数据失败。", "MatUseCollectOperExecutor_4", "macc-sca-form"),
						ScaAutoExecShemeHelper.getNameById("bos_org", entry.getKey()));
				ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, entityName, operKey, detail);
				logger.error("自动执行-材料耗用归集覆盖导入(入口)："+e);
				logger.error(e);
				// Returning here skips the remaining organizations and the final SUCCESS entry;
				// the lock is still released by finally.
				return false;
			} finally {
				if (lock != null) {
					lock.close();
				}
			}
			// Users are messaged per organization with only that organization's count.
			if (!userIds.isEmpty()) {
				// 发消息通知
				SendMessageHelper.sendMCMessage(userIds, String.format(
						ResManager.loadKDString("材料耗用归集执行成功，导入数据%s条。", "MatUseCollectOperExecutor_3", "macc-sca-form"), sucQty));
			}
		}

		// The run is logged as SUCCESS after the loop, even if every org was skipped.
		ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey,
				String.format(AutoExecInvEnum.SUCCESSIMPORTER.getName(), sum), schemeLogSubDetail);

		return true;

	}

}
