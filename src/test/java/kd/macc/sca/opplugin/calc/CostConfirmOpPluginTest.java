/*
 * Checks that the confirm and unconfirm operations of sca_costconfirm carry a status onto cost
 * objects, their account rows and change records. It also checks that
 * CostConfirm_ChangeRecord.updateStatus spreads a main object's status to the objects calculated
 * with it. Each test seeds tables with OpRun.reset, acts, and compares the rows(...) output with
 * the expected list. That output holds one comma-joined string of the named columns per row.
 */
package kd.macc.sca.opplugin.calc;

import static kd.macc.sca.opplugin.OpRun.op;
import static kd.macc.sca.SchemeRun.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.opplugin.OpRun;

/** Confirms and unconfirms cost confirmations (sca_costconfirm) through the operation service. */
class CostConfirmOpPluginTest {

    /**
     * CO-1 has two account rows of book 300 and change records in March, in February and without
     * a date; CO-2 (no account row) is confirmed for March and April.
     */
    @Test
    void confirmationStatusReachesCostObjectsAccountRowsAndChangeRecords() {
        // Confirmations 22 and 23 both point at cost object 801, so undoing 21 alone later must
        // leave 801 confirmed.
        OpRun.reset("'cad_costobject': [{'id': 800, 'bizstatus': 'A'}, {'id': 801, 'bizstatus': 'A'}],"
                + " 'cad_costobjectaccount': [{'id': 1, 'costaccount': 300, 'costobject': 800}, {'id': 2, 'costaccount': 300, 'costobject': 800}],"
                + " 'sca_costchangerecord': [{'id': 11, 'org': 100, 'costobject': 800, 'bizstatus': 'A', 'sourcebiztime': '2024-03-10'},"
                + " {'id': 12, 'org': 100, 'costobject': 800, 'bizstatus': 'A', 'sourcebiztime': '2024-02-10'}, {'id': 13, 'org': 100, 'costobject': 800, 'bizstatus': 'A'}],"
                + " 'sca_costconfirm': [{'id': 21, 'org': 100, 'costaccount': 300, 'costobject': 800, 'period': 403},"
                + " {'id': 22, 'org': 100, 'costaccount': 300, 'costobject': 801, 'period': 403}, {'id': 23, 'org': 100, 'costaccount': 300, 'costobject': 801, 'period': 404}]");
        assertTrue(op("sca_costconfirm", "confirm", 21L, 22L, 23L).isSuccess());
        // Both cost objects are expected in status B with modifier 10. 801 starts with no account
        // row, yet one account row per object is expected afterwards, created by user 10.
        assertEquals(List.of("800,B,10", "801,B,10"), rows("cad_costobject", "id, bizstatus, modifier"));
        assertEquals(List.of("800,B,10", "801,B,10"), rows("cad_costobjectaccount", "costobject, bizstatus, creator"));
        // Only record 11 moves to C. Record 12, from an earlier month, and record 13, which has no
        // date, keep A.
        assertEquals(List.of("11,C", "12,A", "13,A"), rows("sca_costchangerecord", "id, bizstatus"));
        assertTrue(op("sca_costconfirm", "unconfirm", 21L).isSuccess());
        // Undoing 21 returns 800 to A, while 801 stays B since confirmations 22 and 23 were not
        // undone.
        assertEquals(List.of("800,A", "801,B"), rows("cad_costobjectaccount", "costobject, bizstatus"));
        assertEquals(List.of("800,A", "801,B"), rows("cad_costobject", "id, bizstatus"));
        assertEquals(List.of("11,A", "12,A", "13,A"), rows("sca_costchangerecord", "id, bizstatus"));
    }

    /** CO-1 is calculated jointly with CO-2: the change records of both take the status of CO-1's confirmation. */
    @Test
    void aMainCostObjectsConfirmationReachesItsSideObjectsChangeRecords() {
        OpRun.reset("'cad_costobject': [{'id': 801}], 'sca_costchangerecord': [{'id': 11, 'org': 100, 'costobject': 800, 'bizstatus': 'A', 'sourcebiztime': '2024-03-10'},"
                + " {'id': 14, 'org': 100, 'costobject': 801, 'bizstatus': 'A', 'sourcebiztime': '2024-03-12'}],"
                + " 'sca_costconfirm': [{'id': 21, 'org': 100, 'costaccount': 300, 'costobject': 800, 'period': 403}]");
        // The outer key is main cost object 800. The inner map lists the objects calculated with
        // it, itself included, and its info values are empty.
        Map<Long, CalcResultObjectInfo> side = Map.of(800L, new CalcResultObjectInfo(), 801L, new CalcResultObjectInfo());
        // A null filter loads every confirmation, here only 21. The last argument is the status
        // written to the change records.
        new CostConfirm_ChangeRecord().updateStatus(BusinessDataServiceHelper.load("sca_costconfirm", "org, costobject, period", null), Map.of(800L, side), "C");
        assertEquals(List.of("11,C", "14,C"), rows("sca_costchangerecord", "id, bizstatus"));
    }
}
