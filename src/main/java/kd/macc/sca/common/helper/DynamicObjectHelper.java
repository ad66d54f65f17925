package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Reads values out of data entities.
 */
public class DynamicObjectHelper {

    /**
     * The value of one field on every row, in row order.
     * @param rows 数据行
     * @param field 字段
     * @return 字段值列表
     */
    public static List<Object> getFieldList(DynamicObjectCollection rows, String field) {
        List<Object> values = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            values.add(row.get(field));
        }
        return values;
    }

    /**
     * The row as JSON text: every field by name, a reference as the id it holds, an entry as
     * an array of its rows.
     * @param row 数据行
     * @return JSON 文本
     */
    public static String toDynamicObjectJson(DynamicObject row) {
        return JSON.toJSONString(toMap(row));
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty property : row.getDataEntityType().getProperties().values()) {
            Object value = row.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(entry -> rows.add(toMap(entry)));
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            values.put(property.getName(), value);
        }
        return values;
    }
}
