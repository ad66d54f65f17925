package kd.macc.cad.common.check;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.macc.cad.common.helper.ImportServiceHelper;

/** Stand-in for the cost app's calculation check helper: the production orgs a check report covers. */
public class CalcCheckHelper {

    /**
     * For a multi-factory org, the report's production org when it names one, else the production
     * orgs of the org the user may see in the entity; empty for an org without factories.
     */
    public static Set<Long> getManuOrgIdsByEntity(IDataModel model, Long orgId, String entity, Boolean isMulFactory, String appnum) {
        Set<Long> manuOrgs = new HashSet<>();
        if (!Boolean.TRUE.equals(isMulFactory)) {
            return manuOrgs;
        }
        DynamicObject manuOrg = (DynamicObject) model.getValue("manuorg");
        if (manuOrg != null) {
            manuOrgs.add(manuOrg.getLong("id"));
        } else {
            manuOrgs.addAll(ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entity, appnum));
        }
        return manuOrgs;
    }
}
