package kd.scmc.conm.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 采购合同微服务接口
 */
public interface PurConmService {

    /**
     * 采购合同、采购订单提供给资金的超付验证接口
     *
     * @param params 付款单
     * @return 有错误的付款单及错误原因
     */
    Map<Long, String> payBillOverPayValService(List<Map<String, Object>> params);
}
