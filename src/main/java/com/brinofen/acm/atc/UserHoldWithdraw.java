/*
 * Releases frozen funds and withdraws them from a customer's or merchant's main account, for up to
 * three numbered fund categories. After validation, the owner is looked up by MERC_ID1 in
 * URMTMINF, or else by USR_NO or MBL_NO in URMTPINF. The main account is then chosen by AC_TYP
 * '800' for merchants or '100' for customers. For each active slot, it flattens values onto the
 * shared input node, calls UnHoldAccount.execute, takes the released amount from
 * OUT_DAT_1.RELS_AMT, then calls MainAccountWithdraw.execute and copies balances from OUT_DAT into
 * OUT_DAT_i. After each call, MSG_CD on the input node is checked, and each path returns 0, so the
 * outcome is known only from the context messages.
 */
package com.brinofen.acm.atc;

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

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 用户现金解冻并提取
 * 
 */
public class UserHoldWithdraw {

	/**
	 * Shared zero amount used to decide whether an AMTi counts as present.
	 */
	private static final HiAmt zero = new HiAmt(0);

	public static int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {

		// 第一步:获得公用标签
		HiMessage msg = ctx.getCurrentMsg();
		HiETF GWA = HiATCUtils.getGWA(ctx);
		Logger log = HiLog.getLogger(msg);
		// 第二步:获取报文体
		HiETF root = msg.getETFBody();

		HiETF userUnHoldWithdraw = HiBaseUtils.getInputData(argsMap, ctx);
		if (null == userUnHoldWithdraw) {
			HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT IS NULL" });
			return 0;
		}

		String usrNo = userUnHoldWithdraw.getChildValue("USR_NO");
		String mobNo = userUnHoldWithdraw.getChildValue("MBL_NO");
		String capTyp1 = userUnHoldWithdraw.getChildValue("CAP_TYP1");
		String capTyp2 = userUnHoldWithdraw.getChildValue("CAP_TYP2");
		String capTyp3 = userUnHoldWithdraw.getChildValue("CAP_TYP3");
		String amt1 = userUnHoldWithdraw.getChildValue("AMT1");
		String amt2 = userUnHoldWithdraw.getChildValue("AMT2");
		String amt3 = userUnHoldWithdraw.getChildValue("AMT3");
		String txDt = userUnHoldWithdraw.getChildValue("TX_DT");
		String txTm = userUnHoldWithdraw.getChildValue("TX_TM");
		String txCd = userUnHoldWithdraw.getChildValue("TX_CD");
		// Only MERC_ID1 is read; when it is present, the request runs in merchant mode.
		String mercId = userUnHoldWithdraw.getChildValue("MERC_ID1");

		if (StringUtils.isBlank(txDt))
			txDt = GWA.getChildValue("TX_DT");
		if (StringUtils.isBlank(txTm))
			txTm = GWA.getChildValue("TX_TM");
		if (StringUtils.isBlank(txCd)) {
			userUnHoldWithdraw.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.TX_CD IS NULL" });
			return 0;
		}

		// 2.1判断入参客户编号、手机号、商户号是否至少输入一项
		if (StringUtils.isBlank(mercId)) {
			// Without a merchant id, USR_NO (not blank and not "0") or MBL_NO is required; for
			// example, USR_NO "0" with a blank MBL_NO is rejected.
			if ((StringUtils.isBlank(usrNo) || StringUtils.equals(usrNo, "0")) && StringUtils.isBlank(mobNo)) {
				HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.MBL_NO IS NULL" });
				HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.USR_NO IS NULL" });
				return 0;
			}
		} else {
			if ((!StringUtils.isBlank(usrNo) && !StringUtils.equals(usrNo, "0")) || !StringUtils.isBlank(mobNo)) {// 若商户号存在时，证明是根据商户号进行账户操作，此时，CPS应不会输入手机号或客户编号
				// In merchant mode, any usable customer identifier is rejected, so exactly one
				// lookup route is ever taken.
				HiATCUtils.addMsg(ctx, "ACM20098", new String[] { "CAN NOT INPUT INP_DAT.MBL_NO" });
				HiATCUtils.addMsg(ctx, "ACM20098", new String[] { "CAN NOT INPUT INP_DAT.USR_NO" });
				return 0;
			}
		}

		// 2.1判断入参金额存在
		if ((StringUtils.isBlank(amt1) || new HiAmt(amt1).compareTo(zero) == 0)
				&& (StringUtils.isBlank(amt2) || new HiAmt(amt2).compareTo(zero) == 0)
				&& (StringUtils.isBlank(amt3) || new HiAmt(amt3).compareTo(zero) == 0)) {
			// At least one of AMT1..AMT3 must be non-zero; a blank amount counts as zero, so "0",
			// blank and "0.00" together give ACM20094.
			HiATCUtils.addMsg(ctx, "ACM20094", new String[] { "INP_DAT AMT NOT INPUT!" });
			return 0;
		} else {
			// 2.2根据入参查询客户账户信息
			if (StringUtils.isBlank(capTyp1) && StringUtils.isBlank(capTyp2) && StringUtils.isBlank(capTyp3)) {
				// At least one fund category must be given before any lookup.
				HiATCUtils.addMsg(ctx, "ACM20074", new String[] { "INP_DAT.CAP_TYP IS NULL" });
				return 0;
			}

			HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
			String sqlQryUserInfo = null;
			List userInfoList = null;
			// This flag selects the not-found error code, the columns read for the region
			// attributes, and the account type used in the query.
			boolean isUser = true;
			if (!StringUtils.isBlank(mercId)) {// 当商户号不为空时，根据商户号查询商户信息
				sqlQryUserInfo = "SELECT * FROM URMTMINF WHERE MERC_ID = ?";

				if (log.isInfoEnabled()) {
					log.info("Execute SQL:[" + sqlQryUserInfo + "][" + mercId + "]");
				}
				userInfoList = dbUtil.execQueryBind(sqlQryUserInfo, new String[] { mercId });

				isUser = false;
			} else if (!StringUtils.isBlank(usrNo) && !StringUtils.equals(usrNo, "0")) {// 当客户编号不为空时，优先根据客户编号查询用户信息
				sqlQryUserInfo = "SELECT * FROM URMTPINF WHERE USR_NO = ?";

				if (log.isInfoEnabled()) {
					log.info("Execute SQL:[" + sqlQryUserInfo + "][" + usrNo + "]");
				}
				userInfoList = dbUtil.execQueryBind(sqlQryUserInfo, new String[] { usrNo });
			} else {// 客户编号为空，根据手机号查询用户信息
				sqlQryUserInfo = "SELECT * FROM URMTPINF WHERE MBL_NO = ?";

				if (log.isInfoEnabled()) {
					log.info("Execute SQL:[" + sqlQryUserInfo + "][" + mobNo + "]");
				}
				userInfoList = dbUtil.execQueryBind(sqlQryUserInfo, new String[] { mobNo });
			}

			// A missing customer gives ACM20090, and a missing merchant gives ACM20089.
			if (userInfoList == null || userInfoList.size() == 0) {// 用户信息或商户信息不存在
				if (isUser) {
					HiATCUtils.addMsg(ctx, "ACM20090", new String[] {});
				} else {
					HiATCUtils.addMsg(ctx, "ACM20089", new String[] {});
				}
				return 0;
			}

			// 2.2.1获得客户的用户编号

			Map userInfoMap = (Map) userInfoList.get(0);

			// For merchants, the MERC_* region columns fill the same variables, and the real-name
			// flag stays null.
			String credLvl = (String) userInfoMap.get("CRED_LVL");
			String realNmFlg = null;
			String usrProv = null;
			String usrCity = null;
			String usrCityNm = null;
			if (isUser) {
				usrProv = (String) userInfoMap.get("USR_PROV");
				usrCity = (String) userInfoMap.get("USR_CITY");
				usrCityNm = (String) userInfoMap.get("USR_CITY_NM");
				realNmFlg = (String) userInfoMap.get("REAL_NM_FLG");
			} else {
				usrProv = (String) userInfoMap.get("MERC_PROV");
				usrCity = (String) userInfoMap.get("MERC_CITY");
				usrCityNm = (String) userInfoMap.get("MERC_CITY_NM");
			}

			String qryMainAcInfo = null;

			// Both the customer and merchant records provide the USR_NO that keys the account
			// lookup and the later calls.
			usrNo = (String) userInfoMap.get("USR_NO");
			if (isUser) {
				qryMainAcInfo = "SELECT AC_NO FROM ACMTACIN WHERE USR_NO = ? AND AC_TYP = '100'";
			} else {
				// Merchant funds are held in the account with type '800' rather than the customer
				// type '100'.
				qryMainAcInfo = "SELECT AC_NO FROM ACMTACIN WHERE USR_NO = ? AND AC_TYP = '800'";
			}

			if (log.isInfoEnabled()) {
				log.info("Execute SQL:[" + qryMainAcInfo + "][" + usrNo + "]");
			}
			List mainAcInfoList = dbUtil.execQueryBind(qryMainAcInfo, new String[] { usrNo });

			if (null == mainAcInfoList || mainAcInfoList.size() == 0) {// 用户主帐户信息不存在
				HiATCUtils.addMsg(ctx, "ACM20034", new String[0]);
				return 0;
			}

			Map mainAcInfoMap = (Map) mainAcInfoList.get(0);
			String acNo = (String) mainAcInfoMap.get("AC_NO");

			String capTyp, amt, unHoldAmt;
			if ((StringUtils.isBlank(capTyp1) && StringUtils.isBlank(capTyp2) && StringUtils.isBlank(capTyp3))) {
				HiATCUtils.addMsg(ctx, "ACM20074", new String[] {});
				return 0;
			}

			// The slot checks match the deposit flow: a category without an amount is an error, a
			// non-zero amount without a category is an error, and an empty or zero slot is
			// skipped.
			for (int i = 1; i <= 3; i++) {
				capTyp = userUnHoldWithdraw.getChildValue("CAP_TYP" + i);
				amt = userUnHoldWithdraw.getChildValue("AMT" + i);
				unHoldAmt = userUnHoldWithdraw.getChildValue("UN_HLD_AMT" + i);
				if (!StringUtils.isBlank(capTyp) && StringUtils.isBlank(amt)) {
					HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.AMT IS NULL" });
					return 0;
				} else if (StringUtils.isBlank(capTyp) && !StringUtils.isBlank(amt)
						&& new HiAmt(amt).compareTo(zero) != 0) {
					HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.CAP_TYP IS NULL" });
					return 0;
				}

				if (StringUtils.isBlank(capTyp) && (StringUtils.isBlank(amt) || new HiAmt(amt).compareTo(zero) == 0)) {
					continue;
				}

				if (!StringUtils.isBlank(capTyp) && (new HiAmt(amt)).compareTo(zero) != 0) {
					// The withdrawal may not exceed the amount to release; for example, AMT1 150
					// with UN_HLD_AMT1 100 gives ACM20093, while 100 against 150 goes on.
					if (new HiAmt(amt).compareTo(new HiAmt(unHoldAmt)) > 0) {
						HiATCUtils.addMsg(ctx, "ACM20093", new String[0]);
						return 0;
					}

					// 3.4解冻并提取该用户帐户的现金
					userUnHoldWithdraw.setChildValue("AC_NO", acNo);
					// The release step reads these unnumbered fields from the input node, so they
					// must be set before the call.
					userUnHoldWithdraw.setChildValue("CAP_TYP", capTyp);
					userUnHoldWithdraw.setChildValue("UN_HLD_AMT", unHoldAmt);
					UnHoldAccount.execute(argsMap, ctx);

					// The release counts as successful only when MSG_CD is blank or ends in
					// "00000"; otherwise that code is reported and processing stops.
					if (!StringUtils.isBlank(userUnHoldWithdraw.getChildValue("MSG_CD"))
							&& !StringUtils.equals(userUnHoldWithdraw.getChildValue("MSG_CD").substring(3), "00000")) {
						HiATCUtils.addMsg(ctx, userUnHoldWithdraw.getChildValue("MSG_CD"), new String[0]);
						return 0;
					}

					if (null == root.getChildNode("OUT_DAT_1")) {
						HiATCUtils.addMsg(ctx, "ACM20107", new String[0]);
						return 0;
					}
					// The amount reported for this slot is the RELS_AMT returned by the release
					// call, replacing the requested UN_HLD_AMTi value.
					unHoldAmt = root.getChildNode("OUT_DAT_1").getChildValue("RELS_AMT");// 解冻交易返回的解冻金额

					// The withdrawal fields are set only after the release succeeds, so the
					// withdraw step sees this slot's amount and the owner's attributes.
					userUnHoldWithdraw.setChildValue("AMT", amt);
					userUnHoldWithdraw.setChildValue("CRED_LVL", credLvl);
					userUnHoldWithdraw.setChildValue("REAL_NM_FLG", realNmFlg);
					userUnHoldWithdraw.setChildValue("USR_NO", usrNo);
					userUnHoldWithdraw.setChildValue("USR_PROV", usrProv);
					userUnHoldWithdraw.setChildValue("USR_CITY", usrCity);
					userUnHoldWithdraw.setChildValue("USR_CITY_NM", usrCityNm);
					MainAccountWithdraw.execute(argsMap, ctx);

					// The same MSG_CD rule applies to the withdrawal result.
					if (!StringUtils.isBlank(userUnHoldWithdraw.getChildValue("MSG_CD"))
							&& !StringUtils.equals(userUnHoldWithdraw.getChildValue("MSG_CD").substring(3), "00000")) {
						HiATCUtils.addMsg(ctx, userUnHoldWithdraw.getChildValue("MSG_CD"), new String[0]);
						return 0;
					}

					if (null == root.getChildNode("OUT_DAT")) {
						HiATCUtils.addMsg(ctx, "ACM20107", new String[0]);
						return 0;
					}
					// The output keys carry the slot suffix; for example, slot 2 writes
					// OUT_DAT_2.CAP_TYP2 and OUT_DAT_2.AMT2, while BAL is written without a
					// suffix.
					root.setGrandChildNode("OUT_DAT_" + i + "." + "CAP_TYP" + i,
							userUnHoldWithdraw.getChildValue("CAP_TYP" + i));
					root.setGrandChildNode("OUT_DAT_" + i + "." + "UN_HLD_AMT" + i, unHoldAmt);
					root.setGrandChildNode("OUT_DAT_" + i + "." + "AMT" + i,
							userUnHoldWithdraw.getChildValue("AMT" + i));
					root.setGrandChildNode("OUT_DAT_" + i + "." + "CUR_AC_BAL" + i,
							root.getChildNode("OUT_DAT").getChildValue("CUR_AC_BAL"));
					root.setGrandChildNode("OUT_DAT_" + i + "." + "UAVA_BAL" + i,
							root.getChildNode("OUT_DAT").getChildValue("UAVA_BAL"));
					root.setGrandChildNode("OUT_DAT_" + i + "." + "BAL",
							root.getChildNode("OUT_DAT").getChildValue("BAL"));
				}
			}
		}
		// Every failure returns early, so this success message is added only when all slots have
		// been processed.
		HiATCUtils.addMsg(ctx, "ACM00000", new String[] {});
		return 0;

	}
}
