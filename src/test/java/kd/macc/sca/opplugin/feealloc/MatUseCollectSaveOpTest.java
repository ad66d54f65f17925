/*
 * Checks two save paths of sca_matusecollect through OpRun.opNew: a material fallback bill whose
 * rows are negated and keyed, and a template import refused by its checks. Each test starts from
 * one cost parameter row whose collection way is MANUALENTER.
 */
package kd.macc.sca.opplugin.feealloc;

import static kd.macc.sca.opplugin.OpRun.opNew;
import static kd.macc.sca.SchemeRun.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.macc.sca.opplugin.OpRun;

/** Saves material use collections (sca_matusecollect) through the operation service. */
class MatUseCollectSaveOpTest {
    private static final String HEAD = "'org': 100, 'costcenter': 500, 'appnum': 'sca'";

    @BeforeEach
    void reset() {
        OpRun.reset("'cad_sysparam': [{'accountorg': 100, 'costcenter': 0, 'appnum': 'sca', 'matcollectway': 'MANUALENTER'}]");
    }

    @Test
    void saveTurnsFallbackQuantitiesNegativeAndKeysTheRows() {
        // The %s slot adds an auxpty value to the second entry row only.
        String rows = "[{'billno': 'MU1', " + HEAD + ", 'biztype': 'PRODUCTMATFALLBACK', 'entryentity': [{'material': 900, 'qty': 5}, {'material': 901, 'qty': 3%s}]}]";
        assertEquals(List.of("明细信息第2行物料：MAT2已启用辅助属性，请填写辅助属性。"), opNew("sca_matusecollect", "save", String.format(rows, "")).getMessages());
        assertEquals(List.of(), rows("sca_matusecollect", "billno"));
        assertTrue(opNew("sca_matusecollect", "save", String.format(rows, ", 'auxpty': 950")).isSuccess());
        // Fallback quantities are stored negated. keycol joins the material with the auxiliary
        // property, 950 on the second row, using @@ separators.
        assertEquals(List.of("-5,900@@@@@@", "-3,901@@950@@@@"), rows("sca_matusecollect", "entryentity.qty, entryentity.keycol"));
        // Each entry row's keycolid is expected to equal the id of a cad_keycol row.
        assertEquals(rows("cad_keycol", "id"), rows("sca_matusecollect", "entryentity.keycolid"));
    }

    @Test
    void templateImportNeedsTheParameterAndAnEntrustedFactory() {
        // The three messages name the zero quantity, the manual-entry parameter from reset, and
        // the missing entrustment between manuorg 200 and org 100.
        assertEquals(List.of("物料分录第1行不满足条件：数量≠0。", "导入失败。成本参数设置的材料归集新增方式为【手工录入】。", "导入失败。生产组织与核算组织没有委托关系，不能导入"),
                opNew("sca_matusecollect", "save", "[{" + HEAD + ", 'source': 'TPLIMPORT', 'manuorg': 200, 'entryentity': [{'material': 900, 'qty': 0}]}]").getMessages());
    }
}
