/*
 * Imports production material range data on a schedule, one accounting org after another. execute
 * checks the operation key and the scheme, then calls runTask for each org. runTask takes a lock
 * with a fixed name and finds the production orgs delegated to that accounting org and the enabled
 * material groups. For each production org it calls updateProduceMaterialToDbByBatch, which
 * queries production material rows in group batches and saves them. The success field is reset at
 * the start of execute and summed by runTask across all orgs, and its final value goes into the
 * scheme log message.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.helper.MaterialRangeImportHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CadListUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.MaterialRangeCalcHelper;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

/**
 * 定时更新物料导入到数据库
 */
public class AutoImportMaterialExecutor implements Executor {
    private static final Log LOG = LogFactory.getLog(AutoImportMaterialExecutor.class);

    /**
     * Only this operation key is accepted; any other key writes a FAIL scheme log and returns
     * false before the scheme is used.
     */
    private static final String OPR_KEY_IMPORT = "AUTO_IMPORT_MATERIAL";

    /**
     * One lock key is shared by every accounting org and every run, so at most one holder imports
     * at a time.
     */
    private static final String AUTO_IMPORT_MATERIAL_LOCK = "auto_import_material_lock";

    /**
     * Background parameter read once per production org; it defaults to "5" when unset and is
     * parsed with Integer.parseInt, so a non-numeric value throws inside runTask and fails that
     * org.
     */
    private static final String MATERIAL_GROUP_BATCH_SIZE = "materialGroupBatchSize";

    /**
     * Running count of rows that the save helper reports as added, summed across all production
     * orgs of all accounting orgs in one execute.
     */
    private AtomicInteger success = new AtomicInteger(0);

    private String entityName;

    private String oprKey;

    public AutoImportMaterialExecutor(String entityName, String oprKey) {
        this.entityName = entityName;
        this.oprKey = oprKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO param) {
        LOG.info("AutoImportMaterialExecutor task start, oprKey={}", oprKey);
        if (!OPR_KEY_IMPORT.equals(oprKey)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(param, SchemeExecuteResultEnum.FAIL.getValue(),
                entityName, oprKey, AutoExecInvEnum.FAIL.getName());
            return false;
        }

        // A null scheme returns false with no scheme log written.
        if (param == null) {
            return false;
        }

        if (CadEmptyUtils.isEmpty(param.getOrgCostAccountUserList())) {
            LOG.info("AutoImportMaterialExecutor task is over, because param or accountOrg is empty!");
            ScaAutoExecShemeHelper.buildSchemeLogDetail(param, SchemeExecuteResultEnum.FAIL.getValue(),
                entityName, oprKey, AutoExecInvEnum.FAIL.getName());
            return false;
        }

        List<Long[]> orgCostAccountUserList = param.getOrgCostAccountUserList();
        // Reset so that an executor instance used again does not carry counts over from an earlier
        // execute.
        success = new AtomicInteger(0);
        boolean anyOrgDone = false;
        // Only the first element of each entry, the accounting org, is used; null or empty entries
        // are skipped. If one org fails, through a busy lock or an exception, the other orgs still
        // run. The scheme is logged as SUCCESS with the summed count, or as FAIL when no org ran
        // through.
        for (Long[] orgCostAccountUser : orgCostAccountUserList) {
            if (orgCostAccountUser == null || orgCostAccountUser.length <= 0) {
                continue;
            }

            Long accountOrgId = orgCostAccountUser[0];
            LOG.info("AutoImportMaterialExecutor task cycle start process, accountOrgId={}", accountOrgId);
            boolean result = runTask(accountOrgId);
            // Once true it stays true, e.g. org A fails on the lock and org B finishes, so the
            // result is true and SUCCESS is logged.
            anyOrgDone = anyOrgDone || result;
            LOG.info("AutoImportMaterialExecutor task cycle end process, accountOrgId={},result={}", accountOrgId, result);
        }

        // The message is formatted with the summed count in both outcomes, so a failed org's
        // partial additions still show in it.
        ScaAutoExecShemeHelper.buildSchemeLogDetail(param,
            anyOrgDone ? SchemeExecuteResultEnum.SUCCESS.getValue() : SchemeExecuteResultEnum.FAIL.getValue(),
            entityName, oprKey, String.format(AutoExecInvEnum.SUCCESSIMPORTER.getName(), success.intValue()));

        return anyOrgDone;
    }

