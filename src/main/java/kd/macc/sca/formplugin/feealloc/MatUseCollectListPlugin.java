/*
 * Drives the material-usage collection list in the sca and aca apps: it hides buttons and columns
 * by app, narrows filter pickers and the list query to the chosen accounting org, cost centers and
 * production orgs, and imports data from inner systems. Filter panel events leave org and cost
 * center ids in the page cache, and the import and pickers read them from there. An import
 * resolves its scope, then runs the remote import service in a progress task that caches the reply
 * as responseInfo. When the progress form closes, closedCallBack reads that reply and may ask to
 * open the collection report.
 */
package kd.macc.sca.formplugin.feealloc;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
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
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.SysImpEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.sca.common.helper.MatUseHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostCenterFilterList;

public class MatUseCollectListPlugin extends BaseOrgAndCostCenterFilterList {
	
	private static final Log logger = LogFactory.getLog(MatUseCollectListPlugin.class);
	
	/**
	 * Page cache key for the JSON set of cost center values offered by the costcenter.name filter
	 * column, written in filterContainerInit.
	 */
	private static final String PAGECACHE_COSTCENTERSET = "costcenterset";
	
	/**
	 * Action id of the progress form's close callback; closedCallBack matches it to read the
	 * import reply that the progress task left in the page cache.
	 */
	private static final String closeBack_importResult = "importResult";

    /**
     * Hides toolbar items by app. In sca the new and import buttons are always hidden. In aca a
     * wider set is hidden, including its inner-system import, delete, submit, refresh and trace-up
     * items, but only when the direct material allocation background parameter is on. In every
     * other case all buttons stay.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if(AppIdHelper.isSCA(getView())){
            // SCA控制不显示
            getView().setVisible(false, "tblnew", "importdata", "importdetails");
        } else if ("aca".equals(AppIdHelper.getCurAppNum(getView())) 
        		&& CadBgParamUtils.getBgParamBoolean(BgParamEnum.DIRECT_MAT_ALLOC)) {
        	getView().setVisible(false, "tblnew", "sysimport_aca", "tbldel", "tblsubmit", "tblcheck", "colreport", "tbl_traceup", "baritemap", "tblrefresh");
        }
        
    }

    /**
     * Registers click handling for the new item, both inner-system import keys (sca and aca) and
     * the trace-up item, so that itemClick receives them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[] { "tblnew", "sysimport", "tbl_traceup", "sysimport_aca"});
    }
    
    /**
     * Restricts F7 pickers in the filter panel using the accounting org cached under org; field
     * names are matched by prefix. Cost center fields show only enabled cost centers of that org.
     * Production org fields show only the ids the user may see for that org, bill entity and
     * current app. With no org cached, a 1=0 filter leaves both pickers empty, so neither can be
     * chosen before an org.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        String accountorgId = this.getPageCache().get("org");

        // 成本中心
        if (fieldName.startsWith("costcenter")) {
        	if (!CadEmptyUtils.isEmpty(accountorgId)) {
        		args.getQfilters().add(
        				new QFilter("accountorg", "=", Long.valueOf(accountorgId)).and(new QFilter("enable", "=", "1")));
        	} else {
        		// 核算组织为空时不显示任何成本中心
        		args.getQfilters().add(QFilter.of("1=0"));
        	}
        }
        
        // 生产组织过滤权限方案和数据权限
        if (fieldName.startsWith("manuorg")) {
            // 生产组织过滤用户可见组织权限方案和数据权限
        	if (!CadEmptyUtils.isEmpty(accountorgId)) {
        		List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
        				Long.valueOf(Long.parseLong(accountorgId)), getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
        		args.getQfilters().add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
        	} else {
        		// 核算组织为空时不显示任何生产组织
        		args.getQfilters().add(QFilter.of("1=0"));
        	}
        }
    }
    
    /**
     * Pins the org, cost center and bill number columns so they stay in place when scrolling. It
     * then hides the product group columns in sca and the source audit date column in every other
     * app.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    	super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        List<String> toFixedColList = Lists.newArrayList("org.number", "org.name", "costcenter.number", "costcenter.name", "billno");
        listColumns.forEach(e -> {
            String fieldKey = e.getListFieldKey();
            if (toFixedColList.contains(fieldKey)) {
                e.setFixed(true);
            }
        });
        if("sca".equals(AppIdHelper.getCurAppNum(this.getView()))){
            // sca 隐藏产品组字段
            ListViewUtils.hiddenListColumn(args,Sets.newHashSet("productgroup.name","productgroup.number"));
        }else {
            // 其他应用隐藏源单审核日期字段
            ListViewUtils.hiddenListColumn(args,Sets.newHashSet("srcauditdate"));
        }
    }
    
    /**
     * Adds three filters to the list query after the base filters. The cost center filter from the
     * base class is added when there is one. A production org filter is added only when the cached
     * org has multi-factory enabled. The current app's filter is always added.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter costCenterFilter = getCostCenterFilter();
        if (costCenterFilter != null) {
            e.getQFilters().add(costCenterFilter);
        }
        // An empty org skips the multi-factory lookup, so Long.parseLong never receives an empty
        // string here.
        String orgId = this.getPageCache().get(ORG_FIELD);
        if (!CadEmptyUtils.isEmpty(orgId) && OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId))) {
            QFilter manuOrgQFilter = this.getManuOrgQFilter();
            if (manuOrgQFilter != null) {
                e.getQFilters().add(manuOrgQFilter);
            }
        }
        e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        String acctOrgId = this.getPageCache().get("org");
        acctOrgId = "0".equals(acctOrgId) ? "" : acctOrgId;
        String costCenterId = this.getPageCache().get("costcenter");
        switch (itemKey) {
		case "tblnew":
		case "importdata":
			break;
		case "sysimport":
			break;
		case "sysimportcover":
			break;
		case "sysimport_aca":
			break;
		default:
			break;
		}
    }
    
    /**
     * Checks one specific permission item of the current user on the collection entity of the
     * current app. That entity is sca_matusecollect for sca and aca_matusecollect for any other
     * app id; itemClick reports a failure as a missing new permission.
     */
    private boolean checkPerm() {
        String appId = this.getView().getFormShowParameter().getAppId();
        String entityNum = "aca_matusecollect";
        if ("sca".equals(appId)) {
        	entityNum = "sca_matusecollect";
        }
        return PermissionServiceHelper.hasSpecificPerm(RequestContext.getOrCreate().getCurrUserId(), appId, entityNum, "47156aff000000ac");
    }

