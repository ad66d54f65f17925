/*
 * Turns work-in-process initial balances from aca_wipcostinit into staged aca_calcresult records
 * dated to the period before each cost account's current period, or deletes such prior-period
 * results. The public entry point first calls getQtyAmount, which reads the flattened
 * header/entry/sub-entry rows through getCostInitInfo into a sorted map of per-detail and
 * per-cost-object totals. On the insert path, newCalcResult groups that map per org, cost account,
 * cost object and cost center, builds one result record per group with a "finalResult" row plus
 * "detail" rows, and fills product and sub-item data through setMaterialInfo. The delete path uses
 * deletePrePeriodCalcResult and ignores the queried totals.
 */
package kd.macc.sca.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.BillBaseEnum;

import org.apache.commons.lang3.StringUtils;

public class AcaInitHelper {
    /**
     * Entity name shared by the insert path (newDynamicObject) and the delete path, so both act on
     * the same result records.
     */
    public static final String ENTITY_ACA_CALCRESULT = "aca_calcresult";
    private static final Log logger = LogFactory.getLog(AcaInitHelper.class);

    /**
     * The map keys are cost account ids and its values are period objects whose primary keys are
     * collected as periodIds. With isClear true, results for the periods before those periods are
     * removed; otherwise new results are created, each in the period before the cost account's
     * current period as looked up by PeriodHelper.
     */
    public static void insertOrUpdateCalcResultPeriodEndInfo(Long orgId, Map<Long, DynamicObject> costAccountIdAndStartPeriodMap, boolean isClear) {
        Set<Long> costAccountIds = costAccountIdAndStartPeriodMap.keySet();

        Set<Object> periodIds = costAccountIdAndStartPeriodMap.entrySet().stream()
                .map(item -> item.getValue().getPkValue())
                .collect(Collectors.toSet());

        // Queried before the branch, so the aca_wipcostinit query runs on both paths even though
        // only the insert path reads the result.
        Map<String, WipCostInitInfo> qtyAmountMap = getQtyAmount(orgId, costAccountIds);

        if (isClear) {
            deletePrePeriodCalcResult(orgId, costAccountIds, periodIds);
        } else {
            newCalcResult(orgId, qtyAmountMap);
        }
    }

