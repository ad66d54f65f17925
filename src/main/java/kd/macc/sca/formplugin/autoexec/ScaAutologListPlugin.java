/*
 * Handles a list of automatic settlement logs stored in sca_autocalclog, acting after three
 * operations on the ids of the selected rows. Relaunch rejects selections that contain an empty
 * cost account and resets each log to not-executed with one batched SQL update. It then calls the
 * auto-finish service once per org, passing that org's cost accounts, on a background thread.
 * Cancel requires every selected log to be in an allowed status and sets status '05' through SQL
 * statements of at most 51 ids. Link report and the execlog hyperlink open the calc reports named
 * by calcreportid, and packageData removes the link on rows that have none.
 */
package kd.macc.sca.formplugin.autoexec;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.AutoCalcStatusEnum;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.sca.servicehelper.CostCalcServiceHelper;

/**
 * description: 自动结算执行日志 列表插件
 */
public class ScaAutologListPlugin extends BaseOrgAndCostAccountListPlugin {

    private static final Log logger = LogFactory.getLog(ScaAutologListPlugin.class);

    private static final String OP_RELAUNCH = "logrelaunch";//重新发起
    private static final String OP_RECANCEL = "recancel";//重新取消
    private static final String OP_LINKREPORT = "linkreport";//跳转到结算报告单
    /**
     * The id list is spliced in with String.format; only the operator and the date are bound
     * parameters, in that order.
     */
    private static final String UPDATE_AUTOCALC_CANCEL_LOG = "update t_sca_autocalclog set fstatus='05',foperatorid=?,foperdate=? where fid in(%s)";
    /**
     * Placeholder order must match getParam: sync date, status, last exec date, operator, oper
     * date, try times, exec log, then id.
     */
    private static final String UPDATE_LOG_SQL = "UPDATE t_sca_autocalclog SET fsyncdate=?," +
            "fstatus=?,flastexecdate=?,foperatorid=?,foperdate=?,ftrytimes=?,fexeclog=? WHERE fid=?";



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // Selected ids are gathered for every operation key, including ones this switch ignores.
        String itemKey = evt.getOperateKey();
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRow = listview.getSelectedRows();
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : selectedRow) {
            ids.add((Long) row.getPrimaryKeyValue());
        }
        switch (itemKey) {
            case OP_RELAUNCH:
                logReLaunch(ids);
                break;
            case OP_RECANCEL:
                logCancel(ids," ");
                break;
            case OP_LINKREPORT:
                linkReport(ids);
                break;
        }
    }

    private void linkReport(List<Long> ids) {

        String selectMsg = ResManager.loadKDString("请选择需要联查的数据。", "ScaAutologListPlugin_7", "macc-sca-form");

        if(CadEmptyUtils.isEmpty(ids)){
            getView().showTipNotification(selectMsg);
            return ;
        }
        // Keeps only logs that point to a report (calcreportid above 0); if none do, the same
        // prompt as for an empty selection is shown.
        QFilter filter = new QFilter("id", "in", ids);
        filter.and("calcreportid", ">", 0L);
        DataSet ds = QueryServiceHelper.queryDataSet("autocalclog", "sca_autocalclog", "calcreportid", filter.toArray(), null);
        if(ds.isEmpty()){
            ds.close();
            getView().showTipNotification(selectMsg);
            return ;
        }

        // The set drops duplicates when several logs share one report.
        Set<Long> reportIds = new HashSet<>(10);
        for (Row row : ds) {
            reportIds.add(row.getLong("calcreportid"));
        }
        ds.close();
        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        for (Long reportId : reportIds) {
            linkQueryPkIdCollection.addLinkQueryPkId(reportId);
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("sca_calcreport");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Filters are hidden so the list shows exactly the linked report ids.
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
        getView().showForm(showParameter);
    }

    /**
     * 重新发起  修改数据库日志状态为 未执行
     */
    private void logReLaunch(List<Long> ids) {
        List<QFilter> filters = Lists.newArrayList();
        filters.add(new QFilter("id", "in", ids));
        // One row with cost account 0 blocks the whole relaunch before any log is changed.
        QFilter costAccountFilter = new QFilter("costaccount", "=", 0L);
        filters.add(costAccountFilter);
        if (QueryServiceHelper.exists("sca_autocalclog", filters.toArray(new QFilter[0]))){
            getView().showTipNotification(ResManager.loadKDString("存在成本账薄为空的数据，请重新选择。",
                    "ScaAutologListPlugin_4", "macc-sca-form"));
            return;
        }

        List<Object[]> logParamObjs = Lists.newArrayListWithExpectedSize(ids.size());
        DataSet ds = getSelectDs(ids);
        // Groups accounts by org so the service runs once per org; for example, rows (org 1, acct
        // 5), (1, 6) and (2, 5) give {1: [5, 6], 2: [5]}.
        Map<Long, Set<Long>> orgAccountMap = new HashMap<>(16);
        Long operator = RequestContext.get().getCurrUserId();
        String msg = ResManager.loadKDString("重新发起。", "ScaAutologListPlugin_8", "macc-sca-form");
        for (Row row : ds) {
            Long orgId = row.getLong("org");
            Long costaccountId = row.getLong("costaccount");
            // Rows with an empty org or account are still reset but are not sent to the service.
            if(!CadEmptyUtils.isEmpty(orgId) && !CadEmptyUtils.isEmpty(costaccountId)){
                orgAccountMap.computeIfAbsent(orgId,t -> new HashSet<>()).add(costaccountId);
            }
            // Try times restart at 0, the last exec date is cleared to null, and the relaunch
            // message becomes the exec log.
            Object[] param = getParam(AutoCalcStatusEnum.NOT_EXECUTE.getValue(), operator, 0, msg, row.getLong("id"));
            logParamObjs.add(param);
        }
        ds.close();
        if (!logParamObjs.isEmpty()) {
            // One batch on the cal route updates all selected logs before the service is started.
            DB.executeBatch(DBRoute.of("cal"), UPDATE_LOG_SQL, logParamObjs);
        }

        // The service runs off the request thread; the success tip below appears without waiting
        // for it, so the user must refresh to see the outcome.
        ThreadPools.executeOnce("autocalc", new Runnable() {
            @Override
            public void run() {
                // A mutex reply means another run is already in progress; it is only logged and is
                // not shown to the user.
                boolean isMutex = callService(orgAccountMap);
                if (isMutex) {
                    logger.error("自动结算重新发起-有任务正在执行，请稍后再试。");
                }
            }
        });
        this.getView().showSuccessNotification(ResManager.loadKDString("重新发起成功，请刷新后查询执行状态。", "ScaAutologListPlugin_6", "macc-sca-form"));
        ((IListView) this.getView()).refresh();
    }

    private boolean callService(Map<Long, Set<Long>> orgAccountMap) {
        boolean isMutex = false;
        if(orgAccountMap.isEmpty()){
            return isMutex;
        }
        String operKey = "PAGEAUTOCALC";
        for (Map.Entry<Long, Set<Long>> entry : orgAccountMap.entrySet()) {
            String result = CostCalcServiceHelper.autoFinishCalc(entry.getKey(), new ArrayList<>(entry.getValue()), operKey);
            // Any org whose result text contains "mutex" marks the whole call as mutex, but the
            // loop still calls the remaining orgs.
            if (!StringUtils.isEmpty(result) && result.contains("mutex")) {
                isMutex = true;
            }
        }
        return isMutex;
    }

    private Object[] getParam(String status, Long operator, int trytimes, String log, Long logid){
        // Field order follows UPDATE_LOG_SQL; both dates are taken at call time.
        return new Object[]{new Date(),status,null,operator,new Date(),trytimes,log,logid};
    }

    private DataSet getSelectDs(List<Long> ids){
        QFilter filter = new QFilter("id", "in", ids);
        // Of these columns, logReLaunch reads id, org and costaccount.
        return QueryServiceHelper.queryDataSet("scaautocalclog", "sca_autocalclog",
                "id,orderentryid,manuorg,orderno,orderentryseq,status,biztype,org,costaccount,syncdate", filter.toArray(), null);
    }

    /**
     * 执行重新取消操作，
     * 修改数据库日志状态：
     * 如果日志行中存在不允许取消的状态，给出提示
     */
    private void logCancel(List<Long> ids, String log) {
        // 允许取消的状态
        if (existsRow(ids, new String[]{
                AutoCalcStatusEnum.NOT_EXECUTE.getValue(),
                AutoCalcStatusEnum.FAIL.getValue(),
                AutoCalcStatusEnum.BUSINESS_FAIL.getValue()
        })) {
            // existsRow is true when any selected log lies outside the three allowed statuses, so
            // one such row stops the cancel.
            this.getView().showTipNotification(ResManager.loadKDString("请选择日志状态为未执行或执行失败的行。", "ScaAutologListPlugin_3", "macc-sca-form"));
            return;
        }

        StringBuilder sb = new StringBuilder();
        // A statement is sent once the count passes 50, so each holds at most 51 ids; for example,
        // 120 ids run as 51, 51 and a final 18.
        int size = 0;
        //更新日志数据
        Object[] paramArray = {
                RequestContext.get().getCurrUserId(),
                new Date()};
        for (Long billId : ids) {
            size++;
            sb.append(billId).append(",");
            if (size > 50) {
                // substring drops the trailing comma before the id list is inserted.
                String sql = String.format(UPDATE_AUTOCALC_CANCEL_LOG, sb.toString().substring(0, sb.length() - 1));
                doSqlExecute(DBRoute.of("cal"), sql, paramArray);
                sb.delete(0, sb.length());
                size = 0;
            }
        }

        // Sends the remainder that did not fill a batch.
        if (sb.length() > 0) {
            String sql = String.format(UPDATE_AUTOCALC_CANCEL_LOG, sb.toString().substring(0, sb.length() - 1));
            doSqlExecute(DBRoute.of("cal"), sql, paramArray);
        }

        this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "ScaAutologListPlugin_2", "macc-sca-form"));
        ((IListView) this.getView()).refresh();
    }

    private void doSqlExecute(DBRoute dbRoute, String sql, Object[] paramArray) {
        DB.execute(dbRoute, sql, paramArray);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // Rows whose data has no calcreportid property are left as they are.
        if (evt.getRowData() == null || !evt.getRowData().containsProperty("calcreportid")) {
            return;
        }
        Long calcreportid = evt.getRowData().getLong("calcreportid");
        if (CadEmptyUtils.isEmpty(calcreportid)) {
            // Adding the current column's field key to the no-link set shows this row's cell as
            // plain text when the log has no report.
            evt.getNoLinkKey().add(((ColumnDesc) evt.getSource()).getFieldKey());
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        // The default hyperlink action is always cancelled; only execlog opens something, and
        // other columns do nothing.
        e.setCancel(true);
        BillListHyperLinkClickEvent clickEvent = (BillListHyperLinkClickEvent) e.getHyperLinkClickEvent();
        ListSelectedRow currentRow = clickEvent.getCurrentRow();
        String fieldName = e.getFieldName();
        if ("execlog".equals(fieldName)) {
            Object entryPrimaryKeyValue = currentRow.getPrimaryKeyValue();
            if (entryPrimaryKeyValue == null) {
                return;
            }
            // Reads calcreportid from the database by the row's primary key instead of taking it
            // from the list row.
            QFilter filter = new QFilter("id", "=", Long.parseLong(entryPrimaryKeyValue.toString()));
            DynamicObject autoCalcLog = QueryServiceHelper.queryOne("sca_autocalclog", "calcreportid", new QFilter[]{filter});
            if (autoCalcLog != null) {
                long calcreportid = autoCalcLog.getLong("calcreportid");
                if(CadEmptyUtils.isEmpty(calcreportid)){
                    return;
                }
                BillShowParameter formShowParameter = new BillShowParameter();
                formShowParameter.setFormId("sca_calcreport");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The report opens in view status on a new main tab.
                formShowParameter.setPkId(calcreportid);
                formShowParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * 修改日志状态 前校验
     */
    private boolean existsRow(List<Long> ids, String[] status) {
        QFilter filter = new QFilter("id", "in", ids);
        // Matches selected ids whose status is outside the given list; exists is true when at
        // least one matches.
        filter.and("status", "not in", status);
        return QueryServiceHelper.exists("sca_autocalclog", filter.toArray());
    }


}
