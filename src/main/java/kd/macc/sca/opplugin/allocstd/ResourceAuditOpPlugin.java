/*
 * Audits resource-usage bills and, after the transaction, turns their entry rows into resource
 * absorption records (sca_resourceabsorb). The app number, org and manufacturing org are read from
 * the first bill only and apply to the whole batch, and only the app number "sca" triggers any
 * work. The validator and endOperationTransaction follow the same lookup chain: the cost type from
 * org and manufacturing org, a resource map for that cost type and the bills' resources, the cost
 * rule plan, then a price rule match for each bill. The audit additionally resolves cost accounts,
 * periods and currencies, and writes one record per entry row per cost account. The records are
 * saved in batches of 300.
 */
package kd.macc.sca.opplugin.allocstd;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.constants.ResourceAbsorbParam;
import kd.macc.cad.common.helper.ResourceAbsorbHelper;

/**
 * description: 资源耗用记录审核,资源耗用归集操作插件
 */
public class ResourceAuditOpPlugin extends AbstractOperationServicePlugIn {

    //小时单位
    private static final String HOUR_UNIT = "10";
    //秒单位
    private static final String SECOND_UNIT = "8";
    /**
     * Records why a bill or row produced no absorption record; skipped rows raise no error.
     */
    private static final Log logger = LogFactory.getLog(ResourceAuditOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads every field of sca_resourceuse, plus the entry fields read while building
        // absorption rows.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(EntityMetadataCache.getDataEntityType("sca_resourceuse")
                .getFields().keySet());
        fieldKeys.add("entryentity");
        fieldKeys.add("facthour");
        fieldKeys.add("seq");
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("opra");
        fieldKeys.add("material");
        fieldKeys.add("auxpty");
        fieldKeys.add("costobject");
        fieldKeys.add("workhour");
        fieldKeys.add("facthour");
        fieldKeys.add("factuse");
        fieldKeys.add("factbatch");
        fieldKeys.add("pricedate");
        fieldKeys.add("bookdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Only the cost rule plan is filled here. Cost accounts and periods are not needed
                // just to check that a price rule matches.
                ResourceAbsorbParam resourceSbsParam = new ResourceAbsorbParam();
                ExtendedDataEntity[] dataEntities = getDataEntities();
                DynamicObject dynamicObject = dataEntities[0].getDataEntity();
                String appNum = dynamicObject.getString("appnum");
                long org = dynamicObject.getLong("org.id");
                long manuOrg = dynamicObject.getLong("manuorg.id");
                if ("sca".equals(appNum)) {
                    Set<Long> sourceIds = ResourceAuditOpPlugin.this.getResourceIds(dataEntities);
                    Map<String, List<DynamicObject>> resourceMap = new HashMap<>(16);
                    long costType = 0L;
                    // When no cost type is found, costType stays 0 and the map stays empty. Each
                    // bill then gets the missing-cost-type error instead of a price lookup.
                    DynamicObject costTypeByOrg = ResourceAbsorbHelper.getCostTypeByOrg(org, manuOrg);
                    if (costTypeByOrg != null) {
                        costType = costTypeByOrg.getLong("costType");
                        resourceMap = ResourceAbsorbHelper.getResourceMap(Sets.newHashSet(costType), sourceIds, null);
                        resourceSbsParam.setCostRulePlan(ResourceAbsorbHelper.getRulePlanByCostTypes(Sets.newHashSet(costType)));
                    }
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject entityDataEntity = dataEntity.getDataEntity();

                        if (costTypeByOrg == null) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("当前单据对应的核算组织未关联成本类型，审核失败。"
                                    , "ResourceAuditOpPlugin_0", "macc-sca-form", new Object[0]));
                        } else {
                            // A null result means none of the resource's price rules fit this
                            // bill, so the audit of that bill fails with a non-fatal error.
                            DynamicObject resourceObj = ResourceAbsorbHelper.getResourceByPriceRule(costType, entityDataEntity, resourceMap, resourceSbsParam);
                            if (resourceObj == null) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前单据对应的资源未维护资源标准费用价目表，审核失败。"
                                        , "ResourceAuditOpPlugin_1", "macc-sca-form", new Object[0]));
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        DynamicObject dynamicObject = dataEntities[0];
        String appNum = dynamicObject.getString("appnum");
        long org = dynamicObject.getLong("org.id");
        long manuOrg = dynamicObject.getLong("manuorg.id");
        if ("sca".equals(appNum)) {
            Set<Long> sourceIds = getResourceIds(dataEntities);
            DynamicObject costType = ResourceAbsorbHelper.getCostTypeByOrg(org, manuOrg);
            ResourceAbsorbParam resourceSbsParam = new ResourceAbsorbParam();
            // Fills the param with the org's cost accounts, the current period of each, the period
            // start dates, the account currencies and the currency details used further down.
            ResourceAbsorbHelper.buildCostAndPeriod(org, resourceSbsParam);
            Map<String, List<DynamicObject>> resourceMap = ResourceAbsorbHelper
                    .getResourceMap(Sets.newHashSet(costType.getLong("costType")), sourceIds, null);
            resourceSbsParam.setCostRulePlan(ResourceAbsorbHelper.getRulePlanByCostTypes(Sets.newHashSet(costType.getLong("costType"))));
            List<DynamicObject> resourceAbsorbList = new ArrayList<>(16);
            for (DynamicObject targetBill : dataEntities) {
                // Each bill is processed once per cost account. A bill with n usable entry rows
                // under k accounts can yield up to n×k records.
                for (Long costAccount : resourceSbsParam.getCostAccountSet()) {
                    Long period = resourceSbsParam.getCostAccountPeriodMap().get(costAccount);
                    Date periodStart = resourceSbsParam.getPeriodTimeMap().get(period);
                    Date bookDate = targetBill.getDate("bookdate");
                    // A bill whose book date falls before the account's current period start, or
                    // whose period has no start date, produces nothing for that account.
                    if (periodStart == null || bookDate.compareTo(periodStart) < 0) {
                        logger.info("单据==>{}记账日期在当前期间开始日期之前，不生成费用吸收成本单", targetBill.getString("billno"));
                        continue;
                    }
                    DynamicObject resourceObj = ResourceAbsorbHelper
                            .getResourceByPriceRule(costType.getLong("costType"), targetBill, resourceMap, resourceSbsParam);
                    if (resourceObj == null) {
                        logger.info("单据==>{}对应的资源未维护资源标准费用价目表", targetBill.getString("billno"));
                        continue;
                    }
                    DynamicObjectCollection dynamicObjects = targetBill.getDynamicObjectCollection("entryentity");
                    for (DynamicObject resEntry : dynamicObjects) {
                        // For each entry row, calcbasis selects the quantity source. "001" uses
                        // actual hours converted to the resource's unit, "002" uses factuse, and
                        // any other value uses factbatch.
                        String calcBasis = resourceObj.getString("calcbasis");
                        String resourceUnit = resourceObj.getString("resourceunit.id");
                        BigDecimal qty = BigDecimal.ZERO;
                        // The resource's qty field is used as the unit price of the main row.
                        BigDecimal unitPrice = resourceObj.getBigDecimal("qty");
                        if ("001".equals(calcBasis)) {
                            String workHour = resEntry.getString("workhour.id");
                            BigDecimal factHour = resEntry.getBigDecimal("facthour");
                            // Hours are first normalized: multiplied by 60 when the row's
                            // work-hour unit is HOUR_UNIT, divided by 60 (10 decimals) when it is
                            // SECOND_UNIT, and left unchanged otherwise. They are then converted
                            // to the resource unit. For example, 2 in HOUR_UNIT becomes 120, and
                            // 7200 if the resource unit is SECOND_UNIT.
                            if (factHour.compareTo(BigDecimal.ZERO) != 0) {
                                switch (workHour) {
                                    case HOUR_UNIT:
                                        qty = factHour.multiply(new BigDecimal(60));
                                        break;
                                    case SECOND_UNIT:
                                        qty = factHour.divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);
                                        break;
                                    default:
                                        qty = factHour;
                                        break;
                                }
                                if (HOUR_UNIT.equals(resourceUnit)) {
                                    qty = qty.divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);
                                }
                                if (SECOND_UNIT.equals(resourceUnit)) {
                                    qty = qty.multiply(new BigDecimal(60));
                                }
                            } else {
                                // A zero hour count stays zero and is dropped by the zero check
                                // below.
                                qty = factHour;
                            }
                        } else if ("002".equals(calcBasis)) {
                            qty = resEntry.getBigDecimal("factuse");
                        } else {
                            qty = resEntry.getBigDecimal("factbatch");
                        }
                        // Rows with zero quantity produce no absorption record.
                        if (BigDecimal.ZERO.compareTo(qty) == 0) {
                            logger.info("资源耗用量归集单==>{}对应资源的工时为0", targetBill.getString("billno"));
                            continue;
                        }
                        Long currey = resourceSbsParam.getCostActCurrMap().get(costAccount);
                        int seq = resEntry.getInt("seq");
                        DynamicObject resourceAbsorb = BusinessDataServiceHelper.newDynamicObject("sca_resourceabsorb");
                        // The record number is the source bill number, a dash, and the entry seq,
                        // e.g. "R001-2". resourceusebillno and resourceuserow hold the same link
                        // as separate fields.
                        resourceAbsorb.set("billno", targetBill.getString("billno") + "-" + seq);
                        resourceAbsorb.set("period", period);
                        resourceAbsorb.set("org", resourceSbsParam.getAccountOrg());
                        resourceAbsorb.set("costaccount", costAccount);
                        resourceAbsorb.set("costcenter", targetBill.getLong("costcenter.id"));
                        resourceAbsorb.set("sourcetype", "R");
                        resourceAbsorb.set("resource", targetBill.getLong("resource.id"));
                        resourceAbsorb.set("bizdate", targetBill.get("bizdate"));
                        resourceAbsorb.set("bookdate", bookDate);
                        resourceAbsorb.set("resourceusebillno", targetBill.get("billno"));
                        resourceAbsorb.set("resourceuserow", seq);
                        resourceAbsorb.set("costobject", resEntry.get("costobject.id"));
                        resourceAbsorb.set("opra", resEntry.get("opra"));
                        resourceAbsorb.set("currency", currey);
                        resourceAbsorb.set("material", resEntry.get("material"));
                        resourceAbsorb.set("auxpty", resEntry.get("auxpty"));
                        // Records are created directly in status C, with the current user as
                        // creator, modifier and auditor and the same timestamp for all three
                        // dates.
                        resourceAbsorb.set("billstatus", "C");
                        resourceAbsorb.set("sourcebill", targetBill.getLong("id"));
                        resourceAbsorb.set("sourcebillentry", resEntry.getLong("id"));
                        resourceAbsorb.set("calcbasis", calcBasis);
                        long currUserId = RequestContext.get().getCurrUserId();
                        Date date = new Date();
                        resourceAbsorb.set("creator", currUserId);
                        resourceAbsorb.set("modifier", currUserId);
                        resourceAbsorb.set("auditor", currUserId);
                        resourceAbsorb.set("createtime", date);
                        resourceAbsorb.set("modifytime", date);
                        resourceAbsorb.set("auditdate", date);


                        DynamicObjectCollection entryEntity = resourceAbsorb.getDynamicObjectCollection("entryentity");

                        // The first entry row carries the resource's own element, subelement and
                        // unit.
                        DynamicObject dynamicObjectEntry = entryEntity.addNew();

                        dynamicObjectEntry.set("element", resourceObj.get("element"));
                        dynamicObjectEntry.set("subelement", resourceObj.get("subelement"));
                        dynamicObjectEntry.set("baseunit", resourceObj.get("resourceunit"));
                        // Quantity keeps 10 decimals. Price and amount are rounded half-up to the
                        // price and amount precision of the cost account's currency. For example,
                        // qty 120 × price 0.5 with amount precision 2 gives 60.00.
                        dynamicObjectEntry.set("qty", qty.setScale(10, RoundingMode.HALF_UP));
                        dynamicObjectEntry.set("unitprice", unitPrice.setScale(resourceSbsParam.getCurreyMap().get(currey).getInt("priceprecision"), RoundingMode.HALF_UP));
                        dynamicObjectEntry.set("amount", qty.multiply(unitPrice).setScale(resourceSbsParam.getCurreyMap().get(currey).getInt("amtprecision"), RoundingMode.HALF_UP));

                        // Each attached element of the resource adds another row with the same
                        // quantity and its own price.
                        DynamicObjectCollection objs = resourceObj.getDynamicObjectCollection("entryentity");
                        for (DynamicObject obj : objs){
                            DynamicObject subEntry = entryEntity.addNew();
                            subEntry.set("element", obj.get("attaelement"));
                            subEntry.set("subelement", obj.get("attasubelement"));
                            subEntry.set("baseunit", resourceObj.get("resourceunit"));
                            subEntry.set("qty", qty.setScale(10, RoundingMode.HALF_UP));
                            BigDecimal price = obj.getBigDecimal("attaqty");
                            // Attached rows normally take their price from attaqty. When the
                            // resource's element is ElementConstant.OUTWORK_ID they take attaamt
                            // instead, and that value is still multiplied by qty.
                            if (resourceObj.getLong("element.id")==(ElementConstant.OUTWORK_ID)){
                                price = obj.getBigDecimal("attaamt");
                            }
                            subEntry.set("unitprice", price.setScale(resourceSbsParam.getCurreyMap().get(currey).getInt("priceprecision"), RoundingMode.HALF_UP));
                            subEntry.set("amount", qty.multiply(price).setScale(resourceSbsParam.getCurreyMap().get(currey).getInt("amtprecision"), RoundingMode.HALF_UP));
                        }
                        resourceAbsorbList.add(resourceAbsorb);
                    }
                }
            }
            if (!resourceAbsorbList.isEmpty()) {
                // Saving in slices of 300 caps the size of each save call. An empty list skips
                // saving entirely.
                List<List<DynamicObject>> partition = Lists.partition(resourceAbsorbList, 300);
                for (List<DynamicObject> saveObj : partition) {
                    SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));
                }
            }
        }
    }

    /**
     * Collects the distinct resource ids of the bills under validation. Repeated resources
     * collapse into one entry.
     */
    private Set<Long> getResourceIds(ExtendedDataEntity[] dataEntities) {
        Set<Long> sourceIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamic = dataEntity.getDataEntity();
            sourceIds.add(dynamic.getLong("resource.id"));
        }
        return sourceIds;
    }

    /**
     * Same collection as above, for the plain data objects handed to endOperationTransaction.
     */
    private Set<Long> getResourceIds(DynamicObject[] dataEntities) {
        Set<Long> sourceIds = new HashSet<>(16);
        for (DynamicObject dynamic : dataEntities) {
            sourceIds.add(dynamic.getLong("resource.id"));
        }
        return sourceIds;
    }

}
