/*
 * Runs the edit form of a bill that records custom cost-driver values. The header holds the keys
 * (accounting org, production org, cost account, cost center, cost driver), and the entry grid's
 * key column depends on the driver's allocclass: beneficiary cost center, cost object, material or
 * material group. The F7 listeners registered at start narrow each lookup by whatever header and
 * row values are set when it opens, and propertyChanged keeps dependent fields consistent. When a
 * key header field changes, the user is asked before the rows are cleared, and the old value comes
 * back if they decline. afterBindData and afterDoOperation reapply visibility, mandatory flags and
 * enabling from allocclass and effectstatus (A, E, F). The effect button either confirms the
 * current period and then invokes effect from confirmCallBack, or, with the org's effect parameter
 * off, first blocks bills that clash with an existing effective one.
 */
package kd.macc.sca.formplugin.allocstd;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MessgeBoxUtils;
import kd.macc.sca.opplugin.utils.CommonOp;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance fields. Values that must survive from one event to a later one go in the page
 * cache: sourceId goes from beforeItemClick to itemClick, and dataChanged goes from
 * beforeDoOperation to afterDoOperation.
 */
public class DiyCostDriverEditPlugin extends AbstractBillPlugIn {

    /**
     * Entity name of cost centers, used by the accountorg lookup in updateAccountorg and the load
     * in getCostCenterByUser.
     */
    private static final String BOS_COSTCENTER = "bos_costcenter";
    /**
     * Values of the cost driver's allocclass. Each one picks the column that identifies an entry
     * row (benefcostcenter, costobject, materialgroup or matnum), both for layout and for the
     * duplicate checks.
     */
    private static final String COSTCENTER = "COSTCENTER";
    private static final String COSTOBJECT = "COSTOBJECT";
    private static final String MATERIALGROUP = "MATERIALGROUP";
    private static final String MATERIAL = "MATERIAL";

    /**
     * Callback ids of the clear-the-rows confirmations. confirmCallBack maps each one back to the
     * header field whose old value it may restore.
     */
    private static final String MANU_ORG_CONFIRM = "manuOrgConfirm";
    private static final String COST_CENTER_CONFIRM = "costcenterconfirm";
    private static final String COST_DRIVER_CONFIRM = "costdriverconfirm";
    private static final String MATERIAL_GROUP_STD_CONFIRM = "materialgroupstdconfirm";

    /**
     * Toolbar item keys, compared with getItemKey and shown or hidden by status.
     * KEY_BARITEM_EFFECT is also the callback id of the effect confirmation dialog.
     */
    private static final String KEY_BARITEM_NEW = "bar_new";
    private static final String KEY_BARITEM_SAVE = "bar_save";
    private static final String KEY_BARITEM_COPY = "bar_copy";
    private static final String KEY_BARITEM_EFFECT = "bar_effect";
    private static final String KEY_BARITEM_UNEFFECT = "bar_uneffect";
    private static final String KEY_BARITEM_DELETE = "bar_delete";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit manuorg = this.getControl("manuorg");
        manuorg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Without an accounting org the lookup is cancelled with a tip. Execution still goes
            // on: the block below adds an id = 0 filter and returns before the permission lookup.
            if(this.getModel().getValue("org")==null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "DiyCostDriverEditPlugin_4", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            DynamicObject accountorg = (DynamicObject)this.getModel().getValue("org");

            QFilter orgfilter = new QFilter("id", "=", 0L);
            if(accountorg == null) {
                formShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
                return;
            }

            // Production orgs under this accounting org on which the user has permission, looked
            // up for this bill's entity name. The list then becomes an id-in filter.
            List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg.getLong("id"), getBillEntityId());

