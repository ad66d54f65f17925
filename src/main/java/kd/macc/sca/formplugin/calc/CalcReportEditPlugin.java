/*
 * Displays a calculation report record and sets its layout before binding: panels are hidden by
 * task name and report type, and the summary labels are filled from the JSON in "nextpagepara".
 * After binding, status cells are coloured and the manufacturing org field is shown or hidden. A
 * hyperlink click in the entry grid opens one of three things: the validity-check detail, another
 * calculation report linked from a check step, or a difference report. The difference report gets
 * its org, period dates, manufacturing orgs and target bill code from this form, and its source
 * bill ids from getEntryId.
 */
package kd.macc.sca.formplugin.calc;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class CalcReportEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    // 合法性检查任务名称关键字
    private String check = ResManager.loadKDString("合法性检查", "CalcReportEditPlugin_0", "macc-sca-form", new Object[0]);

    private static final Log logger = LogFactory.getLog(CalcReportEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Registers this plugin on the entry grid so that clicking a linked cell calls
        // hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int index = event.getRowIndex();
        String taskName = (String) this.getModel().getValue("taskname");

        String reportType = (String) this.getModel().getValue("reporttype");
        String dtstatus = this.getModel().getEntryEntity("entryentity").get(event.getRowIndex()).getString("dtstatus");

        // 合法性检查任务
        if (taskName.contains(check) || "7".equals(dtstatus) || "3".equals(dtstatus)) {
            Object entryId = this.getModel().getEntryEntity("entryentity").get(event.getRowIndex()).getPkValue();

            if (QueryServiceHelper.exists("sca_checkdetail", entryId)) {
                // 数据不为空显示明细
                BillShowParameter formShowParameter = new BillShowParameter();
                formShowParameter.setFormId("sca_checkdetail");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCustomParam("entryId", entryId);
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                // Report types "1" and "4" take the first caption; every other type takes the
                // second.
                if ("1".equals(reportType) || "4".equals(reportType)) {
                    formShowParameter.setCaption(ResManager
                            .loadKDString("期末成本计算合法性检查结果明细", "CalcReportEditPlugin_1", "macc-sca-form", new Object[0]));
                } else {
                    formShowParameter.setCaption(ResManager
                            .loadKDString("完工产品结算合法性检查结果明细", "CalcReportEditPlugin_2", "macc-sca-form", new Object[0]));
                }
                this.getView().showForm(formShowParameter);
                // Returns so that the step-name logic below does not open a second form for the
                // same click.
                return;
            }
        }

        DynamicObject clickedRow = this.getModel().getEntryEntity("entryentity").get(index);
        // 明细步骤名称
        String detailstep = clickedRow.getString("detailstep");
        // A step that is itself the validity check links to another sca_calcreport record. Its
        // primary key is the "checkResultId" read from the "nextpagepara" JSON. If reading that
        // key or opening the form throws, the error is only logged and nothing opens.
        if (detailstep.equals(check)) {
            Object nextpagepara = this.getModel().getValue("nextpagepara");
            this.getModel().getDataEntity().getString("type");
            JSONObject jsonObject = JSONObject.fromObject(nextpagepara);
            try {
                long checkResultId = jsonObject.getLong("checkResultId");
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId("sca_calcreport");
                billShowParameter.setCaption(
                        String.format(ResManager.loadKDString("%s报告", "CalcReportEditPlugin_9", "macc-sca-form", new Object[0]), taskName + check));
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setPkId(checkResultId);
                this.getView().showForm(billShowParameter);
            } catch (Exception ex) {
                logger.info("链接计算结果异常", ex);
            }

        } else {
            // 成本核算对象归集数量与源单存在差异
            String DIFF_COSTOBJECTANDSOURCEBILL = ResManager
                    .loadKDString("成本核算对象归集与源单存在差异。", "CalcReportEditPlugin_4", "macc-sca-form", new Object[0]);
            // 计划产量归集与源单存在差异
            String DIFF_PLANOUTPUTANDSOURCEBILL = ResManager
                    .loadKDString("计划产量归集与源单存在差异。", "CalcReportEditPlugin_5", "macc-sca-form", new Object[0]);
            // 完工产量归集与源单存在差异
            String DIFF_FACTOUTPUTANDSOURCEBILL = ResManager
                    .loadKDString("完工产量归集与源单存在差异。", "CalcReportEditPlugin_6", "macc-sca-form", new Object[0]);
            // 材料耗用归集与源单存在差异
            String DIFF_MATUSECOLLECTANDSOURCEBILL = ResManager
                    .loadKDString("材料耗用归集与源单存在差异。", "CalcReportEditPlugin_7", "macc-sca-form", new Object[0]);
            // 资源耗用量归集单与源单存在差异
            String DIFF_RESUSECOLLECTANDSOURCEBILL = ResManager
                    .loadKDString("资源耗用量归集单与源单存在差异。", "CalcReportEditPlugin_8", "macc-sca-form", new Object[0]);
            // Collects the custom params that the difference report reads.
            Map<String, Object> map = new HashMap<>(16);
            String appNum = this.getView().getFormShowParameter().getAppId();
            // 英文环境下明细步骤名称的匹配关键字
            String planMsg = "planned output accumulation and the source document";
            String factMsg = "finished output accumulation and the source document";
            String matMsg = "Material Consumption Accumulation and Source Document";
            String resourceMsg = "resource consumption accumulation document and the source document";
            boolean isGetJoinSide = false;

            logger.info("链接点击{}，{}，{}，{}，{}，{}", detailstep, DIFF_COSTOBJECTANDSOURCEBILL, DIFF_PLANOUTPUTANDSOURCEBILL, DIFF_FACTOUTPUTANDSOURCEBILL, DIFF_MATUSECOLLECTANDSOURCEBILL, DIFF_RESUSECOLLECTANDSOURCEBILL);
            // The startsWith tests are reversed on purpose: the localized message must start with
            // the stored step name. A step saved without its trailing full stop, or cut short,
            // therefore still matches.
            if (DIFF_COSTOBJECTANDSOURCEBILL.startsWith(detailstep)
                    || DIFF_PLANOUTPUTANDSOURCEBILL.startsWith(detailstep)
                    || DIFF_FACTOUTPUTANDSOURCEBILL.startsWith(detailstep)
                    || DIFF_MATUSECOLLECTANDSOURCEBILL.startsWith(detailstep)
                    || DIFF_RESUSECOLLECTANDSOURCEBILL.startsWith(detailstep)
                    || detailstep.contains(planMsg) || detailstep.contains(factMsg) || detailstep.contains(matMsg)
                    || detailstep.contains(resourceMsg)) {

                DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg");
                DynamicObject period = (DynamicObject) this.getModel().getValue("period");

                // Without both an accounting org and a period, the click does nothing.
                if (accountOrg != null && period != null) {

                    Long org = accountOrg.getLong("id");

                    // 是否启用多工厂
                    Boolean isMulFactory = OrgHelper.isOrgEnableMultiFactory(org);
                    ReportShowParameter showParameter = new ReportShowParameter();
                    ReportQueryParam queryParam = new ReportQueryParam();
                    // 设置核算组织，期间开始时间，期间结束时间
                    map.put("org", org);
                    map.put("startdate", period.getDate("begindate"));
                    map.put("enddate", period.getDate("enddate"));
                    // The branches are tested in this order. Only the cost object, planned output
                    // and finished output branches set isGetJoinSide, so only they pull in the
                    // source bills of joint and by-products. Codes B, C, E and D tell
                    // cad_collectnumcheck which collection type to compare.
                    if (DIFF_COSTOBJECTANDSOURCEBILL.startsWith(detailstep)) {
                        // 成本核算对象归集单与源单存在差异
                        Set<Long> bizOrgs = CalcCheckHelper.getManuOrgIdsByEntity(this.getModel(), org,
                                "cad_costobject", isMulFactory, appNum);
                        showParameter.setFormId("cad_costobjectlogarithm");

                        map.put("mulbizorg", bizOrgs);
                        isGetJoinSide = true;
                    } else if (DIFF_PLANOUTPUTANDSOURCEBILL.startsWith(detailstep)
                            || detailstep.contains(planMsg)) {
                        // 计划产量归集单与源单存在差异
                        Set<Long> bizOrgs = CalcCheckHelper.getManuOrgIdsByEntity(this.getModel(), org,
                                "cad_plannedoutputbill", isMulFactory, appNum);
                        showParameter.setFormId("cad_collectnumcheck");

                        map.put("mulbizorg", bizOrgs);
                        map.put("multargetbill", "B");
                        isGetJoinSide = true;
                    } else if (DIFF_FACTOUTPUTANDSOURCEBILL.startsWith(detailstep)
                            || detailstep.contains(factMsg)) {
                        // 完工产量归集单与源单存在差异
                        Set<Long> bizOrgs = CalcCheckHelper.getManuOrgIdsByEntity(this.getModel(), org,
                                "cad_factnedoutputbill", isMulFactory, appNum);
                        showParameter.setFormId("cad_collectnumcheck");

                        map.put("mulbizorg", bizOrgs);
                        map.put("multargetbill", "C");
                        isGetJoinSide = true;
                    } else if (DIFF_MATUSECOLLECTANDSOURCEBILL.startsWith(detailstep)
                            || detailstep.contains(matMsg)) {

                        // 材料耗用量归集单与源单存在差异
                        // 查询实体根据appId区分
                        String entity = "sca_matusecollect";
                        // Under app id "aca" the material consumption collection is read from that
                        // app's own entity.
                        if ("aca".equals(appNum)) {
                            entity = "aca_matusecollect";
                        }

                        Set<Long> bizOrgs = CalcCheckHelper.getManuOrgIdsByEntity(this.getModel(), org, entity,
                                isMulFactory, appNum);
                        showParameter.setFormId("cad_collectnumcheck");
                        map.put("mulbizorg", bizOrgs);
                        map.put("multargetbill", "E");
                    } else if (DIFF_RESUSECOLLECTANDSOURCEBILL.startsWith(detailstep)
                            || detailstep.contains(resourceMsg)) {
                        // 资源耗用量归集单与源单存在差异
                        Set<Long> bizOrgs = CalcCheckHelper.getManuOrgIdsByEntity(this.getModel(), org,
                                "sca_resourceuse", isMulFactory, appNum);
                        showParameter.setFormId("cad_collectnumcheck");
                        map.put("mulbizorg", bizOrgs);
                        map.put("multargetbill", "D");
                    }

                    // The result may be null when there is no range data or an error occurs; null
                    // is then stored under "entryIds".
                    Set<Long> entryIds = this.getEntryId(org, isGetJoinSide);
                    map.put("entryIds", entryIds);
                    // Only report types "1" and "4" ask the report to search by the given source
                    // bill ids.
                    if ("1".equals(reportType) || "4".equals(reportType)) {
                        // 按指定的源单ID查询明细
                        map.put("entryIdSearchType", "1");
                    }
                    showParameter.setCustomParams(map);
                    showParameter.setQueryParam(queryParam);
                    showParameter.setHasRight(true);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                }

            }
        }
    }

    /**
     * 获取范围数据
     *
     * @return 成本核算对象关联的源单ID，无范围数据时返回null
     */
    private Set<Long> getEntryId(Long org, boolean isGetJoinSide) {
        // Reads "costobjectIds" from the "nextpagepara_tag" JSON. Each element goes through
        // String.valueOf and then Long.parseLong, so both numbers and numeric strings are
        // accepted. The method returns null when there is no tag, no ids or any exception.
        Object nextpageparaTag = this.getModel().getValue("nextpagepara_tag");
        if (nextpageparaTag != null) {
            try {
                List<Long> costobjectIds = new ArrayList<>(10);
                JSONObject jsonObject = JSONObject.fromObject(nextpageparaTag);
                if (jsonObject.containsKey("costobjectIds")) {
                    JSONArray arr = jsonObject.getJSONArray("costobjectIds");
                    for (int i = 0; i < arr.size(); i++) {
                        costobjectIds.add(Long.parseLong(String.valueOf(arr.get(i))));
                    }
                }
                // An empty id list returns null rather than an empty set, so the caller can tell
                // "no range" apart from a range with no bills.
                if (costobjectIds.isEmpty()) {
                    return null;
                }
                Set<Long> entryIds = Sets.newHashSetWithExpectedSize(10);
                QFilter filter = new QFilter("id", "in", costobjectIds);
                DataSet costObjects = QueryServiceHelper.queryDataSet("cadcostobject",
                        "cad_costobject", "probill,productgroup,id",
                        filter.toArray(), null);
                Set<Long> mainObjects = Sets.newHashSet();
                // Collects each listed cost object's source bill. Objects whose productgroup is
                // set are also recorded as main products for the second query.
                for (Row costObject : costObjects) {
                    Long proBill = costObject.getLong("probill");
                    if (!CadEmptyUtils.isEmpty(proBill)) {
                        entryIds.add(proBill);
                    }

                    // 记录主产品，用于查询其联副产品的源单
                    Long productgroup = costObject.getLong("productgroup");
                    if (!CadEmptyUtils.isEmpty(productgroup)) {
                        mainObjects.add(costObject.getLong("id"));
                    }
                }
                // Closes each DataSet after it has been iterated so the query result is released.
                costObjects.close();
                // Runs only for the join-side branches. It adds the source bills of same-org cost
                // objects that point to a recorded main product and whose producttype is not "C".
                // Example: main object 10 has a productgroup, so a co-product with mainproobj 10
                // adds its probill.
                if (!mainObjects.isEmpty() && isGetJoinSide) {
                    filter = new QFilter("org", "=", org);
                    filter.and("producttype", "!=", "C");
                    filter.and("mainproobj", "in", mainObjects);
                    DataSet costobjectDs = QueryServiceHelper.queryDataSet("ColDiffRptBase.queryObj",
                            "cad_costobject", "probill", filter.toArray(), null);
                    for (Row costObject : costobjectDs) {
                        Long proBill = costObject.getLong("probill");
                        if (!CadEmptyUtils.isEmpty(proBill)) {
                            entryIds.add(proBill);
                        }
                    }
                    costobjectDs.close();
                }
                // The set can be empty when none of the matched cost objects has a source bill.
                return entryIds;
            } catch (Exception ex) {
                logger.error("获取范围数据报错", ex);
                return null;
            }
        }
        return null;
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // 前台传入的计算报告ID
        Object calcRecordId = this.getView().getFormShowParameter().getCustomParam("calcrecordid");
        // Without "calcrecordid" the form keeps the platform's default new data.
        if (calcRecordId == null) {
            return;
        }
        // Replaces the new data entity with the stored report, so the form shows that record
        // instead of a blank one.
        DynamicObject data = BusinessDataServiceHelper.loadSingle(calcRecordId, "sca_calcreport");
        // 给实体对象赋值
        e.setDataEntity(data);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Resets the changed flag so that styling and visibility changes made after binding do not
        // mark the report as modified.
        this.getModel().setDataChanged(false);
        changManuorgStatus();
        AbstractGrid grid = (AbstractGrid) this.getView().getControl("entryentity");
        ArrayList csList = new ArrayList<>(16);
        DynamicObjectCollection dys = this.getModel().getEntryEntity("entryentity");

        for (int i = 0; i < dys.size(); i++) {
            DynamicObject obj = dys.get(i);
            String dtstatus = obj.getString("dtstatus");

            // Every row gets a style so the row index stays aligned. Statuses other than those
            // listed keep the default colour.
            CellStyle cs = new CellStyle();
            // 失败
            if ("3".equals(dtstatus) || "6".equals(dtstatus)) {
                cs.setForeColor("#FB2323");
            }
            // 成功
            if ("5".equals(dtstatus) || "4".equals(dtstatus)) {
                cs.setForeColor("#1BA854");
            }
            // 仅警告
            if ("7".equals(dtstatus)) {
                cs.setForeColor("#FF991C");
            }
            cs.setFieldKey("dtstatus");
            cs.setRow(i);
            csList.add(cs);
        }
        // All row styles are applied to the grid in a single call.
        grid.setCellStyle(csList);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 根据报告类型设置面板的可见性
        String taskName = (String) this.getModel().getValue("taskname");
        // Validity-check reports hide both panels and return early, so the elapsed-time label is
        // never set for them.
        if (taskName.contains(check)) {
            // 合法性检查报告
            this.getView().setVisible(Boolean.FALSE, "flexpanelap3", "dtentryentity");
            return;
        }
        String reportType = (String) this.getModel().getValue("reporttype");
        // 类型
        if (reportType == null) {
            return;
        }
        // Types "1" and "4" hide the finish result panel and the detail grid; types "2" and "3"
        // hide the WIP panel. Any other type hides nothing and fills no totals, but still shows
        // the elapsed time.
        if (reportType.equals("1") || reportType.equals("4")) {
            this.getView().setVisible(Boolean.FALSE, "fplfinishcalcresult");
            this.getView().setVisible(Boolean.FALSE, "dtentryentity");
            buildTotalData();
        } else if (reportType.equals("2") || reportType.equals("3")) {
            this.getView().setVisible(Boolean.FALSE, "fplwipresult");
            buildTotalData();
        }
        // "usetime" holds seconds and must not be null for this cast; TimeUtils turns it into
        // display text.
        long allSecond = (long) this.getModel().getValue("usetime");
        Label label = (Label) this.getView().getControl("labusetime");
        label.setText(TimeUtils.formatSecondToTime(allSecond));

        this.getModel().setDataChanged(false);
    }

    private void buildTotalData() {
        // Deserializes the "nextpagepara" JSON into CalcDataArgs; a null or empty value leaves
        // every summary label untouched.
        Object nextpagepara = this.getModel().getValue("nextpagepara");
        String param = nextpagepara == null ? null : nextpagepara.toString();
        if (param == null || param.equals("")) {
            return;
        }
        CalcDataArgs calcDataArgs = SerializationUtils.fromJsonString(param, CalcDataArgs.class);
        Label labcheckfail = (Label) this.getView().getControl("labcheckfail");
        labcheckfail.setText(String.valueOf(calcDataArgs.getCheckNoPassCount()));
        Label labcheckremaind = (Label) this.getView().getControl("labcheckremaind");
        labcheckremaind.setText(String.valueOf(calcDataArgs.getCheckRemaindCount()));
        Label labsuccesscount = (Label) this.getView().getControl("labsuccesscount");
        labsuccesscount.setText(String.valueOf(calcDataArgs.getSuccessCcCount()));
        Label labsuccesscountzc = (Label) this.getView().getControl("labsuccesscountzc");
        labsuccesscountzc.setText(String.valueOf(calcDataArgs.getSuccessCcCount()));
        Label labsuccesscocount = (Label) this.getView().getControl("labsuccesscocount");
        labsuccesscocount.setText(String.valueOf(calcDataArgs.getSuccessCoCount()));
        // The warning panel is hidden only when the fail count, the no-pass count and the reminder
        // count are all empty.
        if (CadEmptyUtils.isEmpty(calcDataArgs.getFailCcCount())
                && CadEmptyUtils.isEmpty(calcDataArgs.getCheckNoPassCount())
                && CadEmptyUtils.isEmpty(calcDataArgs.getCheckRemaindCount())) {
            this.getView().setVisible(false, "flexpanelap2");
        }
    }

    /**
     * 根据是否启用多工厂控制制造组织的显示或隐藏
     */
    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
        // The manufacturing org field is shown only when the accounting org has multi-factory
        // enabled; a missing org hides it.
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            this.getView().setVisible(true, "manuorg");
        } else {
            this.getView().setVisible(false, "manuorg");
        }
    }
}
