package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** Stand-in for the platform's entry grid: selected rows and hyperlink listeners. */
public class EntryGrid extends AbstractGrid {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** A hyperlink on a cell was clicked. */
    public void clickHyperLink(String fieldName, int row) {
        for (HyperLinkClickListener listener : hyperListeners) {
            listener.hyperLinkClick(new HyperLinkClickEvent(fieldName, row));
        }
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /**
     * This stub ignores the focus argument, unlike the platform's grid, which also focuses that
     * row.
     */
    public void selectRows(int[] rows, int focus) {
        this.selectRows = rows;
    }

    public void setColumnProperty(String field, String property, Boolean value) {
        view.record("grid " + key + " column " + field + " " + property + " " + value);
    }
}