            orgfilter = new QFilter("id", "in", manuorgList);
            formShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
        });
        BasedataEdit costcent = this.getControl("costcenter");
        costcent.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            //根据当前登录用户获取核算组织，过滤当前用户可查看的成本中心
            DynamicObject accountorg =(DynamicObject) this.getModel().getValue("org");
            List<Long> ids = new ArrayList<>();
            // Without a header org the list is limited to the cost centers of the accounting orgs
            // the user can see. With one, CostCenterHelper builds the filter from the org, a
            // one-element list holding the header manuorg id, and the form's app id.
            if(CadEmptyUtils.isEmpty(accountorg)){
                ids = this.getCostCenterByUser();
                QFilter costcenterFilter = new QFilter("id", "in", ids);
                qList.add(costcenterFilter);
            }else{

                Long manuorgId = this.getModel().getDataEntity().getLong("manuorg.id");
                List<Long> manuOrgList = new ArrayList<>();
                manuOrgList.add(manuorgId);
                QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactory(accountorg.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId());

                qList.add(costCenterIdFilter);
            }

            DynamicObject costdriverObject = (DynamicObject)this.getModel().getValue("costdriver");
            if(!CadEmptyUtils.isEmpty(costdriverObject)) {
                String allocClass = costdriverObject.getString("allocclass");
                // For cost-object drivers the cost center list is further narrowed by the orgduty
                // field.
                if(COSTOBJECT.equals(allocClass)){
                    QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);
                    qList.add(showOrgDutyFilter);
                }
            }
        });
        BasedataEdit costdriver = this.getControl("costdriver");
        costdriver.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            // Only drivers of the form's app can be picked, with enable '1' and the issys,
            // isrelatedwork, islinkresource and iscomplexcd flags all false.
            qList.add(new QFilter("enable", "=", '1'));
            qList.add(new QFilter("issys", "=", Boolean.FALSE));
            qList.add(new QFilter("isrelatedwork", "=", Boolean.FALSE));
            qList.add(new QFilter("islinkresource", "=", Boolean.FALSE));
            qList.add(new QFilter("iscomplexcd", "=", Boolean.FALSE));
            String appnum = this.getView().getFormShowParameter().getAppId();
            qList.add(new QFilter("appnum", "=", appnum));
        });

        BasedataEdit benefcostcenter = this.getControl("benefcostcenter");
        benefcostcenter.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();


            DynamicObject accountorg = (DynamicObject)this.getModel().getValue("org");

            DynamicObject costdriverObject = (DynamicObject)this.getModel().getValue("costdriver");
            if(!CadEmptyUtils.isEmpty(costdriverObject)) {
                String allocClass = costdriverObject.getString("allocclass");
                // Cost-center drivers need a different beneficiary per row, so cost centers
                // already used in any row are excluded, including the value of the row being
                // edited. Example: rows holding 11 and 12 give the filter id not in [11, 12].
                if(COSTCENTER.equals(allocClass)){
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                    Set<Object> costcenterIds = new HashSet<>();
                    if (!CadEmptyUtils.isEmpty(entryEntity)) {
                        for (DynamicObject entry : entryEntity) {
                            DynamicObject benefCostcenter = entry.getDynamicObject("benefcostcenter");
                            if (!CadEmptyUtils.isEmpty(benefCostcenter)) {
                                costcenterIds.add(benefCostcenter.getLong("id"));
                            }
                        }
                    }

                    qList.add(new QFilter("id", "not in", costcenterIds));
                }else if(COSTOBJECT.equals(allocClass)){

                    // For cost-object drivers the beneficiary must be the header cost center. The
                    // header value is therefore required, and its id becomes the only one allowed.
                    if(this.getModel().getValue("costcenter")==null){
                        this.getView().showTipNotification(ResManager.loadKDString("请选择成本中心。", "DiyCostDriverEditPlugin_1", "macc-sca-form", new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                    }else{
                        //受益成本中心过滤数据
                        DynamicObject costCenter = (DynamicObject)this.getModel().getValue("costcenter");
                        qList.add(new QFilter("id", "=", costCenter.getLong("id")));
                    }

                }
            }else{
                // Without a driver there is no allocclass to filter by, so the lookup is cancelled
                // with a tip.
                this.getView().showTipNotification(ResManager.loadKDString("请选择成本动因。", "DiyCostDriverEditPlugin_0", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }

            List<Long> ids = new ArrayList<>();
            // As in the costcenter lookup, the list is also bounded by org. Without a header org
            // it shows the user-visible cost centers; with one, it shows the cost centers whose
            // accountorg is that org.
            if(CadEmptyUtils.isEmpty(accountorg)){
                ids = this.getCostCenterByUser();
                QFilter costcenterFilter = new QFilter("id", "in", ids);
                qList.add(costcenterFilter);
            }else{
                qList.add(new QFilter("accountorg", "=", accountorg.getLong("id")));
            }
        });

        BasedataEdit costobject = this.getControl("costobject");
        costobject.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            // Row being edited. Its benefcostcenter decides whether a cost object may be picked at
            // all.
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");

            // Multi-factory mode applies only when the header org has it enabled and a driver is
            // set whose allocclass is not COSTCENTER. In that mode manuorg must be chosen first
            // and becomes an extra filter.
            boolean isMultiFactory = false;
            if(this.getModel().getValue("org")!=null){
                DynamicObject org = (DynamicObject)this.getModel().getValue("org");
                if (OrgHelper.isOrgEnableMultiFactory(org.getLong("id"))) {
                    DynamicObject costdriverDy = (DynamicObject)this.getModel().getValue("costdriver");
                    if (!CadEmptyUtils.isEmpty(costdriverDy)) {
                        isMultiFactory = Boolean.TRUE;

                        if (COSTCENTER.equals(costdriverDy.getString("allocclass"))) {
                            isMultiFactory = Boolean.FALSE;
                        }
                    }
                }
            }

            if (isMultiFactory && this.getModel().getValue("manuorg") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("先确认生产组织后再选择成本核算对象。", "DiyCostDriverEditPlugin_2", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }

            //受益成本中心过滤数据
            DynamicObject costcenter = (DynamicObject)this.getModel().getValue("benefcostcenter",index);
            // A cost object can be picked only after the current row has a beneficiary cost
            // center.
            if(CadEmptyUtils.isEmpty(costcenter)){
                this.getView().showTipNotification(ResManager.loadKDString("先确认受益成本中心后再选择成本核算对象。", "DiyCostDriverEditPlugin_3", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }else{
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                Set<Object> costObjectIds = new HashSet<>();
                if (!CadEmptyUtils.isEmpty(entryEntity)) {
                    for (DynamicObject entry : entryEntity) {
                        DynamicObject costObject = entry.getDynamicObject("costobject");
                        if (!CadEmptyUtils.isEmpty(costObject)) {
                            costObjectIds.add(costObject.getLong("id"));
                        }
                    }
                }
                // Cost objects already used in any row are excluded, so each cost object appears
                // at most once per bill.
                qList.add(new QFilter("id", "not in", costObjectIds));

                DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");

                if(CadEmptyUtils.isEmpty(org)){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "DiyCostDriverEditPlugin_4", "macc-sca-form", new Object[0]));
                    return;
                }
                // Remaining filters are the same accounting org and billstatus C, plus
                // app-specific conditions: bizstatus A for sca and producttype C for aca. In
                // multi-factory mode the header manuorg is added as well.
                qList.add(new QFilter("org", "=", org.getLong("id")));
                qList.add(new QFilter("billstatus", "=", "C"));
                if("sca".equals(AppIdHelper.getCurAppNum(this.getView()))){
                    qList.add(new QFilter("bizstatus", "=", 'A'));
                }
                if("aca".equals(AppIdHelper.getCurAppNum(this.getView()))){
                    qList.add(new QFilter("producttype","=","C"));
                }
                if(isMultiFactory && this.getModel().getValue("manuorg")!=null) {
                    qList.add(new QFilter("manuorg", "=", ((DynamicObject) this.getModel().getValue("manuorg")).getLong("id")));
                }
            }

        });

        BasedataEdit materialGrpStd = this.getControl("materialgroupstd");
        materialGrpStd.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if(org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "DiyCostDriverEditPlugin_4", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                // Only bd_material group standards that the header org may use are offered, as
                // returned by MaterialGroupHelper.
                List<Long> groupStandardSet = MaterialGroupHelper.getGroupStandard("bd_material", org.getLong("id"), true);
                ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(new QFilter("id", "in", groupStandardSet));
            }
        });

        BasedataEdit materialGroup = this.getControl("materialgroup");
        materialGroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            DynamicObject materialGroupStd = (DynamicObject)this.getModel().getValue("materialgroupstd");
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if(org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "DiyCostDriverEditPlugin_4", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                List<Long> orgIds = new ArrayList();
                orgIds.add(org.getLong("id"));
                if (materialGroupStd == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。", "DiyCostDriverEditPlugin_5", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    // The group filter comes from the bd master-data service for this org and
                    // group standard. The org list and the standard are also passed to the list as
                    // custom params, and setF7ClickByFilter(false) is set on it.
                    QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", orgIds, materialGroupStd.getPkValue(), true});
                    ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                    qFilters.add(serviceResponse);
                    Map<String, Object> params = new HashMap(2);
                    params.put("useOrgs", orgIds);
                    listShowParameter.setCustomParams(params);
                    listShowParameter.setCustomParam("groupStandard", materialGroupStd.getPkValue());
                    listShowParameter.setF7ClickByFilter(false);
                }
            }
        });
        BasedataEdit matVersion = this.getControl("matversion");
        matVersion.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // matnum is read without a row index. When it holds a material, versions are limited
            // to that material; otherwise the list keeps its default filters.
            DynamicObject mat = (DynamicObject)this.getModel().getValue("matnum");
            if (mat != null) {
                ListShowParameter parameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter filterParameter = parameter.getListFilterParameter();
                List<QFilter> qList = filterParameter.getQFilters();
                qList.add(new QFilter("material", "=", mat.getPkValue()));
            }
        });
    }
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        OperationStatus os = this.getView().getFormShowParameter().getStatus();

        this.initOrgAndCostcenter(os);
        this.setVisibleByAllocClass();
        this.setColumn();
        this.setManuorgMustInput();
        this.changManuorgStatus();
        AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());
        this.getModel().setDataChanged(false);
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Copy: the id to record as source is stored in the page cache, and itemClick for the same
        // key reads it back into sourceid. When CadEmptyUtils treats sourceid as empty the bill's
        // own id is used, so a copy of a copy still points at the bill the chain started from.
        if (KEY_BARITEM_COPY.equals(evt.getItemKey())) {
            //选择了复制，获取复制源单的id并存入页面缓存
            long sourceId = (long) this.getModel().getValue("sourceid");
            long recordSourceId = CadEmptyUtils.isEmpty(sourceId) ? (long) this.getModel().getValue("id") : sourceId;
            this.getView().getPageCache().put("sourceId", String.valueOf(recordSourceId));
            this.getView().getPageCache().put("copyFlag","Y");
        } else if (KEY_BARITEM_EFFECT.equals(evt.getItemKey())) {
            // Effect needs the org, the cost account and the account's current period. If any of
            // them is missing, the method returns without cancelling, so the default effect
            // operation runs unchecked.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
            DynamicObject currentPeriod = costAccount == null ? null : PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
            if (org == null || costAccount == null || currentPeriod == null) return;

            // With the effect parameter on, the wording of the confirmation depends on
            // isInCurrentPeriod. If another effective bill with the same keys starts in the
            // current period and is open-ended, the text warns that it will be overwritten; the
            // period name is formatted into either text.
            if (this.isEnableEffectByOrg(org.getLong("id"))) {
                boolean isInCurrentPeriod = this.isInCurrentPeriod(org.getLong("id"), costAccount.getLong("id")
                        , currentPeriod.getLong("id"), true);
                String tipMsg;
                if (isInCurrentPeriod) {
                    tipMsg = ResManager.loadKDString("当前生效期间为“%s”，生效后将覆盖原单，请确认是否生效。",
                            "DiyCostDriverEditPlugin_6", "macc-sca-form");
                } else {
                    tipMsg = ResManager.loadKDString("当前生效期间为“%s”，请确认是否生效。",
                            "DiyCostDriverEditPlugin_7", "macc-sca-form");
                }

                this.getView().showConfirm(ResManager.loadKDString(String.format(tipMsg, currentPeriod.getString("name")),
                        "DiyCostDriverEditPlugin_8", "macc-sca-form", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(KEY_BARITEM_EFFECT, this));
                //取消按钮的默认执行，由确认框回调执行生效
                evt.setCancel(true);
            } else {
                // This path runs when the effect-status parameter is off. Other effective bills
                // with the same header keys and an overlapping entry key block the effect: one
                // error line is listed per clashing row and the click is cancelled. If nothing
                // clashes, the default effect operation runs. The check runs on a copy of the
                // bill, so the rows shown keep those that don't clash.
                DynamicObject dataEntity = (DynamicObject) OrmUtils.clone(this.getModel().getDataEntity(true), false, false);
                // Returns one of the clashing effective bills, or null when org, cost account or
                // driver is missing or nothing matches. As a side effect it strips the
                // non-clashing rows from dataEntity.
                DynamicObject existDynamicObject = this.existsDiyCostDrivers(dataEntity);
                if (existDynamicObject != null) {

                    String billNo = (String) existDynamicObject.get("billno");
                    DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
                    DynamicObject manuOrg = dataEntity.getDynamicObject("manuorg");

                    StringBuilder sbTip = new StringBuilder();
                    // The prefix names the org and the cost account, then adds the production org
                    // and the cost center only when they are set. Example: org Org1, account Acc1,
                    // no manuorg, cost center CC1 gives 已存在【Org1】+【Acc1】+【CC1】.
                    String tip = String.format(ResManager.loadKDString("已存在【%1$s】+【%2$s】", "DiyCostDriverEditPlugin_18", "macc-sca-form", new Object[0]),
                            org.getString("name"), costAccount.getString("name"));
                    if (null != manuOrg) {
                        tip = String.format(ResManager.loadKDString("%1$s+【%2$s】", "DiyCostDriverEditPlugin_19", "macc-sca-form", new Object[0]),
                                tip, manuOrg.getString("name"));
                    }
                    if (null != costCenter) {
                        tip = String.format(ResManager.loadKDString("%1$s+【%2$s】", "DiyCostDriverEditPlugin_19", "macc-sca-form", new Object[0]),
                                tip, costCenter.getString("name"));
                    }
                    sbTip.append(tip);

                    // Builds one error per row left in the copy. An empty list, meaning the query
                    // matched but no row key clashed, lets the default effect go ahead.
                    List<String[]> errorList = this.buildEntryEntityDuplicateErrors(dataEntity, sbTip, billNo);
                    if (!CadEmptyUtils.isEmpty(errorList)) {
                        String operatorName = ResManager.loadKDString("生效", "DiyCostDriverEditPlugin_20",
                                "macc-sca-form", new Object[0]);
                        String title = ResManager.loadKDString("自定义成本动因数值", "DiyCostDriverEditPlugin_21",
                                "macc-sca-form", new Object[0]);
                        MessgeBoxUtils.showDetailsMessageBox(getView(), operatorName,
                                title, errorList);
                        //存在重复的生效单据时取消生效
                        evt.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * Builds one {title, "Error", text} triple per row of dataEntity's entryentity. The text joins
     * prefixTip, the driver name, the row's key name for the allocclass and billNo. It expects the
     * rows to be cut down to clashing ones already and a driver to be present; an allocclass
     * outside the four cases yields an empty list.
     */
    private List<String[]> buildEntryEntityDuplicateErrors(DynamicObject dataEntity, StringBuilder prefixTip, String billNo) {
        List<String[]> errorList = Lists.newArrayList();
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObject materialGroupStd = dataEntity.getDynamicObject("materialgroupstd");
        DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");

        String allocClass = costDriver.getString("allocclass");
        Iterator<DynamicObject> iterator = entryEntity.iterator();

        switch (allocClass) {
            case COSTCENTER:
                while (iterator.hasNext()) {
                    StringBuilder errorTip = new StringBuilder();
                    DynamicObject next =  iterator.next();
                    errorTip.append(String.format(ResManager.loadKDString("%1$s+【%2$s】+【%3$s】的生效单据【%4$s】，当前单据不能生效",
                                    "DiyCostDriverEditPlugin_22", "macc-sca-form", new Object[0]), prefixTip,
                            costDriver.getString("name"), next.getString("benefcostcenter.name"), billNo));
                    final String[] errorArr = {
                            ResManager.loadKDString("自定义成本动因数值生效", "DiyCostDriverEditPlugin_23",
                                    "macc-sca-form", new Object[0]),
                            "Error", errorTip.toString()};
                    errorList.add(errorArr);
                }
                break;
            case MATERIAL:
                while (iterator.hasNext()) {
                    StringBuilder errorTip = new StringBuilder();
                    DynamicObject next =  iterator.next();

                    // Material rows: if the material uses auxiliary properties and the row has
                    // one, the text also names the property. CommonOp.getAuptyInfo builds it from
                    // all of the material's auxiliary-property ids and the value at index 1 of
                    // matauxpty, and the five-slot template is used; otherwise the four-slot one
                    // is.
                    Boolean isUseAuxpty = next.getBoolean("matnum.isuseauxpty");
                    Set<Long> allAuxptyId = new HashSet<>(10);
                    if(isUseAuxpty){
                        DynamicObjectCollection auxptyEntries = next.getDynamicObjectCollection("matnum.auxptyentry");
                        for(DynamicObject auxptyEntry : auxptyEntries){
                            allAuxptyId.add(auxptyEntry.getLong("auxpty.id"));
                        }
                    }
                    DynamicObject auxPty = next.getDynamicObject("matauxpty");
                    if(auxPty !=null && !CadEmptyUtils.isEmpty(allAuxptyId)){
                        String auxPtyInfo = CommonOp.getAuptyInfo(allAuxptyId, (String) auxPty.get(1));
                        errorTip.append(String.format(ResManager.loadKDString("%1$s+【%2$s】+【%3$s】+【%4$s】的生效单据【%5$s】，当前单据不能生效",
                                "DiyCostDriverEditPlugin_24", "macc-sca-form", new Object[0]), prefixTip,
                                costDriver.getString("name"), next.getString("matnum.name"),auxPtyInfo, billNo));
                    }else {
                        errorTip.append(String.format(ResManager.loadKDString("%1$s+【%2$s】+【%3$s】的生效单据【%4$s】，当前单据不能生效",
                                        "DiyCostDriverEditPlugin_22", "macc-sca-form", new Object[0]), prefixTip,
                                costDriver.getString("name"), next.getString("matnum.name"), billNo));
                    }
                    final String[] errorArr = {
                            ResManager.loadKDString("自定义成本动因数值生效", "DiyCostDriverEditPlugin_23",
                                    "macc-sca-form", new Object[0]),
                            "Error", errorTip.toString()};
                    errorList.add(errorArr);
                }
                break;
            case COSTOBJECT:
                while (iterator.hasNext()) {
                    StringBuilder errorTip = new StringBuilder();
                    DynamicObject next =  iterator.next();
                    errorTip.append(String.format(ResManager.loadKDString("%1$s+【%2$s】+【%3$s】的生效单据【%4$s】，当前单据不能生效",
                                    "DiyCostDriverEditPlugin_22", "macc-sca-form", new Object[0]), prefixTip,
                            costDriver.getString("name"), next.getString("costobject.name"), billNo));
                    final String[] errorArr = {
                            ResManager.loadKDString("自定义成本动因数值生效", "DiyCostDriverEditPlugin_23",
                                    "macc-sca-form", new Object[0]),
                            "Error", errorTip.toString()};
                    errorList.add(errorArr);
                }
                break;
            // Material-group rows name the header group standard as well as the row's group, so
            // the five-slot template is used for every row.
            case MATERIALGROUP:
                while (iterator.hasNext()) {
                    StringBuilder errorTip = new StringBuilder();
                    DynamicObject next =  iterator.next();
                    errorTip.append(String.format(ResManager.loadKDString("%1$s+【%2$s】+【%3$s】+【%4$s】的生效单据【%5$s】，当前单据不能生效",
                                    "DiyCostDriverEditPlugin_24", "macc-sca-form", new Object[0]), prefixTip,
                            costDriver.getString("name"), materialGroupStd.getString("name"),
                            next.getString("materialgroup.name"), billNo));
                    final String[] errorArr = {
                            ResManager.loadKDString("自定义成本动因数值生效", "DiyCostDriverEditPlugin_23",
                                    "macc-sca-form", new Object[0]),
                            "Error", errorTip.toString()};
                    errorList.add(errorArr);
                }
                break;
        }
        return errorList;
    }

    private DynamicObject existsDiyCostDrivers(DynamicObject dataEntity) {
        // getQFilter returns null when org, cost account or driver is missing; no query is made
        // then, and existsDiyCostDrivers reports no clash.
        QFilter[] filters = this.getQFilter(dataEntity, true);
        if (filters == null) {
            return null;
        }
        return this.removeNotDuplicateDiyCostDriver(dataEntity, filters);
    }

    /**
     * Rows of the passed entity's entryentity are removed in place, and here that entity is a
     * copy of the form's data entity. Afterwards only rows whose key is found in some existing effective
     * bill remain. Ids from all matching bills are pooled into one list per key before comparing.
     * The bill returned is simply the first row of the query, and only its billno is shown in the
     * messages.
     */
    private DynamicObject removeNotDuplicateDiyCostDriver(DynamicObject dataEntity, QFilter[] filters) {
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        // Returns one result row per matching entry row, carrying the key columns of every class.
        // A bill with several matching entry rows therefore appears several times, with the same
        // billno.
        DynamicObjectCollection existsDiyCostDrivers = QueryServiceHelper.query("sca_diycostdriver", "billno,entryentity.id,entryentity" +
                ".benefcostcenter,entryentity.costobject,entryentity.matnum,entryentity.matauxpty,entryentity.materialgroup", filters);
        if (!CadEmptyUtils.isEmpty(existsDiyCostDrivers)) {

            DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");
            String allocClass = costDriver.getString("allocclass");
            switch (allocClass) {
                case COSTCENTER:
                    // Example: existing rows hold beneficiaries 11 and 12 and the current bill has
                    // rows 11 and 13. Row 13 is removed, row 11 stays and becomes the one error
                    // line.
                    List<Long> benefitCostCenterIds = existsDiyCostDrivers.stream()
                            .map(e -> Long.parseLong(e.get("entryentity.benefcostcenter").toString())).collect(Collectors.toList());
                    while (iterator.hasNext()) {
                        DynamicObject next = iterator.next();
                        if (!benefitCostCenterIds.contains(next.getLong("benefcostcenter.id"))) {
                            iterator.remove();
                        }
                    }
                    break;
                case MATERIAL:
                    // Material ids and auxiliary-property ids are pooled into two separate lists.
                    // A row survives when its material occurs in some existing row and its
                    // matauxpty in some existing row, not necessarily the same one.
                    List<Long> materialIds = existsDiyCostDrivers.stream()
                            .map(e -> Long.parseLong(e.get("entryentity.matnum").toString())).collect(Collectors.toList());
                    List<Long> matAuxPtyIds = existsDiyCostDrivers.stream()
                            .map(e -> Long.parseLong(e.get("entryentity.matauxpty").toString())).collect(Collectors.toList());
                    while (iterator.hasNext()) {
                        DynamicObject next = iterator.next();
                        if (!materialIds.contains(next.get("matnum.id")) ||
                                !matAuxPtyIds.contains(next.getLong("matauxpty.id"))) {
                            iterator.remove();
                        }
                    }
                    break;
                case COSTOBJECT:
                    List<Long> costObjectIds = existsDiyCostDrivers.stream()
                            .map(e -> Long.parseLong(e.get("entryentity.costobject").toString())).collect(Collectors.toList());
                    while (iterator.hasNext()) {
                        DynamicObject next = iterator.next();
                        if (!costObjectIds.contains(next.get("costobject.id"))) {
                            iterator.remove();
                        }
                    }
                    break;
                case MATERIALGROUP:
                    List<Long> materialGroupIds = existsDiyCostDrivers.stream()
                            .map(e -> Long.parseLong(e.get("entryentity.materialgroup").toString())).collect(Collectors.toList());
                    while (iterator.hasNext()) {
                        DynamicObject next = iterator.next();
                        if (!materialGroupIds.contains(next.get("materialgroup.id"))) {
                            iterator.remove();
                        }
                    }
                    break;
            }
            return existsDiyCostDrivers.get(0);
        }
        return null;
    }

    /**
     * Builds filters for other effective (status E) bills of the same app with the same org,
     * production org, cost account, cost center and driver. The bill's own id is excluded so that
     * a saved bill does not match itself, and a missing manuorg or costcenter is compared as 0L.
     * Returns null when org, cost account or driver is missing.
     */
    private QFilter[] getQFilter(DynamicObject dataEntity, boolean includeEntryEntity) {
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");

        if (org == null || costAccount == null || costDriver == null) {
            return null;
        }
        DynamicObject manuOrg = dataEntity.getDynamicObject("manuorg");
        DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");

        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter("id", "!=", dataEntity.getPkValue()));
        qFilters.add(new QFilter("org", "=", org.getPkValue()));
        qFilters.add(new QFilter("manuorg", "=", manuOrg == null ? 0L : manuOrg.getPkValue()));
        qFilters.add(new QFilter("costaccount", "=", costAccount.getPkValue()));
        qFilters.add(new QFilter("costcenter", "=", costCenter == null ? 0L : costCenter.getPkValue()));
        qFilters.add(new QFilter("costdriver", "=", costDriver.getPkValue()));
        qFilters.add(new QFilter("effectstatus", "in", new String[]{"E"}));
        qFilters.add(new QFilter("appnum", "=", dataEntity.getString("appnum")));

        // With includeEntryEntity set, a matching bill must also share at least one row key for
        // the driver's allocclass. When the key list is empty no entry filter is added, and only
        // the header match applies. Example: rows with beneficiaries 11 and 12 add
        // entryentity.benefcostcenter in [11, 12].
        if (includeEntryEntity) {
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            String allocClass = costDriver.getString("allocclass");
            switch (allocClass) {
                case COSTCENTER:
                    List<Long> benefitCostCenterIds = entryEntity.stream()
                            .map(e -> Long.parseLong(e.get("benefcostcenter.id").toString())).collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(benefitCostCenterIds)) {
                        qFilters.add(new QFilter("entryentity.benefcostcenter", "in", benefitCostCenterIds));
                    }
                    break;
                case MATERIAL:
                    List<Long> materialIds = entryEntity.stream()
                            .map(e -> Long.parseLong(e.get("matnum.id").toString())).collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(materialIds)) {
                        qFilters.add(new QFilter("entryentity.matnum", "in", materialIds));
                    }
                    break;
                case COSTOBJECT:
                    List<Long> costObjectIds = entryEntity.stream()
                            .map(e -> Long.parseLong(e.get("costobject.id").toString())).collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(costObjectIds)) {
                        qFilters.add(new QFilter("entryentity.costobject", "in", costObjectIds));
                    }
                    break;
                case MATERIALGROUP:
                    List<Long> materialGroupIds = entryEntity.stream()
                            .map(e -> Long.parseLong(e.get("materialgroup.id").toString())).collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(materialGroupIds)) {
                        qFilters.add(new QFilter("entryentity.materialgroup", "in", materialGroupIds));
                    }
                    break;
            }
        }
        return qFilters.toArray(new QFilter[0]);
    }

    /**
     * Uses the same header and entry matching as getQFilter, but reads the values from the model
     * and takes the app number from the view. It also narrows the match to bills whose
     * effectperiod equals currentPeriodId and whose expperiod is 0. Returns false without a
     * driver; the result only picks the wording of the effect confirmation.
     */
    private boolean isInCurrentPeriod(Long orgId, Long costAccountId, Long currentPeriodId, boolean includeEntryEntity) {
        DynamicObject costDriver = (DynamicObject) this.getModel().getValue("costdriver");
        if (costDriver == null) return false;

        Long currentId = (Long) this.getModel().getValue("id");
        DynamicObject manuOrg = (DynamicObject) this.getModel().getValue("manuorg");
        DynamicObject costCenter = (DynamicObject) this.getModel().getValue("costcenter");

        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter("id", "!=", currentId));
        qFilters.add(new QFilter("org", "=", orgId));
        qFilters.add(new QFilter("manuorg", "=", manuOrg == null ? 0L : manuOrg.getPkValue()));
        qFilters.add(new QFilter("costaccount", "=", costAccountId));
        qFilters.add(new QFilter("costcenter", "=", costCenter == null ? 0L : costCenter.getPkValue()));
        qFilters.add(new QFilter("costdriver", "=", costDriver.getPkValue()));
        qFilters.add(new QFilter("effectperiod", "=", currentPeriodId));
        qFilters.add(new QFilter("expperiod", "=", 0L));
        qFilters.add(new QFilter("effectstatus", "=", "E"));
        qFilters.add(new QFilter("appnum", "=", AppIdHelper.getCurAppNum(this.getView())));

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Row keys come from getDataEntity(true), so the entry rows currently in the form decide
        // the overlap, not the saved ones.
        if (includeEntryEntity) {
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            String allocClass = costDriver.getString("allocclass");
            switch (allocClass) {
                case COSTCENTER:
                    List<Long> benefitCostCenterIds = entryEntity.stream()
                            .map(e -> Long.parseLong(e.get("benefcostcenter.id").toString())).collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(benefitCostCenterIds)) {
                        qFilters.add(new QFilter("entryentity.benefcostcenter", "in", benefitCostCenterIds));
                    }
                    break;
                case MATERIAL:
                    List<Long> materialIds = entryEntity.stream()
                            .map(e -> Long.parseLong(e.get("matnum.id").toString())).collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(materialIds)) {
                        qFilters.add(new QFilter("entryentity.matnum", "in", materialIds));
                    }
                    break;
                case COSTOBJECT:
                    List<Long> costObjectIds = entryEntity.stream()
                            .map(e -> Long.parseLong(e.get("costobject.id").toString())).collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(costObjectIds)) {
                        qFilters.add(new QFilter("entryentity.costobject", "in", costObjectIds));
                    }
                    break;
                case MATERIALGROUP:
                    List<Long> materialGroupIds = entryEntity.stream()
                            .map(e -> Long.parseLong(e.get("materialgroup.id").toString())).collect(Collectors.toList());
                    if (!CadEmptyUtils.isEmpty(materialGroupIds)) {
                        qFilters.add(new QFilter("entryentity.materialgroup", "in", materialGroupIds));
                    }
                    break;
            }
        }

        return QueryServiceHelper.exists("sca_diycostdriver", qFilters.toArray(new QFilter[0]));
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Runs after beforeItemClick for the same key, which is what makes the page cache entry
        // for sourceId available here.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case KEY_BARITEM_NEW:
                // New bill: save is shown, and the driver, cost center and body fields are
                // unlocked, whatever state the previous bill left them in.
                this.getView().setVisible(true, KEY_BARITEM_SAVE);
                this.getView().setEnable(true, "costcenter", "costdriver");
                //新增时放开可编辑字段
                this.setEnable(true);
                break;
            case KEY_BARITEM_COPY:
                // Copy locks the driver and cost center and writes the source id stored by
                // beforeItemClick; Long.parseLong needs that entry to be present. The copy is then
                // reset to status A with no effect or expiry period or date.
                this.getView().setVisible(true, KEY_BARITEM_SAVE);
                this.getView().setEnable(false,  "costdriver", "costcenter");
                //从页面缓存取出复制源单的id，写入源单字段
                String recordSourceId = this.getView().getPageCache().get("sourceId");
                this.getModel().setValue("sourceid", Long.parseLong(recordSourceId));
                this.getModel().setValue("effectperiod", null);
                this.getModel().setValue("expperiod", null);
                this.getModel().setValue("effectdate", null);
                this.getModel().setValue("expdate", null);
                this.getModel().setValue("effectstatus", "A");
                this.setEnable(true);
                break;
        }
    }

    /**
     * 获取组织是否启用生效状态参数
     *
     * @param orgId 组织id
     * @return 是否启用
     */
    private boolean isEnableEffectByOrg(Long orgId) {
        String appId = this.getView().getFormShowParameter().getAppId();
        // Per-org parameter for this bill entity in the form's app. It switches the effect button
        // between confirm-then-effect and the duplicate check, and controls whether the period
        // fields and the uneffect button are shown.
        return SysParamHelper.getEnableEffectByOrg(orgId, appId, "sca_diycostdriver");
    }

    /**
     * 操作执行前记录数据是否变更
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus operationStatus = formShowParameter.getStatus();
        // The flag is stored as the text "true" or "false" before every operation, except in
        // add-new status. afterDoOperation reads it after a save to tell whether an existing bill
        // was edited.
        if (!OperationStatus.ADDNEW.equals(operationStatus)) {
            boolean dataChanged = this.getModel().getDataChanged();
            this.getPageCache().put("dataChanged", String.valueOf(dataChanged));
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult opResult = args.getOperationResult();
        // Only successful operations change the layout; a failed save or effect leaves the form as
        // it is.
        if (opResult != null && opResult.isSuccess()) {
            OperationStatus os = this.getView().getFormShowParameter().getStatus();

            if ("save".equals(args.getOperateKey())) {
                String dataChanged = this.getPageCache().get("dataChanged");
                // An existing bill saved with changes goes back to status A: effect and expiry
                // dates and periods are cleared and written directly with
                // SaveServiceHelper.update. An edited effective bill therefore has to be made
                // effective again.
                if (StringUtils.equals("true", dataChanged)) {
                    DynamicObject dataEntity = this.getModel().getDataEntity();
                    dataEntity.set("effectstatus", "A");
                    dataEntity.set("effectdate", null);
                    dataEntity.set("expdate", null);
                    dataEntity.set("effectperiod", null);
                    dataEntity.set("expperiod", null);
                    SaveServiceHelper.update(dataEntity);
                }

                // Enabling and buttons are recomputed for the status just stored. The effect
                // button is shown, and uneffect only when the org's effect parameter is on. org is
                // read without a null check, so a saved bill is expected to carry one.
                this.initOrgAndCostcenter(os);
                this.setVisibleByAllocClass();
                this.getView().setVisible(true, KEY_BARITEM_EFFECT);
                this.getModel().setDataChanged(Boolean.FALSE);

                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (this.isEnableEffectByOrg(org.getLong("id"))) {
                    this.getView().setVisible(true, KEY_BARITEM_UNEFFECT);
                }
            } else if ("effect".equals(args.getOperateKey())) {
                // After effect, the status-based layout is reapplied and refresh is invoked so
                // that the stored status and periods are reloaded into the form.
                this.initOrgAndCostcenter(os);
                this.getView().invokeOperation("refresh");
            }
        }
    }

    private void setColumn() {
        // Freezes the key and descriptive entry columns. This covers every allocclass, including
        // columns that setVisibleByAllocClass hides for the current driver.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.setColumnProperty("benefcostcenter", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("orgdutyname", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("matnum", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("matname", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("matmodelnum", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("matauxpty", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("matversion", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("configuredcode", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("tracknumber", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("entryqty", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("costobject", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("materialgroup", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("material", "isFixed", Boolean.TRUE);
        entryGrid.setColumnProperty("modelnum", "isFixed", Boolean.TRUE);
    }

    /**
     * 监听字段改变
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so rowIndex is the row of that entry
        // (used by the row-level cases).
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        switch (name) {
            // A new accounting org clears the production org. It then recomputes manuorg's
            // mandatory flag and visibility, both of which depend on the org.
            case "org":
                this.getModel().setValue("manuorg", null);
                this.setManuorgMustInput();
                changManuorgStatus();
                break;
            case "costcenter":
                // updateAccountorg runs before the prompt, so org is filled in even if the user
                // later declines to clear the rows and the cost center is restored.
                this.updateAccountorg();
                this.changeCostCenter(e);
                break;
            case "benefcostcenter":
                this.updateCostObject(rowIndex);
                break;
            case "costobject":
                this.updateMaterial(rowIndex);
                break;
            case "costdriver":
                // A new driver clears the header cost center first, because its lookup depends on
                // allocclass. Layout, cost base unit and manuorg state are then recomputed, and
                // the user is finally asked whether to clear rows built for the old driver.
                this.getModel().setValue("costcenter", null);
                this.setVisibleByAllocClass();
                this.setBaseUnit();
                this.setManuorgMustInput();
                this.changManuorgStatus();
                this.changeCostDriver(e);
                break;
            case "entryqty":
                // Keeps the header qty equal to the sum of all row quantities after any row's
                // quantity changes.
                this.setQty();
                break;
            case "manuorg":
                this.changeManuOrg(e);
                break;
            case "materialgroupstd":
                this.changeMaterialGroupStd(e);
                break;
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // Without an app number the whole import is cancelled with a message. Otherwise each
        // imported bill is tied to this app and starts in status A with no effect or expiry
        // period.
        String appId = AppIdHelper.getCurAppNum(this.getView());
        if (StringUtils.isEmpty(appId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("未获取到应用标识，请重新导入！", "DiyCostDriverEditPlugin_17", "macc-sca-form",
                    new Object[0]));
            return;
        }
        Map<String, Object> sourceData = e.getSourceData();
        sourceData.put("appnum", appId);
        sourceData.put("effectperiod", null);
        sourceData.put("expperiod", null);
        sourceData.put("effectstatus", "A");
    }

    /**
     * Asks to clear the rows only when some exist. The old driver id goes along as the dialog's
     * custom value, an empty string when there was none, so that confirmOrNot can restore it.
     */
    private void changeCostDriver(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        Object oldValue = changeData[0].getOldValue();
        String oldId = "";
        if (oldValue != null) {
            oldId = String.valueOf(((DynamicObject) oldValue).getLong("id"));
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity.size() > 0) {
            this.getView().showConfirm(ResManager.loadKDString("切换成本动因将清空明细信息，是否清空？", "DiyCostDriverEditPlugin_10","macc-sca-form", new Object[0]), "",
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(COST_DRIVER_CONFIRM), null, oldId);
        }
    }

    /**
     * Same pattern for the header cost center: the old id rides on the dialog, and nothing is
     * asked when the grid is empty.
     */
    private void changeCostCenter(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        Object oldValue = changeData[0].getOldValue();
        String oldId = "";
        if (oldValue != null) {
            oldId = String.valueOf(((DynamicObject) oldValue).getLong("id"));
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity.size() > 0) {
            this.getView().showConfirm(ResManager.loadKDString("切换成本中心将清空明细信息，是否清空？", "DiyCostDriverEditPlugin_11", "macc-sca-form", new Object[0]), "",
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(COST_CENTER_CONFIRM), null, oldId);
        }
    }

    /**
     * Only material-group drivers key their rows on the group standard. With any other driver, or
     * none, the standard changes without a prompt.
     */
    private void changeMaterialGroupStd(PropertyChangedArgs e) {
        DynamicObject costDriver = (DynamicObject) this.getModel().getValue("costdriver");
        if (costDriver == null) return;
        if (!MATERIALGROUP.equals(costDriver.getString("allocclass"))) return;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        ChangeData[] changeData = e.getChangeSet();
        Object oldValue = changeData[0].getOldValue();
        String oldId = "";
        if (oldValue != null) {
            oldId = String.valueOf(((DynamicObject) oldValue).getLong("id"));
        }
        if (entryEntity.size() > 0) {
            this.getView().showConfirm(ResManager.loadKDString("切换物料分类标准将清空明细信息，是否清空？", "DiyCostDriverEditPlugin_12",
                    "macc-sca-form", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener(MATERIAL_GROUP_STD_CONFIRM), null, oldId);
        }
    }

    /**
     * Any change of production org clears the header cost center, since the cost center lookup is
     * filtered by manuorg; new and old values are compared by reference. Rows are cleared only for
     * cost-object drivers, whose row cost objects are filtered by manuorg in multi-factory mode.
     */
    private void changeManuOrg(PropertyChangedArgs e) {
        DynamicObject costDriver = (DynamicObject) this.getModel().getValue("costdriver");
        ChangeData[] changeData = e.getChangeSet();
        if (changeData == null) return;
        if (changeData[0].getNewValue() != changeData[0].getOldValue()) {
            this.getModel().setValue("costcenter", null);
        }

        if (costDriver == null) return;
        if (!COSTOBJECT.equals(costDriver.getString("allocclass"))) return;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Object oldValue = changeData[0].getOldValue();
        String oldId = "";
        if (oldValue != null) {
            oldId = String.valueOf(((DynamicObject) oldValue).getLong("id"));
        }
        if (entryEntity.size() > 0) {
            this.getView().showConfirm(ResManager.loadKDString("切换生产组织将清空明细信息，是否清空？", "DiyCostDriverEditPlugin_13",
                    "macc-sca-form", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener(MANU_ORG_CONFIRM), null, oldId);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Each clear-rows dialog is routed to confirmOrNot with the field it guards. The effect
        // dialog invokes the effect operation only when the result is Yes; any other result leaves
        // the bill unchanged, because the default click was cancelled.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MANU_ORG_CONFIRM.equals(callBackId)) {
            this.confirmOrNot(messageBoxClosedEvent, "manuorg");
        }
        if (COST_CENTER_CONFIRM.equals(callBackId)) {
            this.confirmOrNot(messageBoxClosedEvent, "costcenter");
        }
        if (COST_DRIVER_CONFIRM.equals(callBackId)) {
            this.confirmOrNot(messageBoxClosedEvent, "costdriver");
        }
        if (MATERIAL_GROUP_STD_CONFIRM.equals(callBackId)) {
            this.confirmOrNot(messageBoxClosedEvent, "materialgroupstd");
        }
        if (KEY_BARITEM_EFFECT.equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            this.getView().invokeOperation("effect");
        }
    }

    private void confirmOrNot(MessageBoxClosedEvent messageBoxClosedEvent, String field) {
        // Yes deletes every entry row and keeps the new header value. Any other result puts the
        // old id back, and an empty custom value restores null.
        String oldValue = messageBoxClosedEvent.getCustomVaule();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Yes.equals(result)) {
            this.getModel().deleteEntryData("entryentity");
        } else {
            // The restore is wrapped in beginInit/endInit so it is set as initialisation, not as a
            // fresh user change that would start this prompt again. updateView then pushes the
            // restored value to the field's control.
            this.getModel().beginInit();
            this.getModel().setValue(field, StringUtils.isEmpty(oldValue) ? null : Long.valueOf(oldValue));
            this.getModel().endInit();
            this.getView().updateView(field);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // A new row hides the effect button until the next save brings it back. For cost-object
        // drivers the row's beneficiary is preset to the header cost center and locked. The new
        // row is taken to be the last one: with 3 rows after adding, row index 2 is filled.
        this.getView().setVisible(false, KEY_BARITEM_EFFECT);
        DynamicObject costdriverObject = (DynamicObject)this.getModel().getValue("costdriver");
        if(!CadEmptyUtils.isEmpty(costdriverObject)) {
            String allocClass = costdriverObject.getString("allocclass");
            if(COSTOBJECT.equals(allocClass)) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                int index = entryEntity.size();
                DynamicObject costCenter = (DynamicObject) this.getModel().getValue("costcenter");
                if (costCenter != null) {
                    this.getModel().setValue("benefcostcenter", costCenter.getLong("id"), index - 1);
                    this.getView().setEnable(false, index - 1, "benefcostcenter");
                }
            }
        }

    }

    /**
     * Keeps a row's cost object only while it belongs to the row's beneficiary cost center.
     * Example: beneficiary 100 and a cost object of cost center 200 means the cost object is
     * cleared. Clearing the beneficiary clears the cost object as well.
     */
    private void updateCostObject(int index) {
        DynamicObject benefCostCenter = (DynamicObject) this.getModel().getValue("benefcostcenter", index);
        if (benefCostCenter == null) {
            this.getModel().setValue("costobject", null, index);
            return;
        }
        DynamicObject costObject = (DynamicObject) this.getModel().getValue("costobject", index);
        if (costObject == null) return;
        long costCenterId = costObject.getLong("costcenter.id");
        long benefCostCenterId = benefCostCenter.getLong("id");
        if (costCenterId == benefCostCenterId) return;
        this.getModel().setValue("costobject", null, index);
    }

    private void setBaseUnit() {
        // The header cost base unit follows the driver's unit and is set to null when there is no
        // driver.
        DynamicObject costdriver = (DynamicObject) this.getModel().getValue("costdriver");
        if (CadEmptyUtils.isEmpty(costdriver)) {
            this.getModel().setValue("costbaseunit", null);
            return;
        }
        this.getModel().setValue("costbaseunit", costdriver.getLong("unit.id"));
    }

    private void setQty() {
        // Sums entryqty over all rows into qty; for example, rows of 2.5 and 3 give 5.5. With no
        // rows the method returns early and qty keeps its previous value.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CadEmptyUtils.isEmpty(entryEntity)) {
            return;
        }

        BigDecimal sum = new BigDecimal(0);
        for (DynamicObject entry : entryEntity) {
            BigDecimal entryQty = entry.getBigDecimal("entryqty");
            sum = sum.add(entryQty);
        }
        this.getModel().setValue("qty", sum);
    }

    private void setManuorgMustInput() {
        // manuorg is mandatory only when CostAccountHelper reports multi-factory for the header
        // org, using the app number from getCurAppNumAndDefaultSca. Without an org it is optional.
        DynamicObject accountorg = (DynamicObject)this.getModel().getValue("org");
        boolean enableMulFactory = false;
        if(accountorg != null) {
            enableMulFactory = CostAccountHelper.isOrgEnableMulFactory(accountorg.getLong("id"), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
        }
        BasedataEdit manuorgInput = this.getControl("manuorg");
        manuorgInput.setMustInput(enableMulFactory);
    }

    private void setVisibleByAllocClass() {
        // Maps allocclass to three flags. COSTCENTER clears all three, MATERIAL sets isMaterial,
        // and MATERIALGROUP sets isMaterialGroup. Any other value, COSTOBJECT included, keeps the
        // initial isCostObject = TRUE; without a driver isCostObject is cleared and the material
        // columns are hidden.
        DynamicObject costdriver = (DynamicObject) this.getModel().getValue("costdriver");

        Boolean isCostObject = Boolean.TRUE;
        Boolean isMaterial = Boolean.FALSE;
        Boolean isMaterialGroup = Boolean.FALSE;
        if (CadEmptyUtils.isEmpty(costdriver)) {
            this.setMaterialVisible(false);
            isCostObject = Boolean.FALSE;
        } else {
            switch (costdriver.getString("allocclass")) {
                case COSTCENTER:
                    isCostObject = Boolean.FALSE;
                    break;
                case MATERIAL:
                    isCostObject = Boolean.FALSE;
                    isMaterial = Boolean.TRUE;
                    break;
                case MATERIALGROUP:
                    isCostObject = Boolean.FALSE;
                    isMaterial = Boolean.FALSE;
                    isMaterialGroup = Boolean.TRUE;
                    break;
            }
        }
        // Cost-object columns, and the mandatory flag on costobject and the header costcenter,
        // follow isCostObject.
        this.getView().setVisible(isCostObject, "costobject", "cbmanuorg");
        BasedataEdit costObjectInput = this.getView().getControl("costobject");
        costObjectInput.setMustInput(isCostObject);
        this.getView().setVisible(isCostObject, "material");
        this.getView().setVisible(isCostObject, "modelnum");
        this.getView().setVisible(isCostObject, "baseunit");
        this.getView().setVisible(isCostObject, "auxpty");
        this.getView().setVisible(isCostObject, "version");
        this.getView().setVisible(isCostObject, "sotype");
        this.getView().setVisible(isCostObject, "srcbillnumber");
        this.getView().setVisible(isCostObject, "srcbillrow");

        // Beneficiary columns are hidden for material and material-group drivers; they stay for
        // cost-center and cost-object drivers.
        this.getView().setVisible((!isMaterial && !isMaterialGroup), "benefcostcenter");
        this.getView().setVisible((!isMaterial && !isMaterialGroup), "orgdutyname");
        BasedataEdit costcenter = this.getView().getControl("costcenter");
        costcenter.setMustInput(isCostObject);
        this.getModel().getValue("effectstatus");
        // The header cost center can be edited only in status A and never for material-group
        // drivers.
        String effectStatus = (String)this.getModel().getValue("effectstatus");
        boolean isNotEffect = "A".equals(effectStatus);
        this.getView().setEnable(isNotEffect && !isMaterialGroup, "costcenter");
        this.setMaterialVisible(isMaterial);
        this.getView().setVisible(isMaterialGroup, "materialgroupstd", "materialgroup");
        BasedataEdit materialGroupStd = this.getView().getControl("materialgroupstd");
        materialGroupStd.setMustInput(isMaterialGroup);
        BasedataEdit benefCostCenter = this.getView().getControl("benefcostcenter");
        benefCostCenter.setMustInput(!isMaterial);

        //eca切换成本动因的时候隐藏不用的字段
        if("eca".equals(AppIdHelper.getCurAppNum(this.getView()))&& Boolean.TRUE.equals(isCostObject)){
            this.getView().setVisible(Boolean.FALSE, "material");
            this.getView().setVisible(Boolean.FALSE, "modelnum");
            this.getView().setVisible(Boolean.FALSE, "cbmanuorg");
            this.getView().setVisible(Boolean.FALSE, "auxpty");
            this.getView().setVisible(Boolean.FALSE, "version");
        }
    }

    private void setMaterialVisible(boolean isVisible) {
        // configuredcode and tracknumber are shown only in the sca app. matversion stays hidden
        // whatever isVisible is.
        boolean isSca = AppIdHelper.isSCA(this.getView());
        this.getView().setVisible(isVisible, "matnum");
        this.getView().setVisible(isVisible, "matname");
        this.getView().setVisible(isVisible, "matmodelnum");
        this.getView().setVisible(isVisible && isSca, "configuredcode");
        this.getView().setVisible(isVisible && isSca, "tracknumber");
        this.getView().setVisible(isVisible, "matauxpty");
        this.getView().setVisible(false, "matversion");
    }

    private void updateMaterial(int changeRowIndex) {
        // Fills the row's material, auxpty and beneficiary from the chosen cost object. Setting
        // benefcostcenter runs updateCostObject for the row, which keeps the cost object because
        // its cost center now matches. Clearing the cost object clears material and auxpty but
        // leaves the beneficiary as it was.
        DynamicObject costObject = (DynamicObject) this.getModel().getValue("costobject",changeRowIndex);
        if (!CadEmptyUtils.isEmpty(costObject)) {
            this.getModel().setValue("material", costObject.getLong("material.id"),changeRowIndex);
            this.getModel().setValue("auxpty", costObject.getLong("auxpty.id"),changeRowIndex);
            this.getModel().setValue("benefcostcenter", costObject.getLong("costcenter.id"),changeRowIndex);
        }else{
            this.getModel().setValue("material", null,changeRowIndex);
            this.getModel().setValue("auxpty", null,changeRowIndex);
        }
    }

    private void initOrgAndCostcenter(OperationStatus os) {
        // Sets effect-period visibility from the org's effect parameter. Then it either presets
        // add-new values from the form's custom params or sets enabling and buttons by
        // effectstatus.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        boolean isEnableEffect = org == null ? false
                : this.isEnableEffectByOrg(org.getLong("id"));
        this.getView().setVisible(isEnableEffect, "effectperiod", "expperiod");

        if (OperationStatus.ADDNEW.equals(os)) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            String costAccountId = (String) fsp.getCustomParam("costaccount");
            if (StringUtils.isNotBlank(costAccountId)) {
                this.getModel().setValue("costaccount", Long.parseLong(costAccountId));
            }
            Object costcenter = fsp.getCustomParam("costcenter");
            //带入页面参数中的生产组织（多生产组织业务场景）
            String manuorg = (String) fsp.getCustomParam("manuorg");
            if (StringUtils.isNotBlank(manuorg)) {
                this.getModel().setValue("manuorg", Long.parseLong(manuorg));
            }
            // An empty-string cost center param is treated like a missing one.
            if (costcenter != null && !"".equals(costcenter.toString())) {
                this.getModel().setValue("costcenter", costcenter);
                this.updateAccountorg();
            }
        } else {
            String effectStatus = (String) this.getModel().getValue("effectstatus");
            // A is the editable state; a copy (sourceid set) keeps driver and cost center locked
            // when the effect parameter is on. In E with the parameter on the bill is read-only
            // apart from copy and effect; with it off, rows and save stay available. In F
            // everything is locked and all main buttons are hidden.
            switch (effectStatus) {
                case "A":
                    this.getView().setEnable(true, "remark", "costdriver", "costcenter",
                            "entryentity", "bar_newentry", "bar_deleteentry", "bar_configure");
                    if (isEnableEffect && !CadEmptyUtils.isEmpty((Long) this.getModel().getValue("sourceid"))) {
                        this.getView().setEnable(false, "costdriver", "costcenter");
                    }
                    this.getView().setVisible(true, KEY_BARITEM_SAVE, KEY_BARITEM_EFFECT, KEY_BARITEM_DELETE);
                    this.getView().setVisible(false, KEY_BARITEM_COPY, KEY_BARITEM_UNEFFECT);
                    break;
                case "E":
                    if (isEnableEffect) {
                        this.setEnable(false);
                        this.getView().setVisible(true, KEY_BARITEM_COPY, KEY_BARITEM_EFFECT);
                    } else {
                        this.getView().setEnable(true, "entryentity", "bar_newentry", "bar_deleteentry", "bar_configure");
                        this.getView().setVisible(false, KEY_BARITEM_COPY, KEY_BARITEM_EFFECT);
                    }
                    this.getView().setEnable(false, "billno", "remark", "costdriver", "costcenter");
                    this.getView().setVisible(!isEnableEffect, KEY_BARITEM_SAVE);
                    this.getView().setVisible(false, KEY_BARITEM_DELETE);

                    break;
                case "F":
                    this.setEnable(false);
                    this.getView().setEnable(false, "remark", "costdriver", "costcenter");
                    this.getView().setVisible(false, KEY_BARITEM_EFFECT, KEY_BARITEM_UNEFFECT, KEY_BARITEM_DELETE,
                            KEY_BARITEM_SAVE, KEY_BARITEM_COPY);

                    break;
            }
        }
    }

    /**
     * Toggles the editable body fields and the entry toolbar buttons. Shared by the new and copy
     * clicks and by the A, E and F layouts.
     */
    private void setEnable(Boolean enable){
        this.getView().setEnable(enable,"billno","manuorg","remark", "entryentity",
                "bar_newentry", "bar_deleteentry", "bar_configure");
    }

    private void updateAccountorg() {
        // Fills org from the chosen cost center's accountorg, but only when the form was not
        // opened with a costcenter custom param. Nothing happens when the cost center is cleared.
        DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter");
        if (costcenter != null) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object costcenterParam = fsp.getCustomParam("costcenter");
            if (costcenterParam == null || "".equals(costcenterParam.toString())) {
                long costcenterId = costcenter.getLong("id");
                QFilter costcenterFilter = new QFilter("id", "=", costcenterId);
                // queryOne reads the accountorg column only, so get(0) is that org's id, which
                // setValue accepts for the org field.
                DynamicObject costcenterRow = QueryServiceHelper.queryOne(BOS_COSTCENTER, "accountorg", new QFilter[]{costcenterFilter});
                this.getModel().setValue("org", costcenterRow.get(0));
            }
        }
    }

    protected String getBillEntityId() {
        // Entity name of this bill, passed as the bill key to the org and permission helpers.
        return this.getView().getModel().getDataEntityType().getName();
    }
    private List<Long> getCostCenterByUser() {
        // Collects the accounting orgs offered to the user for this bill and app, then loads cost
        // centers with status C and enable true under them. With no orgs the org filter is
        // dropped, so any such cost center qualifies. Returns distinct ids in load order, or null
        // when none are found.
        List<ComboItem> accountOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        List<Long> ids = new ArrayList(accountOrgs.size());
        Iterator<ComboItem> accountOrgIterator = accountOrgs.iterator();

        while(accountOrgIterator.hasNext()) {
            ComboItem accountOrg = accountOrgIterator.next();
            ids.add(Long.valueOf(accountOrg.getValue()));
        }

        List<QFilter> filters = new ArrayList();
        if (!accountOrgs.isEmpty()) {
            filters.add(new QFilter("accountorg", "in", ids));
        }

        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", true));
        DynamicObject[] costCenters = BusinessDataServiceHelper.load(BOS_COSTCENTER, "id,name",
                filters.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(costCenters)) {
            return null;
        } else {
            List<Long> centerIds = new ArrayList();
            DynamicObject[] centers = costCenters;
            int centerCount = costCenters.length;

            for(int i = 0; i < centerCount; ++i) {
                DynamicObject center = centers[i];
                Long id = center.getLong("id");
                if (!centerIds.contains(id)) {
                    centerIds.add(id);
                }
            }

            return centerIds;
        }
    }
    private void changManuorgStatus() {
        // manuorg is shown only when OrgHelper reports multi-factory for the header org; its
        // mandatory flag is set separately in setManuorgMustInput.
        DynamicObject accountorg = (DynamicObject)this.getModel().getValue("org");
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long)accountorg.getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
        }
    }
}
