package kd.bos.service;

import kd.bos.log.api.ILogService;
import kd.bos.logging.LogFactory;

/** Stand-in for the platform's service factory: the operation log service, which logs its entries. */
public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) (ILogService) (entity, operation, message) ->
                    LogFactory.getLog(ILogService.class).info("operation log " + entity + " " + operation + ": " + message);
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
