package kd.bos.list.events;

import kd.bos.bill.BillShowParameter;

/** Stand-in for the platform's event before a list opens a bill. */
public class BeforeShowBillFormEvent {
    private BillShowParameter parameter;
    private Object source;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        this.source = source;
        this.parameter = parameter;
    }

    public Object getSource() {
        return source;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }
}
