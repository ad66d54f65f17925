/*
 * Drives a list of automatic settlement calculation logs in two ways. The filter pane rebuilds the
 * cost account dropdown from the accounting org kept in the page cache under "accountorgId".
 * Picking an org in the search pane rewrites that cache entry and reruns the filter init with the
 * args saved from the first init. Before the recalculate operation runs, the selected rows are
 * checked in turn: the selection must be non-empty, each row's bill status must be "A", and each
 * row's period must equal the current period of its org and cost account. A settled cost object
 * also needs a non-rejected change record created inside that period, and the first failed check
 * shows a tip and cancels the operation.
 */
package kd.macc.sca.formplugin.autoexec;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 订单自动结算执行日志Plugin
 *
 */
@Deprecated
public class ScaAutofinishCalclogListPlugin extends AbstractListPlugin {

	private static final String TOOLBARAP = "toolbarap";
	private static final String BAR_RECALCULATE = "bar_recalculate"; // 重新执行
	private static final String OP_RECALCULATE = "recalculate"; // 重新执行
	private static final String SCA_AUTOFINISH_CALCLOG = "sca_autofinish_calclog";

	/**
	 * Saved by filterContainerInit so that a later search click can rebuild the cost account
	 * dropdown; it stays null until the first init has run.
	 */
	private FilterContainerInitArgs filterContainerInitArgs = null;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners(TOOLBARAP); // 通过this增加监听
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);

		// Filter values are grouped by section, and each "customfilter" entry holds parallel
		// FieldName and Value lists that are read with the same index j.
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();

		List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");

		// With no custom filter the page cache keeps the org it already holds.
		if (customfilter == null || customfilter.isEmpty()) {
			return;
		} else {
			Map<String, List<Object>> filter;
			String accountorgId = "";

			for (int i = 0; i < customfilter.size(); i++) {
				filter = customfilter.get(i);
				List<Object> listFieldName = filter.get("FieldName");
				List<Object> listValue = filter.get("Value");

				// Entries without a value are skipped, so clearing the org filter does not reset
				// the cached org.
				if (CadEmptyUtils.isEmpty(listValue)) {
					continue;
				}
				for (int j = 0; j < listFieldName.size(); j++) {
					String fieldName = (String) listFieldName.get(j);

					if ("org.id".equals(fieldName)) {
						accountorgId = (String) listValue.get(j);
						// Caching the org makes filterContainerInit use it instead of picking a
						// default, and the cached cost account is emptied so no account from the
						// previous org is kept.
						getPageCache().put("accountorgId", accountorgId);
						getPageCache().put("costaccountId", "");
						// 这句代码是将成本账簿栏位动态加载
						filterContainerInit(filterContainerInitArgs);
						// Stops at the first org.id match, so only one org is applied per search.
						return;
					}
				}
			}
		}
	}

	/**
	 * 获取主数据实体标识
	 * 
	 * @return
	 */
	protected String getBillEntityId() {
		// The list's own entity name is what OrgHelper receives when it looks up the accounting
		// orgs offered for this form.
		return getView().getModel().getDataEntityType().getName();
	}

	/**
	 * 将成本账簿栏位动态加载
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {

		// Fetched on every init, though the list is only used when no org is cached yet.
		List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(getBillEntityId(), getView().getFormShowParameter().getAppId());
		// Kept so that filterContainerSearchClick can call this method again with the same filter
		// columns.
		filterContainerInitArgs = args;

		// 从页面缓存获取核算组织
		String orgId = getPageCache().get("accountorgId");

		// Default order: the current org if checkOrgFunction accepts it for "10", otherwise the
		// first permitted accounting org, otherwise "0". For example, current org 100 passing the
		// check gives "100".
		if (StringUtils.isBlank(orgId)) {
			// 当前组织为核算组织时取当前组织，
			// 否则取核算组织列表中的第一条。
			Long currAcctOrg = RequestContext.get().getOrgId();
			boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
			if (isAccounting) {
				orgId = currAcctOrg + "";
			} else if (CadEmptyUtils.isEmpty(acctOrgs)) {
				// No permitted accounting org: "0" offers no cost account.
				orgId = "0";
			} else {
				ComboItem comboItem = acctOrgs.get(0);
				orgId = comboItem.getValue();
			}

			// Cached so later inits and search clicks reuse the same org instead of choosing it
			// again.
			getPageCache().put("accountorgId", orgId);
		}

		// 获取核对组织所拥有的成本账簿
		List<ComboItem> costaccountItems = StartCostHelper.getCostAccountItems(Long.valueOf(orgId), AppIdHelper.getCurAppNum(getView()));
		// 重新设置成本账簿下拉项
		List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
		// Only the column named costaccount.name is changed: its items are cleared and replaced by
		// the accounts of orgId, while every other common filter column keeps its items.
		for (FilterColumn filterColumn : filterColumnList) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();

			List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
			if ("costaccount.name".equals(fieldName)) {
				listcomitem.clear();
				commonFilterColumn.setComboItems(costaccountItems);
			}
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		if (BAR_RECALCULATE.equals(itemKey)) {
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		// Checks run before the recalculate operation; a failed check cancels it.
		switch (((FormOperate) e.getSource()).getOperateKey()) {
		case OP_RECALCULATE:
			// doOperation returns true only when every selected row passes, so the cancel flag is
			// its negation.
			e.setCancel(!doOperation());
			break;
		}
	}

	/**
	 * Validates rows in selection order, shows a tip and returns false at the first failing row;
	 * rows after it are not checked.
	 */
	private boolean doOperation() {

		IListView listview = (IListView) this.getView();
		ListSelectedRowCollection selectedRow = listview.getSelectedRows();
		if (selectedRow.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要重新执行的日志记录。", "ScaAutofinishCalclogListPlugin_0", "macc-sca-form"));
			return false;
		}

		List<Long> ids = new ArrayList<Long>();
		for (ListSelectedRow row : selectedRow) {
			
			// A single row whose bill status is not "A" rejects the whole selection.
			if(!"A".equals(row.getBillStatus())){
				this.getView().showTipNotification(
						ResManager.loadKDString("选择的日志行中存在日志类型非“失败”的数据。",
								"ScaAutofinishCalclogListPlugin_1", "macc-sca-form"));
				return false;
			}
			
			ids.add((Long) row.getPrimaryKeyValue());
		}

		// Loads the full log records in one call so org, cost account, cost object and period can
		// be read as referenced objects.
		DynamicObject[] calLogObjs = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(SCA_AUTOFINISH_CALCLOG));
		
		for (DynamicObject calLogObj : calLogObjs) {
			
			Long orgId = (Long)calLogObj.getDynamicObject("org").getPkValue();
			DynamicObject costObject = calLogObj.getDynamicObject("costobject");
			Long costobjectId = (Long) costObject.getPkValue();
			Long costaccountId = (Long)calLogObj.getDynamicObject("costaccount").getPkValue();
			DynamicObject period = calLogObj.getDynamicObject("period");
			// getCurrentPeriod returns null when no control record matches, and
			// periodId.equals(null) is false, so such a row fails the period check.
			Long periodId = (Long) period.getPkValue();
			
			// 按组织、成本账簿取当前期间
			if(!periodId.equals(getCurrentPeriod(orgId, costaccountId))){
				this.getView().showTipNotification(String.format(ResManager.loadKDString(
							"计算对应的成本核算对象“%s”对应的期间已不是当前期间。", "ScaAutofinishCalclogListPlugin_2", "macc-sca-form")
						,costObject.get("billno")));
				return false;
			}
			
			// 成本核算对象已结算时，判断成本变更记录表在当前期间(期初日期、截止日期)内是否有非已驳回的记录
			if (isSettlement(costobjectId, costaccountId)) {
				// A settled cost object may be recalculated only when it has a change record in
				// the period; an unsettled one skips this check.
				if(!isHasChangeRecord(orgId, costaccountId, costobjectId, periodId)){
					this.getView().showTipNotification(String.format(ResManager.loadKDString(
							"计算对应的成本核算对象“%s”已结算且没有变更记录。", "ScaAutofinishCalclogListPlugin_3", "macc-sca-form")
						,costObject.get("billno")));
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * 判断成本变更记录表是否有记录
	 * @param orgId
	 * @param accountId
	 * @param costObjectId
	 * @param periodId
	 * @return
	 */
	private boolean isHasChangeRecord(Long orgId, Long accountId, Long costObjectId, Long periodId){
		// Reads the period's begin and end dates; an unknown period id returns false, so the
		// caller rejects the row.
		QFilter periodQF = new QFilter("id", "=", periodId);
		DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "begindate, enddate", new QFilter[] {periodQF});
		if(periods.isEmpty()){
			return false;
		}
		
		// 此处计算期间日期条件，选用创建时间作为查询条件
		DynamicObject period = periods.get(0);
		List<QFilter> filters = new ArrayList<QFilter>(10);
    	filters.add(new QFilter("org", "=", orgId));
    	filters.add(new QFilter("costaccount", "=", accountId));
    	filters.add(new QFilter("costobject", "=", costObjectId));
    	filters.add(new QFilter("bizstatus", "!=", "B")); // B：已驳回
    	// Both bounds are inclusive and are compared against each record's createtime.
    	filters.add(new QFilter("createtime", ">=", period.getDate("begindate")));
    	filters.add(new QFilter("createtime", "<=", period.getDate("enddate")));
        if(QueryServiceHelper.exists("sca_costchangerecord", filters.toArray(new QFilter[0]))){
        	return true;
        }
		return false;
	}
	
	/**
	 * 获取当前期间
	 * @param orgId
	 * @param costaccountId
	 * @return
	 */
	private Long getCurrentPeriod(Long orgId, Long costaccountId){
		QFilter orgQF = new QFilter("org", "=", orgId);
		QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccountId);
		// Looks up the control entity of the org whose entry holds this cost account, aliasing the
		// entry's current period; queryOne gives null when nothing matches.
		DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "id, entry.currentperiod currentperiod", new QFilter[]{ orgQF ,costaccountQF});
		if(sysCtrlEntity != null){
			return sysCtrlEntity.getLong("currentperiod");
		}
		return null;
	}

	/**
	 * 判断成本核算对象是否已结算
	 * 
	 * @param costObjectId
	 * @param costaccountId
	 * @return
	 */
	private boolean isSettlement(Long costObjectId, Long costaccountId) {
		List<QFilter> qfList = new ArrayList<QFilter>();
		qfList.add(new QFilter("costobject", "=", costObjectId));
		qfList.add(new QFilter("costaccount", "=", costaccountId));
		// Settled means a cad_costobjectaccount row exists for this cost object and account with
		// bizstatus "B".
		qfList.add(new QFilter("bizstatus", "=", "B")); // B：已结算
		if (QueryServiceHelper.exists("cad_costobjectaccount", qfList.toArray(new QFilter[0]))) {
			return true;
		} else {
			return false;
		}
	}
}
