/*
 * Turns an entity name and an operation key into a concrete Executor for one automatic scheme
 * step. The constructor stores both values, and getExecutor selects a branch by entity name alone.
 * Each branch builds a new executor and passes it the operation key. Branches whose executor
 * serves more than one entity also pass the entity name, so that executor can tell the entities
 * apart. For an entity name with no branch, getExecutor returns null, so callers must check the
 * result before calling execute.
 */
package kd.macc.sca.business.invocation;

import kd.macc.sca.business.invocation.executor.ActCostCalcExecutor;
import kd.macc.sca.business.invocation.executor.AutoCalcMaterialExecutor;
import kd.macc.sca.business.invocation.executor.AutoImportMaterialExecutor;
import kd.macc.sca.business.invocation.executor.AutoPricingExecutor;
import kd.macc.sca.business.invocation.executor.AutofinishCalclogExecutor;
import kd.macc.sca.business.invocation.executor.CalcreportExecutor;
import kd.macc.sca.business.invocation.executor.ColreportExecutor;
import kd.macc.sca.business.invocation.executor.CostBomOperExecutor;
import kd.macc.sca.business.invocation.executor.CostBomSettingOperExecutor;
import kd.macc.sca.business.invocation.executor.CostObjectOperExecutor;
import kd.macc.sca.business.invocation.executor.CostRouterOperExecutor;
import kd.macc.sca.business.invocation.executor.CostRouterSettingOperExecutor;
import kd.macc.sca.business.invocation.executor.FactnedOutputOperExecutor;
import kd.macc.sca.business.invocation.executor.MatAllocOperExecutor;
import kd.macc.sca.business.invocation.executor.MatUseCollectOperExecutor;
import kd.macc.sca.business.invocation.executor.MfgFeeAllocExecutor;
import kd.macc.sca.business.invocation.executor.MfgFeeCcoOperExecutor;
import kd.macc.sca.business.invocation.executor.MfgFeeCollectOperExecutor;
import kd.macc.sca.business.invocation.executor.PlanCostCalcExecutor;
import kd.macc.sca.business.invocation.executor.PlannedOutputOperExecutor;
import kd.macc.sca.business.invocation.executor.PurchPriceOperExecutor;
import kd.macc.sca.business.invocation.executor.RealTimeCalcExecutor;
import kd.macc.sca.business.invocation.executor.ResourceUseOperExecutor;
import kd.macc.sca.business.invocation.executor.StdCostCalcExecutor;
import kd.macc.sca.business.invocation.executor.StdCostUpdateExecutor;
import kd.macc.sca.business.invocation.executor.WorkFeeOperExecutor;

public class InvocationDispatcher {

    /**
     * Selects the switch branch in getExecutor. Some executors also receive it, so one class can
     * serve several entities. If it is null, switching on it throws NullPointerException.
     */
    private String entityName;

    /**
     * Forwarded unchanged to every executor, which decides whether it acts on the key. For
     * example, ActCostCalcExecutor returns false from execute unless the key is "ACTCOSTCALC".
     * Here it only affects the cad_autocalcmatrangelog branch.
     */
    private String oper;


    public InvocationDispatcher(String entityName, String oper) {
        this.entityName = entityName;
        this.oper = oper;
    }

