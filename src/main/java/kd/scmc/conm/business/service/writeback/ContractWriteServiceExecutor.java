/*
 * Adds amounts onto contract entries for one contract kind, which a subclass fixes. For each call,
 * execute reads all the addressed entries in one query and sums the amounts in memory. It records
 * a flow per applied row, then writes every changed total in one batch. The flow service is closed
 * last, so the flows are only persisted after the batch either succeeded or was marked failed.
 */
package kd.scmc.conm.business.service.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 合同分录金额回写
 *
 * Each row {conbillid, conbillentryid, amount} adds its amount to one amount field of that
 * contract entry. The totals are written with one parametrised update of the entry table, and one
 * flow is recorded per applied row. Rows whose entry is not found are skipped; a failed write marks
 * the flows failed and throws.
 */
abstract class ContractWriteServiceExecutor {
    /**
     * Used both as the queried entity and as the bill sign on every flow.
     */
    private final String contractEntity;
    private final String table;
    /**
     * Used both as the property name under billentry and, prefixed with "f", as the column name in
     * the update.
     */
    private final String field;
    /**
     * Stamped on every flow as its scene.
     */
    private final String scene;

    ContractWriteServiceExecutor(String contractEntity, String table, String field, String scene) {
        this.contractEntity = contractEntity;
        this.table = table;
        this.field = field;
        this.scene = scene;
    }

    /**
     * @return 写入数据库失败时的提示
     */
    protected abstract String getWriteFailMessage();

    /**
     * Each map must hold conbillentryid as a Long and amount as a BigDecimal, because both are
     * cast without checks.
     */
    public void execute(List<Map<String, Object>> list) {
        String entryField = "billentry." + field;
        // Closing the service saves the recorded flows. A normal finish persists them, while the
        // catch below calls fail() first so the close discards them.
        try (WriteBackFlowService writeBackFlowService = WriteBackFlowService.createInstance()) {
            // Duplicate entry ids collapse, so the query runs once per distinct entry.
            Set<Long> entryIds = new HashSet<>();
            for (Map<String, Object> info : list) {
                entryIds.add((Long) info.get("conbillentryid"));
            }
            Map<Long, DynamicObject> entryMap = new HashMap<>();
            for (DynamicObject entry : QueryServiceHelper.query(contractEntity, "id,billno,billentry.id,billentry.entrysettleorg," + entryField,
                    new QFilter[]{new QFilter("billentry.id", QCP.in, entryIds)})) {
                entryMap.put(entry.getLong("billentry.id"), entry);
            }
            Map<Long, DynamicObject> changed = new HashMap<>();
            for (Map<String, Object> info : list) {
                // An entry id the query did not return is skipped with no flow. Other rows in the
                // same call still apply.
                DynamicObject entry = entryMap.get((Long) info.get("conbillentryid"));
                if (entry == null) {
                    continue;
                }
                BigDecimal amount = (BigDecimal) info.get("amount");
                // Amounts add onto the in-memory value, so two rows for one entry both count.
                // Starting from 0, rows of 30 and 5 give 35, which is written once.
                entry.set(entryField, entry.getBigDecimal(entryField).add(amount));
                changed.put(entry.getLong("billentry.id"), entry);
                // Every applied row gets its own flow carrying that row's amount, not the entry's
                // new total.
                writeBackFlowService.setBillSign(contractEntity).setBillid(entry.getLong("id"))
                        .setBillNumber(entry.getString("billno")).setEntrySign("billentry")
                        .setBillEntryId(entry.getLong("billentry.id")).setField(field).setFlow(amount)
                        .setSettleOrgId(entry.getLong("billentry.entrysettleorg")).build(scene);
            }
            // When no entry matched there is nothing to write, and no flows were built, so the
            // close saves nothing.
            if (changed.isEmpty()) {
                return;
            }
            List<Object[]> paramList = new ArrayList<>(changed.size());
            for (DynamicObject entry : changed.values()) {
                // The parameter order follows the placeholders: the new total first, then the
                // entry id.
                paramList.add(new Object[]{entry.getBigDecimal(entryField), entry.getLong("billentry.id")});
            }
            try {
                DB.executeBatch(DBRoute.of("scm"), "update " + table + " set f" + field + " = ? where fentryid = ?", paramList);
            } catch (Exception e) {
                // Marking the failure before throwing keeps the flows of this call from being
                // saved. The caught exception is replaced by the subclass's message.
                writeBackFlowService.fail();
                throw new KDBizException(getWriteFailMessage());
            }
        }
    }
}
