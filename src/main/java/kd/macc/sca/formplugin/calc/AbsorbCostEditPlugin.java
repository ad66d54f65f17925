/*
 * Before the bill binds its data, hides one of two groups of fields, choosing the group by whether
 * the bill's "sourcetype" is "F".
 */
package kd.macc.sca.formplugin.calc;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

public class AbsorbCostEditPlugin extends AbstractBillPlugIn {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		String sourceType = (String) this.getModel().getValue("sourcetype");
		// 完工产量
		boolean isFactOutPutBill = "F".equals(sourceType);

		// Bills with source type "F" hide the resource, route and operation fields. Any other
		// value, null included, hides the output bill number and business date instead.
		if (isFactOutPutBill) {
			this.getView().setVisible(false, "bizdate", "resource", "resuorcename", "resourceusebillno",
					"resourceuserow", "opra", "basedatapropfield5", "description", "route", "processseq", "operationno");
		} else {
			this.getView().setVisible(false, "outputbillno", "businessdate");
		}
	}

}
