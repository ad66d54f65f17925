/*
 * Lists overhead allocation cost bills for the organization and cost center pickers that the base
 * class supplies. setFilter sorts rows by organization number, then bill number. It keeps only
 * rows whose appnum matches the app the list was opened from, and adds the base class's
 * production-organization filter when that filter is not null. The "new" operation is cancelled
 * with a tip until an organization id is held in the page cache under ORG_FIELD. The two combo
 * overrides feed the organization and cost center pickers of the base class.
 */
package kd.macc.sca.formplugin.restore;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.sca.formplugin.base.BaseOrgAndCostCenterFilterList;

public class OverHeadAllotCostListPlugin extends BaseOrgAndCostCenterFilterList{
	@Override
	public void setFilter(SetFilterEvent event) {
		event.setOrderBy("org.number asc,billno asc");
		event.addCustomQFilter(new QFilter("appnum", "=", getView().getFormShowParameter().getAppId()));
    	//过滤有权限的生产组织
		QFilter manuOrgQFilter = getManuOrgQFilter();
		// A null filter means no production-organization restriction is added, so every
		// organization allowed by the other filters stays visible.
		if(manuOrgQFilter != null) {
			event.getQFilters().add(manuOrgQFilter);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate)args.getSource();
		String operateKey = operate.getOperateKey();
		// Only the "new" key is checked here; every other operation passes through once the base
		// class has handled it.
		if("new".equals(operateKey)) {
			boolean isValid = checkOrg();
			if(!isValid) {
				args.setCancel(true);
			}
			return;
		}
	}

    private boolean checkOrg() {
    	String orgId = this.getPageCache().get(ORG_FIELD);
		if(CadEmptyUtils.isEmpty(orgId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "OverHeadAllotCostListPlugin_0", "macc-sca-form", new Object[0]));
			return false;
        } else {
        	return true;
        }
    }
	
    @Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
        List<IListColumn> listColumns =args.getListColumns();
        listColumns = args.getListColumns();
        for (IListColumn column : listColumns) {
            // Columns are matched through toString, and the loop stops at the first billno match,
            // so only that one column is pinned.
            if (column.toString().equals("billno")) {
                column.setFixed(true);
                break;
            }
        }
        Set<String> hiddenKeys = Sets.newHashSet("isexpense");
        // isexpense is hidden only when AppIdHelper reports the view as SCA; in other apps the
        // column stays visible.
        if (AppIdHelper.isSCA(this.getView())) {
            ListViewUtils.hiddenListColumn(args,hiddenKeys);
        }
	}

	/**
     * @param orgId 生产组织Id
     * @return 生产组织下有效的成本中心
     */
	@Override
	protected List<ComboItem> getCostCenterComboItemList(String orgId) {
		Long orgduty = 4L;//成本中心
		List<Long> orgdutys = new ArrayList<Long>();
		orgdutys.add(orgduty);//参与分摊的组织职能为成本中心
		// The duty list holds a single value, so only cost centers carrying that one duty are
		// offered for the given organization.
		return getCostCenterComboItemListBy(orgId, orgdutys);
	}
    
	/**
     * @return 有效的财务核算组织
     */
	@Override
	protected List<ComboItem> getORGComboItemList(){
		return OrgHelper.getOrgComboItems("sca_overheadallotcost","47150e89000000ac",getView().getFormShowParameter().getAppId());
	}
}
