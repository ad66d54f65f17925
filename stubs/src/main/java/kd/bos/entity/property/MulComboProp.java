package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

/**
 * Stand-in for the platform's multi-select combo field: text holding the chosen values joined by
 * commas, and the items it offers.
 */
public class MulComboProp extends DynamicProperty {
    private final List<ValueMapItem> comboItems;

    public MulComboProp(String name, List<ValueMapItem> comboItems) {
        super(name, "text");
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
