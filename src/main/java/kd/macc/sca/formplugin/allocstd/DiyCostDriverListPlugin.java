/*
 * Backs the list of custom cost driver value bills (sca_diycostdriver). It keeps the chosen org,
 * cost account, cost center, manufacturing org and period in the page cache, rebuilds the
 * dependent filter combo lists when one of them changes, and passes the cached values to the bill
 * form when it opens. Toolbar clicks are checked first: new and import need at least one org,
 * delete is refused for E/F bills, and force delete and effect ask for confirmation, storing the
 * selected ids in the page cache for confirmCallBack to read. When org-level effect is off, the
 * effect operation is cancelled if it clashes with effective bills. Import runs as a progress task
 * whose result closedCallBack reads from the page cache to show a message and refresh.
 */
package kd.macc.sca.formplugin.allocstd;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MessgeBoxUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.cad.servicehelper.DiyCostDriverServiceHelper;
import kd.macc.sca.formplugin.base.BaseListPlugin;
import kd.macc.sca.opplugin.utils.CommonOp;

/**
 * 自定义成本动因列表插件
 */
public class DiyCostDriverListPlugin extends BaseListPlugin {
    private static final Log logger = LogFactory.getLog(DiyCostDriverListPlugin.class);
    /**
     * Used only by the force-delete branch of confirmCallBack to write the audit log entry before
     * the rows are deleted.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Page cache key read for the org in the effect checks, custom parameter name used as a
     * fallback org when the filter panel is built, and the value resetManuorg compares ORG_FIELD
     * against.
     */
    private static final String ACCTORG = "org";
    /**
     * Serves three purposes: page cache key for the first chosen cost center, custom parameter
     * name handed to the bill form, and filter field prefix matched in the filter panel and F7
     * handling.
     */
    private static final String COSTCENTER = "costcenter";

    /**
     * 状态过滤字段数组
     */
    private static final String[] STATUS = new String[]{"E", "F"};
    /**
     * Action id that links the CloseCallBack created in inSysImport to the matching case in
     * closedCallBack.
     */
    private static final String closeBack_importResult = "importResult";
    /**
     * Set by initClickEvent when the org selected in the filter panel differs from the cached org;
     * filterContainerSearchClick reads it to drop cost account, period, cost center and
     * manufacturing org filters that belong to the previous org.
     */
    private volatile boolean orgClick = false;