    /**
     * 定时任务执行流程
     * @param accountOrgId 核算组织
     */
    private boolean runTask(Long accountOrgId) {
        // The lock is created for each org, and tryLock does not wait: if another holder has the
        // key, this org returns false at once.
        DLock lock = DLock.create(AUTO_IMPORT_MATERIAL_LOCK,
            ResManager.loadKDString("物料自动导入同步锁","AutoImportMaterialExecutor_2",
                "macc-sca-form"));
        if (!lock.tryLock()) {
            LOG.info("AutoImportMaterialExecutor task runTask accountOrgId={}, get lock={} fail.", accountOrgId, AUTO_IMPORT_MATERIAL_LOCK);
            return false;
        }

        // result becomes true only when the whole loop finishes; the early returns for empty lists
        // still pass through finally and release the lock.
        boolean result = false;
        try {
            // 获取生产组织
            List<Long> accountOrgIdList = new ArrayList<>();
            accountOrgIdList.add(accountOrgId);
            // Looks up the production orgs delegated to this single accounting org, using the code
            // arguments exactly as given. If there are none, there is nothing to import and the org
            // is done.
            List<Long> produceOrgIdList = MaterialRangeCalcHelper.getDelegatedOrgIdListByOrgId(accountOrgIdList, "10", "04");
            if (CadEmptyUtils.isEmpty(produceOrgIdList)) {
                LOG.info("AutoImportMaterialExecutor task runTask end, produceOrgIdList is empty");
                return true;
            }

            // 查询物料分组
            List<Long> materialGroupList = getMaterialGroupList();
            if (CadEmptyUtils.isEmpty(materialGroupList)) {
                LOG.info("AutoImportMaterialExecutor task runTask end, materialGroupList is empty");
                return true;
            }

            for (Long produceOrgId : produceOrgIdList) {

                long startTime = System.currentTimeMillis();
                LOG.info("AutoImportMaterialExecutor task runTask cycle produceOrgId process start " +
                        "produceOrgId={},materialGroupList size={}", produceOrgId, materialGroupList.size());
                int total = updateProduceMaterialToDbByBatch(produceOrgId, materialGroupList);
                // Added after each production org, so if a later production org throws, the counts
                // already added stay in the total.
                success.addAndGet(total);
                LOG.info("AutoImportMaterialExecutor task runTask cycle produceOrgId process end " +
                        "produceOrgId={}, update total={},success={}, costTime={}", produceOrgId, total,
                    success.intValue(), System.currentTimeMillis() - startTime);
            }
            result = true;
        } catch (Exception e) {
            // Any exception from lookup, query or save fails only this org and is logged, so
            // execute goes on with the next org.
            result = false;
            LOG.error("AutoImportMaterialExecutor task runTask exception accountOrgId={}, error=", accountOrgId, e);
        } finally {
            if (lock != null) {
                lock.close();
            }
        }
        return result;
    }

    /**
     * 生产组织分批处理物料同步
     * @param produceOrgId 生产组织
     * @param materialGroupList 物料分组
     */
    private int updateProduceMaterialToDbByBatch(Long produceOrgId, List<Long> materialGroupList) {
        // The group ids are split into batches sized by this value, and one production query runs
        // for each batch.
        int materialGroupBatchSize = Integer.parseInt(CadBgParamUtils.getCadBgParamForString(MATERIAL_GROUP_BATCH_SIZE, "5"));
        // The groups are copied into a new list typed to match splitLists, whose batches come back
        // as List<Object> and are cast back to Long below.
        List<List<Object>> splitGroupList = CadListUtils.splitLists(new ArrayList<>(materialGroupList), materialGroupBatchSize);
        // BOM material ids are fetched once per production org and reused for every group batch.
        List<Long> bomMaterialIdList = MaterialRangeImportHelper.getBomMaterialIdList(produceOrgId);
        int total = 0;
        for (List<Object> groupList : splitGroupList) {
            if (CadEmptyUtils.isEmpty(groupList)) {
                continue;
            }
            // This unchecked raw cast holds because every batch comes from the List<Long> of group
            // ids.
            List<Long> groupIdList = (List<Long>)(List)groupList;
            LOG.info("AutoImportMaterialExecutor task runTask updateProduceMaterialToDbByBatch cycle group process start " +
                "produceOrgId={}, groupIdList size={}", produceOrgId, groupList.size());
            // 查询生产信息
            List<Map<String, Object>> produceMaterialList = MaterialRangeImportHelper.
                queryMaterialProduceListByParam(730148448254487552L, groupIdList,
                    produceOrgId, bomMaterialIdList);

            LOG.info("AutoImportMaterialExecutor task runTask updateProduceMaterialToDbByBatch cycle group process " +
                "produceOrgId={}, groupIdList size={},produceMaterialList size={}", produceOrgId, groupIdList.size(),
                produceMaterialList.size());

            if (CadEmptyUtils.isEmpty(produceMaterialList)) {
                LOG.info("AutoImportMaterialExecutor task runTask updateProduceMaterialToDbByBatch cycle group process " +
                    "produceOrgId={}, groupIdList={},produceMaterialList is empty.", produceOrgId, groupIdList);
                continue;
            }

            // 删除&更新&新增
            int addNum = MaterialRangeImportHelper.saveAndUpdateMaterialRange(produceMaterialList, produceOrgId);
            total += addNum;
            LOG.info("AutoImportMaterialExecutor task runTask updateProduceMaterialToDbByBatch batch process end " +
                "produceOrgId={},addNum={}", produceOrgId, addNum);
        }
        // Returns 0 when every batch was empty or returned no rows.
        return total;
    }

    /**
     * 查询物料分组信息
     */
    private List<Long> getMaterialGroupList() {
        // An empty list is returned rather than null, so the isEmpty check in runTask covers the
        // case with no matching groups.
        List<Long> materialGroupList = new ArrayList<>();
        // 标准分录 状态C  启用
        QFilter groupFilter = new QFilter("standard", "=", 730148448254487552L);
        groupFilter.and(new QFilter("enable", "=", "1"));
        groupFilter.and(new QFilter("status", "=", "C"));
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bd_materialgroup",
            "id", groupFilter.toArray());
        if (CadEmptyUtils.isEmpty(dynamicObjectCollection)) {
            return materialGroupList;
        }

        // Only the id column is selected, and each row's id is read with getLong.
        dynamicObjectCollection.forEach(item -> materialGroupList.add(item.getLong("id")));
        return materialGroupList;
    }

}
