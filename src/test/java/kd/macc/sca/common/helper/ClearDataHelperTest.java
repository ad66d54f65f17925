package kd.macc.sca.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.sca.SchemeRun;

/** The old big-text cleaner called directly; its scheme steps are in ScaAutoExecShemeHelperTest. */
class ClearDataHelperTest {

    @Test
    void missingArgumentClearsNothing() {
        SchemeRun.reset("{'cad_colreport': [{'id': 1, 'coldate': 'now-4M', 'entryentity': [{'tip_tag': 'x'}]}]}");
        assertFalse(ClearDataHelper.clearData("cad_colreport", null, "entryentity", "tip_tag"));
        assertEquals("x", BusinessDataServiceHelper.loadSingle(1L, "cad_colreport").getDynamicObjectCollection("entryentity").get(0).getString("tip_tag"));
    }
}
