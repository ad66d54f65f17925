/*
 * Fills a dialog grid with cost-account and period rows and returns the rows the user picks to the
 * parent form. The custom parameter "type" decides how rows are built in beforeBindData. For "1",
 * there is one row per plan start period of the given plan scheme under a single cost account. For
 * any other value, there is one row per enabled cost account of the given orgs, carrying its
 * current period from the system control table. For type "1", afterBindData also preselects rows
 * whose period is in the user's saved selection in cad_userdatarecord and caches that JSON as
 * "lastSelect". On confirm, the chosen period ids are saved back only when they differ from it,
 * then the rows are returned and the dialog closes.
 */
package kd.macc.sca.formplugin.feealloc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 共耗材料分配
 */
public class MatAllocateImportEditPlugin extends AbstractFormPlugin{

    private static final Log logger = LogFactory.getLog(MatAllocateImportEditPlugin.class);

    /**
     * The same key names both the entry entity in the model and its grid control.
     */
    private static final String COSTACCOUNTLIST = "costaccountlist";
    private static final String CAL_SYSCTRLENTITY = "cal_sysctrlentity";


    /**
     * 根据传入的类型填充成本账簿及期间分录
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fsp = getView().getFormShowParameter();
        List<Object>  orgIds = (List<Object>)fsp.getCustomParam("org");
        Long costaccount = (Long) fsp.getCustomParam("costaccount");
        Long planscheme = (Long) fsp.getCustomParam("planscheme");
        String type = (String) fsp.getCustomParam("type");
        // Type "1" needs both costaccount and planscheme, while other types need a non-empty org
        // list; if these are missing, the grid is left unfilled.
        if ("1".equals(type)) {
            if (CadEmptyUtils.isEmpty(costaccount) || CadEmptyUtils.isEmpty(planscheme)) {
                return;
            }
            planFeeAllocSelectSet(costaccount,planscheme);
        }else {
            if (CadEmptyUtils.isEmpty(orgIds)) {
                return;
            }
            matAllocSelectSet(orgIds);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = getView().getFormShowParameter();
        String type = (String) fsp.getCustomParam("type");
        // Preselection and the caption change apply only to type "1".
        if ("1".equals(type)) {
            Long costaccount = (Long) fsp.getCustomParam("costaccount");
            if (CadEmptyUtils.isEmpty(costaccount) ) {
                return;
            }
            // If reading the saved selection fails, the error is logged so the dialog still opens
            // and the caption is still set.
            try {
                userLastPeriodSelect(costaccount);
            }catch (Exception ex) {
                logger.error("获取用户选择的数据失败：" , ex);
            }
            BasedataEdit control = getControl("currentperiod");
            // The period column is relabelled "核算期间" (accounting period) with a localized string.
            control.setCaption(new LocaleString(ResManager.loadKDString("核算期间","MatAllocateImportEditPlugin_2","macc-sca-form",new Object[0])));


        }

    }

    /***
     * 读取该用户上次选择的成本核算期间，保存在cad_userdatarecord表中
     *
     */
    private void  userLastPeriodSelect(Long costaccount) {
        DynamicObject costaccountDyn = BusinessDataServiceHelper.loadSingleFromCache(costaccount,"cal_bd_costaccount");
        // An unknown cost account leaves every row unselected.
        if (costaccountDyn == null) {
            return;
        }
        List<Long> lastIds = new ArrayList<>(10);
        QFilter [] filters = new QFilter[]{new QFilter("user","=", RequestContext.get().getCurrUserId())};
        DynamicObject userDataRecord = QueryServiceHelper.queryOne("cad_userdatarecord", "id,planperiodsel", filters);
        // planperiodsel holds a JSON array of period ids, in the format saveUserSetting writes.
        // The raw string is cached as "lastSelect" so that confirm can tell whether the selection
        // changed.
        if (userDataRecord != null && !StringUtils.isEmpty(userDataRecord.getString("planperiodsel")) ) {
            String jsonStr = userDataRecord.getString("planperiodsel");
            getPageCache().put("lastSelect",jsonStr);
            JSONArray json = JSON.parseArray(jsonStr);
            if (json != null) {
                for (int i = 0; i < json.size(); i++) {
                    lastIds.add(json.getLong(i));
                }
            }

        }
        DynamicObjectCollection costaccountlist = getModel().getDataEntity().getDynamicObjectCollection(COSTACCOUNTLIST);
        List<Integer> selectIds = new ArrayList<>(10);
        int currIndex = 0;
        // currIndex is the zero-based row position. For example, saved ids [101,103] against row
        // periods 101, 102 and 103 give selectIds [0,2]. With no saved ids, nothing is selected.
        for (DynamicObject dyn : costaccountlist) {
            if (lastIds.contains(dyn.getLong("currentperiod.id"))) {
                selectIds.add(currIndex);
            }
            currIndex ++;
        }

        EntryGrid grid = this.getView().getControl(COSTACCOUNTLIST);
        // selectRows is called only when at least one row matched.
        if (!selectIds.isEmpty()) {
            int[] selectIndex = new int[selectIds.size()];
            for (int i = 0; i <selectIds.size(); i++)
                selectIndex[i] = selectIds.get(i);
            grid.selectRows(selectIndex, 0);
        }

    }


