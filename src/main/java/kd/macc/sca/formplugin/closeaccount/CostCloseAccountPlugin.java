/*
 * Drives a grid of accounting org, manufacturing org and cost account rows, where the user can
 * close or reopen the cost period of each row. On data binding it gathers the accounting orgs the
 * user may access that have a cost-start record for the form's app and the multi-factory parameter
 * turned on. It then joins four queries into the grid: enabled cost accounts, their current
 * periods, linked manufacturing orgs and existing close records. A close or reopen click passes
 * through beforeItemClick, which cancels it when no row is selected, and then through itemClick,
 * which checks a permission item before calling CostCloseAccountFacade and marking each selected
 * row from the returned failure map.
 */
package kd.macc.sca.formplugin.closeaccount;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.param.AppParam;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.business.account.CostCloseAccountFacade;
import kd.macc.sca.common.closeaccount.CostCloseAccountParam;

public class CostCloseAccountPlugin extends AbstractFormPlugin {

	private static final Log logger = LogFactory.getLog(CostCloseAccountPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The toolbar must list this plugin as its listener, otherwise beforeItemClick and
		// itemClick never fire for its buttons.
		Toolbar toolbarap = this.getControl("toolbarap");
		toolbarap.addItemClickListener(this);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();

		EntryGrid entryGrid = this.getControl("entryentity");
		// Cancelling here when nothing is selected stops itemClick from running, so closeAccount
		// and undoCloseAccount can assume at least one selected row; refresh is not gated.
		int[] selectedRowIndexs = entryGrid.getSelectRows();

		switch (itemKey) {
		case "btn_closeaccount":
			if (selectedRowIndexs.length == 0) {
				getView().showTipNotification(ResManager.loadKDString("没有选中行", "CostCloseAccountPlugin_0",
						"macc-sca-form", new Object[0]));
				evt.setCancel(true);
				return;
			}
			break;
		case "btn_uncloseaccount":
			if (selectedRowIndexs.length == 0) {
				getView().showTipNotification(ResManager.loadKDString("没有选中行", "CostCloseAccountPlugin_0",
						"macc-sca-form", new Object[0]));
				evt.setCancel(true);
				return;
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		switch (itemKey) {
		case "btn_closeaccount":
			// A denied permission returns quietly, with no message to the user and no change to
			// the grid.
			if (!isHasPermission("/O6GR+6VXPQ2")) {
				return;
			}
			this.closeAccount();
			break;
		case "btn_uncloseaccount":
			if (!isHasPermission("/O6GVID5/Q7Z")) {
				return;
			}
			this.undoCloseAccount();
			break;
		case "btn_refresh":
			// Passing null makes initData work out the eligible org list again instead of reusing
			// the one from data binding.
			this.initData(null);
			break;

		default:
			break;
		}
	}

	/**
	 * 判断当前操作员当前组织下是否有关账或反关账的权限
	 */
	private boolean isHasPermission(String permItem) {
		// A null list is read as no restriction and allows the action, an empty list denies it,
		// and otherwise only the current org id in the list allows it.
		List<Long> orgPermission = PermissionHelper.getUserPermOrgs(
				Long.valueOf(RequestContext.get().getUserId()), "sca_closeaccount", permItem);
		if (orgPermission == null)
			return true;
		if (orgPermission.size() == 0) {
			return false;
		}
		if (orgPermission.contains(RequestContext.get().getOrgId())) {
			return true;
		}
		return false;
	}

	/******************************************************************************************/
	/************************************* 关账开始 **********************************************/
	/**
	 * 关账
	 */
	private void closeAccount() {

		EntryGrid entryGrid = this.getControl("entryentity");
		int[] selectedRowIndexs = entryGrid.getSelectRows();

		// params[i] is built from selectedRowIndexs[i], so parameters and grid rows keep the same
		// order.
		CostCloseAccountParam[] params = buildCloseAccountParams(selectedRowIndexs);

		CostCloseAccountFacade costCloseAccountFacade = new CostCloseAccountFacade();
		Map<String, String> resultMap = costCloseAccountFacade.doCloseAccount(params);

		// The facade's map holds only failures, so any selected row whose key is absent is treated
		// as a success.
		updateEntryResult(selectedRowIndexs, resultMap, true);
	}

	/**
	 * 反关账
	 */
	private void undoCloseAccount() {

		EntryGrid entryGrid = this.getControl("entryentity");
		int[] selectedRowIndexs = entryGrid.getSelectRows();

		CostCloseAccountParam[] params = buildCloseAccountParams(selectedRowIndexs);

		CostCloseAccountFacade costCloseAccountFacade = new CostCloseAccountFacade();
		Map<String, String> resultMap = costCloseAccountFacade.undoCloseAccount(params);

		updateEntryResult(selectedRowIndexs, resultMap, false);
	}

	/**
	 * 根据关账或反关账结果更新页面状态
	 */
	private void updateEntryResult(int[] selectedRowIndexs, Map<String, String> resultMap,
			boolean isClose) {
		// Closing writes "A" on success and "B" on failure, while reopening writes "C" and "D".
		String successResult = "A";
		String failResult = "B";

		if (!isClose) {
			successResult = "C";
			failResult = "D";
		}

		for (int i = 0; i < selectedRowIndexs.length; i++) {
			DynamicObject calorg = (DynamicObject) this.getModel().getValue("calorg",
					selectedRowIndexs[i]);
			DynamicObject manuorg = (DynamicObject) this.getModel().getValue("manuorg",
					selectedRowIndexs[i]);
			DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount",
					selectedRowIndexs[i]);
			// The key must match the facade's format, the three ids joined by "&". For example,
			// calorg 1, manuorg 2 and costaccount 3 give "1&2&3". All three references are read
			// without a null check, so every selected row must carry them.
			String key = calorg.getString("id") + "&" + manuorg.getString("id") + "&"
					+ costaccount.getString("id");

			// On failure the closeperiod field is left untouched and the facade's message goes
			// into log.
			if (resultMap.containsKey(key)) {
				this.getModel().setValue("result", failResult, selectedRowIndexs[i]);
				this.getModel().setValue("log", resultMap.get(key), selectedRowIndexs[i]);
			} else {

				// 关账成功时将关账期间置为当前期间，反关账成功时清空关账期间
				if (isClose) {
					// After a successful close, the row's current period becomes its close period.
					this.getModel().setValue("closeperiod",
							this.getModel().getValue("currentperiod", selectedRowIndexs[i]),
							selectedRowIndexs[i]);
				} else {
					this.getModel().setValue("closeperiod", null, selectedRowIndexs[i]);
				}

				this.getModel().setValue("result", successResult, selectedRowIndexs[i]);
				this.getModel().setValue("log", null, selectedRowIndexs[i]);
			}
		}
	}

	/**
	 * 构造关账或反关账参数（从选中行获取核算组织，生产组织，成本账簿，关账期间等）
	 */
	private CostCloseAccountParam[] buildCloseAccountParams(int[] selectedRowIndexs) {
		// A missing org or account reference becomes a null id and a null name rather than
		// skipping the row.
		CostCloseAccountParam[] params = new CostCloseAccountParam[selectedRowIndexs.length];
		for (int i = 0; i < selectedRowIndexs.length; i++) {
			CostCloseAccountParam ccp = new CostCloseAccountParam();
			DynamicObject calorg = (DynamicObject) this.getModel().getValue("calorg",
					selectedRowIndexs[i]);
			ccp.setCalorg(calorg != null ? Long.valueOf(calorg.getLong("id")) : null);
			ccp.setCalorgName(calorg != null ? calorg.getString("name") : null);

			DynamicObject manuorg = (DynamicObject) this.getModel().getValue("manuorg",
					selectedRowIndexs[i]);
			ccp.setManuorg(manuorg != null ? Long.valueOf(manuorg.getLong("id")) : null);
			ccp.setManuorgName(manuorg != null ? manuorg.getString("name") : null);

			DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount",
					selectedRowIndexs[i]);
			ccp.setCostaccount(costaccount != null ? Long.valueOf(costaccount.getLong("id")) : null);
			ccp.setCostaccountName(costaccount != null ? costaccount.getString("name") : null);

			// 关账期间取当前期间
			DynamicObject currentperiod = (DynamicObject) this.getModel().getValue("currentperiod",
					selectedRowIndexs[i]);
			// The period sent for both close and reopen is the row's current period, not its
			// stored close period.
			ccp.setCloseperiod(currentperiod != null ? Long.valueOf(currentperiod.getLong("id")) : null);
			params[i] = ccp;
		}
		return params;
	}

