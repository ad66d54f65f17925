package kd.macc.sca.algox.utils;

/**
 * Currencies of the cost accounts.
 */
public class CurrencyHelper {

    /**
     * The currency of the cost account's accounting policy.
     */
    public static Long getCurrencyByCostAccountId(Long costAccountId) {
        return kd.macc.cad.common.helper.CurrencyHelper.getCurrency(costAccountId);
    }
}