    private void planFeeAllocSelectSet(Long costaccount, Long planscheme) {
        DynamicObject costaccountDyn = BusinessDataServiceHelper.loadSingleFromCache(costaccount,"cal_bd_costaccount");
        if (costaccountDyn == null) {
            return;
        }
        // The cost account's accounting org is used for the header and for every row.
        Long orgId = costaccountDyn.getLong("calorg.id");
        IDataModel model = this.getModel();
        // Old rows are cleared so that binding again does not append duplicates.
        if (model.getEntryRowCount(COSTACCOUNTLIST) > 0) {
            model.deleteEntryData(COSTACCOUNTLIST);
        }
        model.setValue("showorg", orgId);
        List<Long> periods = PlanFeeAllocHelper.getPlanStartPeriods(planscheme);
        // With no plan start periods the grid stays empty, but showorg has already been set.
        if (CadEmptyUtils.isEmpty(periods)) {
            return;
        }
        int currIndex = 0;
        // Each period adds one row, so currIndex always equals i here. For example, periods
        // [p1,p2] give rows 0 and 1 with the same org and cost account.
        for (int i = 0; i < periods.size(); i++) {
            model.createNewEntryRow(COSTACCOUNTLIST);
            model.setValue("org", orgId, currIndex);
            model.setValue("costaccount", costaccount, currIndex);
            model.setValue("currentperiod", periods.get(i), currIndex);
            currIndex ++;
        }
    }

    /**
     * 共耗材料分配选择当前期间
     * @param orgIds
     */
    private void matAllocSelectSet(List<Object> orgIds) {
        IDataModel model = this.getModel();
        DynamicObjectCollection costaccounts = this.getCostaccount(orgIds);
        int entrySize = costaccounts.size();
        // With no enabled cost accounts, the method returns before clearing rows or setting
        // showorg.
        if (entrySize <= 0) {
            return;
        }
        if (model.getEntryRowCount(COSTACCOUNTLIST) > 0) {
            model.deleteEntryData(COSTACCOUNTLIST);
        }
        int currIndex = 0;
        // Accounts without a current period are skipped, and currIndex counts only the rows added,
        // so rows stay contiguous. For example, A (period 5), B (none) and C (period 7) give row 0
        // for A and row 1 for C.
        for (int i = 0; i < entrySize; i++) {
            DynamicObject costaccount = costaccounts.get(i);
            Long costaccountId = costaccount.getLong("costaccount");
            Long periodId = this.getPeriod(costaccount.getLong("org"),costaccountId);
            if (periodId != null) {
                model.createNewEntryRow(COSTACCOUNTLIST);
                model.setValue("org", costaccount.getLong("org"), currIndex);
                model.setValue("costaccount", costaccountId, currIndex);
                model.setValue("currentperiod", periodId, currIndex);
                currIndex ++;
            }

        }

        // showorg comes from the first account in query order, even when that account got no row.
        model.setValue("showorg",costaccounts.get(0).getLong("org"));
    }

    /***
     * 获取系统控制表中的当前期间
     * @param orgId
     * @param costaccountId
     * @return 当前期间id
     */
    private Long getPeriod(Long orgId,Long costaccountId) {
        // A null org or cost account gives null, which makes matAllocSelectSet skip the account.
        if (orgId == null || costaccountId == null) {
            return null;
        }
        QFilter orgQF = new QFilter("org","=", orgId);
        QFilter costaccountQF = new QFilter("entry.costaccount","=", costaccountId);
        // The query matches system control records whose entry has this cost account under the
        // org. If several rows come back, only the first one's current period is used.
        final DynamicObjectCollection res = QueryServiceHelper.query(CAL_SYSCTRLENTITY, "id, entry.currentperiod AS currentperiod", new QFilter[]{orgQF,costaccountQF});
        if (res == null || res.size() == 0) {
            return null;
        }
        return res.get(0).getLong("currentperiod");
    }

