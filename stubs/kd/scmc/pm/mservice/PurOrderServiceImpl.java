// Stand-in for the purchase order application's service (not that application's code): the
// over-payment data of purchase orders, read from pm_purorderbill in the entity store.
package kd.scmc.pm.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PurOrderServiceImpl {

    /**
     * Per order id (an empty entry id set means all entries): billid, billno, isallowoverpay,
     * settlecurrency, receivesupplier, invoicesupplier, createtime and the entryinfo rows
     * (entryid, settleorg, amountandtax, conbillid).
     */
    public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> orderIdAndEntryIds) {
        Map<Long, Map<String, Object>> orders = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("pm_purorderbill",
                "id,billno,isallowoverpay,settlecurrency,receivesupplier,invoicesupplier,createtime,"
                        + "billentry.id as entryid,billentry.entrysettleorg as settleorg,billentry.amountandtax as amountandtax,billentry.conbillid as conbillid",
                new QFilter[]{new QFilter("id", QCP.in, orderIdAndEntryIds.keySet())})) {
            Set<Long> entryIds = orderIdAndEntryIds.get(row.getLong("id"));
            Map<String, Object> order = orders.computeIfAbsent(row.getLong("id"), id -> {
                Map<String, Object> head = new HashMap<>();
                head.put("billid", id);
                for (String field : new String[]{"billno", "isallowoverpay", "settlecurrency", "receivesupplier", "invoicesupplier", "createtime"}) {
                    head.put(field, row.get(field));
                }
                head.put("entryinfo", new ArrayList<Map<String, Object>>());
                return head;
            });
            if (row.get("entryid") != null && (entryIds.isEmpty() || entryIds.contains(row.getLong("entryid")))) {
                Map<String, Object> entry = new HashMap<>();
                for (String field : new String[]{"entryid", "settleorg", "amountandtax", "conbillid"}) {
                    entry.put(field, row.get(field));
                }
                ((List<Map<String, Object>>) order.get("entryinfo")).add(entry);
            }
        }
        return new ArrayList<>(orders.values());
    }
}
