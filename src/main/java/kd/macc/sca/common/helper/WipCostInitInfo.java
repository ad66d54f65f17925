/*
 * The private constructor copies the Builder's ids, quantities, amounts and strings into one row,
 * so a row can only be made through the Builder. After build, the ids, quantities and strings stay
 * fixed. Only the four year amounts and the cost-object-level flag can change, through their
 * setters. A clone starts with the same values, and its amounts or flag can then be overwritten
 * without touching the original row.
 */
package kd.macc.sca.common.helper;

import java.math.BigDecimal;

/**
 * One row of a WIP opening balance (aca_wipcostinit) as AcaInitHelper reads it: the header,
 * element and sub-entry values of one sub-entry, or, flagged as cost-object level, the totals of a
 * cost object. Built with {@link Builder}; clone copies every value.
 */
public class WipCostInitInfo implements Cloneable {

    // 核算组织
    private long orgId;
    // 成本核算对象
    private long costObjId;
    // 成本账簿
    private long costAccountId;
    // 成本中心
    private long costCenterId;
    // 币别
    private long currencyId;
    // 领用物料
    private long subMaterialId;
    // 领用物料版本
    private long subMatVersionId;
    // 领用物料辅助属性
    private long subMatAuxPtyId;
    // 关键字段
    private long calcKeycolId;
    // 成本要素
    private long elementId;
    // 成本子要素
    private long subElementId;
    // 本年累计完工数量
    private BigDecimal yearFinishQty;
    // 本年累计完工金额
    private BigDecimal yearFinishAmt;
    // 本年累计投入数量
    private BigDecimal yearInputQty;
    // 本年累计投入金额
    private BigDecimal yearInputAmt;
    // 期初数量
    private BigDecimal initQty;
    // 期初金额
    private BigDecimal initAmount;
    // 子数量
    private BigDecimal subQty;
    // 子金额
    private BigDecimal subAmount;
    // 材料本年累计投入数量
    private BigDecimal matYearInputQty;
    // 材料本年累计投入金额
    private BigDecimal matYearInputAmt;
    // 材料本年累计完工数量
    private BigDecimal matYearFinishQty;
    // 材料本年累计完工金额
    private BigDecimal matYearFinishAmt;
    // 委外类型
    private String outsourcetype;
    // 子项明细
    private String subitemjson;
    // 成本对象级汇总
    private boolean costObjLevel;

    /**
     * Takes every value the Builder holds except costObjLevel, which the Builder does not have, so
     * each built row starts with costObjLevel false.
     */
    private WipCostInitInfo(Builder builder) {
        this.orgId = builder.orgId;
        this.costObjId = builder.costObjId;
        this.costAccountId = builder.costAccountId;
        this.costCenterId = builder.costCenterId;
        this.currencyId = builder.currencyId;
        this.subMaterialId = builder.subMaterialId;
        this.subMatVersionId = builder.subMatVersionId;
        this.subMatAuxPtyId = builder.subMatAuxPtyId;
        this.calcKeycolId = builder.calcKeycolId;
        this.elementId = builder.elementId;
        this.subElementId = builder.subElementId;
        // The BigDecimal and String references are copied as they are, so a value the Builder
        // never received stays null here.
        this.yearFinishQty = builder.yearFinishQty;
        this.yearFinishAmt = builder.yearFinishAmt;
        this.yearInputQty = builder.yearInputQty;
        this.yearInputAmt = builder.yearInputAmt;
        this.initQty = builder.initQty;
        this.initAmount = builder.initAmount;
        this.subQty = builder.subQty;
        this.subAmount = builder.subAmount;
        this.matYearInputQty = builder.matYearInputQty;
        this.matYearInputAmt = builder.matYearInputAmt;
        this.matYearFinishQty = builder.matYearFinishQty;
        this.matYearFinishAmt = builder.matYearFinishAmt;
        this.outsourcetype = builder.outsourcetype;
        this.subitemjson = builder.subitemjson;
    }

    /**
     * The ids are primitive longs, so an id that was never given to the Builder reads 0 here, not
     * null.
     */
    public long getOrgId() {
        return orgId;
    }

