package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's import plug-in: sees each imported row before it is saved (false
 * rejects the row) and the pks of the rows saved.
 */
public interface IImportPlugin {

    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> logs) {
        return true;
    }

    default void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> logs) {
    }
}
