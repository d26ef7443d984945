/*
 * Provides two services for purchase contracts. doExecute guards each call with an idempotency key
 * and then routes a method name and a list of maps to one of two handlers. The AP write-back
 * handler sorts rows by scene and resolves each row to a contract entry. It adds payable
 * quantities and amount into a cache of entries shared by all scenes, then writes the totals in
 * one batch update. payBillOverPayValService checks a batch of pay bills against the orders and
 * contracts they pay, using POBillInfo and ConmBillInfo holders that are filled from the order
 * service, contract queries and earlier pay bills. It checks total payments first, then
 * prepayments plus AP-locked amounts for bills that passed, and an AP tolerance service decides
 * the cases that exceed the tax-inclusive total.
 */
package kd.scmc.conm.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.DefaultEcServiceIdempotentPropHelper;
import kd.mpscmm.msbd.business.helper.IdempotentHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.DateUtils;
import kd.scmc.conm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.conm.business.service.writeback.PurWriteServiceExecutor;
import kd.scmc.conm.business.service.writeback.WriteBackFlowService;
import kd.scmc.conm.mservice.api.PurConmService;

/**
 *
 * 采购合同的反写接口实现类
 *
 */
public class PurConmServiceImpl extends BaseECService implements PurConmService, IdempotentService {
    /**
     * Tracking logger under the "conm" tag. doExecute and wbPurContAp open their entries with the
     * serialized input, and the payable write-back logs a snapshot of each contract entry before
     * and after it changes.
     */
    private static final TrackLogService trackLog = new TrackLogService(PurConmServiceImpl.class,"conm");
    /**
     * 付款类型：预付款
     */
    private static final String PAYTYPE_PREPAY = "202";
    private static final Log log = LogFactory.getLog(PurConmServiceImpl.class);

