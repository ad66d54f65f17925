/*
 * Checks the save, submit and audit operations of sca_overheadallotcost through OpRun. Each test
 * starts from OH-0, the audited standard of cost center 500. Save checks each bill of a batch and
 * stores those that pass. The one-standard-per-cost-center rule is expected only on submit.
 */
package kd.macc.sca.opplugin.feealloc;

import static kd.macc.sca.opplugin.OpRun.op;
import static kd.macc.sca.opplugin.OpRun.opNew;
import static kd.macc.sca.SchemeRun.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.macc.sca.opplugin.OpRun;

/** Saves, submits and audits overhead allocation standards (sca_overheadallotcost) through the operation service. */
class OverheadAllotCostSaveOpPluginTest {
    private static final String HEAD = "'org': 100, 'issender': true, 'appnum': 'sca', ";

    /** OH-0: CC1's audited standard. */
    @BeforeEach
    void reset() {
        OpRun.reset("'sca_overheadallotcost': [{'id': 9, 'billno': 'OH-0', 'billstatus': 'C', " + HEAD + "'costcenter': 500, 'entryentity': [{'subelement': 1, 'costdriver': 600}]}]");
    }

    @Test
    void submitRefusesASecondStandardOfTheCostCenter() {
        // Both bills save, although OH-1 shares cost center 500 with OH-0.
        assertTrue(opNew("sca_overheadallotcost", "save", "[{'id': 1, 'billno': 'OH-1', " + HEAD + "'costcenter': 500, 'costcentergroup': 9,"
                + " 'entryentity': [{'subelement': 1, 'costdriver': 600, 'expenseitem': 20}]}, {'id': 2, 'billno': 'OH-2', " + HEAD + "'costcenter': 501,"
                + " 'entryentity': [{'subelement': 1, 'costdriver': 600}]}]").isSuccess());
        // The message names CC1/Shop1, cost center 500, which OH-0 already holds.
        assertEquals(List.of("操作失败。当前核算组织+成本中心【CC1/Shop1】组合下已经维护了制造费用分配标准。"), op("sca_overheadallotcost", "submit", 1L).getMessages());
        assertTrue(op("sca_overheadallotcost", "submit", 2L).isSuccess());
        assertTrue(op("sca_overheadallotcost", "audit", 2L).isSuccess());
        // OH-1 stays in status A after its refused submit. costcentergroup and expenseitem read 0
        // for every bill, including OH-1's saved 9 and 20.
        assertEquals(List.of("OH-1,A,500,0,0", "OH-2,C,501,0,0", "OH-0,C,500,0,0"),
                rows("sca_overheadallotcost", "billno, billstatus, costcenter, costcentergroup, entryentity.expenseitem"));
    }

    @Test
    void saveChecksSenderNumberAndRows() {
        // OH-3, a group sender, gets only the group message although its entries are empty. OH-4
        // gets both the duplicate sub-element message and the row-2 message.
        assertEquals(List.of("按成本中心组设置发送方，成本中心组不允许为空。", "编号【OH-0】分配标准已存在，不允许保存。",
                "导入失败。成本子要素维护重复。", "保存失败。请维护第2行成本子要素/分配标准。"),
                opNew("sca_overheadallotcost", "save", "[{'billno': 'OH-3', " + HEAD.replace("true", "false") + "'entryentity': []},"
                + " {'billno': 'OH-0', " + HEAD + "'costcenter': 501, 'entryentity': [{'subelement': 1, 'costdriver': 600}]},"
                + " {'billno': 'OH-4', " + HEAD + "'costcenter': 501, 'entryentity': [{'subelement': 1, 'costdriver': 600}, {'subelement': 1}]}]").getMessages());
        assertEquals(List.of("OH-0"), rows("sca_overheadallotcost", "billno"));
    }

    @Test
    void saveChecksTheBillsAfterOneWithAMissingDimension() {
        // OH-5's material dimension brings four messages, one per bill type without a material
        // field. OH-0 is refused as a duplicate number, and OH-6 still saves.
        assertEquals(List.of("制造费用归集单据未增加标识为material的物料维度字段，分配标准分配维度不允许设置物料维度。",
                "非生产分配单据未增加标识为material的物料维度字段，分配标准分配维度不允许设置物料维度。",
                "基本生产分配单据未增加标识为material的物料维度字段，分配标准分配维度不允许设置物料维度。",
                "成本中心内分配单据未增加标识为material的物料维度字段，分配标准分配维度不允许设置物料维度。", "编号【OH-0】分配标准已存在，不允许保存。"),
                opNew("sca_overheadallotcost", "save", "[{'billno': 'OH-5', 'allocdim': ',material', " + HEAD + "'costcenter': 500,"
                + " 'entryentity': [{'subelement': 1, 'costdriver': 600}]}, {'billno': 'OH-0', " + HEAD + "'costcenter': 501,"
                + " 'entryentity': [{'subelement': 1, 'costdriver': 600}]}, {'billno': 'OH-6', " + HEAD + "'costcenter': 501, 'costcentergroup': 9,"
                + " 'entryentity': [{'subelement': 1, 'costdriver': 600}]}]").getMessages());
        // OH-6 is stored with costcentergroup 0, though 9 was given.
        assertEquals(List.of("OH-0,500,0", "OH-6,501,0"), rows("sca_overheadallotcost", "billno, costcenter, costcentergroup"));
    }
}
