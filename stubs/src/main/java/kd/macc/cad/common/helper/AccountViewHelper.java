package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the cost app's account helper: the leaf accounts (bd_accountview by parent) under given ones. */
public class AccountViewHelper {

    /** The accounts without children among the given ones and their descendants. */
    public static Set<Long> getLeafAccountViewByIds(Set<Long> ids) {
        Set<Long> leaves = new HashSet<>();
        for (Long id : ids) {
            Set<Long> children = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id", new QFilter("parent", "=", id).toArray())) {
                children.add(row.getLong("id"));
            }
            leaves.addAll(children.isEmpty() ? Set.of(id) : getLeafAccountViewByIds(children));
        }
        return leaves;
    }
}
