/*
 * Validates and prepares resource-use bills for saving. onPreparePropertys lists the fields the
 * later steps read. The validator checks each bill's sequence and operation numbers, cost-object
 * book dates against the current period, work-hour units, and, for Excel imports, the
 * manufacturing org. beforeExecuteOperationTransaction copies material and auxiliary property from
 * each entry's cost object for Excel imports. endOperationTransaction reloads bills with no source
 * bill and sets their price date to the business date. The validator caches the cost account,
 * current period and manufacturing-org list by key, so bills in one batch that share an org or
 * cost account reuse one lookup.
 */
package kd.macc.sca.opplugin.allocstd;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * 资源耗用保存操作插件
 */
public class ResourceUseSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field the validator and the later hooks read must be added here, because the
        // operation only loads the listed fields onto the entities it passes in.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("facthour");
        fieldKeys.add("factuse");
        fieldKeys.add("factbatch");
        fieldKeys.add("version");
        fieldKeys.add("auxpty");
        fieldKeys.add("material");
        fieldKeys.add("workhour");
        fieldKeys.add("org");
        fieldKeys.add("manuorg");
        fieldKeys.add("source");
        fieldKeys.add("srcbillid");
        fieldKeys.add("bizdate");
        fieldKeys.add("pricedate");
        fieldKeys.add("appnum");
        fieldKeys.add("costobject");
        fieldKeys.add("processseq");
        fieldKeys.add("operationno");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The anonymous validator runs once over the whole batch, so the lookup caches below are
        // shared by all bills in it.
        e.addValidator(new AbstractValidator(){
            public void validate(){
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // The caches map accounting org to cost account id, cost account id to its current
                // period, and accounting org to allowed manufacturing orgs; they use containsKey,
                // so a null result is cached too and not looked up again.
                Map<Long, Long> orgCostAccountMap = new HashMap<>(16);
                Map<Long, DynamicObject> costAccountPeriodMap = new HashMap<>(16);
                Map<Long, List<Long>> orgManuOrgMap = new HashMap<>(16);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject resouceBill = dataEntity.getDataEntity();
                    // 应用编号
                    String appNum = resouceBill.getString("appnum");
                    // 明细数据
                    List<DynamicObject> entryentity = resouceBill.getDynamicObjectCollection("entryentity");
                    // One-based row number for error messages; it goes up once per entry in the
                    // second loop only.
                    int index = 1;
                    long org = resouceBill.getLong("org.id");
                    if(!orgCostAccountMap.containsKey(org)){
                        // The cost account is found from the accounting org together with the
                        // bill's app number, but it is cached by org alone.
                        orgCostAccountMap.put(org,CostAccountHelper.getCostAccountByAccoutOrg(org,appNum));
                    }
                    Long costAccountId = orgCostAccountMap.get(org);
                   if(!costAccountPeriodMap.containsKey(costAccountId)){
                       // The current period may be null, and in that case the book-date check
                       // below is skipped for every entry of the bill.
                       costAccountPeriodMap.put(costAccountId, PeriodHelper.getCurrentPeriod(costAccountId));
                   }
                    DynamicObject currentPeriod =  costAccountPeriodMap.get(costAccountId);
                    // Distinct cost object ids of the bill, gathered so the cost object records
                    // are queried once per bill rather than once per entry.
                    Set<Long> costObjectIds = new HashSet<>(16);
                    for(DynamicObject entry : entryentity){
                        // 成本计算对象
                        Object costObject = entry.get("costobject");
                        if(costObject == null){
                            continue;
                        }
                        // The cost object may be a loaded reference or a bare Long id; any other
                        // type leaves the id at 0.
                        long costObjectId = 0;
                        if(costObject instanceof DynamicObject){
                            costObjectId = entry.getDynamicObject("costobject").getLong("id");
                        }
                        else if(costObject instanceof Long){
                            costObjectId = Long.parseLong(String.valueOf(costObject));
                        }
                        costObjectIds.add(costObjectId);
                    }
                    // 4位序列号校验
                    String processSeqStr=resouceBill.getString("processseq");
                    // The pattern allows one to four digits that are not all zeros: "12" and
                    // "0012" pass, while "0", "0000" and "12345" fail. An empty value is not
                    // checked, and a failure adds a plain error, not a fatal one.
                    if(!CadEmptyUtils.isEmpty(processSeqStr) && !processSeqStr.matches("^(?!0+$)\\d{1,4}$")){
                        addErrorMessage(dataEntity,String.format(ResManager.loadKDString("序列号【%s】不合法，请输入4位或4位以内的正整数。", "ResourceUseSaveOpPlugin_3",
                                "macc-sca-form", new Object[0]),processSeqStr));
                    }
                    // 4位工序号校验
                    String operationNoStr=resouceBill.getString("operationno");
                    if(!CadEmptyUtils.isEmpty(operationNoStr) && !operationNoStr.matches("^(?!0+$)\\d{1,4}$")){
                        addErrorMessage(dataEntity,String.format(ResManager.loadKDString("工序号【%s】不合法，请输入4位或4位以内的正整数。", "ResourceUseSaveOpPlugin_4",
                                "macc-sca-form", new Object[0]),operationNoStr));
                    }
                    //查询成本计算对象档案
                    QFilter qFilter = new QFilter("id", "in", costObjectIds);
                    Map<Long,Date> costInfoMap = new HashMap<>(16);
                    // The try block closes the DataSet after each cost object id has been mapped
                    // to its book date.
                    try (DataSet costObjectInfo = QueryServiceHelper.queryDataSet("getCostObjectInfo", "cad_costobject", "id,bookdate", qFilter.toArray(), null)) {
                        costObjectInfo.forEach( s -> {
                            costInfoMap.put(s.getLong("id"), s.getDate("bookdate"));
                        });
                    }
                    for(DynamicObject entry : entryentity){
                        // Work hour, like cost object, may be a reference or a raw id, so the id
                        // is read in either form.
                        Long workHourid = 0L;
                        if(entry.get("workhour") instanceof  DynamicObject){
                            workHourid = entry.getLong("workhour.id");
                        }
                        else{
                            workHourid = entry.getLong("workhour");
                        }
                        // 存在当前期间且有成本计算对象时校验记账日期
                        if (currentPeriod != null && entry.get("costobject") != null) {
                            Object costObject = entry.get("costobject");
                            long costObjectId = 0;
                            if(costObject instanceof DynamicObject){
                                costObjectId = entry.getDynamicObject("costobject").getLong("id");
                            }
                            else if(costObject instanceof Long){
                                costObjectId = Long.parseLong(String.valueOf(costObject));
                            }
                            Date endDate = currentPeriod.getDate("enddate");
                            Date bookDate = costInfoMap.get(costObjectId);
                            // The book date is compared with the end of the period's last day from
                            // DateUtils.getDayEndTime. A book date on the end day itself still
                            // passes, and only a later day fails the bill. A missing end date or
                            // book date skips the check.
                            if (endDate != null && bookDate != null && bookDate.getTime() > DateUtils.getDayEndTime(endDate).getTime()) {
                                addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("导入失败，成本核算对象记账日期大于当前期间结束日期。",
                                        "ResourceUseSaveOpPlugin_7", "macc-sca-form", new Object[0]), index));
                            }
                        }
                        BigDecimal facthour = entry.getBigDecimal("facthour");
                        // Any nonzero actual hours, positive or negative, need a work-hour unit;
                        // with zero hours an empty unit is accepted.
                        if (facthour.compareTo(BigDecimal.ZERO) != 0 && CadEmptyUtils.isEmpty(workHourid) ) {
                            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，明细信息第%d行，录入了实际工时，工时单位不能为空。",
                                    "ResourceUseSaveOpPlugin_2", "macc-sca-form", new Object[0]), index));
                        }
                        index++;
                    }
                    String source = dataEntity.getDataEntity().getString("source");
                    // The manufacturing org is also read either as a reference or as a raw id.
                    Long manuorgId =  0L;
                    if(resouceBill.get("manuorg") instanceof  DynamicObject){
                        manuorgId = resouceBill.getLong("manuorg.id");
                    }
                    else
                    {
                        manuorgId = resouceBill.getLong("manuorg");
                    }
                    // Only Excel-sourced bills that name a manufacturing org are checked. The org
                    // must appear in the list ImportServiceHelper returns for the accounting org
                    // and sca_resourceuse; a null list fails the bill, and the list is cached per
                    // accounting org.
                    if ("EXCEL".equalsIgnoreCase(source) && !CadEmptyUtils.isEmpty(manuorgId)){
                        Long accountOrg = (Long) resouceBill.getDynamicObject("org").getPkValue();
                        if (!orgManuOrgMap.containsKey(accountOrg)) {
                            List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountOrg, "sca_resourceuse");
                            orgManuOrgMap.put(accountOrg, manuorgList);
                        }
                        List<Long> manuorgList = orgManuOrgMap.get(accountOrg);
                        if (manuorgList == null || !manuorgList.contains(manuorgId)) {
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                                    "导入失败。生产组织与核算组织没有委托关系，不能导入", "ResourceUseSaveOpPlugin_8", "macc-sca-form", new Object[0]));
                        }
                    }
                }
                // The caches are cleared once every bill in the batch has been checked.
                orgCostAccountMap.clear();
                orgManuOrgMap.clear();
                costAccountPeriodMap.clear();
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
        // This runs before the save transaction, so values set here on the entries are the ones
        // written.
        DynamicObject[] datas = e.getDataEntities();
        for(DynamicObject data : datas){
            String source = data.getString("source");
            // Only Excel-imported bills are filled here; other sources keep the material and
            // auxiliary property they already carry.
            if("EXCEL".equalsIgnoreCase(source)){
                // 给辅助属性和物料赋值
                List<DynamicObject> entryEntity = data.getDynamicObjectCollection("entryentity");
                for(DynamicObject dynamicObject : entryEntity){
                    DynamicObject costObject = dynamicObject.getDynamicObject("costobject");
                    if(costObject != null){
                        // Auxiliary property and material ids are copied from the entry's cost
                        // object into the entry's own _id fields. An empty id leaves the entry's
                        // current value as it is.
                        long auxptyId = costObject.getLong("auxpty.id");
                        if(!CadEmptyUtils.isEmpty(auxptyId)){
                            dynamicObject.set("auxpty_id", auxptyId);
                        }
                        Long material = costObject.getLong("material.id");
                        if(!CadEmptyUtils.isEmpty(material)){
                            dynamicObject.set("material_id", material);
                        }

                    }
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Ids of saved bills whose srcbillid is empty; only these get their price date reset.
        Set<Long> resIds = new HashSet<>(16);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            long srcBillId = dataEntity.getLong("srcbillid");
            if(CadEmptyUtils.isEmpty(srcBillId)){
                resIds.add(dataEntity.getLong("id"));
            }
        }
        // When every bill in the batch has a source bill, there is nothing to load or update.
        if(resIds.isEmpty()){
            return;
        }
        // 无来源单据时价格日期取业务日期
        DynamicObject[] ress = BusinessDataServiceHelper.load(resIds.toArray(),
                MetadataServiceHelper.getDataEntityType("sca_resourceuse"));
        for(DynamicObject res : ress){
            // The price date copies the business date; for example, a bill with bizdate on the
            // 15th gets pricedate on the 15th.
            res.set("pricedate",res.getDate("bizdate"));
        }
        SaveServiceHelper.update(ress);
    }

}
