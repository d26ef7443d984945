// Stand-in for the payables application's tolerance service (not that application's code): the
// tolerance rows of ap_tolerance in the entity store, matched by target entity, supplier and
// currency (0 on a row matches any).
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ToleranceMatchServiceImpl {

    /**
     * For each param (pk, bd_supplier, bd_currency, controlvalue, contrastvalue, precision): its pk
     * goes to "failtomatch" when no tolerance row matches, and to "overpks" when controlvalue
     * passes contrastvalue * (100 + ratio) / 100, rounded to precision.
     */
    public Map<String, Object> getAllResult(String srcEntity, String targetEntity, String srcField, String targetField,
                                            List<Map<String, Object>> params) {
        DynamicObjectCollection tolerances = QueryServiceHelper.query("ap_tolerance", "supplier,currency,ratio",
                new QFilter[]{new QFilter("targetentity", QCP.equals, targetEntity)});
        List<Object> overpks = new ArrayList<>();
        List<Object> failtomatch = new ArrayList<>();
        for (Map<String, Object> param : params) {
            DynamicObject tolerance = tolerances.stream()
                    .filter(row -> matches(row.get("supplier"), param.get("bd_supplier")) && matches(row.get("currency"), param.get("bd_currency")))
                    .findFirst().orElse(null);
            if (tolerance == null) {
                failtomatch.add(param.get("pk"));
                continue;
            }
            BigDecimal limit = EntityStore.toBigDecimal(param.get("contrastvalue"))
                    .multiply(BigDecimal.valueOf(100).add(tolerance.getBigDecimal("ratio")))
                    .divide(BigDecimal.valueOf(100), (Integer) param.get("precision"), RoundingMode.HALF_UP);
            if (EntityStore.toBigDecimal(param.get("controlvalue")).compareTo(limit) > 0) {
                overpks.add(param.get("pk"));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("overpks", overpks);
        result.put("failtomatch", failtomatch);
        return result;
    }

    private static boolean matches(Object toleranceValue, Object paramValue) {
        return EntityStore.same(toleranceValue, 0L) || EntityStore.same(toleranceValue, paramValue);
    }
}