    /**
     * Builds the idempotency properties from this class name and the raw parameter through the
     * shared helper. doExecute also runs its own unique-key check, scoped per method.
     */
    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object extra) {
        return DefaultEcServiceIdempotentPropHelper.generate(this.getClass().getName(), param);
    }

    /**
     * Only a CommonParam is dispatched. Any other parameter type returns a response that has no
     * success entry, and the end of the call is still logged. The handlers return nothing, so
     * success true only means the dispatched method finished without throwing.
     */
    @Override
    protected DtxResponse doExecute(Object param, Object extra) {
        String paramMapStr = JSON.toJSONString(param);
        trackLog.startInfo(paramMapStr);
        CommonDtxResponse response = new CommonDtxResponse();
        if (param instanceof CommonParam) {
            CommonParam commonParam = (CommonParam) param;
            String method = (String) commonParam.get("method");
            // The key is a SHA-256 hash, Base64-encoded, of the whole serialized parameter, which
            // includes the method name and every row. Two requests that differ in any field get
            // different keys, while an identical resend gets the same key.
            String uniquekey = CommonUtils.getSHA256Base64Str(paramMapStr);
            // A rejected key returns before any handler runs, so a duplicate request changes no
            // contract data. The success mark further down comes only after the handler returns,
            // so a handler that throws never reaches it.
            if(!IdempotentHelper.idempotentByUniqueKey(this.getClass().getName()+method, uniquekey)){
                response.put("success", Boolean.FALSE);
                response.put("message", IdempotentHelper.getIdempotentMsg(this.getClass().getName(), uniquekey));
                return response;
            }
            // Both handlers expect a list of field maps under "list"; each handler decides for
            // itself what an empty or null list means.
            List<Map<String, Object>> mapList = (List<Map<String, Object>>) commonParam.get("list");
            // A method name that matches no case falls through the default branch and is still
            // marked successful and answered with success true.
            switch (method) {
                case "wbPurContAp":
                    wbPurContAp(mapList);
                    break;
                case "wbPurContAmount":
                    wbPurContAmount(mapList);
                    break;
                default:
                    break;
            }
            IdempotentHelper.idempotentOp_success(this.getClass().getName()+method, uniquekey);
            response.put("success", Boolean.TRUE);
        }
        trackLog.endInfo(JSON.toJSONString(response));
        return response;
    }

    /**
     *(预)付款单反写采购合同付款计划已付款金额和单头已预付金额
     *
     * @param list 入参:
     * [{
     *     "sourcepk": 采购合同主表id
     *     "sourceentrypk": 付款计划分录id
     *     "operate": 若退款，则值为'refund'
     *     "refundamt": 退款金额，operate == 'refund'时使用
     *     "amount": 付款金额
     *     "issuccess": 付款是否成功
     *     "currencypk": 币别
     * }]
     * @return 是否反写成功
     */
    @Deprecated
    public boolean WbPrePaidAmount(List<Map<String, Object>> list) {
        // Loads every contract named by sourcepk in one call, then applies each row to the loaded
        // contract whose primary key equals it. All loaded contracts are saved together only at
        // the end, so an early return or a currency-mismatch exception on any row leaves every
        // contract unsaved.
        log.info("(预)付款单反写采购合同付款计划.已付款金额和单头.已预付金额接口 入参：" + JSON.toJSONString(list));
        //退款金额
        BigDecimal refundamt;
        BigDecimal ZERO = BigDecimal.ZERO;
        if (list != null && list.size() > 0) {
            // Duplicate contract ids collapse in the set, so a contract named by several rows is
            // loaded once, and all its rows change the same in-memory object one after another.
            Set<Object> ids = list.stream().map(a -> a.get("sourcepk")).collect(Collectors.toSet());

            DynamicObject[] loads = BusinessDataServiceHelper.load(ids.toArray(),
                    BusinessDataServiceHelper.newDynamicObject("conm_purcontract").getDynamicObjectType());
            if (loads != null && loads.length != 0) {
                for (Map<String, Object> map : list) {
                    Long mainBillId = (Long) map.get("sourcepk");
                    // Rows whose contract id is missing or zero are ignored and change nothing.
                    if (mainBillId != null && mainBillId.compareTo(0L) != 0) {
                        for (DynamicObject load : loads) {
                            if (mainBillId.equals(load.getPkValue())) {
                                String operate = (String) map.get("operate");
                                // Refund rows reduce prepaid amounts. Every other row counts as a
                                // payment against a single plan entry chosen by sourceentrypk.
                                if ("refund".equals(operate)) {
                                    refundamt = (BigDecimal) map.get("refundamt");
                                    if (refundamt != null && refundamt.compareTo(ZERO) != 0) {
                                        Long currencypk = (Long) map.get("currencypk");
                                        DynamicObject settlecurrency = load.getDynamicObject("settlecurrency");
                                        // A missing settlement currency or row currency in a
                                        // refund makes the whole call return false, so in-memory
                                        // changes from earlier rows are dropped unsaved.
                                        if (settlecurrency == null || currencypk == null
                                                || refundamt.compareTo(BigDecimal.ZERO) == 0) {
                                            log.error("金额换算失败！");
                                            return false;
                                        }
                                        // The row currency must be the contract's settlement
                                        // currency. No conversion is tried, and a mismatch throws
                                        // a business exception that aborts the whole call.
                                        if (Long.compare(((Long) settlecurrency.getPkValue()).longValue(),
                                                currencypk.longValue()) != 0) {
                                            throw new KDBizException(
                                                    ResManager.loadKDString("反写采购合同时，币种不一致。", "PurConmServiceImpl_0", "scmc-conm-mservice"));
                                        }
                                        // The header prepaid total is read once here and reduced
                                        // step by step below as each prepay entry absorbs part of
                                        // the refund.
                                        BigDecimal oldPaidAmount = load.getBigDecimal("paidpreallamount");
                                        oldPaidAmount = oldPaidAmount == null ? ZERO : oldPaidAmount;
                                        // 付款计划分录
                                        DynamicObjectCollection payEntrys = load.getDynamicObjectCollection("payentry");
                                        if (payEntrys != null && payEntrys.size() >= 1) {
                                            // 从后往前用退款金额冲减预付款分录的已付款金额
                                            for (int j = payEntrys.size() - 1; j >= 0; j--) {
                                                DynamicObject payEntry = payEntrys.get(j);
                                                // 是否预付款
                                                boolean isPrePay = payEntry.getBoolean("isprepay");
                                                if (isPrePay) {
                                                    // 付款已付款金额
                                                    BigDecimal oldEntryAmount = (BigDecimal) payEntry.get("paidamount");
                                                    oldEntryAmount = oldEntryAmount == null ? ZERO : oldEntryAmount;
                                                    // 关联付款金额
                                                    BigDecimal oldEntryJoinAmount = (BigDecimal) payEntry.get("joinpayamount");
                                                    oldEntryJoinAmount = oldEntryJoinAmount == null ? ZERO : oldEntryJoinAmount;
                                                    // When the remaining refund fits in this entry, the
                                                    // entry, its joined amount and the header all drop
                                                    // by the remainder and the walk ends. If the refund
                                                    // is larger than all prepay entries together, each
                                                    // one ends at zero and the rest is not applied
                                                    // anywhere.
                                                    if (oldEntryAmount.subtract(refundamt).compareTo(ZERO) >= 0) {
                                                        payEntry.set("paidamount", oldEntryAmount.subtract(refundamt));
                                                        payEntry.set("joinpayamount",
                                                                oldEntryJoinAmount.subtract(refundamt));
                                                        // oldPaidAmount already carries the reductions made
                                                        // on later entries, so the header falls by exactly
                                                        // the full refund once an entry absorbs the
                                                        // remainder.
                                                        load.set("paidpreallamount", oldPaidAmount.subtract(refundamt));
                                                        break;
                                                    } else {
                                                        // 退款金额大于本分录金额
                                                        refundamt = refundamt.subtract(oldEntryAmount);
                                                        payEntry.set("paidamount", ZERO);
                                                        payEntry.set("joinpayamount",
                                                                oldEntryJoinAmount.subtract(oldEntryAmount));
                                                        oldPaidAmount = oldPaidAmount.subtract(oldEntryAmount);
                                                        load.set("paidpreallamount", oldPaidAmount);
                                                    }
                                                }
                                            }
                                            // Ends the search over loaded contracts once the plan
                                            // entries of the matched contract have been processed.
                                            break;
                                        }
                                    }
                                } else {
                                    Long mainBillEntryId = (Long) map.get("sourceentrypk");
                                    //付款金额
                                    BigDecimal paidAmount;
                                    paidAmount = (BigDecimal) map.get("amount");
                                    // A payment row needs a plan entry id and a nonzero amount;
                                    // rows without them are ignored.
                                    if (mainBillEntryId != null && paidAmount != null
                                            && (paidAmount == null || paidAmount.compareTo(ZERO) != 0)) {
                                        boolean isSuccess = (boolean) map.get("issuccess");
                                        // The amount is applied when issuccess is true or when the
                                        // amount is negative. This means negative corrections are
                                        // applied even when the payment is marked as not
                                        // successful.
                                        if (isSuccess || paidAmount.compareTo(ZERO) <= 0) {
                                            Long currencypk = (Long) map.get("currencypk");
                                            DynamicObject settlecurrency = load.getDynamicObject("settlecurrency");
                                            // Unlike the refund branch, a missing currency here
                                            // only logs and skips this row. The other rows are
                                            // still applied and saved.
                                            if (settlecurrency == null || currencypk == null
                                                    || paidAmount.compareTo(BigDecimal.ZERO) == 0) {
                                                log.error("金额换算失败！");
                                            } else {
                                                if (Long.compare(((Long) settlecurrency.getPkValue()).longValue(),
                                                        currencypk.longValue()) != 0) {
                                                    throw new KDBizException(
                                                            ResManager.loadKDString("反写采购合同时，币种不一致。", "PurConmServiceImpl_0", "scmc-conm-mservice"));
                                                }
                                                // 已预付款金额
                                                BigDecimal oldPaidAmount = load.getBigDecimal("paidpreallamount");
                                                oldPaidAmount = oldPaidAmount == null ? ZERO : oldPaidAmount;
                                                DynamicObjectCollection payEntrys = load.getDynamicObjectCollection("payentry");
                                                // 找到该分录，加上付款金额至该分录已付款金额上
                                                if (payEntrys != null && payEntrys.size() >= 1) {
                                                    // Adds the amount to the single plan entry whose id
                                                    // equals sourceentrypk and to the header prepaid
                                                    // total. An entry id that matches no plan entry
                                                    // changes neither.
                                                    for (DynamicObject payEntry : payEntrys) {
                                                        Object pkValue = payEntry.getPkValue();
                                                        if (pkValue != null && mainBillEntryId != null
                                                                && mainBillEntryId.equals(pkValue)) {
                                                            // 已付款金额
                                                            BigDecimal oldEntryAmount = (BigDecimal) payEntry.get("paidamount");
                                                            oldEntryAmount = oldEntryAmount == null ? ZERO : oldEntryAmount;
                                                            payEntry.set("paidamount", oldEntryAmount.add(paidAmount));
                                                            load.set("paidpreallamount", oldPaidAmount.add(paidAmount));
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Saves every loaded contract, including ones no row changed. The log lists the
                // bill numbers of the saved objects.
                Object[] save = SaveServiceHelper.save(loads);
                log.info("(预)付款单反写采购合同成功的有:-->" + JSON.toJSONString(Arrays.stream(save).map(a -> ((DynamicObject) a).getString("billno"))
                        .collect(Collectors.toList())));
                return true;
            } else {
                log.error("(预)付款单反写采购合同接口参数中的采购合同ID(sourcepk)不存在:-->" + JSON.toJSONString(ids));
                return false;
            }
        } else {
            log.error("(预)付款单反写采购合同接口参数为空");
            return false;
        }
    }

    /**
     *付款单反写采购合同单头已付金额
     *
     * @param list 入参:
     * [{
     *          "currencyid": 币别
     *          "mainbillid": 采购合同id
     *          "paidamount": 已付款金额
     * }]
     * @return 是否反写成功
     */
    @Deprecated
    public boolean WbPaidAmount(List<Map<String, Object>> list) {
        // Adds each row's paidamount to the header paid-all amount of contract mainbillid. Rows
        // with a null or zero amount are ignored. Several rows for one contract add up, because
        // each adds to the value the previous row left in memory.
        log.info("付款单反写采购合同单头.已付金额接口,入参：" + JSON.toJSONString(list));
        if (list != null && list.size() > 0) {
            Set<Object> ids = list.stream().map(a -> a.get("mainbillid")).collect(Collectors.toSet());

            DynamicObject[] loads = BusinessDataServiceHelper.load(ids.toArray(),
                    BusinessDataServiceHelper.newDynamicObject("conm_purcontract").getDynamicObjectType());
            if (loads != null && loads.length != 0) {
                for (Map<String, Object> map : list) {
                    Long mainBillId = (Long) map.get("mainbillid");
                    for (DynamicObject load : loads) {
                        if (mainBillId != null && mainBillId.equals(load.getPkValue())) {

                            BigDecimal paidAmount = (BigDecimal) map.get("paidamount");
                            if (paidAmount != null && paidAmount.compareTo(BigDecimal.ZERO) != 0) {
                                // A header that has no paid amount yet starts from zero, so the
                                // first payment becomes the total.
                                BigDecimal oldPaidAmount = load.getBigDecimal("paidallamount");
                                oldPaidAmount = oldPaidAmount == null ? BigDecimal.ZERO : oldPaidAmount;
                                Long currencypk = (Long) map.get("currencyid");

                                DynamicObject settlecurrency = load.getDynamicObject( "settlecurrency");
                                // A missing currency on either side returns false and nothing is
                                // saved. A currency that differs from the settlement currency
                                // throws.
                                if (settlecurrency == null || currencypk == null) {
                                    log.error("付款单反写采购合同id="+mainBillId+"金额换算失败！");
                                    return false;
                                }
                                if (Long.compare(((Long) settlecurrency.getPkValue()).longValue(),
                                        currencypk.longValue()) != 0) {
                                    throw new KDBizException(
                                            ResManager.loadKDString("反写采购合同时，币种不一致。", "PurConmServiceImpl_0", "scmc-conm-mservice"));
                                }
                                load.set( "paidallamount", oldPaidAmount.add(paidAmount));
                                break;
                            }
                        }
                    }
                }
                // All loaded contracts are saved in one call, and the log lists their bill
                // numbers.
                Object[] save = SaveServiceHelper.save(loads);
                log.info("付款单反写采购合同成功的有:-->" + JSON.toJSONString(Arrays.stream(save).map(a -> ((DynamicObject) a).getString("billno"))
                        .collect(Collectors.toList())));
                return true;
            } else {
                log.error("付款单反写采购合同接口参数中的采购合同ID(mainbillid)不存在:-->" + JSON.toJSONString(ids));
                return false;
            }

        } else {
            log.error("付款单反写采购合同接口参数为空");
            return false;
        }
    }

    /**
     * 付款申请单反写采购合同上的关联付款金额接口
     *
     * @param list 入参：[{
     *         "mainbillentryid": 采购合同付款计划分录id
     *         "joinamount": 关联付款金额
     *         "currencyid": 币别
     *         "mainbillid": 采购合同id
     *         }]
     * @return 是否反写成功
     */
    @Deprecated
    public boolean WbJoinAmount(List<Map<String, Object>> list) {
        // Adds joinamount to the joined-pay amount of plan entry mainbillentryid in contract
        // mainbillid. Besides a matching currency, the contract must have an exchange-rate table,
        // or the call returns false without saving.
        log.info("付款申请单反写采购合同上的关联付款金额接口,入参：" + JSON.toJSONString(list));
        if (list != null && list.size() > 0) {
            Set<Object> ids = list.stream().map(a -> a.get("mainbillid")).collect(Collectors.toSet());
            DynamicObject[] loads = BusinessDataServiceHelper.load(ids.toArray(),
                    BusinessDataServiceHelper.newDynamicObject("conm_purcontract").getDynamicObjectType());
            if (loads != null && loads.length != 0) {

                for (Map<String, Object> map : list) {
                    // 采购合同id
                    Long mainBillId = (Long) map.get("mainbillid");
                    // 取交集
                    for (DynamicObject load : loads) {
                        if (mainBillId != null && mainBillId.equals( load.getPkValue())) {

                            // 采购合同分录id
                            Long mainBillEntryId = (Long) map.get("mainbillentryid");
                            // 关联付款金额
                            BigDecimal joinAmount = (BigDecimal) map.get("joinamount");
                            Long currencypk = (Long) map.get("currencyid");

                            // Rows without an entry id or with a null or zero joined amount are
                            // skipped, but they still end the search over loaded contracts below.
                            if (mainBillId != null && mainBillEntryId != null && joinAmount != null
                                    && joinAmount.compareTo(BigDecimal.ZERO) != 0) {
                                // 采购合同付款计划分录
                                DynamicObjectCollection payEntrys = load.getDynamicObjectCollection("payentry");
                                for (DynamicObject payEntry : payEntrys) {
                                    // Entry ids are compared as primitive longs, so two equal ids
                                    // held in different Long objects still match.
                                    if (((Long) payEntry.getPkValue()).longValue() == mainBillEntryId.longValue()) {
                                        // 关联付款金额
                                        BigDecimal oldEntryAmount = (BigDecimal) payEntry.get("joinpayamount");
                                        oldEntryAmount = oldEntryAmount == null ? BigDecimal.ZERO : oldEntryAmount;
                                        // 采购合同主表结算币别
                                        DynamicObject settlecurrency = load.getDynamicObject("settlecurrency");
                                        // 采购合同主表汇率表字段
                                        DynamicObject exratetable =  load.getDynamicObject("exratetable");
                                        // 采购合同主表业务日期
                                        load.getDate("biztime");

                                        // The zero-amount test repeats the guard above, so in
                                        // practice this returns false only when the settlement
                                        // currency, the exchange-rate table or the row currency is
                                        // missing.
                                        if (settlecurrency == null || exratetable == null || currencypk == null
                                                || joinAmount.compareTo(BigDecimal.ZERO) == 0) {
                                            log.error("金额换算失败！");
                                            return false;
                                        }
                                        if (Long.compare(((Long) settlecurrency.getPkValue()).longValue(),
                                                currencypk.longValue()) != 0) {
                                            throw new KDBizException(
                                                    ResManager.loadKDString("反写采购合同时，币种不一致。", "PurConmServiceImpl_0", "scmc-conm-mservice"));
                                        }
                                        payEntry.set("joinpayamount", oldEntryAmount.add(joinAmount));
                                        break;
                                    }
                                }
                            }
                            // Stops searching loaded contracts once the contract with this id is
                            // found, whether or not a plan entry matched.
                            break;
                        }
                    }

                }

                // All loaded contracts are saved together, including those no row changed.
                Object[] save = SaveServiceHelper.save(loads);
                log.info("付款申请单反写采购合同成功的有:-->" + JSON.toJSONString(Arrays.stream(save).map(a -> ((DynamicObject) a).getString("billno"))
                        .collect(Collectors.toList())));
                return true;
            } else {
                log.error("付款申请单反写采购合同接口参数中的采购合同ID(mainbillid)不存在:-->" + JSON.toJSONString(ids));
                return false;
            }
        } else {
            log.error("付款申请单反写采购合同上的关联付款金额接口,入参为空");
            return false;
        }

    }

    /**
     * 应付单核销反写采购合同上的应付数量接口
     *
     * @param list 入参为：[{
     *         "mainbillid": 采购合同id
     *         "mainbillentryid": 采购合同分录id
     *         "qty": 数量
     *         }]
     * @return 是否反写成功
     */
    @Deprecated
    public boolean WbJoinPayableQty(List<Map<String, Object>> list) {
        // Adds qty to the payable price quantity of entry mainbillentryid in contract mainbillid.
        // Rows missing the contract id, entry id or quantity are skipped. No currency check is
        // made, and every loaded contract is saved after all rows are applied.
        log.info("应付单核销反写采购合同上的应付数量接口,入参为：" + JSON.toJSONString(list));
        if (list != null && list.size() > 0) {
            Set<Object> ids = list.stream().map(a -> a.get("mainbillid")).collect(Collectors.toSet());
            DynamicObject[] loads = BusinessDataServiceHelper.load(ids.toArray(),
                    BusinessDataServiceHelper.newDynamicObject("conm_purcontract").getDynamicObjectType());

            for (Map<String, Object> map : list) {
                Long mainBillId = (Long) map.get("mainbillid");
                for (DynamicObject load : loads) {
                    Long mainBillEntryId = (Long) map.get("mainbillentryid");
                    BigDecimal qty = (BigDecimal) map.get("qty");

                    Object pkValue = load.getPkValue();

                    // The contract is matched with compareTo on the primary key, so the row id and
                    // the key must both be Long values.
                    if (mainBillId != null && mainBillEntryId != null && qty != null && pkValue != null
                            && (mainBillId.compareTo((Long) pkValue) == 0)) {
                        // 采购合同分录
                        DynamicObjectCollection entrys = load.getDynamicObjectCollection("billentry");
                        for (DynamicObject entry : entrys) {
                            if (((Long)entry.getPkValue()).longValue() == mainBillEntryId.longValue()) {
                                // 应付数量
                                BigDecimal oldEntryPayableQty = entry.getBigDecimal("payablepriceqty");
                                // The stored quantity grows by the row's quantity. Several rows
                                // for the same entry add up in memory before the single save.
                                entry.set("payablepriceqty", qty.add(oldEntryPayableQty));
                                break;
                            }
                        }
                    }
                }
            }
            Object[] save = SaveServiceHelper.save(loads);
            log.info("财务应付单反写采购合同成功的有:-->" + JSON.toJSONString(Arrays.stream(save).map(a -> ((DynamicObject) a).getString("billno"))
                    .collect(Collectors.toList())));
            return true;

        } else {
            log.error("应付单核销反写采购合同上的应付数量接口,入参为空");
            return false;
        }
    }

    /**
     * Routes AP verification rows to contract entries and adds up their payable quantities and
     * amount. Rows that carry conbillid and conbillentryid go straight to the contract. Other rows
     * are resolved through their main bill: either the contract itself (poid/poentryid) or a
     * purchase order entry that links to a contract. Rows with any other main bill type are
     * dropped. All three paths share contractMap, keyed by contract entry id, so one batch update
     * writes the final totals.
     */
    public void wbPurContAp(List<Map<String, Object>> list) {
        trackLog.startInfo(JSON.toJSONString(list));
        if(list!=null&&list.size()>0) {
            // 执行回写
            try (WriteBackFlowService writeBackFlowService = WriteBackFlowService.createInstance()){
                List<Map<String, Object>> contractInfo = new ArrayList<>();
                List<Map<String, Object>> mainBillInfo = new ArrayList<>();
                List<Map<String, Object>> orderBillInfo = new ArrayList<>();
                Map<Long, DynamicObject> contractMap = new HashMap<>();
                String orderEntity = "pm_purorderbill";
                String defaultContractEntity = "conm_purcontract";
                for(Map<String,Object> verifyInfo:list){
                    Long contractId = (Long)verifyInfo.get("conbillid");
                    Long contractEntryId = (Long)verifyInfo.get("conbillentryid");
                    // A missing or zero contract id or entry id means the row does not name the
                    // contract directly. The scene tag put into each row is later handed to the
                    // flow service with every change recorded for it.
                    if(contractId==null||contractEntryId==null||0L==contractId||0L==contractEntryId){
                        String mainEnityType = (String)verifyInfo.get("apMainBillEntity");
                        // The entity name is matched without regard to case. The continue keeps a
                        // contract row from also being tested as an order row.
                        if(defaultContractEntity.equalsIgnoreCase(mainEnityType)){
                            verifyInfo.put("scene","wbPurContApMainBill");
                            mainBillInfo.add(verifyInfo);
                            continue;
                        }
                        if(orderEntity.equalsIgnoreCase(mainEnityType)){
                            verifyInfo.put("scene","wbPurContApOrderBill");
                            orderBillInfo.add(verifyInfo);
                        }
                    }else{
                        verifyInfo.put("scene","wbPurContAp");
                        contractInfo.add(verifyInfo);
                    }
                }
                // Call order matters for the shared cache. Entries loaded by an earlier call are
                // reused by later ones, so an order-scene row adds to totals that direct rows have
                // already raised.
                dealWithContractInfo(contractInfo,contractMap,writeBackFlowService);
                dealWithMainBillInfo(mainBillInfo,contractMap,writeBackFlowService);
                dealWithOrderBillInfo(orderBillInfo,contractMap,writeBackFlowService);
                if(!contractMap.isEmpty()){
                    List<Object[]> paramList = new ArrayList<>(contractMap.size());
                    for(DynamicObject entry: contractMap.values()){
                        // Parameter order must match the SQL placeholders: price quantity, base
                        // quantity, amount, then entry id.
                        Object[] obj = new Object[4];
                        obj[0] = entry.getBigDecimal("billentry.payablepriceqty");
                        obj[1] = entry.getBigDecimal("billentry.payablebaseqty");
                        obj[2] = entry.getBigDecimal("billentry.payableamount");
                        obj[3] = entry.getLong("billentry.id");
                        paramList.add(obj);
                        // Only logs warnings for out-of-range totals; the values are still
                        // written.
                        excessWarning(entry);
                    }
                    // The statement sets absolute values taken from the cache instead of adding
                    // deltas, so the totals built up in memory become the stored totals.
                    String sql = "update t_conm_purcontractentry_r set fpayablepriceqty = ?,fpayablebaseqty = ? ,fpayableamount = ? where fentryid = ?";
                    trackLog.info("prepare to update contract data,sql="+sql+",param="+JSON.toJSONString(paramList));
                    if (paramList.size() > 0) {
                        try {
                            // On any database error the flow service is marked failed first, and
                            // then a business exception is thrown to the caller.
                            DB.executeBatch(DBRoute.of("scm"), sql, paramList);
                        }catch (Exception e){
                            trackLog.error(e.getMessage());
                            writeBackFlowService.fail();
                            throw new KDBizException(ResManager.loadKDString("反写采购合同时，写入数据库失败。", "PurConmServiceImpl_3",
                                    "scmc-conm-mservice"));
                        }
                    }
                }
            }
        }
    }


    /**
     * ap金额更新采购合同回写
     * @param list
     */
    public void wbPurContAmount(List<Map<String, Object>> list){
        // A null or empty list does nothing. Otherwise the whole list goes to the executor in one
        // call.
        if(list!=null&&list.size()>0) {
            PurWriteServiceExecutor serviceExecutor = new PurWriteServiceExecutor();
            serviceExecutor.execute(list);
        }
    }

    /**
     * 处理主数据为采购订单类型
     * @param orderBillInfo
     * @param contractMap
     * @param writeBackFlowService
     */
    private void dealWithOrderBillInfo(List<Map<String, Object>> orderBillInfo, Map<Long, DynamicObject> contractMap, WriteBackFlowService writeBackFlowService) {
        // Looks up the order entries named by poentryid in one query. For each row whose entry is
        // found, it writes the linked contract ids into conbillid and conbillentryid and passes
        // the row on to dealWithContractInfo.
        trackLog.info("deal main bill is order scene:"+JSON.toJSONString(orderBillInfo));
        String orderEntity = "pm_purorderbill";
        Set<Long> orderEntryIds = new HashSet<>(orderBillInfo.size());
        for(Map<String,Object> orderInfo:orderBillInfo){
            Long orderEntryId = (Long)orderInfo.get("poentryid");
            orderEntryIds.add(orderEntryId);
        }
        // With no order entry ids there is nothing to look up, and dealWithContractInfo is not
        // called for this scene.
        if(orderEntryIds.size()>0) {
            Map<Long,DynamicObject> orderEntryMap = new HashMap<>();
            DynamicObjectCollection orderBillEntry = QueryServiceHelper.query(orderEntity, "billentry.id,billentry.conbillentity,billentry.conbillid,billentry.conbillentryid,billentry.srcbillentity,billentry.srcbillid,billentry.srcbillentryid", new QFilter[]{
                    new QFilter("billentry.id", QCP.in, orderEntryIds)});
            for(DynamicObject entry:orderBillEntry){
                orderEntryMap.put(entry.getLong("billentry.id"),entry);
            }
            String contractEntity = "conm_purcontract";
            List<Map<String,Object>> contractInfos = new ArrayList<>();
            for(Map<String,Object> orderInfo:orderBillInfo){
                Long orderEntryId = (Long)orderInfo.get("poentryid");
                DynamicObject orderEntry = orderEntryMap.get(orderEntryId);
                if(orderEntry!=null) {
                    String conbillentity = orderEntry.getString("billentry.conbillentity");
                    Long conbillid = orderEntry.getLong("billentry.conbillid");
                    Long conbillentryid = orderEntry.getLong("billentry.conbillentryid");
                    // The entry's own contract reference is used first. The source-bill fields are
                    // used only when that reference is incomplete, and only when the source entity
                    // is the purchase contract. Rows whose order entry was not found, or that have
                    // neither link, are dropped without a write-back.
                    if (StringUtils.isNotEmpty(conbillentity) && conbillid != null && Long.compare(conbillid,0L)!=0
                            && conbillentryid != null && Long.compare(conbillentryid,0L)!=0) {
                        orderInfo.put("conbillid",conbillid);
                        orderInfo.put("conbillentryid",conbillentryid);
                        contractInfos.add(orderInfo);
                        trackLog.info("write back with order's contrct information where contractId is "+conbillid+" and contract entryid is "+conbillentryid);
                    }else{
                        String srcbillentity = orderEntry.getString("billentry.srcbillentity");
                        Long srcbillid = orderEntry.getLong("billentry.srcbillid");
                        Long srcbillentryid = orderEntry.getLong("billentry.srcbillentryid");
                        if(StringUtils.isNotEmpty(srcbillentity) && contractEntity.equalsIgnoreCase(srcbillentity)
                                && srcbillid != null && Long.compare(srcbillid,0L)!=0 &&
                                srcbillentryid != null && Long.compare(srcbillentryid,0L)!=0){
                            orderInfo.put("conbillid",srcbillid);
                            orderInfo.put("conbillentryid",srcbillentryid);
                            contractInfos.add(orderInfo);
                            trackLog.info("write back with order's source bill ,where order's source bill type is contract and source bill's id is "
                                    +srcbillid+" and source bill's entryId is"+srcbillentryid);
                        }
                    }
                }
            }
            dealWithContractInfo(contractInfos,contractMap,writeBackFlowService);
        }
    }

    /**
     * 处理主数据为采购合同的情形
     * @param mainBillInfo
     * @param contractMap
     * @param writeBackFlowService
     */
    private void dealWithMainBillInfo(List<Map<String, Object>> mainBillInfo, Map<Long, DynamicObject> contractMap,WriteBackFlowService writeBackFlowService) {
        // When the main bill is the contract itself, poid and poentryid already hold the contract
        // id and entry id, so they are copied across unchanged.
        trackLog.info("write back where main bill type is contract: "+JSON.toJSONString(mainBillInfo)) ;
        if(mainBillInfo!=null&&mainBillInfo.size()>0) {
            for(Map<String,Object> info:mainBillInfo){
                Long contractId = (Long)info.get("poid");
                Long contractEntryId = (Long)info.get("poentryid");
                info.put("conbillid",contractId);
                info.put("conbillentryid",contractEntryId);
                trackLog.info("write back where mian bill type is contract and main bill'id is "+contractId+" and main bill entry'id is "+contractEntryId);
            }
            dealWithContractInfo(mainBillInfo,contractMap,writeBackFlowService);
        }
    }

    /**
     * 处理主数据为合同，直接执行反写
     *
     * @param contractInfo
     * @param contractMap
     * @param writeBackFlowService
     */
    private void dealWithContractInfo(List<Map<String, Object>> contractInfo , Map<Long, DynamicObject> contractMap, WriteBackFlowService writeBackFlowService) {
        // Loads the entries not yet in contractMap. For each row it checks that the cached entry
        // exists and has the row's settlement org, then adds baseqty and amount to the cached
        // payable totals. Each change is also recorded with the flow service as three flows, one
        // per field.
        if(contractInfo!=null&&contractInfo.size()>0) {
            String contractEntity = "conm_purcontract";
            Set<Long> contractEntryIds = new HashSet<>();
            Set<Long> ids = contractMap.keySet();
            for(Map<String,Object> info:contractInfo){
                Long conbillentryid = (Long)info.get("conbillentryid");
                trackLog.info("prepare to write back's contract entry ids is "+conbillentryid);
                // Entries already cached by an earlier scene are not queried again. This keeps
                // their accumulated values instead of replacing them with fresh database values.
                if(!ids.contains(conbillentryid)){
                    contractEntryIds.add(conbillentryid);
                }
            }
            if(contractEntryIds.size()>0){
                DynamicObjectCollection billentry = QueryServiceHelper.query(contractEntity, "billno,supplier,billentry.id,billentry.material.masterid,billentry.unit,billentry.baseunit,billentry.entrysettleorg,billentry.payablepriceqty,billentry.payablebaseqty,billentry.payableamount,billentry.baseqty,billentry.amountandtax", new QFilter[]{
                        new QFilter("billentry.id", QCP.in, contractEntryIds)});
                if(billentry!=null){
                    for(DynamicObject entry:billentry){
                        if(!contractMap.containsKey(entry.getPkValue())) {
                            contractMap.put(entry.getLong("billentry.id"),entry);
                        }
                    }
                }
            }
            // Material and unit ids are gathered from every cached entry, not only from this
            // call's rows. This way the lookups cover every entry a row can reach.
            int size = contractMap.size();
            Set<Long> materialIds = new HashSet<>(size);
            Set<Long> unitIds = new HashSet<>(size);
            for(DynamicObject entry:contractMap.values()){
                materialIds.add(entry.getLong("billentry.material.masterid"));
                unitIds.add(entry.getLong("billentry.unit"));
                unitIds.add(entry.getLong("billentry.baseunit"));
            }
            QFilter materialFilter =new QFilter("id",QCP.in,materialIds);
            QFilter unitFilter =new QFilter("id",QCP.in,unitIds);
            Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_material", "id", materialFilter.toArray(),null);
            // Unit precision fields are loaded for the quantity conversion helper, which rounds
            // converted quantities.
            Map<Object, DynamicObject> unitMap = BusinessDataServiceHelper.loadFromCache("bd_measureunits", "id, precision, precisionaccount", unitFilter.toArray(),null);
            for(Map<String,Object> verifyInfo:contractInfo){
                Long contractEntryId =(Long)verifyInfo.get("conbillentryid");
                Long apsettleorgid = (Long)verifyInfo.get("apsettleorgid");
                BigDecimal baseqty = (BigDecimal)verifyInfo.get("baseqty");
                BigDecimal amount = (BigDecimal)verifyInfo.get("amount");
                String scene = String.valueOf(verifyInfo.get("scene"));
                Long contractId = (Long)verifyInfo.get("conbillid");
                DynamicObject entry  = contractMap.get(contractEntryId);
                // A row whose entry is missing from the cache gets only this log line and is
                // otherwise ignored.
                trackLog.warn("contract entry id equals "+contractEntryId+"is "+(entry==null?"not exist":"exist"));
                if(entry!=null){
                    Long entryId = entry.getLong("billentry.id");
                    Long entrysettleorg = entry.getLong("billentry.entrysettleorg");
                    Long apSupplier = entry.getLong("supplier");
                    String billNo = entry.getString("billno");
                    // A row whose settlement org differs from the entry's settlement org is
                    // skipped: no totals change and no flow is recorded.
                    if (contractEntryId.compareTo(entryId) == 0 &&
                            apsettleorgid.compareTo(entrysettleorg) == 0) {
                        BigDecimal payablepriceqty = entry.getBigDecimal("billentry.payablepriceqty");
                        BigDecimal payablebaseqty = entry.getBigDecimal("billentry.payablebaseqty");
                        BigDecimal payableamount = entry.getBigDecimal("billentry.payableamount");
                        Long material = entry.getLong("billentry.material.masterid");
                        Long baseunit = entry.getLong("billentry.baseunit");
                        Long unit = entry.getLong("billentry.unit");
                        DynamicObject materialObj = materialMap.get(material);
                        DynamicObject unitObj = unitMap.get(unit);
                        DynamicObject baseUnitObj = unitMap.get(baseunit);
                        // 由累计应付基本数量换算应付计价数量
                        BigDecimal verifyQty = BillQtyAndUnitHelper.getDesQtyConv(materialObj, baseUnitObj, payablebaseqty.add(baseqty), unitObj);
                        trackLog.info("before update database snopshot is { billentryid=" + entryId + ",payablepriceqty=" + payablepriceqty.toPlainString() + ",payablebaseqty=" + payablebaseqty.toPlainString() + ",payableamount=" + payableamount.toPlainString() + " }");
                        entry.set("billentry.payablepriceqty", verifyQty);
                        entry.set("billentry.payablebaseqty", payablebaseqty.add(baseqty));
                        entry.set("billentry.payableamount", payableamount.add(amount));
                        // The flow recorded for the price quantity is only this row's base
                        // quantity converted on its own. The stored value comes from converting
                        // the whole total.
                        BigDecimal qty = BillQtyAndUnitHelper.getDesQtyConv(materialObj, baseUnitObj, baseqty, unitObj);
                        // Every builder call sets all fields before build, so the three flows
                        // share bill, entry sign, bill id, number, org and scene and differ only
                        // in field and amount.
                        writeBackFlowService
                                .setBillSign(contractEntity)
                                .setEntrySign("billentry")
                                .setBillid(contractId)
                                .setBillNumber(billNo)
                                .setField("payablepriceqty")
                                .setFlow(qty)
                                .setSettleOrgId(entrysettleorg)
                                .build(scene);
                        writeBackFlowService
                                .setBillSign(contractEntity)
                                .setEntrySign("billentry")
                                .setBillid(contractId)
                                .setBillNumber(billNo)
                                .setField("payablebaseqty")
                                .setFlow(baseqty)
                                .setSettleOrgId(entrysettleorg)
                                .build(scene);
                        writeBackFlowService
                                .setBillSign(contractEntity)
                                .setEntrySign("billentry")
                                .setBillid(contractId)
                                .setBillNumber(billNo)
                                .setField("payableamount")
                                .setFlow(amount)
                                .setSettleOrgId(entrysettleorg)
                                .build(scene);
                        trackLog.info("after update database snopshot is { billentryid=" + entryId + ",payablepriceqty=" + entry.getBigDecimal("billentry.payablepriceqty").toPlainString() + ",payablebaseqty=" + entry.getBigDecimal("billentry.payablebaseqty").toPlainString() + ",payableamount=" + entry.getBigDecimal("billentry.payableamount").toPlainString() + " }");
                    }
                }
            }
        }
    }


    /**
     * 回写超额预警
     * @param entry
     */
    private void excessWarning(DynamicObject entry) {
        // Logs, without blocking anything, four cases: the total payable base quantity exceeds the
        // entry's base quantity, or is negative; the payable amount exceeds the tax-inclusive
        // amount, or is negative. Example: base quantity 10 with payable base quantity 12 logs
        // only the first warning.
        BigDecimal payableBaseQty = entry.getBigDecimal("billentry.payablebaseqty");
        BigDecimal payableAmount = entry.getBigDecimal("billentry.payableamount");
        BigDecimal amountAndTax = entry.getBigDecimal("billentry.amountandtax");
        BigDecimal baseQty = entry.getBigDecimal("billentry.baseqty");
        Long entryId = entry.getLong("billentry.id");
        if(payableBaseQty.compareTo(baseQty)>0){
            trackLog.warn("contractEntryId:"+entryId+",payableBaseQty["+payableBaseQty.toPlainString()+"] is greater than baseQty["+baseQty.toPlainString()+"]");
        }
        if(payableBaseQty.compareTo(BigDecimal.ZERO)<0){
            trackLog.warn("contractEntryId:"+entryId+",payableBaseQty["+payableBaseQty.toPlainString()+"] is less than zero");
        }
        if(payableAmount.compareTo(amountAndTax)>0){
            trackLog.warn("contractEntryId:"+entryId+",payableAmount["+payableAmount.toPlainString()+"] is greater than amountAndTax["+amountAndTax.toPlainString()+"]");
        }
        if(payableAmount.compareTo(BigDecimal.ZERO)<0){
            trackLog.warn("contractEntryId:"+entryId+",payableAmount["+payableAmount.toPlainString()+"] is less than zero");
        }
    }

    /**
     * 提供给AP相关单据超付的接口
     * 入参：
     *     key:合同ID
     *     value:合同行ID集合，为空时取合同全部分录
     * @param conmidAndEntryIdMap : 参数，如上所示
     * @return 返回值：按合同id分组，包含头表字段（billid、isallowoverpay、settlecurrency、invoicesupplier、sumprepayamount、billno、createtime）
     * 及分录信息entryinfo：
     * [
     * 			{ "entryid": ..., "settleorg": ..., "amount": ..., "amountandtax": ..., "baseqty": ..., "seq": ...}
     * ]
     */
    public  List<Map<String,Object>> queryOverPayParamAndAmount(Map<Long,Set<Long>> conmidAndEntryIdMap){
        // Contracts mapped to a null or empty set are read with all their entries, and contracts
        // mapped to a set get only those entries. Null or zero contract ids are dropped. Null or
        // empty input returns an empty list without querying.
        List<Map<String,Object>> result = new ArrayList<>(10);
        log.info("查询采购合同超额付款参数 入参为："+conmidAndEntryIdMap);
        if(CommonUtils.isNull(conmidAndEntryIdMap)){
            return  result;
        }
        List<Long> hasNoEntryIdConmIds=new ArrayList<>(10);
        Map<Long,Set<Long>> hasEntryIdAndConmIdMap=new HashMap<>(10);
        for(Map.Entry<Long,Set<Long>> entry:conmidAndEntryIdMap.entrySet()){
            Long conmId= entry.getKey();
            if(conmId!=null&&conmId.compareTo(0L)!=0) {
                Set<Long> conmEntryIds=entry.getValue();
                if(conmEntryIds==null||conmEntryIds.isEmpty()){
                    hasNoEntryIdConmIds.add(conmId);
                    continue;
                }
                hasEntryIdAndConmIdMap.put(conmId,conmEntryIds);
            }
        }
        conmidAndEntryIdMap=null;
        log.info("查询采购合同超额付款参数 无分录id为："+hasNoEntryIdConmIds);
        log.info("查询采购合同超额付款参数 有分录id为："+hasEntryIdAndConmIdMap);
        // Both groups can be present at once. Each is queried separately, and the two results are
        // combined before grouping.
        if((hasNoEntryIdConmIds!=null&&!hasNoEntryIdConmIds.isEmpty())||(hasEntryIdAndConmIdMap!=null&&!hasEntryIdAndConmIdMap.isEmpty())) {
            DataSet dataSet=null;
            if (hasNoEntryIdConmIds != null && !hasNoEntryIdConmIds.isEmpty()) {
                QFilter conmidFilter = new QFilter("id", QCP.in, hasNoEntryIdConmIds);
                dataSet = queryConmDataSet(conmidFilter, null);
            }
            if (hasEntryIdAndConmIdMap != null && !hasEntryIdAndConmIdMap.isEmpty()) {
                QFilter conmidFilter = new QFilter("id", QCP.in, hasEntryIdAndConmIdMap.keySet());
                DataSet hasEntryIdDataSet=queryConmDataSet(conmidFilter,getHasEntryIdFilter(hasEntryIdAndConmIdMap));
                if(dataSet!=null){
                    // The union keeps the rows of both datasets. Sorting by id brings each
                    // contract's rows together.
                    dataSet=dataSet.union(hasEntryIdDataSet).orderBy(new String[]{"id"});
                }else{
                    dataSet=hasEntryIdDataSet;
                }
            }
            // addConmInfo appends one map per contract id to the list and returns it.
            result= addConmInfo(result,dataSet);
            return result;
        }
        return result;
    }

    /**
     * 查询采购合同有分录数据的分录过滤条件
     * @param hasEntryIdAndConmIdMap  采购合同可能取部分分录数据
     * @return
     */
    private QFilter getHasEntryIdFilter(Map<Long, Set<Long>> hasEntryIdAndConmIdMap) {
        // Puts the entry ids of all contracts into one IN filter. The query also restricts
        // contract ids, so an entry is returned only when its contract is among the requested
        // ones.
        QFilter filter=null;
        if(hasEntryIdAndConmIdMap!=null&&!hasEntryIdAndConmIdMap.isEmpty()){
            HashSet<Long> entryIds = new HashSet<>(10);
            for(Map.Entry<Long,Set<Long>> entry:hasEntryIdAndConmIdMap.entrySet()){
                if(entry!=null){
                    Set<Long> value = entry.getValue();
                    if(value!=null&&!value.isEmpty()){
                        entryIds.addAll(value);
                    }
                }
            }
            filter=new QFilter("billentry.id", QCP.in, entryIds);
        }
        return filter;
    }

    /**
     * 采购合同超额查询基础参数
     *
     * @param result
     * @param dataSet 采购合同dataset
     * @return
     */
    private List<Map<String, Object>> addConmInfo(List<Map<String, Object>> result,DataSet dataSet){
        // Folds rows, one per contract entry, into one map per contract id. Header values come
        // from the first row seen for an id. A null allow-over-pay flag counts as true, and a null
        // prepay sum counts as zero.
        Map<Long,Map<String,Object>> billInfos=new HashMap<>(10);
        for (Row row : dataSet) {
            Long id = row.getLong("id");
            Boolean isAllowOverPay = row.getBoolean("isallowoverpay") == null ? Boolean.TRUE : row.getBoolean("isallowoverpay");
            Long settleCurrency=  row.getLong("settlecurrency");
            Long invoicesupplier =  row.getLong("invoicesupplier");
            String billno = row.getString("billno");
            Date createtime = row.getDate("createtime");
            BigDecimal sumPrePayAmount = row.getBigDecimal("sumprepayamount") == null ? BigDecimal.ZERO : row.getBigDecimal("sumprepayamount");
            Map<String, Object> billInfo = billInfos.get(id);
            if(billInfo==null) {
                billInfo = new HashMap<>(10);
                billInfo.put("billid", id);
                billInfo.put("isallowoverpay", isAllowOverPay);
                billInfo.put("settlecurrency", settleCurrency);
                billInfo.put("invoicesupplier", invoicesupplier);
                billInfo.put("sumprepayamount", sumPrePayAmount);
                billInfo.put("billno", billno);
                billInfo.put("createtime", createtime);
                billInfo.put("entryinfo", new ArrayList<>(10));
            }
            Long poEntryId = row.getLong("entryid");
            // A row with no entry id, as the full join produces for a contract head with no
            // selected entries, registers the contract with an empty entryinfo list.
            if (poEntryId == null || poEntryId.compareTo(0L) == 0) {
                billInfos.put(id,billInfo);
                continue;
            }
            List<Map<String, Object>> entryinfoList = (List<Map<String, Object>>) billInfo.get("entryinfo");
            Map<String, Object> rowInfoMap = new HashMap<>(10);
            BigDecimal entryAmount = row.getBigDecimal("amount");
            rowInfoMap.put("entryid", poEntryId);
            rowInfoMap.put("settleorg", row.getLong("settleorg"));
            rowInfoMap.put("amount", entryAmount);
            rowInfoMap.put("amountandtax", row.getBigDecimal("amountandtax"));
            rowInfoMap.put("baseqty", row.getBigDecimal("baseqty"));
            rowInfoMap.put("seq", row.getInteger("seq"));
            entryinfoList.add(rowInfoMap);
            billInfos.put(id,billInfo);
        }
        if (billInfos != null && !billInfos.isEmpty()) {
            // One map per contract is appended in the hash map's iteration order, not in contract
            // id order.
            result.addAll(billInfos.values());
            return result;
        }
        return result;
    }

    /**
     * 查询采购合同
     * @param conmidFilter  采购合同过滤条件
     * @param conmEntryIdFilter  采购行id过滤条件
     * @return
     */
    private DataSet queryConmDataSet(QFilter conmidFilter, QFilter conmEntryIdFilter) {
        // Builds the result from three queries on the contract. The head fields and the prepay
        // plan sum use only the contract filter, while the entry filter narrows only the entry
        // query.
        List<QFilter> filters=new ArrayList<>(4);
        filters.add(conmidFilter);
        if(conmEntryIdFilter!=null){
            filters.add(conmEntryIdFilter);
        }
        DataSet poHeadDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "conm_purcontract", "id,isallowoverpay,invoicesupplier,settlecurrency,billno,createtime", new QFilter[]{conmidFilter}, null);
        //按采购合同汇总预付款金额
        QFilter isPrePayFilter = new QFilter("payentry.isprepay", QCP.equals, Boolean.TRUE);
        // Plan rows count toward the prepay sum only when they are flagged as prepay and their
        // time point is A or a single blank.
        QFilter pretimepointFilter = new QFilter("payentry.pretimepoint", QCP.in, new String[]{"A", " "});
        DataSet poPayPlanDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "conm_purcontract", "id,payentry.payamount as prepayamount", new QFilter[]{conmidFilter, isPrePayFilter, pretimepointFilter}, null);
        // Example: prepay plan rows of 300 and 200 on contract 1 become one row for contract 1
        // with sumprepayamount 500.
        poPayPlanDataSet = poPayPlanDataSet.groupBy(new String[]{"id"}).sum("prepayamount")
                .finish()
                .select(new String[]{"id", "prepayamount as sumprepayamount"});
        // The left join keeps contracts that have no qualifying plan rows. Their sumprepayamount
        // is null, and addConmInfo turns it into zero.
        DataSet headAndPrePayAmountDataSet =  poHeadDataSet.leftJoin(poPayPlanDataSet).on("id", "id")
                .select(new String[]{"id", "isallowoverpay", "invoicesupplier", "settlecurrency", "billno", "createtime"}, new String[]{"sumprepayamount"})
                .finish();
        DataSet billEntryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "conm_purcontract",
                "id,billentry.entrysettleorg as settleorg,billentry.amount as amount,billentry.amountandtax as amountandtax,billentry.baseqty as baseqty,billentry.id as entryid,billentry.seq as seq",
                filters.toArray(new QFilter[0]),"id");
        // The full join keeps head rows that have no selected entries, so contracts limited to
        // certain entries still return their header. The final sort by id keeps each contract's
        // rows together.
        DataSet dataSet =  headAndPrePayAmountDataSet.fullJoin(billEntryDataSet).on("id", "id")
                .select(new String[]{"id", "sumprepayamount", "isallowoverpay", "invoicesupplier", "settlecurrency", "billno", "createtime"}
                        , new String[]{"entryid", "baseqty", "amountandtax", "amount", "settleorg","seq"})
                .finish();
        dataSet = dataSet.orderBy(new String[]{"id"});
        return dataSet;
    }

    /**
     * 采购合同、采购订单提供给资金的超付验证接口
     * 可批量
     * @param params
     * @return  有错误的付款单及错误原因
     */
    @Override
    public Map<Long, String> payBillOverPayValService(List<Map<String, Object>> params) {
        // Returns null for null or empty input or when no pay bill points at an order or contract.
        // Returns an empty map when the control parameter is off. Otherwise it returns pay bill id
        // to error message, where each pay bill keeps the first message it received.
        Map<Long, String> result=new HashMap<>(10);
        if(params==null||params.isEmpty()){
            return null;
        }
        if(!getEnablePaymentCoreBillAmtCtrl()) {
            //付款自动超额校验未开启，直接跳出付款单相关校验
            return result;
        }
        List<Map<String,Object>> payBills=getValidPayBills(params);
        if(payBills.isEmpty()){
            return null;
        }
        // 用于PM那边查询超额付款回传信息
        Map<Long,Set<Long>> queryPoIds=new HashMap<>(10);
        //key:核算组织id_采购订单id_收款供应商id
        Map<String,POBillInfo> poInfoMap=getPOBillInfo(payBills,queryPoIds);

        // 用于CONM那边查询超额付款回传信息
        Map<Long,Set<Long>> queryConmIds=new HashMap<>(10);
        // Contract holders are keyed by contract id only, so pay bills on one contract with
        // different payees or orgs share a single holder.
        Map<Long,ConmBillInfo> conmInfoMap=getConmBillInfo(payBills,queryConmIds);
        payBills=null;
        if(!queryPoIds.isEmpty()){
            // The order service returns header and entry data for each order. addPoInfo matches
            // those entries to the order holders and also registers the contracts named on matched
            // entries into conmInfoMap.
            List<Map<String,Object>> queryPoInfo= (List<Map<String, Object>>) DispatchServiceHelper
                    .invokeBizService("scmc", "pm", "PurOrderService",
                            "queryOverPayParamAndAmount", new Object[]{queryPoIds});
            poInfoMap=addPoInfo(poInfoMap,queryPoInfo,conmInfoMap);
        }
        if(!conmInfoMap.isEmpty()){
            QFilter conidFilter = new QFilter("id",QCP.in,conmInfoMap.keySet());
            try(DataSet dataSet=QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "conm_purcontract","id,settlecurrency,createtime,isallowoverpay,billno,billentry.amountandtax,receivesupplier,invoicesupplier",new QFilter[]{conidFilter},null)) {
                // Grouping by the header fields and summing entry amountandtax gives one row per
                // contract whose amount is its tax-inclusive total. Example: entries of 600 and
                // 400 give 1000.
                DataSet select=dataSet.groupBy(new String[]{"id","settlecurrency","createtime","isallowoverpay","billno","receivesupplier","invoicesupplier"}).sum("billentry.amountandtax").finish().select("id,settlecurrency,createtime,isallowoverpay,billno,billentry.amountandtax,receivesupplier,invoicesupplier");
                conmInfoMap = addConmInfo(conmInfoMap, select);
            }
        }
        // Nothing to check: no order holder came from the pay bills, and no contract was named
        // directly or through a matched order entry.
        if(poInfoMap.isEmpty()&&conmInfoMap.isEmpty()){
            return result;
        }
        //只保留采购合同+采购订单有关联的数据
        filterByPoAndConmRelation(poInfoMap,conmInfoMap);
        if(poInfoMap.isEmpty()&&conmInfoMap.isEmpty()){
            return result;
        }
        //添加采购合同其下采购订单的价稅合計金額和預付款金額
        addConmCurrentAmount(poInfoMap,conmInfoMap);
        //过滤掉超付标识=是   的 核心单据信息
        filterByIsOverPayFlag(poInfoMap,conmInfoMap);
        // Supplier id to master id, and currency id to amount precision; both are filled here and
        // sent to the tolerance service.
        Map<Long,Long> supplierMasterIdMap=new HashMap<>(10);
        Map<Long,Integer> currencyPrecisionMap=new HashMap<>(10);
        addSupplierMasterIdAndCurrencyPrecision(poInfoMap,conmInfoMap,supplierMasterIdMap,currencyPrecisionMap);
        //累加本单本行已付款款金額和预付金额
        addPaidAmount(poInfoMap,conmInfoMap);
        //验证PO
        result.putAll(validPO(poInfoMap,supplierMasterIdMap,currencyPrecisionMap, false));
        //验证合同
        Map<Long, String> conErrorMsg = validConm(conmInfoMap,supplierMasterIdMap,currencyPrecisionMap, false);
        // Contract errors are added only for pay bills that have no order error yet, so when both
        // fail the order message is the one returned.
        if(!conErrorMsg.isEmpty()){
            conErrorMsg.keySet().forEach(payBillId ->{
                if(!result.containsKey(payBillId)){
                    result.put(payBillId,conErrorMsg.get(payBillId));
                }
            });
        }

        //对存在错误信息采购单根据付款单信息进行过滤
        filterNeedApLockedAmtValid(poInfoMap,conmInfoMap,result);
        if(poInfoMap.isEmpty()&&conmInfoMap.isEmpty()){
            return result;
        }
        //继续验证PO/合同关联的应付锁定金额
        if(!addApLockedAmt(poInfoMap,conmInfoMap)){
            return result;
        }
        //验证PO
        Map<Long, String> poPrePayErrorMap = validPO(poInfoMap,supplierMasterIdMap,currencyPrecisionMap, true);
        if(!poPrePayErrorMap.isEmpty()){
            poPrePayErrorMap.keySet().forEach(payBillId ->{
                if(!result.containsKey(payBillId)){
                    result.put(payBillId,poPrePayErrorMap.get(payBillId));
                }
            });
        }
        //验证合同
        Map<Long, String> conmPrePayErrorMsg = validConm(conmInfoMap,supplierMasterIdMap,currencyPrecisionMap, true);
        if(!conmPrePayErrorMsg.isEmpty()){
            conmPrePayErrorMsg.keySet().forEach(payBillId ->{
                if(!result.containsKey(payBillId)){
                    result.put(payBillId,conmPrePayErrorMsg.get(payBillId));
                }
            });
        }
        return result;
    }

    /**
     * 累加应付锁定金额
     * @param poInfoMap
     * @param conmInfoMap
     * @return 是否存在应付锁定金额
     */
    private boolean addApLockedAmt(Map<String, POBillInfo> poInfoMap, Map<Long, ConmBillInfo> conmInfoMap) {
        // Asks the AP service, in one call, for the locked amounts of the remaining orders and
        // contracts. An order holder receives the amount whose key matches its own key exactly. A
        // contract holder adds up every amount whose bill part and supplier part match
        // contractId_invoiceSupplier. Returns true when any holder received an amount.
        boolean hasApLockedAmt=false;
        Map<String, List<Long>> param = new HashMap<>(10);
        if(!poInfoMap.isEmpty()){
            List<Long> poIds = new ArrayList<>(10);
            poInfoMap.values().forEach(po->{
                poIds.add(po.getCoreBillId());
            });
            param.put("pm_purorderbill",poIds);
        }
        if(!conmInfoMap.isEmpty()){
            List<Long> conIdList = new ArrayList<>(conmInfoMap.keySet());
            param.put("conm_purcontract",conIdList);
        }
        if(param.isEmpty()){
            return hasApLockedAmt;
        }
        // The request maps each entity name to the list of its bill ids. The reply maps key
        // strings to amounts.
        Map<String, BigDecimal> results = (Map)DispatchServiceHelper.invokeBizService("fi", "ap", "CoreBillLockedAmtQueryService", "queryFinApLockedAmt", new Object[]{param});
        log.info("应付已锁定金额："+ SerializationUtils.toJsonString(results));
        if (results == null || results.isEmpty()) {
            return hasApLockedAmt;
        }
        // After format, the keys read org_bill_supplier, the same layout getValidDemKey builds.
        results=format(results);
        // Order holders are re-keyed by invoice supplier instead of payee so their keys line up
        // with the AP keys. Every later lookup in this map, including validPO's error pass, uses
        // the new keys.
        convertByDem(poInfoMap);
        for (Map.Entry<String, BigDecimal> entry : results.entrySet()) {
            String entryKey = entry.getKey();
            BigDecimal apLockedAmt = entry.getValue() == null ? BigDecimal.ZERO : entry.getValue();
            POBillInfo poBillInfo = poInfoMap.get(entryKey);
            if(poBillInfo==null){
                continue;
            }
            hasApLockedAmt=true;
            // The AP amount replaces the order holder's locked amount rather than being added to
            // it.
            poBillInfo.setApLockedAmt(apLockedAmt);
        }

        //组合合同demKey
        Map<String,Long> conmDemKey = new HashMap<>(conmInfoMap.size());
        for(ConmBillInfo conmBillInfo:conmInfoMap.values()){
            Long conmId = conmBillInfo.getConmId();
            Long conmInvoiceSupplierId = conmBillInfo.getConmInvoiceSupplierId();
            // Contracts are matched by contract id and invoice supplier, not by receive supplier.
            conmDemKey.put(getConmValidDemKey(conmId,conmInvoiceSupplierId),conmId);
        }
        for (Map.Entry<String, BigDecimal> entry : results.entrySet()) {
            String entryKey = entry.getKey();
            if (entry == null) {
                continue;
            }
            // Example: key 10_1_30 splits into org 10, bill 1 and supplier 30. It adds to contract
            // 1 when that contract's invoice supplier is 30. Keys whose bill part is an order id
            // are not in conmDemKey and are skipped.
            String[] strAry = entryKey.split("_");
            if (strAry.length == 3) {
                Long conmId = Long.parseLong(strAry[1]);
                Long invoiceSupplierId = Long.parseLong(strAry[2]);
                String conmValidDemKey = getConmValidDemKey(conmId, invoiceSupplierId);
                Long conmBillId = conmDemKey.get(conmValidDemKey);
                if(conmBillId==null){
                    continue;
                }
                ConmBillInfo conmBillInfo = conmInfoMap.get(conmBillId);
                if(conmBillInfo==null){
                    continue;
                }
                BigDecimal lockedamt = entry.getValue()==null?BigDecimal.ZERO:entry.getValue();
                BigDecimal apLockedAmt = conmBillInfo.getApLockedAmt()==null?BigDecimal.ZERO:conmBillInfo.getApLockedAmt();
                apLockedAmt = apLockedAmt.add(lockedamt);
                conmBillInfo.setApLockedAmt(apLockedAmt);
                hasApLockedAmt=true;
            }
        }
        return hasApLockedAmt;
    }

    /**
     * Prepares the second pass. It removes pay bills already in result from each holder's bill
     * map, then drops holders that failed, have no current prepayment, or have no bills left.
     * errorPayBillIds is a view of result's keys, so it includes every error recorded before this
     * call.
     */
    private void filterNeedApLockedAmtValid(Map<String, POBillInfo> poInfoMap, Map<Long, ConmBillInfo> conmInfoMap, Map<Long, String> result) {
        //过滤错误信息
        Set<Long> errorPayBillIds = result.keySet();
        Iterator<Map.Entry<String, POBillInfo>> poIt = poInfoMap.entrySet().iterator();
        Iterator<Map.Entry<Long,ConmBillInfo>> conmIt = conmInfoMap.entrySet().iterator();
        while (poIt.hasNext()){
            POBillInfo poBillInfo = poIt.next().getValue();
            Map<Long, String> payBillIdAndBillNoMap = poBillInfo.getPayBillIdAndBillNoMap();
            if(!errorPayBillIds.isEmpty()){
                errorPayBillIds.forEach(errorPayBillId ->{
                    payBillIdAndBillNoMap.remove(errorPayBillId);
                });
            }
            BigDecimal currentPrePayAmount = poBillInfo.getCurrentPrePayAmount();
            // An order holder is also dropped when validPO marked it failed, even if some of its
            // own bills had no message.
            if(!poBillInfo.getSuccess()||currentPrePayAmount==null||currentPrePayAmount.compareTo(BigDecimal.ZERO)==0||payBillIdAndBillNoMap.isEmpty()){
                poIt.remove();
            }
        }
        while (conmIt.hasNext()){
            Map.Entry<Long, ConmBillInfo> next = conmIt.next();
            ConmBillInfo conmBillInfo = next.getValue();
            Long conmId = next.getKey();
            BigDecimal currentPrePayAmount = conmBillInfo.getCurrentPrePayAmount();
            Map<Long, String> payBillIdAndBillNoMap = conmBillInfo.getPayBillIdAndBillNoMap();
            if(!errorPayBillIds.isEmpty()){
                errorPayBillIds.forEach(errorPayBillId ->{
                    payBillIdAndBillNoMap.remove(errorPayBillId);
                });
            }
            if(currentPrePayAmount==null||currentPrePayAmount.compareTo(BigDecimal.ZERO)==0||!conmBillInfo.getSuccess()||payBillIdAndBillNoMap.isEmpty()){
                conmIt.remove();
            }
        }
    }

    /**
     * 将采购订单key改为核算组织id_采购订单id_开票供应商id
     * @param poInfoMap
     */
    private void convertByDem(Map<String, POBillInfo> poInfoMap) {
        // Example: a holder with org 10, order 200 and invoice supplier 30 is stored under
        // 10_200_30, and a missing invoice supplier is stored as 0. Holders that end up with the
        // same new key collapse to the last one written.
        Map<String, POBillInfo> result = new HashMap<>(10);
        for(POBillInfo poBillInfo:poInfoMap.values()){
            Long coreInvoiceSupplierId = poBillInfo.getCoreInvoiceSupplierId()==null?0L:poBillInfo.getCoreInvoiceSupplierId();
            Long coreBillId = poBillInfo.getCoreBillId();
            Long coreBillSettleOrgId = poBillInfo.getCoreBillSettleOrgId();
            result.put(getValidDemKey(coreBillSettleOrgId, coreBillId,coreInvoiceSupplierId),poBillInfo);

        }
        poInfoMap.clear();
        poInfoMap.putAll(result);
    }

    /**
     * 合同添加应付锁定金额到参数
     * @param conmInfoMap
     */
    private void addConmInfoApLockedAmt(Map<Long, ConmBillInfo> conmInfoMap) {
        // Adds to each contract holder every locked amount whose formatted key has the contract id
        // as its middle part. The supplier part of the key is not compared.
        if (conmInfoMap != null && !conmInfoMap.isEmpty()) {
            List<Long> conIdList = new ArrayList<>(conmInfoMap.keySet());
            Map<String, List<Long>> param = new HashMap<>(10);
            param.put("conm_purcontract",conIdList);
            Map<String, BigDecimal> results = (Map)DispatchServiceHelper.invokeBizService("fi", "ap", "CoreBillLockedAmtQueryService", "queryFinApLockedAmt", new Object[]{param});
            log.info("合同应付锁定金额为："+ SerializationUtils.toJsonString(results));
            if (results == null || results.isEmpty()) {
                return;
            }
            results=format(results);
            for (Map.Entry<String, BigDecimal> entry : results.entrySet()) {
                String entryKey = entry.getKey();
                if (entry == null) {
                    continue;
                }
                String[] strAry = entryKey.split("_");
                if (strAry.length == 3) {
                    Long conmId = Long.parseLong(strAry[1]);
                    ConmBillInfo conmBillInfo = conmInfoMap.get(conmId);
                    if(conmBillInfo==null){
                        continue;
                    }
                    BigDecimal lockedamt = entry.getValue()==null?BigDecimal.ZERO:entry.getValue();
                    BigDecimal apLockedAmt = conmBillInfo.getApLockedAmt()==null?BigDecimal.ZERO:conmBillInfo.getApLockedAmt();
                    apLockedAmt = apLockedAmt.add(lockedamt);
                    conmBillInfo.setApLockedAmt(apLockedAmt);
                }
            }
        }
    }

    /**
     * 应付锁定金额的key格式化为 组织id_核心单据id_供应商id
     * @param apReslut
     * @return
     */
    private Map<String, BigDecimal> format(Map<String, BigDecimal> apReslut) {
        // Example: AP key 200_10_30, read as bill 200, org 10 and supplier 30, becomes 10_200_30.
        // Keys that do not have exactly three parts are dropped, and each part must parse as a
        // long.
        Map<String, BigDecimal> result = new HashMap<>(apReslut.size());
        if (apReslut == null || apReslut.isEmpty()) {
            return result;
        }
        for (Map.Entry<String, BigDecimal> entry : apReslut.entrySet()) {
            String entryKey = entry.getKey();
            if (entry == null) {
                continue;
            }
            String[] strAry = entryKey.split("_");
            if (strAry.length == 3) {
                Long coreBillId = Long.parseLong(strAry[0]);
                Long orgId = Long.parseLong(strAry[1]);
                Long supplierId = Long.parseLong(strAry[2]);
                result.put(getValidDemKey(orgId, coreBillId,supplierId),entry.getValue());
            }
        }
        return result;
    }

    /**
     * 累加采购订单的预付款金额和价稅合計金額到所属合同上
     *
     * @param poInfoMap
     * @param conmInfoMap
     */
    private void addConmCurrentAmount(Map<String, POBillInfo> poInfoMap, Map<Long, ConmBillInfo> conmInfoMap) {
        // Adds each order's current amount and current prepayment to its contract, so the contract
        // check also covers pay bills made against its orders. Example: a contract current amount
        // of 100 plus an order current amount of 50 gives 150. An order counts only when its
        // conmId is set and the contract's poIds contains it.
        if (conmInfoMap.isEmpty() || poInfoMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, POBillInfo> poInfoEntry : poInfoMap.entrySet()) {
            POBillInfo poInfo = poInfoEntry.getValue();
            Long conmId = poInfo.getConmId();
            if (conmId == null) {
                continue;
            }
            ConmBillInfo conmBillInfo = conmInfoMap.get(conmId);
            if (conmBillInfo == null) {
                continue;
            }
            Set<Long> poIds = conmBillInfo.getPoIds();
            if (poIds == null || poIds.isEmpty()) {
                continue;
            }
            if (!poIds.contains(poInfo.getCoreBillId())) {
                continue;
            }
            BigDecimal poCurrentAmount = poInfo.getCurrentAmount() == null ? BigDecimal.ZERO : poInfo.getCurrentAmount();
            BigDecimal conmCurrentAmount = conmBillInfo.getCurrentAmount() == null ? BigDecimal.ZERO : conmBillInfo.getCurrentAmount();
            conmBillInfo.setCurrentAmount(poCurrentAmount.add(conmCurrentAmount));
            BigDecimal poCurrentPrePayAmount = poInfo.getCurrentPrePayAmount() == null ? BigDecimal.ZERO : poInfo.getCurrentPrePayAmount();
            BigDecimal conmCurrentPrePayAmount = conmBillInfo.getCurrentPrePayAmount() == null ? BigDecimal.ZERO : conmBillInfo.getCurrentPrePayAmount();
            conmBillInfo.setCurrentPrePayAmount(poCurrentPrePayAmount.add(conmCurrentPrePayAmount));
        }
    }


    /**
     * Collects the receive and invoice supplier ids and the settlement currency ids of all
     * holders, loads them from cache in two queries, and fills the two maps passed in: supplier to
     * master id, and currency to amount precision.
     */
    private void addSupplierMasterIdAndCurrencyPrecision(Map<String, POBillInfo> poInfoMap, Map<Long, ConmBillInfo> conmInfoMap, Map<Long, Long> supplierMasterIdMap, Map<Long, Integer> currencyPrecisionMap) {
        if(poInfoMap.isEmpty()&&conmInfoMap.isEmpty()){
            return ;
        }
        Set<Long> supplierIds =new HashSet<>(10);
        Set<Long> currencyIds =new HashSet<>(10);
        poInfoMap.values().forEach(coreBillInfo ->{
            supplierIds.add(coreBillInfo.getCoreBillReceiveSupplierId());
            supplierIds.add(coreBillInfo.getCoreInvoiceSupplierId());
            currencyIds.add(coreBillInfo.getCoreBillSettleCurrency());
        });
        conmInfoMap.values().forEach(conmBillInfo ->{
            supplierIds.add(conmBillInfo.getConmReceiveSupplierId());
            supplierIds.add(conmBillInfo.getConmInvoiceSupplierId());
            currencyIds.add(conmBillInfo.getConmSettleCurrencyId());
        });
        Map<Object, DynamicObject> supplierDB = BusinessDataServiceHelper.loadFromCache("bd_supplier", "id,masterid", new QFilter[]{new QFilter("id", QCP.in, supplierIds)});
        Map<Object, DynamicObject> currencyDB = BusinessDataServiceHelper.loadFromCache("bd_currency", "id,amtprecision", new QFilter[]{new QFilter("id", QCP.in, currencyIds)});
        if(supplierDB!=null&&!supplierDB.isEmpty()){
            supplierDB.values().forEach(supplier -> supplierMasterIdMap.put(supplier.getLong("id"),supplier.getLong("masterid")));
        }
        if(currencyDB!=null&&!currencyDB.isEmpty()){
            currencyDB.values().forEach(currency -> currencyPrecisionMap.put(currency.getLong("id"),currency.getInt("amtprecision")));
        }
    }


    /**
     * 保留采购合同<->采购订单和采购合同的一一对应关系
     *
     * @param poInfoMap
     * @param conmInfoMap
     */
    private void filterByPoAndConmRelation(Map<String, POBillInfo> poInfoMap, Map<Long, ConmBillInfo> conmInfoMap) {
        // Keeps only orders and contracts whose relation is one to one. It finds the orders whose
        // entries reference the contracts, collects every contract each order references, and
        // drops contracts that own an order referencing more than one contract. It then drops
        // holders outside the remaining relation and links the rest both ways through poIds and
        // conmId.
        if (poInfoMap.isEmpty() && conmInfoMap.isEmpty()) {
            return;
        }
        Map<Long, Set<Long>> conmIdAndPoIdsMap = new HashMap<>(10);
        Set<Long> poIds = new HashSet<>(10);
        poInfoMap.values().forEach(poInfo -> {
            poIds.add(poInfo.getCoreBillId());
        });
        if(!conmInfoMap.isEmpty()){
            Set<Long> conmIds = conmInfoMap.keySet();
            // Each order entry that references a contract yields one row, so an order can appear
            // several times; the sets remove the duplicates.
            DynamicObjectCollection purOrderEntrys = QueryServiceHelper.query("pm_purorderbill", "id,billentry.conbillid", new QFilter[]{new QFilter("billentry.conbillid", QCP.in, conmIds)});
            for (DynamicObject order : purOrderEntrys) {
                Long conmBillId = order.getLong("billentry.conbillid");
                if(conmBillId==null||conmBillId.longValue()==0){
                    continue;
                }
                poIds.add(order.getLong("id"));
                Set<Long> conmToOrderIds = conmIdAndPoIdsMap.get(conmBillId);
                if (conmToOrderIds == null) {
                    conmToOrderIds = new HashSet<>(16);
                    conmToOrderIds.add(order.getLong("id"));
                    conmIdAndPoIdsMap.put(conmBillId, conmToOrderIds);
                } else {
                    conmToOrderIds.add(order.getLong("id"));
                }
            }
            purOrderEntrys.clear();
        }
        Map<Long, Set<Long>> orderIdToConmIdsMap = new HashMap<>(16);
        if(!poIds.isEmpty()){
            // This second query covers both the paid orders and the orders found through
            // contracts, so each order's full list of referenced contracts is known.
            DynamicObjectCollection purOrderBills = QueryServiceHelper.query("pm_purorderbill", "id,billentry.conbillid", new QFilter[]{new QFilter("id", QCP.in, poIds)});
            for (DynamicObject order : purOrderBills) {
                Long orderId = order.getLong("id");
                Long conmBillId = order.getLong("billentry.conbillid");
                if(conmBillId==null||conmBillId.longValue()==0){
                    continue;
                }
                Set<Long> conmIdSet = orderIdToConmIdsMap.get(orderId);
                if (conmIdSet == null) {
                    conmIdSet= new HashSet<>(16);
                    conmIdSet.add(conmBillId);
                    orderIdToConmIdsMap.put(orderId, conmIdSet);
                } else {
                    conmIdSet.add(conmBillId);
                }
            }
            purOrderBills.clear();
        }
        Set<Long> hadMultiConmsOrderId = new HashSet<>(16);
        if(!orderIdToConmIdsMap.isEmpty()){
            for (Map.Entry<Long, Set<Long>> entrySet : orderIdToConmIdsMap.entrySet()) {
                Long poId = entrySet.getKey();
                if(poId==null||poId.longValue()==0) {
                    continue;
                }
                Set<Long> conIdSet = entrySet.getValue();
                // Example: order 7 has entries referencing contracts 1 and 2, so it is marked
                // here. Both contracts are then removed below, because their order sets contain 7.
                if (conIdSet == null || conIdSet.size() <= 1) {
                    continue;
                }
                hadMultiConmsOrderId.add(entrySet.getKey());
            }
        }
        Iterator<Map.Entry<Long, Set<Long>>> iterator = conmIdAndPoIdsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Set<Long>> next = iterator.next();
            Set<Long> oneConmPoIds = next.getValue();
            Long conmId = next.getKey();
            if (oneConmPoIds == null || oneConmPoIds.isEmpty()) {
                continue;
            }
            for (Long orderId : hadMultiConmsOrderId) {
                if (oneConmPoIds.contains(orderId)) {
                    conmInfoMap.remove(conmId);
                    iterator.remove();

                    break;
                }
            }
        }
        Set<Long> ids = new HashSet<>(10);
        conmIdAndPoIdsMap.values().forEach(poids ->{
            ids.addAll(poids);
        });
        Set<Long> allConmIds = conmIdAndPoIdsMap.keySet();
        Iterator<Map.Entry<String, POBillInfo>> poIt = poInfoMap.entrySet().iterator();
        while (poIt.hasNext()){
            POBillInfo poBillInfo = poIt.next().getValue();
            if(poBillInfo==null){
                poIt.remove();
                continue;
            }
            if(poBillInfo.getCoreBillSettleOrgId()==null||poBillInfo.getCoreBillReceiveSupplierId()==null){
                poIt.remove();
                continue;
            }
            // When no contract relation remains, every order holder with a settlement org and
            // receive supplier is kept. Otherwise, orders outside the remaining relation are
            // removed, including orders paid directly that belong to no contract.
            if(ids.isEmpty()||ids.contains(poBillInfo.getCoreBillId())){
                continue;
            }
            poIt.remove();
        }
        Iterator<Map.Entry<Long,ConmBillInfo>> conmIt = conmInfoMap.entrySet().iterator();
        while (conmIt.hasNext()){
            ConmBillInfo conmBillInfo = conmIt.next().getValue();
            if(conmBillInfo==null){
                conmIt.remove();
                continue;
            }
            if(conmBillInfo.getConmReceiveSupplierId()==null){
                conmIt.remove();
                continue;
            }
            // allConmIds is a live view of the relation map, so contracts removed above are
            // excluded here. A contract holder without a receive supplier is always removed.
            if(allConmIds.isEmpty()||allConmIds.contains(conmBillInfo.getConmId())){
                continue;
            }
            conmIt.remove();
        }
        // Links each surviving contract to its orders and each order holder to its contract. An
        // order present in several relations keeps whichever contract is iterated last.
        for (Map.Entry<Long, Set<Long>> entry : conmIdAndPoIdsMap.entrySet()) {
            Long conmBillId = entry.getKey();
            Set<Long> poIdSet = entry.getValue();
            ConmBillInfo conmBillInfo = conmInfoMap.get(conmBillId);
            if(conmBillInfo!=null){
            conmBillInfo.setPoIds(poIdSet);}
            for (Map.Entry<String, POBillInfo> poBillInfoEntry : poInfoMap.entrySet()) {
                POBillInfo poBillInfo = poBillInfoEntry.getValue();
                if(poBillInfo==null){
                    continue;
                }
                Long poId = poBillInfo.getCoreBillId();
                if (poIdSet == null || !poIdSet.contains(poId)) {
                    continue;
                }
                poBillInfo.setConmId(conmBillId);
            }
        }
    }


    /**
     * The first mode compares the contract's tax-inclusive total with this payment plus earlier
     * payments. The AP mode compares it with this prepayment plus the AP-locked amount plus
     * earlier prepayments. Contracts whose receive supplier is not the pay bill payee are not
     * compared. Contracts over the total go to the tolerance check, and each pay bill of a failing
     * contract gets one message.
     */
    private Map<Long, String> validConm(Map<Long, ConmBillInfo> conmInfoMap, Map<Long, Long> supplierMasterIdMap, Map<Long, Integer> currencyPrecisionMap, boolean isCheckApLockedAmt) {
        Map<Long, String> errorMsg = new HashMap<>(10);
        if(conmInfoMap.isEmpty()){
            return errorMsg;
        }
        Iterator<Map.Entry<Long, ConmBillInfo>> iterator = conmInfoMap.entrySet().iterator();
        Map<Long, ConmBillInfo> checkTolerance = new HashMap<>(10);
        while (iterator.hasNext()) {
            Map.Entry<Long, ConmBillInfo> next = iterator.next();
            if(next==null){
                continue;
            }
            ConmBillInfo conmBillInfo = next.getValue();
            Long conmReceiveSupplierId = conmBillInfo.getConmReceiveSupplierId();
            Long payBillPayeeId = conmBillInfo.getPayBillPayeeId();
            if(conmReceiveSupplierId==null||payBillPayeeId==null){
                continue;
            }
            if(conmReceiveSupplierId.compareTo(payBillPayeeId)!=0){
                continue;
            }
            BigDecimal conmAmount = conmBillInfo.getConmAmount()==null?BigDecimal.ZERO:conmBillInfo.getConmAmount();
            BigDecimal paidAmount;
            BigDecimal currentAmount;
            if(!isCheckApLockedAmt) {
                currentAmount = conmBillInfo.getCurrentAmount() == null ? BigDecimal.ZERO : conmBillInfo.getCurrentAmount();
                paidAmount = conmBillInfo.getPaidAmount() == null ? BigDecimal.ZERO : conmBillInfo.getPaidAmount();
            }else {
                currentAmount =conmBillInfo.getCurrentPrePayAmount()==null?BigDecimal.ZERO:conmBillInfo.getCurrentPrePayAmount();
                BigDecimal paidPrePayAmount =conmBillInfo.getPaidPrePayAmount()==null?BigDecimal.ZERO:conmBillInfo.getPaidPrePayAmount();
                paidAmount =conmBillInfo.getApLockedAmt()==null?BigDecimal.ZERO:conmBillInfo.getApLockedAmt();
                paidAmount=paidAmount.add(paidPrePayAmount);
            }
            // Example: total 1000, this payment 300 and earlier payments 700 gives 1000, which
            // passes. Earlier payments of 800 give 1100, which goes to the tolerance check.
            if (conmAmount.compareTo(currentAmount.add(paidAmount)) >=0) {
                conmBillInfo.setSuccess(Boolean.TRUE);
                continue;
            }
            checkTolerance.put(next.getKey(),conmBillInfo);
        }
        if(checkTolerance.isEmpty()){
            return errorMsg;
        }
        //回溯验证采购合同
        Set<Long> overToleranceIds =conmProcessTolerance(checkTolerance,supplierMasterIdMap,currencyPrecisionMap,isCheckApLockedAmt);
        // Contracts skipped by the supplier check are also marked successful here, unless the
        // tolerance result names them.
        for(Map.Entry<Long, ConmBillInfo> entry:conmInfoMap.entrySet()){
            Long key = entry.getKey();
            ConmBillInfo conmBillInfo = entry.getValue();
            if(overToleranceIds.contains(key)){
                conmBillInfo.setSuccess(Boolean.FALSE);
                Map<Long, String> map = conmBillInfo.getPayBillIdAndBillNoMap();
                for (Map.Entry<Long, String> conEntry : map.entrySet()) {
                    errorMsg.put(conEntry.getKey(),String.format(ResManager.loadKDString(
                            "单据编号%1$s，按采购合同查询的付款单累计付款金额超过采购合同%2$s的价税合计，操作失败，请检查。",
                            "PurConmServiceImpl_8", "scmc-conm-mservice"),conEntry.getValue(),conmBillInfo.getConmBillNo()));
                }
            }else{
                conmBillInfo.setSuccess(Boolean.TRUE);
            }
        }
        return errorMsg;
    }

    /**
     * Sends one parameter map per contract to the AP tolerance service, keyed by contract id. The
     * control value is paid plus current, and the contrast value is the contract total. Ids in
     * overpks fail. Ids in failtomatch fail only when the figure is strictly greater than the
     * total. Example: 1050 against 1000 fails, while 1000 against 1000 passes.
     */
    private Set<Long> conmProcessTolerance(Map<Long, ConmBillInfo> checkTolerance, Map<Long, Long> supplierMasterIdMap, Map<Long, Integer> currencyPrecisionMap, boolean isCheckApLockedAmt) {
        Set<Long> overToleranceId = new HashSet<>(16);
        List<Map<String, Object>> params = new ArrayList<>(16);

        Iterator<Map.Entry<Long, ConmBillInfo>> iterator = checkTolerance.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, ConmBillInfo> next = iterator.next();
            ConmBillInfo conmBillInfo = next.getValue();
            Long conmId = next.getKey();
            Long conmReceiveSupplierId = conmBillInfo.getConmReceiveSupplierId();
            BigDecimal paidAmount;
            BigDecimal currentAmount;
            if(isCheckApLockedAmt){
                paidAmount = conmBillInfo.getApLockedAmt()==null?BigDecimal.ZERO:conmBillInfo.getApLockedAmt();
                currentAmount =conmBillInfo.getCurrentPrePayAmount()==null?BigDecimal.ZERO:conmBillInfo.getCurrentPrePayAmount();
                BigDecimal paidPrePayAmount =conmBillInfo.getPaidPrePayAmount()==null?BigDecimal.ZERO:conmBillInfo.getPaidPrePayAmount();
                paidAmount=paidAmount.add(paidPrePayAmount);
            }else{
                currentAmount =conmBillInfo.getCurrentAmount()==null?BigDecimal.ZERO:conmBillInfo.getCurrentAmount();
                paidAmount =conmBillInfo.getPaidAmount()==null?BigDecimal.ZERO:conmBillInfo.getPaidAmount();
            }
            BigDecimal coreTotalAllAmount = conmBillInfo.getConmAmount()==null?BigDecimal.ZERO:conmBillInfo.getConmAmount();
            Long conmSettleCurrency = conmBillInfo.getConmSettleCurrencyId()==null?0L:conmBillInfo.getConmSettleCurrencyId();
            // A currency with no loaded precision is sent with precision 10.
            Integer currencyPrecision = currencyPrecisionMap.get(conmBillInfo.getConmSettleCurrencyId()) == null ? 10 : currencyPrecisionMap.get(conmBillInfo.getConmSettleCurrencyId());
            Map<String, Object> param = new HashMap<>(10);
            param.put("pk", conmId);
            // The supplier is sent as its master id from the map. A supplier that is not in the
            // map is sent as null.
            param.put("bd_supplier", supplierMasterIdMap.get(conmReceiveSupplierId));
            //累加本单和已付款金额
            param.put("controlvalue", paidAmount.add(currentAmount));
            param.put("contrastvalue", coreTotalAllAmount);
            param.put("bd_currency", conmSettleCurrency);
            //默认币别精度
            param.put("precision", currencyPrecision);
            params.add(param);
        }
        if (!params.isEmpty()) {
            // 容差结果
            Map<String, Object> results = null;
            log.info("容差传参："+ SerializationUtils.toJsonString(params));
            results = (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "ap", "ToleranceMatchService",
                    "getAllResult", new Object[]{"cas_paybill", "conm_purcontract", "e_payableamt", "totalallamount", params});
            log.info("合同容差返回值："+ SerializationUtils.toJsonString(results));
            // overpks主要放的是超过容差后的单据的id。
            List<Long> overpks = (List<Long>) results.get("overpks");
            // failtomatchIds 主要放是的没有进行容差校验的采购合同的id
            List<Long> failtomatchIds = (List<Long>) results.get("failtomatch");
            if(overpks!=null&&!overpks.isEmpty()){
                overToleranceId.addAll(overpks);
            }
            if(failtomatchIds!=null&&!failtomatchIds.isEmpty()){
                for(Long conmIdfailToMatch :failtomatchIds){
                    ConmBillInfo conmBillInfo = checkTolerance.get(conmIdfailToMatch);
                    BigDecimal paidAmount;
                    BigDecimal currentAmount;
                    if(isCheckApLockedAmt){
                        paidAmount = conmBillInfo.getApLockedAmt()==null?BigDecimal.ZERO:conmBillInfo.getApLockedAmt();
                        currentAmount =conmBillInfo.getCurrentPrePayAmount()==null?BigDecimal.ZERO:conmBillInfo.getCurrentPrePayAmount();
                        BigDecimal paidPrePayAmount =conmBillInfo.getPaidPrePayAmount()==null?BigDecimal.ZERO:conmBillInfo.getPaidPrePayAmount();
                        paidAmount=paidAmount.add(paidPrePayAmount);
                    }else{
                        paidAmount =conmBillInfo.getPaidAmount()==null?BigDecimal.ZERO:conmBillInfo.getPaidAmount();
                        currentAmount =conmBillInfo.getCurrentAmount()==null?BigDecimal.ZERO:conmBillInfo.getCurrentAmount();
                    }
                    BigDecimal conmTotalAllAmount = conmBillInfo.getConmAmount()==null?BigDecimal.ZERO:conmBillInfo.getConmAmount();
                    if(paidAmount.add(currentAmount).compareTo(conmTotalAllAmount)>0){
                        overToleranceId.add(conmIdfailToMatch);
                    }
                }
            }
        }
        return overToleranceId;
    }

    /**
     * 校验付款金额是否超过采购订单价税合计，超出时再做容差校验
     * @param poInfoMap  采购订单
     * @param supplierMasterIdMap 供应商
     * @param currencyPrecisionMap 币别
     * @return  有错误的付款单及其错误原因
     */
    private Map<Long, String> validPO(Map<String, POBillInfo> poInfoMap, Map<Long, Long> supplierMasterIdMap, Map<Long, Integer> currencyPrecisionMap,boolean isCheckApLocked) {
        // Same two-mode check as validConm, but for order holders keyed by org_bill_supplier and
        // without the payee comparison. In AP mode the figure is the locked amount plus this
        // prepayment plus earlier prepayments. In the first mode it is earlier payments plus this
        // payment.
        Map<Long, String> errorMsg = new HashMap<>(10);
        if(poInfoMap.isEmpty()){
            return errorMsg;
        }
        Iterator<Map.Entry<String, POBillInfo>> iterator = poInfoMap.entrySet().iterator();
        Map<String,POBillInfo> checkTolerance = new HashMap<>(10);
        while (iterator.hasNext()) {
            Map.Entry<String, POBillInfo> next = iterator.next();
            POBillInfo poBillInfo = next.getValue();
            BigDecimal coreTotalAllAmount = poBillInfo.getCoreTotalAllAmount()==null?BigDecimal.ZERO:poBillInfo.getCoreTotalAllAmount();
            BigDecimal currentPaidAmount;
            BigDecimal paidPrePayAmt=poBillInfo.getPaidPrePayAmount() == null ? BigDecimal.ZERO : poBillInfo.getPaidPrePayAmount();
            if(isCheckApLocked){
                //应付已锁定金额 + 本次预付款 + 已预付款
                BigDecimal currentAmount =poBillInfo.getCurrentPrePayAmount()==null?BigDecimal.ZERO:poBillInfo.getCurrentPrePayAmount();
                BigDecimal apLockedAmt =poBillInfo.getApLockedAmt()==null?BigDecimal.ZERO:poBillInfo.getApLockedAmt();
                currentPaidAmount =apLockedAmt.add(currentAmount).add(paidPrePayAmt);
            } else{
                BigDecimal currentAmount =poBillInfo.getCurrentAmount()==null?BigDecimal.ZERO:poBillInfo.getCurrentAmount();
                BigDecimal paidAmount =poBillInfo.getPaidAmount()==null?BigDecimal.ZERO:poBillInfo.getPaidAmount();
                currentPaidAmount =paidAmount.add(currentAmount);
            }
            // Example: total 500, earlier payments 300 and this payment 250 gives 550, which goes
            // to the tolerance check; a figure of 500 or less passes directly.
            if (coreTotalAllAmount.compareTo(currentPaidAmount) >=0) {
                poBillInfo.setSuccess(Boolean.TRUE);
                continue;
            }
            checkTolerance.put(next.getKey(), poBillInfo);
        }
        if(checkTolerance.isEmpty()){
            return errorMsg;
        }
        //回溯验证采购单
        Set<String> overToleranceId = processTolerance(checkTolerance,supplierMasterIdMap,currencyPrecisionMap,isCheckApLocked);
        // Every holder is given a result here. Holders named by the tolerance result fail and add
        // one message per pay bill, and all others pass.
        for (Map.Entry<String, POBillInfo> poBillInfoEntry : poInfoMap.entrySet()) {
            if(poBillInfoEntry==null){
                continue;
            }
            String demKey = poBillInfoEntry.getKey();
            POBillInfo poBillInfo = poBillInfoEntry.getValue();
            if(overToleranceId.contains(demKey)){
                poBillInfo.setSuccess(Boolean.FALSE);
                Map<Long, String> map = poBillInfo.getPayBillIdAndBillNoMap();
                for (Map.Entry<Long, String> entry : map.entrySet()) {
                    errorMsg.put(entry.getKey(),String.format(ResManager.loadKDString(
                            "单据编号%1$s，按采购订单查询的付款单累计付款金额超过采购订单%2$s的价税合计，操作失败，请检查。",
                            "PurConmServiceImpl_5", "scmc-conm-mservice"),entry.getValue(),poBillInfo.getCoreBillNo()));
                }
            }else{
                poBillInfo.setSuccess(Boolean.TRUE);
            }
        }
        return errorMsg;
    }


    /**
     * Drops holders whose core bill allows over-payment, so those bills are never checked. The
     * flag must already have been filled by addPoInfo or addConmInfo.
     */
    private void filterByIsOverPayFlag(Map<String, POBillInfo> poInfoMap, Map<Long, ConmBillInfo> conmInfoMap) {
        if(poInfoMap.isEmpty()&&conmInfoMap.isEmpty()){
            return ;
        }
        Iterator<Map.Entry<String, POBillInfo>> poIt = poInfoMap.entrySet().iterator();
        while (poIt.hasNext()){
            POBillInfo poBillInfo = poIt.next().getValue();
            Boolean coreBillIsAllowOverPay = poBillInfo.getCoreBillIsAllowOverPay();
            if(coreBillIsAllowOverPay){
                poIt.remove();
            }
        }
        Iterator<Map.Entry<Long, ConmBillInfo>> conmIt = conmInfoMap.entrySet().iterator();
        while (conmIt.hasNext()){
            ConmBillInfo conmBillInfo = conmIt.next().getValue();
            if(conmBillInfo.getConmIsAllowOverPay()){
                conmIt.remove();
            }
        }
    }

    /**
     * 累加已有付款单的已付款金额和已预付金额
     * @param poInfoMap
     * @param conmInfoMap
     */
    private void addPaidAmount(Map<String, POBillInfo> poInfoMap, Map<Long, ConmBillInfo> conmInfoMap) {
        // Queries earlier pay bills for the remaining orders and contracts and adds their payable
        // minus refund amounts to the holders' paid totals. Pay bills from this batch are skipped,
        // so they are not counted again on top of the current amounts.
        if(poInfoMap.isEmpty()&&conmInfoMap.isEmpty()){
            return ;
        }
        Map<String, Long> conmDemKeyAndConmId = getAllConmDemKey(conmInfoMap);
        List<QFilter> filters = getQueryPayBillFilter(poInfoMap, conmInfoMap);
        Set<Long> currnetPayBillIdSet = new HashSet<>(10);
        poInfoMap.values().forEach(info->{
            currnetPayBillIdSet.addAll(info.getPayBillIds());
        });
        conmInfoMap.values().forEach(info->{
            currnetPayBillIdSet.addAll(info.getPayBillIds());
        });
        try(DataSet payBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_paybill",
                String.join(",", getQueryPayBillField()), filters.toArray(new QFilter[0]), null)) {
            //以单据状态、付款类型为维度求和
            DataSet sumPaidAmountDataSet = payBillDataSet.groupBy(new String[]{"corebillid","settleorg","payee","id","paymenttype","billstatus"}).sum("e_payableamt-e_refundamt","paidamount").finish().select("id,billstatus,paymenttype,corebillid,settleorg,payee,paidamount");
            for (Row row : sumPaidAmountDataSet) {
                Long id = row.getLong("id");
                if(currnetPayBillIdSet.contains(id)){
                    continue;
                }
                String paymenttype = row.getString("paymenttype");
                String billstatus = row.getString("billstatus");
                //核心单据id
                Long coreBillId = row.getLong("corebillid");
                Long settleOrgId = row.getLong("settleorg");
                Long payee = row.getLong("payee");
                BigDecimal payBillPaidamount = row.getBigDecimal("paidamount")==null ? BigDecimal.ZERO : row.getBigDecimal("paidamount");
                // Order holders match on org_bill_payee. A row can also match a contract through
                // the bill_payee key, so a payment on an order of a contract counts toward both.
                String validDemKey =getValidDemKey(settleOrgId,coreBillId,payee);
                if(validDemKey!=null) {
                    POBillInfo poBillInfo = poInfoMap.get(validDemKey);
                    if (poBillInfo != null) {
                        BigDecimal paidAmount = poBillInfo.getPaidAmount()==null?BigDecimal.ZERO : poBillInfo.getPaidAmount();
                        poBillInfo.setPaidAmount(paidAmount.add(payBillPaidamount));
                        // A prepayment adds to the paid prepay total only when its status is
                        // neither D nor I; it still counts toward the paid total above.
                        if(paymenttype != null && PAYTYPE_PREPAY.equals(paymenttype)  &&  billstatus != null && !"D".equals(billstatus) && !"I".equals(billstatus)){
                            BigDecimal prePayAmt = poBillInfo.getPaidPrePayAmount() == null ? BigDecimal.ZERO : poBillInfo.getPaidPrePayAmount().add(payBillPaidamount);
                            poBillInfo.setPaidPrePayAmount(prePayAmt);
                        }
                    }
                }
                if(conmDemKeyAndConmId.isEmpty()){
                    continue;
                }
                String conmValidDemKey = getConmValidDemKey(coreBillId, payee);
                //采购合同id
                Long conmId = conmDemKeyAndConmId.get(conmValidDemKey);
                if (conmId != null) {
                    ConmBillInfo conmBillInfo = conmInfoMap.get(conmId);
                    if (conmBillInfo != null) {
                        BigDecimal conmPaidAmount = conmBillInfo.getPaidAmount()==null?BigDecimal.ZERO : conmBillInfo.getPaidAmount();
                        conmBillInfo.setPaidAmount(conmPaidAmount.add(payBillPaidamount));
                        if(paymenttype != null && PAYTYPE_PREPAY.equals(paymenttype)  && billstatus != null  &&
                                !"D".equals(billstatus) && !"I".equals(billstatus)){
                            BigDecimal prePayAmt = conmBillInfo.getPaidPrePayAmount() == null ? BigDecimal.ZERO : conmBillInfo.getPaidPrePayAmount().add(payBillPaidamount);
                            conmBillInfo.setPaidPrePayAmount(prePayAmt);
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: contract 1 with receive supplier 30 and orders 6 and 7 yields keys 1_30, 6_30 and
     * 7_30, all mapped to contract 1.
     */
    private Map<String, Long> getAllConmDemKey(Map<Long, ConmBillInfo> conmInfoMap) {
        if(conmInfoMap.isEmpty()){
            return new HashMap<>();
        }
        Map<String, Long> conmDemKey = new HashMap<>(conmInfoMap.size());
        for (ConmBillInfo conmBillInfo : conmInfoMap.values()) {
            Long conmId = conmBillInfo.getConmId();
            Long conmReceiveSupplierId = conmBillInfo.getConmReceiveSupplierId();
            conmDemKey.put(getConmValidDemKey(conmId,conmReceiveSupplierId),conmId);
            Set<Long> poIds = conmBillInfo.getPoIds();
            if(poIds==null||poIds.isEmpty()){
                continue;
            }
            for (Long poId : poIds) {
                conmDemKey.put(getConmValidDemKey(poId,conmReceiveSupplierId),conmId);
            }
        }
        return conmDemKey;
    }



    /**
     * Limits earlier pay bills to the core bills of all holders, including orders linked to
     * contracts. It also excludes statuses F, G, H and A, keeps only payees among the holders'
     * receive suppliers, and, when a creation time is known, keeps only business dates from the
     * start of the earliest creation day.
     */
    private List<QFilter> getQueryPayBillFilter(Map<String, POBillInfo> poInfoMap, Map<Long, ConmBillInfo> conmInfoMap) {
        Date earliestTime = getEarliestCreateTime(poInfoMap,conmInfoMap);
        Set<Long> allCoreBillIds=new HashSet<>(10);
        Set<Long> allReciSupplierIds=new HashSet<>(10);
        for (Map.Entry<String, POBillInfo> entry : poInfoMap.entrySet()) {
            POBillInfo poBillInfo = entry.getValue();
            allCoreBillIds.add(poBillInfo.getCoreBillId());
            allReciSupplierIds.add(poBillInfo.getCoreBillReceiveSupplierId());
        }

        for (ConmBillInfo conmBillInfo : conmInfoMap.values()) {
            allCoreBillIds.add(conmBillInfo.getConmId());
            Set<Long> poIds = conmBillInfo.getPoIds();
            if(poIds!=null&&!poIds.isEmpty()){
                allCoreBillIds.addAll(poIds);
            }
            allReciSupplierIds.add(conmBillInfo.getConmReceiveSupplierId());
        }

        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("entry.e_corebillid", QCP.in, allCoreBillIds));
        filters.add(new QFilter("billstatus", QCP.not_in, new String[] {"F", "G", "H", "A"}));
        // 查询>=最早单据的创建时间
        if(earliestTime!=null) {
            filters.add(new QFilter("bizdate", ">=", DateUtils.getStartOfDay(earliestTime)));
        }
        filters.add(new QFilter("payee",QCP.in,allReciSupplierIds));
        return filters;
    }

    /**
     * Copies header values and the summed tax-inclusive amount onto contract holders already in
     * the map. Rows for other ids are ignored, and the same map is returned.
     */
    private Map<Long, ConmBillInfo> addConmInfo(Map<Long, ConmBillInfo> conmInfoMap, DataSet dataSet) {
        for (Row row : dataSet) {
            Long id = row.getLong("id");
            ConmBillInfo conmBillInfo = conmInfoMap.get(id);
            if(conmBillInfo!=null) {
                conmBillInfo.setConmBillNo(row.getString("billno"));
                conmBillInfo.setConmId(id);
                conmBillInfo.setConmAmount(row.getBigDecimal("billentry.amountandtax"));
                conmBillInfo.setConmCreateTime(row.getDate("createtime"));
                conmBillInfo.setConmIsAllowOverPay(row.getBoolean("isallowoverpay"));
                conmBillInfo.setConmSettleCurrencyId(row.getLong("settlecurrency"));
                conmBillInfo.setConmReceiveSupplierId(row.getLong("receivesupplier"));
                conmBillInfo.setConmInvoiceSupplierId(row.getLong("invoicesupplier"));
            }
        }
        return conmInfoMap;
    }

    /**
     * 添加采购订单的结算相关数据和头表相关数据，并登记订单分录关联的采购合同
     * @param poInfoMap
     * @param queryPoInfo
     * @param conmBillInfoMap
     */
    private Map<String, POBillInfo> addPoInfo(Map<String, POBillInfo> poInfoMap, List<Map<String, Object>> queryPoInfo, Map<Long, ConmBillInfo> conmBillInfoMap) {
        // For each order from the order service, each entry is matched to the holder keyed
        // settleOrg_orderId_receiveSupplier. So a payment is checked only when its org and payee
        // equal the entry's org and the order's receive supplier. Matched entries add their
        // amountandtax to the holder total, and header fields are set once. Example: entries of
        // 300 and 200 under one org give 500.
        for(Map<String, Object> poInfo:queryPoInfo){
            Long poId = (Long)poInfo.get("billid");
            Boolean isallowoverpay = (Boolean)poInfo.get("isallowoverpay");
            Long settleCurrency = (Long)poInfo.get("settlecurrency");
            Long poReceivesupplier = poInfo.get("receivesupplier")==null?0L:(Long)poInfo.get("receivesupplier");
            Long poInvoiceSupplier = poInfo.get("invoicesupplier")==null?0L:(Long)poInfo.get("invoicesupplier");
            Date createtime = (Date)poInfo.get("createtime");
            String coreBillNo = (String)poInfo.get("billno");
            List<Map<String, Object>> entryinfoList = (List<Map<String, Object>>) poInfo.get("entryinfo");
            // Orders returned without entries match no holder and are skipped.
            if (entryinfoList == null || entryinfoList.isEmpty()) {
                continue;
            }
            for(Map<String, Object> poEntryInfo:entryinfoList){
                Long settleOrg = poEntryInfo.get("settleorg")==null?0L:(Long)poEntryInfo.get("settleorg");
                String validDemKey = getValidDemKey(settleOrg,poId,poReceivesupplier);
                BigDecimal amountandtax = poEntryInfo.get("amountandtax")==null? BigDecimal.ZERO:(BigDecimal)poEntryInfo.get("amountandtax");
                POBillInfo poBillInfo = poInfoMap.get(validDemKey);
                if(poBillInfo!=null){
                    BigDecimal coreTotalAllAmount = poBillInfo.getCoreTotalAllAmount()==null?BigDecimal.ZERO:poBillInfo.getCoreTotalAllAmount();
                    poBillInfo.setCoreTotalAllAmount(coreTotalAllAmount.add(amountandtax));
                    if(poBillInfo.getCoreBillNo()==null){
                        poBillInfo.setCoreBillNo(coreBillNo);
                    }
                    if(poBillInfo.getCoreBillCreateTime()==null){
                        poBillInfo.setCoreBillCreateTime(createtime);
                    }
                    if(poBillInfo.getCoreBillSettleCurrency()==null){
                        poBillInfo.setCoreBillSettleCurrency(settleCurrency);
                    }
                    if(poBillInfo.getCoreBillReceiveSupplierId()==null){
                        poBillInfo.setCoreBillReceiveSupplierId(poReceivesupplier);
                    }
                    if(poBillInfo.getCoreInvoiceSupplierId()==null){
                        poBillInfo.setCoreInvoiceSupplierId(poInvoiceSupplier);
                    }
                    if(poBillInfo.getCoreBillSettleOrgId()==null){
                        poBillInfo.setCoreBillSettleOrgId(settleOrg);
                    }
                    if(poBillInfo.getCoreBillIsAllowOverPay()==null){
                        poBillInfo.setCoreBillIsAllowOverPay(isallowoverpay);
                    }
                    // Entries with no contract reference, null or 0, link no contract.
                    Object conbillid = poEntryInfo.get("conbillid");
                    if(conbillid==null||Long.compare(0,(Long) conbillid)==0){
                        continue;
                    }
                    // Contracts referenced by a matched order entry are registered for checking,
                    // keeping what pay bills on the contract itself already gave it. They inherit
                    // the order's pay bills, and its payee when they have none, so a contract
                    // failure is reported against those bills.
                    ConmBillInfo conmBillInfo = conmBillInfoMap.computeIfAbsent((Long)conbillid, id -> new ConmBillInfo());
                    conmBillInfo.getPayBillIdAndBillNoMap().putAll(poBillInfo.getPayBillIdAndBillNoMap());
                    if(conmBillInfo.getPayBillPayeeId()==null){
                        conmBillInfo.setPayBillPayeeId(poBillInfo.getPayBillPayeeId());
                    }
                }
            }
        }
        return poInfoMap;
    }

    /**
     * Example: org 10, bill 200 and supplier 30 give 10_200_30. If any part is null the result is
     * null, which matches no holder.
     */
    private String getValidDemKey(Long settleOrgId, Long billId,Long recSupplierId) {
        if(settleOrgId!=null&&billId!=null&&recSupplierId!=null){
            StringBuilder sb = new StringBuilder();
            sb.append(settleOrgId).append('_').append(billId).append('_').append(recSupplierId);
            return sb.toString();
        }
        return null;
    }

    /**
     * Example: bill 1 and supplier 30 give 1_30. If either part is null the result is null.
     */
    private String getConmValidDemKey( Long billId,Long recSupplierId) {
        if(billId!=null&&recSupplierId!=null){
            StringBuilder sb = new StringBuilder();
            sb.append(billId).append('_').append(recSupplierId);
            return sb.toString();
        }
        return null;
    }
    /**
     * 获取付款单关联的合同数据
     * key:合同ID
     * @param payBills
     * @return
     */
    private Map<Long, ConmBillInfo> getConmBillInfo(List<Map<String, Object>> payBills, Map<Long, Set<Long>> queryConmIds) {
        // Builds one holder per contract id from pay bill rows whose core type is the purchase
        // contract. Each row adds payable minus refund to the current amount, and prepay rows also
        // add it to the current prepayment. The first payee and org seen are kept. Rows without a
        // core id, an org or either amount are skipped.
        Map<Long, ConmBillInfo> conmInfoMap = new HashMap<>(10);
        for (Map<String, Object> payBill : payBills) {
            if(payBill==null){
                continue;
            }
            Long payBillId = (Long)payBill.get("id");
            String payBillNo = (String)payBill.get("billno");
            Long payee =(Long) payBill.get("payee");
            List<Map<String, Object>> payBillEntry = (List<Map<String, Object>>) payBill.get("entry");
            if (payBillEntry == null || payBillEntry.isEmpty()) {
                continue;
            }
            for (Map<String, Object> payBillRow : payBillEntry) {
                String coreBillEntity = (String) payBillRow.get("e_corebilltype");
                if(coreBillEntity==null){
                    continue;
                }
                if (!"conm_purcontract".equals(coreBillEntity)) {
                    continue;
                }
                //付款类型字段
                String paymenttypeBiztype=payBillRow.get("e_paymenttype_biztype")instanceof String?(String)payBillRow.get("e_paymenttype_biztype"):"";
                Long coreBillId = (Long) payBillRow.get("e_corebillid");
                BigDecimal payableAmt = (BigDecimal) payBillRow.get("e_payableamt");
                BigDecimal refundAmt = (BigDecimal) payBillRow.get("e_refundamt");
                Long settleOrgId = 0L;
                Object settleorg = payBillRow.get("settleorg");
                if(settleorg != null){
                    // The org can arrive either as a loaded object, whose primary key is used, or
                    // as a bare id.
                    settleOrgId = settleorg instanceof DynamicObject ? (Long)((DynamicObject)settleorg).getPkValue() : (Long)settleorg;
                }
                //核心单据id和核算组织id不为0且金额不为空时才累加
                if (coreBillId == null || coreBillId == 0 || payableAmt == null || refundAmt == null || settleOrgId == 0) {
                    continue;
                }
                boolean isPrePay = PAYTYPE_PREPAY.equals(paymenttypeBiztype);
                ConmBillInfo conmBillInfo = conmInfoMap.get(coreBillId);
                if(conmBillInfo==null){
                    conmBillInfo = new ConmBillInfo(payBillId,payBillNo);
                }else {
                    // 已存在则追加付款单
                    conmBillInfo.getPayBillIdAndBillNoMap().put(payBillId, payBillNo);
                }
                BigDecimal amount = payableAmt.subtract(refundAmt);
                BigDecimal currentAmount =conmBillInfo.getCurrentAmount()==null?BigDecimal.ZERO:conmBillInfo.getCurrentAmount();
                BigDecimal currentPrePayAmount =conmBillInfo.getCurrentPrePayAmount()==null?BigDecimal.ZERO:conmBillInfo.getCurrentPrePayAmount();
                if(isPrePay){
                    currentPrePayAmount=currentPrePayAmount.add(amount);
                }
                conmBillInfo.setCurrentPrePayAmount(currentPrePayAmount);
                conmBillInfo.setCurrentAmount(currentAmount.add(amount));
                if(conmBillInfo.getPayBillPayeeId()==null){
                    conmBillInfo.setPayBillPayeeId(payee);
                }
                if(conmBillInfo.getPayBillSettleOrgId()==null){
                    conmBillInfo.setPayBillSettleOrgId(settleOrgId);
                }
                conmInfoMap.put(coreBillId,conmBillInfo);
                queryConmIds.put(coreBillId,new HashSet<>(1));
            }
        }
        return conmInfoMap;
    }

    /**
     * 获取付款单关联的采购订单数据
     *  - 本次付款金额;
     *  - 本次预付款金额;
     *
     *  key:核算组织id_采购订单id_收款供应商id
     * @param payBills
     * @return
     */
    private Map<String, POBillInfo> getPOBillInfo(List<Map<String, Object>> payBills,Map<Long, Set<Long>> queryPoIds) {
        //key相同的付款单合并到同一个POBillInfo，并累加金额
        Map<String,POBillInfo> coreBillDemAndPayAmountMap = new HashMap<>(10);
        // Example: two rows on order 200, org 10 and payee 30, of 100 minus 0 and 50 minus 10,
        // merge into one holder with current amount 140. If the second is a prepay row, the
        // current prepayment is 40. A row with another org or payee starts its own holder.
        for (Map<String, Object> payBill : payBills) {
            if(payBill==null){
                continue;
            }
            Long payBillId = (Long)payBill.get("id");
            String payBillNo = (String)payBill.get("billno");
            Long payee =(Long) payBill.get("payee");
            List<Map<String, Object>> payBillEntry = (List<Map<String, Object>>) payBill.get("entry");
            if (payBillEntry == null || payBillEntry.isEmpty()) {
                continue;
            }
            for (Map<String, Object> payBillRow : payBillEntry) {
                String coreBillEntity = (String) payBillRow.get("e_corebilltype");
                if(coreBillEntity==null){
                    continue;
                }
                if (!"pm_purorderbill".equals(coreBillEntity)) {
                    continue;
                }
                Long coreBillId = (Long) payBillRow.get("e_corebillid");
                //付款类型字段
                String paymenttypeBiztype = payBillRow.get("e_paymenttype_biztype")instanceof String?(String)payBillRow.get("e_paymenttype_biztype"):"";
                BigDecimal payableAmt = (BigDecimal) payBillRow.get("e_payableamt");
                BigDecimal refundAmt = (BigDecimal) payBillRow.get("e_refundamt");
                Long settleOrgId = 0L;
                Object settleorg = payBillRow.get("settleorg");
                if (settleorg != null) {
                    settleOrgId = settleorg instanceof DynamicObject ? (Long) ((DynamicObject) settleorg).getPkValue() : (Long) settleorg;
                }
                //核心单据id和核算组织id不为0且金额不为空时才累加
                if (coreBillId==null||coreBillId==0||payableAmt==null||refundAmt==null||settleOrgId==0) {
                    continue;
                }
                String validDemKey = getValidDemKey(settleOrgId,coreBillId,payee);
                POBillInfo coreBillInfo = coreBillDemAndPayAmountMap.get(validDemKey);
                if(coreBillInfo==null){
                    //存入单据编号和id
                    coreBillInfo = new POBillInfo(payBillId, payBillNo);
                }else {
                    // 已存在则追加付款单
                    coreBillInfo.getPayBillIdAndBillNoMap().put(payBillId, payBillNo);
                }
                BigDecimal amount = payableAmt.subtract(refundAmt);
                BigDecimal currentAmount =coreBillInfo.getCurrentAmount()==null?BigDecimal.ZERO:coreBillInfo.getCurrentAmount();
                coreBillInfo.setCurrentAmount(currentAmount.add(amount));
                boolean isPrePay = PAYTYPE_PREPAY.equals(paymenttypeBiztype);
                BigDecimal currentPrePayAmount =coreBillInfo.getCurrentPrePayAmount()==null?BigDecimal.ZERO:coreBillInfo.getCurrentPrePayAmount();
                if(isPrePay){
                    currentPrePayAmount=currentPrePayAmount.add(amount);
                }
                coreBillInfo.setCurrentPrePayAmount(currentPrePayAmount);
                if(coreBillInfo.getCoreBillId()==null){
                    coreBillInfo.setCoreBillId(coreBillId);
                }
                if(coreBillInfo.getPayBillPayeeId()==null){
                    coreBillInfo.setPayBillPayeeId(payee);
                }
                if(coreBillInfo.getPayBillSettleOrgId()==null){
                    coreBillInfo.setPayBillSettleOrgId(settleOrgId);
                }
                coreBillDemAndPayAmountMap.put(validDemKey,coreBillInfo);
                // Registers the order with an empty entry set, the same shape
                // queryOverPayParamAndAmount reads as a request for all entries.
                queryPoIds.put(coreBillId,new HashSet<>(1));
            }
        }
        return coreBillDemAndPayAmountMap;
    }

    /**
     * 查询付款单已付金额
     * @param coreBillIds
                付款单关联的核心单据ids
     * @param earliestCreateTime 创单时间最早的时间
     * @param receiveSupplierId 收款供应商
     * @return
     */
    private Map<String,BigDecimal> queryPayBillPaidAMount(Set<Long> coreBillIds, Date earliestCreateTime, Set<Long> receiveSupplierId) {
        // Sums payable minus refund of pay bills per core bill, org and payee, using the same
        // filters as getQueryPayBillFilter, and returns the totals keyed by org_bill_payee.
        Map<String, BigDecimal> coreBillDemKeyPaidAmount = new HashMap<>(10);
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("entry.e_corebillid", QCP.in, coreBillIds));
        filters.add(new QFilter("billstatus", QCP.not_in, new String[] {"F", "G", "H", "A"}));
        // 查询>=最早单据的创建时间
        if(earliestCreateTime!=null) {
            filters.add(new QFilter("bizdate", ">=", DateUtils.getStartOfDay(earliestCreateTime)));
        }
        filters.add(new QFilter("payee",QCP.in,receiveSupplierId));
        List<String> queryFields = getQueryPayBillField();
        String selectStr = String.join(",", queryFields);
        try(DataSet payBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_paybill",
                selectStr, filters.toArray(new QFilter[0]), null)) {
            DataSet sumPaidAmount = payBillDataSet.groupBy(new String[]{"corebillid","settleorg","payee"}).sum("e_payableamt-e_refundamt","paidamount").finish().select("corebillid,settleorg,payee,paidamount");
            for (Row row : sumPaidAmount) {
                Long coreBillId = row.getLong("corebillid");
                Long settleOrgId = row.getLong("settleorg");
                Long payee = row.getLong("payee");
                BigDecimal paidamount = row.getBigDecimal("paidamount");
                coreBillDemKeyPaidAmount.put(getValidDemKey(settleOrgId,coreBillId,payee),paidamount);
            }
        }
        return coreBillDemKeyPaidAmount;
    }

    private Date getEarliestCreateTime(Map<String, POBillInfo> poBillInfoMap, Map<Long, ConmBillInfo> conmBillInfoMap) {
        // Finds the earliest creation time among order and contract holders and truncates it to
        // midnight in the default time zone. Example: 14:35 becomes 00:00 of the same day. In the
        // contract loop, a holder with no time is accepted while no earlier time has been found.
        Date earliestCreateTime = null;
        if(poBillInfoMap!=null&&!poBillInfoMap.isEmpty()) {
            for (POBillInfo coreBillInfo : poBillInfoMap.values()) {
                Date coreBillCreateTime = coreBillInfo.getCoreBillCreateTime();
                if (coreBillCreateTime != null) {
                    if (earliestCreateTime == null) {
                        earliestCreateTime = coreBillCreateTime;
                    }
                    if(coreBillCreateTime.before(earliestCreateTime)){
                        earliestCreateTime = coreBillCreateTime;
                    }
                }

            }
        }
        if(conmBillInfoMap!=null&&!conmBillInfoMap.isEmpty()){
            for (ConmBillInfo conmBillInfo : conmBillInfoMap.values()) {
                Date conmCreateTime = conmBillInfo.getConmCreateTime();
                if(earliestCreateTime==null){
                    earliestCreateTime=conmCreateTime;
                }else if(conmCreateTime!=null&&earliestCreateTime!=null&&conmCreateTime.before(earliestCreateTime)){
                    earliestCreateTime=conmCreateTime;
                }
            }
        }
        if (earliestCreateTime != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(earliestCreateTime);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            earliestCreateTime = calendar.getTime();
        }
        return earliestCreateTime;
    }

    /**
     * 采购订单容差校验
     * @return 超出容差的采购订单key
     */
    private Set<String> processTolerance(Map<String, POBillInfo> poBillInfoMap, Map<Long, Long> supplierMasterIdMap, Map<Long, Integer> currencyPrecisionMap, boolean isCheckApLocked) {
        // Order version of the tolerance check. The keys are the holder keys, the org is sent as
        // well, and the service answers with string keys. Keys in failtomatch are decided by a
        // plain comparison and fail when the figure is strictly greater than the order total.
        Set<String> overToleranceId = new HashSet<>(16);
        List<Map<String, Object>> params = new ArrayList<>(16);

        Iterator<Map.Entry<String, POBillInfo>> iterator = poBillInfoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, POBillInfo> next = iterator.next();
            POBillInfo coreBillInfo = next.getValue();
            String key = next.getKey();
            BigDecimal paidPrePayAmt = coreBillInfo.getPaidPrePayAmount()==null?BigDecimal.ZERO:coreBillInfo.getPaidPrePayAmount();
            // Orders whose receive supplier has no loaded master id are sent with supplier 0.
            Long supplierId = supplierMasterIdMap.get(coreBillInfo.getCoreBillReceiveSupplierId())==null?0L:supplierMasterIdMap.get(coreBillInfo.getCoreBillReceiveSupplierId());
            BigDecimal paidAmount;
            BigDecimal currentAmount;
            if(isCheckApLocked){
                paidAmount = coreBillInfo.getApLockedAmt()==null?BigDecimal.ZERO:coreBillInfo.getApLockedAmt();
                paidAmount = paidAmount.add(paidPrePayAmt);
                currentAmount = coreBillInfo.getCurrentPrePayAmount()==null?BigDecimal.ZERO:coreBillInfo.getCurrentPrePayAmount();
            }else{
                paidAmount = coreBillInfo.getPaidAmount()==null?BigDecimal.ZERO:coreBillInfo.getPaidAmount();
                currentAmount = coreBillInfo.getCurrentAmount()==null?BigDecimal.ZERO:coreBillInfo.getCurrentAmount();
            }
            // A settlement currency with no loaded precision is sent with precision 10.
            Integer currencyPrecision = currencyPrecisionMap.get(coreBillInfo.getCoreBillSettleCurrency()) == null ? 10 : currencyPrecisionMap.get(coreBillInfo.getCoreBillSettleCurrency());
            BigDecimal coreTotalAllAmount = coreBillInfo.getCoreTotalAllAmount()==null?BigDecimal.ZERO:coreBillInfo.getCoreTotalAllAmount();
            Map<String, Object> param = new HashMap<>(10);
            param.put("pk", key);
            param.put("bd_supplier", supplierId);
            //累加本单和已付款金额
            param.put("controlvalue", paidAmount.add(currentAmount));
            param.put("contrastvalue", coreTotalAllAmount);
            param.put("precision", currencyPrecision);
            param.put("bd_currency", coreBillInfo.getCoreBillSettleCurrency());
            param.put("bos_org", coreBillInfo.getCoreBillSettleOrgId());
            params.add(param);
        }
        if (!params.isEmpty()) {
            // 容差结果
            Map<String, Object> results = null;
            log.info("容差传参："+ SerializationUtils.toJsonString(params));
            results = (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "ap", "ToleranceMatchService",
                    "getAllResult", new Object[]{"cas_paybill", "pm_purorderbill", "e_payableamt", "totalallamount", params});
            log.info("容差返回值："+ SerializationUtils.toJsonString(results));
            List<String> overpks = (List<String>) results.get("overpks");
            List<String> failtomatch = (List<String>) results.get("failtomatch");
            if(overpks!=null&&!overpks.isEmpty()){
                overToleranceId.addAll(overpks);
            }
            if(failtomatch!=null&&!failtomatch.isEmpty()){
                for(String failMatch :failtomatch){
                    POBillInfo coreBillInfo = poBillInfoMap.get(failMatch);
                    BigDecimal paidPrePayAmt = coreBillInfo.getPaidPrePayAmount()==null?BigDecimal.ZERO:coreBillInfo.getPaidPrePayAmount();
                    BigDecimal paidAmount;
                    BigDecimal currentAmount;
                    if(isCheckApLocked){
                        paidAmount = coreBillInfo.getApLockedAmt()==null?BigDecimal.ZERO:coreBillInfo.getApLockedAmt();
                        paidAmount = paidAmount.add(paidPrePayAmt);
                        currentAmount = coreBillInfo.getCurrentPrePayAmount()==null?BigDecimal.ZERO:coreBillInfo.getCurrentPrePayAmount();
                    }else{
                        paidAmount = coreBillInfo.getPaidAmount()==null?BigDecimal.ZERO:coreBillInfo.getPaidAmount();
                        currentAmount = coreBillInfo.getCurrentAmount()==null?BigDecimal.ZERO:coreBillInfo.getCurrentAmount();
                    }
                    BigDecimal coreTotalAllAmount = coreBillInfo.getCoreTotalAllAmount()==null?BigDecimal.ZERO:coreBillInfo.getCoreTotalAllAmount();
                    if(paidAmount.add(currentAmount).compareTo(coreTotalAllAmount)>0){
                        overToleranceId.add(failMatch);
                    }
                }
            }
        }
        return overToleranceId;
    }

    /**
     * Working holder for one combination of order, org and payee. It holds the batch's pay bills
     * for that combination, their current and prepay amounts, earlier amounts from addPaidAmount,
     * the order header from addPoInfo, the AP-locked amount and the linked contract.
     */
    static class POBillInfo {
        public POBillInfo(Long payBillId,String payBillNo) {
            payBillIdAndBillNoMap.put(payBillId,payBillNo);
        }
        /**
         * Starts as true. validPO sets it on each pass, and filterNeedApLockedAmtValid drops
         * holders where it is false.
         */
        private Boolean isSuccess = Boolean.TRUE;
        /**
         * Pay bill id to bill number. A failed check writes one message per entry, and failed ids
         * are removed before the second pass.
         */
        private Map<Long,String> payBillIdAndBillNoMap = new HashMap<>(10);
        private BigDecimal currentAmount = BigDecimal.ZERO;
        private BigDecimal currentPrePayAmount = BigDecimal.ZERO;
        private BigDecimal paidAmount=BigDecimal.ZERO;
        private BigDecimal paidPrePayAmount=BigDecimal.ZERO;
        private Long payBillSettleOrgId;
        private Long payBillPayeeId;
        private Long coreBillId;
        private Long coreBillSettleOrgId;
        private Long coreBillReceiveSupplierId;
        private Long coreInvoiceSupplierId;
        private String coreBillNo;
        private Long coreBillSettleCurrency;
        private BigDecimal coreTotalAllAmount = BigDecimal.ZERO;
        private BigDecimal apLockedAmt = BigDecimal.ZERO;
        private Date coreBillCreateTime;
        private Boolean coreBillIsAllowOverPay;

        private Long conmId;


        public Long getPayBillSettleOrgId() {
            return payBillSettleOrgId;
        }

        public void setPayBillSettleOrgId(Long payBillSettleOrgId) {
            this.payBillSettleOrgId = payBillSettleOrgId;
        }

        public BigDecimal getPaidPrePayAmount() {
            return paidPrePayAmount;
        }

        public void setPaidPrePayAmount(BigDecimal paidPrePayAmount) {
            this.paidPrePayAmount = paidPrePayAmount;
        }

        public Map<Long, String> getPayBillIdAndBillNoMap() {
            return payBillIdAndBillNoMap;
        }

        public void setPayBillIdAndBillNoMap(Map<Long, String> payBillIdAndBillNoMap) {
            this.payBillIdAndBillNoMap = payBillIdAndBillNoMap;
        }

        /**
         * Returns the live key view of the bill map, so later removals show through it.
         */
        public Set<Long> getPayBillIds(){
            return payBillIdAndBillNoMap.keySet();
        }

        public BigDecimal getCurrentPrePayAmount() {
            return currentPrePayAmount;
        }

        public void setCurrentPrePayAmount(BigDecimal currentPrePayAmount) {
            this.currentPrePayAmount = currentPrePayAmount;
        }

        public Long getCoreInvoiceSupplierId() {
            return coreInvoiceSupplierId;
        }

        public void setCoreInvoiceSupplierId(Long coreInvoiceSupplierId) {
            this.coreInvoiceSupplierId = coreInvoiceSupplierId;
        }

        public Long getPayBillPayeeId() {
            return payBillPayeeId;
        }

        public void setPayBillPayeeId(Long payBillPayeeId) {
            this.payBillPayeeId = payBillPayeeId;
        }

        public Boolean getSuccess() {
            return isSuccess;
        }

        public void setSuccess(Boolean success) {
            isSuccess = success;
        }

        public Long getCoreBillSettleCurrency() {
            return coreBillSettleCurrency;
        }

        public void setCoreBillSettleCurrency(Long coreBillSettleCurrency) {
            this.coreBillSettleCurrency = coreBillSettleCurrency;
        }

        public Date getCoreBillCreateTime() {
            return coreBillCreateTime;
        }

        public void setCoreBillCreateTime(Date coreBillCreateTime) {
            this.coreBillCreateTime = coreBillCreateTime;
        }

        public Long getCoreBillReceiveSupplierId() {
            return coreBillReceiveSupplierId;
        }

        public void setCoreBillReceiveSupplierId(Long coreBillReceiveSupplierId) {
            this.coreBillReceiveSupplierId = coreBillReceiveSupplierId;
        }

        public Boolean getCoreBillIsAllowOverPay() {
            return coreBillIsAllowOverPay;
        }

        public void setCoreBillIsAllowOverPay(Boolean coreBillIsAllowOverPay) {
            this.coreBillIsAllowOverPay = coreBillIsAllowOverPay;
        }

        public BigDecimal getCurrentAmount() {
            return currentAmount;
        }

        public void setCurrentAmount(BigDecimal currentAmount) {
            this.currentAmount = currentAmount;
        }

        public BigDecimal getPaidAmount() {
            return paidAmount;
        }

        public void setPaidAmount(BigDecimal paidAmount) {
            this.paidAmount = paidAmount;
        }

        public Long getCoreBillId() {
            return coreBillId;
        }

        public void setCoreBillId(Long coreBillId) {
            this.coreBillId = coreBillId;
        }

        public String getCoreBillNo() {
            return coreBillNo;
        }

        public void setCoreBillNo(String coreBillNo) {
            this.coreBillNo = coreBillNo;
        }

        public BigDecimal getCoreTotalAllAmount() {
            return coreTotalAllAmount;
        }

        public void setCoreTotalAllAmount(BigDecimal coreTotalAllAmount) {
            this.coreTotalAllAmount = coreTotalAllAmount;
        }

        public Long getCoreBillSettleOrgId() {
            return coreBillSettleOrgId;
        }

        public void setCoreBillSettleOrgId(Long coreBillSettleOrgId) {
            this.coreBillSettleOrgId = coreBillSettleOrgId;
        }

        public BigDecimal getApLockedAmt() {
            return apLockedAmt;
        }

        public void setApLockedAmt(BigDecimal apLockedAmt) {
            this.apLockedAmt = apLockedAmt;
        }

        public Long getConmId() {
            return conmId;
        }

        public void setConmId(Long conmId) {
            this.conmId = conmId;
        }
    }

    /**
     * 筛选收款人有效且关联采购订单或采购合同的付款单
     * @param params
     * @return
     */
    private List<Map<String, Object>> getValidPayBills(List<Map<String, Object>> params) {
        // A pay bill is kept whole when its payee is nonzero and at least one entry row names an
        // order or contract with a nonzero id. Rows of other core types stay in the bill and are
        // skipped later on.
        List<Map<String,Object>> payBills=new ArrayList<>(10);
        for(Map<String, Object> param : params){
            //删除冗余数据
            if(param==null||param.isEmpty()){
                continue;
            }
            Long payee = (Long)param.get("payee");
            if(payee==null||payee.longValue()==0){
                continue;
            }
            boolean hasCoreBillInfo = false;
            List<Map<String, Object>> payBillEntry = (List<Map<String, Object>>) param.get("entry");
            if (payBillEntry == null || payBillEntry.isEmpty()) {
                continue;
            }
            for (Map<String, Object> payBillRow : payBillEntry) {
                String coreBillEntity = (String) payBillRow.get("e_corebilltype");
                if(coreBillEntity==null||(!"pm_purorderbill".equals(coreBillEntity)&&!"conm_purcontract".equals(coreBillEntity))){
                    continue;
                }
                Long coreBillId = (Long) payBillRow.get("e_corebillid");
                if (coreBillId == null || coreBillId == 0L) {
                    continue;
                }
                hasCoreBillInfo=true;
                break;
            }
            if (!hasCoreBillInfo) {
                continue;
            }
            payBills.add(param);
        }
        return payBills;
    }

    /**
     * 付款单查询的字段
     * @return
     */
    private List<String> getQueryPayBillField() {
        // The aliases corebillid, settleorg, paymenttype, e_payableamt and e_refundamt are the
        // names used by the grouping and the row reads in addPaidAmount and
        // queryPayBillPaidAMount.
        List<String> keys = new ArrayList<>(10);
        keys.add("entry.e_corebillid as corebillid");
        keys.add("entry.settleorg as settleorg");
        keys.add("entry.e_payableamt as e_payableamt");
        keys.add("entry.e_refundamt as e_refundamt");
        keys.add("id");
        keys.add("billstatus");
        keys.add("entry.e_paymenttype.biztype as paymenttype");
        keys.add("payee");
        return keys;
    }

    /**
     * Reads the contract bill parameter for core-bill amount control. When the value is not a
     * Boolean, the over-payment check stays enabled.
     */
    private  Boolean getEnablePaymentCoreBillAmtCtrl() {
        // 默认值
        Boolean isCheckOverPay = Boolean.TRUE;

        Object billParameter = SystemParamServiceHelper.getBillParameter("conm_purcontract", "paymentcorebillamtctrl");
        if (billParameter instanceof Boolean) {
            isCheckOverPay = (Boolean) billParameter;
        }
        return isCheckOverPay;
    }

    /**
     * Working holder for one contract. Its pay bills and amounts come from getConmBillInfo or
     * addPoInfo, its header from addConmInfo and its order ids from filterByPoAndConmRelation,
     * along with earlier paid amounts and the AP-locked amount.
     */
    static class ConmBillInfo {
        public ConmBillInfo(Long payBillId,String payBillNo) {
            payBillIdAndBillNoMap.put(payBillId,payBillNo);
        }
        /**
         * Used when a contract is reached only through an order entry. Its bill map starts empty
         * and is filled from the order's bills.
         */
        public ConmBillInfo() {
        }

        private Boolean isSuccess = Boolean.TRUE;
        private Map<Long,String> payBillIdAndBillNoMap = new HashMap<>(10);
        private BigDecimal currentAmount = BigDecimal.ZERO;
        private BigDecimal currentPrePayAmount = BigDecimal.ZERO;
        private BigDecimal paidAmount=BigDecimal.ZERO;
        private BigDecimal paidPrePayAmount=BigDecimal.ZERO;
        private Long payBillSettleOrgId;
        private Long payBillPayeeId;

        private Date conmCreateTime;
        private Boolean conmIsAllowOverPay;
        /**
         * Tax-inclusive total of all contract entries, set by addConmInfo from the grouped query.
         */
        private BigDecimal conmAmount = BigDecimal.ZERO;
        private BigDecimal apLockedAmt = BigDecimal.ZERO;

        private Long conmId;
        private String conmBillNo;
        private Long conmReceiveSupplierId;
        private Long conmInvoiceSupplierId;
        private Long conmSettleCurrencyId;

        /**
         * Order ids linked by filterByPoAndConmRelation; read by addConmCurrentAmount,
         * getAllConmDemKey and getQueryPayBillFilter.
         */
        private Set<Long> poIds= new  HashSet<>(10);

        public  Set<Long> getPoIds() {
            return poIds;
        }
        public String getConmBillNo() {
            return conmBillNo;
        }

        public Long getConmSettleCurrencyId() {
            return conmSettleCurrencyId;
        }

        public Long getConmInvoiceSupplierId() {
            return conmInvoiceSupplierId;
        }

        public BigDecimal getCurrentPrePayAmount() {
            return currentPrePayAmount;
        }

        public void setCurrentPrePayAmount(BigDecimal currentPrePayAmount) {
            this.currentPrePayAmount = currentPrePayAmount;
        }

        public void setConmInvoiceSupplierId(Long conmInvoiceSupplierId) {
            this.conmInvoiceSupplierId = conmInvoiceSupplierId;
        }

        public void setConmSettleCurrencyId(Long conmSettleCurrencyId) {
            this.conmSettleCurrencyId = conmSettleCurrencyId;
        }

        public Map<Long, String> getPayBillIdAndBillNoMap() {
            return payBillIdAndBillNoMap;
        }

        public void setPayBillIdAndBillNoMap(Map<Long, String> payBillIdAndBillNoMap) {
            this.payBillIdAndBillNoMap = payBillIdAndBillNoMap;
        }

        public BigDecimal getPaidPrePayAmount() {
            return paidPrePayAmount;
        }

        public void setPaidPrePayAmount(BigDecimal paidPrePayAmount) {
            this.paidPrePayAmount = paidPrePayAmount;
        }

        public Set<Long> getPayBillIds(){
            return payBillIdAndBillNoMap.keySet();
        }
        public void setConmBillNo(String conmBillNo) {
            this.conmBillNo = conmBillNo;
        }

        public BigDecimal getApLockedAmt() {
            return apLockedAmt;
        }

        public void setApLockedAmt(BigDecimal apLockedAmt) {
            this.apLockedAmt = apLockedAmt;
        }
        public  void setPoIds(Set<Long> poIds) {
            this.poIds = poIds;
        }

        public Boolean getSuccess() {
            return isSuccess;
        }

        public void setSuccess(Boolean success) {
            isSuccess = success;
        }

        public BigDecimal getCurrentAmount() {
            return currentAmount;
        }

        public void setCurrentAmount(BigDecimal currentAmount) {
            this.currentAmount = currentAmount;
        }

        public BigDecimal getPaidAmount() {
            return paidAmount;
        }

        public void setPaidAmount(BigDecimal paidAmount) {
            this.paidAmount = paidAmount;
        }

        public Long getPayBillSettleOrgId() {
            return payBillSettleOrgId;
        }

        public void setPayBillSettleOrgId(Long payBillSettleOrgId) {
            this.payBillSettleOrgId = payBillSettleOrgId;
        }

        public Long getPayBillPayeeId() {
            return payBillPayeeId;
        }

        public void setPayBillPayeeId(Long payBillPayeeId) {
            this.payBillPayeeId = payBillPayeeId;
        }

        public Date getConmCreateTime() {
            return conmCreateTime;
        }

        public void setConmCreateTime(Date conmCreateTime) {
            this.conmCreateTime = conmCreateTime;
        }

        public Boolean getConmIsAllowOverPay() {
            return conmIsAllowOverPay;
        }

        public void setConmIsAllowOverPay(Boolean conmIsAllowOverPay) {
            this.conmIsAllowOverPay = conmIsAllowOverPay;
        }

        public BigDecimal getConmAmount() {
            return conmAmount;
        }

        public void setConmAmount(BigDecimal conmAmount) {
            this.conmAmount = conmAmount;
        }

        public Long getConmId() {
            return conmId;
        }

        public void setConmId(Long conmId) {
            this.conmId = conmId;
        }

        public Long getConmReceiveSupplierId() {
            return conmReceiveSupplierId;
        }

        public void setConmReceiveSupplierId(Long conmReceiveSupplierId) {
            this.conmReceiveSupplierId = conmReceiveSupplierId;
        }
    }
}
