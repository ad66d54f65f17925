/*
 * Drives the list of shared-material allocation standard records (sca_matallocstd). It adds an app
 * filter to the list query and turns a "billstatus" filter of "0" or "1" into date conditions on
 * effectdate and expdate, checked against the current time. The "forcedelete" toolbar item stores
 * the selected primary keys as JSON in the page cache under "forcedelete" and asks for
 * confirmation. The confirm callback reads those keys back, writes an operation log naming the
 * bill numbers, deletes the records and refreshes the list, so it depends on beforeItemClick
 * having filled the cache first.
 */
package kd.macc.sca.formplugin.feealloc;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.formplugin.base.BaseOrgAndCostCenterFilterList;

/**
 * 共耗材料分配标准列表插件
 */
public class MatAllocStdListPlugin extends BaseOrgAndCostCenterFilterList {

    private static final Log logger = LogFactory.getLog(MatAllocStdListPlugin.class);
    /**
     * Service handed to WriteLogUtils when a forced delete is logged.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        // The parent filters are applied first, then the app filter is appended to the same list.
        super.setFilter(e);
        //应用过滤
        e.getQFilters().add(AppIdHelper.getAppIdFilter(getView()));

        //将固定值“有效”和“禁用”从查询条件中删除掉，换成一个“状态”的过滤条件
        List<QFilter> filters = e.getQFilters();
        // The status value has to be pulled out and its original filter removed before the date
        // conditions are added; otherwise "0" or "1" would still be matched against the billstatus
        // field.
        Map<String, String> dateMap = removeDateFilter(filters);

        //设置新的过滤表达式
        setEffectDateFilter(filters, dateMap);
    }

    /**
     * 将固定值“有效”和“禁用”从查询条件中删除掉
     *
     * @param filters
     * @return dateMap
     */
    protected Map<String, String> removeDateFilter(List<QFilter> filters) {
        // Holds at most the single key "enable"; it stays empty when no string-valued billstatus
        // filter is present.
        Map<String, String> result = new HashMap<>(1);
        Iterator<QFilter> iter = filters.iterator();
        while (iter.hasNext()) {
            QFilter filter = iter.next();
            if ("billstatus".equals(filter.getProperty())) {
                // Only string values are handled; a billstatus filter with any other value type
                // stays in the list. A string other than "0" or "1" is removed without leaving an
                // entry, and if several match, the last one wins.
                if (filter.getValue() instanceof String) {
                    String enable = (String) filter.getValue();
                    if ("0".equals(enable)) {
                        result.put("enable", "0");
                    } else if ("1".equals(enable)) {
                        result.put("enable", "1");
                    }
                    // Removing through the iterator lets the list shrink during the loop without a
                    // ConcurrentModificationException.
                    iter.remove();
                }
            }
        }
        return result;
    }

    /**
     * 从固定值“有效”和“禁用”转为一个“状态”的过滤条件
     *
     * @param filters
     * @param dateMap
     */
    protected void setEffectDateFilter(List<QFilter> filters, Map<String, String> dateMap) {
        // With no status extracted, the filter list is left as it was.
        if (dateMap.isEmpty()) {
            return;
        } else {
            String enable = dateMap.get("enable");
            if (enable != null) {
                // One timestamp serves as the reference point for either branch.
                Date date = new Date();
                if ("1".equals(enable)) { //有效
                    // A row counts as valid when it has started and either has not yet expired or
                    // has no expiry date at all.
                    filters.add(new QFilter("effectdate", "<=", date).and(
                            new QFilter("expdate", ">=", date).or(new QFilter("expdate", "is null", null))));
                } else if ("0".equals(enable)) { //禁用
                    // "0" keeps only expired rows: expdate on or before now and not null. For
                    // example, an expdate of yesterday matches, while a null expdate does not. The
                    // two conditions are added as separate entries alongside the other list
                    // filters.
                    filters.add(new QFilter("expdate", "<=", date));
                    filters.add(new QFilter("expdate", "is not null", null));
                }
            } else {
                return;
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        if ("forcedelete".equals(itemkey)) {
            BillList list = this.getView().getControl("billlistap");
            if (list == null) {
                return;
            }
            ListSelectedRowCollection rows = list.getSelectedRows();
            Object[] primaryKeyValues = rows.getPrimaryKeyValues();

            // With nothing selected, a tip is shown and no confirmation is opened.
            if (primaryKeyValues == null || primaryKeyValues.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一行进行操作。", "MatAllocStdListPlugin_0", "macc-sca-form", new Object[0]));
                return;
            }
            // The keys are kept in the page cache because the confirm callback runs later and
            // reads them back by the same key.
            this.getView().getPageCache().put("forcedelete", SerializationUtils.toJsonString(primaryKeyValues));
            // The callback id "forcedelete" is the value confirmCallBack checks for.
            this.getView().showConfirm(ResManager.loadKDString("此次删除可能会导致有效期间不连续，是否继续？", "MatAllocStdListPlugin_1", "macc-sca-form", new Object[0]), MessageBoxOptions.OKCancel,
                    ConfirmTypes.Delete, new ConfirmCallBackListener("forcedelete", this));

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes result carries on; any other answer leaves the records untouched.
        if ("forcedelete".equals(e.getCallBackId()) && MessageBoxResult.Yes == e.getResult()) {
            String forcedelete = this.getView().getPageCache().get("forcedelete");
            List<Object> deleteIds = SerializationUtils.fromJsonString(forcedelete, List.class);
            // A missing or empty cache entry is logged and nothing is deleted.
            if (CadEmptyUtils.isEmpty(deleteIds)) {
                logger.error("sca_matallocstd强制删除异常,未获取到选中id");
                return;
            }
            // The same filter serves both the bill-number query and the delete, so the log names
            // exactly the records being removed.
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", deleteIds)};
            // Bill numbers are read before the delete because the rows are gone afterwards.
            final DataSet rows = QueryServiceHelper.queryDataSet("forcedeleteQuery", "sca_matallocstd", "billno", qFilters, null);

            String opType = ResManager.loadKDString("强制删除操作", "MatAllocStdListPlugin_2", "macc-sca-form", new Object[0]);
            StringBuilder stringBuilder = new StringBuilder();
            // Each number is followed by a full-width comma, the last one included; for example,
            // two rows give "A001，A002，".
            while (rows.hasNext()) {
                stringBuilder.append(rows.next().getString("billno")).append("，");
            }
            rows.close();
            String logMessage = String.format(ResManager.loadKDString("成功强制删除编码为“%s”的共耗材料分配标准数据。", "MatAllocStdListPlugin_3", "macc-sca-form", new Object[0]), stringBuilder.toString());
            // The log is written before the delete runs.
            WriteLogUtils.writeLog(logService, RequestContext.get(), opType, logMessage, "sca_matallocstd", getView().getFormShowParameter().getAppId());

            // After the delete, the grid is refreshed so the removed rows disappear.
            DeleteServiceHelper.delete("sca_matallocstd", qFilters);
            BillList list = this.getView().getControl("billlistap");
            if (list != null) {
                list.refresh();
            }
        }
    }
}
