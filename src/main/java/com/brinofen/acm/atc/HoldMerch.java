/*
 * Places up to three holds on a merchant's main account, one per amount and fund-type pair
 * (AMT1/CAP_TYP1 to AMT3/CAP_TYP3). execute first validates the pairs. If USR_NO is absent, it
 * resolves USR_NO from MERC_ID through URMTMINF. It then finds the account with AC_TYP '800' in
 * ACMTACIN. For each pair with a fund type and a non-zero amount, it writes AC_NO, CAP_TYP and
 * HLD_AMT into the input node and calls HoldAccount.execute with the same argsMap and ctx. After
 * each call it checks MSG_CD on the input node and copies fields of the OUT_DAT node into
 * OUT_DAT_1, OUT_DAT_2 or OUT_DAT_3. Every path returns 0; the outcome is carried by messages on
 * ctx and by the MSG_CD and OUT_DAT_n nodes.
 */
package com.brinofen.acm.atc;

import com.brinofen.acm.HiACMMessageCode;
import com.brinofen.atc.common.HiATCUtils;
import com.brinofen.atc.common.HiAmt;
import com.brinofen.basetools.HiBaseUtils;
import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiStringManager;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HoldMerch {

	static HiStringManager sm = HiStringManager.getManager();
	
	/**
	 * Shared zero amount: it is the default for any blank AMTn and the reference for every zero
	 * comparison below.
	 */
	private static final HiAmt zero = new HiAmt(0);

	public static int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {

		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);

		HiETF root = msg.getETFBody();

		if (log.isInfo2Enabled()) {
			log.info("HOLD MERCH!");
		}
		HiETF merchHoldInfo = HiBaseUtils.getInputData(argsMap, ctx);
		if (merchHoldInfo == null) {
			HiATCUtils.addMsg(ctx,
					HiACMMessageCode.PARAM_IS_NULL, "INP_DAT");
			return 0;
		}

		// 存放数据
		String mercNo = merchHoldInfo.getChildValue("MERC_ID");
		String usrNo = merchHoldInfo.getChildValue("USR_NO");
		String capTyp1 = merchHoldInfo.getChildValue("CAP_TYP1");
		String capTyp2 = merchHoldInfo.getChildValue("CAP_TYP2");
		String capTyp3 = merchHoldInfo.getChildValue("CAP_TYP3");
		String amt1 = merchHoldInfo.getChildValue("AMT1");
		String amt2 = merchHoldInfo.getChildValue("AMT2");
		String amt3 = merchHoldInfo.getChildValue("AMT3");

		// Either identifier is enough; only when both are blank are two PARAM_IS_NULL messages
		// added, one per field.
		if (StringUtils.isBlank(usrNo) && StringUtils.isBlank(mercNo)) {
			HiATCUtils.addMsg(ctx,
					HiACMMessageCode.PARAM_IS_NULL, "INP_DAT.USR_NO IS NULL");
			HiATCUtils.addMsg(ctx,
					HiACMMessageCode.PARAM_IS_NULL, "INP_DAT.MERC_ID IS NULL");
			return 0;
		}

		if (StringUtils.isBlank(amt1) && StringUtils.isBlank(amt2) && StringUtils.isBlank(amt3)) {
			HiATCUtils.addMsg(ctx,
					HiACMMessageCode.PARAM_IS_NULL, "AMT IS EMPTY");
			return 0;
		}
		HiAmt objAmt1 = zero;
		HiAmt objAmt2 = zero;
		HiAmt objAmt3 = zero;
		// 冻结金额1
		if (!StringUtils.isBlank(amt1)) {	
			objAmt1 = new HiAmt(amt1);
		}
		// 冻结金额2
		if (!StringUtils.isBlank(amt2)) {
			objAmt2 = new HiAmt(amt2);
		}
		// 冻结金额3
		if (!StringUtils.isBlank(amt3)) {
			objAmt3 = new HiAmt(amt3);
		}
		
		// A pair counts only when its amount is non-zero. With AMT1 "100", AMT2 blank and AMT3
		// "0", objAmt1 is 100 and the others stay zero, so this check passes and only pair 1 will
		// be held.
		if (objAmt1.compareTo(zero) == 0 && objAmt2.compareTo(zero) == 0 && objAmt3.compareTo(zero) == 0) {
			HiATCUtils.addMsg(ctx,
					HiACMMessageCode.PARAM_IS_NULL, "AMT NOT INPUT");
			return 0;
		}
		// 金额不为0时资金类型必须输入
		if ((StringUtils.isBlank(capTyp1) && objAmt1.compareTo(zero) != 0)
				|| (StringUtils.isBlank(capTyp2) && objAmt2.compareTo(zero) != 0)
				|| (StringUtils.isBlank(capTyp3) && objAmt3.compareTo(zero) != 0)) {
			// Reached when any non-zero amount lacks its fund type; in the example above only
			// CAP_TYP1 is required, and CAP_TYP2 and CAP_TYP3 may be blank.
			HiATCUtils.addMsg(ctx,
					HiACMMessageCode.PARAM_IS_NULL, "INP_DAT.CAP_TYP IS NULL");
			return 0;
		}

		// 取商户主账户
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		// MERC_ID is consulted only when USR_NO is blank; if several merchant rows match, the
		// first row's USR_NO is used.
		if (StringUtils.isBlank(usrNo)) {
			String sqlQryMerchInfo = "SELECT USR_NO FROM URMTMINF WHERE MERC_ID = ?";
			if (log.isInfoEnabled()) {
				log.info("Execute SQL:[" + sqlQryMerchInfo + "][" + mercNo
						+ "]");
			}
			List userInfoList = dbUtil.execQueryBind(sqlQryMerchInfo,
					new String[] { mercNo });

			if (userInfoList == null || userInfoList.size() == 0) {
				HiATCUtils.addMsg(ctx,
						HiACMMessageCode.MERC_INFO_NOT_EXIST);
				return 0;
			}

			Map userInfoMap = (Map) userInfoList.get(0);
			usrNo = (String) userInfoMap.get("USR_NO");
		}

		String qryMainAcInfo = "SELECT AC_NO FROM ACMTACIN WHERE USR_NO = ? AND AC_TYP = '800'";
		if (log.isInfoEnabled()) {
			log.info("Execute SQL:[" + qryMainAcInfo + "][" + usrNo + "]");
		}
		// If the user has more than one account of this type, only the first row is used.
		List mainAcInfoList = dbUtil.execQueryBind(qryMainAcInfo,
				new String[] { usrNo });

		// A null or empty result ends the call with AC_NOT_EXIST before any hold is attempted.
		if (null != mainAcInfoList && mainAcInfoList.size() != 0) {
			Map mainAcInfoMap = (Map) mainAcInfoList.get(0);
			String mainAcNo = (String) mainAcInfoMap.get("AC_NO");

			// 冻结金额1
			if (!StringUtils.isBlank(capTyp1)) {
				// AC_NO and CAP_TYP are written into the input node before the amount check, so
				// they stay set even when this pair is then rejected or skipped.
				merchHoldInfo.setChildValue("AC_NO", mainAcNo);
				merchHoldInfo.setChildValue("CAP_TYP", capTyp1);
				// A fund type with a blank amount fails here with HOLD_AMT_IS_NULL; a zero amount
				// passes this check but skips the hold.
				if (StringUtils.isBlank(amt1)){
					HiATCUtils.addMsg(ctx,
							HiACMMessageCode.HOLD_AMT_IS_NULL);
					return 0;
				}
				HiAmt amt = new HiAmt(amt1);
				if (amt.compareTo(zero) != 0) {
					merchHoldInfo.setChildValue("HLD_AMT", amt1);
					// HoldAccount.execute gets only argsMap and ctx; this pair's AC_NO, CAP_TYP
					// and HLD_AMT are placed on the input node beforehand.
					HoldAccount.execute(argsMap, ctx);
					// MSG_CD is compared with ACM_SUCC from the fourth character on, so codes that
					// differ only in the first three characters count as success. A blank MSG_CD
					// also counts as success.
					if (! StringUtils.isBlank(merchHoldInfo
							.getChildValue("MSG_CD"))
							&& !StringUtils.equals(merchHoldInfo
									.getChildValue("MSG_CD").substring(3),
									(HiACMMessageCode.ACM_SUCC).substring(3))) {
						HiATCUtils.addMsg(ctx, merchHoldInfo
								.getChildValue("MSG_CD"));
						return 0;
					}

					// Results are read from the single OUT_DAT node, so each pair's values are
					// copied to its own OUT_DAT_n node before the next HoldAccount call runs.
					if(null == root.getChildNode("OUT_DAT")){
						HiATCUtils.addMsg(ctx,	HiACMMessageCode.TX_OUTPUT_IS_NULL);
						return 0;
					}
					
					// HLD_NO and the three balances come from OUT_DAT; CAP_TYP is taken from the
					// input pair instead.
					root.setGrandChildNode("OUT_DAT_1.HLD_NO", root.getChildNode("OUT_DAT")
						.getChildValue("HLD_NO"));
					root.setGrandChildNode("OUT_DAT_1.CAP_TYP", capTyp1);
					root.setGrandChildNode("OUT_DAT_1.CUR_AC_BAL", root.getChildNode("OUT_DAT")
							.getChildValue("CUR_AC_BAL"));
					root.setGrandChildNode("OUT_DAT_1.NOT_TX_AVA_BAL", root.getChildNode("OUT_DAT")
							.getChildValue("NOT_TX_AVA_BAL"));
					root.setGrandChildNode("OUT_DAT_1.UAVA_BAL", root.getChildNode("OUT_DAT")
							.getChildValue("UAVA_BAL"));
				}
			}

			// 冻结金额2
			if (!StringUtils.isBlank(capTyp2)) {
				merchHoldInfo.setChildValue("AC_NO", mainAcNo);
				merchHoldInfo.setChildValue("CAP_TYP", capTyp2);
				if (StringUtils.isBlank(amt2)){
					HiATCUtils.addMsg(ctx,
							HiACMMessageCode.HOLD_AMT_IS_NULL);
					return 0;
				}
				
				HiAmt amt = new HiAmt(amt2);
				if (amt.compareTo(zero) != 0) {

					merchHoldInfo.setChildValue("HLD_AMT", amt2);
					// Pair 2 follows the same flow, writing to OUT_DAT_2; a failing MSG_CD or a
					// missing OUT_DAT ends the call at once, leaving any OUT_DAT_1 already written
					// in place.
					HoldAccount.execute(argsMap, ctx);
					if (! StringUtils.isBlank(merchHoldInfo
							.getChildValue("MSG_CD"))
							&& !StringUtils.equals(merchHoldInfo
									.getChildValue("MSG_CD").substring(3),
									(HiACMMessageCode.ACM_SUCC).substring(3))) {
						return 0;
					}
					
					if(null == root.getChildNode("OUT_DAT")){
						return 0;
					}

					root.setGrandChildNode("OUT_DAT_2.HLD_NO", root.getChildNode("OUT_DAT")
							.getChildValue("HLD_NO"));
					root.setGrandChildNode("OUT_DAT_2.CAP_TYP", capTyp2);
					root.setGrandChildNode("OUT_DAT_2.CUR_AC_BAL", root.getChildNode("OUT_DAT")
							.getChildValue("CUR_AC_BAL"));
					root.setGrandChildNode("OUT_DAT_2.NOT_TX_AVA_BAL", root.getChildNode("OUT_DAT")
							.getChildValue("NOT_TX_AVA_BAL"));
					root.setGrandChildNode("OUT_DAT_2.UAVA_BAL", root.getChildNode("OUT_DAT")
							.getChildValue("UAVA_BAL"));
				}
			}

			// 冻结金额3
			if (!StringUtils.isBlank(capTyp3)) {
				merchHoldInfo.setChildValue("AC_NO", mainAcNo);
				merchHoldInfo.setChildValue("CAP_TYP", capTyp3);

				if (StringUtils.isBlank(amt3)){					
					HiATCUtils.addMsg(ctx,
							HiACMMessageCode.HOLD_AMT_IS_NULL);
					return 0;
				}
				HiAmt amt = new HiAmt(amt3);
				if (amt.compareTo(zero) != 0) {
					merchHoldInfo.setChildValue("HLD_AMT", amt3);
					// Pair 3 repeats the flow into OUT_DAT_3.
					HoldAccount.execute(argsMap, ctx);
					if (! StringUtils.isBlank(merchHoldInfo
							.getChildValue("MSG_CD"))
							&& !StringUtils.equals(merchHoldInfo
									.getChildValue("MSG_CD").substring(3),
									(HiACMMessageCode.ACM_SUCC).substring(3))) {
						return 0;
					}
					
					if(null == root.getChildNode("OUT_DAT")){
						return 0;
					}

					root.setGrandChildNode("OUT_DAT_3.HLD_NO", root.getChildNode("OUT_DAT")
							.getChildValue("HLD_NO"));
					root.setGrandChildNode("OUT_DAT_3.CAP_TYP", capTyp3);
					root.setGrandChildNode("OUT_DAT_3.CUR_AC_BAL", root.getChildNode("OUT_DAT")
							.getChildValue("CUR_AC_BAL"));
					root.setGrandChildNode("OUT_DAT_3.NOT_TX_AVA_BAL", root.getChildNode("OUT_DAT")
							.getChildValue("NOT_TX_AVA_BAL"));
					root.setGrandChildNode("OUT_DAT_3.UAVA_BAL", root.getChildNode("OUT_DAT")
							.getChildValue("UAVA_BAL"));
				}

			}
			
			// ACM_SUCC is added once, after all three pairs have been held or skipped.
			HiATCUtils.addMsg(ctx, HiACMMessageCode.ACM_SUCC);
			return 0;
		}else {
			HiATCUtils.addMsg(ctx,
					HiACMMessageCode.AC_NOT_EXIST);
			return 0;
		}
	}
}
