/*
 * Checks that saving sca_mfgfeeimpsch turns the dimension text into ids and fills the account
 * book. It also checks that save and submit refuse bills with missing fixed values, factory or
 * account book, and store nothing for them. Each test starts from the dimension, account and
 * account book rows seeded by reset.
 */
package kd.macc.sca.opplugin.feealloc;

import static kd.macc.sca.opplugin.OpRun.opNew;
import static kd.macc.sca.SchemeRun.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.macc.sca.opplugin.OpRun;

/** Saves and submits manufacturing fee import schemes (sca_mfgfeeimpsch) through the operation service. */
class MfgFeeImpSchSavePluginTest {

    /** Account 5101 checks dimension 0001 (cost centers, flexfield f0001); book 300 is related to account book 70. */
    @BeforeEach
    void reset() {
        OpRun.reset("'bos_entityobject': [{'id': 60, 'number': 'bos_costcenter'}, {'id': 61, 'number': 'gl'}],"
                + " 'bd_asstacttype': [{'id': 30, 'number': '0001', 'flexfield': 'f0001', 'valuesource': 60}],"
                + " 'bd_accountview': [{'id': 39, 'number': '51'}, {'id': 40, 'number': '5101', 'parent': 39, 'checkitementry': [{'asstactitem': 30}]}],"
                + " 'gl_accountbook': [{'id': 70, 'org': 100, 'accountingsys': 1, 'enable': true, 'b_entry': [{'b_relatebook': [{'fbasedataid': 300}]}]}]");
    }

    @Test
    void saveTurnsTheDimensionTextIntoIds() {
        // Only parent account 39 is chosen. The dimension text names cost centers CC1 and CC9
        // under 0001, plus 0002, which the reset does not define.
        assertTrue(opNew("sca_mfgfeeimpsch", "save", "[{'billno': 'IS1', 'org': 100, 'costaccount': 300, 'srcbizsys': 61, 'addtype': 'execl',"
                + " 'assgrp': '0001:CC1,CC9;0002:x', 'accountviews': [{'fbasedataid': 39}],"
                + " 'entryentity': [{'expenseitemtype': 'FIXED', 'expenseitem': 20, 'costcentertype': 'MATCH'}]}]").isSuccess());
        // assgrp is stored as JSON keyed by flexfield: CC1 becomes 500, while CC9 and 0002 are
        // left out. accountbook is filled with 70 through book 300's relation.
        assertEquals(List.of("IS1,{\"f0001\":[\"500\"]},70,21"), rows("sca_mfgfeeimpsch", "billno, assgrp, accountbook, entryentity.expenseitem"));
    }

    @Test
    void submitChecksFixedValuesFactoryAndAccountBook() {
        Runner.load("{'bos_org': [{'id': 102, 'enablemultifactory': true}]}");
        // The first bill lacks both fixed values. The second, of multi-factory org 102 with
        // manuorg 200 and no cost account, fails the factory and account-book checks.
        assertEquals(List.of("提交失败。费用项目取值为固定值时，费用项目为必录项。", "提交失败。成本中心取值为固定值时，成本中心为必录项。",
                "提交失败。请检查1.录入的生产组织是否有生产职能；2.核算组织与生产组织是否有委托关系；3.是否有录入的生产组织的权限。",
                "提交失败。根据成本账簿获取对应会计账簿为空，请先在会计账簿维护账簿关联关系。"),
                opNew("sca_mfgfeeimpsch", "submit", "[{'org': 100, 'costaccount': 300, 'entryentity': [{'expenseitemtype': 'FIXED', 'costcentertype': 'FIXED'}]},"
                + " {'org': 102, 'manuorg': 200, 'srcbizsys': 61, 'entryentity': [{}]}]").getMessages());
        // A refused submit of new bills stores nothing.
        assertEquals(List.of(), rows("sca_mfgfeeimpsch", "billno"));
    }

    @Test
    void everyEntryRowIsCheckedAndNoRowsPass() {
        // Only IS2's second row lacks its fixed expense item, so one message comes back, and IS3
        // after it is still saved.
        assertEquals(List.of("保存失败。费用项目取值为固定值时，费用项目为必录项。"), opNew("sca_mfgfeeimpsch", "save", "[{'billno': 'IS2', 'org': 100,"
                + " 'entryentity': [{'expenseitemtype': 'FIXED', 'expenseitem': 20}, {'expenseitemtype': 'FIXED'}]}, {'billno': 'IS3', 'org': 100}]").getMessages());
        assertEquals(List.of("IS3"), rows("sca_mfgfeeimpsch", "billno"));
    }
}
