package kd.macc.cad.common.utils;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;

/** Stand-in for the cost app's import result messages: a result map {type, msg[, successQty]}. */
public class MsgUtils {

    public static void putMsg2Map(String type, String msg, Map<String, String> result) {
        result.put("type", type);
        result.put("msg", msg);
    }

    /** Shows the result (an error, or else its message, or else the count imported) and refreshes the list. */
    public static void showMsgAndRefresh(Map<String, String> result, IFormView view, BillList billList) {
        String msg = result.get("msg");
        if ("error".equals(result.get("type"))) {
            view.showErrorNotification(msg);
        } else {
            view.showSuccessNotification(msg != null ? msg : String.format(ResManager.loadKDString("导入成功%s条。", "MsgUtils_0", "macc-cad-common"),
                    result.getOrDefault("successQty", "0")));
        }
        billList.refresh();
    }
}
