package kd.macc.cad.common.helper;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the cost app's progress dialog: the task runs at once, then the dialog closes and
 * the plug-in named by the close callback hears it.
 */
public class ProgressHelper {
    private static final Log logger = LogFactory.getLog(ProgressHelper.class);

    public static void excute(IFormView view, String progressId, String caption, Runnable task, CloseCallBack callBack) {
        FormView form = (FormView) view;
        form.record("progress " + caption);
        task.run();
        ClosedCallBackEvent e = new ClosedCallBackEvent(callBack.getActionId());
        form.getPlugins().stream().filter(p -> p.getClass().getName().equals(callBack.getClassName())).forEach(p -> p.closedCallBack(e));
    }

    /** The progress dialog's error, logged. */
    public static void showError(String progressId, String message) {
        logger.error("progress " + progressId + ": " + message);
    }
}
