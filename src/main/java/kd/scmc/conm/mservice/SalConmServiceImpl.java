/*
 * Applies write-backs from receipt and receivable-verification callers to sales contracts (entity
 * conm_salcontract), and answers a lookup of contract entries. doExecute is the
 * distributed-transaction entry point: it rejects a request whose parameter digest was already
 * handled for the same method, dispatches "wbSalContAr" or "wbSalContAmount", then marks the
 * digest as done. wbSalContAr sorts rows into three scenes and resolves each row to a contract
 * entry. It adds the row's quantity and amount to running totals on a map of queried entries that
 * all three handlers share, records each delta through a WriteBackFlowService, and finally
 * batch-updates the entry table with the totals. The two deprecated methods load whole contracts,
 * add amounts to header or payment-plan fields and save them directly.
 */
package kd.scmc.conm.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.DefaultEcServiceIdempotentPropHelper;
import kd.mpscmm.msbd.business.helper.IdempotentHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.conm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.conm.business.service.writeback.SalWriteServiceExecutor;
import kd.scmc.conm.business.service.writeback.WriteBackFlowService;
import kd.scmc.conm.mservice.api.SalConmService;

/**
 * Acts both as the compensable service whose doExecute runs the work and as the idempotence
 * provider queried through getIdempotentProperties.
 */
public class SalConmServiceImpl extends BaseECService implements SalConmService, IdempotentService {
	private static final Log log = LogFactory.getLog(SalConmServiceImpl.class);
	/**
	 * Start, end, info, warn and error lines for the write-back path go here under the "conm" tag,
	 * while the deprecated methods and the entry lookup use the plain log.
	 */
	private static final TrackLogService trackLog = new TrackLogService(SalConmServiceImpl.class, "conm");
	/**
	 * Entity key used to load and query sales contracts; the write-back helpers repeat the same
	 * key as local strings.
	 */
	private static final String ENTITYNAME = "conm_salcontract";

	/**
	 * Builds idempotence properties from this class name and the raw parameter through the shared
	 * helper; doExecute also runs its own check, keyed by class name plus method.
	 */
	public IdempotentProperties getIdempotentProperties(Object param, Object extra) {
		return DefaultEcServiceIdempotentPropHelper.generate(this.getClass().getName(), param);
	}

	@Override
	protected DtxResponse doExecute(Object param, Object extra) {
		// The JSON form is written as the start log entry and also feeds the digest below.
		String paramMapStr = JSON.toJSONString(param);
		trackLog.startInfo(paramMapStr);
		CommonDtxResponse response = new CommonDtxResponse();
		// A parameter that is not a CommonParam skips all work and returns a response with no
		// success key set.
		if (param instanceof CommonParam) {
			CommonParam commonParam = (CommonParam) param;
			String method = (String) commonParam.get("method");
			// The digest of the whole parameter is the unique value and the key is class name plus
			// method, so the same payload sent for two different methods is tracked separately.
			String uniquekey = CommonUtils.getSHA256Base64Str(paramMapStr);
			//将类名+方法名作为幂等键、参数摘要作为唯一值，判断该请求是否已经执行过
			boolean isExcution = IdempotentHelper
					.idempotentByUniqueKey(this.getClass().getName() + method, uniquekey);
			// false means this key was already handled; the caller gets success=false and the
			// helper's message, and nothing is written.
			if (!isExcution) {
				response.put("success", false);
				response.put("message",
						IdempotentHelper.getIdempotentMsg(this.getClass().getName(), uniquekey));
				return response;
			}
			List<Map<String, Object>> mapList = (List<Map<String, Object>>) commonParam.get("list");
			// Any other method name runs nothing, yet still falls through to mark the key done and
			// report success.
			switch (method) {
			case "wbSalContAr":
				this.wbSalContAr(mapList);
				break;
			case "wbSalContAmount":
				this.wbSalContAmount(mapList);
				break;
			default:
				break;
			}
			// The key is marked only after the dispatched method returns, so an exception from
			// wbSalContAr or wbSalContAmount leaves it unmarked.
			IdempotentHelper.idempotentOp_success(this.getClass().getName() + method, uniquekey);
			response.put("success", true);
		}
		trackLog.endInfo(JSON.toJSONString(response));
		return response;
	}

