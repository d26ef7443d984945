/*
 * Binds the contract amount write-back to sales contracts: their entry table, aramount field,
 * wbSalContAmount flow scene and sales failure message.
 */
package kd.scmc.conm.business.service.writeback;

import kd.bos.dataentity.resource.ResManager;

/**
 * ar金额更新销售合同分录应收金额
 */
public class SalWriteServiceExecutor extends ContractWriteServiceExecutor {

    public SalWriteServiceExecutor() {
        super("conm_salcontract", "t_conm_salcontractentry_r", "aramount", "wbSalContAmount");
    }

    @Override
    protected String getWriteFailMessage() {
        return ResManager.loadKDString("反写销售合同时，写入数据库失败。", "SalConmServiceImpl_3", "scmc-conm-mservice");
    }
}
