package kd.macc.cad.common.utils;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;

/** Stand-in for the cost app's source bill viewer: one source bill opens as a bill, several as a list of them. */
public class SrcBillShowerUtils {

    public static void showSearchUpBillOrList(IFormView view, String entity, List<Object> billIds, Object parameter) {
        if (billIds.size() == 1) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(entity);
            bill.setPkId(billIds.get(0));
            bill.setStatus(OperationStatus.VIEW);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(bill);
            return;
        }
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(entity);
        LinkQueryPkIdCollection pks = new LinkQueryPkIdCollection();
        pks.addAll(billIds);
        list.setLinkQueryPkIdCollection(pks);
        list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(list);
    }
}