    private DynamicObjectCollection getCostaccount(List<Object> orgIdList)
    {
        // The aliases are the column names matAllocSelectSet reads back ("costaccount" and "org").
        String selectFields = "id AS costaccount, calorg As org";
        String orderby = "enablestandardcost DESC, number ASC";

        //按组织和应用过滤已启用的成本账簿
        QFilter filter = StartCostHelper.getEnabledFilter(orgIdList,
                this.getView().getFormShowParameter().getAppId() == null ?
                "sca" : this.getView().getFormShowParameter().getAppId());

        QFilter isEnabledFilter = new QFilter("enable", "=", Boolean.valueOf(true));
        // The ordering puts accounts with standard cost enabled first, then sorts by number.
        return QueryServiceHelper.query("cal_bd_costaccount", selectFields, new QFilter[]{
                filter, isEnabledFilter}, orderby);
    }

    /**
     * 确定时校验并回传所选分录，取消时关闭界面
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "confirm"://确定
                EntryGrid entrygrid = (EntryGrid) this.getControl(COSTACCOUNTLIST);
                int[] selectRows = entrygrid.getSelectRows();
                // With no grid selection, the operation is cancelled and a tip is shown.
                if (selectRows == null || selectRows.length == 0) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据后再确认。", "MatAllocateImportEditPlugin_0", "macc-sca-form", new Object[0]));
                    return;
                }
                List<Integer> selectList = new ArrayList<>(10);
                for (Integer rowIndex : selectRows) {
                    selectList.add(rowIndex);
                }
                Boolean errorMsg = Boolean.FALSE;
                List<DynamicObject> selectData = new ArrayList<>();
                DynamicObjectCollection rows = getModel().getEntryEntity(COSTACCOUNTLIST);
                List<Long> selectIds = new ArrayList<>();
                for (DynamicObject row : rows) {
                    // seq is one-based while grid indices are zero-based; for example, seq 3
                    // matches selected index 2.
                    if (! selectList.contains(row.getInt("seq") - 1)) {
                        continue;
                    }
                    Long periodId = row.getLong("currentperiod.id");
                    // The first selected row without a period stops the loop and cancels the whole
                    // confirm, so no partial data is returned.
                    if (CadEmptyUtils.isEmpty(periodId)) {
                        errorMsg = Boolean.TRUE;
                        break;
                    }
                    selectIds.add(periodId);
                    selectData.add(row);
                }
                if (errorMsg) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("选择的数据当前期间不能为空。", "MatAllocateImportEditPlugin_1", "macc-sca-form", new Object[0]));
                    return;
                }
                FormShowParameter fsp = getView().getFormShowParameter();
                String type = (String) fsp.getCustomParam("type");
                // Only type "1" with at least one period id persists the choice.
                if (! selectIds.isEmpty() && "1".equals(type)) {
                    String lastStr = getPageCache().get("lastSelect");
                    String nextStr = JSON.toJSONString(selectIds);
                    // The comparison is on JSON text, so the same ids in a different order count
                    // as a change. A null lastStr (nothing saved before) always triggers a save.
                    if (!nextStr.equals(lastStr)) {
                        saveUserSetting(getModel().getDataEntity(),nextStr);
                    }
                }

                // The selected row objects are handed to the parent before the dialog closes.
                this.getView().returnDataToParent(selectData);
                this.getView().close();
                break;
            case "cancel":
                this.getView().close();
                break;
        }
    }

    /**
     * The static synchronized modifier serializes saves from every instance in this JVM. Any
     * exception is caught and logged, so a failed save never blocks the confirm.
     */
    private static synchronized void saveUserSetting(DynamicObject dataEntity,String ids) {
        try {
            Long orgId = dataEntity.getLong("showorg.id");
            String userId = RequestContext.get().getUserId();
            // The user id string is parsed to a Long for the filter. A non-numeric id would throw,
            // and that exception is caught below.
            QFilter [] filters = new QFilter[]{new QFilter("user","=", Long.valueOf(userId))};
            DynamicObject userDataRecord = QueryServiceHelper.queryOne("cad_userdatarecord", "id,planperiodsel", filters);
            // When the user has no record yet, a new one is created with the time, the user and
            // the ids, then saved.
            if (userDataRecord == null) {
                userDataRecord =  BusinessDataServiceHelper.newDynamicObject("cad_userdatarecord");
                userDataRecord.set("modifytime",new Date());
                userDataRecord.set("user",RequestContext.get().getUserId());
                userDataRecord.set("planperiodsel",ids);
                SaveServiceHelper.save(new DynamicObject [] {userDataRecord});
                return;
            }

            // The existing record is reloaded in full by id, because the queryOne result holds
            // only id and planperiodsel. After that, only planperiodsel is changed.
            userDataRecord =  BusinessDataServiceHelper.loadSingle(Long.valueOf(userDataRecord.getLong("id")), "cad_userdatarecord");
            userDataRecord.set("planperiodsel",ids);
            SaveServiceHelper.update(userDataRecord);
        } catch (Exception e) {
            logger.error("用户数据记录保存失败。",e);
        }
    }

}
