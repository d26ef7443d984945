package kd.scmc.conm.mservice.api;

/**
 * 销售合同微服务接口
 */
public interface SalConmService {
}
