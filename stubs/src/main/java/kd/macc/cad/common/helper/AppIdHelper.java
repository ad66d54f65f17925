package kd.macc.cad.common.helper;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the cost app's app-id helper: the app a form was opened in, its filter on appnum, and names of the apps (bos_app). */
public class AppIdHelper {

    /** The name of the app of that number, or the number when it is not there. */
    public static String getAppName(String appnum) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_app", "name", new QFilter("number", "=", appnum).toArray());
        return app == null ? appnum : app.getString("name");
    }

    /** The app the form was opened in. */
    public static String getCurAppNum(IFormView view) {
        return view.getFormShowParameter().getAppId();
    }

    /** The app the form was opened in, "sca" when none. */
    public static String getCurAppNumAndDefaultSca(IFormView view) {
        String appnum = getCurAppNum(view);
        return appnum == null || appnum.isEmpty() ? "sca" : appnum;
    }

    public static boolean isSCA(IFormView view) {
        return "sca".equals(getCurAppNum(view));
    }

    /** Rows of the form's app: appnum = the app. */
    public static QFilter getAppIdFilter(IFormView view) {
        return new QFilter("appnum", "=", getCurAppNum(view));
    }

    /** A new bill gets the app it is made in as its appnum. */
    public static void setAppIdWhenAddNew(IFormView view, IDataModel model) {
        if (view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            model.setValue("appnum", getCurAppNumAndDefaultSca(view));
        }
    }
}