	/******************************************************************************************/
	/*************************************** 关账结束 **********************************************/
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// When no org qualifies, the form shows a message and closes without calling initData.
		// Otherwise the list is handed on so it is not computed twice.
		List<Long> enableMultiFactoryOrgs = getEnableMultiFactoryOrgs();
		if (CadEmptyUtils.isEmpty(enableMultiFactoryOrgs)) {
			getView().showMessage(
					ResManager.loadKDString("核算组织未启用多工厂核算，不需要处理成本关账。", "CostCloseAccountPlugin_2", "macc-sca-form", new Object[0]));

			getView().close();
			return;
		}

		this.initData(enableMultiFactoryOrgs);
	}

	/**
	 * 初始化数据
	 */
	private void initData(List<Long> orgList) {

		// 默认会计主体为当前组织
		Long currAcctOrg = RequestContext.get().getOrgId();
		// The org field is reset to the current org on every call, including refresh.
		getModel().setValue("org", currAcctOrg);

		// 注意orgList可能为空
		if (orgList == null) {
			orgList = getEnableMultiFactoryOrgs();
		}
		// With no eligible org the grid is left unchanged.
		if (CadEmptyUtils.isEmpty(orgList)) {
			return;
		}
		long startTime = System.currentTimeMillis();
		// Each of the four queries is timed and logged separately.
		DataSet costAccountDs = getStartCostAccountDs(orgList, "sca");
		long ds1EndTime = System.currentTimeMillis();

		logger.info(String.format("获取第一个DataSet耗时(毫秒)：%d", ds1EndTime - startTime));

		DataSet curPeriodDs = getCostAccountCurPeriod(orgList);
		long ds2EndTime = System.currentTimeMillis();

		logger.info(String.format("获取第二个DataSet耗时(毫秒)：%d", ds2EndTime - ds1EndTime));

		DataSet produceOrgDs = getProduceOrgDs(orgList);
		long ds3EndTime = System.currentTimeMillis();

		logger.info(String.format("获取第三个DataSet耗时(毫秒)：%d", ds3EndTime - ds2EndTime));
		// null when no eligible org has a manufacturing org: the list is left as it is, as for an
		// empty result.
		if (produceOrgDs == null) {
			costAccountDs.close();
			curPeriodDs.close();
			return;
		}

		DataSet closeAccountTabDs = getCloseAccountTabDs(orgList);
		long ds4EndTime = System.currentTimeMillis();

		logger.info(String.format("获取第四个DataSet耗时(毫秒)：%d", ds4EndTime - ds3EndTime));

		// An inner join on calorg and costaccount keeps only the accounts that have a
		// current-period entry, and adds that period.
		DataSet orgCostAccCurPeriodDs = costAccountDs.join(curPeriodDs).on("calorg", "calorg").on("costaccount",
				"costaccount").select(costAccountDs.getRowMeta().getFieldNames(),
						new String[] { "currentperiod" }).finish();

		// This join matches on calorg alone, so each account row repeats once for each
		// manufacturing org of its accounting org. For example, 2 accounts and 3 manufacturing
		// orgs give 6 rows.
		DataSet tempDs = orgCostAccCurPeriodDs.join(produceOrgDs).on("calorg", "calorg")
				.select(orgCostAccCurPeriodDs.getRowMeta().getFieldNames(),
						new String[] { "manuorg", "manuorgnum" }).finish();

		// A left join keeps pairs that have no close record, with an empty closeperiod. The sort
		// uses the number columns selected in getStartCostAccountDs.
		DataSet resultDs = tempDs.leftJoin(closeAccountTabDs).on("calorg", "calorg").on("manuorg", "manuorg").on(
				"costaccount", "costaccount").select(tempDs.getRowMeta().getFieldNames(),
						new String[] { "closeperiod" }).finish().orderBy(
								new String[] { "org.number asc", "entryentity.costaccount.number asc",
										"manuorgnum asc" });
		long dsJoinEndTime = System.currentTimeMillis();

		logger.info(String.format("DataSet关联耗时(毫秒)：%d", dsJoinEndTime - ds4EndTime));

		initListData(resultDs);

		long endTime = System.currentTimeMillis();

		logger.info(String.format("列表数据初始化耗时(毫秒)：%d", endTime - dsJoinEndTime));
		// The datasets are closed only after initListData has read resultDs.
		resultDs.close();
		tempDs.close();
		orgCostAccCurPeriodDs.close();
		closeAccountTabDs.close();
		produceOrgDs.close();
		curPeriodDs.close();
		costAccountDs.close();

	}

	/**
	 * 获取有权限、已启用成本核算且启用多工厂核算的核算组织
	 */
	private List<Long> getEnableMultiFactoryOrgs() {

		// Each filtering stage below returns early as soon as its list is empty.
		List<Long> orgList = new ArrayList<Long>(10);
		List<Long> permOrgIds = getAllPermOrgs();
		if (CadEmptyUtils.isEmpty(permOrgIds)) {
			return orgList;
		}
		orgList = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
		if (CadEmptyUtils.isEmpty(orgList)) {
			return orgList;
		}

		QFilter orgFilter = new QFilter("org", "in", orgList);
		// Only orgs with a sca_startstdcost record for the app id of the shown form survive. The
		// list is refilled from those rows.
		orgFilter.and(new QFilter("appnum", "=", getView().getFormShowParameter().getAppId()));
		DataSet dataSet = QueryServiceHelper.queryDataSet("initData", "sca_startstdcost", "org",
				new QFilter[] { orgFilter }, (String) null);
		// 清空orgList后重新填充，过滤掉没启用成本核算的组织
		orgList.clear();
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			orgList.add(row.getLong("org"));
		}
		dataSet.close();

		if (CadEmptyUtils.isEmpty(orgList)) {
			return orgList;
		}

		AppParam appParam = new AppParam();
		appParam.setAppId("/KIUHEXROK3D");
		appParam.setViewType("10");
		// The parameters come back as one batch, keyed by each org id as a string.
		Map<String, Map<String, Object>> orgEnableMultiFactoryMap = SystemParamServiceHelper
				.loadBatchAppParameterByOrgFromCache(appParam, orgList);
		Iterator<Long> orgListIterator = orgList.iterator();
		while (orgListIterator.hasNext()) {
			Long orgId = orgListIterator.next();
			Map<String, Object> paramMap = orgEnableMultiFactoryMap.get(String.valueOf(orgId));
			// An org is kept only when its parameter map exists and multifactoryaccount is present
			// and true. In every other case the iterator removes it, which is why the empty branch
			// has no body.
			if (paramMap != null && paramMap.get("multifactoryaccount") != null
					&& (boolean) paramMap.get("multifactoryaccount")) {
			} else {
				orgListIterator.remove();
			}
		}

		return orgList;
	}

	/**
	 * 初始化列表数据
	 */
	private void initListData(DataSet dataSet) {
		// Each result row is written to index i of the setter, in the dataset's sorted order.
		TableValueSetter vs = new TableValueSetter(new String[0]);

		Iterator<Row> ite = dataSet.iterator();
		int i = 0;
		while (ite.hasNext()) {
			Row row = ite.next();
			vs.set("calorg", row.getLong("calorg"), i);
			vs.set("manuorg", row.getLong("manuorg"), i);
			vs.set("costaccount", row.getLong("costaccount"), i);
			vs.set("currentperiod", row.getLong("currentperiod"), i);
			vs.set("closeperiod", row.getLong("closeperiod"), i);
			i++;
		}
		
		// Old rows are deleted only when new ones exist, so a query with no results leaves the
		// previous grid contents in place.
		if (vs.getCount() > 0) {
			this.getModel().deleteEntryData("entryentity");
			((AbstractFormDataModel) this.getModel())
					.batchCreateNewEntryRow("entryentity", vs);
		}
	}

	/**
	 * 获取当前用户有权限的组织
	 */
	private List<Long> getAllPermOrgs() {

		Long userId = Long.valueOf(RequestContext.get().getUserId());
		String appId = getView().getFormShowParameter().getAppId();
		HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appId, "sca_closeaccount",
				"47150e89000000ac");

		// Permission over every org is expanded into the full org list, so later filters work on
		// explicit ids.
		if (rs.hasAllOrgPerm()) {
			return OrgUnitServiceHelper.getAllOrg("10");
		}
		return rs.getHasPermOrgs();
	}

	/**
	 * 获取启用成本核算，且启用状态的成本账簿
	 */
	public DataSet getStartCostAccountDs(List<Long> orgList, String appNum) {
		// org 核算组织
		// appnum 应用编码
		// entryentity.costaccount 成本账簿
		// entryentity.isenabled 启用成本核算
		// entryentity.isinit 启用状态
		QFilter appNumQF = new QFilter("appnum", "=", appNum);
		// An account row qualifies only when all five conditions hold: the app number, an org in
		// the list, cost accounting on, the start flag on and the account itself enabled.
		QFilter orgFilter = new QFilter("org", "in", orgList);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
		QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);

		QFilter[] filters = new QFilter[] { appNumQF, orgFilter, isEnabledFilter, isInitFilter, enable };

		// The number columns are selected only so that the final grid can sort by them.
		return QueryServiceHelper.queryDataSet("CostCloseAccountPlugin.getStartCostAccountDs", "sca_startstdcost",
				"org as calorg,org.number,entryentity.costaccount as costaccount," + "entryentity.costaccount.number",
				filters, "org.number asc,entryentity.costaccount.number asc");

	}

	/**
	 * 获取各核算组织下成本账簿的当前期间
	 */
	private DataSet getCostAccountCurPeriod(List<Long> orgList) {
		QFilter orgFilter = new QFilter("org", "in", orgList);
		QFilter[] filters = new QFilter[] { orgFilter };

		// Rows come from cal_sysctrlentity, one for each org and account entry, and supply
		// currentperiod for the first join.
		String selectedFields = "org as calorg,entry.costaccount as costaccount," + "entry.currentperiod as currentperiod";
		return QueryServiceHelper.queryDataSet("CostCloseAccountPlugin.getCostAccountCurPeriod", "cal_sysctrlentity",
				selectedFields, filters, (String) null);
	}

	private DataSet getProduceOrgDs(List<Long> orgList) {
		DataSet produceOrgDs = null;
		// One query runs per accounting org and the results are unioned. The method returns null
		// when no org yields any manufacturing org.
		for (int i = 0; i < orgList.size(); i++) {
			Long orgId = orgList.get(i);
			// The result of checkOrgFunction is passed to getAllToOrg, which returns the
			// manufacturing orgs linked to this accounting org.
			boolean isProduce = OrgUnitServiceHelper.checkOrgFunction(orgId, "04");
			List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, isProduce);
			if (CadEmptyUtils.isEmpty(productOrgs)) {
				continue;
			}

			// The org id is written into the select text as a constant calorg column, so each row
			// carries the accounting org for the later join on calorg.
			DataSet dataSet = QueryServiceHelper.queryDataSet("CostCloseAccountPlugin.getProduceOrgDs", "bos_org",
					orgId + " as calorg," + "id as manuorg,number as manuorgnum",
					new QFilter[] { new QFilter("id", "in", productOrgs) }, (String) null);

			if (produceOrgDs == null) {
				produceOrgDs = dataSet;
			} else {
				produceOrgDs = produceOrgDs.union(dataSet);
			}
		}

		return produceOrgDs;
	}

	private DataSet getCloseAccountTabDs(List<Long> orgList) {
		// Close records are filtered only by accounting org. The three-key left join in initData
		// then attaches them to their exact rows.
		QFilter orgFilter = new QFilter("calorg", "in", orgList);

		return QueryServiceHelper.queryDataSet("CostCloseAccountPlugin.getCloseAccountTabDs",
				"sca_closeaccounttable", "calorg,manuorg,costaccount,closeperiod", orgFilter.toArray(),
				(String) null);
	}

}
