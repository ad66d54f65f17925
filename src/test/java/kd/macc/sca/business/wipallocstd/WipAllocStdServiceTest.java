/*
 * Checks two WipAllocStdService queries built on cad_costobjectrule rules. isAllowAssemblyByOrgCc
 * returns null when a cost center may use component lists, and a message otherwise.
 * getAllowAssemblyCC returns the ids of the allowed cost centers of an org.
 */
package kd.macc.sca.business.wipallocstd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.macc.sca.SchemeRun;

/** Which cost centers may use component-list calculation, from the cost object rules. */
class WipAllocStdServiceTest {

    @Test
    void onlyCostCentersUnderAWorkOrderRuleMayUseComponentLists() {
        SchemeRun.reset("{'bos_costcenter': [{'id': 300, 'accountorg': 100, 'status': 'C', 'enable': true}, {'id': 301, 'accountorg': 100, 'status': 'C', 'enable': true}],"
                + "'cad_costobjectrule': [{'accountorg': 100, 'costcenter': 300, 'status': 'C', 'biztype': 'RO'}, {'accountorg': 100, 'costcenter': 0, 'status': 'C', 'biztype': 'PO'}]}");
        // Cost center 300 has its own rule with biztype RO, so with sub element type 001 the
        // answer is null.
        assertNull(WipAllocStdService.isAllowAssemblyByOrgCc(100L, 300L, "CC300", "001"));
        // Cost center 301 has no rule of its own and falls to the org rule with costcenter 0 and
        // biztype PO, which is refused.
        assertEquals("成本中心“CC301”对应的成本核算对象规则未应用“工单成本”计算方法，不能设置“按组件清单计算”。",
                WipAllocStdService.isAllowAssemblyByOrgCc(100L, 301L, "CC301", "001"));
        assertEquals("成本子要素类型为空。", WipAllocStdService.isAllowAssemblyByOrgCc(100L, 300L, "CC300", ""));
        assertEquals("成本子要素类型不为物料。", WipAllocStdService.isAllowAssemblyByOrgCc(100L, 300L, "CC300", "002"));
        // Org 101 has no rule at all.
        assertEquals("未获取到核算组织-成本中心成本核算对象规则。", WipAllocStdService.isAllowAssemblyByOrgCc(101L, 300L, "CC300", "001"));
        assertEquals(Set.of(300L), WipAllocStdService.getAllowAssemblyCC(100L));
    }

    @Test
    void aCostCentersOwnRuleOverridesAnEarlierWorkOrderRuleOfTheOrg() {
        // The org-wide rule is RO, but cost center 301 has its own PO rule, so only 300 stays
        // allowed.
        SchemeRun.reset("{'bos_costcenter': [{'id': 300, 'accountorg': 100, 'status': 'C', 'enable': true}, {'id': 301, 'accountorg': 100, 'status': 'C', 'enable': true}],"
                + "'cad_costobjectrule': [{'accountorg': 100, 'costcenter': 0, 'status': 'C', 'biztype': 'RO'}, {'accountorg': 100, 'costcenter': 301, 'status': 'C', 'biztype': 'PO'}]}");
        assertEquals(Set.of(300L), WipAllocStdService.getAllowAssemblyCC(100L));
    }
}
