package kd.bd.mservice;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the base data app's master data standard service: the material groups
 * (bd_materialgroup) the orgs may choose under a group standard. Groups here are not controlled
 * by org, so the filter is the standard's groups when the standard is one of the orgs' (its
 * createorg), else none; the entity and flag are not read.
 */
public class MasterDataStandardService {

    public QFilter getGroupByOrgs(String entity, List<Long> orgIds, Object standardId, boolean flag) {
        QFilter standard = new QFilter("id", "=", standardId).and("createorg", "in", orgIds);
        return new QFilter("standard", "in", QueryServiceHelper.queryPrimaryKeys("bd_materialgroupstandard", standard.toArray(), null, -1));
    }
}