	/**
	 * (预)收款单反写收款计划实收金额,单头累计预收金额
	 * 
	 * @param list
	 *            反写参数 [ {amount=856.00, sourceentrypk=1446006601284689920,
	 *            sourcepk=1446006601292093440} ]
	 */
	@Deprecated
	public boolean WbPreRecAmount(List<Map<String, Object>> list) {
		log.info("(预)收款单反写收款计划实收金额,单头累计预收金额,入参：" + JSON.toJSONString(list));

		// A null or empty list only logs and falls through to return false.
		if (list == null || list.size() <= 0)
			log.error("(预)收款单反写销售合同接口参数为空");
		else {
			// Duplicate contract ids collapse in the set, so each contract loads once.
			Set<Object> ids = list.stream().map(item -> item.get("sourcepk")).collect(Collectors.toSet());// 合同ID
			DynamicObject[] loads = BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper
					.newDynamicObject(ENTITYNAME).getDynamicObjectType());
			// Returns false only when none of the ids loads; when some load, rows for the others
			// match nothing below and change nothing.
			if (loads == null || loads.length == 0) {
				log.error("(预)收款单反写收款计划销售合同接口参数中的销售合同ID(sourcepk)不存在:-->" + JSON.toJSONString(ids));
				return false;
			}
			for (Map<String, Object> map : list) {
				// 那条记录
				Long mainBillId = (Long) map.get("sourcepk");// 合同ID
				Long entryId = (Long) map.get("sourceentrypk");// 合同收款计划分录ID
				// The casts expect the caller to supply Long ids and a BigDecimal amount; any
				// other numeric type raises ClassCastException.
				BigDecimal paidAmount = (BigDecimal) map.get("amount");// 本次实收金额
				// A null or zero contract id, a null or zero entry id or a null amount ends the call
				// with false, and later rows are not processed.
				if (mainBillId == null || mainBillId == 0 || entryId == null || entryId == 0 || paidAmount == null) {
					return false;
				}
				// Scans every loaded contract for the one whose primary key equals this row's
				// sourcepk.
				for (DynamicObject load : loads) {
					if (mainBillId.compareTo((Long) load.getPkValue()) != 0) {
						continue;
					}
					
					Long currencypk = (Long) map.get("currencyid");
					DynamicObject settlecurrency = load.getDynamicObject("settlecurrency");// [结算币别]
					DynamicObject exchangerate = load.getDynamicObject("exchangerate");// [汇率]
					// A missing settlement currency, exchange rate or row currency, or a zero
					// amount, returns false; contracts already saved for earlier rows keep those
					// changes.
					if (settlecurrency == null || exchangerate == null || currencypk == null
							|| (paidAmount.compareTo(BigDecimal.ZERO) == 0)) {
						log.error("金额换算失败！");
						return false;
					}
					
					// The row currency must equal the contract's settlement currency, and a
					// mismatch throws rather than returning false, so the amount is never
					// converted.
					if (Long.compare((Long) settlecurrency.getPkValue(), currencypk) != 0) {
						throw new KDBizException(ResManager.loadKDString("反写销售合同时，币种不一致。",
								"SalConmServiceImpl_0", "scmc-conm-mservice"));
					}
					
					// 收款计划分录
					DynamicObjectCollection planDy = load.getDynamicObjectCollection("payentry");
					for (DynamicObject row : planDy) {
						// Only the payment-plan row with this entry id is updated; the same amount
						// goes to that row's paidamount and to the header prereceiptamount, e.g.
						// 856.00 raises both by 856.00.
						if (row.getLong("id") == entryId) {
							// 累计实收金额=累计实收金额+本次实收金额
							BigDecimal amount = row.getBigDecimal("paidamount");
							row.set("paidamount", amount.add(paidAmount));
							load.set("prereceiptamount",load.getBigDecimal("prereceiptamount").add(paidAmount));
							break;
						}
					}
				}
				// Runs once per input row and saves every loaded contract each time, not only the
				// matched one.
				SaveServiceHelper.save(loads);
			}
			return true;
		}
		return false;
	}

	/**
	 * 收款单反写销售合同单头上的已收金额接口
	 * 
	 * @param list
	 *            反写参数 [ {mainbillid=合同ID} , {paidamount=金额} ,{currencyid=币种ID} ]
	 */
	@Deprecated
	public boolean WbRecAmount(List<Map<String, Object>> list) {
		log.info("收款单反写销售合同单头上的已收金额接口,入参：" + JSON.toJSONString(list));
		if (list == null || list.size() <= 0)
			log.error("收款单反写销售合同接口参数为空");
		else {
			// Several rows for the same contract add up on the one loaded object, e.g. rows of 100
			// and 50 raise receiptallamount by 150.
			Set<Object> ids = list.stream().map(item -> item.get("mainbillid")).collect(Collectors.toSet());// 合同ID
			DynamicObject[] loads = BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper
					.newDynamicObject(ENTITYNAME).getDynamicObjectType());
			if (loads == null || loads.length == 0) {
				log.error("收款单反写销售合同接口参数中的合同ID(mainbillid)不存在:-->" + JSON.toJSONString(ids));
				return false;
			}
			for (Map<String, Object> map : list) {
				// 那条记录
				Long mainBillId = (Long) map.get("mainbillid");// 合同ID
				BigDecimal paidAmount = (BigDecimal) map.get("paidamount");// 本次实收金额
				Long currencypk = (Long) map.get("currencyid");
				// A null contract id or amount stops the whole call with false, and because saving
				// happens only after the loop, nothing is saved.
				if (mainBillId == null || paidAmount == null) {
					log.error("收款单反写销售合同 ,mainbillid或paidamount为空");
					return false;
				}
				for (DynamicObject load : loads) {
					if (mainBillId.compareTo((Long) load.getPkValue()) != 0) {
						continue;
					}
					DynamicObject settlecurrency = load.getDynamicObject("settlecurrency");// 结算币别
					DynamicObject exratetable = load.getDynamicObject("exratetable");// 汇率表ID
					// Here exratetable is the field checked instead of the exchange rate, but as
					// in the method above the currencies are only compared and never converted.
					if (settlecurrency == null || exratetable == null || currencypk == null) {
						log.error("金额换算失败！");
						return false;
					}
					if (Long.compare((Long) settlecurrency.getPkValue(), currencypk) != 0) {
						throw new KDBizException(ResManager.loadKDString("反写销售合同时，币种不一致。",
								"SalConmServiceImpl_0", "scmc-conm-mservice"));
					}
					// An unset receiptallamount counts as zero, so the first receipt sets it to
					// the paid amount.
					BigDecimal oldPaidAmount = load.getBigDecimal("receiptallamount");
					if(oldPaidAmount == null){
						oldPaidAmount = BigDecimal.ZERO;
					}
					load.set("receiptallamount", oldPaidAmount.add(paidAmount));
				}

			}
			// All loaded contracts are saved in one call after every row has passed; a currency
			// mismatch on any row throws first and nothing is saved.
			Object[] save = SaveServiceHelper.save(loads);
			log.info("收款单反写销售合同成功的有:-->" + JSON.toJSONString(
					Arrays.stream(save).map(item -> ((DynamicObject) item).getString("billno")).collect(Collectors.toList())));
			return true;
		}
		return false;

	}

	/**
	 * 销售合同认款查询
	 * 
	 * @param lists
	 *            查询参数，每项含 entrytype(billentry 或 payentry)、id、entryid
	 * @return 每项含 id、entryid、billno、seq、lineno，未查到的单据只带 id
	 */
	public List<Map<String, Object>> getSalContractEntrys(List<Map<String, Object>> lists) {
		log.info("销售合同认款查询入参：" + lists);
		List<Map<String, Object>> resultAll = new ArrayList<Map<String, Object>>();
		// Null or empty input returns an empty list without querying.
		if (lists == null || lists.isEmpty()) {
			return resultAll;
		}
		Set<Long> materialBillIDs = new HashSet<>(); // 标识为物料的单据ID的集合
		Set<Long> recBillIDs = new HashSet<>(); // 标识为计划的单据ID的集合
		Set<Long> allIDs = new HashSet<>(); //所有ID的集合
		HashMap<Long, Long> billEntryIDs = new HashMap<>(); // 单据ID+物料分录ID的集合
		HashMap<Long, Long> recplanEntryIDs = new HashMap<>(); // 单据ID+计划分录ID的集合

		try {
			// Each item is sorted by entrytype: billentry items point at material lines and
			// payentry items at payment-plan lines; items of other types or without an id are
			// ignored and get no result.
			for (Map<String, Object> item : lists) {
				if (item.get("entrytype") != null && item.get("entrytype").equals("billentry") && item.get("id") != null&& !item.get("id").equals("")) {
					allIDs.add(Long.parseLong(String.valueOf(item.get("id"))));
					// An entryid that is null, empty or the string "null" means no specific line,
					// so the bill goes to the set that takes one line instead; the maps are keyed
					// by bill id, so a later entryid for the same bill replaces an earlier one.
					if (item.get("entryid") != null && !item.get("entryid").equals("null") && !item.get("entryid").equals("")) {
						billEntryIDs.put((Long.parseLong(item.get("id").toString())), Long.parseLong(item.get("entryid").toString()));
					} else {
						materialBillIDs.add(Long.parseLong(item.get("id").toString()));
					}
				}
				if (item.get("entrytype") != null && item.get("entrytype").equals("payentry") && item.get("id") != null&& !item.get("id").equals("")) {
					allIDs.add(Long.parseLong(item.get("id").toString()));
					if (item.get("entryid") != null && !item.get("entryid").equals("null") && !item.get("entryid").equals("")) {
						recplanEntryIDs.put((Long.parseLong(item.get("id").toString())), Long.parseLong(item.get("entryid").toString()));
						continue;
					}
					recBillIDs.add(Long.parseLong(item.get("id").toString()));
				}
			}
			log.info("销售合同认款查询标识为物料的单据ID+物料分录ID的集合：" + billEntryIDs);
			// Rows from the four queries collect here in order: listed material lines, one
			// material line per bill, listed plan lines, one plan line per bill.
			DynamicObjectCollection bills = new DynamicObjectCollection();
			String entrySelectFileds = "id,billno,billentry.id as entryid,billentry.seq as seq,billentry.lineno";
			if (billEntryIDs.size() > 0) {
				//遍历多单据ID
				QFilter qFilter = new QFilter("id", "in", billEntryIDs.keySet());
				QFilter entryQFilter = new QFilter("billentry.id", "in", billEntryIDs.values());
				DynamicObjectCollection materialBills = QueryServiceHelper.query(ENTITYNAME, entrySelectFileds, new QFilter[] { qFilter, entryQFilter });
				bills.addAll(materialBills);
			}

			log.info("销售合同认款查询标识为物料的单据ID的集合：" + materialBillIDs);

			if (materialBillIDs.size() > 0) {
				//遍历多单据ID、遍历多物料
				for (Long materialBillID : materialBillIDs) {
					QFilter qFilterID = new QFilter("id", "=", materialBillID);
					// Limit 1 gives a single line for a bill with no entry named; one query runs
					// per bill id.
					DynamicObjectCollection materialBills = QueryServiceHelper.query(ENTITYNAME, entrySelectFileds,new QFilter[]{qFilterID}, null, 1);// 只取一条分录
					bills.addAll(materialBills);
				}

			}

			String recSelectFileds = "id,billno,payentry.id as entryid,payentry.seq as seq";
			log.info("销售合同认款查询标识为计划的单据ID+计划分录ID的集合：" + recplanEntryIDs);
			if (recplanEntryIDs.size() > 0) {
				//遍历多单据ID
				QFilter qFilter = new QFilter("id", "in", recplanEntryIDs.keySet());
				QFilter recEntryQFilter = new QFilter("payentry.id", "in", recplanEntryIDs.values());
				DynamicObjectCollection recBills = QueryServiceHelper.query(ENTITYNAME, recSelectFileds, new QFilter[] { qFilter, recEntryQFilter });
				bills.addAll(recBills);
			}

			log.info("销售合同认款查询标识为计划的单据ID的集合：" + recBillIDs);
			if (recBillIDs.size() > 0) {
				//遍历多单据ID、遍历多物料
				for (Long recBillID : recBillIDs) {
					QFilter qFilterID = new QFilter("id", "=", recBillID);
					// Same one-line-per-bill query as for material lines, reading payment-plan
					// fields instead.
					DynamicObjectCollection recBills = QueryServiceHelper.query(ENTITYNAME, recSelectFileds,new QFilter[]{qFilterID}, null, 1);// 只取一条分录
					bills.addAll(recBills);
				}
			}

			for (DynamicObject bill : bills) {
				if (bill == null) {
					continue;
				}
				Map<String, Object> result = new HashMap<>();// 解析
				// Rows from the material queries carry five selected fields and rows from the plan
				// queries four, so the count tells whether a lineno column exists; plan rows get a
				// null lineno.
				if (bill.getDataEntityType().getProperties().size() > 4) {
					result.put("lineno", bill.get("billentry.lineno"));
				} else {
					result.put("lineno", null);
				}
				result.put("seq", bill.get("seq"));
				result.put("billno", bill.get("billno"));
				result.put("id", bill.get("id"));
				result.put("entryid", bill.get("entryid")); 
				
				// Ids returned by any query are removed, so what remains in allIDs are requested
				// bills that returned no row.
				allIDs.remove(bill.get("id"));//移除查询到的单据id，剩余的allIDs就是返回结果中分录ID和单据编号为空的数据
				resultAll.add(result);
			}
			// Each missing bill yields a result with only its id set and every other key null;
			// e.g. a request for ids 1 and 2 where only 1 exists returns the lines of 1 plus
			// {id=2}.
			for (Long id : allIDs) {
				Map<String, Object> result = new HashMap<>();// 解析
				result.put("seq",null);
				result.put("lineno", null);
				result.put("billno",null);
				result.put("id", id);
				result.put("entryid",null); 
				resultAll.add(result);
			}
			
			log.info("销售合同认款查询返回值的集合："+ resultAll);
		} catch (Exception exception) {
			// Any failure, including a non-numeric id or entryid rejected by parseLong, is logged
			// and rethrown as KDBizException carrying the same message.
			log.error(exception.getMessage());
			throw new KDBizException(exception.getMessage());
		}
		
		return resultAll;
	}

	public void wbSalContAr(List<Map<String, Object>> list) {
		trackLog.startInfo(JSON.toJSONString(list));
		// Null or empty input returns after the start log with no further log.
		if (list == null || list.size() <= 0) {
			return;
		}
		// try-with-resources closes the flow service when the method leaves, whether normally or
		// by exception.
		try (WriteBackFlowService writeBackFlowService = WriteBackFlowService.createInstance()) {
			List<Map<String, Object>> contractInfo = new ArrayList<>();
			List<Map<String, Object>> mainBillInfo = new ArrayList<>();
			List<Map<String, Object>> orderBillInfo = new ArrayList<>();
			// Keyed by contract entry id and filled by the three handlers in turn, so an entry
			// reached by rows of several scenes is queried once and its totals add up across all
			// of them.
			Map<Long, DynamicObject> contractMap = new HashMap<>();
			String orderEntity = "sm_salorder";
			String defaultContractEntity = "conm_salcontract";
			/**
			 * 需要区分上下游的业务场景
			 * 
			 * 1.单据上查找到了合同的信息
			 * 
			 * 2.主信息为合同的业务场景
			 * 
			 * 3.主信息为订单的业务场景
			 * 
			 * 其余的场景不反写
			 */
			for (Map<String, Object> verifyInfo : list) {
				Long contractId = (Long) verifyInfo.get("conbillid");
				Long contractEntryId = (Long) verifyInfo.get("conbillentryid");

				// A row naming both a nonzero contract id and entry id is written back directly;
				// this check comes first, so such a row is never routed by its main bill type.
				if (contractId != null && contractEntryId != null && 0 != contractId && 0 != contractEntryId) {
					/**
					 * 单据上有合同信息的场景
					 */
					verifyInfo.put("scene", "wbSalContAr");// 后面写入的时候要使用
					contractInfo.add(verifyInfo);
					continue;
				}

				String mainEnityType = (String) verifyInfo.get("arMainBillEntity");
				if (defaultContractEntity.equalsIgnoreCase(mainEnityType)) {
					verifyInfo.put("scene", "wbSalContArMainBill");
					mainBillInfo.add(verifyInfo);
					continue;
				}

				// Rows whose main bill is neither a sales contract nor a sales order fall through
				// and are not written back.
				if (orderEntity.equalsIgnoreCase(mainEnityType)) {
					verifyInfo.put("scene", "wbSalContArOrderBill");
					orderBillInfo.add(verifyInfo);
				}

			}

			// 具体的写入逻辑
			dealWithContractInfo(contractInfo, contractMap, writeBackFlowService);
			dealWithMainBillInfo(mainBillInfo, contractMap, writeBackFlowService);
			dealWithOrderBillInfo(orderBillInfo, contractMap, writeBackFlowService);

			if (!contractMap.isEmpty()) {
				List<Object[]> paramList = new ArrayList<>(contractMap.size());
				for (DynamicObject entry : contractMap.values()) {
					// Each entry's accumulated totals become one batch row, ordered to match the
					// placeholders: joinpriceqty, joinpricebaseqty, aramount, then the entry id.
					Object[] obj = new Object[4];
					obj[0] = entry.getBigDecimal("billentry.joinpriceqty");// 已结算数量
					obj[1] = entry.getBigDecimal("billentry.joinpricebaseqty");// 已结算基本单位数量 = 当前合同已结算基本单位数量
					obj[2] = entry.getBigDecimal("billentry.aramount");
					obj[3] = entry.getLong("billentry.id");
					paramList.add(obj);
					// Only logs warnings; values beyond the contract limits are still written.
					excessWarning(entry);
				}
				String sql = "update t_conm_salcontractentry_r set fjoinpriceqty = ?,fjoinpricebaseqty = ? ,faramount = ? where fentryid = ?";
				trackLog.info("prepare to update contract data,sql=" + sql + ",param=" + JSON.toJSONString(paramList));
				if (paramList.size() > 0) {
					try {
						// Sets the three columns to the totals computed in memory rather than
						// adding increments in SQL.
						DB.executeBatch(DBRoute.of("scm"), sql, paramList);// 批量更新
					} catch (Exception e) {
						trackLog.error(e.getMessage());
						// 数据库写入失败时标记回写流水失败
						writeBackFlowService.fail();
						throw new KDBizException(
								ResManager.loadKDString("反写销售合同时，写入数据库失败。", "SalConmServiceImpl_3", "scmc-conm-mservice"));
					}
				}

			}

		}
	}

	public void wbSalContAmount(List<Map<String, Object>> list) {
		// A null or empty list does nothing; otherwise the whole list is handed to
		// SalWriteServiceExecutor.
		if (list != null && list.size() > 0) {
			new SalWriteServiceExecutor().execute(list);
		}
	}

	/**
	 * 主信息为订单的业务场景，通过订单分录上的合同信息或源单信息找到合同分录
	 * 
	 * @param orderBillInfo
	 */
	private void dealWithOrderBillInfo(List<Map<String, Object>> orderBillInfo, Map<Long, DynamicObject> contractMap,
			WriteBackFlowService writeBackFlowService) {
		trackLog.info("deal main bill is order scene:" + JSON.toJSONString(orderBillInfo));
		String orderEntity = "sm_salorder";
		// Collects the order entry ids (soentryid) so all order entries are read in one query.
		Set<Long> orderEntryIds = new HashSet<>(orderBillInfo.size());
		for (Map<String, Object> orderInfo : orderBillInfo) {
			Long orderEntryId = (Long) orderInfo.get("soentryid");
			orderEntryIds.add(orderEntryId);
		}
		if (orderEntryIds.size() > 0) {
			Map<Long, DynamicObject> orderEntryMap = new HashMap<>();
			DynamicObjectCollection orderBillEntry = QueryServiceHelper.query(orderEntity,
					"billentry.id,billentry.conbillentity,billentry.conbillid,billentry.conbillentryid,billentry.srcbillentity,billentry.srcbillid,billentry.srcbillentryid",
					new QFilter[] { new QFilter("billentry.id", "in", orderEntryIds) });
			// Indexes the order entries by entry id for the per-row lookup below.
			for (DynamicObject entry : orderBillEntry) {
				orderEntryMap.put(entry.getLong("billentry.id"), entry);
			}
			String contractEntity = "conm_salcontract";
			List<Map<String, Object>> contractInfos = new ArrayList<>();
			for (Map<String, Object> orderInfo : orderBillInfo) {
				Long orderEntryId = (Long) orderInfo.get("soentryid");
				// Rows whose order entry was not found are skipped.
				DynamicObject orderEntry = orderEntryMap.get(orderEntryId);
				if (orderEntry != null) {
					String conbillentity = orderEntry.getString("billentry.conbillentity");
					Long conbillid = orderEntry.getLong("billentry.conbillid");
					Long conbillentryid = orderEntry.getLong("billentry.conbillentryid");
					// The order line's own contract reference takes precedence; its ids are copied
					// into the row as conbillid and conbillentryid, the keys dealWithContractInfo
					// reads.
					if (StringUtils.isNotEmpty(conbillentity) && (conbillid != null && Long.compare(conbillid, 0) != 0)
							&& (conbillentryid != null && Long.compare(conbillentryid, 0) != 0)) {
						orderInfo.put("conbillid", conbillid);
						orderInfo.put("conbillentryid", conbillentryid);
						contractInfos.add(orderInfo);
						trackLog.info("write back with order's contrct information where contractId is " + conbillid
								+ " and contract entryid is " + conbillentryid);
						continue;
					}
					String srcbillentity = orderEntry.getString("billentry.srcbillentity");
					Long srcbillid = orderEntry.getLong("billentry.srcbillid");
					Long srcbillentryid = orderEntry.getLong("billentry.srcbillentryid");
					// Otherwise the order line's source is used, but only when the source entity
					// is a sales contract (compared ignoring case) and both ids are nonzero; rows
					// with neither are dropped.
					if (StringUtils.isNotEmpty(srcbillentity) && contractEntity.equalsIgnoreCase(srcbillentity)
							&& (srcbillid != null && Long.compare(srcbillid, 0) != 0)
							&& (srcbillentryid != null && Long.compare(srcbillentryid, 0) != 0)) {
						orderInfo.put("conbillid", srcbillid);
						orderInfo.put("conbillentryid", srcbillentryid);
						contractInfos.add(orderInfo);
						trackLog.info(
								"write back with order's source bill ,where order's source bill type is contract and source bill's id is "
										+ srcbillid + " and source bill's entryId is" + srcbillentryid);
					}
				}
			}
			// Resolved rows go through the same contract path as direct rows and share contractMap
			// with them.
			dealWithContractInfo(contractInfos, contractMap, writeBackFlowService);
		}

	}

	/**
	 * 主信息作为合同的业务场景
	 * 
	 * @param mainBillInfo
	 */
	private void dealWithMainBillInfo(List<Map<String, Object>> mainBillInfo, Map<Long, DynamicObject> contractMap,
			WriteBackFlowService writeBackFlowService) {
		trackLog.info("write back where main bill type is contract: " + JSON.toJSONString(mainBillInfo));
		if (mainBillInfo != null && mainBillInfo.size() > 0) {
			// When the main bill is the contract itself, soid and soentryid already hold the
			// contract id and entry id, so they are copied unchanged under the contract keys.
			for (Map<String, Object> info : mainBillInfo) {
				// 组装数据，参数设置
				Long contractId = (Long) info.get("soid");
				Long contractEntryId = (Long) info.get("soentryid");
				info.put("conbillid", contractId);
				info.put("conbillentryid", contractEntryId);
				trackLog.info("write back where mian bill type is contract and main bill'id is " + contractId
						+ " and main bill entry'id is " + contractEntryId);
			}
			dealWithContractInfo(mainBillInfo, contractMap, writeBackFlowService);

		}
	}

	/**
	 * Resolves each row's conbillentryid to a queried contract entry, adds the row's base quantity
	 * and amount to that entry's running totals in contractMap, and records the three deltas in
	 * the flow service; entries loaded by earlier calls keep accumulating.
	 */
	private void dealWithContractInfo(List<Map<String, Object>> contractInfo, Map<Long, DynamicObject> contractMap,
			WriteBackFlowService writeBackFlowService) {
		if (contractInfo != null && contractInfo.size() > 0) {
			String contractEntity = "conm_salcontract";
			Set<Long> contractEntryIds = new HashSet<>();
			Set<Long> ids = contractMap.keySet();
			for (Map<String, Object> info : contractInfo) {
				Long conbillentryid = (Long) info.get("conbillentryid");
				trackLog.info("prepare to write back's contract entry ids is " + conbillentryid);
				// Entries already in the map are not queried again, so totals built up in memory
				// by earlier rows are not replaced with database values.
				if (!ids.contains(conbillentryid)) {
					contractEntryIds.add(conbillentryid);
				}
			}
			if (contractEntryIds.size() > 0) {
				// The billentry-prefixed fields make the query return one row per contract entry
				// rather than one per contract.
				DynamicObjectCollection billentry = QueryServiceHelper.query(contractEntity,
						"id,billno,customer,billentry.id,billentry.material.masterid,billentry.unit,billentry.baseunit,"
								+ "billentry.entrysettleorg,billentry.joinpriceqty,billentry.joinpricebaseqty,billentry.aramount,"
								+ "billentry.baseqty,billentry.amountandtax",
						new QFilter[] { new QFilter("billentry.id", "in", contractEntryIds) });// 实体标识前加billentry.
				if (billentry != null) {
					for (DynamicObject entry : billentry) {
						if (!contractMap.containsKey(entry.getPkValue())) {
							contractMap.put(entry.getLong("billentry.id"), entry);
						}
					}
				}
			}

			// 单位处理
			int size = contractMap.size();
			Set<Long> materialIds = new HashSet<>(size);
			Set<Long> unitIds = new HashSet<>(size);
			for (DynamicObject entry : contractMap.values()) {
				materialIds.add(entry.getLong("billentry.material.masterid"));
				unitIds.add(entry.getLong("billentry.unit"));
				unitIds.add(entry.getLong("billentry.baseunit"));
			}

			QFilter materialFilter = new QFilter("id", "in", materialIds);
			QFilter unitFilter = new QFilter("id", "in", unitIds);

			// loadFromCache returns objects keyed by id, which the conversion helper below takes.
			Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_material", "id",
					materialFilter.toArray(), null);
			Map<Object, DynamicObject> unitMap = BusinessDataServiceHelper.loadFromCache("bd_measureunits",
					"id, precision, precisionaccount", unitFilter.toArray(), null);

			for (Map<String, Object> verifyInfo : contractInfo) {
				Long contractEntryId = (Long) verifyInfo.get("conbillentryid");
				Long arsettleorgid = (Long) verifyInfo.get("arsettleorgid");
				BigDecimal baseqty = (BigDecimal) verifyInfo.get("baseqty");
				BigDecimal amount = (BigDecimal) verifyInfo.get("amount");
				DynamicObject entry = contractMap.get(contractEntryId);
				trackLog.warn("contract entry id equals " + contractEntryId + " is "
						+ (entry == null ? "not exist" : "exist"));
				if (entry != null) {
					Long entryId = entry.getLong("billentry.id");
					Long entrysettleorg = entry.getLong("billentry.entrysettleorg");
					// A row applies only if its AR settlement org equals the entry's settlement
					// org; otherwise the entry stays unchanged, and only the existence line above
					// is logged.
					if (contractEntryId.compareTo(entryId) == 0 && arsettleorgid.compareTo(entrysettleorg) == 0) {
						BigDecimal joinpriceqty = entry.getBigDecimal("billentry.joinpriceqty");
						BigDecimal joinpricebaseqty = entry.getBigDecimal("billentry.joinpricebaseqty");
						BigDecimal aramount = entry.getBigDecimal("billentry.aramount");

						Long material = entry.getLong("billentry.material.masterid");
						Long baseunit = entry.getLong("billentry.baseunit");
						Long unit = entry.getLong("billentry.unit");

						DynamicObject materialObj = materialMap.get(material);
						DynamicObject unitObj = unitMap.get(unit);
						DynamicObject baseUnitObj = unitMap.get(baseunit);

						// Base quantity is the value that accumulates, and the price quantity is
						// recomputed from the new base total in the entry's unit, e.g.
						// joinpricebaseqty 10 plus baseqty 4 gives 14, and joinpriceqty becomes 14
						// converted to that unit.
						BigDecimal verifyQty = BillQtyAndUnitHelper.getDesQtyConv(materialObj, baseUnitObj,
								joinpricebaseqty.add(baseqty), unitObj);

						trackLog.info("before update database snopshot is { billentryid=" + entryId + ",joinpriceqty="
								+ joinpriceqty.toPlainString() + ",joinpricebaseqty="
								+ joinpricebaseqty.toPlainString() + ",aramount=" + aramount.toPlainString() + " }");

						entry.set("billentry.joinpriceqty", verifyQty);
						entry.set("billentry.joinpricebaseqty", joinpricebaseqty.add(baseqty));
						// aramount adds the row amount, e.g. 100 plus 30 gives 130.
						entry.set("billentry.aramount", aramount.add(amount));

						Long billId = entry.getLong("id");
						String billNumber = entry.getString("billno");
						String scene = (String) verifyInfo.get("scene");

						// The flow records deltas, not totals: this row's base quantity converted
						// to the entry unit, the base quantity itself and the amount, each
						// recorded by one build call tagged with the row's scene.
						BigDecimal qty = BillQtyAndUnitHelper.getDesQtyConv(materialObj, baseUnitObj, baseqty, unitObj);
						writeBackFlowService.setBillSign(contractEntity).setBillid(billId).setBillNumber(billNumber)
								.setEntrySign("billentry").setBillEntryId(entryId).setField("joinpriceqty").setFlow(qty)
								.setSettleOrgId(entrysettleorg).build(scene);
						writeBackFlowService.setBillSign(contractEntity).setBillid(billId).setBillNumber(billNumber)
								.setEntrySign("billentry").setBillEntryId(entryId).setField("joinpricebaseqty")
								.setFlow(baseqty).setSettleOrgId(entrysettleorg).build(scene);
						writeBackFlowService.setBillSign(contractEntity).setBillid(billId).setBillNumber(billNumber)
								.setEntrySign("billentry").setBillEntryId(entryId).setField("aramount").setFlow(amount)
								.setSettleOrgId(entrysettleorg).build(scene);

						trackLog.info("after update database snopshot is { billentryid=" + entryId + ",joinpriceqty="
								+ entry.getBigDecimal("billentry.joinpriceqty").toPlainString() + ",joinpricebaseqty="
								+ entry.getBigDecimal("billentry.joinpricebaseqty").toPlainString() + ",aramount="
								+ entry.getBigDecimal("billentry.aramount").toPlainString() + " }");
					}
				}

			}

		}
	}

	/**
	 * Logs a warning when the accumulated base quantity exceeds the contract base quantity or is
	 * negative, or when the AR amount exceeds the tax-inclusive amount or is negative; it changes
	 * nothing and never throws.
	 */
	private void excessWarning(DynamicObject entry) {
		BigDecimal joinPriceBaseQty = entry.getBigDecimal("billentry.joinpricebaseqty");
		BigDecimal arAmount = entry.getBigDecimal("billentry.aramount");
		BigDecimal amountAndTax = entry.getBigDecimal("billentry.amountandtax");
		BigDecimal baseQty = entry.getBigDecimal("billentry.baseqty");
		Long entryId = entry.getLong("billentry.id");
		// e.g. a baseqty of 10 with a joinpricebaseqty of 14 logs this first warning.
		if (joinPriceBaseQty.compareTo(baseQty) > 0) {
			trackLog.warn("contractEntryId:" + entryId + ",joinPriceBaseQty[" + joinPriceBaseQty.toPlainString()
					+ "] is greater than baseQty[" + baseQty.toPlainString() + "]");

		}
		if (joinPriceBaseQty.compareTo(BigDecimal.ZERO) < 0) {
			trackLog.warn("contractEntryId:" + entryId + ",joinPriceBaseQty[" + joinPriceBaseQty.toPlainString()
					+ "] is less than zero");

		}
		if (arAmount.compareTo(amountAndTax) > 0) {
			trackLog.warn("contractEntryId:" + entryId + ",arAmount[" + arAmount.toPlainString()
					+ "] is greater than amountAndTax[" + amountAndTax.toPlainString() + "]");
		}

		if (arAmount.compareTo(BigDecimal.ZERO) < 0) {
			trackLog.warn("contractEntryId:" + entryId + ",arAmount[" + arAmount.toPlainString() + "] is less than zero");
		}

	}

}
