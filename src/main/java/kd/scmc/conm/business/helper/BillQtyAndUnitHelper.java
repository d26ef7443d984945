/*
 * Turns a quantity in one measure unit into another unit for a given material. It looks up a
 * stored unit conversion rate, or uses 1:1 when both units are the same, and rounds the result by
 * the target unit's own precision settings.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据数量与单位换算
 */
public class BillQtyAndUnitHelper {

    /**
     * Converts a quantity from one unit to another through the measure unit conversions
     * (bd_measureunitconv: to = from * numerator / denominator, a row the other way is used
     * inverted, the material's own row wins over one for any material). With no conversion the
     * quantity comes back unchanged; else it is rounded to the target unit's precision by its
     * precision account (1 half up, 2 down, 3 up).
     *
     * @param material 物料
     * @param srcUnit  源单位
     * @param qty      源单位数量
     * @param desUnit  目标单位
     * @return 目标单位数量
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
        // A null unit becomes id 0. When both units are null the ids match, and the null target
        // below then hands back the quantity untouched.
        long srcUnitId = srcUnit == null ? 0L : (Long) srcUnit.getPkValue();
        long desUnitId = desUnit == null ? 0L : (Long) desUnit.getPkValue();
        // Equal unit ids skip the query. The quantity is still rounded to the target unit's
        // precision, so 2.345 in a unit with precision 2 and account '1' becomes 2.35.
        BigDecimal[] rate = srcUnitId == desUnitId ? new BigDecimal[]{BigDecimal.ONE, BigDecimal.ONE}
                : getConvRate(material == null ? 0L : (Long) material.getPkValue(), srcUnitId, desUnitId);
        // There is no rounding on this path: a missing conversion or a null target returns the
        // caller's quantity exactly as given.
        if (rate == null || desUnit == null) {
            return qty;
        }
        // DECIMAL128 keeps non-terminating quotients from throwing. For example, 20 in unit 1
        // against a stored row of unit 2 = 12 of unit 1 gives the inverted rate {1, 12}. That is
        // 1.6666…, and precision 2 with account '2' (DOWN) makes it 1.66.
        BigDecimal desQty = qty.multiply(rate[0]).divide(rate[1], MathContext.DECIMAL128);
        // A missing precision account becomes the text "null" and so falls through to HALF_UP.
        String precisionAccount = String.valueOf(desUnit.get("precisionaccount"));
        RoundingMode mode = "2".equals(precisionAccount) ? RoundingMode.DOWN
                : "3".equals(precisionAccount) ? RoundingMode.UP : RoundingMode.HALF_UP;
        return desQty.setScale(desUnit.getInt("precision"), mode);
    }

    /** {numerator, denominator} from the source unit to the target unit, null without a conversion. */
    private static BigDecimal[] getConvRate(long materialId, long srcUnitId, long desUnitId) {
        BigDecimal[] rate = null;
        boolean materialOwn = false;
        // Material-specific rows and rows for any material (material 0) are fetched in one query,
        // and the loop does not rely on their order.
        for (DynamicObject conv : QueryServiceHelper.query("bd_measureunitconv", "material,measureunit,desmuid,numerator,denominator",
                new QFilter[]{new QFilter("material", QCP.in, Arrays.asList(materialId, 0L))})) {
            // With material id 0, every row counts as generic, so the first matching row wins.
            boolean own = materialId != 0L && conv.getLong("material") == materialId;
            // After a match, later rows are skipped unless the held rate is generic and this row
            // is the material's own. So an own row replaces a generic one whichever comes first.
            // With a generic box = 10 and an own box = 12, 10 pieces become 10/12 = 0.833…,
            // rounded up to 0.84.
            if (rate != null && (materialOwn || !own)) {
                continue;
            }
            if (conv.getLong("measureunit") == srcUnitId && conv.getLong("desmuid") == desUnitId) {
                rate = new BigDecimal[]{conv.getBigDecimal("numerator"), conv.getBigDecimal("denominator")};
            } else if (conv.getLong("measureunit") == desUnitId && conv.getLong("desmuid") == srcUnitId) {
                // A row stored in the opposite direction is used with numerator and denominator
                // swapped.
                rate = new BigDecimal[]{conv.getBigDecimal("denominator"), conv.getBigDecimal("numerator")};
            } else {
                continue;
            }
            // This is reached only on a match, so rows that match neither direction never change
            // which kind of rate is held.
            materialOwn = own;
        }
        return rate;
    }
}
