/*
 * Checks the save, submit and audit operations of sca_mfgfeeallocstdnew through OpRun. Each test
 * starts from MAS-0, the audited sender standard of cost center 501. New bills are saved with
 * opNew, and each test then checks either the returned messages or the bill numbers left in the
 * store, where a refused save shows as no new row.
 */
package kd.macc.sca.opplugin.feealloc;

import static kd.macc.sca.opplugin.OpRun.op;
import static kd.macc.sca.opplugin.OpRun.opNew;
import static kd.macc.sca.SchemeRun.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.macc.sca.opplugin.OpRun;

/** Saves, submits and audits manufacturing fee allocation standards (sca_mfgfeeallocstdnew) through the operation service. */
class MfgFeeAllocStdSaveOpPluginTest {
    /**
     * A row that save accepts. Without costdriver the row is refused, as MAS-6 shows.
     */
    private static final String ROW = "'entryentity': [{'subelement': 1, 'costdriver': 600}]";

    /** MAS-0: CC2's audited sender standard. */
    @BeforeEach
    void reset() {
        OpRun.reset("'sca_mfgfeeallocstdnew': [{'id': 9, 'billno': 'MAS-0', 'billstatus': 'C', 'org': 100, 'costcenter': 501, 'issender': true,"
                + " 'allocmold': 'C', 'appnum': 'sca', " + ROW + "}]");
    }

    @Test
    void senderStandardIsSavedSubmittedAndAudited() {
        assertTrue(opNew("sca_mfgfeeallocstdnew", "save", "[{'id': 1, 'billno': 'MAS-1', 'org': 100, 'costcenter': 500, 'issender': true,"
                + " 'isbeneficiary': true, 'allocmold': 'C', 'appnum': 'sca', 'execondition': 'qty > 0', 'costcentergroup': 9,"
                + " 'entryentity': [{'subelement': 1, 'costdriver': 600, 'expenseitem': 20, 'subentryentity': [{'benefcostcenter': 501}, {}]}]}]").isSuccess());
        assertTrue(op("sca_mfgfeeallocstdnew", "submit", 1L).isSuccess());
        assertTrue(op("sca_mfgfeeallocstdnew", "audit", 1L).isSuccess());
        // After audit, MAS-1's costcentergroup and expenseitem read 0 though 9 and 20 were saved,
        // and only its non-empty beneficiary sub-row is kept. MAS-0 has no sub-row, so that column
        // reads null.
        assertEquals(List.of("MAS-1,C,0,qty > 0,1,0,501", "MAS-0,C,0,,1,0,null"), rows("sca_mfgfeeallocstdnew", "billno, billstatus, costcentergroup, execondition,"
                + " entryentity.subelement, entryentity.expenseitem, entryentity.subentryentity.benefcostcenter"));
    }

    @Test
    void eachCheckStopsTheSave() {
        String head = "'org': 100, 'issender': true, 'appnum': 'sca', ";
        // Every bill here is refused and a refused save adds no row, so the unordered iteration of
        // Map.of cannot change any outcome.
        Map<String, String> bills = Map.of(
                "'billno': 'MAS-2', 'costcenter': 502, 'allocmold': 'C', " + ROW, "分配类型与成本中心不匹配，请确认。",
                "'billno': 'MAS-3', 'costcenter': 502, 'allocmold': 'B', 'entryentity': [{'subelement': 1, 'costdriver': 600}, {'subelement': 2, 'costdriver': 600}]",
                "保存失败。分配类型为辅助生产分配时，分配标准锁定为一行。",
                "'billno': 'MAS-0', 'costcenter': 500, 'allocmold': 'C', " + ROW, "编号【MAS-0】分配标准已存在，不允许保存。",
                "'billno': 'MAS-4', 'costcenter': 501, 'allocmold': 'C', " + ROW, "保存失败。当前核算组织+成本中心【CC2/Shop2】组合下已经维护了制造费用分配标准。",
                "'billno': 'MAS-5', 'issender': false, 'allocmold': 'C', " + ROW, "保存失败。当前分配类型为基本生产分配，成本中心组必录。",
                "'billno': 'MAS-6', 'costcenter': 500, 'allocmold': 'C', 'entryentity': [{'subelement': 1}]", "保存失败。请维护第1行成本子要素/分配标准。");
        // Each bill must yield exactly its one message.
        bills.forEach((bill, message) -> assertEquals(List.of(message), opNew("sca_mfgfeeallocstdnew", "save", "[{" + head + bill + "}]").getMessages()));
        // Replacing sca in head changes only the appnum value, so the bill is refused for its app.
        assertEquals(List.of("当前核算组织未启用aca或成本账薄未结束初始化。"), opNew("sca_mfgfeeallocstdnew", "save",
                "[{" + head.replace("sca", "aca") + "'billno': 'MAS-7', 'costcenter': 500, 'allocmold': 'C', " + ROW + "}]").getMessages());
        // None of the refused bills was stored.
        assertEquals(List.of("MAS-0"), rows("sca_mfgfeeallocstdnew", "billno"));
    }

    /** A failing bill leaves the later bills of the batch checked: per bill on save, and the center mapping on submit. */
    @Test
    void laterBillsOfABatchAreStillChecked() {
        String head = "'org': 100, 'issender': true, 'appnum': 'sca', 'allocmold': 'C', ";
        // MAS-2 fails the type check, yet MAS-6 after it in the same batch still gets its own row
        // message.
        assertEquals(List.of("分配类型与成本中心不匹配，请确认。", "保存失败。请维护第1行成本子要素/分配标准。"), opNew("sca_mfgfeeallocstdnew", "save",
                "[{" + head + "'billno': 'MAS-2', 'costcenter': 502, " + ROW + "}, {" + head + "'billno': 'MAS-6', 'costcenter': 500, 'entryentity': [{'subelement': 1}]}]").getMessages());
        assertEquals(List.of("MAS-0"), rows("sca_mfgfeeallocstdnew", "billno"));
        String benef = "'isbeneficiary': true, 'entryentity': [{'subelement': 1, 'costdriver': 600, 'subentryentity': [{'benefcostcenter': 501}]}]";
        // MAS-3 uses type B for center 502, which the type check accepts, so both bills save, each
        // naming 501 as beneficiary.
        assertTrue(opNew("sca_mfgfeeallocstdnew", "save", "[{" + head + "'id': 1, 'billno': 'MAS-1', 'costcenter': 500, " + benef + "},"
                + " {" + head.replace("'C'", "'B'") + "'id': 2, 'billno': 'MAS-3', 'costcenter': 502, " + benef + "}]").isSuccess());
        // Org 100 gets enablemultifactory, after which submit is expected to check the center
        // mapping.
        Runner.load("{'bos_org': [{'id': 100, 'number': 'ORG1', 'enablemultifactory': true}]}");
        String missing = "提交失败。成本中心【CC2/Shop2】未维护成本中心与生产组织对应表，请先维护对应表。";
        // Both bills name beneficiary 501 (CC2/Shop2), so the message comes once per bill rather
        // than stopping after the first.
        assertEquals(List.of(missing, missing), op("sca_mfgfeeallocstdnew", "submit", 1L, 2L).getMessages());
    }
}
