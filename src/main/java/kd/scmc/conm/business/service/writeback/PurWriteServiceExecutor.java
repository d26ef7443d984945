/*
 * Binds the contract amount write-back to purchase contracts: their entry table, payableamount
 * field, wbPurContAmount flow scene and purchase failure message.
 */
package kd.scmc.conm.business.service.writeback;

import kd.bos.dataentity.resource.ResManager;

/**
 * ap金额更新采购合同分录应付金额
 */
public class PurWriteServiceExecutor extends ContractWriteServiceExecutor {

    public PurWriteServiceExecutor() {
        super("conm_purcontract", "t_conm_purcontractentry_r", "payableamount", "wbPurContAmount");
    }

    @Override
    protected String getWriteFailMessage() {
        return ResManager.loadKDString("反写采购合同时，写入数据库失败。", "PurConmServiceImpl_3", "scmc-conm-mservice");
    }
}
