package kd.macc.sca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.macc.sca.FormRun;
import kd.macc.sca.SchemeRun;

/** The cost calculation report (sca_calcreport): viewing it and drilling down from its rows. */
class CalcReportEditPluginTest {

    /**
     * Report 900 of multi-factory org 100 (a settlement, 125 s) with a failed check row that has a
     * check detail, a passed check row, a planned output difference of cost object 11 (joint product
     * 12, by-product 13 of type C) and a plain row; check report 901; report 902 without type or org.
     */
    @BeforeEach
    void reset() {
        SchemeRun.reset("{'bos_org': [{'id': 100, 'enablemultifactory': true}],"
                + " 'bd_period': [{'id': 602, 'begindate': '2024-02-01', 'enddate': '2024-02-29'}],"
                + " 'cad_costobject': [{'id': 11, 'org': 100, 'probill': 5001, 'productgroup': 7},"
                + " {'id': 12, 'org': 100, 'probill': 5002, 'producttype': 'B', 'mainproobj': 11},"
                + " {'id': 13, 'org': 100, 'probill': 5003, 'producttype': 'C', 'mainproobj': 11}],"
                + " 'sca_calcreport': [{'id': 900, 'taskname': '完工产品结算', 'reporttype': '2', 'usetime': 125, 'accountorg': 100, 'period': 602,"
                + " 'nextpagepara': '{\"checkNoPassCount\":1,\"checkRemaindCount\":0,\"successCcCount\":3,\"successCoCount\":5,\"checkResultId\":901}',"
                + " 'nextpagepara_tag': '{\"costobjectIds\":[11]}', 'entryentity': [{'id': 9001, 'detailstep': '合法性检查', 'dtstatus': '3'},"
                + " {'detailstep': '合法性检查', 'dtstatus': '5'}, {'detailstep': '计划产量归集与源单存在差异。', 'dtstatus': '7'}, {'detailstep': '计算', 'dtstatus': '1'}]},"
                + " {'id': 901, 'taskname': '完工产品结算合法性检查'},"
                + " {'id': 902, 'taskname': '完工产品结算', 'entryentity': [{'detailstep': '计划产量归集与源单存在差异。', 'dtstatus': '1'}]}],"
                + " 'sca_checkdetail': [{'id': 9001}]}");
    }

    @Test
    void viewReport() {
        assertEquals(List.of("visible false: fplwipresult", "label labcheckfail: 1", "label labcheckremaind: 0", "label labsuccesscount: 3",
                "label labsuccesscountzc: 3", "label labsuccesscocount: 5", "label labusetime: 2分5秒", "visible true: manuorg",
                "grid entryentity cell styles [dtstatus@0:#FB2323, dtstatus@1:#1BA854, dtstatus@2:#FF991C, dtstatus@3:null]"),
                FormRun.steps("open sca_calcreport - {'calcrecordid': '900'}"));
    }

    @Test
    void drillDown() {
        List<String> caused = FormRun.steps("open sca_calcreport 900", "link dtstatus 0", "open sca_calcreport 900", "link detailstep 1",
                "open sca_calcreport 900", "link detailstep 2");
        assertTrue(caused.contains("show form: bill sca_checkdetail \"完工产品结算合法性检查结果明细\" ADDNEW MainNewTabPage {entryId=9001}"), caused.toString());
        assertTrue(caused.contains("show form: bill sca_calcreport \"完工产品结算合法性检查报告\" ADDNEW MainNewTabPage {} pk 901"), caused.toString());
        assertTrue(caused.contains("visible false: flexpanelap3, dtentryentity"), caused.toString());
        assertTrue(caused.get(caused.size() - 1).startsWith("show form: report cad_collectnumcheck ADDNEW MainNewTabPage {multargetbill=B, entryIds=[5001, 5002], "),
                caused.toString());
    }

    /** Without a report type only the time is shown; without an org a difference row opens nothing. */
    @Test
    void reportWithoutTypeOrOrg() {
        assertEquals(List.of("label labusetime: 0秒", "visible false: manuorg", "grid entryentity cell styles [dtstatus@0:null]"),
                FormRun.steps("open sca_calcreport 902"));
        assertEquals(List.of(), FormRun.steps("link detailstep 0"));
    }
}
