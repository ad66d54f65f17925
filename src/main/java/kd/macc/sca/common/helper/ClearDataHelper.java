/*
 * Blanks one field on every entry row of records in the given entity whose date field is older
 * than a configurable number of months, then saves them. It returns false when any argument is
 * null and true otherwise, including when nothing matched.
 */
package kd.macc.sca.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

public class ClearDataHelper {

    private static final Log logger = LogFactory.getLog(ClearDataHelper.class);

    public static boolean clearData(String entityName, String dateField, String entryName, String targetField) {
        if(entityName == null || targetField == null || dateField == null || entryName == null) return false;
        //清理时间
        int month = CadBgParamUtils.getCadParamForInt("cleanDataDeadline",3);
        Date date = new Date();
        date.setMonth(date.getMonth()-month);
        // getYear counts from 1900 and getMonth starts at 0, hence the offsets.
        logger.info("自动执行-{}-清理{}年{}月之前的数据", entityName, date.getYear() + 1900, date.getMonth() + 1);
        //构建过滤条件
        //日期小于时间
        QFilter dateFilter = new QFilter(dateField, "<", date);
        //排除已清除过的数据
        QFilter targetFilter = new QFilter(entryName + "." + targetField, "!=", "");

        //过滤字段
        String selectProperties = "id, " +entryName + ", " + entryName + "." +targetField;
        // Loads only the id, entry collection and target field, and only records with a non-blank
        // entry value, so records already cleared are not reloaded.
        DynamicObject[] datas = BusinessDataServiceHelper.load(entityName, selectProperties, new QFilter[]{dateFilter, targetFilter});
        //清除
        for (DynamicObject data : datas) {
            DynamicObjectCollection entries = (DynamicObjectCollection)data.get(entryName);
            for (DynamicObject entry : entries) {
                entry.set(targetField,"");
            }
        }
        SaveServiceHelper.save(datas);
        return true;
    }
}
