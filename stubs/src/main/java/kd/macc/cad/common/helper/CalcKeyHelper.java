package kd.macc.cad.common.helper;

import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/**
 * Stand-in for the cost app's calculation-key helper: the key of a material row is its dimension
 * values (material, matversion, auxpty, lotcoderule, project, tracknumber, configuredcode; a
 * reference by id) joined by "@", stored once in cad_keycol.
 */
public class CalcKeyHelper {
    private static final String[] DIMENSIONS = {"material", "matversion", "auxpty", "lotcoderule", "project", "tracknumber", "configuredcode"};

    /** The row's key and the id it is stored under; a new key is stored when asked, else its id is 0. */
    public static Keycol getCalcKey(DynamicObject row, boolean store) {
        StringJoiner key = new StringJoiner("@");
        for (String dimension : DIMENSIONS) {
            Object v = row.getDataEntityType().getProperty(dimension) == null ? null : row.get(dimension);
            key.add(v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v == null ? "" : v.toString());
        }
        DynamicObject stored = QueryServiceHelper.queryOne("cad_keycol", "id", new QFilter("keycol", "=", key.toString()).toArray());
        if (stored != null || !store) {
            return new Keycol(key.toString(), stored == null ? 0L : stored.getLong("id"));
        }
        DynamicObject added = BusinessDataServiceHelper.newDynamicObject("cad_keycol");
        added.set("keycol", key.toString());
        SaveServiceHelper.save(new DynamicObject[] {added});
        return new Keycol(key.toString(), (Long) added.getPkValue());
    }
}
