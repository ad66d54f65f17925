/*
 * Drives the edit form of an absorbed-cost adjustment bill. Before-F7 listeners narrow each lookup
 * list to rows that fit the header's org, cost book, cost center and element choices, and after-F7
 * listeners fill the manufacturing org. Header edits cascade through propertyChanged: an org
 * change picks that org's enabled cost book, and the cost book then yields the currency (from its
 * accounting policy) and the current period (from the system control record). A new bill first
 * takes org, cost book and manufacturing org from the opening view's custom parameters, and
 * initData then defaults the org. Before save or submit, entry rows with no amount are removed, or
 * the operation is cancelled when no row has an amount.
 */
package kd.macc.sca.formplugin.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 吸收成本调整单编辑插件
 */

public class AbsorbCostAdjustEditPlugin extends AbstractBillPlugIn {
	
	/**
	 * Returns the entity name of the bill bound to the view; the org and manufacturing-org lookups
	 * pass it as the permission key.
	 */
	protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		BasedataEdit orgControl = (BasedataEdit) this.getControl("org");
		// The org lookup lists only accounting orgs the user has permission for, in this bill and
		// the view's app. It uses setFilter, unlike the other lookups, which append to
		// getQFilters.
		orgControl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter fshow = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = fshow.getListFilterParameter();
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds( getBillEntityId(), getView().getFormShowParameter().getAppId());
            QFilter orgIdsFilter = new QFilter("id", "in", hasPermAccountOrgIds);
            listFilterParameter.setFilter(orgIdsFilter);
        });
		BasedataEdit center = (BasedataEdit)this.getControl("costcenter");
        // Cost center lookup: it needs an org, and its base filter keeps enabled cost centers with
        // orgduty 4 whose accountorg is the header org.
        center.addBeforeF7SelectListener(beforeF7SelectEvent ->{
             ListShowParameter fshow = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
             checkOrg(beforeF7SelectEvent);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "AbsorbCostAdjustEditPlugin_0", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Long manuorgId = this.getModel().getDataEntity().getLong("manuorg.id");
            Long orgId = this.getModel().getDataEntity().getLong("org.id");
            List<Long> manuOrgList = new ArrayList<>();
            manuOrgList.add(manuorgId);
            QFilter costFilter = new QFilter("orgduty","=",4L);
            costFilter.and(new QFilter("enable","=","1"));
            costFilter.and(new QFilter("accountorg","=",orgId));
            // A zero manuorg id counts as no manufacturing org chosen, and then only the base
            // filter applies. Otherwise CostCenterHelper narrows the list to the cost centers
            // mapped to that single factory under the header org.
            if (manuorgId != 0){
                QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactory(org.getLong("id"),manuOrgList,getView().getFormShowParameter().getAppId());
                costFilter.and(costCenterIdFilter);
            }
            fshow.getListFilterParameter().getQFilters().add(costFilter);
        });
        center.addAfterF7SelectListener(afterF7SelectEvent ->{
            // After a cost center is picked, manuorg is looked up from the active cost-center
            // mapping.
            setManuorgValueByCostcenter();
        });
        BasedataEdit manuorg = (BasedataEdit)this.getControl("manuorg");

        // The manufacturing org lookup offers only production orgs the user may access under the
        // header accounting org.
        manuorg.addBeforeF7SelectListener(beforeF7SelectEvent ->{
            ListShowParameter fshow = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            checkOrg(beforeF7SelectEvent);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "AbsorbCostAdjustEditPlugin_0", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
             List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"),getBillEntityId());
            QFilter orgFilter = new QFilter("id","in",manuorgList);
            fshow.getListFilterParameter().getQFilters().add(orgFilter);
        });

		BasedataEdit costAccountEdit = (BasedataEdit) this.getControl("costaccount");
		costAccountEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
			List<QFilter> filters = filterParameter.getQFilters();
			checkOrg(beforeF7SelectEvent);
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org == null){
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "AbsorbCostAdjustEditPlugin_0", "macc-sca-form", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// The org's primary key and the current app number feed StartCostHelper's end-init
			// filter, so only cost books that pass it are listed.
			Long orgId = (Long) org.getPkValue();
			QFilter endCostFilter = StartCostHelper.getEndInitCostAccountIdsFilter(orgId, AppIdHelper.getCurAppNum(this.getView()));
		  	filters.add(endCostFilter);
		});


        BasedataEdit elementCtrl = (BasedataEdit) this.getControl("element");
        // Element lookup on an entry row: when the row already has a sub-element, the list is
        // pinned to the one element that getElement maps it to. When no mapping exists, the id
        // filter value is 0.
        elementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
             DynamicObject subElement = (DynamicObject) this.getModel().getValue("subelement", beforeF7SelectEvent.getRow());
            if (subElement != null){
                 ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", this.getElement(subElement.getLong("id"))));
            }
        });

        BasedataEdit subElementCtrl = (BasedataEdit) this.getControl("subelement");
        // Sub-element lookup: it is limited to sub-elements linked to the row's element in
        // cad_elementdetail. It also excludes every sub-element already set on any entry row,
        // including this row's current value.
        subElementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
             ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
             ListFilterParameter filterParameter = showParameter.getListFilterParameter();
             List<QFilter> qList = filterParameter.getQFilters();
             DynamicObject element = (DynamicObject) this.getModel().getValue("element", beforeF7SelectEvent.getRow());
            if (element != null){
                 QFilter qfElement = new QFilter("element", "=", element.getLong("id"));
                 DynamicObjectCollection dyElementRelation = QueryServiceHelper.query("cad_elementdetail",
                    "subelement", new QFilter[]{qfElement});
                if (dyElementRelation == null) {
                    return;
                }
                 // If the relation query returns no rows, eleIds stays empty and an id-in filter
                 // with an empty set is still added.
                 Set<Long> eleIds = new HashSet<>();
                for (DynamicObject subElement : dyElementRelation) {
                    eleIds.add(subElement.getLong("subelement"));
                }

                qList.add(new QFilter("id", "in", eleIds));
            }

             Set<Long> subElement= this.getNotSubElement();
            if (subElement.size()>0){
                qList.add(new QFilter("id", "not in", subElement));
            }

        });
        BasedataEdit period = (BasedataEdit) this.getControl("period");
        // Period lookup: it requires a cost book and adds StartCostHelper's period-type filter,
        // built from the app id, the org key and the cost book key.
        period.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
			checkOrg(beforeF7SelectEvent);
			DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
			if(CadEmptyUtils.isEmpty(costAccount)){
				this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "AbsorbCostAdjustEditPlugin_1", "macc-sca-form", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}else{
				 ListFilterParameter filterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
				 List<QFilter> qFilters = filterParameter.getQFilters();
				qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), Long.valueOf(String.valueOf(org.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue()))));
			}

        });
        BasedataEdit costObjectEdit = (BasedataEdit) this.getControl("costobject");
        // Cost object lookup: it filters on the header org and product type C. It adds the manuorg
        // custom parameter of the opening view when present (not the manuorg field on the form),
        // and the chosen cost center when one is set.
        costObjectEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
        	DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        	if (org==null) {
        		this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "AbsorbCostAdjustEditPlugin_0", "macc-sca-form", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
        	}
			DynamicObject costcenter = this.getModel().getDataEntity().getDynamicObject("costcenter");
        	checkOrg(beforeF7SelectEvent);
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			String manu  = (String) formShowParameter.getCustomParam("manuorg");
			ListFilterParameter filterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
			QFilter orgFilter = new QFilter("org","=",org.getPkValue());
			if (!StringUtils.isEmpty(manu)){
				orgFilter = orgFilter.and(new QFilter("manuorg","=",Long.valueOf(manu)));
			}
			orgFilter.and("producttype","=","C");// 只取成本对象的产品形态是主产品
			filterParameter.getQFilters().add(orgFilter);
			if (null != costcenter){
				QFilter costcenterFilter = new QFilter("costcenter","=",costcenter.getPkValue());
				filterParameter.getQFilters().add(costcenterFilter);
			}
		});
		// After a cost object is picked, manuorg is copied from that cost object.
		costObjectEdit.addAfterF7SelectListener(new AfterF7SelectListener() {
			
			@Override
			public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
				setManuorgValue();
			}
		});

	}

	/**
	 * Searches cad_centermanuorg for rows whose entry holds the cost center, that belong to the
	 * header org and are in force now (effectdate <= now < expdate). manuorg is written only when
	 * exactly one row matches. For example, two overlapping mappings, or none, leave manuorg
	 * unchanged.
	 */
	private void setManuorgValueByCostcenter() {
		DynamicObject costCenter = (DynamicObject) this.getModel().getValue("costcenter");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (costCenter != null) {
			Long costCenterId = costCenter.getLong("id");
			Long orgId = org.getLong("id");

			QFilter qFilter = new QFilter("entryentity.costcenter", "=",costCenterId);
			qFilter.and("org","=",orgId);
			Date nowTime = new Date();
			qFilter.and("effectdate","<=",nowTime);
			qFilter.and("expdate",">",nowTime);

			DynamicObjectCollection result = QueryServiceHelper.query("cad_centermanuorg", "id,manuorg,entryentity.costcenter costcenter", qFilter.toArray());
			if (result != null && (result.size() == 1)) {
				DynamicObject costCenterAndManuOrg = result.get(0);
				Long manuOrgId = costCenterAndManuOrg.getLong("manuorg");
				this.getView().getModel().setValue("manuorg",manuOrgId);
			}

		}
	}

	//根据成本对象，设置生产组织数据
	private void setManuorgValue() {
		// The manuorg of the chosen cost object is read through the reference path manuorg.id.
		DynamicObject value = (DynamicObject)this.getModel().getValue("costobject");
		if (value != null) {
			Long manuorgid = value.getLong("manuorg.id");
			// Both setValue calls run between beginInit and endInit, and updateView then redraws
			// the manuorg field explicitly.
			this.getModel().beginInit();
			this.getView().getModel().setValue("manuorg", null);
			this.getView().getModel().setValue("manuorg", manuorgid);
			this.getModel().endInit();
			this.getView().updateView("manuorg");
		}
	}

	/**
	 * 校验核算组织
	 *
	 * @param beforeF7SelectEvent 事件参数
	 */
	private void checkOrg(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Only shows the tip and sets cancel on the event; the calling listener body keeps running
		// after this method returns.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "AbsorbCostAdjustEditPlugin_0", "macc-sca-form", new Object[0]));
			beforeF7SelectEvent.setCancel(true);
			return;
		}
	}

	/**
	 * Collects the sub-element ids set on the entry rows, skipping rows with none. For example,
	 * rows holding A, empty and B give {A, B}, which the sub-element lookup then excludes.
	 */
	private Set<Long> getNotSubElement() {
		Set<Long> subElement = new HashSet<>();
		DynamicObjectCollection entry = this.getView().getModel().getEntryEntity("entryentity");
		if (entry.size() == 0) return subElement;
		for (DynamicObject en : entry) {
			if (en.get("subelement") == null) {
				continue;
			}
			subElement.add(en.getLong("subelement.id"));
		}
		return subElement;
	}
	/**
	 * When a row's element changes, this reads the element's type and finds the sub-elements
	 * linked to both the element and that type. It then sets the one flagged defaultvalue on the
	 * same row. The row index comes from the first entry of the change set.
	 */
	private void setDefaultSubElement(PropertyChangedArgs e){
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		DynamicObject ele = (DynamicObject) this.getView().getModel().getValue("element", rowIndex);
		if (ele == null){
			return;
		}
		long elementId = ele.getLong("id");
		QFilter qfElement = new QFilter("id", "=", elementId);
		DynamicObject dyElement = QueryServiceHelper.queryOne("cad_element", "elementtype.id", new QFilter[]{qfElement});
		long elementTypeId = dyElement.getLong("elementtype.id");
		qfElement = new QFilter("element", "=", elementId);
		QFilter qfElementType = new QFilter("elementtype", "=", elementTypeId);
		DynamicObjectCollection dyElementRelation = QueryServiceHelper.query("cad_elementdetail",
				"subelement", new QFilter[]{qfElement, qfElementType});
		if (dyElementRelation == null) {
			return;
		}
		Set<Long> eleIds = new HashSet<>();
		for (DynamicObject subElement : dyElementRelation) {
			eleIds.add(subElement.getLong("subelement"));
		}
		QFilter qfDefault = new QFilter("defaultvalue", "=", Boolean.TRUE);
		QFilter qfSubElement = new QFilter("id", "in", eleIds);
		// queryOne yields at most one row, so at most one default sub-element is applied; with no
		// default, the row's sub-element is left as it was.
		DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_subelement",
				"id", new QFilter[]{qfSubElement, qfDefault});
		if (dySubElement != null){
			this.getView().getModel().setValue("subelement", dySubElement.getLong("id"), rowIndex);
		}
	}

	/**
	 * Reverse mapping: when a row's sub-element changes, element is set to the element that
	 * cad_elementdetail links to it. With no link, element stays as it was.
	 */
	private void setElement(PropertyChangedArgs e){
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		DynamicObject subEle = (DynamicObject) this.getView().getModel().getValue("subelement", rowIndex);
		if (subEle == null){
			return;
		}
		long subElementId = subEle.getLong("id");
		QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
		DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail",
				"element", new QFilter[]{qfSubElement});
		if (dySubElement != null){
			this.getView().getModel().setValue("element", dySubElement.getLong("element"), rowIndex);
		}
	}

	/**
	 * Same lookup as setElement, but it returns the element id, or 0 when the sub-element has no
	 * link.
	 */
	private long getElement(long subElementId){
		QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
		DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail",
				"element", new QFilter[]{qfSubElement});
		return dySubElement != null ? dySubElement.getLong("element") : 0;
	}

	@Override
	public void beforeBindData(EventObject e){
		super.beforeBindData(e);
		this.getView().setEnable(Boolean.FALSE, new String[]{"period"});
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String manuOrg  = (String) formShowParameter.getCustomParam("manuorg");
		// For example, a parameter of "123" fills manuorg and locks it, "0" clears manuorg but
		// leaves it editable, and an absent parameter leaves it untouched.
		if (!StringUtils.isEmpty(manuOrg) && !"0".equals(manuOrg)){
			this.getView().setEnable(Boolean.FALSE, "manuorg");
			// 设置生产组织
			this.getModel().setValue("manuorg", manuOrg);
		}
		if ("0".equals(manuOrg)){
			this.getModel().setValue("manuorg", null);
		}
		// Resets the changed flag, so the values written above do not mark the bill as modified.
		this.getModel().setDataChanged(false);

		changManuorgStatus();
	}

    /**
     *@see AbstractBillPlugIn#afterCreateNewData
     */
	@Override
	public void afterCreateNewData(EventObject e){
        // A new bill is filled from the opening view's custom parameters in order (org, cost book,
        // manufacturing org), and initData runs last so it sees the org already set.
        super.afterCreateNewData(e);

        FormShowParameter fsp = this.getView().getFormShowParameter();
        String org = (String) fsp.getCustomParam("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            // The org parameter is a JSON list and only its first element is used; for example
            // "[100,200]" sets org to 100.
            List<Object> orgList = (List<Object>)SerializationUtils.fromJsonString(org,List.class);
            if (!CadEmptyUtils.isEmpty(orgList)) {
                this.getModel().setValue("org", orgList.get(0));
            }
        }

        String costAcc = (String) fsp.getCustomParam("costaccount");
        // A missing parameter or the literal text "null" is skipped, so the model keeps its current
        // cost book.
        if (costAcc != null && !"null".equals(costAcc)){
            this.getModel().setValue("costaccount", costAcc);
        }

		String manuorg = (String) fsp.getCustomParam("manuorg");
		// The manuorg parameter is written as passed, including "0", because this method does not
		// treat "0" specially.
		if (!CadEmptyUtils.isEmpty(manuorg)) {
			this.getModel().setValue("manuorg", manuorg);
		}

        this.initData();

    }
    /**
     * 复制后重置来源
     */
    @Override
    public void afterCopyData(EventObject e) {
    	super.afterCopyData(e);
    	// A copied bill gets source "0" and is marked unchanged, so copying alone does not count
    	// as an edit.
    	getModel().setValue("source", "0");
    	getModel().setDataChanged(false);
    }

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only the save and submit operations go through cleanBlankRows, which may cancel them.
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		if (operateKey.equals("save") || operateKey.equals("submit")){
			cleanBlankRows(args);
		}
	}

	private void cleanBlankRows(BeforeDoOperationEventArgs args){
		DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
		// A single row whose amount is null or zero blocks the operation and nothing is deleted.
		if (entrys.size() == 1
				&& (entrys.get(0).getBigDecimal("amount") == null ||
				entrys.get(0).getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0)){
			getView().showTipNotification(ResManager.loadKDString("请填写分录金额。", "AbsorbCostAdjustEditPlugin_2", "macc-sca-form", new Object[0]));
			args.setCancel(true);
			return;
		}

		// With several rows, every row whose amount is null or zero is dropped silently before the
		// operation runs; when that is every row, save and submit are blocked with the same tip.
		if (entrys.size() > 1){
			List<Integer> indexList = new ArrayList<>();
			for (DynamicObject entry : entrys){
				if (entry.getBigDecimal("amount") == null
						|| entry.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0){
					// seq is 1-based while deleteEntryRows takes 0-based row indexes. For example,
					// rows with seq 1, 2, 3 and amounts 5, 0, null give indexes [1, 2], and only
					// the first row is kept.
					indexList.add(entry.getInt("seq") - 1);
				}
			}
			if (indexList.isEmpty()){
				return;
			}
			if (indexList.size() == entrys.size()){
				getView().showTipNotification(ResManager.loadKDString("请填写分录金额。", "AbsorbCostAdjustEditPlugin_2", "macc-sca-form", new Object[0]));
				args.setCancel(true);
				return;
			}
			int[] indexs = new int[indexList.size()];
			for (int i = 0; i < indexs.length; ++i){
				indexs[i] = indexList.get(i);
			}
			getModel().deleteEntryRows("entryentity", indexs);
		}

	}

    /**
     * 属性更改
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches on the changed field's name; newValue is taken only from the first entry of
        // the change set.
        String propertyname = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            // Clearing org (newValue null) updates manuorg visibility but leaves cost book,
            // currency and period as they were.
            case "org":
                changManuorgStatus();
                if (null != newValue) {
                    setCostAccount(((DynamicObject) newValue).getLong("id"));
                }
                break;
            // A new cost book refreshes currency first, then the period.
            case "costaccount":
                setCurrency();
				setPeriod();
                break;

			case "costcenter":
				// 成本中心改变,成本对象清空
				this.getModel().setValue("costobject", null);

				// 成本中心改变,未传入生产组织时清空生产组织
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				String manu  = (String) formShowParameter.getCustomParam("manuorg");
				if (StringUtils.isEmpty(manu)){
					this.getModel().setValue("manuorg", null);
				}
				break;
            // Element and sub-element fill each other on the same row, through the
            // cad_elementdetail relation.
            case "element":
            	setDefaultSubElement(e);
                break;
            case "subelement":
            	setElement(e);
            	break;
            default:
                break;
        }
    }

    /**
     * 初始化数据
     */
    protected void initData() {
        // getDefaultOrg may return 0 when no org qualifies; org is still set to it, and
        // setCostAccountAndCurr then does nothing.
        Long accountOrgId = getDefaultOrg();
        this.getModel().setValue("org", accountOrgId);
        setCostAccountAndCurr(accountOrgId);
    }

    /**
     * Chooses no cost book here; it only refreshes currency, and the period when a cost book is
     * already set. An org id that is null or 0 skips both.
     */
    private void setCostAccountAndCurr(Long orgId) {
        if (orgId == null || orgId == 0) {
            return;
        }
        setCurrency();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount != null) {
        	setPeriod();
        }
    }

    private void setCostAccount(Long orgId) {
        if (orgId != null && orgId != 0) {
            // A result of 0 from getCostAccountByAccoutOrg takes the else branch, which clears the
            // cost book and the period. Either way, currency and period are refreshed afterwards
            // from whatever cost book is left.
            Long mainBookId = getCostAccountByAccoutOrg(orgId);
            // 成本账簿为空也设置
            if (mainBookId != null && mainBookId != 0) {
                this.getModel().setValue("costaccount", mainBookId);
            } else {
                this.getModel().setValue("costaccount", null);
            	this.getModel().setValue("period", null);
            	this.getView().updateView("period");
            }
            this.getView().updateView("costaccount");
            setCurrency();
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
            if (costAccount != null) {
            	setPeriod();
            }
        }
    }

    /**
     * 根据核算组织ID获取成本账簿
     */
    private Long getCostAccountByAccoutOrg(Long accountOrgId) {
        // 根据核算组织获取启用的成本账簿
        List<Object> orgIdList = new ArrayList<>(1);
        orgIdList.add(accountOrgId);
        // Three filters combine: calorg equals the org, the book is enabled, and StartCostHelper
        // accepts the book as enabled for the "sca" app.
        QFilter accountorgQF = new QFilter("calorg", "=", accountOrgId);
        QFilter enable = new QFilter("enable", "=", true);
        QFilter filter = StartCostHelper.getEnabledCostAccountIdsFilter(orgIdList, "sca");

        DynamicObjectCollection result = QueryServiceHelper.query("cal_bd_costaccount",
        		"id, name,ismainaccount",
                new QFilter[] {accountorgQF, filter, enable}, null);
        // No order is passed to the query, so when several books match, whichever row comes back
        // first is used; no match returns 0L.
        if (result == null || result.size() == 0) {
            return 0L;
        }
        DynamicObject costaccount = result.get(0);
        return costaccount.getLong("id");
    }

    /**
     * 获取默认的核算组织ID
     */
    private Long getDefaultOrg() {
    	// An org already on the model wins and its masterid is returned. Otherwise the session org
    	// is used if it has org function "10", and 0 otherwise.
    	DynamicObject org = (DynamicObject)this.getModel().getValue("org");
    	if(!CadEmptyUtils.isEmpty(org)) {
			// 已选择核算组织时使用所选组织
			return org.getLong("masterid");
		}
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        // 判断是否为核算组织
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isaccount) {
            return currentOrgId;
        }
        return 0L;
    }
    /**
     * 根据成本账簿的核算政策，设置本位币
     */
    private void setCurrency() {
        // Currency comes from the accounting policy of the chosen cost book. A missing cost book,
        // a missing policy, or a policy row that is not found each clear currency.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (costaccount == null) {
        	this.getModel().setValue("currency", null);
        	return;
        }
        DynamicObject calpolicy=costaccount.getDynamicObject("calpolicy");
        if(calpolicy==null) {
        	this.getModel().setValue("currency", null);
        	return;
        }
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy",
        		"currency", 
                new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});

        if (result == null) {
        	this.getModel().setValue("currency", null);
        } else {
            Long currency = result.getLong("currency");
            this.getModel().setValue("currency", currency);
            this.getView().updateView("currency");
        }
    }

    /**
	 * 根据成本账簿和核算组织设置当前期间
	 */
	private void setPeriod() {
		// The current period is read from the cal_sysctrlentity entry matching the org and cost
		// book. When either field is empty or no entry matches, period is left unchanged rather
		// than cleared.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("org");
		if (org == null) {
			return;
		}
		DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
		if (costAccount == null) {
			return;
		}
		Long orgId = org.getLong("id");
		Long costAccountId = costAccount.getLong("id");
		QFilter qfOrg = new QFilter("org", "=", orgId);
		QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
		DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
				new QFilter[] { qfOrg, qfCostAccount });
		if (res != null) {
			Long currentperiod = res.getLong("currentperiod");
			this.getModel().setValue("period", currentperiod);
			this.getView().updateView("period");
		}
	}

	private void changManuorgStatus(){
		// manuorg is visible only when an org is set and OrgHelper reports multi-factory enabled
		// for it; otherwise it is hidden.
		DynamicObject accountorg = (DynamicObject)this.getModel().getValue("org");
		if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long)accountorg.getPkValue())){
			this.getView().setVisible(true, "manuorg");
		} else {
			this.getView().setVisible(false, "manuorg");
		}
	}

}
