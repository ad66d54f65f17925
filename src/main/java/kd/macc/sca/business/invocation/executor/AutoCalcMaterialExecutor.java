/*
 * Runs the automatic material-range calculation ("卷算") for each accounting org in the scheme
 * parameters, branching on the operation key given to the constructor. For the full operation, it
 * only moves status-2 ranges of the org's delegated manufacturing orgs to status 4, which marks
 * them for re-calculation. For the undo operation, it takes a distributed lock and runs the
 * calculation itself. That run gathers candidate range ids per manufacturing org in two passes,
 * first non-configured and then configured materials, splits them into batches, and passes each
 * batch to MaterialRangeCalcServiceImpl. After each batch, one open progress record in
 * cad_aucalrangeprorecord is updated, and all records are closed once every org has been
 * processed.
 */
package kd.macc.sca.business.invocation.executor;

import com.google.common.collect.Lists;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadListUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.DynamicObjectHelper;
import kd.macc.sca.common.helper.MaterialRangeCalcHelper;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.mservice.MaterialRangeCalcService;
import kd.macc.sca.mservice.MaterialRangeCalcServiceImpl;

public class AutoCalcMaterialExecutor implements Executor {

    private static final Log LOG = LogFactory.getLog(AutoCalcMaterialExecutor.class);
    /**
     * Only these three keys are placed in operateKeySet, and execute rejects any other key before
     * it reads the parameters.
     */
    private static final String OPR_KEY_ALL = "AUTO_CALCULATION_ALL";
    private static final String OPR_KEY_ALL_RETRY = "AUTO_CALCULATION_ALL_RETRY";
    private static final String OPR_KEY_UNDO = "AUTO_CALCULATION_UNDO";
    /**
     * These are the columns read for each range in a batch, and the resulting rows are handed
     * unchanged to doCheckCalculate.
     */
    private static final String SEL_FIELD_AUTO_CALC = "id,material,materialattr";
    //每批查询物料范围数量的参数
    private static final String QUERY_MATERIAL_BATCH_SIZE_KEY = "autoCalcQueryMaterialBatchSize";
    // 心跳超时分钟数的参数
    private static final String HEART_CHECK__MINUTE_TIME_OUT = "heartCheckMinuteTimeOut";
    //支持的操作标识
    private static final Set<String> operateKeySet = new HashSet<>();
    //自动更新,锁标识
    private static final String AUTO_CALC_MATERIAL_LOCK = "auto_calc_material_lock";

    static {
        operateKeySet.add(OPR_KEY_ALL);
        operateKeySet.add(OPR_KEY_ALL_RETRY);
        operateKeySet.add(OPR_KEY_UNDO);
    }

    /**
     * Both values are fixed for the life of the instance: oprKey selects the branch in execute,
     * and both are written into every scheme log entry this executor produces.
     */
    private String entityName;
    private String oprKey;

    public AutoCalcMaterialExecutor(String entityName, String oprKey) {
        this.entityName = entityName;
        this.oprKey = oprKey;

    }

