package kd.bd.mservice;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the base data app's master data standard service: the material groups
 * (bd_materialgroup) the orgs may choose under a group standard. Groups here are not controlled
 * by org, so the filter is the standard's groups; the entity, orgs and flag are not read.
 */
public class MasterDataStandardService {

    public QFilter getGroupByOrgs(String entity, List<Long> orgIds, Object standardId, boolean flag) {
        return new QFilter("standard", "=", standardId);
    }
}
