package kd.macc.cad.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.log.api.ILogService;

/** Stand-in for the cost app's operation log writer: one entry of the entity by the current user (the app or form passed is not logged). */
public class WriteLogUtils {

    public static void writeLog(ILogService logService, RequestContext context, String operation, String message, String entity, Object app) {
        logService.addLog(entity, operation, message + " (user " + context.getCurrUserId() + ")");
    }
}
