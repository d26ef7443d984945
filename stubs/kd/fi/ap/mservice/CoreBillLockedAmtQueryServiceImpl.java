// Stand-in for the payables application's locked amount service (not that application's code):
// the AP locked amounts of core bills, summed from ap_finapbill in the entity store.
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CoreBillLockedAmtQueryServiceImpl {

    /**
     * @param coreBills core bill entity -> core bill ids
     * @return locked amount by "corebillid_orgid_supplierid"
     */
    public Map<String, BigDecimal> queryFinApLockedAmt(Map<String, List<Long>> coreBills) {
        Map<String, BigDecimal> result = new HashMap<>();
        for (Map.Entry<String, List<Long>> coreBill : coreBills.entrySet()) {
            QFilter[] filters = {new QFilter("entry.corebilltype", QCP.equals, coreBill.getKey()),
                    new QFilter("entry.corebillid", QCP.in, coreBill.getValue())};
            try (DataSet locked = QueryServiceHelper.queryDataSet(getClass().getName(), "ap_finapbill",
                    "entry.corebillid as corebillid,org,supplier,entry.lockedamt as lockedamt", filters, null)) {
                for (Row row : locked.groupBy(new String[]{"corebillid", "org", "supplier"}).sum("lockedamt").finish()) {
                    result.put(row.getLong("corebillid") + "_" + row.getLong("org") + "_" + row.getLong("supplier"), row.getBigDecimal("lockedamt"));
                }
            }
        }
        return result;
    }
}
