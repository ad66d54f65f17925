package kd.bos.bill;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in for the platform's bill plug-in: adds the load, copy and import events, and hears the bill's main toolbar. */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    /** A bill plug-in hears the items of the bill's main toolbar ("tbmain"). */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("tbmain");
    }

    public void afterLoadData(EventObject e) {
    }

    public void afterCopyData(EventObject e) {
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
    }
}