    @Override
    public boolean execute(AutoExecSchemeDTO param) {
        LOG.info("autoCalcMaterialExecutor task start, oprKey={}", oprKey);
        //校验操作标识是否受支持
        if (!operateKeySet.contains(oprKey)) {
            // The unsupported-key failure is logged before the null check on param, so the log
            // helper receives param as it was passed in.
            ScaAutoExecShemeHelper.buildSchemeLogDetail(param, SchemeExecuteResultEnum.FAIL.getValue(), entityName, oprKey, AutoExecInvEnum.FAIL.getName());
            return false;
        }
        //参数不为空
        if (param == null) {
            return false;
        }
        //核算组织列表为空则直接返回失败
        if (CadEmptyUtils.isEmpty(param.getOrgCostAccountUserList())) {
            LOG.info("autoCalcMaterialExecutor task is over, because param or accountOrg is empty!");
            ScaAutoExecShemeHelper.buildSchemeLogDetail(param, SchemeExecuteResultEnum.FAIL.getValue(), entityName, oprKey, AutoExecInvEnum.FAIL.getName());
            return false;
        }
        List<Long[]> orgCostAccountUserList = param.getOrgCostAccountUserList();
        // Only the first element of each entry, the accounting org id, is read here; null or
        // zero-length entries are skipped without logging.
        for (Long[] orgCostAccountUser : orgCostAccountUserList) {
            if (orgCostAccountUser == null || orgCostAccountUser.length <= 0) {
                continue;
            }
            Long accountOrgId = orgCostAccountUser[0];
            //撤消
            if (OPR_KEY_UNDO.equals(oprKey)) {
                LOG.info("autoCalcMaterialExecutor task undo start run,accountOrgId={}", accountOrgId);
                List<String> statusList = new ArrayList<>();
                statusList.add(String.valueOf(3));
                statusList.add(String.valueOf(0));
                statusList.add(String.valueOf(4));
                // No resume point is passed here, and the boolean result is only logged, so a
                // failed or lock-blocked org does not stop the loop or change the final success
                // entry.
                boolean result = runAllTask(accountOrgId, null, statusList);
                LOG.info("autoCalcMaterialExecutor task undo end run,accountOrgId={},result={}", accountOrgId, result);
            } else if (OPR_KEY_ALL_RETRY.equals(oprKey)) {
                //重试不做处理
            } else if (OPR_KEY_ALL.equals(oprKey)) {
                //执行新的全量
                LOG.info("autoCalcMaterialExecutor task all start run,accountOrgId={}", accountOrgId);
                // The full operation does not calculate anything here; it only re-flags ranges,
                // and the returned count is the number of ids selected for the update.
                int result = updateMaterialRangeStatus(accountOrgId);
                LOG.info("autoCalcMaterialExecutor task all end run,accountOrgId={}, result={}", accountOrgId, result);
            }
        }
        // Success is recorded once every org has been visited, whatever the individual per-org
        // results were.
        ScaAutoExecShemeHelper.buildSchemeLogDetail(param, SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, oprKey, AutoExecInvEnum.SUCCESS.getName());
        return true;
    }


    /**
     * 对核算组织，按照类型运行下计算（加锁执行）
     *
     * @param accountOrgId 核算组织
     * @param lastSuccessPointAutoCalcRangeId 上次成功处理的位置
     * @param statusList 状态列表
     * @return 是否执行成功
     */
    private boolean runAllTask(Long accountOrgId, Long lastSuccessPointAutoCalcRangeId, List<String> statusList) {
        // The lock name is a constant, so every accounting org and every executor instance contend
        // for the same lock, and only one calculation run can hold it at a time.
        DLock lock = DLock.create(AUTO_CALC_MATERIAL_LOCK,
                ResManager.loadKDString("物料范围卷算同步锁", "AutoCalcMaterialExecutor_0", "macc-sca-form"));
        // 没有获取到锁，则直接返回
        if (!lock.tryLock()) {
            LOG.info("runAllTask accountOrgId={}, get lock={} fail.", accountOrgId, AUTO_CALC_MATERIAL_LOCK);
            return false;
        }
        boolean result = false;
        try {
            result = runTask(accountOrgId, statusList, lastSuccessPointAutoCalcRangeId);
        } catch (Exception e) {
            result = false;
            LOG.error("runAllTask accountOrgId={}, error=", accountOrgId, e);
        } finally {
            if (lock != null) {
                // Closing the lock in finally releases it even when runTask throws, so a failed
                // run cannot block later runs.
                lock.close();
            }
        }
        return result;
    }

    private Long getRetryPoint() {
        QFilter qFilter = new QFilter("status", "=", "0");
        int heartCheckTimeOut = Integer.parseInt(CadBgParamUtils.getCadBgParamForString(HEART_CHECK__MINUTE_TIME_OUT, "120"));
        qFilter.and(new QFilter("lastrundate", "<", DateUtils.getLastMinute(new Date(), heartCheckTimeOut)));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_aucalrangeprorecord", "autocalcrangeid", qFilter.toArray(), "id desc", 1);
        if (CadEmptyUtils.isEmpty(dynamicObjects)) {
            return 0L;
        } else {
            return dynamicObjects.get(0).getLong("autocalcrangeid");
        }

    }

