package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Stand-in for the platform's bill show parameter: the bill's form and the row to show. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    @Override
    public String toString() {
        return "bill " + super.toString() + (pkId == null ? "" : " pk " + pkId);
    }
}
