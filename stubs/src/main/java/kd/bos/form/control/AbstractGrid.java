/*
 * Each setCellStyle call only records a line of text on the bound view.
 */
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.report.CellStyle;

/** Stand-in for the platform's grid. */
public class AbstractGrid extends Control {
    public void setCellStyle(List<CellStyle> styles) {
        view.record("grid " + key + " cell styles " + styles);
    }
}
