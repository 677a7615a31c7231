/*
 * Debits an amount from one account's balance record for a single capital type and records the
 * debit. execute reads and validates INP_DAT, loads the account row and locks the balance row, and
 * checks the balance tag. It then calls updMainAcBal, which runs the overdraft, minimum-balance
 * and dynamic-limit checks and rewrites the balance row, and writeMainAcDrCrDetail, which inserts
 * one debit detail row. Both helpers share mainAcBalInfObj: updMainAcBal changes it in place, and
 * the detail row and output read those new values, so the calls must stay in this order. Every
 * return in execute is 0, so the outcome is carried in INP_DAT.MSG_CD, which is "ACM00000" on
 * success.
 */
package com.brinofen.acm.atc;

import com.brinofen.acmentity.HiAcblInfo;
import com.brinofen.acmentity.HiAcinInfo;
import com.brinofen.acmentity.HiCddtInfo;
import com.brinofen.acmpub.atc.CheckBalanceTag;
import com.brinofen.acmpub.atc.CreatBalanceTag;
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
import com.brinofen.rrc.atc.CmlDynTxLmt;
import com.brinofen.rrc.atc.QryUserTxSts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class MainAccountWithdraw{

	/**
	 * Zero amount used as the comparison base and as the floor in the clamped calculations of all
	 * three methods.
	 */
	private final static HiAmt zero = new HiAmt(0);

	/**
	 * Any validation, lookup or helper failure writes MSG_CD on the input node, registers the same
	 * code with addMsg, and returns 0 like the success path.
	 */
	public static int execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException {

		HiMessage msg = ctx.getCurrentMsg();
		Logger logger = HiLog.getLogger(msg);
		HiETF GWA = HiATCUtils.getGWA(ctx);
		HiETF root = msg.getETFBody();
		HiETF outAcInf = null;
		// The input node is both read for parameters and written with MSG_CD, and the helpers
		// stage more fields on it for the limit services they call.
		HiETF messageNode = HiBaseUtils.getInputData(argsMap,ctx);
		String mainAcNo = "";
		String mainCapTyp = "";
		String curAcBal = "";
		String notTxFlg = "";
		String amt = "";
		String txCd = "";
		String txDt = "";
		String txTm = "";
		String maxChkFlg = "";
		String minChkFlg = "";
		String txTyp = "";
		String busTyp = "";
		String ordTyp = "";
		String ordNo = "";
		if (logger.isInfo2Enabled()) {
			logger.info("MAIN AC WITHDRAW!");
		}

		if (null == messageNode) {
			// With no input node, an INP_DAT node is appended to the body so the error code still
			// has a place to be written.
			messageNode = root.appendNode("INP_DAT");
			messageNode.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075", new String[]{"INP_DAT IS NULL"});
			return 0;
		}
		//取出输入报文
		mainAcNo = messageNode.getChildValue("AC_NO");
		mainCapTyp = messageNode.getChildValue("CAP_TYP");
		amt = messageNode.getChildValue("AMT");
		txCd = messageNode.getChildValue("TX_CD");
		txDt = messageNode.getChildValue("TX_DT");
		txTm = messageNode.getChildValue("TX_TM");
		maxChkFlg = messageNode.getChildValue("MAX_CHK_FLG");
		minChkFlg = messageNode.getChildValue("MIN_CHK_FLG");
		notTxFlg = messageNode.getChildValue("NOT_TX_FLG");
		txTyp = messageNode.getChildValue("TX_TYP");
		busTyp = messageNode.getChildValue("BUS_TYP");
		ordTyp = messageNode.getChildValue("ORD_TYP");
		ordNo = messageNode.getChildValue("ORD_NO");
		// Validation stops at the first failing field, so the order of these checks decides which
		// code and text a caller sees.
		if (StringUtils.isBlank(ordTyp)) {
			messageNode.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",new String[]{"INP_DAT.ORD_TYP IS NULL"});
			return 0;
		}
		if (StringUtils.isBlank(ordNo)) {
			messageNode.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",new String[]{"INP_DAT.ORD_NO IS NULL"});
			return 0;
		}
		if (StringUtils.isBlank(busTyp)) {
			messageNode.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "INP_DAT.BUS_TYP IS NULL" });
			return 0;
		}
		if (StringUtils.isBlank(txTyp)) {
			messageNode.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "INP_DAT.TX_TYP IS NULL" });
			return 0;
		}
		if (StringUtils.isBlank(amt)) {
			messageNode.setChildValue("MSG_CD", "ACM20097");
			HiATCUtils.addMsg(ctx, "ACM20097",
					new String[] { "INP_DAT.AMT IS NULL" });
			return 0;
		}
		// Only strictly positive amounts pass; "0" or "-5" is rejected with ACM20097.
		if (new HiAmt(amt).compareTo(zero) <= 0) {
			messageNode.setChildValue("MSG_CD", "ACM20097");
			HiATCUtils.addMsg(ctx, "ACM20097", new String[] { "INP_DAT.AMT IS NULL" });
			return 0;
		}
		if (StringUtils.isBlank(maxChkFlg))
			maxChkFlg = "N";
		// A blank minimum-balance flag turns the check on, because non-positive amounts have
		// already been rejected above.
		if (StringUtils.isBlank(minChkFlg) && (new HiAmt(amt).compareTo(zero) > 0)) {
			minChkFlg = "Y";
		}
		if (StringUtils.isBlank(txDt))
			txDt = GWA.getChildValue("TX_DT");
		if (StringUtils.isBlank(txTm))
			txTm = GWA.getChildValue("TX_TM");
		// After defaulting, only "Y" or "N" is accepted for the flag.
		if (!(StringUtils.equals("Y", maxChkFlg)) && !(StringUtils.equals("N",maxChkFlg)) && !StringUtils.isBlank(maxChkFlg)) {
			messageNode.setChildValue("MSG_CD", "ACM20098");
			HiATCUtils.addMsg(ctx, "ACM20098",new String[]{"INP_DAT.MAX_CHK_FLG IS ERROR"});
			return 0;
		}
		if (!(StringUtils.equals("Y", minChkFlg)) && !(StringUtils.equals("N",minChkFlg)) && !StringUtils.isBlank(minChkFlg)) {
			messageNode.setChildValue("MSG_CD", "ACM20098");
			HiATCUtils.addMsg(ctx, "ACM20098",new String[]{"INP_DAT.MIN_CHK_FLG IS ERROR"});
			return 0;
		}
		if (StringUtils.isBlank(txCd)) {
			messageNode.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",new String[]{"INP_DAT.TX_CD IS NULL"});
			return 0;
		}
		if (StringUtils.isBlank(mainAcNo)) {
			messageNode.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",new String[]{"INP_DAT.AC_NO IS NULL"});
			return 0;
		}
		// Only capital types "1", "2" and "6" are accepted; any other value gets the same "IS
		// NULL" text as a blank one.
		if (StringUtils.isBlank(mainCapTyp)
				|| !(StringUtils.equals(mainCapTyp, "1")
						|| StringUtils.equals(mainCapTyp, "2") 
						|| StringUtils.equals(mainCapTyp, "6"))) {
			messageNode.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "INP_DAT.CAP_TYP IS NULL" });
			return 0;
		}
		if (StringUtils.isBlank(amt)) {
			messageNode.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "INP_DAT.AMT IS NULL" });
			return 0;
		}
		if (new HiAmt(amt).compareTo(zero) <= 0) {
			messageNode.setChildValue("MSG_CD", "ACM20097");
			HiATCUtils.addMsg(ctx, "ACM20097", new String[] { "INP_DAT.AMT LG ZERO" });
			return 0;
		}
		
		HiAmt totOdAmt = zero; //累计透支本金

		String sqlMainAcInfo = "SELECT * FROM ACMTACIN WHERE AC_NO = ?";
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		if (logger.isInfoEnabled()) {
			logger.info("EXECUTE QUERY SQL[" + sqlMainAcInfo + "][" + mainAcNo
					+ "]");
		}
		// Only the first row returned is used for the account.
		List mainAcInfoList = dbUtil.execQueryBind(sqlMainAcInfo,
				new String[] { mainAcNo });
		HiAcinInfo mainAcInfObj = new HiAcinInfo();

		if (null == mainAcInfoList || mainAcInfoList.size() == 0) {
			messageNode.setChildValue("MSG_CD", "ACM20034");
			HiATCUtils.addMsg(ctx, "ACM20034", new String[0]);
			return 0;
		}
		HiATCUtils.MapToObj((HashMap) mainAcInfoList.get(0), mainAcInfObj);
		
		// An account whose AC_STS is "1" is refused with ACM20009 before the balance row is
		// locked.
		if (StringUtils.equals(mainAcInfObj.getAC_STS(), "1")) {
			messageNode.setChildValue("MSG_CD", "ACM20009");
			HiATCUtils.addMsg(ctx, "ACM20009", new String[0]);
			return 0;
		}	

		//更新分户余额信息
		//检查分户余额记录
		String sqlMainAcBalInfo = "SELECT * FROM ACMTACBL WHERE AC_NO = ? AND CAP_TYP = ? FOR UPDATE";
		if (logger.isInfo2Enabled()) {
			logger.info2("EXECUTE QUERY SQL[" + sqlMainAcBalInfo + "][" + mainAcNo
					+ "][" + mainCapTyp + "]");
		}
		// FOR UPDATE locks the balance row until the transaction ends, so the read-check-update
		// sequence in updMainAcBal works on a row no other transaction can change in between.
		List mainAcBalInfoList = dbUtil.execQueryBind(sqlMainAcBalInfo,new String[] { mainAcNo, mainCapTyp });
		HiAcblInfo mainAcBalInfObj = new HiAcblInfo();

		if (null == mainAcBalInfoList || mainAcBalInfoList.size() == 0) {
			messageNode.setChildValue("MSG_CD", "ACM20001");
			HiATCUtils.addMsg(ctx, "ACM20001", new String[0]);
			return 0;
		}
		HiATCUtils.MapToObj((HashMap) mainAcBalInfoList.get(0), mainAcBalInfObj);
		curAcBal = mainAcBalInfObj.getCUR_AC_BAL();
		// The tag is checked against the stored CUR_AC_BAL, and updMainAcBal later writes a new
		// tag for the new balance.
		HiAmt bal = new HiAmt(curAcBal);
		
		// do NOT allow proceeding unless the balance tag is verified
	    boolean tagCheckRet = CheckBalanceTag.execute(mainAcNo,mainCapTyp, bal,mainAcBalInfObj.getBAL_TAG());	
	    // if tag incorrect, stop processing, return
	    if (!tagCheckRet) {
			messageNode.setChildValue("MSG_CD", "ACM20014");
			HiATCUtils.addMsg(ctx, "ACM20014", new String[] {});
			return 0;
	    }
	    
	    // 累计透支本金
	    totOdAmt = new HiAmt(mainAcBalInfObj.getTOT_OD_AMT());
	    
		// When NOT_TX_FLG is blank or "Y", this value is reduced by the amount and floored at
		// zero; for example, 80 available and amount 50 gives 30, and 30 available gives 0.
		// notTxAvaBal1 keeps the original value for the limit amount and for the detail row.
		HiAmt notTxAvaBal = new HiAmt(mainAcBalInfObj.getNOT_TX_AVA_BAL());
		// 冻结资金可用余额备份
		HiAmt notTxAvaBal1 = new HiAmt(mainAcBalInfObj.getNOT_TX_AVA_BAL());
		if (StringUtils.isBlank(notTxFlg) || StringUtils.equals(notTxFlg, "Y"))
		{
			if (notTxAvaBal.compareTo(new HiAmt(amt)) <= 0)
				notTxAvaBal = zero;
			else
			{
				notTxAvaBal = notTxAvaBal.sub(new HiAmt(amt));
			}
		}
		// Both helpers get this same original value and each adds one, so the balance row and the
		// detail row end up with the same ORD_SEQ, for example "41" becoming 42 in both.
		String ordSeq = mainAcBalInfObj.getORD_SEQ();
		int funRet = 0;
		
		//调用函数更新分户余额信息
		funRet = updMainAcBal(root, messageNode, mainAcInfObj, mainAcBalInfObj,
				ctx, logger, GWA, maxChkFlg, minChkFlg, argsMap, notTxAvaBal,notTxAvaBal1,amt,ordSeq);
		// A non-zero result means the helper has already set MSG_CD, so execute only stops here.
		switch (funRet) {
		case 0:
			break;
		default:
			return 0;
		}

		//写借账明细
		funRet = writeMainAcDrCrDetail(messageNode, mainAcInfObj,
				mainAcBalInfObj, ctx, logger, GWA, totOdAmt, notTxAvaBal1,amt,ordSeq);
		// totOdAmt still holds the overdraft total from before the update, which the detail row
		// needs to work out how much this debit added.
		switch (funRet) {
		case 0:
			break;
		default:
			return 0;
		}

		// These values are read from mainAcBalInfObj after updMainAcBal changed it, so they are
		// the new balances. OD_AMT is filled from the overdraft limit, and BAL is the current
		// balance minus the unavailable balance, for example 500 minus 120 gives 380.
		outAcInf = HiBaseUtils.getOutputData(ctx);
		outAcInf.setChildValue("CAP_TYP", messageNode.getChildValue("CAP_TYP"));
		outAcInf.setChildValue("CUR_AC_BAL", String.valueOf(mainAcBalInfObj.getCUR_AC_BAL()));
		outAcInf.setChildValue("UAVA_BAL", String.valueOf(mainAcBalInfObj.getUAVA_BAL()));
		outAcInf.setChildValue("OD_AMT",String.valueOf(mainAcBalInfObj.getOD_LMT()));
		outAcInf.setChildValue("NOT_TX_AVA_BAL",String.valueOf(mainAcBalInfObj.getNOT_TX_AVA_BAL()));
		outAcInf.setChildValue("BAL",
						new HiAmt(
								mainAcBalInfObj.getCUR_AC_BAL())
								.sub(
										new HiAmt(
												mainAcBalInfObj.getUAVA_BAL()))
								.toString());
		messageNode.setChildValue("MSG_CD", "ACM00000");
		HiATCUtils.addMsg(ctx, "ACM00000", new String[0]);		
		return 0;
	}

	/**
	 * Returns -1 after setting MSG_CD when any check or the update fails, and 0 otherwise.
	 * notTxAvaBal arrives already reduced by execute and is what gets written, while notTxAvaBal1
	 * is the value before that reduction.
	 */
	public static int updMainAcBal(HiETF root, HiETF messageNode,
			HiAcinInfo mainAcInfObj, HiAcblInfo mainAcBalInfObj,
			HiMessageContext ctx, Logger logger, HiETF GWA, String maxChkFlg,
			String minChkFlg, HiATLParam argsMap, HiAmt notTxAvaBal,HiAmt notTxAvaBal1, String amt,
			String ordSeq) throws HiException {
		if (logger.isInfo2Enabled())
			logger.info("UPD BAL!");
		
		HiAmt lastBalAmt = new HiAmt(mainAcBalInfObj.getLAST_AC_BAL());
		String lastAcDate = mainAcBalInfObj.getUPD_DT();
		// 累计透支本金
	    HiAmt totOdAmt = new HiAmt(mainAcBalInfObj.getTOT_OD_AMT());
		HiAmt curAcBal = new HiAmt(mainAcBalInfObj.getCUR_AC_BAL());
		HiAmt txAmt = new HiAmt(messageNode.getChildValue("AMT"));
		HiAmt uavaBal = new HiAmt(mainAcBalInfObj.getUAVA_BAL());
		HiAmt lastUavaBal = new HiAmt(mainAcBalInfObj.getLAST_UAVA_BAL());
		HiAmt odLmt = new HiAmt(mainAcBalInfObj.getOD_LMT());
		// A blank overdraft flag is treated as "N", which means no overdraft is allowed.
		String odFlg = messageNode.getChildValue("BAL_OD_FLG");
		String acDt = GWA.getChildValue("AC_DT");
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		if (StringUtils.isBlank(odFlg)) {
			odFlg = "N";
		}
		// String compareTo orders dates lexically, so it gives date order only for equal-length
		// strings in the same layout. On a newer accounting date, the previous-day snapshot
		// becomes the balances before this debit. On an older (back-dated) one, the stored
		// previous-day balance also loses the amount. On the same date it stays unchanged.
		if (acDt.compareTo(lastAcDate) > 0) {
			lastBalAmt = new HiAmt(mainAcBalInfObj.getCUR_AC_BAL());
			lastUavaBal = new HiAmt(mainAcBalInfObj.getUAVA_BAL());
			lastAcDate = acDt;
		} else if (acDt.compareTo(lastAcDate) < 0) {
			lastBalAmt = lastBalAmt.sub(txAmt);
		}
		HiAmt acBal = curAcBal.sub(txAmt);

		// 帐户最低余额
		String minLmt = mainAcBalInfObj.getMIN_BAL_LMT();
		HiAmt objMinLimt = zero;
		// 当前余额-交易金额-不可用余额<0 时按透支标志和透支额度检查
		if (acBal.sub(uavaBal).compareTo(zero) < 0) {
			if (!odFlg.equals("Y")) {
				messageNode.setChildValue("MSG_CD", "ACM20012");
				HiATCUtils.addMsg(ctx, "ACM20012", new String[0]);
				return -1;
			}
			// Example: balance 100, amount 150 and unavailable 20 give -70. With "Y" and a limit
			// of 100 the result is 30 and the debit passes, but with a limit of 50 it is -20 and
			// the debit is refused.
			if (acBal.sub(uavaBal).add(odLmt).compareTo(zero) < 0) {
				messageNode.setChildValue("MSG_CD", "ACM20012");
				HiATCUtils.addMsg(ctx, "ACM20012", new String[0]);
				return -1;
			}
		}
		
		if (txAmt.compareTo(zero) > 0 && StringUtils.equals(minChkFlg, "Y")) {
			// 最低余额控制
			// RRC_USER_STS 第二位为 Y 或 1（限制用户）且第三位不为 1 时校验最低余额，
			// 账户配置了最低余额时以账户配置的为准，否则取账户状况查询返回的 MIN_BAL_LMT
			String realNmFlg = messageNode.getChildValue("REAL_NM_FLG");
			String acTyp = mainAcBalInfObj.getAC_TYP();
			if (StringUtils.isBlank(acTyp)) {
				// When the balance row has no account type, the first three characters of the
				// account number are used.
				acTyp = messageNode.getChildValue("AC_NO").substring(0, 3);
			}
			String credLvl = messageNode.getChildValue("CRED_LVL");
			// For type "100" with no real-name flag given, the flag is read from the user profile,
			// along with the credit level if none was input; an unknown user gives ACM20090. Type
			// "800" defaults the flag to "01".
			if ((StringUtils.isBlank(realNmFlg))
					&& (StringUtils.equals(acTyp, "100"))) {
				String usrNo = mainAcInfObj.getUSR_NO();

				String qryUsrInfo = "SELECT * FROM URMTPINF WHERE USR_NO = ?";
				if (logger.isInfoEnabled()) {
					logger.info("Execute SQL:[" + qryUsrInfo + "][" + usrNo
							+ "]");
				}

				List usrList = dbUtil.execQueryBind(qryUsrInfo,
						new String[] { usrNo });
				if (null == usrList || usrList.size() == 0) {
					messageNode.setChildValue("MSG_CD", "ACM20090");
					HiATCUtils.addMsg(ctx, "ACM20090", new String[0]);
					return -1;
				}
				Map usrMap = (Map) usrList.get(0);
				realNmFlg = (String) usrMap.get("REAL_NM_FLG");
				// 输入未给信用等级时取用户信息中的信用等级
				if ((null != usrMap.get("CRED_LVL"))
						&& (StringUtils.isBlank(credLvl)))
					credLvl = (String) usrMap.get("CRED_LVL");

			} else if ((StringUtils.isBlank(realNmFlg))
					&& (StringUtils.equals(acTyp, "800"))) {
				realNmFlg = "01";
			}
			// The fields are staged on the input node before QryUserTxSts.execute runs with the
			// same argsMap and ctx. This overwrites the input CAP_TYP with the balance row's own
			// value.
			messageNode.setChildValue("CAP_TYP", mainAcBalInfObj.getCAP_TYP());
			messageNode.setChildValue("REAL_NM_FLG", realNmFlg);
			messageNode.setChildValue("CRED_LVL", credLvl);
			messageNode.setChildValue("AC_TYP", acTyp);
			messageNode.setChildValue("USR_NO", mainAcInfObj.getUSR_NO());
			messageNode.setChildValue("IS_CHK_MIN_BAL", "Y");

			QryUserTxSts.execute(argsMap, ctx);
			// A call counts as failed only when MSG_CD is non-blank and its part after the first
			// three characters is not "00000"; for example "ACM00000" passes.
			if (!StringUtils.isBlank(messageNode.getChildValue("MSG_CD"))
					&& (!(StringUtils.equals(messageNode.getChildValue("MSG_CD")
							.substring(3), "00000")))) {
				return -1;
			}

			HiETF outAcBalLmt = HiBaseUtils.getOutputData(ctx);
			if (null == outAcBalLmt) {
				messageNode.setChildValue("MSG_CD", "ACM20107");
				HiATCUtils.addMsg(ctx, "ACM20107", new String[0]);
				return -1;
			}
			String userSts = outAcBalLmt.getChildValue("RRC_USER_STS");
			if (StringUtils.isBlank(userSts)) {
				messageNode.setChildValue("MSG_CD", "ACM20107");
				HiATCUtils.addMsg(ctx, "ACM20107", new String[0]);
				return -1;
			}
			// Example: a status of "0Y0" or "010" triggers the minimum-balance check, while "0Y1"
			// or "0N0" skips it.
			if ((!(StringUtils.equals(userSts.substring(2, 3), "1")))
					&& ((StringUtils.equals(userSts.substring(1, 2), "Y")) || (StringUtils
							.equals(userSts.substring(1, 2), "1")))) {
				if (!StringUtils.isBlank(minLmt))
					objMinLimt = new HiAmt(minLmt);
				// Example: a configured minimum of 50 with a new balance of 40 gives ACM20099.
				// With no configured minimum, the service's MIN_BAL_LMT is used and a shortfall
				// gives ACM20100 instead.
				if (objMinLimt.compareTo(zero) != 0) {
					// 账户配置了最低余额，以账户配置的为准
					if (acBal.compareTo(objMinLimt) < 0) {
						messageNode.setChildValue("MSG_CD", "ACM20099");
						HiATCUtils.addMsg(ctx, "ACM20099", new String[0]);
						return -1;
					}
				} else {
					objMinLimt = new HiAmt(outAcBalLmt
							.getChildValue("MIN_BAL_LMT"));
					if (acBal.compareTo(objMinLimt) < 0) {
						messageNode.setChildValue("MSG_CD", "ACM20100");
						HiATCUtils.addMsg(ctx, "ACM20100", new String[0]);
						return -1;
					}
				}
			}

		}

		// Uses the same blank-or-"Y" condition as the reduction in execute, so the dynamic limit
		// runs exactly when that reduction was applied.
		String notTxFlg = messageNode.getChildValue("NOT_TX_FLG");
		if ((StringUtils.isBlank(notTxFlg)) || (StringUtils.equals(notTxFlg, "Y"))) {
			
			//调用动态限额控制
			String acTyp = mainAcInfObj.getAC_TYP();
			String usrNo = mainAcInfObj.getUSR_NO();
			String capTyp = mainAcBalInfObj.getCAP_TYP();
			String txTyp = null;
			if(StringUtils.isBlank(messageNode.getChildValue("TX_TYP"))){
				txTyp = GWA.getChildValue("TX_TYP");
			}else{
				txTyp = messageNode.getChildValue("TX_TYP");
			}
			String jrnNo = GWA.getChildValue("JRN_NO");
			String txDt = GWA.getChildValue("AC_DT");
			String txTm = GWA.getChildValue("TX_TM");
			String jrnSeq = GWA.getChildValue("JRN_SEQ");
			// 动态限额值取交易金额与冻结资金可用余额中的较小者
			String lmtAmt = "0";
			// Example: 30 available with amount 50 gives LMT_AMT "30", and 80 available gives
			// "50".
			if(notTxAvaBal1.compareTo(new HiAmt(amt))>=0)
			{
				lmtAmt = amt;
			}
			else
			{
				lmtAmt = notTxAvaBal1.toString();
			}
			String lmtId = "0";
			String lmtFlg = "0";
			String totSts = "1";
			// These writes overwrite input fields, including TX_DT with GWA's AC_DT and TX_TM with
			// GWA's TX_TM. writeMainAcDrCrDetail later reads both from this node, so on this
			// branch its OLD_TX_DT and OLD_TX_TM come from GWA.
			messageNode.setChildValue("AC_TYP", acTyp);
			messageNode.setChildValue("USR_NO", usrNo);
			messageNode.setChildValue("CAP_TYP", capTyp);
			messageNode.setChildValue("TX_TYP", txTyp);
			messageNode.setChildValue("LMT_AMT", lmtAmt);
			messageNode.setChildValue("JRN_NO", jrnNo);
			messageNode.setChildValue("TX_DT", txDt);
			messageNode.setChildValue("TX_TM", txTm);
			messageNode.setChildValue("LMT_ID", lmtId);
			messageNode.setChildValue("LMT_FLG", lmtFlg);
			messageNode.setChildValue("TOT_STS", totSts);
			messageNode.setChildValue("JRN_SEQ", jrnSeq);
			
			CmlDynTxLmt.execute(argsMap, ctx);
			if (!StringUtils.isBlank(messageNode.getChildValue("MSG_CD"))
					&& (!(StringUtils.equals(messageNode.getChildValue("MSG_CD")
							.substring(3), "00000")))) {
				return -1;
			}
		}

		// 分户余额记录，检查成功则改动账户累计透支本金
		totOdAmt = zero.max(zero.sub(acBal.sub(uavaBal))); //分户透支取正值
		// The overdraft total set just above is how far the new balance falls below the
		// unavailable balance; for example, -50 and 20 give 70, and any non-negative result gives
		// 0. The tag is built from the new balance so that the next CheckBalanceTag against
		// CUR_AC_BAL agrees.
		String balTag = CreatBalanceTag.execute(messageNode
				.getChildValue("AC_NO"), messageNode
				.getChildValue("CAP_TYP"), acBal);


		// NumberUtils.toLong yields 0 for a blank or non-numeric value, so a blank sequence
		// becomes "1".
		ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1L);
		mainAcBalInfObj.setORD_SEQ(ordSeq); 
		mainAcBalInfObj.setCUR_AC_BAL(acBal.toString());
		mainAcBalInfObj.setLAST_AC_BAL(lastBalAmt.toString());
		mainAcBalInfObj.setLAST_UAVA_BAL(lastUavaBal.toString());
		mainAcBalInfObj.setBAL_TAG(balTag);
		mainAcBalInfObj.setUPD_DT(lastAcDate);
	    mainAcBalInfObj.setTOT_OD_AMT(totOdAmt.toString());
		mainAcBalInfObj.setUPD_JRN(GWA.getChildValue("JRN_NO"));
		// AC_NO and CAP_TYP are set from the input node because updateRecord uses the fields named
		// in condList as the match keys.
		mainAcBalInfObj.setAC_NO(messageNode.getChildValue("AC_NO"));
		mainAcBalInfObj.setCAP_TYP(messageNode.getChildValue("CAP_TYP"));
		mainAcBalInfObj.setNOT_TX_AVA_BAL(notTxAvaBal.toString());

		ArrayList<String> condList = new ArrayList<String>();
		condList.add("AC_NO");
		condList.add("CAP_TYP");
		int retCd = HiBaseUtils.updateRecord(ctx, mainAcBalInfObj, condList);
		// A result of 0 means no row matched the keys, and this is reported as ACM20013.
		if (retCd == 0) {
			messageNode.setChildValue("MSG_CD", "ACM20013");
			HiATCUtils.addMsg(ctx, "ACM20013", new String[0]);
			return -1;
		}
		return 0;
	}

	/**
	 * Builds one debit detail row from the input node, GWA and the balance record as updMainAcBal
	 * left it, then inserts it; returns -1 with ACM20057 unless exactly one row is inserted.
	 */
	public static int writeMainAcDrCrDetail(HiETF messageNode,
			HiAcinInfo mainAcInfObj, HiAcblInfo mainAcBalInfObj,
			HiMessageContext ctx, Logger logger, HiETF GWA,
			HiAmt totOdAmt, HiAmt notTxAvaBal1,String amt,String ordSeq) throws HiException {
		if (logger.isInfoEnabled()) {
			logger.info("Class of MainAccountWithdraw writ debit or credit detail!");
		}
		// Computed from the same original value as in updMainAcBal, so the detail row's ORD_SEQ
		// equals the balance row's new ORD_SEQ.
		ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1L);
		String jrnSeq = GWA.getChildValue("JRN_SEQ");
		// The row keeps the value read here, and GWA moves one step ahead for the next record; for
		// example, "3" is stored in the row and GWA becomes 4, while a blank value is stored as
		// blank and GWA becomes 1.
		GWA.setChildValue("JRN_SEQ", String.valueOf(NumberUtils.toInt(jrnSeq) + 1));
		// Without an input voucher number, the journal number is used as the voucher.
		String vchNo = StringUtils.isBlank(messageNode.getChildValue("VCH_NO")) ? GWA.getChildValue("JRN_NO") : messageNode.getChildValue("VCH_NO");
		String notTxFlg = messageNode.getChildValue("NOT_TX_FLG");
		if (StringUtils.isBlank(notTxFlg)) {
			notTxFlg = "Y";
		}
		HiAmt notTxAmt = new HiAmt(mainAcBalInfObj.getNOT_TX_AVA_BAL());
		// The amount recorded is the smaller of the original available value and the debit, for
		// example 30 against 50 gives 30; when the flag is not "Y" it is zero.
		if (StringUtils.equals(notTxFlg, "Y")) {
			if (notTxAvaBal1.compareTo(new HiAmt(amt)) <= 0) {
				notTxAmt = notTxAvaBal1;
			} else {
				notTxAmt = new HiAmt(amt);
			}
		} else {
			notTxAmt = zero;
		}
		// 分户记录透支时，透支金额为一个正值
		HiAmt odAmt = zero.max(new HiAmt(mainAcBalInfObj.getTOT_OD_AMT())
				.sub(totOdAmt));//更新后累计透支本金减原累计透支本金
		// odAmt above is how much the overdraft total grew during this debit, for example 0 before
		// and 70 after gives 70, and a decrease gives 0. The previous available balance is the
		// previous-day balance minus the previous-day unavailable balance, with blanks counted as
		// zero.
		String lastAcBal = mainAcBalInfObj.getLAST_AC_BAL();
		String lastUavaBal = mainAcBalInfObj.getLAST_UAVA_BAL();
		HiAmt objLastAcBal = zero;
		HiAmt objLastUavaBal = zero;
		HiAmt objLastAvaBal = zero;
		if (!StringUtils.isBlank(lastAcBal))
			objLastAcBal = new HiAmt(mainAcBalInfObj.getLAST_AC_BAL());
		if (!StringUtils.isBlank(lastUavaBal))
			objLastUavaBal = new HiAmt(mainAcBalInfObj.getLAST_UAVA_BAL());
		objLastAvaBal = objLastAcBal.sub(objLastUavaBal);

		HiCddtInfo cddtObj = new HiCddtInfo();
		cddtObj.setORD_SEQ(ordSeq);
		cddtObj.setSYS_DT(GWA.getChildValue("TX_DT"));
		cddtObj.setSYS_TM(GWA.getChildValue("TX_TM"));
		cddtObj.setJRN_NO(GWA.getChildValue("JRN_NO"));
		cddtObj.setJRN_SEQ(jrnSeq);
		cddtObj.setAC_NO(messageNode.getChildValue("AC_NO"));
		cddtObj.setCAP_TYP(messageNode.getChildValue("CAP_TYP"));
		// Currency is always written as CNY.
		cddtObj.setCCY("CNY");
		cddtObj.setAC_TYP(mainAcInfObj.getAC_TYP());
		cddtObj.setMAIN_CD_STS("0");
		cddtObj.setOLD_TX_DT(messageNode.getChildValue("TX_DT"));
		cddtObj.setOLD_TX_TM(messageNode.getChildValue("TX_TM"));
		cddtObj.setAC_DT(GWA.getChildValue("AC_DT"));
		cddtObj.setTX_CD(messageNode.getChildValue("TX_CD"));
		if (StringUtils.isBlank(messageNode.getChildValue("TX_TYP"))) {
			cddtObj.setTX_TYP(GWA.getChildValue("TX_TYP"));
		} else {
			cddtObj.setTX_TYP(messageNode.getChildValue("TX_TYP"));
		}
		if (StringUtils.isBlank(messageNode.getChildValue("BUS_TYP"))) {
			cddtObj.setBUS_TYP(GWA.getChildValue("BUS_TYP"));
		} else {
			cddtObj.setBUS_TYP(messageNode.getChildValue("BUS_TYP"));
		}
		
		cddtObj.setTX_OPP_CD(messageNode.getChildValue("TX_OPP_CD"));
		cddtObj.setTX_OPP_TYP(messageNode.getChildValue("TX_OPP_TYP"));
		cddtObj.setTX_OPP_NM(messageNode.getChildValue("TX_OPP_NM"));
		cddtObj.setOPP_AC(messageNode.getChildValue("OPP_AC"));
		// DR_AMT is always the debit amount, while TX_AMT further down takes the input TX_AMT when
		// present and falls back to the debit amount.
		cddtObj.setDR_AMT(messageNode.getChildValue("AMT"));
		cddtObj.setOD_AMT(odAmt.toString());
		// BAL and UAVA_BAL come from the updated balance record, so the row shows the balances
		// after this debit.
		cddtObj.setBAL(mainAcBalInfObj.getCUR_AC_BAL());
		cddtObj.setUPD_BAL_FLG("0");
		cddtObj.setTX_DESC(messageNode.getChildValue("TX_DESC"));
		cddtObj.setORD_TYP(messageNode.getChildValue("ORD_TYP"));
		cddtObj.setORD_NO(messageNode.getChildValue("ORD_NO"));
		cddtObj.setUSR_NO(mainAcInfObj.getUSR_NO());
		cddtObj.setUSR_PROV(mainAcBalInfObj.getUSR_PROV());
		cddtObj.setUSR_CITY(mainAcBalInfObj.getUSR_CITY());
		cddtObj.setUSR_CITY_NM(mainAcInfObj.getUSR_CITY_NM());
		cddtObj.setAC_PROV(mainAcBalInfObj.getAC_PROV());
		cddtObj.setAC_CITY(mainAcBalInfObj.getAC_CITY());
		cddtObj.setAC_ORG(mainAcBalInfObj.getAC_ORG());
		if (StringUtils.isBlank(messageNode.getChildValue("TX_AMT"))) {
			cddtObj.setTX_AMT(messageNode.getChildValue("AMT"));
		} else {
			cddtObj.setTX_AMT(messageNode.getChildValue("TX_AMT"));
		}
		cddtObj.setFEE_AMT(messageNode.getChildValue("FEE_AMT"));
		cddtObj.setMERC_ID(messageNode.getChildValue("MERC_ID"));
		if (StringUtils.isBlank(messageNode.getChildValue("VCH_NO_TYP")))
			cddtObj.setVCH_NO_TYP("0");
		else {
			cddtObj.setVCH_NO_TYP(messageNode.getChildValue("VCH_NO_TYP"));
		}
		cddtObj.setVCH_NO(vchNo);
		cddtObj.setRMK(messageNode.getChildValue("TX_DESC"));
		// The row is marked as a normal debit: the reversal flags are "N", and the debit/credit
		// flag further down is "D".
		cddtObj.setRVS_TX_FLG("N");
		cddtObj.setRVS_TX_TYP("N");
		if (StringUtils.isBlank(messageNode.getChildValue("BUS_CNL"))) {
			cddtObj.setBUS_CNL(GWA.getChildValue("BUS_CNL"));
		} else {
			cddtObj.setBUS_CNL(messageNode.getChildValue("BUS_CNL"));
		}
		cddtObj.setSYS_CNL(GWA.getChildValue("SYS_CNL"));
		cddtObj.setLAST_AVA_BAL(objLastAvaBal.toString());
		cddtObj.setUAVA_BAL(mainAcBalInfObj.getUAVA_BAL());
		cddtObj.setPOS_TRM_ID(messageNode.getChildValue("POS_TRM_ID"));
		cddtObj.setTRM_LOG(messageNode.getChildValue("TRM_LOG"));
		cddtObj.setHLD_DC_FLG("D");
		cddtObj.setNOT_TX_AMT(notTxAmt.toString());
		int retCd = HiBaseUtils.insertRecord(ctx, cddtObj);
		// Any count other than exactly one inserted row is treated as a failure.
		if (retCd != 1) {
			messageNode.setChildValue("MSG_CD", "ACM20057");
			HiATCUtils.addMsg(ctx, "ACM20057", new String[0]);
			return -1;
		}
		return 0;
	}
}
