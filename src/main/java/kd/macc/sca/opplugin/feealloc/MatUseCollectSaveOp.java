/*
 * Saves a material-collection bill. On save it loads the header and material-entry fields,
 * validates each bill, makes quantities negative for one business type, and stamps each entry with
 * a calculation key after the transaction. Validation rejects zero quantities unless the source
 * bill type is the cost-adjustment subentity. It also requires an auxiliary property when the
 * material enables one. For template imports it checks the cost parameter's collection way and the
 * production org's delegation from the accounting org. The key columns are computed after the
 * save, so they are written back with a second update.
 */
package kd.macc.sca.opplugin.feealloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 物料分录保存操作
 */
public class MatUseCollectSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the listed keys are loaded for this operation; later reads such as
        // srcbilltype.number and auxpty.id depend on their base fields being here.
        List<String> fieldKeys = e.getFieldKeys();
        //主表字段
        fieldKeys.add("org");
        fieldKeys.add("manuorg");
        fieldKeys.add("costcenter");
        fieldKeys.add("biztype");
        fieldKeys.add("source");
        fieldKeys.add("srcbilltype");

        //物料分录实体标识
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.qty");
        fieldKeys.add("entryentity.material");
        fieldKeys.add("entryentity.matversion");
        fieldKeys.add("entryentity.auxpty");
        fieldKeys.add("entryentity.lotcoderule");
        fieldKeys.add("entryentity.project");
        fieldKeys.add("entryentity.tracknumber");
        fieldKeys.add("entryentity.configuredcode");
        fieldKeys.add("entryentity.lotcoderule");
        fieldKeys.add("entryentity.keycol");
        fieldKeys.add("entryentity.keycolid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // Each bill is checked on its own; its errors are attached to that bill and
                // checking carries on with the rest.
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject matUseCollect = dataEntity.getDataEntity();
                    String srcbilltype = matUseCollect.getString("srcbilltype.number");
                    Boolean qytZeroValidate = getQtyZeroValidate(srcbilltype);
                    DynamicObjectCollection entries = matUseCollect.getDynamicObjectCollection("entryentity");
                    // Rows are counted from 1 because row is incremented before it is used in a
                    // message.
                    int row = 0;
                    for (DynamicObject entry : entries) {
                        row ++ ;
                        BigDecimal qty = entry.getBigDecimal("qty");
                        // compareTo ignores scale, so 0.00 also counts as zero.
                        if(qty.compareTo(BigDecimal.ZERO) == 0 && qytZeroValidate) {
                            //物料分录第%s行不满足条件：数量≠0。
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("物料分录第%s行不满足条件：数量≠0。", "MatUseCollectSaveOp_0", "macc-sca-form", new Object[0]), row));
                        }
                    }

                    // Auxiliary-property errors are collected per bill and all added, so one bill
                    // can report zero-quantity rows and missing-property rows together.
                    List<String> errorMsgs = validateMatRelationMustInput(entries);
                    if (!CollectionUtils.isEmpty(errorMsgs)) {
                        errorMsgs.forEach(msg -> addErrorMessage(dataEntity, msg));
                    }

                    //模板导入时校验成本参数与生产组织
                    String source = dataEntity.getDataEntity().getString("source");
                    String newType = SysParamEnum.TPLIMPORT.getValue();
                    // The import checks run only when source equals the template-import value,
                    // ignoring case.
                    if(newType.equalsIgnoreCase(source)){
                        checkCostParam(dataEntity,newType);
                        checkManuorg(dataEntity);
                    }
                }
            }

            // Only the cost-adjustment subentity bill type turns the zero check off; any other
            // value, including null, keeps it on.
            private Boolean getQtyZeroValidate(String srcbilltype) {
                //来源为成本调整单时不校验数量为0
                Boolean qytZeroValidate = Boolean.TRUE;
                if ("cal_costadjust_subentity".equals(srcbilltype)){
                    qytZeroValidate = Boolean.FALSE;
                }
                return qytZeroValidate;
            }

            //校验生产组织与核算组织之间的委托关系
            private void checkManuorg(ExtendedDataEntity dataEntity) {
                DynamicObject dy = dataEntity.getDataEntity();
                Long accountorg = (Long) dy.getDynamicObject("org").getPkValue();
                DynamicObject manuorgData = dy.getDynamicObject("manuorg");
                // With no production org set, the check is skipped and the bill passes.
                if (manuorgData != null) {
                    Long manuorg = (Long) manuorgData.getPkValue();
                    // A null list is treated the same as a list without the production org, and
                    // both give the error.
                    List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg, "sca_matusecollect");
                    if (manuorgList != null && manuorgList.contains(manuorg)) {
                        //有委托关系，通过校验
                        return;
                    }
                    //导入失败。生产组织与核算组织没有委托关系，不能导入
                    addErrorMessage(dataEntity, ResManager.loadKDString("导入失败。生产组织与核算组织没有委托关系，不能导入", "MatUseCollectSaveOp_8", "macc-sca-form", new Object[0]));
                }
            }

            // Needs org and costcenter filled in. The bill passes if a cost-parameter row for the
            // accounting org has matcollectway equal to the import value. The lookup tries the
            // bill's cost center first, then the org-level row. Otherwise it looks up the
            // configured way only to name it in the error.
            private void checkCostParam(ExtendedDataEntity dataEntity, String newType) {
                String costParamEntity = "cad_sysparam";

                DynamicObject dy = dataEntity.getDataEntity();
                Long accountorg = (Long) dy.getDynamicObject("org").getPkValue();
                Long costcenter = (Long) dy.getDynamicObject("costcenter").getPkValue();

                QFilter accountorgQF = new QFilter("accountorg", "=", accountorg);
                QFilter costcenterQF = new QFilter("costcenter", "=", costcenter);
                // A cost center id of 0 marks the org-level parameter row.
                QFilter costcenterQFNull = new QFilter("costcenter", "=", 0L);
                QFilter completetype = new QFilter("matcollectway", "=", newType);

                boolean hasAccountAndCost = QueryServiceHelper.exists(costParamEntity,
                        new QFilter[]{accountorgQF, costcenterQF, completetype});
                if (hasAccountAndCost) {
                    return;
                }

                boolean hasAccount = QueryServiceHelper.exists(costParamEntity,
                        new QFilter[]{accountorgQF, costcenterQFNull, completetype});

                if (hasAccount) {
                    return;
                }

                //先取当前成本中心的参数设置
                DynamicObjectCollection result = QueryServiceHelper.query(costParamEntity, "id, matcollectway",
                        new QFilter[]{accountorgQF, costcenterQF});
                // The cost-center rows are read first; the org-level rows are read only if these
                // give no way.
                String showCompletetype = showCompletetype(result);

                // Empty means no matching rows or rows with an empty way. The error is still
                // added, with empty brackets in the message.
                if ("".equals(showCompletetype)) {
                    //取不到时再取成本中心为空的参数设置
                    DynamicObjectCollection orgWideResult = QueryServiceHelper.query(costParamEntity, "id, matcollectway",
                            new QFilter[]{accountorgQF, costcenterQFNull});
                    showCompletetype = showCompletetype(orgWideResult);
                }

                //导入失败。成本参数设置的材料归集新增方式为【%s】。
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("导入失败。成本参数设置的材料归集新增方式为【%s】。", "MatUseCollectSaveOp_9", "macc-sca-form", new Object[0]), showCompletetype));
            }

            // Returns the SysParamEnum name of the first row with a non-empty matcollectway. For
            // example, rows with values "" and X give the name of X. A null result, an empty
            // result or all-empty rows give "".
            private String showCompletetype(DynamicObjectCollection result) {
                String realCompletetype = "";
                if (result == null || result.isEmpty()) {
                    return "";
                }
                for (DynamicObject costparam : result) {
                    realCompletetype = costparam.getString("matcollectway");
                    if (!"".equals(realCompletetype)) {
                        SysParamEnum enumByValue = SysParamEnum.getEnumByValue(realCompletetype);
                        return enumByValue.getName();
                    }
                }
                return "";
            }
        });
    }

    /**
     * 物料启用辅助属性时辅助属性必录校验
     *
     * @param entries
     */
    private List<String> validateMatRelationMustInput(DynamicObjectCollection entries) {
        // For each entry the material and auxiliary property are taken either from a loaded object
        // or from a bare id. An error naming the row and material number is added when the
        // material enables auxiliary properties and no property is set.
        List<String> results = new ArrayList<>();
        int row = 0;
        for (DynamicObject entry : entries) {
            row++;
            DynamicObject material = null;
            // When material is only an id, the material is fetched through CostObjectHelper.
            if (entry.get("material") instanceof DynamicObject) {
                material = entry.getDynamicObject("material");
            } else {
                material = CostObjectHelper.getMaterialById(entry.getLong("material"));
            }
            Long auxpty = 0L;
            // The auxiliary property id is read through auxpty.id when the field holds an object,
            // and directly otherwise.
            if (entry.get("auxpty") instanceof DynamicObject) {
                auxpty = entry.getLong("auxpty.id");
            } else {
                auxpty = entry.getLong("auxpty");
            }
            entry.getString("lotcoderule");
            // Rows whose material cannot be resolved are skipped without an error.
            if (material == null) {
                continue;
            }
            boolean enableAuxprop = BomRouterHelper.isEnableAuxprop(material);
            if (enableAuxprop && CadEmptyUtils.isEmpty(auxpty)) {
                String errMsg = String.format(ResManager.loadKDString("明细信息第%1$s行物料：%2$s已启用辅助属性，请填写辅助属性。", "MatUseCollectSaveOp_4", "macc-sca-form", new Object[0]),
                        row, material.getString("number"));
                results.add(errMsg);
            }
        }
        return results;
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // For biztype PRODUCTMATFALLBACK only positive quantities are negated: 5 becomes -5, while
        // -3 and 0 stay as they are. Running it twice leaves the values negative.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String biztype = dataEntity.getString("biztype");
            if("PRODUCTMATFALLBACK".equals(biztype)){
                //该业务类型下物料分录数量统一转为负数
                DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entries) {
                    BigDecimal qty = entry.getBigDecimal("qty");
                    if(qty.compareTo(BigDecimal.ZERO)>0){
                        qty =qty.multiply(new BigDecimal(-1));
                    }
                    entry.set("qty",qty);
                }
            }
        }
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // For every entry the key comes from CalcKeyHelper.getCalcKey with true. keycolid and
        // keycolid_id both receive the key's id.
        super.endOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entryEntitys = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryEntity : entryEntitys) {
                Keycol calcKey = CalcKeyHelper.getCalcKey(entryEntity, true);
                entryEntity.set("keycol", calcKey.getKeycol());
                entryEntity.set("keycolid", calcKey.getId());
                entryEntity.set("keycolid_id", calcKey.getId());
            }
        }

        // The bills are already saved at this point, so the keys need this separate update to be
        // stored.
        SaveServiceHelper.update(dataEntities);
    }
}