    /**
     * Builds one aca_calcresult per group and saves them all in one call at the end. Each group's
     * first list element supplies the header fields and the product-level totals. Every other
     * element becomes a detail row with its own fee type, element, quantities, yearly sums and
     * derived unit cost and usage.
     */
    private static void newCalcResult(Long orgId, Map<String, WipCostInitInfo> qtyAmountMap) {
        Collection<WipCostInitInfo> wipCostInitInfos = qtyAmountMap.values();
        // org, costaccount, costobject, costcenter
        Map<String, List<WipCostInitInfo>> wipCostInitInfoMap = constructWipCostInitInfoMap(wipCostInitInfos);
        // 加载成本对象信息
        Map<Object, DynamicObject> costObjMap = getCostObjInfo(wipCostInitInfos);

        List<DynamicObject> calcResultsForInsert = new ArrayList(10);
        Map<Long, Object> costaccountPeriodMap = Maps.newHashMap();
        for (Map.Entry<String, List<WipCostInitInfo>> entry : wipCostInitInfoMap.entrySet()) {
            List<WipCostInitInfo> wipCostInitInfoList = entry.getValue();
            if (CadEmptyUtils.isEmpty(wipCostInitInfoList)) {
                continue;
            }
            // The lists come from a TreeMap whose cost-object key (org@account@center@object) is a
            // prefix of every detail key in that group, so it sorts first. Index 0 is therefore
            // the cost-object-level entry, and its product totals feed both the final row and the
            // usage ratio below.
            long costAccountId = wipCostInitInfoList.get(0).getCostAccountId();
            long costObjId = wipCostInitInfoList.get(0).getCostObjId();

            // The previous period is resolved once per cost account and cached, so later groups
            // for the same account skip the two PeriodHelper lookups.
            Object previousPeriod = costaccountPeriodMap.get(costAccountId);
            if (previousPeriod == null) {
                // 成本账簿的当前期间，取其上一期间
                DynamicObject periodObj = PeriodHelper.getCurrentPeriod(costAccountId);
                if (periodObj == null) {
                    // Raised when a cost account has no current period, which aborts the whole
                    // batch before anything is saved.
                    throw new KDBizException(ResManager.loadKDString("未获取到成本账簿的当前期间，请确认成本账簿是否在存货核算进行初始化。", "AcaInitHelper_0", "macc-sca-form", new Object[0]));
                }
                previousPeriod = PeriodHelper.getPreviousPeriod(periodObj.getPkValue());
                costaccountPeriodMap.put(costAccountId, previousPeriod);
            }

            //双分录新增新期间的上期结余值
            DynamicObject calcResult = BusinessDataServiceHelper.newDynamicObject(ENTITY_ACA_CALCRESULT);
            calcResult.set("billno", ID.genStringId());
            calcResult.set("org", orgId);
            calcResult.set("costobject", costObjId);
            calcResult.set("costaccount", costAccountId);
            calcResult.set("costcenter", wipCostInitInfoList.get(0).getCostCenterId());
            // The result is stored in the period before the current one, so it serves as that
            // earlier period's closing balance.
            calcResult.set("period", previousPeriod);
            calcResult.set("bizdate", TimeServiceHelper.now());
            calcResult.set("currency", wipCostInitInfoList.get(0).getCurrencyId());
            calcResult.set("billstatus", BillBaseEnum.BILL_STATUS_STAGED.getValue());
            calcResult.set("createtime", TimeServiceHelper.now());

            // 分录
            DynamicObjectCollection entryEntity = calcResult.getDynamicObjectCollection("entryentity");
            for (WipCostInitInfo wipCostInitInfo : wipCostInitInfoList) {
                // 最终结果
                if (wipCostInitInfo.isCostObjLevel()) {
                    DynamicObject finalResultRow = entryEntity.addNew();
                    finalResultRow.set("type", "finalResult");
                    finalResultRow.set("relacostobject", costObjId);
                    finalResultRow.set("relaproducttype", "C");
                    // 本期期末数量
                    finalResultRow.set("pdendqty", wipCostInitInfoList.get(0).getInitQty());
                    // 本期期末总额
                    finalResultRow.set("pdendamount", wipCostInitInfoList.get(0).getInitAmount());
                    // 本年累计投入数量
                    finalResultRow.set("yearpdsumqty", wipCostInitInfoList.get(0).getYearInputQty());
                    // 本年累计投入总额
                    finalResultRow.set("yearpdsumamount", wipCostInitInfoList.get(0).getYearInputAmt());
                    // 本年累计完工数量
                    finalResultRow.set("yearsumcomqty", wipCostInitInfoList.get(0).getYearFinishQty());
                    // 本年累计完工总额
                    finalResultRow.set("yearsumcomamount", wipCostInitInfoList.get(0).getYearFinishAmt());

                    setMaterialInfo(costObjMap, wipCostInitInfoList.get(0), finalResultRow);
                    continue;
                }

                // 明细，每条明细一个一记录
                DynamicObject detailRow = entryEntity.addNew();
                detailRow.set("type", "detail");
                detailRow.set("relacostobject", costObjId);
                detailRow.set("relaproducttype", "C");
                // 领用物料
                detailRow.set("submaterial", wipCostInitInfo.getSubMaterialId());
                // 关键字段
                detailRow.set("calckeycol", wipCostInitInfo.getCalcKeycolId());
                // 材料/制造费用
                if (!CadEmptyUtils.isEmpty(wipCostInitInfo.getSubMaterialId())) {
                    detailRow.set("feetype", "materialFee");
                } else {
                    detailRow.set("feetype", "mfgFee");
                }
                // 委外类型
                detailRow.set("outsourcetype", wipCostInitInfo.getOutsourcetype());
                // 领用物料版本
                detailRow.set("submatversion", wipCostInitInfo.getSubMatVersionId());
                // 领用物料辅助属性
                detailRow.set("subauxpty", wipCostInitInfo.getSubMatAuxPtyId());
                // 成本要素
                detailRow.set("element", wipCostInitInfo.getElementId());
                detailRow.set("subelement", wipCostInitInfo.getSubElementId());
                // A missing or empty sub quantity is stored as 0, while the amount is passed
                // through as prepared in getQtyAmount.
                detailRow.set("pdendqty", CadEmptyUtils.isEmpty(wipCostInitInfo.getSubQty()) ? 0 : wipCostInitInfo.getSubQty());
                detailRow.set("pdendamount", wipCostInitInfo.getSubAmount());
                // 年度累计投入
                detailRow.set("yearpdsumqty", wipCostInitInfo.getMatYearInputQty());
                detailRow.set("yearpdsumamount", wipCostInitInfo.getMatYearInputAmt());
                // 年度累计完工
                detailRow.set("yearsumcomqty", wipCostInitInfo.getMatYearFinishQty());
                detailRow.set("yearsumcomamount", wipCostInitInfo.getMatYearFinishAmt());

                // 单位成本，完工总额/完工数量
                if (!CadEmptyUtils.isEmpty(wipCostInitInfo.getMatYearFinishAmt()) && !CadEmptyUtils.isEmpty(wipCostInitInfo.getMatYearFinishQty())) {
                    // Divided with scale 10 and rounding mode 4 (half up), e.g. finished amount
                    // 100 over finished quantity 8 gives 12.5000000000; the call is skipped when
                    // CadEmptyUtils reports either operand empty.
                    detailRow.set("yearsumcomunitcost", wipCostInitInfo.getMatYearFinishAmt().divide(wipCostInitInfo.getMatYearFinishQty(), 10, 4));
                }
                // 耗用，材料完工数量/产品完工数量
                if (!CadEmptyUtils.isEmpty(wipCostInitInfo.getMatYearFinishQty()) && !CadEmptyUtils.isEmpty(wipCostInitInfoList.get(0).getYearFinishQty())) {
                    // Material finished quantity divided by the product's finished quantity from
                    // the cost-object entry, e.g. 25 / 10 = 2.5000000000 units of material per
                    // finished product.
                    detailRow.set("yearsumcomuse", wipCostInitInfo.getMatYearFinishQty().divide(wipCostInitInfoList.get(0).getYearFinishQty(), 10, 4));
                }

                setMaterialInfo(costObjMap, wipCostInitInfo, detailRow);
            }
            calcResultsForInsert.add(calcResult);
        }

        // An empty input produces no records and no save call.
        if (!CadEmptyUtils.isEmpty(calcResultsForInsert)) {
            // 保存
            SaveServiceHelper.save(calcResultsForInsert.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Loads the distinct cost objects in one batch and keys them by primary key so setMaterialInfo
     * can look them up per row.
     */
    private static Map<Object, DynamicObject> getCostObjInfo(Collection<WipCostInitInfo> wipCostInitInfos) {
        Set<Long> costObjIds = wipCostInitInfos.stream().map(item -> item.getCostObjId()).collect(Collectors.toSet());

        DynamicObject[] costObjects = BusinessDataServiceHelper.load(costObjIds.toArray(), MetadataServiceHelper.getDataEntityType("cad_costobject"));
        return Arrays.stream(costObjects).collect(Collectors.toMap(e -> e.getPkValue(), e -> e));
    }

    /**
     * Groups entries by org, cost account, cost object and cost center, keeping the iteration
     * order of the input within each list, which preserves the cost-object-first order from the
     * TreeMap.
     */
    private static Map<String, List<WipCostInitInfo>> constructWipCostInitInfoMap(Collection<WipCostInitInfo> wipCostInitInfos) {
        Map<String, List<WipCostInitInfo>> wipCostInitMap = new HashMap(16);
        for (WipCostInitInfo wipCostInitInfo : wipCostInitInfos) {
            long org = wipCostInitInfo.getOrgId();
            long costAccountId = wipCostInitInfo.getCostAccountId();
            long costObjId = wipCostInitInfo.getCostObjId();
            long costCenterId = wipCostInitInfo.getCostCenterId();
            // The component order here differs from the key in getQtyAmount, but both keys use the
            // same four ids, so each group matches exactly one cost-object key.
            String key = org + "@" + costAccountId + "@" + costObjId + "@" + costCenterId;
            List<WipCostInitInfo> wipCostInitInfoList = wipCostInitMap.get(key);
            if (CadEmptyUtils.isEmpty(wipCostInitInfoList)) {
                wipCostInitInfoList = new ArrayList(10);
                wipCostInitInfoList.add(wipCostInitInfo);
                wipCostInitMap.put(key, wipCostInitInfoList);
                continue;
            }
            wipCostInitInfoList.add(wipCostInitInfo);
        }
        return wipCostInitMap;
    }

    /**
     * Copies product, auxiliary property and BOM version from the cost object onto the row. When
     * the cost object was not loaded, the method returns early and sets none of these fields and
     * no sub-items.
     */
    private static void setMaterialInfo(Map<Object, DynamicObject> costObjMap, WipCostInitInfo wipCostInitInfo, DynamicObject detailRow) {
        DynamicObject costObj = costObjMap.get(wipCostInitInfo.getCostObjId());
        if (costObj == null) {
            return;
        }
        // 产品
        detailRow.set("material", costObj.getDynamicObject("material"));
        detailRow.set("auxpty", costObj.getDynamicObject("auxpty"));
        detailRow.set("matversion", costObj.getDynamicObject("bomversion"));

        // The JSON text is an array of objects; each becomes one subdetail row mapping selement,
        // ssubelement, samount, syearinamt and syearcomamt onto the sub-item element and amount
        // columns.
        if (!StringUtils.isEmpty(wipCostInitInfo.getSubitemjson())) {
            JSONArray arr = JSON.parseArray(wipCostInitInfo.getSubitemjson());
            DynamicObjectCollection subdetail = detailRow.getDynamicObjectCollection("subdetail");
            for (int i = 0; i < arr.size(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                DynamicObject subitemRow = subdetail.addNew();
                subitemRow.set("selement", obj.getLong("selement"));
                subitemRow.set("ssubelement", obj.getLong("ssubelement"));
                subitemRow.set("spdendamt", obj.getBigDecimal("samount"));
                subitemRow.set("spdyearsumamt", obj.getBigDecimal("syearinamt"));
                subitemRow.set("spdyearcomamt", obj.getBigDecimal("syearcomamt"));
            }

        }
    }

    /**
     * Deletes results matching the org, any of the cost accounts and any previous period of the
     * given periods. The previous periods of all inputs are pooled into one filter applied across
     * every listed cost account.
     */
    private static void deletePrePeriodCalcResult(Long orgId, Set<Long> costAccountIds, Set<Object> periodIds) {
        // 删除所有上期结果
        QFilter orgIdFilter = new QFilter("org", "=", orgId);
        QFilter costAccountFilter = new QFilter("costaccount", "in", costAccountIds);

        // 上期结余
        List<DynamicObject> periodObjList = new ArrayList(10);
        for (Object periodId : periodIds) {
            DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(periodId);
            if (previousPeriod != null) {
                periodObjList.add(previousPeriod);
            }
        }
        // If no previous period can be resolved, the period condition becomes period = 0 instead
        // of being dropped, so the delete stays limited by a period condition rather than removing
        // every period for those accounts.
        QFilter periodIdFilter = new QFilter("period", "=", 0);
        if (!CadEmptyUtils.isEmpty(periodObjList)) {
            Set<Object> previousPeriodIds = periodObjList.stream().map(item -> item.getPkValue()).collect(Collectors.toSet());
            periodIdFilter = new QFilter("period", "in", previousPeriodIds);
        }

        QFilter[] filters = new QFilter[]{orgIdFilter, costAccountFilter, periodIdFilter};
        DeleteServiceHelper.delete(ENTITY_ACA_CALCRESULT, filters);
    }

    /**
     * Builds a sorted map with one detail entry per sub-entry row and one cost-object-level entry
     * per org/account/center/object. The cost-object entry is a copy of its first detail, flagged
     * as cost-object level, and later rows of the same cost object add their material amounts to
     * it.
     */
    private static Map<String, WipCostInitInfo> getQtyAmount(Long orgId, Set<Long> costAccountIds) {
        // KEY:org@costaccount@costcenter@costobject，明细另加@submateriel@element@subelement@calckeycol
        Map<String, WipCostInitInfo> qtyAmountMap = new TreeMap<>();
        DataSet costInitInfo = getCostInitInfo(orgId, costAccountIds);

        for (Row row : costInitInfo) {
            long org = row.getLong("org");
            long costAccount = row.getLong("costaccount");
            long costCenter = row.getLong("costcenter");
            long costObject = row.getLong("costobject");
            long currencyId = row.getLong("currency");
            long subMateriel = row.getLong("submateriel");
            long subMatVersion = row.getLong("submatversion");
            long subMatAuxPty = row.getLong("subauxpty");
            long calckeycol = row.getLong("calckeycol");
            long element = row.getLong("element");
            long subElement = row.getLong("subelement");
            // Missing amounts default to zero so the compareTo and add calls below never see null;
            // initAmt and subQty are kept as read and may be null.
            BigDecimal amount = row.getBigDecimal("amount") == null ? BigDecimal.ZERO : row.getBigDecimal("amount");
            BigDecimal initQty = row.getBigDecimal("initqty") == null ? BigDecimal.ZERO : row.getBigDecimal("initqty");
            BigDecimal initAmt = row.getBigDecimal("initamt");
            BigDecimal subQty = row.getBigDecimal("subqty");
            BigDecimal subAmount = row.getBigDecimal("subamount") == null ? BigDecimal.ZERO : row.getBigDecimal("subamount");
            BigDecimal yearInputQty = row.getBigDecimal("yearinputqty") == null ? BigDecimal.ZERO : row.getBigDecimal("yearinputqty");
            BigDecimal yearInputAmt = row.getBigDecimal("yearinputamt") == null ? BigDecimal.ZERO : row.getBigDecimal("yearinputamt");
            BigDecimal yearFinishQty = row.getBigDecimal("yearfinishqty") == null ? BigDecimal.ZERO : row.getBigDecimal("yearfinishqty");
            BigDecimal yearFinishAmt = row.getBigDecimal("yearfinishamt") == null ? BigDecimal.ZERO : row.getBigDecimal("yearfinishamt");
            BigDecimal matYearInputQty = row.getBigDecimal("matyearinputqty") == null ? BigDecimal.ZERO : row.getBigDecimal("matyearinputqty");
            BigDecimal matYearInputAmt = row.getBigDecimal("matyearinputamt") == null ? BigDecimal.ZERO : row.getBigDecimal("matyearinputamt");
            BigDecimal matYearFinishQty = row.getBigDecimal("matyearfinishqty") == null ? BigDecimal.ZERO : row.getBigDecimal("matyearfinishqty");
            BigDecimal matYearFinishAmt = row.getBigDecimal("matyearfinishamt") == null ? BigDecimal.ZERO : row.getBigDecimal("matyearfinishamt");

            String subEleType = row.getString("subeletype");
            // For sub-element types other than "001" and "002", a zero material amount is replaced
            // by the element-level amount, e.g. matYearInputAmt 0 with yearInputAmt 50 becomes 50.
            if (!"001".equals(subEleType) && !"002".equals(subEleType)) {
                // 子要素类型不是001/002时，金额为0则取要素金额
                if (BigDecimal.ZERO.compareTo(matYearInputAmt) == 0) {
                    matYearInputAmt = yearInputAmt;
                }
                if (BigDecimal.ZERO.compareTo(matYearFinishAmt) == 0) {
                    matYearFinishAmt = yearFinishAmt;
                }
                if (BigDecimal.ZERO.compareTo(subAmount) == 0) {
                    subAmount = amount;
                }
            }

            String outsourcetype = row.getString("outsourcetype");
            String subitemjson = row.getString("subitemjson");

            WipCostInitInfo wipCostInitInfoForMat = new WipCostInitInfo.Builder()
                    .orgId(org)
                    .costObjId(costObject)
                    .costAccountId(costAccount)
                    .costCenterId(costCenter)
                    .currencyId(currencyId)
                    .yearFinishQty(yearFinishQty)
                    .yearFinishAmt(yearFinishAmt)
                    .yearInputQty(yearInputQty)
                    .yearInputAmt(yearInputAmt)
                    .subMaterialId(subMateriel)
                    .subMatVersionId(subMatVersion)
                    .subMatAuxPtyId(subMatAuxPty)
                    .calcKeycolId(calckeycol)
                    .elementId(element)
                    .subElementId(subElement)
                    .initQty(initQty)
                    .initAmount(initAmt)
                    .subQty(subQty)
                    .subAmount(subAmount)
                    .amount(amount)
                    .matYearInputQty(matYearInputQty)
                    .matYearInputAmt(matYearInputAmt)
                    .matYearFinishQty(matYearFinishQty)
                    .matYearFinishAmt(matYearFinishAmt)
                    .outsourcetype(outsourcetype)
                    .subitemjson(subitemjson)
                    .build();

            // 组合拼成key，要素可能相同，子要素和关键字段不同
            String costObjKey = org + "@" + costAccount + "@" + costCenter + "@" + costObject;
            // Element ids can repeat within a cost object, so sub-material, sub-element and key
            // column are added to keep detail rows apart; a row whose key repeats replaces the
            // earlier entry.
            String subMaterialKey = costObjKey + "@" + subMateriel + "@" + element + "@" + subElement + "@" + calckeycol;

            qtyAmountMap.put(subMaterialKey, wipCostInitInfoForMat);

            // 成本对象级已存在则累加
            if (qtyAmountMap.containsKey(costObjKey)) {
                WipCostInitInfo costWipInfo = qtyAmountMap.get(costObjKey);

                // 汇总投入
                costWipInfo.setMatYearInputAmt(costWipInfo.getMatYearInputAmt().add(matYearInputAmt));
                // 汇总完工
                costWipInfo.setMatYearFinishAmt(costWipInfo.getMatYearFinishAmt().add(matYearFinishAmt));

                costWipInfo.setYearInputAmt(costWipInfo.getMatYearInputAmt());
                costWipInfo.setYearFinishAmt(costWipInfo.getMatYearFinishAmt());
            } else {
                // If cloning throws, the error is logged and an empty built instance is stored and
                // flagged instead.
                WipCostInitInfo wipCostInitInfoForCostObjLevel = new WipCostInitInfo.Builder().build();
                try {
                    wipCostInitInfoForCostObjLevel = (WipCostInitInfo) wipCostInitInfoForMat.clone();
                } catch (CloneNotSupportedException e) {
                    logger.error(e);
                }
                wipCostInitInfoForCostObjLevel.setCostObjLevel(true);
                qtyAmountMap.put(costObjKey, wipCostInitInfoForCostObjLevel);
            }
        }
        // The DataSet is closed once every row has been read.
        costInitInfo.close();

        return qtyAmountMap;
    }

    /**
     * Selecting sub-entry fields flattens the query into one row per sub-entry, repeating the
     * header and entry columns on each; the caller must close the returned DataSet.
     */
    private static DataSet getCostInitInfo(Long orgId, Set<Long> costAccountIds) {
        String algoKey = AcaInitHelper.class.getName() + ".getCostInitInfo";
        String selectFields = "org, costaccount, costcenter, costobject, initqty, initamt, currency," +
                // 主数量，主年度累计
                "yearinputqty,yearfinishqty," +
                // 类型,要素,子要素,要素种类,要素金额值,要素的年度累计投入，要素年度累计完工
                "entryentity.outsourcetype outsourcetype," +
                "entryentity.element element," +
                "entryentity.subelement subelement,entryentity.subelement.type subeletype,entryentity.amount amount,entryentity.yearinputamt yearinputamt,entryentity.yearfinishamt yearfinishamt," +
                // 领用物料，物料版本，辅助属性，关键字段
                "entryentity.subentryentity.submateriel submateriel, entryentity.subentryentity.submatversion submatversion, entryentity.subentryentity.subauxpty subauxpty," +
                "entryentity.subentryentity.calckeycol calckeycol," +
                // 子数量，子金额，子年度累计投入，子年度累计完工,子部件
                "entryentity.subentryentity.subqty subqty,entryentity.subentryentity.subamount subamount," +
                "entryentity.subentryentity.matyearinputqty matyearinputqty,entryentity.subentryentity.matyearinputamt matyearinputamt," +
                "entryentity.subentryentity.matyearfinishqty matyearfinishqty,entryentity.subentryentity.matyearfinishamt matyearfinishamt," +
                "entryentity.subentryentity.subitemjson_tag subitemjson";
        QFilter orgIdFilter = new QFilter("org", "=", orgId);
        QFilter costAccountIdsFilter = new QFilter("costaccount", "in", costAccountIds);

        QFilter[] filters = new QFilter[]{orgIdFilter, costAccountIdsFilter};
        return QueryServiceHelper.queryDataSet(algoKey, "aca_wipcostinit", selectFields, filters, null, -1);
    }
}
