/*
 * Handles a deposit of up to three fund categories into a customer's main account, then freezes
 * the deposited amounts. It finds the customer by USR_NO, or else by MBL_NO, and takes the first
 * account with AC_TYP '100'. For each numbered slot 1 to 3, it writes that slot's values onto the
 * same input node and calls MainAccountDeposit.execute and then HoldAccount.execute. The input
 * node (MSG_CD and the flattened fields) and the message body's OUT_DAT node carry data between
 * the calls, so fields are set just before each call and read just after it. Each path in this
 * method returns 0, and the outcome is reported only through messages added to the context.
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

public class UserHoldDeposit {
	/**
	 * Shared zero amount; a slot whose amount compares equal to it is treated as having nothing to
	 * process.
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

		HiETF userHoldDeposit = HiBaseUtils.getInputData(argsMap, ctx);

		// The return value is 0 here and on success alike, so callers must read the context
		// messages to tell them apart.
		if (null == userHoldDeposit) {
			HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT IS NULL" });
			return 0;
		}

		String usrNo = userHoldDeposit.getChildValue("USR_NO");
		String mobNo = userHoldDeposit.getChildValue("MBL_NO");
		String capTyp1 = userHoldDeposit.getChildValue("CAP_TYP1");
		String capTyp2 = userHoldDeposit.getChildValue("CAP_TYP2");
		String capTyp3 = userHoldDeposit.getChildValue("CAP_TYP3");
		String txDt = userHoldDeposit.getChildValue("TX_DT");
		String txTm = userHoldDeposit.getChildValue("TX_TM");
		String txCd = userHoldDeposit.getChildValue("TX_CD");

		// A blank TX_DT or TX_TM falls back to the value in the GWA node.
		if (StringUtils.isBlank(txDt)) {
			txDt = GWA.getChildValue("TX_DT");
		}
		if (StringUtils.isBlank(txTm)) {
			txTm = GWA.getChildValue("TX_TM");
		}
		// TX_CD is required; the error is also written to MSG_CD on the input node as well as
		// added as a message.
		if (StringUtils.isBlank(txCd)) {
			userHoldDeposit.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "INP_DAT.TX_CD IS NULL" });
			return 0;
		}

		// 2.1判断客户编号和手机号均不存在
		if ((StringUtils.isBlank(usrNo) || StringUtils.equals(usrNo, "0"))
				&& StringUtils.isBlank(mobNo)) {
			// Both identifiers are missing (a USR_NO of "0" counts as missing), so two errors are
			// added and control drops to the final return without the success message.
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "INP_DAT.MBL_NO IS NULL" });
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "INP_DAT.USR_NO IS NULL" });
		} else {
			// 2.2根据入参查询客户账户信息
			if (StringUtils.isBlank(capTyp1)
					&& StringUtils.isBlank(capTyp2)
					&& StringUtils.isBlank(capTyp3)) {
				// At least one of CAP_TYP1..CAP_TYP3 must be present before any database lookup.
				HiATCUtils.addMsg(ctx, "ACM20074",
						new String[] { "INPUT_DATA.CAP_TYP IS NULL" });
				return 0;
			}

			HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
			String sqlQryUserInfo = null;
			List userInfoList = null;
			if (!StringUtils.isBlank(usrNo) && !StringUtils.equals(usrNo, "0")) {// 当客户编号不为空时，优先根据客户编号查询用户信息
				sqlQryUserInfo = "SELECT * FROM URMTPINF WHERE USR_NO = ?";

				if (log.isInfoEnabled()) {
					log.info("Execute SQL:[" + sqlQryUserInfo + "][" + usrNo
							+ "]");
				}
				userInfoList = dbUtil
						.execQueryBind(sqlQryUserInfo, new String[] { usrNo });
			} else {// 客户编号为空，根据手机号查询用户信息
				sqlQryUserInfo = "SELECT * FROM URMTPINF WHERE MBL_NO = ?";

				if (log.isInfoEnabled()) {
					log.info("Execute SQL:[" + sqlQryUserInfo + "][" + mobNo
							+ "]");
				}
				userInfoList = dbUtil
						.execQueryBind(sqlQryUserInfo, new String[] { mobNo });
			}

			// Only the first matching row is used, for example when several customers share one
			// mobile number.
			if (userInfoList.size() == 0) {// 用户信息不存在
				HiATCUtils.addMsg(ctx, "ACM20090", new String[0]);
				return 0;
			}

			// 2.2.1获得客户的用户编号

			Map userInfoMap = (Map) userInfoList.get(0);

			// These customer attributes are copied onto the input node before each deposit call.
			String credLvl = (String) userInfoMap.get("CRED_LVL");
			String realNmFlg = (String) userInfoMap.get("REAL_NM_FLG");
			String usrProv = (String) userInfoMap.get("USR_PROV");
			String usrCity = (String) userInfoMap.get("USR_CITY");
			String usrCityNm = (String) userInfoMap.get("USR_CITY_NM");

			// USR_NO is replaced with the stored value, so a lookup by mobile number still yields
			// a USR_NO for the account query and the later calls.
			usrNo = (String) userInfoMap.get("USR_NO");
			String qryMainAcInfo = "SELECT AC_NO FROM ACMTACIN WHERE USR_NO = ? AND AC_TYP = '100'";

			if (log.isInfoEnabled()) {
				log.info("Execute SQL:[" + qryMainAcInfo + "][" + usrNo + "]");
			}
			List mainAcInfoList = dbUtil.execQueryBind(qryMainAcInfo,
					new String[] { usrNo });

			if (null == mainAcInfoList || mainAcInfoList.size() == 0) {// 用户主帐户信息不存在
				HiATCUtils.addMsg(ctx, "ACM20034", new String[0]);
				return 0;
			}

			Map mainAcInfoMap = (Map) mainAcInfoList.get(0);
			String acNo = (String) mainAcInfoMap.get("AC_NO");

			// 3.1 逐项存入主帐户
			String capTyp, amt, holdAmt;
			// Slot rules: a CAP_TYP with a blank AMT is an error; a blank CAP_TYP with a non-zero
			// AMT such as "5.00" is an error; a blank CAP_TYP with a blank or "0" AMT is skipped;
			// a CAP_TYP with AMT "0" passes both checks and does nothing.
			for (int i = 1; i <= 3; i++) {
				capTyp = userHoldDeposit.getChildValue("CAP_TYP" + i);
				amt = userHoldDeposit.getChildValue("AMT" + i);
				if (!StringUtils.isBlank(capTyp) && StringUtils.isBlank(amt)) {
					HiATCUtils.addMsg(ctx, "ACM20075",
							new String[] { "INP_DAT.AMT IS NULL" });
					return 0;
				} else if (StringUtils.isBlank(capTyp)
						&& !StringUtils.isBlank(amt)
						&& new HiAmt(amt).compareTo(zero) != 0) {
					HiATCUtils.addMsg(ctx, "ACM20075",
							new String[] { "INP_DAT.CAP_TYP IS NULL" });
					return 0;
				}

				if (StringUtils.isBlank(capTyp)
						&& (StringUtils.isBlank(amt) || new HiAmt(amt)
								.compareTo(zero) == 0)) {
					continue;
				}

				if (!StringUtils.isBlank(capTyp)
						&& (new HiAmt(amt)).compareTo(zero) != 0) {
					// The called steps read unnumbered fields, so this slot's values are flattened
					// onto the input node, and each later slot overwrites them.
					userHoldDeposit.setChildValue("AC_NO", acNo);
					userHoldDeposit.setChildValue("CAP_TYP", capTyp);
					userHoldDeposit.setChildValue("AMT", amt);
					userHoldDeposit.setChildValue("CRED_LVL", credLvl);
					userHoldDeposit.setChildValue("REAL_NM_FLG", realNmFlg);
					userHoldDeposit.setChildValue("USR_NO", usrNo);
					userHoldDeposit.setChildValue("USR_PROV", usrProv);
					userHoldDeposit.setChildValue("USR_CITY", usrCity);
					userHoldDeposit.setChildValue("USR_CITY_NM", usrCityNm);
					MainAccountDeposit.execute(argsMap, ctx);

					// Success means the characters after the third in MSG_CD are "00000" (for
					// example "ACM00000"); on failure this path returns without adding a message
					// of its own.
					if (!StringUtils.isBlank(userHoldDeposit
							.getChildValue("MSG_CD"))
							&& !StringUtils.equals(userHoldDeposit
									.getChildValue("MSG_CD").substring(3),
									"00000")) {
						return 0;
					}

					// 3.4冻结该用户帐户
					holdAmt = "0";
					// The frozen amount is HLD_AMTi when it is given, otherwise AMTi; for example,
					// AMT2 "100" with a blank HLD_AMT2 freezes 100, while HLD_AMT2 "40" freezes
					// 40.
					if (StringUtils.isBlank(userHoldDeposit.getChildValue("HLD_AMT" + i))) {
						holdAmt = (new HiAmt(userHoldDeposit.getChildValue("AMT"
								+ i))).toString();
					} else {
						holdAmt = (new HiAmt(userHoldDeposit.getChildValue("HLD_AMT" + i))).toString();
					}
					userHoldDeposit.setChildValue("HLD_AMT", holdAmt);
					HoldAccount.execute(argsMap, ctx);

					if (!StringUtils.isBlank(userHoldDeposit
							.getChildValue("MSG_CD"))
							&& !StringUtils.equals(userHoldDeposit
									.getChildValue("MSG_CD").substring(3),
									"00000")) {
						// A failed freeze reports the MSG_CD that the freeze step left on the
						// input node.
						HiATCUtils
								.addMsg(ctx, userHoldDeposit
										.getChildValue("MSG_CD"),
										new String[0]);
						return 0;
					}

					// The freeze results are read from OUT_DAT and copied under OUT_DAT_i, so each
					// slot keeps its own copy.
					if (null == root.getChildNode("OUT_DAT")) {
						HiATCUtils.addMsg(ctx, "ACM20107", new String[0]);
						return 0;
					}
					root.setGrandChildNode("OUT_DAT_" + i + "." + "HLD_NO",
							root.getChildNode("OUT_DAT")
									.getChildValue("HLD_NO"));
					root.setGrandChildNode("OUT_DAT_" + i + "." + "CAP_TYP",
							root.getChildNode("OUT_DAT")
									.getChildValue("CAP_TYP"));
					root.setGrandChildNode("OUT_DAT_" + i + "." + "CUR_AC_BAL",
							root.getChildNode("OUT_DAT").getChildValue(
									"CUR_AC_BAL"));
					root.setGrandChildNode("OUT_DAT_" + i + "." + "UAVA_BAL",
							root.getChildNode("OUT_DAT").getChildValue(
									"UAVA_BAL"));
					root.setGrandChildNode("OUT_DAT_" + i + "."
							+ "NOT_TX_AVA_BAL",
							root.getChildNode("OUT_DAT").getChildValue(
									"NOT_TX_AVA_BAL"));
					root.setGrandChildNode("OUT_DAT_" + i + "." + "BAL", root
							.getChildNode("OUT_DAT").getChildValue("BAL"));
				}
			}

			// Reached only after every slot has either been skipped or finished both calls.
			HiATCUtils.addMsg(ctx, "ACM00000", new String[] {});
			return 0;
		}
		// Reached only from the branch where both identifiers are missing.
		return 0;
	}

}
