/*
 * Saves and audits resource use bills with the operation service and checks the rows written to
 * sca_resourceuse and sca_resourceabsorb. Save fills the price date and the entry material, and
 * rejects bad sequence or operation numbers, hours without a unit, late cost objects and unrelated
 * production orgs. Audit needs a cost type for the org and a price for the resource, and writes
 * absorbed cost rows for the price and its attached sub element.
 */
package kd.macc.sca.opplugin.allocstd;

import static kd.macc.sca.opplugin.OpRun.op;
import static kd.macc.sca.opplugin.OpRun.opNew;
import static kd.macc.sca.SchemeRun.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Runner;
import kd.macc.sca.opplugin.OpRun;

/** Saves and audits resource use bills (sca_resourceuse) through the operation service. */
class ResourceUseOpTest {
    /**
     * Shared bill head: org 100, cost center 500, resource 1, business date 10 March, book date 5
     * March. Tests swap parts of it with String.replace.
     */
    private static final String BILL = "'org': 100, 'costcenter': 500, 'resource': 1, 'bizdate': '2024-03-10', 'bookdate': '2024-03-05', 'appnum': 'sca'";

    @BeforeEach
    void reset() {
        // Cost type 1 of org 100 prices resource 1 at 40 per unit 10 from 1 January, with attached
        // sub element 2 at 2.
        OpRun.reset("'cad_costtype': [{'id': 1, 'org': 100}], 'cad_resource': [{'id': 1}, {'id': 2}], 'mfg_resourcereport': [{'id': 7}],"
                + " 'cad_resourceprice': [{'costtype': 1, 'resource': 1, 'calcbasis': '001', 'resourceunit': 10, 'qty': 40, 'element': 1,"
                + " 'subelement': 1, 'effectdate': '2024-01-01', 'entryentity': [{'attaelement': 1, 'attasubelement': 2, 'attaqty': 2}]}]");
        // Cost object 801 is booked on 2 April, after the 31 March end of current period 403.
        Runner.load("{'cad_costobject': [{'id': 801, 'org': 100, 'bookdate': '2024-04-02'}]}");
    }

    @Test
    void saveTakesMaterialFromCostObjectAndPriceDateFromBusinessDate() {
        // RU1 has no price date; RU2 brings its own price date and source bill 7.
        OperationResult result = opNew("sca_resourceuse", "save", "[{'billno': 'RU1', " + BILL + ", 'source': 'EXCEL', 'processseq': '12',"
                + " 'entryentity': [{'costobject': 800, 'facthour': 1.5, 'workhour': 10}]},"
                + " {'billno': 'RU2', " + BILL + ", 'srcbillid': 7, 'pricedate': '2024-03-01'}]");
        assertTrue(result.isSuccess());
        // RU1's price date is its business date, and its entry takes material 900 and auxiliary
        // property 950 from cost object 800. RU2 has no entry, so those columns read null.
        assertEquals(List.of("RU1,2024-03-10,900,950", "RU2,2024-03-01,null,null"),
                rows("sca_resourceuse", "billno, pricedate, entryentity.material, entryentity.auxpty"));
    }

    @Test
    void saveRejectsEachFaultyBill() {
        // RU3 has a five digit sequence and operation number 0000. RU4 has actual hours but no
        // work hour unit. RU5 uses cost object 801. RU6 is imported with production org 200.
        OperationResult result = opNew("sca_resourceuse", "save", "[{'billno': 'RU3', " + BILL + ", 'processseq': '12345', 'operationno': '0000'},"
                + " {'billno': 'RU4', " + BILL + ", 'entryentity': [{'facthour': 2}]},"
                + " {'billno': 'RU5', " + BILL + ", 'entryentity': [{'costobject': 801, 'facthour': 1, 'workhour': 10}]},"
                + " {'billno': 'RU6', " + BILL + ", 'source': 'EXCEL', 'manuorg': 200}]");
        // One message per fault, in bill order; RU3 gives two.
        assertEquals(List.of("序列号【12345】不合法，请输入4位或4位以内的正整数。", "工序号【0000】不合法，请输入4位或4位以内的正整数。",
                "保存失败，明细信息第1行，录入了实际工时，工时单位不能为空。", "导入失败，成本核算对象记账日期大于当前期间结束日期。",
                "导入失败。生产组织与核算组织没有委托关系，不能导入"), result.getMessages());
        // No bill of the batch is saved.
        assertEquals(List.of(), rows("sca_resourceuse", "billno"));
    }

    @Test
    void auditWritesAbsorbedCostBills() {
        // The id is set to 1 so that the audit can name the bill.
        opNew("sca_resourceuse", "save", "[{'id': 1, 'billno': 'RU1', " + BILL + ", 'entryentity': [{'costobject': 800, 'facthour': 1.5, 'workhour': 10}]}]");
        assertTrue(op("sca_resourceuse", "audit", 1L).isSuccess());
        assertEquals(List.of("C"), rows("sca_resourceuse", "billstatus"));
        // Both rows fall in current period 403 with source type R. Each amount is qty times unit
        // price: 1.5 × 40 = 60 for the price and 1.5 × 2 = 3 for the attached sub element.
        assertEquals(List.of("RU1-1,403,300,R,800,1.5,40,60", "RU1-1,403,300,R,800,1.5,2,3"), rows("sca_resourceabsorb",
                "billno, period, costaccount, sourcetype, costobject, entryentity.qty, entryentity.unitprice, entryentity.amount"));
    }

    @Test
    void auditNeedsCostTypeAndPrice() {
        // Bill 1 moves to org 101, which has no cost type; bill 2 uses resource 2, which has no
        // price.
        opNew("sca_resourceuse", "save", "[{'id': 1, " + BILL.replace("'org': 100", "'org': 101") + "}, {'id': 2, " + BILL.replace("'resource': 1", "'resource': 2") + "}]");
        assertEquals(List.of("当前单据对应的核算组织未关联成本类型，审核失败。"), op("sca_resourceuse", "audit", 1L).getMessages());
        assertEquals(List.of("当前单据对应的资源未维护资源标准费用价目表，审核失败。"), op("sca_resourceuse", "audit", 2L).getMessages());
        // Bill 3 is loaded directly, without save, and keeps org 100 but adds production org 200.
        // It gets the same cost type message.
        Runner.load("{'sca_resourceuse': [{'id': 3, " + BILL + ", 'manuorg': 200}]}");
        assertEquals(List.of("当前单据对应的核算组织未关联成本类型，审核失败。"), op("sca_resourceuse", "audit", 3L).getMessages());
        // None of the refused audits wrote an absorbed cost row.
        assertEquals(List.of(), rows("sca_resourceabsorb", "billno"));
    }
}
