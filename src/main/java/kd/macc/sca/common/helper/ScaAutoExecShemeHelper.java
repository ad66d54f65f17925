/*
 * Runs a saved auto-execution scheme and records what happened. It loads the scheme record, gives
 * up early if the scheme is disabled or has no executor, and copies the scheme's operation rows
 * and org rows into an AutoExecSchemeDTO. It then times an AutoExecInvocationChain run over that
 * DTO and saves the DTO's SchemeLog as a log record with detail and sub-detail entries. The
 * remaining public helpers resolve users, cost centers and cost accounts from the DTO's [org, cost
 * account, user] rows. The two buildSchemeLogDetail overloads append labelled detail rows to the
 * same SchemeLog that writeSchemeLog later persists.
 */
package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLog;
import kd.macc.cad.common.dto.SchemeLogDetail;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.sca.business.invocation.AutoExecInvocationChain;
import kd.macc.sca.common.enums.ExecuteTypeEnum;

/**
 * Stateless helper made only of static methods; the logger is its one field, so any thread can
 * call it without setup.
 */
public class ScaAutoExecShemeHelper {

    private static final Log logger = LogFactory.getLog(ScaAutoExecShemeHelper.class);

    /**
     * 获取业务对象与操作key与名称的映射
     * @return
     */
    public static Map<String, LocaleString> getBussinessAndOperKeyNameMap(){
        // A new map is built on every call, so a caller can change the result without affecting
        // other callers. The capacity of 32 is only a starting size: more keys than that are put
        // below, and the map grows past it. Entity numbers, report keys and operation keys all
        // share this one key space.
        Map<String, LocaleString> businessAndoOperKeyNameMap = new HashMap<>(32,0.75F);
        /*
         * 业务对象
         */
        businessAndoOperKeyNameMap.put("cad_costobject", new LocaleString(ResManager.loadKDString("成本核算对象", "ScaAutoExecShemeHelper_0", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("sca_resourceuse", new LocaleString(ResManager.loadKDString("资源耗用量归集", "ScaAutoExecShemeHelper_1", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("cad_plannedoutputbill", new LocaleString(ResManager.loadKDString("计划产量归集", "ScaAutoExecShemeHelper_2", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("cad_factnedoutputbill", new LocaleString(ResManager.loadKDString("完工产量归集", "ScaAutoExecShemeHelper_3", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("sca_matusecollect", new LocaleString(ResManager.loadKDString("材料耗用归集", "ScaAutoExecShemeHelper_4", "macc-sca-form")));
        // The sca_ and aca_ variants load the same resource id, so both entities show the same
        // display text in the log.
        businessAndoOperKeyNameMap.put("aca_matusecollect", new LocaleString(ResManager.loadKDString("材料耗用归集", "ScaAutoExecShemeHelper_4", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("sca_mfgfeebill", new LocaleString(ResManager.loadKDString("制造费用归集", "ScaAutoExecShemeHelper_5", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("aca_mfgfeebill", new LocaleString(ResManager.loadKDString("制造费用归集", "ScaAutoExecShemeHelper_5", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("sca_matalloc", new LocaleString(ResManager.loadKDString("材料耗用分配", "ScaAutoExecShemeHelper_6", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("aca_matalloc", new LocaleString(ResManager.loadKDString("材料耗用分配", "ScaAutoExecShemeHelper_6", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("sca_mfgfeealloc", new LocaleString(ResManager.loadKDString("制造费用分配", "ScaAutoExecShemeHelper_7", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("aca_mfgfeealloccc", new LocaleString(ResManager.loadKDString("制造费用分配（成本中心间）", "ScaAutoExecShemeHelper_8", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("aca_mfgfeeallocco", new LocaleString(ResManager.loadKDString("制造费用分配（成本中心）", "ScaAutoExecShemeHelper_9", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("cad_costbom", new LocaleString(ResManager.loadKDString("同步制造BOM", "ScaAutoExecShemeHelper_10", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("cad_router", new LocaleString(ResManager.loadKDString("同步制造工艺路线", "ScaAutoExecShemeHelper_11", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("cad_bomsetting", new LocaleString(ResManager.loadKDString("成本BOM设置", "ScaAutoExecShemeHelper_21", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("cad_routersetting", new LocaleString(ResManager.loadKDString("成本工艺路线设置", "ScaAutoExecShemeHelper_22", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("sca_purchpricediff", new LocaleString(ResManager.loadKDString("差异归集单", "ScaAutoExecShemeHelper_12", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("sca_finishcalwizards", new LocaleString(ResManager.loadKDString("完工产品结算", "ScaAutoExecShemeHelper_13", "macc-sca-form")));
        // cad_mfgfeebill reuses the label resource of sca_mfgfeebill and aca_mfgfeebill, so all
        // three display the same text.
        businessAndoOperKeyNameMap.put("cad_mfgfeebill", new LocaleString(ResManager.loadKDString("制造费用归集", "ScaAutoExecShemeHelper_5", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("eca_workhoursfee", new LocaleString(ResManager.loadKDString("工时费用归集", "ScaAutoExecShemeHelper_19", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("cad_mfgfeeallocco", new LocaleString(ResManager.loadKDString("成本中心内分配", "ScaAutoExecShemeHelper_20", "macc-sca-form")));

        businessAndoOperKeyNameMap.put("sca_salorderstdcalclog", new LocaleString(ResManager.loadKDString("跟踪号成本卷算日志", "ScaAutoExecShemeHelper_25", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("sca_plancostcalclog", new LocaleString(ResManager.loadKDString("计划成本计算日志", "ScaAutoExecShemeHelper_26", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("cad_calcruleplan", new LocaleString(ResManager.loadKDString("执行采购取价", "ScaAutoExecShemeHelper_27", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("aca_realtimecalclog", new LocaleString(ResManager.loadKDString("实时成本计算日志", "ScaAutoExecShemeHelper_33", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("aca_terminalcalwizards", new LocaleString(ResManager.loadKDString("期末成本计算向导", "ScaAutoExecShemeHelper_53", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("cad_autocalcmatrangelog", new LocaleString(ResManager.loadKDString("标准成本卷算(自动卷算)日志", "ScaAutoExecShemeHelper_35", "macc-sca-form")));
        
        /*
         * 系统参数
         * 成本核算系统参数
         */
        businessAndoOperKeyNameMap.put("cad_purprices", new LocaleString(ResManager.loadKDString("物料标准价目表", "ScaAutoExecShemeHelper_40", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("cad_outsourceprice", new LocaleString(ResManager.loadKDString("产品委外标准价目表", "ScaAutoExecShemeHelper_41", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("cad_resourceout", new LocaleString(ResManager.loadKDString("外协资源标准费率价目表", "ScaAutoExecShemeHelper_42", "macc-sca-form")));
        
        /*
         * 执行报告解析
         */
        businessAndoOperKeyNameMap.put("colreport", new LocaleString(ResManager.loadKDString("归集报告", "ScaAutoExecShemeHelper_54", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("calcreport", new LocaleString(ResManager.loadKDString("计算报告", "ScaAutoExecShemeHelper_55", "macc-sca-form")));
        
        /*
         * 操作
         * 操作key、操作名称
         */
        businessAndoOperKeyNameMap.put("COSTBOM", new LocaleString(ResManager.loadKDString("同步制造BOM", "ScaAutoExecShemeHelper_10", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("ROUTER", new LocaleString(ResManager.loadKDString("同步制造工艺路线", "ScaAutoExecShemeHelper_11", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("REFRESHBOM", new LocaleString(ResManager.loadKDString("刷新BOM", "ScaAutoExecShemeHelper_23", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("REFRESHROUTE", new LocaleString(ResManager.loadKDString("刷新工艺路线", "ScaAutoExecShemeHelper_24", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("SYSIMPORT", new LocaleString(ResManager.loadKDString("从内部系统导入", "ScaAutoExecShemeHelper_46", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("ALLOC", new LocaleString(ResManager.loadKDString("分配", "ScaAutoExecShemeHelper_15", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("ODERIMPORT", new LocaleString(ResManager.loadKDString("从生产工单导入", "ScaAutoExecShemeHelper_47", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("PROREPORT", new LocaleString(ResManager.loadKDString("从工序汇报导入", "ScaAutoExecShemeHelper_48", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("IMPORT", new LocaleString(ResManager.loadKDString("导入数据", "ScaAutoExecShemeHelper_49", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("STDCOSTCALC", new LocaleString(ResManager.loadKDString("开启卷算（按跟踪号进行卷算）", "ScaAutoExecShemeHelper_28", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("AUTOCALC", new LocaleString(ResManager.loadKDString("工单关闭自动完工结算。", "ScaAutoExecShemeHelper_29", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("AUTOCALC_PB", new LocaleString(ResManager.loadKDString("工单关闭自动完工结算（兜底方案）", "ScaAutoExecShemeHelper_30", "macc-sca-form")));
        // FINISH_CALC shares resource id _13 with sca_finishcalwizards.
        businessAndoOperKeyNameMap.put("FINISH_CALC", new LocaleString(ResManager.loadKDString("完工产品结算", "ScaAutoExecShemeHelper_13", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("PLANCOSTCALC", new LocaleString(ResManager.loadKDString("计划成本计算", "ScaAutoExecShemeHelper_31", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("PURCHASEPRICING", new LocaleString(ResManager.loadKDString("取价", "ScaAutoExecShemeHelper_36", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("REALTIMECALC", new LocaleString(ResManager.loadKDString("实时成本计算", "ScaAutoExecShemeHelper_34", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("ACTCOSTCALC", new LocaleString(ResManager.loadKDString("期末成本计算", "ScaAutoExecShemeHelper_52", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("AUTO_CALCULATION_ALL", new LocaleString(ResManager.loadKDString("自动卷算(按非跟踪号进行卷算)", "ScaAutoExecShemeHelper_37", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("AUTO_CALCULATION_ALL_RETRY", new LocaleString(ResManager.loadKDString("自动卷算补偿(按非跟踪号进行卷算)", "ScaAutoExecShemeHelper_38", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("AUTO_CALCULATION_UNDO", new LocaleString(ResManager.loadKDString("自动卷算(按失败物料进行卷算)", "ScaAutoExecShemeHelper_39", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("AUTO_IMPORT_MATERIAL", new LocaleString(ResManager.loadKDString("自动导入", "ScaAutoExecShemeHelper_50", "macc-sca-form")));
        businessAndoOperKeyNameMap.put("CLEAR_DATA", new LocaleString(ResManager.loadKDString("清理数据", "ScaAutoExecShemeHelper_51", "macc-sca-form")));
        return businessAndoOperKeyNameMap;
    }

    /**
     * 根据方案id执行方案
     * @param userId 操作人可不传，则取方案中的执行人
     */
    public static void executeSchemeById(ExecuteTypeEnum executeType,Object schemeId,Object userId,Object appId){
        // 获取方案
        DynamicObject scheme =  BusinessDataServiceHelper.loadSingle(schemeId, "sca_autoexecsheme");
        // A scheme whose enable field is "0" stops here. No log record is written for it.
        if ("0".equals(scheme.getString("enable"))) {
            logger.error("禁用的自动执行方案，不执行。");
            return;
        }
        // With no explicit user, the scheme's own executor must have a non-zero id. Otherwise the
        // method returns without running the chain or writing a log.
        if (null==userId && scheme.getLong("executor.id")==0){
            logger.error("没有设置执行人，不执行。");
            return ;
        }
        // The DTO is filled before the start time is taken, so the loading and copying work is not
        // counted in the logged duration.
        AutoExecSchemeDTO autoExecSchemeDTO = new AutoExecSchemeDTO();
        buildAutoExecSchemeDTO(scheme,autoExecSchemeDTO,userId,appId);
        // 方案执行前，设置时间
        autoExecSchemeDTO.getSchemeLog().setStarttime(TimeServiceHelper.now());
        autoExecSchemeDTO.getSchemeLog().setExecuteType(executeType.getValue());
        // The chain gets the populated DTO, and the SchemeLog inside that same DTO is what gets
        // written afterwards. Any result or detail recorded into it during exec is therefore
        // persisted.
        AutoExecInvocationChain invocationChain = new AutoExecInvocationChain(autoExecSchemeDTO);
        invocationChain.exec();
        // 方案执行后，设置时间
        autoExecSchemeDTO.getSchemeLog().setEndtime(TimeServiceHelper.now());
        // The scheme id is set only after execution. writeSchemeLog reads it as the log's scheme
        // reference.
        autoExecSchemeDTO.getSchemeLog().setSchemeId(scheme.getLong("id"));
        writeSchemeLog(autoExecSchemeDTO);
    }

    /**
     * 从values数组列表中获取指定索引位置的元素列表
     * @param sourceList 数组列表
     * @param index 索引位置
     * @return 指定索引位置的元素列表
     */
    public static List<Long> getTargetList(List<Long[]> sourceList,int index){
        // Takes one column out of a list of arrays, in list order. Every array must be longer than
        // index, or an ArrayIndexOutOfBoundsException is thrown. For example, [[1,2,3],[4,5,6]]
        // with index 2 gives [3,6].
        List<Long> targetList = new ArrayList<>(sourceList.size());
        for (Long[] source : sourceList) {
            targetList.add(source[index]);
        }
        return targetList;
    }
    
    /**
     * 获取组织与成本中心的映射。
     * @param orgList
     * @return Map<组织, List<成本中心>>
     */
    public static Map<Long, List<Long>> getOrgCostCenterMap(List<Long> orgList){
        // Runs one cost-center query per org. A duplicate org in the list just overwrites its key
        // with the same query result.
        Map<Long, List<Long>> resultMap = new HashMap<>(16);
        for (Long org : orgList) {
            List<Long> costCenters = getCostCenterByOrg(org);
            resultMap.put(org, costCenters);
        }
        return resultMap;
    }
    
    /**
     * 根据组织，获取用户。
     * @param orgId
     * @param orgCostAccountUserList [[组织,成本核算体系,用户],[],...]
     * @return
     */
    public static List<Long> getUserIdsByOrg(Long orgId,List<Long[]> orgCostAccountUserList){
        // Matches on column 0 (org) and keeps column 2 (user) only when it is non-null and
        // non-zero. Column 0 must not be null, because longValue would throw. Rows
        // [[10,20,100],[10,21,0],[11,20,101]] with org 10 give [100]. If a user appears in two
        // matching rows, it is returned twice.
        List<Long> result = new ArrayList<>(16);
        for (Long[] info : orgCostAccountUserList) {
            if (orgId.longValue() == info[0].longValue() && info[2] != null && info[2].longValue() != 0L) {
                result.add(info[2]);
            }
        }
        return result;
    }

    /**
     * 根据组织、成本核算体系，获取用户.
     * @param orgId
     * @param costAccountId
     * @param orgCostAccountUserList [[组织,成本核算体系,用户],[],...]
     * @return
     */
    public static List<Long> getUserIdsByOrgCostAccount(Long orgId,Long costAccountId,List<Long[]> orgCostAccountUserList){
        // Same as getUserIdsByOrg, but column 1 must also equal the cost account. Both column 0
        // and column 1 must be non-null.
        List<Long> result = new ArrayList<>(16);
        for (Long[] info : orgCostAccountUserList) {
            if (orgId.longValue() == info[0].longValue() &&
                    costAccountId.longValue() == info[1].longValue() && info[2] != null && info[2].longValue() != 0L) {
                result.add(info[2]);
            }
        }
        return result;
    }

    /**
     * 获取核算组织与用户有权限的制造组织、成本中心的映射
     * @param acctOrgIds 核算组织
     * @param appNum
     * @param entityId
     * @return Map<"manuorg"/"costcenter", Map<核算组织, List<制造组织/成本中心>>>
     */
    public static Map<String, Map<Long, List<Long>>> getOrgAndSysImportCostCostCenterMap(List<Long> acctOrgIds, String appNum,String entityId){
        // Every account org gets an entry in both inner maps, "manuorg" and "costcenter". If
        // acctOrgIds is empty, the result has neither key, so get("manuorg") returns null for the
        // caller.
        Map<String, Map<Long, List<Long>>> resultMap = new HashMap<>(16);
        for (Long orgId: acctOrgIds){
            List<Long> manuOrgList = new ArrayList<>();
            List<Long> costCenterIds = new ArrayList<>();
            boolean isEnableMultiFactory = kd.macc.cad.common.helper.OrgHelper.isOrgEnableMultiFactory(orgId);
            if (isEnableMultiFactory){
                // 制造组织为空时，取用户有权限的生产组织
                if (CadEmptyUtils.isEmpty(manuOrgList)) {
                    // The production orgs come from the user's permissions for this account org,
                    // entity and app number.
                    manuOrgList = kd.macc.cad.common.helper.ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId,entityId,appNum);
                }
                // getCenterIdsByManuOrgIds never returns an empty set. When nothing matches, this
                // org's cost center list becomes [-1].
                Set<Long> centerIdsByManuOrgIds = getCenterIdsByManuOrgIds(orgId, manuOrgList, appNum);
                if (!CadEmptyUtils.isEmpty(centerIdsByManuOrgIds)) {
                    costCenterIds = new ArrayList<>(centerIdsByManuOrgIds);
                }
            }else {
                // Without multi-factory, the manuorg list for this org stays empty and the cost
                // centers come straight from the org helper.
                costCenterIds = kd.macc.cad.common.helper.OrgHelper.getCostCentersByOrg(orgId);
            }
            // computeIfAbsent creates each inner map the first time an org is stored.
            resultMap.computeIfAbsent("manuorg",s-> new HashMap<>()).put(orgId, manuOrgList);
            resultMap.computeIfAbsent("costcenter",s-> new HashMap<>()).put(orgId, costCenterIds);
        }
        return resultMap;
    }

    /**
     * 根据核算组织、制造组织获取已审核且当前有效的成本中心，无结果时返回[-1]
     * @param orgId
     * @param manuList
     * @param appId 为空时取sca
     * @return 成本中心id集合
     */
    public static Set<Long> getCenterIdsByManuOrgIds(Long orgId,List<Long> manuList,String appId){
        // A null or empty app id falls back to "sca", which is matched against the appnum field.
        if(CadEmptyUtils.isEmpty(appId)){
            appId = "sca";
        }
        Set<Long> centerIds = new HashSet<>(20);
        Set<Long> allCenterIds = new HashSet<>(20);
        Date nowTime = new Date();
        // The filters AND together the account org, the listed manufacturing orgs, bill status C
        // and the app number. They also require a validity window that contains now: effectdate <=
        // now < expdate.
        QFilter qFilter = new QFilter("org","=",orgId);
        qFilter.and("manuorg","in",manuList);
        qFilter.and("billstatus","=","C");
        qFilter.and("effectdate","<=",nowTime);
        qFilter.and("expdate",">",nowTime);
        qFilter.and("appnum", "=", appId);
        // Each entry row gives one cost center id. The HashSet removes duplicates when several
        // rows name the same center.
        DataSet costCenterDs = QueryServiceHelper.queryDataSet("getCenterIdsByManuOrgIds", "cad_centermanuorg", "entryentity.costcenter as costcenterid", qFilter.toArray(), null);
        for (Row costCenter : costCenterDs) {
            allCenterIds.add(costCenter.getLong("costcenterid"));
        }
        // The DataSet is closed only after the loop has read every row.
        costCenterDs.close();
        // The second query runs only when the first found ids, and it keeps only ids whose
        // bos_costcenter record has orgduty 4. For example, ids {7,8} where only 8 has orgduty 4
        // give {8}.
        if (!CadEmptyUtils.isEmpty(allCenterIds)) {
            QFilter ccFilter = new QFilter("id", "in", allCenterIds);
            ccFilter.and(new QFilter("orgduty", "=", Long.valueOf(4L)));
            DataSet basicCostCenterDs = QueryServiceHelper.queryDataSet("getCenterIds", "bos_costcenter", "id", ccFilter.toArray(), null);
            for (Row costCenter : basicCostCenterDs) {
                centerIds.add(costCenter.getLong("id"));
            }
            basicCostCenterDs.close();
        }
        // The result is never empty: a caller that puts it into an "in" filter gets a condition on
        // -1 instead of an empty list.
        if(CadEmptyUtils.isEmpty(centerIds)){
            centerIds.add(-1L);
        }

        return  centerIds;
    }

    /**
     * 根据组织，获取成本中心
     * @param orgId
     * @return
     */
    private static List<Long> getCostCenterByOrg(Long orgId){
        List<Long> result = new ArrayList<>();
        // Both filters are passed as an array and must hold together: the accounting org matches
        // and orgduty is 4.
        QFilter orgFilter = new QFilter("accountorg", "=", orgId);
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id", new QFilter[] { orgFilter, orgdutyFilter }, null);
        // The null guard means the method returns an empty list rather than failing.
        if (costCenters != null) {
            for (DynamicObject costCenter : costCenters) {
                result.add(costCenter.getLong("id"));
            }
        }
        return result;
    }

    /**
     * 获取组织与成本核算体系的映射。
     * @param orgList
     * @param costAccountList
     * @return Map<组织, List<成本核算体系>>
     */
    public static Map<Long, List<Long>> getOrgCostAccountMap(List<Long> orgList,List<Long> costAccountList,String appNum){
        // orgList and costAccountList are read as parallel lists, so costAccountList must be at
        // least as long as orgList. For orgs [1,1] with accounts [5,7], the result is {1:[5,7]}.
        // For orgs [1,1] with accounts [5,5], it is {1:[5,5]}, because duplicates are kept.
        Map<Long, List<Long>> orgCostAccountMap = new HashMap<>(16);
        for (int i = 0; i < orgList.size(); i++) {
            Long orgId = orgList.get(i);
            Long costAccount = costAccountList.get(i);
            // 单据上有成本核算体系
            if (costAccount != null && costAccount.longValue() != 0L) {
                List<Long> costAccountIds = orgCostAccountMap.get(orgId);
                if (costAccountIds == null) {
                    costAccountIds = new ArrayList<Long>(1);
                }
                costAccountIds.add(costAccount);
                orgCostAccountMap.put(orgId, costAccountIds);
            }
            // 单据上没有成本核算体系
            else {
                // A null or zero account means every cost account found for the org and app number
                // is used. This put replaces anything already stored for the org: orgs [1,1] with
                // accounts [5,0] end up with only the looked-up list, and 5 is dropped.
                DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgId, true, appNum);
                List<Long> ids = costAccounts.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                orgCostAccountMap.put(orgId, ids);
            }
        }
        return orgCostAccountMap;
    }
    
    /**
     * 将内存中的日志保存到DB中
     * @param autoExecSchemeDTO
     */
    private static void writeSchemeLog(AutoExecSchemeDTO autoExecSchemeDTO){
        // 写入 sca_schemelog
        SchemeLog schemeLog = autoExecSchemeDTO.getSchemeLog();
        // Builds one new log record per run. The header fields come from the SchemeLog and the
        // DTO's app number and executor.
        DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("sca_schemelog");
        dObj.set("scheme", schemeLog.getSchemeId());
        dObj.set("starttime", schemeLog.getStarttime());
        dObj.set("endtime", schemeLog.getEndtime());
        dObj.set("executeresult", schemeLog.getExecuteResult());
        dObj.set("appnum",autoExecSchemeDTO.getAppnum());
        dObj.set("executor",autoExecSchemeDTO.getExecutor());
        dObj.set("executetype",schemeLog.getExecuteType());

        // The duration text is derived from the two times the caller set around the chain run.
        dObj.set("executetime", getEexcuteTime(schemeLog.getStarttime(), schemeLog.getEndtime())); 

        // 写入日志明细
        DynamicObjectCollection entryentity = dObj.getDynamicObjectCollection("entryentity");
        // Each detail becomes one entry row, in the order the details were appended.
        List<SchemeLogDetail> schemeLogDetail = schemeLog.getSchemeLogDetail();
        for (SchemeLogDetail logDetail : schemeLogDetail) {
            DynamicObject entry = entryentity.addNew();
            entry.set("businessname",  logDetail.getBusinessname());
            entry.set("opername", logDetail.getOpername());
            entry.set("detail", logDetail.getDetail());
            // 写入成功归集单据明细
            List<SchemeLogSubDetail> schemeLogSubDetail = logDetail.getSchemeLogSubDetail();
            // Sub-entry rows are written only when a detail carries a non-empty sub-detail list.
            // Each element gives one row of org, cost center, cost account and success quantity.
            if (!CadEmptyUtils.isEmpty(schemeLogSubDetail)) {
                DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
                for (SchemeLogSubDetail subDetail : schemeLogSubDetail) {
                    DynamicObject subEntry = subEntryEntity.addNew();
                    subEntry.set("org", subDetail.getOrgId());
                    subEntry.set("costcenter", subDetail.getCostCenterId());
                    subEntry.set("costaccount", subDetail.getCostAccountId());
                    subEntry.set("successqty", subDetail.getSuccessqty());
                }
            }
        }

        // 删除开始时间7天前的日志
        Date delDate = DateUtils.getLastSeveralDay(schemeLog.getStarttime(),-7);
        QFilter delDateQF = new QFilter("starttime", "<", delDate);
        // The delete runs before the save, and the new record's start time is not earlier than the
        // cut-off, so the new record is never purged by it.
        DeleteServiceHelper.delete("sca_schemelog", new QFilter[]{delDateQF});
        // 落库
        SaveServiceHelper.save(new DynamicObject[] { dObj });
    }
    
    /**
     * 方案日志中的明细及成功单据明细
     * @param autoExecSchemeDTO
     * @param executeResult 方案执行的结果
     * @param entityName
     * @param operKey
     * @param detail
     * @param schemeLogSubDetail
     */
    public static void buildSchemeLogDetail(AutoExecSchemeDTO autoExecSchemeDTO,String executeResult,String entityName, String operKey, String detail, List<SchemeLogSubDetail> schemeLogSubDetail) {
        // 设置方案执行结果
        if (executeResult != null) {
            // A null result keeps the previous value, and a non-null one overwrites it, so the
            // last non-null call wins. For example, "success", then null, then "fail" leaves
            // "fail".
            autoExecSchemeDTO.getSchemeLog().setExecuteResult(executeResult);
        }
        
        List<SchemeLogDetail> schemeLogDetailList = autoExecSchemeDTO.getSchemeLog().getSchemeLogDetail();
        // The label map is rebuilt on each call. entityName and operKey must both be keys of it;
        // otherwise get returns null, toString throws a NullPointerException and no detail is
        // appended.
        Map<String, LocaleString> bussinessAndOperKeyNameMap = getBussinessAndOperKeyNameMap();
        SchemeLogDetail schemeLogDetail = new SchemeLogDetail();
        schemeLogDetail.setBusinessname(bussinessAndOperKeyNameMap.get(entityName).toString());
        schemeLogDetail.setOpername(bussinessAndOperKeyNameMap.get(operKey).toString());
        schemeLogDetail.setDetail(detail);
        // The sub-detail list is stored by reference. writeSchemeLog turns each of its elements
        // into one sub-entry row.
        schemeLogDetail.setSchemeLogSubDetail(schemeLogSubDetail);
        
        schemeLogDetailList.add(schemeLogDetail);
    }
    
    /**
     * 方案日志中的明细
     */
    public static void buildSchemeLogDetail(AutoExecSchemeDTO autoExecSchemeDTO,String executeResult,String entityName, String operKey, String detail) {
        // 设置方案执行结果
        if (executeResult != null) {
            autoExecSchemeDTO.getSchemeLog().setExecuteResult(executeResult);
        }

        // Same as the overload above, but the detail gets no sub-detail list. Unknown keys fail in
        // the same way.
        List<SchemeLogDetail> schemeLogDetailList = autoExecSchemeDTO.getSchemeLog().getSchemeLogDetail();
        Map<String, LocaleString> bussinessAndOperKeyNameMap = getBussinessAndOperKeyNameMap();
        SchemeLogDetail schemeLogDetail = new SchemeLogDetail();
        schemeLogDetail.setBusinessname(bussinessAndOperKeyNameMap.get(entityName).toString());
        schemeLogDetail.setOpername(bussinessAndOperKeyNameMap.get(operKey).toString());
        schemeLogDetail.setDetail(detail);
        schemeLogDetailList.add(schemeLogDetail);
    }
    
    /**
     * 从执行结果中获取消息
     * @param executeResult
     * @return
     */
    public static String getMsgFromExecuteResult(ExecuteResult executeResult) {
        // The success map is read for a successful result and the failure map otherwise.
        Map<String, String> info = null;
        if (executeResult.isSuccess()) {
            info = executeResult.getSuccessInfo();
        } else {
            info = executeResult.getFalseInfo();
        }
        // Returns the value of the first entry the map's iterator yields. An empty map throws
        // NoSuchElementException, and a null map throws NullPointerException.
        return info.entrySet().iterator().next().getValue();
    }

    /**
     * 根据id获取名称
     * @param entityName
     * @param id
     * @return
     */
    public static String getNameById(String entityName,Long id){
        // Reads only the name field. A missing record gives an empty string rather than null.
        DynamicObject query = QueryServiceHelper.queryOne(entityName, "name", new QFilter[] { new QFilter("id", "=", id) });
        return query==null?"":query.getString("name");
    }

    /**
     * 构建AutoExecSchemeDTO
     * @param scheme
     * @param autoExecSchemeDTO
     * @param userId
     * @param appId
     */
    private static void buildAutoExecSchemeDTO(DynamicObject scheme, AutoExecSchemeDTO autoExecSchemeDTO,Object userId,Object appId){
        // A null app id is stored as an empty string. The user id goes through String.valueOf and
        // parseLong, so Integer 42 becomes 42L while non-numeric text throws
        // NumberFormatException.
        autoExecSchemeDTO.setAppnum(appId==null?"":appId.toString());
        autoExecSchemeDTO.setExecutor(userId==null?scheme.getLong("executor.id"):Long.parseLong(String.valueOf(userId)));
        // 操作：[业务对象、操作key]
        DynamicObjectCollection operationentry = scheme.getDynamicObjectCollection("entryentity");
        List<String[]> entityAndOperKeyList = new ArrayList<>(operationentry.size());
        for (DynamicObject operInfo : operationentry) {
            String[] entityAndOperKeyArr = new String[2];
            // 业务对象、操作key
            entityAndOperKeyArr[0] =  operInfo.getString("businesstype");
            entityAndOperKeyArr[1] = operInfo.getString("autoexecoper.number");
            entityAndOperKeyList.add(entityAndOperKeyArr);
        }
        autoExecSchemeDTO.setEntityAndOperKeyList(entityAndOperKeyList);

        // [组织，成本核算体系，用户]
        DynamicObjectCollection orgentry = scheme.getDynamicObjectCollection("orgentry");
        // Each org row becomes [org, cost account, user]. This is the layout that getUserIdsByOrg
        // and getUserIdsByOrgCostAccount index by position.
        List<Long[]> orgCostAccountUserList = new ArrayList<>(orgentry.size());
        for (DynamicObject orgentryInfo : orgentry) {
            Long[] orgCostAccountUserArr = new Long[3];
            // 组织
            orgCostAccountUserArr[0] = orgentryInfo.getLong("org.id");
            // 成本核算体系
            orgCostAccountUserArr[1] = orgentryInfo.getLong("costaccount.id");
            // 用户
            orgCostAccountUserArr[2] = orgentryInfo.getLong("user.id");
            orgCostAccountUserList.add(orgCostAccountUserArr);
        }
        autoExecSchemeDTO.setOrgCostAccountUserList(orgCostAccountUserList);

    }
    
    /**
     * 根据开始、结束时间计算时间间隔。返回格式：时:分:秒(00:10:36)
     * @param startTime
     * @param endTime
     * @return 
     */
    private static String getEexcuteTime(Date startTime,Date endTime) {
        try {
            // The whole hours are taken first, then the minutes from the remainder, then the
            // seconds from what is left. For a diff of 636000 ms, hours is 0, minutes is 10 and
            // seconds is 36, giving "00:10:36". Hours are not capped, so 100 hours prints as
            // "100:00:00".
            long diff = endTime.getTime() - startTime.getTime();
            long hours = diff / (1000 * 60 * 60);
            long minutes = (diff-hours*1000 * 60 * 60) / (1000 * 60);
            long seconds = (diff-hours*1000 * 60 * 60-minutes*1000*60) / (1000);
            // A run shorter than one second would print all zeros, so it is shown as one second. A
            // diff of 400 ms gives "00:00:01".
            if (hours==0 && minutes==0 && seconds==0) {
                seconds = 1;
            }
            return String.format("%02d", hours) + ":"+String.format("%02d", minutes)+":"+String.format("%02d", seconds);
        } catch (Exception e) {
            // Any exception, such as a null time, is logged, and the fixed "00:00:00" text is
            // returned instead.
            logger.error(e);
        }
        return "00:00:00";
    }
}