    /**
     * Builds a fresh executor on each call, so none are cached or shared between calls. It returns
     * null when no branch matches, and also when cad_autocalcmatrangelog arrives with an operation
     * the branch does not handle.
     */
    public Executor getExecutor(){
        Executor executor = null;
        switch (entityName){
            case "cad_costobject":  //成本对象
                executor = new CostObjectOperExecutor(oper);
                break;
            case "sca_resourceuse":  //资源消耗
                executor = new ResourceUseOperExecutor(oper);
                break;
            case "cad_plannedoutputbill":  //计划产量
                executor = new PlannedOutputOperExecutor(oper);
                break;
            case "cad_factnedoutputbill":  //实际产量入库
                executor = new FactnedOutputOperExecutor(oper);
                break;
            // The sca and aca variants share one executor class, and it receives the entity name
            // to tell which variant it is handling. The same pattern holds for the fee bill and
            // allocation pairs below.
            case "sca_matusecollect":  //领料汇总
            case "aca_matusecollect": //作业领料汇总
                executor = new MatUseCollectOperExecutor(entityName,oper);
                break;
            case "sca_mfgfeebill":  //制造费用
            case "aca_mfgfeebill": //作业制造费用
                executor = new MfgFeeCollectOperExecutor(entityName,oper);
                break;
            case "sca_matalloc":  //材料分摊
            case "aca_matalloc"://作业材料分摊
                executor = new MatAllocOperExecutor(entityName,oper);
                break;
            case "sca_mfgfeealloc":  //制造费用分摊
                executor = new MfgFeeAllocExecutor(oper);
                break;
            case "cad_costbom":  //核算BOM
                executor = new CostBomOperExecutor(oper);
                break;
            case "cad_bomsetting":  //物料BOM设置
                executor = new CostBomSettingOperExecutor(oper);
                break;
            case "cad_router":  //核算路线
                executor = new CostRouterOperExecutor(oper);
                break;
            case "cad_routersetting":  //物料路线设置
                executor = new CostRouterSettingOperExecutor(oper);
                break;
            case "sca_purchpricediff":  //前估后实单位差异表
                executor = new PurchPriceOperExecutor(entityName,oper);
                break;
            case "sca_finishcalwizards":  //封存期末结账
                executor = new AutofinishCalclogExecutor(entityName,oper);
                break;
            // This is a third entity routed to MfgFeeCollectOperExecutor, besides the two fee
            // bills above. Because the executor gets entityName, it can tell all three apart.
            case "cad_mfgfeebill":  //制造费用归集
                executor = new MfgFeeCollectOperExecutor(entityName,oper);
                break;
            case "eca_workhoursfee":  //计件工资归集
                executor = new WorkFeeOperExecutor(entityName,oper);
                break;
            case "cad_mfgfeeallocco":  //制造费用分摊CC
                executor = new MfgFeeCcoOperExecutor(entityName,oper);
                break;
            case "sca_plancostcalclog":  //动态计划成本计算
                executor = new PlanCostCalcExecutor(entityName,oper);
                break;
            // These two keys are the log entity name with a _CALC or _UPDATE suffix, so the caller
            // must append the suffix before dispatching. Neither executor receives the entity
            // name, only the operation key.
            case "sca_salorderstdcalclog_CALC":  //标准成本计算
                executor = new StdCostCalcExecutor(oper);
                break;
            case "sca_salorderstdcalclog_UPDATE":  //标准成本更新
                executor = new StdCostUpdateExecutor(oper);
                break;
            // The three pricing entities fall through to one AutoPricingExecutor, which gets
            // entityName to tell them apart.
            case "cad_purprices":  //采购定价单
            case "cad_resourceout":  //资源外发
            case "cad_outsourceprice":  //委外定价单
                executor = new AutoPricingExecutor(entityName, oper);
                break;
            case "aca_realtimecalclog":  //实时成本计算
                executor = new RealTimeCalcExecutor(entityName, oper);
                break;
            // This entity is split again by operation. The three AUTO_CALCULATION keys, covering
            // all, undo and retry, go to the calculation executor, and AUTO_IMPORT_MATERIAL goes
            // to the import executor. Any other key, including null, matches neither branch
            // because equals is called on the literal, and the executor stays null.
            case "cad_autocalcmatrangelog":  //批量核算和自动导入
                if("AUTO_CALCULATION_ALL".equals(oper) || "AUTO_CALCULATION_UNDO".equals(oper) ||
                "AUTO_CALCULATION_ALL_RETRY".equals(oper)){
                    executor = new AutoCalcMaterialExecutor(entityName, oper);
                }else if("AUTO_IMPORT_MATERIAL".equals(oper)){
                    executor = new AutoImportMaterialExecutor(entityName, oper);
                }
                break;
            case "aca_terminalcalwizards":  //作业末成本计算
                executor = new ActCostCalcExecutor(entityName, oper);
                break;
            case "colreport":  //归集材料耗用情况报表
                executor = new ColreportExecutor(oper);
                break;
            case "calcreport":  //差异材料耗用情况表
                executor = new CalcreportExecutor(oper);
                break;
        }
        // The switch has no default branch, so an unknown entity name reaches here with executor
        // still null.
        return executor;
    }
}