    @Override
    protected List<ComboItem> getCostCenterComboItemListBy(String orgId) {

        // Builds the cost center combo list: enabled cost centers of the given org, or of every
        // org with an id above zero when orgId is empty or "0", ordered by number, one item per id
        // with the name as caption.
        QFilter filter;
        if (!StringUtils.isEmpty(orgId) && !"0".equals(orgId)) {
            filter = new QFilter("accountorg", "=", Long.valueOf(orgId));
        } else {
            filter = new QFilter("accountorg", ">", 0L);
        }
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE); // 使用状态为启用
        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter",
                "id,name", new QFilter[]{filter, enableFilter},
                "number asc");

        if (CollectionUtils.isEmpty(ccs)) {
            // Returns null, not an empty list, when nothing matches, so callers must check for
            // null before using the result.
            return null;
        } else {
            List<ComboItem> costCenterItems = new ArrayList<>();
            ccs.forEach(cc -> {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(cc.getString("name")));
                item.setValue(cc.getString("id"));
                // Skips an item that ComboItem.equals reports as already present in the list.
                if (!costCenterItems.contains(item)) {
                    costCenterItems.add(item);
                }
            });
            return costCenterItems;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the "effect" operation is checked here, and only when org-level effect is disabled.
        // The org id is parsed from the ACCTORG page cache entry, so a numeric id must already be
        // cached; Long.parseLong fails on null or blank.
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("effect".equals(operateKey)) {
            // 当参数控制参数不为按核算组织生效时，生效提示判断
            if (!isEnableEffectByOrg(Long.parseLong(this.getPageCache().get(ACCTORG)))) {
                ListSelectedRowCollection selectDataList = args.getListSelectedData();
                // 校验是否重复
                boolean unique = validateUnique(selectDataList);
                if (!unique) {
                    // Cancelling stops the whole effect operation for every selected bill, not
                    // only the clashing ones; validateUnique has already shown the details.
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 生效唯一性校验
     *
     * @param selectDataList 选中数据
     */
    private boolean validateUnique(ListSelectedRowCollection selectDataList) {
        // 获取自定义成本动因数据
        Object[] billIds = selectDataList.stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .toArray();
        // Loads the full bills for the selected rows. For each bill, existsDiyCostDriver looks for
        // another effective bill with the same header keys and overlapping entries. Every clash
        // adds one error row per overlapping entry. The method returns false after showing all
        // rows in one details box, or true when no bill clashes.
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds,
                EntityMetadataCache.getDataEntityType("sca_diycostdriver"));
        // 重复数据错误信息
        List<String[]> errorList = new ArrayList<>(10);
        // 校验唯一性
        for (DynamicObject bill : bills) {
            // 已存在自定义成本动因
            DynamicObject existDynamicObject = existsDiyCostDriver(bill);
            if (existDynamicObject != null) {
                // The bill number of the first matching effective bill is the one quoted in every
                // error row for this bill.
                String billNo = (String) existDynamicObject.get("billno");
                DynamicObject accountOrg = bill.getDynamicObject("org");
                DynamicObject costAccount = bill.getDynamicObject("costaccount");
                DynamicObject costCenter = bill.getDynamicObject("costcenter");
                DynamicObject manuOrg = bill.getDynamicObject("manuorg");
                StringBuilder sbTip = new StringBuilder();
                // The prefix always names the org and cost account, and then manufacturing org and
                // cost center when set. Example: org A, account B, cost center C gives
                // 已存在【A】+【B】+【C】. getQFilter returned null when org or cost account was missing,
                // so both are non-null here.
                String tip = String.format(ResManager.loadKDString("已存在【%1$s】+【%2$s】", "DiyCostDriverListPlugin_12", "macc-sca-form", new Object[0]),
                        accountOrg.getString("name"), costAccount.getString("name"));
                if (manuOrg != null) {
                    tip = String.format(ResManager.loadKDString("%1$s+【%2$s】", "DiyCostDriverListPlugin_13", "macc-sca-form", new Object[0]),
                            tip, manuOrg.getString("name"));
                }
                if (costCenter != null) {
                    tip = String.format(ResManager.loadKDString("%1$s+【%2$s】", "DiyCostDriverListPlugin_13", "macc-sca-form", new Object[0]),
                            tip, costCenter.getString("name"));
                }
                sbTip.append(tip);
                List<String[]> perDataErrorList = buildEntryEntityDuplicateErrors(bill, sbTip, billNo);
                errorList.addAll(perDataErrorList);
            }
        }
        // Holds the rows for all selected bills at once, so the user sees every clash in one box
        // instead of one message per bill.
        if (!CadEmptyUtils.isEmpty(errorList)) { // 重复数据将列表显示
            String operatorName = ResManager.loadKDString("生效", "DiyCostDriverListPlugin_23", "macc-sca-form", new Object[0]);
            String title = ResManager.loadKDString("自定义成本动因数值", "DiyCostDriverListPlugin_24", "macc-sca-form", new Object[0]);
            MessgeBoxUtils.showDetailsMessageBox(getView(), operatorName, title, errorList);
            return false;
        }
        return true;
    }

    /**
     * 校验当前记录是否存在重复的生效单据
     *
     * @param dataEntity
     * @return 已存在的生效单据
     */
    private DynamicObject existsDiyCostDriver(DynamicObject dataEntity) {
        // Filters are built with the entry conditions included; this is the only caller of
        // getQFilter.
        QFilter[] filters = getQFilter(dataEntity, true);
        if (filters == null) {
            // A bill without an org, cost account or cost driver is not checked at all and passes
            // the uniqueness check.
            return null;
        }
        // The header and entry filters decide whether any effective bill clashes; the removal step
        // then narrows the entries so that only the overlapping ones remain.
        return removeNotDuplicateDiyCostDriver(dataEntity, filters);
    }

    /**
     * 获取查询条件
     *
     * @param dataEntity        业务实体
     * @param includeEntryEntity 是否带分录行条件
     * @return 过滤器
     */
    private QFilter[] getQFilter(DynamicObject dataEntity, boolean includeEntryEntity) {
        // Builds the filters that find another effective bill for the same org, manufacturing org,
        // cost account, cost center, cost driver and application. It returns null when org, cost
        // account or cost driver is missing, because a clash cannot be defined without them.
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");
        if (org == null || costAccount == null || costDriver == null) {
            return null;
        }
        DynamicObject manuOrg = dataEntity.getDynamicObject("manuorg");
        DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
        // 条件：是否唯一字段一致
        List<QFilter> qFilters = new ArrayList<>(10);
        //排除自身
        qFilters.add(new QFilter("id", "!=", dataEntity.getPkValue()));
        qFilters.add(new QFilter("org", "=", org.getPkValue()));
        // A missing manufacturing org is compared as 0L. A bill without one therefore only matches
        // other bills that also have none. The cost center below is handled the same way.
        qFilters.add(new QFilter("manuorg", "=", manuOrg == null ? 0L : manuOrg.getPkValue()));
        qFilters.add(new QFilter("costaccount", "=", costAccount.getPkValue()));
        qFilters.add(new QFilter("costcenter", "=", costCenter == null ? 0L : costCenter.getPkValue()));
        qFilters.add(new QFilter("costdriver", "=", costDriver.getPkValue()));
        // Only bills in status E count as existing; bills in any other status never block effect.
        qFilters.add(new QFilter("effectstatus", "in", new String[] { "E" }));
        // Restricts the search to bills of the same application number as this bill.
        qFilters.add(new QFilter("appnum", "=", dataEntity.getString("appnum")));
        // 添加分录行条件的过滤
        if (includeEntryEntity) {
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            //成本动因类别
            String allocClass = costDriver.getString("allocclass");
            // The cost driver's allocation class chooses which entry field is compared. For any
            // other class no entry filter is added, and the header match alone decides.
            switch (allocClass) {
                case "COSTCENTER":
                    // 受益成本中心
                    List<Long> benefitCostCenterIds = entryEntity.stream()
                            .map(e -> Long.parseLong(e.get("benefcostcenter.id").toString())).collect(Collectors.toList());
                    // An empty entry collection adds no entry filter, so any effective bill with
                    // the same header keys clashes.
                    if (!CadEmptyUtils.isEmpty(benefitCostCenterIds)) {
                        qFilters.add(new QFilter("entryentity.benefcostcenter",
                                "in", benefitCostCenterIds));
                    }
                    break;
                case "MATERIAL":
                    List<Long> materialIds = entryEntity.stream().map(e -> Long.parseLong(e.get("matnum.id").toString()))
                            .collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(materialIds)) {
                        qFilters.add(new QFilter("entryentity.matnum",
                                "in", materialIds));
                    }
                    break;
                case "COSTOBJECT":
                    List<Long> costObjectIds = entryEntity.stream().map(e -> Long.parseLong(e.get("costobject.id").toString()))
                            .collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(costObjectIds)) {
                        qFilters.add(new QFilter("entryentity.costobject",
                                "in", costObjectIds));
                    }
                    break;
                case "MATERIALGROUP":
                    List<Long> materialGroupIds = entryEntity.stream()
                            .map(e -> Long.parseLong(e.get("materialgroup.id").toString()))
                            .collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(materialGroupIds)) {
                        qFilters.add(new QFilter("entryentity.materialgroup",
                                "in", materialGroupIds));
                    }
                    break;
                default:
                    break;
            }
        }
        return qFilters.toArray(new QFilter[0]);
    }

    /**
     * 从单据明细行中剔除与已生效单据不重复的数据
     *
     * @param dataEntity
     * @param filters    过滤最外层字段条件
     * @return 已存在的生效单据
     */
    private DynamicObject removeNotDuplicateDiyCostDriver(DynamicObject dataEntity, QFilter[] filters) {
        // Runs the query with one result row per matched entry, as the streams below read
        // entryentity fields from each row. The switch then removes, from this bill's own entry
        // collection, every entry whose key is not among those values.
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        DynamicObjectCollection existsDiyCostDrivers = QueryServiceHelper.query("sca_diycostdriver",
                "billno,entryentity.id,entryentity.benefcostcenter,entryentity.costobject,entryentity.matnum,entryentity.matauxpty,entryentity.materialgroup",
                filters);
        // With no matching effective bill, null is returned and the bill's entries are left
        // untouched.
        if (!CadEmptyUtils.isEmpty(existsDiyCostDrivers)) {
            DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");
            // 成本动因类别
            String allocClass = costDriver.getString("allocclass");
            switch (allocClass) {
                // 受益成本中心
                case "COSTCENTER":
                    List<Long> benefitCostCenterIds = existsDiyCostDrivers.stream()
                            .map(e -> Long.parseLong(e.get("entryentity.benefcostcenter").toString()))
                            .collect(Collectors.toList());
                    // Removes through the iterator so the entry collection can shrink safely while
                    // it is being walked.
                    while (iterator.hasNext()) {
                        DynamicObject next = iterator.next();
                        if (!benefitCostCenterIds.contains(next.getLong("benefcostcenter.id"))) {
                            iterator.remove();
                        }
                    }
                    break;
                case "MATERIAL":
                    List<Long> materialIds = existsDiyCostDrivers.stream()
                            .map(e -> Long.parseLong(e.get("entryentity.matnum").toString()))
                            .collect(Collectors.toList());
                    List<Long> matAuxPtyIds = existsDiyCostDrivers.stream()
                            .map(e -> Long.parseLong(e.get("entryentity.matauxpty").toString()))
                            .collect(Collectors.toList());
                    while (iterator.hasNext()) {
                        DynamicObject next = iterator.next();
                        // Material id and auxiliary property id are checked as two separate lists,
                        // not as a pair. Example: existing rows (M1, A1) and (M2, A2) keep an own
                        // entry (M1, A2), because M1 and A2 each appear in their list.
                        if (!(materialIds.contains(next.get("matnum.id")) && matAuxPtyIds.contains(next.getLong("matauxpty.id")))) {
                            iterator.remove();
                        }
                    }
                    break;
                case "COSTOBJECT":
                    List<Long> costObjectIds = existsDiyCostDrivers.stream()
                            .map(e -> Long.parseLong(e.get("entryentity.costobject").toString()))
                            .collect(Collectors.toList());
                    while (iterator.hasNext()) {
                        DynamicObject next = iterator.next();
                        if (!costObjectIds.contains(next.get("costobject.id"))) {
                            iterator.remove();
                        }
                    }
                    break;
                case "MATERIALGROUP":
                    List<Long> materialGroupIds = existsDiyCostDrivers.stream()
                            .map(e -> Long.parseLong(e.get("entryentity.materialgroup").toString()))
                            .collect(Collectors.toList());
                    while (iterator.hasNext()) {
                        DynamicObject next = iterator.next();
                        if (!materialGroupIds.contains(next.get("materialgroup.id"))) {
                            iterator.remove();
                        }
                    }
                    break;
                default:
                    break;
            }
            // Returns the first result row, whose billno the caller quotes. If every own entry was
            // removed, this row is still returned, but buildEntryEntityDuplicateErrors then yields
            // no rows, so that bill causes no error.
            return existsDiyCostDrivers.get(0);
        } else {
            return null;
        }
    }

    /**
     * 生成明细行重复错误提示
     *
     * @param dataEntity
     * @param prefixTip
     * @param billNo
     * @return 错误信息
     */
    private List<String[]> buildEntryEntityDuplicateErrors(DynamicObject dataEntity, StringBuilder prefixTip, String billNo) {
        // Builds one error row per remaining entry of the bill. Each row is {operation title,
        // "Error", message}, the shape the details message box expects. The message adds the cost
        // driver name and the entry's key name to the prefix and ends with the clashing bill
        // number.
        List<String[]> errorList = Lists.newArrayList();
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // Used only by the material group branch, which also names the bill's material group
        // standard before the group itself.
        DynamicObject materialGroupStd = dataEntity.getDynamicObject("materialgroupstd");
        DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");
        //成本动因类别
        String allocClass = costDriver.getString("allocclass");
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        switch (allocClass) {

            // 受益成本中心
            case "COSTCENTER":
                while (iterator.hasNext()) {
                    StringBuilder errorTip = new StringBuilder();
                    DynamicObject next = iterator.next();
                    errorTip.append(String.format(
                            ResManager.loadKDString("%1$s+【%2$s】+【%3$s】的生效单据【%4$s】，当前单据不能生效", "DiyCostDriverListPlugin_15", "macc-sca-form", new Object[0]),
                            prefixTip, costDriver.getString("name"),
                            next.getString("benefcostcenter.name"), billNo));
                    String[] errorArr = new String[]{ResManager.loadKDString("自定义成本动因数值生效", "DiyCostDriverListPlugin_22", "macc-sca-form", new Object[0]), "Error", errorTip.toString()};
                    errorList.add(errorArr);
                }
                break;
            case "MATERIAL":
                while (iterator.hasNext()) {
                    StringBuilder errorTip = new StringBuilder();
                    DynamicObject next = iterator.next();
                    // Auxiliary property ids of the material are collected only when the material
                    // is marked to use them. Otherwise the set stays empty and the shorter message
                    // is used.
                    Boolean isUseAuxpty = next.getBoolean("matnum.isuseauxpty");
                    Set<Long> allAuxptyId = new HashSet<>(10);
                    if (isUseAuxpty) { // 是否录入辅助属性
                        DynamicObjectCollection auxptyEntries = next.getDynamicObjectCollection("matnum.auxptyentry");
                        for (DynamicObject auxptyEntry : auxptyEntries) {
                            allAuxptyId.add(auxptyEntry.getLong("auxpty.id"));
                        }
                    }
                    DynamicObject auxPty = next.getDynamicObject("matauxpty");
                    if (auxPty != null && !CadEmptyUtils.isEmpty(allAuxptyId)) {
                        // The auxiliary text comes from CommonOp.getAuptyInfo, given the
                        // material's property ids and the value at index 1 of the entry's
                        // auxiliary property object.
                        String auxPtyInfo = CommonOp.getAuptyInfo(allAuxptyId, (String) auxPty.get(1));
                        errorTip.append(String.format(
                                ResManager.loadKDString("%1$s+【%2$s】+【%3$s】+【%4$s】的生效单据【%5$s】，当前单据不能生效", "DiyCostDriverListPlugin_16", "macc-sca-form", new Object[0]),
                                prefixTip, costDriver.getString("name"), next.getString("matnum.name"), auxPtyInfo, billNo));
                    } else {
                        errorTip.append(String.format(
                                ResManager.loadKDString("%1$s+【%2$s】+【%3$s】的生效单据【%4$s】，当前单据不能生效", "DiyCostDriverListPlugin_15", "macc-sca-form", new Object[0]),
                                prefixTip, costDriver.getString("name"),
                                next.getString("matnum.name"), billNo));
                    }
                    String[] errorArr = new String[]{ResManager.loadKDString("自定义成本动因数值生效", "DiyCostDriverListPlugin_22", "macc-sca-form", new Object[0]), "Error", errorTip.toString()};
                    errorList.add(errorArr);
                }
                break;

            // 成本对象
            case "COSTOBJECT":
                while (iterator.hasNext()) {
                    StringBuilder errorTip = new StringBuilder();
                    DynamicObject next = iterator.next();
                    errorTip.append(String.format(
                            ResManager.loadKDString("%1$s+【%2$s】+【%3$s】的生效单据【%4$s】，当前单据不能生效", "DiyCostDriverListPlugin_15", "macc-sca-form", new Object[0]),
                            prefixTip, costDriver.getString("name"),
                            next.getString("costobject.name"), billNo));
                    String[] errorArr = new String[]{ResManager.loadKDString("自定义成本动因数值生效", "DiyCostDriverListPlugin_22", "macc-sca-form", new Object[0]), "Error", errorTip.toString()};
                    errorList.add(errorArr);
                }
                break;
            case "MATERIALGROUP":
                while (iterator.hasNext()) {
                    StringBuilder errorTip = new StringBuilder();
                    DynamicObject next = iterator.next();
                    errorTip.append(String.format(
                            ResManager.loadKDString("%1$s+【%2$s】+【%3$s】+【%4$s】的生效单据【%5$s】，当前单据不能生效", "DiyCostDriverListPlugin_16", "macc-sca-form", new Object[0]),
                            prefixTip, costDriver.getString("name"), materialGroupStd.getString("name"),
                            next.getString("materialgroup.name"), billNo));
                    String[] errorArr = new String[]{ResManager.loadKDString("自定义成本动因数值生效", "DiyCostDriverListPlugin_22", "macc-sca-form", new Object[0]), "Error", errorTip.toString()};
                    errorList.add(errorArr);
                }
                break;
            default:
                break;
        }
        return errorList;
    }

    /**
     * 列表取数SQL的重写
     *
     * @param e the event that when the plugin executes method deal with setFilter
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds the current application's filter, so the list only shows bills of the running app.
        // It then orders by effect period newest first, then bill number and cost center number.
        super.setFilter(e);
        //过滤掉其他应用的数据
        e.getQFilters().add(AppIdHelper.getAppIdFilter(getView()));
        List<QFilter> filters = e.getQFilters();
        //过滤掉其他应用的数据
        filters.add(AppIdHelper.getAppIdFilter(getView()));
        // The sort order is set last, after the parent setFilter and the application filters have
        // been added.
        e.setOrderBy("effectperiod desc,billno ASC,costcenter.number ASC");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Must run before filterContainerInit. It compares the panel's org with the cached org,
        // and resetOrg then overwrites that cache through putOrgCache, after which the difference
        // can no longer be seen.
        initClickEvent(args);
        filterContainerInit(args, null);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        // After the parent handler, drops filters tied to a previous org when orgClick is set. It
        // then walks the custom filters, caching each chosen value and rebuilding the dependent
        // filter columns.
        super.filterContainerSearchClick(e);
        //切换组织时，需要清除成本账簿、期间、成本中心、生产组织的过滤
        if (orgClick) {
            ClickEventHelper.deleteCustomFilter(e, "costaccount.id");
            ClickEventHelper.deleteCustomFilter(e, "period.id");
            ClickEventHelper.deleteCustomFilter(e, "costcenter.id");
            ClickEventHelper.deleteCustomFilter(e, "manuorg.id");
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        // With no custom filters nothing is cached or rebuilt, but the org-switch cleanup above
        // has already run.
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> map = customfilter.get(i);
            List<Object> names = map.get("FieldName");
            // A newly chosen org goes through putOrgCache, which clears the cached cost account
            // and cost centers. A full re-init then rebuilds every column for the new org, using
            // the args stored by the last filterContainerInit.
            if (String.format("%s.id", ORG_FIELD).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (CadEmptyUtils.isEmpty(vals)) {
                    continue;
                }
                String orgId = String.valueOf(vals.get(0));
                putOrgCache(orgId);
                filterContainerInit(filterContainerInitArgs);
            }
            if ("costaccount.id".equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }

                String val = String.valueOf(vals.get(0));
                // The change check runs before beforeCostAccount is overwritten, so it compares
                // against the previous account and can drop a period filter that belongs to it.
                checkAccountIsChange(e, val);
                getPageCache().put("costaccount", val);
                getPageCache().put("beforeCostAccount", val);
                // Rebuilds only the period and manufacturing org columns, since both depend on the
                // cost account; initName limits the rebuild to field names containing that text.
                filterContainerInit(filterContainerInitArgs, "period");
                filterContainerInit(filterContainerInitArgs, "manuorg");
            }
            if ("costcenter.id".equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                // The whole multi-selection is stored as JSON for the import, and the first value
                // alone is stored for the bill form. Example: values [11, 12] store "[11,12]" and
                // "11".
                this.getPageCache().put("mulcostcenter", SerializationUtils.toJsonString(vals));
                this.getPageCache().put(COSTCENTER, String.valueOf(vals.get(0)));
            }
            if ("manuorg.id".equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                this.getPageCache().put("manuorg", String.valueOf(vals.get(0)));
                // A full re-init follows so the cost center combo is rebuilt for the chosen
                // manufacturing org.
                filterContainerInit(filterContainerInitArgs);
            }
            if ("period.id".equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                String val = String.valueOf(vals.get(0));
                this.getPageCache().put("period", val);
            }
        }
    }

    /**
     * 在构建列之前，根据是否开启了生效功能，隐藏或显示信息
     *
     * @param args
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Hides the effect and expiry period columns unless org-level effect is enabled for the
        // cached org. With no cached org the flag stays false, so the columns are hidden.
        String orgId = getPageCache().get(ORG_FIELD);
        boolean enableEffectByOrg = false;
        if (!CadEmptyUtils.isEmpty(orgId)) {
            enableEffectByOrg = SysParamHelper.getEnableEffectByOrg(Long.parseLong(orgId),
                    AppIdHelper.getCurAppNum(getView()), "sca_diycostdriver");
        }
        if (!enableEffectByOrg) {
            // 隐藏生效期间、失效期间信息
            ListViewUtils.hiddenListColumn(args, Sets.newHashSet(
                    "effectperiod.name", "expperiod.name"));
        }
    }

    /**
     * 打开单据前赋值
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Copies the cached org, cost account and first cost center into the bill form's custom
        // parameters so the new bill starts with the list's current filters.
        BillShowParameter bsp = e.getParameter();
        String acctOrg = getPageCache().get(ORG_FIELD);
        String costAccount = getPageCache().get("costaccount");
        String costCenter = this.getPageCache().get(COSTCENTER);

        bsp.setCustomParam(ORG_FIELD, acctOrg);
        bsp.setCustomParam("costaccount", costAccount);
        bsp.setCustomParam(COSTCENTER, costCenter);
        // 核算组织启用多工厂时传入生产组织
        if (StringUtils.isNotEmpty(acctOrg)) {
            // The manufacturing org is passed only when the org runs multiple factories; otherwise
            // the form gets no manuorg parameter.
            if (OrgHelper.isOrgEnableMultiFactory(Long.parseLong(acctOrg))) {
                String manuOrg = this.getPageCache().get("manuorg");
                bsp.setCustomParam("manuorg", manuOrg);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Handles only the import close action. It shows the messages and refreshes the list using
        // the result the import task stored under "responseInfo".
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case closeBack_importResult: {
                BillList billList = this.getControl("billlistap");
                String responseInfoStr = getPageCache().get("responseInfo");
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    // With no stored result, nothing is shown and the list is not refreshed.
                    return;
                }
                Map<String, String> responseInfo = SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                MsgUtils.showMsgAndRefresh(responseInfo, getView(), billList);
            }
            break;
            default:
                break;
        }
    }

    private void initClickEvent(FilterContainerInitArgs args) {
        // For each common filter column, takes the first selected value, or "" when none. For the
        // org column it sets orgClick to whether that value differs from the cached org. When no
        // org is cached yet, orgClick keeps its previous value.
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator columnIterator = filterColumns.iterator();

        while (columnIterator.hasNext()) {
            FilterColumn filterColumn = (FilterColumn) columnIterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List selectValue = (List) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(), commonFilterColumn);
            boolean selNotNull = selectValue != null && selectValue.size() > 0;
            Object defaultValue = "";
            if (selNotNull) {
                defaultValue = selectValue.get(0);
            }

            if (fieldName.startsWith("org.")) {
                String oldOrgId = getPageCache().get(ORG_FIELD);
                if (StringUtils.isNotEmpty(oldOrgId)) {
                    if (!defaultValue.equals(oldOrgId)) {
                        this.orgClick = true;
                    } else {
                        this.orgClick = false;
                    }
                }

            }
        }
    }

    /**
     * 设置过滤条件
     *
     * @param args event which contains parameters for this operation
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Narrows F7 lookups in the filter panel to the cached org. The org id falls back to 0
        // when none is cached.
        String fieldName = args.getFieldName();
        String org = getPageCache().get(ORG_FIELD);
        Long orgId = CadEmptyUtils.isEmpty(org) ? 0L : Long.valueOf(org);
        if (fieldName.startsWith("costaccount")) {
            // Cost accounts are limited to those enabled for the org under the current
            // application.
            QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledFilter(
                    Collections.singletonList(orgId),
                    AppIdHelper.getCurAppNumAndDefaultSca(getView()));
            args.getQfilters().add(enabledCostAccountIdsFilter);
        } else if (fieldName.startsWith("manuorg")) {
            // Manufacturing orgs are limited to those the user has permission for under the org.
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(getView()));
            args.getQfilters().add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
        } else if (fieldName.startsWith(COSTCENTER)) {
            String accountorgId = getPageCache().get(ORG_FIELD);
            if (!CadEmptyUtils.isEmpty(accountorgId)) {
                args.getQfilters().add(new QFilter("accountorg", "=", Long.valueOf(accountorgId))
                        .and(new QFilter("enable", "=", "1")));
            } else {
                // Without a cached org, the "1=0" condition makes the cost center F7 show nothing.
                args.getQfilters().add(QFilter.of("1=0"));
            }
        }
    }

    /**
     * 过滤条件面板初始化
     *
     * @param args stand event when filter condition panel is initializing
     */
    private void filterContainerInit(FilterContainerInitArgs args, String initName) {
        // Resets filter columns from the page cache. A null or empty initName resets every column;
        // otherwise only columns whose field name contains initName are reset. Example: "period"
        // touches only period.* columns. Lookup mode leaves the panel as it is.
        super.filterContainerInit(args);
        //查找模式下不重置过滤面板
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        // Kept so filterContainerSearchClick can re-run this initialisation later without a fresh
        // init event.
        filterContainerInitArgs = args;
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            // Re-read on each column because resetOrg may cache a new org. Columns handled after
            // the org column then use that org.
            String orgId = getPageCache().get(ORG_FIELD);
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (StringUtils.isNotEmpty(initName) && !fieldName.contains(initName)) {
                continue;
            }
            if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
                if (CadEmptyUtils.isEmpty(orgId)) {
                    // Falls back to the org passed as a custom parameter when the page cache holds
                    // none yet.
                    orgId = getCustomParam(ACCTORG);
                }
                resetOrg(commonFilterColumn, orgId);
            }
            if (fieldName.startsWith("costaccount" + ".")) {
                resetCostAccount(commonFilterColumn, orgId);
            }
            if (fieldName.startsWith(COSTCENTER + ".")) {
                // The combo is cleared first and refilled from the org and cached manufacturing
                // org. When no cost center matches, the column stays empty.
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                String manuOrgId = getPageCache().get("manuorg");
                List<ComboItem> comboItems = getCostCenterComboItemListByManuOrg(orgId, manuOrgId);
                if (!CollectionUtils.isEmpty(comboItems)) {
                    commonFilterColumn.setComboItems(comboItems);
                }
            }

            if (fieldName.startsWith("period" + ".")) {
                // Reads the account that resetCostAccount cached, but only if the cost account
                // column was processed earlier in this loop; otherwise it uses the account cached
                // before.
                String costAccoutId = getPageCache().get("costaccount");
                resetPeriod(commonFilterColumn, costAccoutId);
            }
            if (fieldName.startsWith("manuorg" + ".")) {
                resetManuorg(commonFilterColumn, orgId);
            }
        }

    }

    protected void resetOrg(CommonFilterColumn commonFilterColumn, String orgId) {
        // Fills the org column and defaults it to the given org, or to the first org when none is
        // given. It then caches the result through putOrgCache, which also clears the dependent
        // cost account and cost center entries. With no orgs, the column is left empty and the
        // cache untouched.
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        List<ComboItem> acctOrgs = getORGComboItemList();
        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            return;
        }
        commonFilterColumn.setComboItems(acctOrgs);
        ComboItem item = acctOrgs.get(0);
        String defOrgId = StringUtils.isEmpty(orgId) ? item.getValue() : orgId;
        commonFilterColumn.setDefaultValue(defOrgId);
        putOrgCache(defOrgId);
    }

    public void resetManuorg(CommonFilterColumn commonFilterColumn, String orgId) {
        // Fills the manufacturing org column with the production orgs the user may use under the
        // org. The default stays empty when ORG_FIELD equals "org"; otherwise it is the first
        // item. An empty org leaves the column empty.
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        if (StringUtils.isNotEmpty(orgId)) {
            List<ComboItem> comboItems = ImportServiceHelper.getPermProOrgsByAccOrg(Long.parseLong(orgId), getBillEntityId(), getAppId());
            if (!CollectionUtils.isEmpty(comboItems)) {
                commonFilterColumn.setComboItems(comboItems);
                ComboItem item = comboItems.get(0);
                String defVal = ACCTORG.equals(ORG_FIELD) ? "" : item.getValue();
                commonFilterColumn.setDefaultValue(defVal);
            }
        }
    }

    protected void resetCostAccount(CommonFilterColumn commonFilterColumn, String orgId) {
        // Fills the cost account column with the accounts enabled for the org and caches the
        // default. The default is the "costaccount" custom parameter, or else the first account.
        // An empty org or no account leaves the column empty and the cache unchanged.
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        if (StringUtils.isNotEmpty(orgId)) {
            List<ComboItem> comboItems = getEnabledCostAccountComboItemListBy(Collections.singletonList(orgId));
            if (CollectionUtils.isEmpty(comboItems)) {
                return;
            }
            commonFilterColumn.setComboItems(comboItems);
            ComboItem item = comboItems.get(0);
            String defVal = getCustomParam("costaccount");
            if (CadEmptyUtils.isEmpty(defVal)) {
                defVal = item.getValue();
            }
            commonFilterColumn.setDefaultValue(defVal);
            getPageCache().put("costaccount", defVal);
        }
    }

    private void checkAccountIsChange(FilterContainerSearchClickArgs e, String val) {
        // The period filter is dropped when no account was chosen before or the account changed,
        // because periods belong to a single cost account.
        String beforeAccount = getPageCache().get("beforeCostAccount");
        if (beforeAccount == null) {
            ClickEventHelper.deleteCustomFilter(e, "period.id");
        } else if (!val.equals(beforeAccount)) {
            ClickEventHelper.deleteCustomFilter(e, "period.id");
        }
    }

    private void putOrgCache(String orgId) {
        // Switching org invalidates the cached cost account, cost center and multi-selected cost
        // centers. The cached manufacturing org and period are kept.
        this.getPageCache().put(ORG_FIELD, orgId);
        this.getPageCache().remove("costaccount");
        //切换组织时，需要把成本中心清空
        this.getPageCache().remove(COSTCENTER);
        this.getPageCache().remove("mulcostcenter");
    }

    protected void resetPeriod(CommonFilterColumn commonFilterColumn, String costAccoutId) {
        // Fills the period column for the cached cost account, or 0 when none. The first item
        // becomes the default and is cached as "period"; an empty result leaves the column empty.
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        Long costAccout = 0L;
        if (StringUtils.isNotEmpty(costAccoutId)) {
            costAccout = Long.parseLong(costAccoutId);
        }
        List<ComboItem> comboItems = getPeriodComboItemsByLast(costAccout);
        if (CollectionUtils.isEmpty(comboItems)) {
            return;
        }
        commonFilterColumn.setComboItems(comboItems);
        commonFilterColumn.setDefaultValue(comboItems.get(0).getValue());
        getPageCache().put("period", comboItems.get(0).getValue());
    }

    /**
     * 数据绑定完毕之后更新精度
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after every data bind, so each list page shows quantities with their trailing zeros
        // removed.
        updateAccuracy();
    }

    /**
     * 更新数量和动因数量的精度
     */
    private void updateAccuracy() {
        // Reloads the bills shown on the current page and writes back qty and entryqty as plain
        // strings without trailing zeros. Example: 12.5000 becomes "12.5", and 100.00 becomes
        // "100", because toPlainString avoids the 1E+2 form.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();

        if (rows.size() < 1) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sca_diycostdriver"));
        // One map holds both bill ids to header quantities and entry ids to entry quantities,
        // keyed by the values the grid rows expose.
        Map<Object, String> qtyMap = new HashMap<>();

        if (bills == null) return;
        // 获取父级的qty 并且裁剪多余0
        for (DynamicObject item : bills) {
            BigDecimal qty = item.getBigDecimal("qty");
            if (!CadEmptyUtils.isEmpty(qty)) {
                String qtyStr = qty.stripTrailingZeros().toPlainString();
                qtyMap.put(item.getPkValue(), qtyStr);
            }

            // 获取子级
            DynamicObjectCollection entryentity = item.getDynamicObjectCollection("entryentity");
            if (CadEmptyUtils.isEmpty(entryentity)) continue;

            for (DynamicObject entry : entryentity) {
                BigDecimal entryQty = entry.getBigDecimal("entryqty");
                if (CadEmptyUtils.isEmpty(entryQty)) continue;

                String entryQtyStr = entryQty.stripTrailingZeros().toPlainString();
                qtyMap.put(entry.get("id"), entryQtyStr);
            }
        }

        // i tracks the grid row index. Every row of the current page is visited, and i is advanced
        // on every path, so each cell write hits the matching row.
        int i = 0;
        for (ListSelectedRow row : rows) {
            Object primaryKeyValue = row.getPrimaryKeyValue();
            String qtyStr = qtyMap.get(primaryKeyValue);
            if (!CadEmptyUtils.isEmpty(qtyStr)) {
                // The header quantity is written on every grid row of the bill, since each row
                // carries the bill's primary key.
                billList.setCellFieldValue("qty", i, qtyStr);
            }
            // Rows without an entry key keep their entry quantity cell as shown.
            Long id = (Long) row.getEntryPrimaryKeyValue();
            if (CadEmptyUtils.isEmpty(id)) {
                i++;
                continue;
            }
            String entryQtys = qtyMap.get(id);
            if (CadEmptyUtils.isEmpty(entryQtys)) {
                i++;
                continue;
            }
            billList.setCellFieldValue("entryqty", i, entryQtys);
            i++;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // After a successful effect or uneffect the list is refreshed, so status and period
        // columns show the new values.
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        if (opResult != null) {
            boolean success = opResult.isSuccess();
            if (success && (afterDoOperationEventArgs.getOperateKey().equals("effect")
                    || afterDoOperationEventArgs.getOperateKey().equals("uneffect"))) {
                //生效/失效成功后刷新列表
                this.getView().invokeOperation("refresh");
            }
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Checks toolbar clicks before their operations run. Cancelling the event stops the
        // operation.
        String key = evt.getItemKey();
        switch (key) {

            case "tblnew": {
                // New is blocked when the user has no org to choose from.
                List<ComboItem> orgComboItemList = getORGComboItemList();
                if (CadEmptyUtils.isEmpty(orgComboItemList)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请输入核算组织。", "DiyCostDriverListPlugin_0",
                            "macc-sca-form", new Object[0])));
                    evt.setCancel(true);
                }
            }
            break;
            // Applies only when org-level effect is enabled and the cached cost account has a
            // current period. The click is then cancelled and a confirmation is shown instead; on
            // Yes, confirmCallBack invokes effect again. In other cases the effect operation
            // proceeds directly. The cached ACCTORG value must be numeric here.
            case "tbleffect": {
                BillList selectList = this.getView().getControl("billlistap");
                if (selectList == null) {
                    return;
                }
                Object[] primaryKeys = selectList.getSelectedRows().getPrimaryKeyValues();
                if (primaryKeys == null || primaryKeys.length <= 0) {
                    return;
                }

                String org = getPageCache().get(ACCTORG);
                String costAccount = getPageCache().get("costaccount");
                // 判断当前是否开启按核算组织生效
                if (isEnableEffectByOrg(Long.parseLong(org))) {
                    // 判断是否存在当前期间
                    DynamicObject currentPeriod = StringUtils.isEmpty(costAccount) ? null : PeriodHelper.getCurrentPeriod(Long.parseLong(costAccount));
                    if (currentPeriod != null) {
                        getView().getPageCache().put("tbleffect", SerializationUtils.toJsonString(primaryKeys));
                        // 生效确认框,  当前生效期间为**，若当期修改生效后将覆盖原单，请确认是否生效
                        getView().showConfirm(String.format(ResManager.loadKDString("当前生效期间为“%s”，若当期修改生效后将覆盖原单，请确认是否生效。",
                                "DiyCostDriverListPlugin_1", "macc-sca-form", new Object[0]),
                                currentPeriod.getString("name")), MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("tbleffect", this));
                        evt.setCancel(true);
                    }
                }
            }
            break;
            // Force delete stores the selected ids as JSON and asks for confirmation. The actual
            // deletion happens in confirmCallBack when the user answers Yes.
            case "forcedelete": {
                BillList list = this.getView().getControl("billlistap");
                if (list == null) return;
                Object[] primaryKeyValues = list.getSelectedRows().getPrimaryKeyValues();
                if (primaryKeyValues == null || primaryKeyValues.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中一行进行操作。",
                            "DiyCostDriverListPlugin_2", "macc-sca-form", new Object[0]));
                    return;
                }
                getView().getPageCache().put("forcedelete", SerializationUtils.toJsonString(primaryKeyValues));

                //提示是否继续强制删除
                getView().showConfirm(ResManager.loadKDString("此次删除可能会导致有效期间不连续，是否继续？",
                                "DiyCostDriverListPlugin_3", "macc-sca-form", new Object[0]),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("forcedelete", this));
            }
            break;
            // Normal delete is checked only when org-level effect is enabled for the cached org.
            // It is then cancelled if any selected bill is in status E or F.
            case "delete": {
                // 未开启生效功能，直接返回
                String acctOrg = getPageCache().get(ORG_FIELD);
                if (StringUtils.isEmpty(acctOrg)) {
                    return;
                }
                boolean enableEffectByOrg = SysParamHelper.getEnableEffectByOrg(Long.parseLong(acctOrg),
                        AppIdHelper.getCurAppNum(getView()), "sca_diycostdriver");
                if (!enableEffectByOrg) {
                    return;
                }
                // 过滤生效、失效状态的记录
                BillList billList = getView().getControl("billlistap");
                if (billList == null) return;
                Object[] primaryKeyValue = billList.getSelectedRows().getPrimaryKeyValues();
                if (primaryKeyValue == null || primaryKeyValue.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中一行进行操作。",
                            "DiyCostDriverListPlugin_2", "macc-sca-form", new Object[0]));
                    return;
                }
                QFilter qFilter = new QFilter("id", "in", primaryKeyValue);
                qFilter.and("effectstatus", "in", Arrays.asList(STATUS));
                boolean isExists = QueryServiceHelper.exists("sca_diycostdriver", qFilter.toArray());
                if (isExists) {
                    this.getView().showTipNotification(ResManager.loadKDString("不允许删除生效/失效状态的单据。", "DiyCostDriverListPlugin_7",
                            "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                }
            }
            break;
            // Import also needs an org. Once the org check passes, the click goes on and
            // inSysImport starts the background import.
            case "sysimport": {

                List<ComboItem> orgComboItemList = getORGComboItemList();
                if (CadEmptyUtils.isEmpty(orgComboItemList)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请输入核算组织。", "DiyCostDriverListPlugin_0",
                            "macc-sca-form", new Object[0])));
                    evt.setCancel(true);
                    return;
                }
                inSysImport();
            }
            break;
            default:
                break;
        }

    }

    /**
     * 从内部系统导入按钮逻辑
     */
    private void inSysImport() {
        // Collects the import scope from the page cache, checks that cost object rules and
        // collection configs exist, and runs the import in a progress task. The task's result
        // comes back through closedCallBack under the importResult action.
        try {
            String acctOrg = getPageCache().get(ORG_FIELD);
            if (CadEmptyUtils.isEmpty(acctOrg)) return;

            long accountOrgId = Long.parseLong(acctOrg);
            String costAccount = getPageCache().get("costaccount");
            // A missing cost account is passed to the import as 0.
            long costAccountId = costAccount == null || CadEmptyUtils.isEmpty(costAccount) ? 0 : Long.parseLong(costAccount);
            String costCenter = getPageCache().get("mulcostcenter");
            List<Long> costCenters = new ArrayList<>(10);
            if (!CadEmptyUtils.isEmpty(costCenter)) {
                List<Object> costCenterMultiSelect = SerializationUtils.fromJsonString(costCenter, List.class);
                // Turns the cached JSON into cost center ids. Example: ["11","12"] gives [11, 12],
                // ["11"] gives [11], and [""] gives none.
                if (!CadEmptyUtils.isEmpty(costCenterMultiSelect) && costCenterMultiSelect.size() > 1) {
                    costCenterMultiSelect.forEach(s -> costCenters.add(Long.parseLong(String.valueOf(s))));
                } else if (costCenterMultiSelect.size() == 1 && !CadEmptyUtils.isEmpty(String.valueOf(costCenterMultiSelect.get(0)))) {
                    costCenters.add(Long.parseLong(String.valueOf(costCenterMultiSelect.get(0))));
                }
            }
            // With no chosen cost center, every enabled cost center of the org with status "C" is
            // used.
            if (CadEmptyUtils.isEmpty(costCenters)) {
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("accountorg", "=", accountOrgId));
                filters.add(new QFilter("status", "=", "C"));
                filters.add(new QFilter("enable", "=", true));
                List<Object> costCentersByOrg = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", filters.toArray(new QFilter[]{}), null, -1);
                costCentersByOrg.forEach(s -> costCenters.add(Long.parseLong(String.valueOf(s))));
            }
            Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(accountOrgId, costCenters);
            // Import stops with a tip when the org has no cost object rules for these cost
            // centers.
            if (CadEmptyUtils.isEmpty(objRules)) {
                this.getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString("没有可用的成本核算对象规则。", "DiyCostDriverListPlugin_8",
                                "macc-sca-form", new Object[0]),
                        "CostObjectListPlugin_6"));
                return;
            }
            Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(accountOrgId, costCenters, objRules);
            List<DynamicObject> collConfigs = CommonCollConfigService.getCollConfigs(Long.parseLong(acctOrg),
                    costAccountId, calDimensionIds, "sca_diycostdriver",
                    getView().getFormShowParameter().getAppId());
            // Import stops when no collection config matches the org, account, dimensions and
            // application.
            if (CadEmptyUtils.isEmpty(collConfigs)) {
                this.getView().showTipNotification(ResManager.loadKDString("没有可用的自定义成本动因数值归集方案。", "DiyCostDriverListPlugin_9",
                        "macc-sca-form", new Object[0]));
                return;
            }
            Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(accountOrgId);
            List<Long> manuOrgs = new ArrayList<>(10);
            // With multiple factories and none chosen, every permitted manufacturing org is used.
            // With one chosen, only that one is used. Without multiple factories the list stays
            // empty.
            if (isOrgEnableMultiFactory && CadEmptyUtils.isEmpty(getPageCache().get("manuorg"))) {
                //启用多工厂并且生产组织没有选择
                List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountOrgId, getBillEntityId(), getView().
                        getFormShowParameter().getAppId());
                manuOrgs.addAll(userHasPermManuOrgs);
            } else if (isOrgEnableMultiFactory && !CadEmptyUtils.isEmpty(getPageCache().get("manuorg"))) {
                //启用多工厂并且生产组织有筛选的情况
                manuOrgs.add(Long.parseLong(getPageCache().get("manuorg")));
            }
            final String appNum = AppIdHelper.getCurAppNum(getView());
            // The random id is shared by the progress display, the import helper and the error
            // report, so they all refer to the same task.
            final String progressId = UUID.randomUUID().toString();
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("导入数据",
                    "DiyCostDriverListPlugin_10", "macc-sca-form", new Object[0]), () -> {
                Map<String, String> responseInfo = new HashMap<>(2);
                // Import failures are caught inside the task and recorded as "error" messages. The
                // result is always stored in the page cache, so closedCallBack can show it.
                try {
                    responseInfo = DiyCostDriverServiceHelper.importDiyCostDriver(accountOrgId, costAccountId,
                            costCenters, manuOrgs, appNum, progressId, "sca_diycostdriver");
                } catch (Exception e) {
                    MsgUtils.putMsg2Map("error", e.toString(), responseInfo);
                    MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("导入失败：%s",
                            "DiyCostDriverListPlugin_11", "macc-sca-form", new Object[0])
                            , e.toString()), responseInfo);
                    ProgressHelper.showError(progressId, e.getMessage());
                }
                String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
                getPageCache().put("responseInfo", responseInfoStr);
            }, new CloseCallBack(this.getClass().getName(), closeBack_importResult));
        } catch (Exception ex) {
            logger.error("从内部系统导入报错：", ex);
            throw ex;
        }
    }


    /**
     * 判断核算组织是否启用了生效功能
     *
     * @param orgId
     * @return 是否启用
     */
    private boolean isEnableEffectByOrg(Long orgId) {
        // Reads the org-level effect switch for this entity under the form's application id.
        String appId = this.getView().getFormShowParameter().getAppId();
        return SysParamHelper.getEnableEffectByOrg(orgId,
                appId, "sca_diycostdriver");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The upgrade fills in the cost account, and where needed the effect status and period, on
        // bills of the current application that have no cost account. Orgs are processed one by
        // one.
        if ("tblupdate".equals(itemKey)) {
            logger.info("自定义成本动因数据升级开始");

            Set<Long> orgIds = new HashSet<>(16);
            // 检索出核算组织
            QFilter qFilter = new QFilter("costaccount", "=", 0L);
            qFilter.and("appnum", "=", AppIdHelper.getCurAppNum(getView()));
            try (DataSet orgDs = QueryServiceHelper.queryDataSet("DiyCostDriverListPlugin.queryOrg",
                    "sca_diycostdriver", "org", qFilter.toArray(), null)) {
                for (Row row : orgDs) {
                    orgIds.add(row.getLong("org"));
                }
            }
            logger.info("需要升级处理的核算组织个数为：{}", orgIds.size());
            int i = 0;
            String appId = AppIdHelper.getCurAppNum(getView());
            for (long org : orgIds) {
                i++;
                QFilter orgFilter = new QFilter("org", "=", org);
                // Only the records of such an org that still have no cost account are loaded, and
                // they receive the org's cost account.
                DynamicObject[] updateDatas = BusinessDataServiceHelper.load("sca_diycostdriver",
                        "id,org,costaccount,effectdate,expdate,effectstatus,effectperiod,expperiod",
                        new QFilter[]{orgFilter, new QFilter("costaccount", "=", 0L)});
                if (updateDatas == null || updateDatas.length == 0) {
                    continue;
                }
                logger.info(String.format("当前处理第%s个核算组织:%s,处理单据数量:%s", i, org, updateDatas.length));
                // One cost account per org is assigned to all of that org's loaded bills.
                long costAccountId = OrgHelper.getCostAccountByOrg(org, appId);
                for (DynamicObject updateData : updateDatas) {
                    updateData.set("costaccount", costAccountId);
                    // 升级核算组织维度生效信息
                    if (StringUtils.isEmpty(updateData.getString("effectstatus"))) {
                        Date expDate = updateData.getDate("expdate");
                        Date effectDate = updateData.getDate("effectdate");
                        if (expDate != null && effectDate != null) {
                            if (DateUtils.getDeFaultExpDate().equals(expDate)) {
                                // 表示生效
                                updateData.set("effectstatus", "E");
                                DynamicObject effectPeriod;
                                // Effect period choice: the default effect date maps to the
                                // account's start period. Any other date maps to the period
                                // containing it, or to the start period if none does. 0 is stored
                                // when no period exists.
                                if (DateUtils.getDefaultEffectDate().equals(effectDate)) {
                                    effectPeriod = PeriodHelper.getStartPeriod(costAccountId);
                                } else {
                                    effectPeriod = PeriodHelper.getPeriodByDate(effectDate, costAccountId);
                                    if (effectPeriod == null) {
                                        effectPeriod = PeriodHelper.getStartPeriod(costAccountId);
                                    }
                                }
                                updateData.set("effectperiod", effectPeriod == null ? 0L :
                                        effectPeriod.getLong("id"));
                            } else {
                                updateData.set("effectstatus", "F");
                            }
                        }
                    }
                }
                // Saves per org, so bills of orgs already processed stay updated even if a later
                // org fails.
                SaveServiceHelper.update(updateDatas);
            }
            // Shown once, after all orgs have been processed.
            this.getView().showSuccessNotification(ResManager.loadKDString("数据升级成功", "DiyCostDriverListPlugin_4", "macc-sca-form", new Object[0]));
        } else if ("searchconfig".equals(itemKey)) {
            searchConfig();
        }
    }

    private void searchConfig() {
        // Passes the selected bill ids to the config search helper; with no selection nothing
        // happens.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows.size() == 0) return;
        ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(), "sca_diycostdriver", this.getView());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Force delete on Yes: reads the ids stored by beforeItemClick, collects their bill
        // numbers, writes the audit log, then deletes by id filter and refreshes the list.
        if ("forcedelete".equals(e.getCallBackId()) && MessageBoxResult.Yes == e.getResult()) {
            String forcedelete = getView().getPageCache().get("forcedelete");
            List<Object> deleteIds = SerializationUtils.fromJsonString(forcedelete, List.class);
            // Nothing is deleted when the stored id list is empty, and only an error is logged.
            if (CadEmptyUtils.isEmpty(deleteIds)) {
                logger.error("sca_matallocstd强制删除异常,未获取到选中id");
                return;
            }
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", deleteIds)};
            DataSet rows = QueryServiceHelper.queryDataSet("forcedeleteQuery", "sca_diycostdriver", "billno", qFilters, null);

            String opType = ResManager.loadKDString("强制删除操作", "DiyCostDriverListPlugin_5", "macc-sca-form", new Object[0]);
            StringBuilder stringBuilder = new StringBuilder();
            // Bill numbers are joined with "，", including one after the last number, to form the
            // log message.
            while (rows.hasNext()) {
                stringBuilder.append(rows.next().getString("billno")).append("，");
            }
            // The data set is closed once all rows are read.
            rows.close();
            String logMessage = String.format(ResManager.loadKDString("成功强制删除编码为“%s”的自定义成本动因数据。", "DiyCostDriverListPlugin_6", "macc-sca-form", new Object[0]), stringBuilder.toString());
            // The log is written before the delete, so it records the bill numbers while the rows
            // still exist.
            WriteLogUtils.writeLog(logService, RequestContext.get(), opType, logMessage, "sca_diycostdriver", this.getView().getFormShowParameter().getAppId());
            DeleteServiceHelper.delete("sca_diycostdriver", qFilters);

            BillList list = this.getView().getControl("billlistap");
            if (list != null) {
                list.refresh();
            }
        }
        if ("tbleffect".equals(e.getCallBackId()) && MessageBoxResult.Yes == e.getResult()) {
            // On Yes, runs the effect operation, which passes through beforeDoOperation again and
            // is checked there for uniqueness when org-level effect is off.
            this.getView().invokeOperation("effect");
        }
    }
}