    /**
     * Both inner-system import keys and the cover key first need the permission from checkPerm. On
     * failure an error is shown and nothing is imported; otherwise fromInnerSysImport runs with
     * the enum value for a plain or a cover import. The other keys trace up to source bills, open
     * the report list or search the collection config.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "sysimport":
            case "sysimport_aca":
                  boolean hasPrem = checkPerm();
                  if(!hasPrem){
                      this.getView().showErrorNotification(ResManager.loadKDString("无“材料耗用归集”的“新增”权限，请联系管理员。", "MatUseCollectListPlugin_23", "macc-sca-form", new Object[0]));
                      return;
                  }
                  fromInnerSysImport(SysImpEnum.SYSIMPORT.getValue());
                  break;
            case "sysimportcover":
                  boolean hasPremSca = checkPerm();
                  if(!hasPremSca){
                      this.getView().showErrorNotification(ResManager.loadKDString("无“材料耗用归集”的“新增”权限，请联系管理员。", "MatUseCollectListPlugin_23", "macc-sca-form", new Object[0]));
                      break;
                  }
                  fromInnerSysImport(SysImpEnum.SYSIMPORTCOVER.getValue());
                  break;
            case "tbl_traceup":
                this.traceUpSourceBill();
                break;
            case "colreport":
                viewColReport();
                break;
            case "searchconfig":
                searchConfig();
                break;
			default:
				break;
        }
    }

    /**
     * Handles the close of the import progress form, hiding the loading mask first whatever the
     * action id. For importResult, an empty cached reply ends here. A reply of type confirm
     * refreshes the list and asks, under callback id showReport, whether to open the collection
     * report. Any other reply is shown and the list refreshed by MsgUtils.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        getView().hideLoading();
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
        case closeBack_importResult:
        	final BillList billList = this.getControl("billlistap");
        	String responseInfoStr = this.getPageCache().get("responseInfo");
            if (CadEmptyUtils.isEmpty(responseInfoStr)) {
            	return ;
            }
            // The cached JSON comes from the progress task's reply map, so it reads back as a map
            // whose type and msg keys drive the choice below.
            Map<String, String> responseInfo = 
        			SerializationUtils.fromJsonString(responseInfoStr, Map.class);
            if ("confirm".equals(responseInfo.get("type"))) {
            	billList.refresh();
            	this.getView().showConfirm(responseInfo.get("msg"), MessageBoxOptions.OKCancel, 
            			new ConfirmCallBackListener("showReport", this));
            } else {
            	MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);
            }
			break;
		default:
			break;
		}
    }

    /**
     * Looks up the collection config for the selected rows by their primary keys; with no row
     * selected nothing happens.
     */
    private void searchConfig() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if(rows.size() == 0){
            return;
        }
        ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(),getBillEntityId(),this.getView());
    }

    /**
     * Opens the collection report list. It passes the current app id, the cached org and the
     * material-use collect object as custom params.
     */
    private void viewColReport() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_colreport", true, 1, false);
        String acctOrgId = this.getPageCache().get("org");
        listShowParameter.setCustomParam("appnum", this.getView().getFormShowParameter().getAppId());
        listShowParameter.setCustomParam("org", acctOrgId);
        listShowParameter.setCustomParam("colobj", CollectObjectEnum.MAT_USE.getObj());
        listShowParameter.setCaption(ResManager.loadKDString("材料耗用归集报告", "MatUseCollectListPlugin_2", "macc-sca-form", new Object[0]));
        getView().showForm(listShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
    }

    /**
     * Acts only when the result equals Yes. For isDelete it runs the unaudit operation on the
     * selected rows of the current app's entity, then shows a success tip or the operation result.
     * For showReport it reads the cached import reply again and opens the report whose colReportId
     * it carries; an empty cache ends without showing anything.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        BillList billlist = this.getControl("billlistap");
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Yes.equals(result)) {
            switch (callBackId) {
                case "isDelete":
                        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
                        OperationResult operationResult =
                                OperationServiceHelper.executeOperate("unaudit", MatUseHelper.getEntity(this.getView().getFormShowParameter().getAppId()), selectedRows.getPrimaryKeyValues(),
                                        OperateOption.create());
                        if (operationResult.isSuccess()) {
                            this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功。", "MatUseCollectListPlugin_4", "macc-sca-form", new Object[0]));
                        } else {
                            this.getView().showOperationResult(operationResult);
                        }
                    break;
            	case "showReport":
            		String responseInfoStr = this.getPageCache().get("responseInfo");
                    if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    	return ;
                    }
                    Map<String, String> responseInfo = 
                			SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                    showColReport(responseInfo.get("colReportId"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Hides buttons by app id, ignoring case. In aca the new, import and export items are hidden.
     * In sca the aca-only inner-system import button is hidden. Other app ids change nothing.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String appNum = this.getView().getFormShowParameter().getAppId();
        // aca 隐藏新增及导入导出按钮
        if("aca".equalsIgnoreCase(appNum)){
            this.getView().setVisible(false,"tblnew","importdata", "importdetails","exportdata", "exportdata_expt");
        }
        // sca 隐藏aca的从内部系统导入按钮
        if("sca".equalsIgnoreCase(appNum)){
            this.getView().setVisible(false,"sysimport_aca");
        }
    }

    /**
     * Tells whether inner-system import is the collection's add mode for the org and cost center,
     * and shows a message whenever it returns false. With no cost center it is enough that some
     * cost center of the org is set to INNERSYSIMPORT. With one, that cost center's own add type
     * must be INNERSYSIMPORT. An empty type is reported as manual entry, and an unknown type
     * returns false with no message.
     */
    private boolean isSysImport(String orgId, String costCenterId) {
        String appId = this.getView().getFormShowParameter().getAppId();
        if (CadEmptyUtils.isEmpty(costCenterId)) {
            List<Object> costCenterIdList = SysParamHelper.getSysParamCostCenter(orgId, "matcollectway", "INNERSYSIMPORT", appId);
            if (CadEmptyUtils.isEmpty(costCenterIdList)) {
                this.getView().showTipNotification(ResManager.loadKDString("“成本参数”该核算组织下，材料耗用归集不存在“从内部系统导入”的新增方式。", "MatUseCollectListPlugin_5", "macc-sca-form", new Object[0]));
                return false;
            }
            return true;
        } else {
        	String addType = SysParamHelper.getScaSysParamAddType(orgId, costCenterId, "matcollectway", appId);
            if (StringUtils.isNotEmpty(addType)) {
                if ("INNERSYSIMPORT".equals(addType)) {
                    return true;
                } else {
                    switch (addType) {
                        case "TPLIMPORT":
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("不能导入。材料耗用归集新增方式为模板导入。", "MatUseCollectListPlugin_6", "macc-sca-form", new Object[0]));
                            break;
                        case "APIINTERFACE":
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("不能导入。材料耗用归集新增方式为API接口。", "MatUseCollectListPlugin_7", "macc-sca-form", new Object[0]));
                            break;
                        case "MANUALENTER":
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("不能导入。材料耗用归集新增方式为手工录入。", "MatUseCollectListPlugin_8", "macc-sca-form", new Object[0]));
                            break;
                        default:
                            break;
                    }
                }
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("不能导入。材料耗用归集新增方式为手工录入。", "MatUseCollectListPlugin_8", "macc-sca-form", new Object[0]));
            }
            return false;
        }
    }

    /**
     * Same check as isSysImport but for template import. Without a cost center, TPLIMPORT must be
     * set on some cost center of the org; with one, that cost center must use it. A false result
     * shows a message naming the add mode actually set, or manual entry when none is set.
     */
    private boolean isModelImport(String orgId, String costCenterId) {
        String appId = this.getView().getFormShowParameter().getAppId();
        if (CadEmptyUtils.isEmpty(costCenterId)) {
            List<Object> costCenterIdList = SysParamHelper.getSysParamCostCenter(orgId, "matcollectway", "TPLIMPORT", appId);
            if (CadEmptyUtils.isEmpty(costCenterIdList)) {
                this.getView().showTipNotification(ResManager.loadKDString("“成本参数”该核算组织下，材料耗用归集不存在“模板导入”的新增方式。", "MatUseCollectListPlugin_9", "macc-sca-form", new Object[0]));
                return false;
            }
            return true;
        } else {
        	String addType = SysParamHelper.getScaSysParamAddType(orgId, costCenterId, "matcollectway", appId);
            if (StringUtils.isNotEmpty(addType)) {
                if ("TPLIMPORT".equals(addType)) {
                    return true;
                } else {
                    switch (addType) {
                        case "INNERSYSIMPORT":
                            this.getView().showErrorNotification(ResManager.loadKDString("不能导入。材料耗用归集新增方式为从内部系统导入。", "MatUseCollectListPlugin_10", "macc-sca-form", new Object[0]));
                            break;
                        case "APIINTERFACE":
                            this.getView().showErrorNotification(ResManager.loadKDString("不能导入。材料耗用归集新增方式为API接口。", "MatUseCollectListPlugin_7", "macc-sca-form", new Object[0]));
                            break;
                        case "MANUALENTER":
                            this.getView().showErrorNotification(ResManager.loadKDString("不能导入。材料耗用归集新增方式为手工录入。", "MatUseCollectListPlugin_8", "macc-sca-form", new Object[0]));
                            break;
                        default:
                            break;
                    }
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("不能导入。材料耗用归集新增方式为手工录入。", "MatUseCollectListPlugin_8", "macc-sca-form", new Object[0]));
            }
            return false;
        }
    }

    /**
     * Runs inner-system import for the cached org. Cost centers come from the first non-empty
     * source: the multi-selected list cached by the filter search, then the single cached cost
     * center, then the cost centers mapped to the cached production org. They are cut to those the
     * user's data rules allow. The org must then have object rules and, when the collection config
     * scheme is on, collection configs. Errors raised before the progress task are logged and
     * rethrown.
     */
    private void fromInnerSysImport(String impType) {
    	try {
    	    String orgId = this.getPageCache().get("org");
            // Without an org nothing can be scoped, and the Long.parseLong calls below would fail
            // on an empty id.
            if (CadEmptyUtils.isEmpty(orgId)) {
                this.getView().showTipNotification(ResManager.loadKDString("无法进行操作，核算组织为空。", "MatUseCollectListPlugin_11", "macc-sca-form", new Object[0]));
                return;
            }
            List<Long> costCenterIds = new ArrayList<>(10);
            // filterContainerInit and filterContainerSearchClick cache this list as JSON. An empty
            // list means no multi-selection, so the single cached cost center is tried next.
            List<Long> selectedCenterIds = SerializationUtils.fromJsonString(this.getPageCache().get("multiselectcostcenters"), List.class);
            String costCenterId = this.getPageCache().get("costcenter");
            if (!CadEmptyUtils.isEmpty(selectedCenterIds)) {
            	costCenterIds.addAll(selectedCenterIds);
            } else if (!CadEmptyUtils.isEmpty(costCenterId)) {
            	costCenterIds.add(Long.parseLong(costCenterId));
            } else {
            	// 多工厂时，如果成本中心字段没有选择，则尝试按生产组织找对应成本中心
            	String manuOrgId = this.getPageCache().get("manuorg");
            	// Finds the cost centers mapped to the cached production org under this org; each
            	// option value is a cost center id, parsed into a long.
            	List<ComboItem> comboItems = this.getCostCenterComboItemListByManuOrg(orgId, manuOrgId);
            	if (!CadEmptyUtils.isEmpty(comboItems)) {
            		comboItems.forEach(p -> costCenterIds.add(Long.parseLong(p.getValue())));
            	}
            	// 多工厂时，如果有开启，但未维护成本中心与生产组织的对应关系，则不导入
            	boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId));
            	if(isEnableMultiFactory && CadEmptyUtils.isEmpty(comboItems)){
                    this.getView().showErrorNotification(ResManager.loadKDString("当前核算组织下未维护成本中心与生产组织对应关系。", "MatUseCollectListPlugin_12", "macc-sca-form", new Object[0])
                    );
                    return;
                }
            }
            // 按数据权限过滤成本中心，没有权限的成本中心不导入数据
            List<Long> enableCostCenters =
                    ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(),
                            Collections.singletonList(Long.parseLong(orgId)), Sets.newHashSet(costCenterIds),MatUseHelper.getEntity(this.getView().getFormShowParameter().getAppId()),this.getView().getFormShowParameter().getAppId());
            // Object rules are looked up only for the cost centers allowed by the data rules; if
            // none are found, the import stops before any service call.
            Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(Long.parseLong(orgId),enableCostCenters);
            if (CadEmptyUtils.isEmpty(objRules)) {
            	this.getView().showTipNotification(ResManager.loadKDString("没有可用的成本核算对象规则。", "MatUseCollectListPlugin_18", "macc-sca-form", new Object[0]));
            	return;
            }
            // Configs are required only when the collection config scheme is switched on; they are
            // fetched for the calculation dimensions derived from the rules.
            if(ImportServiceHelper.isStartCollConfigScheme()){
                Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(Long.parseLong(orgId), enableCostCenters, objRules);
                List<DynamicObject> collConfigs = ImportServiceHelper.getCollConfigs(Long.parseLong(orgId),null,calDimensionIds,MatUseHelper.getEntity(this.getView().getFormShowParameter().getAppId()),this.getView().getFormShowParameter().getAppId());
                if (CadEmptyUtils.isEmpty(collConfigs)) {
                	this.getView().showTipNotification(ResManager.loadKDString("没有可用的材料耗用归集方案。", "MatUseCollectListPlugin_19", "macc-sca-form", new Object[0]));
                	return;
                }
            }
            // Chooses the production orgs passed to the service. With multi-factory on and no
            // production org cached, it takes every one the user may see for this org. With one
            // cached, it takes just that one. Without multi-factory the list stays empty.
            Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId));
            List<Long> manuOrgs = new ArrayList<>(10);
            if (isOrgEnableMultiFactory 
            		&& CadEmptyUtils.isEmpty(this.getPageCache().get("manuorg"))) {
            	List<Long> userHasPermManuOrgs = 
	    				ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
	    						Long.valueOf(Long.parseLong(orgId)), getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            	manuOrgs.addAll(userHasPermManuOrgs);
            } else if (isOrgEnableMultiFactory 
            		&& !CadEmptyUtils.isEmpty(this.getPageCache().get("manuorg"))) {
            	manuOrgs.add(Long.parseLong(this.getPageCache().get("manuorg")));
            }
    	    // A fresh id ties this run to its progress display, and the same id is passed to the
    	    // service as its last argument.
    	    String progressId = UUID.randomUUID().toString();
    		// The lambda runs as the progress task. Whatever happens, it writes the reply map as
    		// JSON under responseInfo, where closedCallBack reads it once the close callback fires
    		// with action id importResult. The two leading nulls in the argument array are passed
    		// to the service as they are.
    		ProgressHelper.excute(getView(), progressId, ResManager.loadKDString("导入数据", "MatUseCollectListPlugin_21", "macc-sca-form", new Object[0]), () -> {
    			Map<String, String> responseInfo = new HashMap<>(2);
    			try {
    				responseInfo = (Map<String, String>) 
    						DispatchServiceHelper.invokeBizService("macc", "cad", "matUseService", "importMatUse",
                                    new Object[]{null, null, Long.parseLong(orgId), enableCostCenters, manuOrgs
                                    		, this.getView().getFormShowParameter().getAppId(), getBillEntityId(), progressId});
				} catch (Exception e) {
					// A failing call leaves the reply empty, so the error is put into the map both
					// as raw text and wrapped in the localized failure message. The progress
					// display is also told of the error.
					MsgUtils.putMsg2Map("error", e.toString(), responseInfo);
					MsgUtils.putMsg2Map("error", 
							String.format(ResManager.loadKDString("导入失败：%s", "MatUseCollectListPlugin_22", "macc-sca-form", new Object[0]), e.toString()), responseInfo);
					ProgressHelper.showError(progressId, e.getMessage());
				}
    			String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
                this.getPageCache().put("responseInfo", responseInfoStr);
    		}, new CloseCallBack(this.getClass().getName(), closeBack_importResult));
    	} catch (Exception ex) {
        	// Exceptions raised outside the progress task, such as a non-numeric id in the cache,
        	// are logged and passed on unchanged to the caller.
        	logger.error("从内部系统导入报错：", ex);
            throw ex;
        }
    }

    /**
     * Opens one collection report bill by id in a new main tab, after the user accepts the confirm
     * shown for an import reply.
     */
    private void showColReport(String colReportId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("cad_colreport");
        billShowParameter.setCustomParam("id", colReportId);
        billShowParameter.setCaption(ResManager.loadKDString("材料耗用归集报告", "MatUseCollectListPlugin_2", "macc-sca-form", new Object[0]));
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }
    
    /**
     * 查询时缓存过滤条件中多选的成本中心
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    	// Resolves the cost centers picked in the costcenter.id filter and caches them as JSON,
    	// but only when an org is cached. Otherwise the list left by filterContainerInit or an
    	// earlier search stays, and fromInnerSysImport uses it first.
    	super.filterContainerSearchClick(args);
    	if(!CadEmptyUtils.isEmpty(this.getPageCache().get("org"))) {
    		List<Long> multiCostCenters = CadUtils.getMultiCostCentersByFilterName(args, "costcenter.id", 
    				Long.parseLong(this.getPageCache().get("org")));
    		getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(multiCostCenters));
    	}
    }
    
    /**
     * Caches the combo item values of the costcenter.name filter column as a JSON set. It also
     * resets the multi-selected cost centers to an empty JSON list, so an import before the first
     * search falls back to the single cached cost center.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
    	super.filterContainerInit(args);
    	CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn("costcenter.name");
        List<ComboItem> comboItems = filterColumn.getComboItems();
        Set<String> costCenterSet = new HashSet<>(10);
        for(ComboItem comboItem : comboItems){
            costCenterSet.add(comboItem.getValue());
        }
        this.getPageCache().put(PAGECACHE_COSTCENTERSET, SerializationUtils.toJsonString(costCenterSet));
        this.getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(new ArrayList<Long>()));
    }
    
    /**
     * Tells whether manual entry is allowed for the org and cost center; with neither given, it is
     * allowed. With an org, some bos_costcenter row must match the helper's matcollectway filter,
     * or an error is shown. The first cad_sysparam row for the org, cost center and app then
     * decides. No row or MANUALENTER allows it, each other known mode shows its message, and an
     * unknown value returns false.
     */
    private boolean isManualNewAdd(String acctOrgId, String costCenterId) {
        QFilter orgFilter = null;
        QFilter costCenterFilter = null;
        List<QFilter> filters = new ArrayList<>();
        if (StringUtils.isEmpty(acctOrgId) && StringUtils.isEmpty(costCenterId)) {
            return true;
        }

        if (!StringUtils.isEmpty(acctOrgId)) {
        	QFilter qFilter = MatUseHelper.getCostCenterQFilter(
        			acctOrgId, "matcollectway", this.getView().getFormShowParameter().getAppId());
            boolean exists = QueryServiceHelper.exists("bos_costcenter", new QFilter[] { qFilter });
            if (!exists) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选核算组织下不存在材料耗用归集新增方式为手工录入的成本中心。", "MatUseCollectListPlugin_13", "macc-sca-form", new Object[0]));
                return false;
            }
            orgFilter = new QFilter("accountorg", "=", Long.valueOf(acctOrgId));
            filters.add(orgFilter);
        }

        if (!StringUtils.isEmpty(costCenterId)) {
            costCenterFilter = new QFilter("costcenter", "=", Long.valueOf(costCenterId));
            filters.add(costCenterFilter);
        }
        filters.add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
        DynamicObject sysParam = QueryServiceHelper.queryOne("cad_sysparam", "matcollectway", filters.toArray(new QFilter[0]));
        if (sysParam == null) {
            return true;
        }
        switch (sysParam.getString("matcollectway")) {
            case "TPLIMPORT":
                this.getView().showErrorNotification(ResManager.loadKDString("不能新增。成本参数中材料耗用归集新增方式为模板导入。", "MatUseCollectListPlugin_14", "macc-sca-form", new Object[0]));
                break;
            case "APIINTERFACE":
                this.getView().showErrorNotification(ResManager.loadKDString("不能新增。成本参数中材料耗用归集新增方式为API接口。", "MatUseCollectListPlugin_15", "macc-sca-form", new Object[0]));
                break;
            case "INNERSYSIMPORT":
                this.getView().showErrorNotification(ResManager.loadKDString("不能新增。成本参数中材料耗用归集新增方式为内部系统导入。", "MatUseCollectListPlugin_16", "macc-sca-form", new Object[0]));
                break;
            case "MANUALENTER":
                return true;
			default:
				break;
        }
        return false;
    }

    /**
     * Traces the selected rows to their source bills, skipping rows with no source. If no source
     * is left, a tip says the bill was not imported from an inner system. Source bill ids are
     * grouped by source bill type, and each type opens its own search-up view. With no selection
     * nothing happens.
     */
    private void traceUpSourceBill() {
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        Map<String, List<Object>> probillEntryIdMap;
        if (selectedRows.size() > 0) {
            Object[] primaryKeys = selectedRows.getPrimaryKeyValues();
            probillEntryIdMap = getProbillEntryIds(primaryKeys);
            if (CadEmptyUtils.isEmpty(probillEntryIdMap)) {
                this.getView().showTipNotification(ResManager.loadKDString("该单据不是从内部系统导入，不能上查。", "MatUseCollectListPlugin_20", "macc-sca-form", new Object[0]));
                return;
            }
            for (Map.Entry<String, List<Object>> probill : probillEntryIdMap.entrySet()) {
                String source = probill.getKey();
                SrcBillShowerUtils.showSearchUpBillOrList(this.getView(), source, probill.getValue(), null);
            }
        }
    }

    /**
     * Maps each source bill type to the source bill ids of the given rows in the current app's
     * entity, keeping only rows whose sourcebillid is above zero. For example, rows (A,11), (A,12)
     * and (B,20) give {A=[11,12], B=[20]}, so traceUpSourceBill opens two views. No matching rows
     * give an empty map.
     */
    private Map<String, List<Object>> getProbillEntryIds(Object[] objIds) {
        Map<String, List<Object>> probillEntryIdMap = new HashMap<>(10);
        QFilter filter = new QFilter("id", "in", objIds);
        filter.and(new QFilter("sourcebillid", ">", 0L));
        String appNum = this.getView().getFormShowParameter().getAppId();
        DynamicObjectCollection rows = QueryServiceHelper.query(MatUseHelper.getEntity(appNum), "id,sourcebillid,srcbilltype"
                , new QFilter[]{ filter });
        if (CadEmptyUtils.isEmpty(rows)) {
            return probillEntryIdMap;
        }
        for (DynamicObject row : rows) {
            String srcbilltype = row.getString("srcbilltype");
            probillEntryIdMap.computeIfAbsent(srcbilltype, p -> new ArrayList<>(10))
                    .add(row.getLong("sourcebillid"));
        }
        return probillEntryIdMap;
    }

}