    public long getCostObjId() {
        return costObjId;
    }

    public long getCostAccountId() {
        return costAccountId;
    }

    public long getCostCenterId() {
        return costCenterId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public long getSubMaterialId() {
        return subMaterialId;
    }

    public long getSubMatVersionId() {
        return subMatVersionId;
    }

    public long getSubMatAuxPtyId() {
        return subMatAuxPtyId;
    }

    public long getCalcKeycolId() {
        return calcKeycolId;
    }

    public long getElementId() {
        return elementId;
    }

    public long getSubElementId() {
        return subElementId;
    }

    /**
     * Quantities and amounts can be null when the Builder never received them, so code that adds
     * them up has to allow for null.
     */
    public BigDecimal getYearFinishQty() {
        return yearFinishQty;
    }

    public BigDecimal getYearFinishAmt() {
        return yearFinishAmt;
    }

    public BigDecimal getYearInputQty() {
        return yearInputQty;
    }

    public BigDecimal getYearInputAmt() {
        return yearInputAmt;
    }

    public BigDecimal getInitQty() {
        return initQty;
    }

    public BigDecimal getInitAmount() {
        return initAmount;
    }

    public BigDecimal getSubQty() {
        return subQty;
    }

    public BigDecimal getSubAmount() {
        return subAmount;
    }

    public BigDecimal getMatYearInputQty() {
        return matYearInputQty;
    }

    public BigDecimal getMatYearInputAmt() {
        return matYearInputAmt;
    }

    public BigDecimal getMatYearFinishQty() {
        return matYearFinishQty;
    }

    public BigDecimal getMatYearFinishAmt() {
        return matYearFinishAmt;
    }

    /**
     * Both strings are null unless the Builder was given them; subitemjson is returned as the
     * stored text and is not parsed here.
     */
    public String getOutsourcetype() {
        return outsourcetype;
    }

    public String getSubitemjson() {
        return subitemjson;
    }

    /**
     * Only these four amount setters exist, covering the material and total year input and finish
     * amounts; every quantity and id is fixed once the row is built.
     */
    public void setMatYearInputAmt(BigDecimal matYearInputAmt) {
        this.matYearInputAmt = matYearInputAmt;
    }

    public void setMatYearFinishAmt(BigDecimal matYearFinishAmt) {
        this.matYearFinishAmt = matYearFinishAmt;
    }

    public void setYearInputAmt(BigDecimal yearInputAmt) {
        this.yearInputAmt = yearInputAmt;
    }

    public void setYearFinishAmt(BigDecimal yearFinishAmt) {
        this.yearFinishAmt = yearFinishAmt;
    }

    /**
     * False for every built row until setCostObjLevel(true) is called, because neither the
     * constructor nor the Builder sets it.
     */
    public boolean isCostObjLevel() {
        return costObjLevel;
    }

    public void setCostObjLevel(boolean costObjLevel) {
        this.costObjLevel = costObjLevel;
    }

    /**
     * Object.clone copies each field, so the clone shares the BigDecimal and String objects; these
     * are immutable, and the setters replace references rather than change the shared objects, so
     * changing the clone's amounts leaves the original's unchanged.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * A fluent builder: each setter stores its argument and returns this same builder, so calls
     * chain. Any value that is not set keeps its Java default, 0 for the long ids and null for the
     * rest.
     */
    public static class Builder {

        private long orgId;
        private long costObjId;
        private long costAccountId;
        private long costCenterId;
        private long currencyId;
        private long subMaterialId;
        private long subMatVersionId;
        private long subMatAuxPtyId;
        private long calcKeycolId;
        private long elementId;
        private long subElementId;
        private BigDecimal yearFinishQty;
        private BigDecimal yearFinishAmt;
        private BigDecimal yearInputQty;
        private BigDecimal yearInputAmt;
        private BigDecimal initQty;
        private BigDecimal initAmount;
        private BigDecimal subQty;
        private BigDecimal subAmount;
        private BigDecimal matYearInputQty;
        private BigDecimal matYearInputAmt;
        private BigDecimal matYearFinishQty;
        private BigDecimal matYearFinishAmt;
        private String outsourcetype;
        private String subitemjson;

        /**
         * Calling the same setter twice keeps only the last value, for example orgId(1).orgId(2)
         * builds a row with orgId 2.
         */
        public Builder orgId(long orgId) {
            this.orgId = orgId;
            return this;
        }

        public Builder costObjId(long costObjId) {
            this.costObjId = costObjId;
            return this;
        }

        public Builder costAccountId(long costAccountId) {
            this.costAccountId = costAccountId;
            return this;
        }

        public Builder costCenterId(long costCenterId) {
            this.costCenterId = costCenterId;
            return this;
        }

        public Builder currencyId(long currencyId) {
            this.currencyId = currencyId;
            return this;
        }

        public Builder subMaterialId(long subMaterialId) {
            this.subMaterialId = subMaterialId;
            return this;
        }

        public Builder subMatVersionId(long subMatVersionId) {
            this.subMatVersionId = subMatVersionId;
            return this;
        }

        public Builder subMatAuxPtyId(long subMatAuxPtyId) {
            this.subMatAuxPtyId = subMatAuxPtyId;
            return this;
        }

        public Builder calcKeycolId(long calcKeycolId) {
            this.calcKeycolId = calcKeycolId;
            return this;
        }

        public Builder elementId(long elementId) {
            this.elementId = elementId;
            return this;
        }

        public Builder subElementId(long subElementId) {
            this.subElementId = subElementId;
            return this;
        }

        /**
         * The BigDecimal setters accept null without complaint and store it as it is.
         */
        public Builder yearFinishQty(BigDecimal yearFinishQty) {
            this.yearFinishQty = yearFinishQty;
            return this;
        }

        public Builder yearFinishAmt(BigDecimal yearFinishAmt) {
            this.yearFinishAmt = yearFinishAmt;
            return this;
        }

        public Builder yearInputQty(BigDecimal yearInputQty) {
            this.yearInputQty = yearInputQty;
            return this;
        }

        public Builder yearInputAmt(BigDecimal yearInputAmt) {
            this.yearInputAmt = yearInputAmt;
            return this;
        }

        public Builder initQty(BigDecimal initQty) {
            this.initQty = initQty;
            return this;
        }

        public Builder initAmount(BigDecimal initAmount) {
            this.initAmount = initAmount;
            return this;
        }

        public Builder subQty(BigDecimal subQty) {
            this.subQty = subQty;
            return this;
        }

        public Builder subAmount(BigDecimal subAmount) {
            this.subAmount = subAmount;
            return this;
        }

        /**
         * The element amount; no reader of the row needs it, so it is not kept.
         */
        public Builder amount(BigDecimal amount) {
            return this;
        }

        /**
         * The material year values are kept apart from the total year values above, and each needs
         * its own call; setting one does not fill the other.
         */
        public Builder matYearInputQty(BigDecimal matYearInputQty) {
            this.matYearInputQty = matYearInputQty;
            return this;
        }

        public Builder matYearInputAmt(BigDecimal matYearInputAmt) {
            this.matYearInputAmt = matYearInputAmt;
            return this;
        }

        public Builder matYearFinishQty(BigDecimal matYearFinishQty) {
            this.matYearFinishQty = matYearFinishQty;
            return this;
        }

        public Builder matYearFinishAmt(BigDecimal matYearFinishAmt) {
            this.matYearFinishAmt = matYearFinishAmt;
            return this;
        }

        /**
         * Neither string setter trims or checks its value.
         */
        public Builder outsourcetype(String outsourcetype) {
            this.outsourcetype = outsourcetype;
            return this;
        }

        public Builder subitemjson(String subitemjson) {
            this.subitemjson = subitemjson;
            return this;
        }

        /**
         * Each call makes a new row from the values the builder holds at that moment, so one
         * builder can be reused. For example, elementId(1) then build, then elementId(2) then
         * build gives two rows that differ only in elementId, and the first row keeps element 1.
         */
        public WipCostInitInfo build() {
            return new WipCostInitInfo(this);
        }
    }
}
