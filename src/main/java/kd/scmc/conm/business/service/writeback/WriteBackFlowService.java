/*
 * Gives write-back code one place to gather flow records. Chained setters fill a pending object,
 * build files it under a scene, and closing the service (usually through try-with-resources) saves
 * the whole batch in one call. Every setter returns the service itself, so a single chain can
 * describe one flow and end with build.
 */
package kd.scmc.conm.business.service.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 反写流水
 *
 * Each build(scene) records one flow from the values set since the previous build. On close the
 * recorded flows are saved as new conm_writebackflow objects, unless fail() was called.
 */
public class WriteBackFlowService implements AutoCloseable {
    private static final String FLOW_ENTITY = "conm_writebackflow";
    private final List<DynamicObject> flows = new ArrayList<>();
    /**
     * This is the pending flow. Values set after the last build and never built are dropped when
     * the service closes.
     */
    private DynamicObject flow = BusinessDataServiceHelper.newDynamicObject(FLOW_ENTITY);
    private boolean failed;

    public static WriteBackFlowService createInstance() {
        return new WriteBackFlowService();
    }

    public WriteBackFlowService setBillSign(String billSign) {
        flow.set("billsign", billSign);
        return this;
    }

    public WriteBackFlowService setBillid(Long billId) {
        flow.set("billid", billId);
        return this;
    }

    public WriteBackFlowService setBillNumber(String billNumber) {
        flow.set("billnumber", billNumber);
        return this;
    }

    public WriteBackFlowService setEntrySign(String entrySign) {
        flow.set("entrysign", entrySign);
        return this;
    }

    public WriteBackFlowService setBillEntryId(Long billEntryId) {
        flow.set("billentryid", billEntryId);
        return this;
    }

    public WriteBackFlowService setField(String field) {
        flow.set("field", field);
        return this;
    }

    public WriteBackFlowService setFlow(BigDecimal value) {
        flow.set("flow", value);
        return this;
    }

    public WriteBackFlowService setSettleOrgId(Long settleOrgId) {
        flow.set("settleorgid", settleOrgId);
        return this;
    }

    /**
     * The stored object is replaced right after it is filed. Without this, the next chain would
     * overwrite a flow already in the list.
     */
    public void build(String scene) {
        flow.set("scene", scene);
        flows.add(flow);
        flow = BusinessDataServiceHelper.newDynamicObject(FLOW_ENTITY);
    }

    /**
     * 回写失败，流水不保存
     */
    public void fail() {
        // Only sets a flag. Flows built afterwards are also never saved.
        failed = true;
    }

    @Override
    public void close() {
        // An empty batch skips the save call altogether.
        if (!failed && !flows.isEmpty()) {
            SaveServiceHelper.save(flows.toArray(new DynamicObject[0]));
        }
    }
}