    /**
     * 对核算组织，按照类型运行下计算
     *
     * @param accountOrgId 核算组织
     * @param statusList 状态列表
     * @param lastSuccessPointAutoCalcRangeId 上次成功处理的位置
     * @return 是否执行成功
     */
    public boolean runTask(Long accountOrgId, List<String> statusList, Long lastSuccessPointAutoCalcRangeId) {
        // Returns false when no delegated manufacturing org is found or when an exception escapes
        // the org loop. Otherwise it returns true, even if every batch failed, because batch
        // failures are only counted and logged.
        long taskStartTime = System.currentTimeMillis();
        try {
            List<Long> accountOrgIdList = new ArrayList<>();
            accountOrgIdList.add(accountOrgId);
            // 获取全部受托工厂
            List<Long> produceOrgIdList = MaterialRangeCalcHelper.getDelegatedOrgIdListByOrgId(accountOrgIdList, "10", "04");
            if (CadEmptyUtils.isEmpty(produceOrgIdList)) {
                LOG.info("autoCalcMaterialExecutor task end, accountOrgId={}, produceOrgIdList is empty", accountOrgId);
                return false;
            }

            LOG.info("autoCalcMaterialExecutor task start,accountOrgId={},produceOrgId size={}", accountOrgId, produceOrgIdList.size());
            int producesTotal = 0;
            int producesSuccessCount = 0;
            int producesFailCount = 0;
            //遍历每一个生产组织，分批循环计算
            for (Long produceOrgId : produceOrgIdList) {
                LOG.info("autoCalcMaterialExecutor task cycle produceOrg process start produceOrgId={}", produceOrgId);
                int successCount = 0;
                int failCount = 0;
                int totalCount = 0;

                // Pass j=0 handles non-configured materials and pass j=1 handles configured ones.
                // The success, fail and total counters for one manufacturing org add up across
                // both passes.
                for (int j = 0; j < 2; j++) {
                    boolean configAttr = j == 1;//多次循环，false先执行，然后执行true
                    LOG.info("autoCalcMaterialExecutor task cycle config attr process start produceOrgId={},configAttr={}", produceOrgId, configAttr);

                    // 获取工厂的模拟成本类型
                    Long mockCostType = MaterialRangeCalcHelper.getMockCostTypeByProduceOrgId(produceOrgId);
                    if (CadEmptyUtils.isEmpty(mockCostType)) {
                        LOG.info("autoCalcMaterialExecutor task end produceOrgId={}, mockCostType is empty", produceOrgId);
                        continue;
                    }

                    // 获取核算规则方案
                    Long rulePlanId = MaterialRangeCalcHelper.getRulePlanIdByCostType(mockCostType);
                    if (CadEmptyUtils.isEmpty(rulePlanId)) {
                        LOG.info("autoCalcMaterialExecutor task end produceOrgId={},mockCostType={}, rulePlanId is empty", produceOrgId, mockCostType);
                        continue;
                    }

                    // 获取BOM展开规则
                    Long bomRuleId = MaterialRangeCalcHelper.getBoomRuleIdByCostType(mockCostType);
                    if (CadEmptyUtils.isEmpty(bomRuleId)) {
                        LOG.info("autoCalcMaterialExecutor task produceOrgId={},mockCostType={}, boolRuleId is empty", produceOrgId, mockCostType);

                        // In the configured pass, a missing BOM or routing rule does not skip the
                        // pass; the id is passed on to doCheckCalculate exactly as the helper
                        // returned it.
                        if (!configAttr) {
                            // 非配置件必须有BOM展开规则
                            continue;
                        }
                    }
                    // 获取工艺路线展开规则
                    Long routeRuleSettingId = MaterialRangeCalcHelper.getRouteRuleSettingIdByCostType(mockCostType);
                    if (CadEmptyUtils.isEmpty(routeRuleSettingId)) {
                        LOG.info("autoCalcMaterialExecutor task produceOrgId={}, mockCostType={}, routeRuleSettingId is empty", produceOrgId, mockCostType);
                        if (!configAttr) {
                            // 非配置件必须有工艺路线展开规则
                            continue;
                        }
                    }
                    // 此时可以按照ID集合去查对应的映射数据来做计算
                    LOG.info("autoCalcMaterialExecutor task process  check ok, produceOrgId={},mockCostType={},rulePlanId={},boolRuleId={},routeRuleSettingId={}  ",
                            produceOrgId, mockCostType, rulePlanId, bomRuleId, routeRuleSettingId);
                    // The result combines status 0, 3 and 4 ranges for this manufacturing org and
                    // configured flag, with the number of each capped by
                    // getDynamicObjectsByIdList.
                    DynamicObjectCollection dynamicObjectCollection = getDynamicObjectsByIdList(statusList, produceOrgId, lastSuccessPointAutoCalcRangeId, configAttr);
                    if (CadEmptyUtils.isEmpty(dynamicObjectCollection)) {
                        LOG.info("autoCalcMaterialExecutor task end produceOrgId={}, query from db material range is empty", produceOrgId);
                        continue;
                    }

                    List<Long> idList = getIdList(dynamicObjectCollection);
                    LOG.info("autoCalcMaterialExecutor task produceOrgId={}, query material range idList size={}", produceOrgId, idList.size());
                    // The batch size comes from a background parameter with a default of 100, so
                    // 4500 candidate ids become 45 queries, and only the last batch can be
                    // shorter.
                    int batchSize = Integer.parseInt(CadBgParamUtils.getCadBgParamForString(QUERY_MATERIAL_BATCH_SIZE_KEY, "100"));
                    List<List<Object>> splitMaterialList = CadListUtils.splitLists(new ArrayList<>(idList), batchSize);
                    for (List<Object> materialList : splitMaterialList) {
                        List<Long> idsBatch = (List) materialList;
                        QFilter qFilterBatch = new QFilter("id", "in", idsBatch);
                        // Each batch is queried again by id with the columns the calculation
                        // needs; if none of the ids still exist, the batch is skipped without
                        // being counted.
                        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_autocalcmatrange", SEL_FIELD_AUTO_CALC, qFilterBatch.toArray());
                        if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                            LOG.info("autoCalcMaterialExecutor task produceOrgId={}, query material range idList batch result is empty", produceOrgId);
                            continue;
                        }
                        LOG.info("autoCalcMaterialExecutor task produceOrgId={}, query material range idList batch result size={}", produceOrgId, dynamicObjects.size());
                        try {
                            //执行模拟算法计算
                            long startTime = System.currentTimeMillis();
                            MaterialRangeCalcService materialRangeCalcService = new MaterialRangeCalcServiceImpl();
                            int success = materialRangeCalcService.doCheckCalculate(dynamicObjects, rulePlanId,
                                    mockCostType, bomRuleId, routeRuleSettingId, idsBatch, configAttr);
                            int total = dynamicObjects.size();
                            // The calculation returns only a success count, so the failures are
                            // derived from it: a batch of 100 rows with 97 successes adds 3 to
                            // failCount and 100 to totalCount.
                            int fail = total - success;
                            successCount += success;
                            failCount += fail;
                            totalCount += total;
                            //更新[卷算范围执行记录]
                            updateAutoTaskProcessRecord(idsBatch, success, fail);
                            LOG.info("autoCalcMaterialExecutor task batch doCheckCalculate success,produceOrgId={},success={},costTime={}ms", produceOrgId, success, System.currentTimeMillis() - startTime);
                        } catch (Exception e) {
                            // A batch that throws is counted entirely as failed, while totalCount
                            // for the org is left unchanged.
                            failCount += dynamicObjects.size();
                            LOG.error("autoCalcMaterialExecutor task batch doCheckCalculate error,produceOrgId={},e=", produceOrgId, e);
                        }
                    }
                    LOG.info("autoCalcMaterialExecutor task cycle config attr process end produceOrgId={},configAttr={},successCount={}, failCount={}", produceOrgId, configAttr, successCount, failCount);
                }

                producesTotal += totalCount;
                producesSuccessCount += successCount;
                producesFailCount += failCount;
                LOG.info("autoCalcMaterialExecutor task cycle produceOrg process end produceOrgId={},totalCount={}, successCount={},failCount={}", produceOrgId, totalCount, successCount, failCount);
            }
            LOG.info("autoCalcMaterialExecutor task end accountOrgId={},producesTotal={},producesSuccessCount={}, producesFailCount={},costTime={}ms", accountOrgId, producesTotal, producesSuccessCount, producesFailCount, System.currentTimeMillis() - taskStartTime);
            //更新这次任务的最后处理位标标志
            updateAutoTaskFinalProcessRecord();
            return true;
        } catch (Exception e) {
            LOG.error("autoCalcMaterialExecutor task accountOrgId={}, error=", accountOrgId, e);
            return false;
        }
    }

    //更新[卷算范围执行记录]最后一次执行标志
    private void updateAutoTaskFinalProcessRecord() {
        // Every row of the progress table is set to status 1, so updateAutoTaskProcessRecord finds
        // no open status-0 record afterwards and the next run starts a new one.
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter("status", Types.VARCHAR, "1");
        DB.execute(new DBRoute("cal"), "update t_cad_aucalrangeprorecord set fstatus = ? where 1 = 1", params);
    }

    //更新[卷算范围执行记录]最后一次处理位置
    private void updateAutoTaskProcessRecord(List<Long> idsBatch, int success, int fail) {
        // The position stored is the last id of the batch in list order. Because the candidate
        // list holds status-0 ids first and then status 3 and 4, this id is not necessarily the
        // largest id.
        Long lastId = idsBatch.get(idsBatch.size() - 1);
        QFilter qFilter = new QFilter("status", "=", "0");
        // The open record is the one with status 0; if none exists, a new record is created with
        // this batch's counts as its starting values.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_aucalrangeprorecord", "id,autocalcrangeid,lastrundate,status,success,fail", qFilter.toArray());
        if (dynamicObject == null) {
            DynamicObject dynamicObjectAdd = BusinessDataServiceHelper.newDynamicObject("cad_aucalrangeprorecord");
            dynamicObjectAdd.set("autocalcrangeid", lastId);
            dynamicObjectAdd.set("lastrundate", new Date());
            dynamicObjectAdd.set("status", "0");
            dynamicObjectAdd.set("success", success);
            dynamicObjectAdd.set("fail", fail);
            dynamicObjectAdd.set("total", success + fail);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObjectAdd});
        } else {
            // The update adds to the stored success, fail and total values in the database instead
            // of overwriting them, while the position and run date are replaced with this batch's
            // values.
            SqlParameter[] params = new SqlParameter[6];
            params[0] = new SqlParameter("autocalcrangeid", Types.BIGINT, lastId);
            params[1] = new SqlParameter("lastrundate", Types.DATE, new Date());
            params[2] = new SqlParameter("success", Types.BIGINT, success);
            params[3] = new SqlParameter("fail", Types.BIGINT, fail);
            params[4] = new SqlParameter("total", Types.BIGINT, success + fail);
            params[5] = new SqlParameter("id", Types.BIGINT, dynamicObject.getLong("id"));
            DB.execute(new DBRoute("cal"), "update t_cad_aucalrangeprorecord set fautocalcrangeid = ?, flastrundate=?, fsuccess =fsuccess+ ?, ffail = ffail+?, ftotal = ftotal+? where fid = ?", params);
        }
    }

    private List<Long> getIdList(DynamicObjectCollection dynamicObjectCollection) {
        List<Long> idList = new ArrayList<>();
        dynamicObjectCollection.forEach(item -> idList.add(item.getLong("id")));
        return idList;
    }

    private DynamicObjectCollection getDynamicObjectsByIdList(List<String> statusList, Long produceOrgId, Long lastSuccessPointAutoCalcRangeId, boolean configAttr) {
        // Ranges are filtered by manufacturing org and by the configured-material flag of the
        // current pass; the status filters below are added on top of this.
        QFilter qFilter = new QFilter("manuorg", "=", produceOrgId);
        qFilter.and(new QFilter("configmat", "=", configAttr));
        // 各状态每次查询的数量上限
        int autoCalcMatBatchSize = CadBgParamUtils.getCadParamForInt("autoCalcMatBatchSize", 5000);
        int autoCalcFailMatBatchSize = CadBgParamUtils.getCadParamForInt("autoCalcFailMatBatchSize", 1000);
        int autoReCalcMatBatchSize = CadBgParamUtils.getCadParamForInt("autoReCalcMatBatchSize", 3000);

        // 查询状态为3的数据，按同步时间倒序
        QFilter statusFilter = new QFilter("status", "=", "3");
        // Status-3 rows are taken newest sync date first, with a default limit of 1000, and
        // status-4 rows with a default limit of 3000.
        DynamicObjectCollection failMaterialDyos = QueryServiceHelper.query("cad_autocalcmatrange", "id", new QFilter[]{qFilter, statusFilter}, "syndate desc", autoCalcFailMatBatchSize);
        // 查询状态为4（需要再次卷算）的数据
        statusFilter = new QFilter("status", "=", "4");
        DynamicObjectCollection reCalcMaterialDyos = QueryServiceHelper.query("cad_autocalcmatrange", "id", new QFilter[]{qFilter, statusFilter}, null, autoReCalcMatBatchSize);

        // The status-0 limit is whatever remains of the overall limit. For example, with the
        // defaults and 800 status-3 rows plus 2000 status-4 rows, the count is 2800, so at most
        // 5000 - 2800 = 2200 status-0 rows are taken.
        int count = failMaterialDyos.size() + reCalcMaterialDyos.size();
        if (autoCalcMatBatchSize > count) {
            autoCalcMatBatchSize -= count;
        } else {
            // If the status-3 and status-4 rows together reach the overall limit, no status-0 rows
            // are taken.
            autoCalcMatBatchSize = 0;
        }
        // 查询状态为0的数据
        statusFilter = new QFilter("status", "=", "0");
        DynamicObjectCollection initCalcMaterialDyos = QueryServiceHelper.query("cad_autocalcmatrange", "id", new QFilter[]{qFilter, statusFilter}, null, autoCalcMatBatchSize);
        // The status-0 collection is reused as the result, so the ids come in the order status 0,
        // then 3, then 4.
        initCalcMaterialDyos.addAll(failMaterialDyos);
        initCalcMaterialDyos.addAll(reCalcMaterialDyos);
        return initCalcMaterialDyos;
    }

    private int updateMaterialRangeStatus(Long accountOrgId) {
        List<Long> accountOrgIdList = new ArrayList<>();
        accountOrgIdList.add(accountOrgId);
        // 获取全部受托工厂
        List<Long> produceOrgIdList = MaterialRangeCalcHelper.getDelegatedOrgIdListByOrgId(accountOrgIdList, "10", "04");
        // 更新物料范围状态
        QFilter qFilter = new QFilter("manuorg", "in", produceOrgIdList);
        // Only ranges in status 2 are selected; each of them is moved to status 4 by the update
        // below.
        qFilter.and(new QFilter("status", "in", new String[]{"2"}));

        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("cad_autocalcmatrange", "id", qFilter.toArray());
        if (CadEmptyUtils.isEmpty(dynamicObjectCollection)) {
            return 0;
        }
        List<Object> ids = DynamicObjectHelper.getFieldList(dynamicObjectCollection, "id");
        // Ids are updated in groups of at most 5000 per SQL statement; for example, 12000 ids
        // produce three statements of 5000, 5000 and 2000 ids.
        Lists.partition(ids, 5000).forEach(
                idList -> {
                    // The ids are numeric values read from the id field and are joined directly
                    // into the IN list.
                    String sql = "update t_cad_autocalcmatrange set fstatus='4' where fid in (" + StringUtils.join(idList.toArray(), ",") + ")";
                    DB.execute(DBRoute.of("cal"), sql);
                });
        // The returned value is the number of ids selected beforehand, not a row count reported by
        // the database.
        return ids.size();
    }

}
