/*
 * Opens the manufacturing fee dimension dialog with a preset cost center condition for account
 * 702. It checks the rows the dialog starts with, the values each row's picker offers, and what it
 * returns on OK. Steps share one open dialog, so later picks build on the rows shown earlier in
 * the same test.
 */
package kd.macc.sca.formplugin.feealloc;

import static kd.macc.sca.FormRun.steps;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.macc.sca.SchemeRun;

/** The manufacturing fee dimension dialog (MfgFeeAssgrpEditPlugin, form sca_mfgfeeassgrp) through the runner. */
class MfgFeeAssgrpEditPluginTest {
    /**
     * The dialog receives the org, the account, and the preset values and conditions per flex
     * field as JSON strings. Index and type come back unchanged on OK.
     */
    private static final String OPEN = "open sca_mfgfeeassgrp - {'orgId': 100, 'accountId': '702', 'assgrp': '{\"f0001\": [\"500\", \"501\"]}',"
            + " 'assgrpcondition': '{\"f0001\": \"=\"}', 'type': 'x', 'index': '3'}";

    /**
     * Account 702 with the leaf 700 checking cost centers (800, f0001) and projects (801, f0002,
     * assistant group 900); also materials (802, f0003) and a text type (803). Cost centers 500,
     * 501 of org 100 and 510 of org 101; projects 910, 911 (group 900) and 912; material 70.
     */
    @BeforeEach
    void reset() {
        // The dialog is opened with 702, whose child 700 lists check items 800 and 801; these
        // become the starting rows in that order.
        SchemeRun.reset("{'bos_org': [{'id': 100}, {'id': 101}], 'bos_entityobject': [{'id': 60, 'number': 'bos_costcenter'}, {'id': 61, 'number': 'bd_material'}],"
                + " 'bos_costcenter': [{'id': 500, 'name': 'Shop1', 'accountorg': 100}, {'id': 501, 'name': 'Shop2', 'accountorg': 100},"
                + " {'id': 510, 'name': 'Shop3', 'accountorg': 101}], 'bd_material': [{'id': 70, 'name': 'Steel'}],"
                + " 'bd_accountview': [{'id': 702}, {'id': 700, 'parent': 702, 'checkitementry': [{'asstactitem': 800}, {'asstactitem': 801}]}],"
                + " 'bos_assistantdatagroup': [{'id': 900, 'number': 'G1'}, {'id': 901, 'number': 'G2'}],"
                + " 'bd_asstacttype': [{'id': 800, 'name': 'Center', 'flexfield': 'f0001', 'valuetype': '1', 'valuesource': 60},"
                + " {'id': 801, 'name': 'Project', 'flexfield': 'f0002', 'valuetype': '2', 'assistanttype': 900},"
                + " {'id': 802, 'name': 'Material', 'flexfield': 'f0003', 'valuetype': '1', 'valuesource': 61}, {'id': 803, 'flexfield': 'f0004', 'valuetype': '3'}],"
                + " 'bos_assistantdata_detail': [{'id': 910, 'name': 'ProjA', 'group': 900}, {'id': 911, 'name': 'ProjB', 'group': 900},"
                + " {'id': 912, 'name': 'Other', 'group': 901}]}");
    }

    @Test
    void defaultsAndF7sMakeTheCombinationOkReturns() {
        // Row 0 takes the preset 500 and 501 with condition =; row 1 has no preset and starts
        // empty.
        assertEquals(List.of("entryentity 0: fieldname.name=Center, condition==, value=[{id=0, fbasedataid=500, seq=1}, {id=0, fbasedataid=501, seq=2}]",
                "entryentity 1: fieldname.name=Project, condition=, value=[]"), steps(OPEN, "data entryentity fieldname.name,condition,value"));
        // Row 0's picker offers only org 100's cost centers, because 510 belongs to org 101. Row
        // 1's picker offers only projects of group 900. A new row offers 802 as its only property.
        assertEquals(List.of("F7 value choices [500, 501]", "F7 value choices [910, 911]", "F7 fieldname choices [802]", "F7 value choices [70]"),
                steps("f7 value [501] 0", "f7 value [910] 1", "set condition \"=\" 1", "do newentry", "f7 fieldname 802 2", "f7 value [70] 2"));
        // Row 0 now holds only 501. A row with condition = reads "name = value" and the row
        // without a condition reads "name : value", joined by full width semicolons. The value
        // JSON holds property ids, not names.
        assertEquals(List.of("closed sca_mfgfeeassgrp returning {index=3, express=Center = Shop2；Project = ProjA；Material : Steel, type=x,"
                + " value={\"id\":0,\"org\":100,\"entryentity\":[{\"id\":0,\"fieldname\":800,\"condition\":\"=\",\"value\":[{\"id\":0,\"fbasedataid\":501}]},"
                + "{\"id\":0,\"fieldname\":801,\"condition\":\"=\",\"value\":[{\"id\":0,\"fbasedataid\":910}]},"
                + "{\"id\":0,\"fieldname\":802,\"condition\":\"\",\"value\":[{\"id\":0,\"fbasedataid\":70}]}]}}"), steps("click okbtn"));
    }

    @Test
    void valueF7NeedsAPropertyOnTheRow() {
        // The new row 2 has no property chosen, so its value picker is cancelled.
        assertEquals(List.of("F7 value cancelled"), steps(OPEN, "do newentry", "f7 value [500] 2"));
    }
}
