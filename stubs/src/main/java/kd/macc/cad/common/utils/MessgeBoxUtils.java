package kd.macc.cad.common.utils;

import java.util.List;
import java.util.StringJoiner;

import kd.bos.form.IFormView;

/** Stand-in for the cost app's details message box: a title over one line per detail (name, type, message). */
public class MessgeBoxUtils {

    public static void showDetailsMessageBox(IFormView view, String operationName, String title, List<String[]> details) {
        StringJoiner text = new StringJoiner("\n", operationName + " " + title + "\n", "");
        details.forEach(detail -> text.add(String.join(" ", detail)));
        view.showMessage(text.toString());
    }
}
