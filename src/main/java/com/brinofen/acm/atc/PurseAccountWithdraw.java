/*
 * Posts a debit to a purse sub-account for one input record. execute checks the required input
 * fields and locks the ACMTSBBL balance row for SUB_AC and CAP_TYP with SELECT ... FOR UPDATE. It
 * then checks the stored balance tag, calls updPurseAcBal to debit and rewrite that row, and calls
 * writePurseAcDrCrDetail to insert a matching detail record. Both helpers share the HiSbblInfo
 * that execute loaded, so the detail sees the balance after the debit. Outcomes are reported only
 * as message codes added to ctx; execute itself returns 0 on every path.
 */
package com.brinofen.acm.atc;

import com.brinofen.acmentity.HiPinfInfo;
import com.brinofen.acmentity.HiSbblInfo;
import com.brinofen.acmentity.HiSbcdInfo;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class PurseAccountWithdraw {

	/**
	 * Reference amount used to reject amounts that are not strictly positive.
	 */
	private static final HiAmt zero = new HiAmt(0);

	/**
	 * Every branch returns 0, so a caller must read the message added to ctx (ACM00000 on success,
	 * an error code otherwise) to learn the result.
	 */
	public static int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {
		HiMessage msg = ctx.getCurrentMsg();

		Logger log = HiLog.getLogger(msg);

		HiETF GWA = HiATCUtils.getGWA(ctx);
		HiETF root = msg.getETFBody();

		HiETF purseAcInfo = HiBaseUtils.getInputData(argsMap, ctx);
		if (null == purseAcInfo) {
			HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT IS NULL" });
			return 0;
		}
		String purseAcNo = purseAcInfo.getChildValue("APP_SEQ_NO");
		String purseCapTyp = purseAcInfo.getChildValue("CAP_TYP");
		String purseAcTyp = purseAcInfo.getChildValue("AC_TYP");
		String amt = purseAcInfo.getChildValue("AMT");
		String txTyp = purseAcInfo.getChildValue("TX_TYP");
		String busTyp = purseAcInfo.getChildValue("BUS_TYP");
		String ordTyp = purseAcInfo.getChildValue("ORD_TYP");
		String ordNo = purseAcInfo.getChildValue("ORD_NO");

		if (StringUtils.isBlank(ordTyp)) {
			HiATCUtils
					.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.ORD_TYP IS NULL" });
			return 0;
		}

		if (StringUtils.isBlank(ordNo)) {
			HiATCUtils
					.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.ORD_NO IS NULL" });
			return 0;
		}

		if (StringUtils.isBlank(busTyp)) {
			HiATCUtils
					.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.BUS_TYP IS NULL" });
			return 0;
		}

		if (StringUtils.isBlank(txTyp)) {
			HiATCUtils
					.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.TX_TYP IS NULL" });
			return 0;
		}

		// An amount of "0" or "-5" fails here with ACM20097, the same as a blank amount.
		if (StringUtils.isBlank(amt) || new HiAmt(amt).compareTo(zero) <= 0) {
			HiATCUtils
					.addMsg(ctx, "ACM20097", new String[] { "INP_DAT.AMT IS NULL" });
			return 0;
		}

		if (StringUtils.isBlank(purseAcNo)) {
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "INP_DAT.SUB_AC IS NULL" });
			return 0;
		}

		if (StringUtils.isBlank(purseCapTyp)) {
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "INP_DAT.CAP_TYP IS NULL" });
			return 0;
		}

		if (StringUtils.isBlank(purseAcTyp)) {
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "INP_DAT.AC_TYP IS NULL" });
			return 0;
		}

		// FOR UPDATE holds the row lock until the enclosing transaction ends, so the read, the
		// balance change and the update in updPurseAcBal act on one consistent row.
		String sqlPurseAcInfo = "SELECT * FROM ACMTSBBL WHERE SUB_AC = ? AND CAP_TYP = ? FOR UPDATE";

		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		if (log.isInfo2Enabled()) {
			log.info2("EXECUTE QUERY SQL[" + sqlPurseAcInfo + "][" + purseAcNo
					+ "][" + purseCapTyp + "]");
		}
		List purseAcInfoList = dbUtil.execQueryBind(sqlPurseAcInfo,
				new String[] { purseAcNo, purseCapTyp });

		HiSbblInfo purseAcBalInfObj = new HiSbblInfo();

		if (null == purseAcInfoList || purseAcInfoList.size() == 0) {
			log.info("AC NO NOT EXIST!");
			HiATCUtils.addMsg(ctx, "ACM20034", new String[] {});
			return 0;
		}
		// Only the first returned row is mapped, since SUB_AC plus CAP_TYP is the lookup key.
		HiATCUtils.MapToObj((HashMap) purseAcInfoList.get(0), purseAcBalInfObj);

		String curAcBal = purseAcBalInfObj.getCUR_AC_BAL();
		HiAmt bal = new HiAmt(curAcBal);

		// A false result stops the posting with ACM20014 before any balance or detail is written.
		boolean tagCheckRet = CheckBalanceTag.execute(purseAcNo, purseCapTyp,
				bal, purseAcBalInfObj.getBAL_TAG());
		if (!tagCheckRet) {
			HiATCUtils.addMsg(ctx, "ACM20014", new String[] {});
			return 0;
		}
		// updPurseAcBal reassigns only its own copy of this string, so writePurseAcDrCrDetail
		// receives the original value and increments it the same way. With a stored ORD_SEQ of 41,
		// both the balance row and the detail record get 42.
		String ordSeq = purseAcBalInfObj.getORD_SEQ();
		int funRet = 0;
		funRet = updPurseAcBal(root, purseAcInfo, purseAcBalInfObj, ctx, log,
				GWA, ordSeq);
		// Only the path where both steps return 0 writes output data and ACM00000; every other
		// code already added its own error message.
		switch (funRet) {
		case 0:
			funRet = writePurseAcDrCrDetail(purseAcInfo, purseAcBalInfObj, ctx,
					log, GWA, ordSeq);
			switch (funRet) {
			case 0:
				HiETF outPurseAcInf = HiBaseUtils.getOutputData(ctx);
				outPurseAcInf.setChildValue("CAP_TYP", purseAcInfo
						.getChildValue("CAP_TYP"));

				// These values come from the object updPurseAcBal modified, so CUR_AC_BAL here is
				// the balance after the debit.
				outPurseAcInf.setChildValue("CUR_AC_BAL", String
						.valueOf(purseAcBalInfObj.getCUR_AC_BAL()));
				outPurseAcInf.setChildValue("UAVA_BAL", String
						.valueOf(purseAcBalInfObj.getUAVA_BAL()));

				HiATCUtils.addMsg(ctx, "ACM00000", new String[] {});
				return 0;
			case -1:
				return 0;
			case 1:
				return 0;
			case 2:
				return 0;
			default:
				return 0;
			}
		case -1:
			return 0;
		case 1:
			return 0;
		case 2:
			return 0;
		default:
			return 0;
		}

	}

	/**
	 * Returns 0 on success, -1 when the overdraft check fails and 2 when no row was updated. On
	 * success it has already rewritten purseAcBalInfObj in place with the new balance fields.
	 */
	public static int updPurseAcBal(HiETF root, HiETF purseAcInfo,
			HiSbblInfo purseAcBalInfObj, HiMessageContext ctx, Logger log,
			HiETF GWA, String ordSeq) throws HiException {
		String lastAcDate = purseAcBalInfObj.getUPD_DT();
		HiAmt lastBalAmt = new HiAmt(purseAcBalInfObj.getLAST_AC_BAL());
		HiAmt curBal = new HiAmt(purseAcBalInfObj.getCUR_AC_BAL());
		HiAmt txAmt = new HiAmt(purseAcInfo.getChildValue("AMT"));
		HiAmt uavaBal = new HiAmt(purseAcBalInfObj.getUAVA_BAL());

		// Dates are compared as strings, so they must share one fixed-width format. If AC_DT is
		// after UPD_DT, LAST_AC_BAL takes the pre-debit balance and the date advances: balance 100
		// and amount 30 give LAST_AC_BAL 100 and CUR_AC_BAL 70. If AC_DT is before UPD_DT, the
		// back-dated debit lowers LAST_AC_BAL by the amount (80 becomes 50). An equal date leaves
		// it unchanged.
		String acDt = GWA.getChildValue("AC_DT");
		if (acDt.compareTo(lastAcDate) > 0) {
			lastBalAmt = new HiAmt(purseAcBalInfObj.getCUR_AC_BAL());
			lastAcDate = acDt;
		} else if (acDt.compareTo(lastAcDate) < 0) {
			lastBalAmt = lastBalAmt.sub(txAmt);
		}
		// An OD_LMT in the input overrides the stored limit, and that value is written back to the
		// row below.
		HiAmt odLmt = null;
		if (!StringUtils.isBlank(purseAcInfo.getChildValue("OD_LMT")))
			odLmt = new HiAmt(purseAcInfo.getChildValue("OD_LMT"));
		else {
			odLmt = new HiAmt(purseAcBalInfObj.getOD_LMT());
		}

		String txTyp = purseAcInfo.getChildValue("TX_TYP");
		// Available funds are CUR_AC_BAL minus UAVA_BAL plus OD_LMT, and only TX_TYP "07" is
		// checked against them. With 100, 20 and 0, available is 80, so a debit of 90 gets
		// ACM20012. Other transaction types are debited without this check.
		if ((curBal.sub(uavaBal).add(odLmt).compareTo(txAmt) < 0)
				&& (StringUtils.equals(txTyp, "07"))) {
			HiATCUtils.addMsg(ctx, "ACM20012", new String[] {});
			return -1;
		}
		HiAmt acBal = curBal.sub(txAmt);

		// The tag is built from the new balance so it is stored together with the CUR_AC_BAL it
		// describes.
		String crtBalTag = CreatBalanceTag.execute(purseAcInfo
				.getChildValue("APP_SEQ_NO"), purseAcInfo
				.getChildValue("CAP_TYP"), acBal);

		ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1L);
		purseAcBalInfObj.setORD_SEQ(ordSeq);
		purseAcBalInfObj.setLAST_AC_BAL(lastBalAmt.toString());
		purseAcBalInfObj.setCUR_AC_BAL(acBal.toString());
		purseAcBalInfObj.setBAL_TAG(crtBalTag);

		purseAcBalInfObj.setUPD_DT(lastAcDate);
		purseAcBalInfObj.setOD_LMT(odLmt.toString());
		purseAcBalInfObj.setUPD_JRN(GWA.getChildValue("JRN_NO"));
		purseAcBalInfObj.setSUB_AC(purseAcInfo.getChildValue("APP_SEQ_NO"));
		purseAcBalInfObj.setCAP_TYP(purseAcInfo.getChildValue("CAP_TYP"));

		// The update is keyed on SUB_AC and CAP_TYP, which were set on the object from the input
		// just above.
		ArrayList<String> condList = new ArrayList();
		condList.add("SUB_AC");
		condList.add("CAP_TYP");
		int retCd = HiBaseUtils.updateRecord(ctx, purseAcBalInfObj, condList);
		// Zero affected rows means the keyed row was not rewritten; this is reported as ACM20013.
		if (retCd == 0) {
			HiATCUtils.addMsg(ctx, "ACM20013", new String[] {});
			return 2;
		}

		return 0;
	}

	/**
	 * Inserts one detail record describing the debit. Returns -1 with ACM20057 unless exactly one
	 * row is inserted.
	 */
	public static int writePurseAcDrCrDetail(HiETF purseAcInfo,
			HiSbblInfo purseAcBalInfObj, HiMessageContext ctx, Logger log,
			HiETF GWA, String ordSeq) throws HiException {
		ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1L);
		// The record keeps the current JRN_SEQ, and GWA is advanced by one for later postings in
		// the same context. A blank or non-numeric value makes GWA "1" while the record keeps the
		// raw value.
		String jrnSeq = GWA.getChildValue("JRN_SEQ");
		GWA.setChildValue("JRN_SEQ", String.valueOf(NumberUtils
				.toInt(jrnSeq) + 1));

		// Without an input voucher number, the journal number serves as the voucher.
		String vchNo = StringUtils.isBlank(purseAcInfo
				.getChildValue("VCH_NO")) ? GWA
				.getChildValue("JRN_NO") : purseAcInfo
				.getChildValue("VCH_NO");

		HiSbcdInfo sbcdObj = new HiSbcdInfo();
		sbcdObj.setORD_SEQ(ordSeq);
		sbcdObj.setAC_CITY(purseAcBalInfObj.getAC_CITY());
		sbcdObj.setAC_DT(GWA.getChildValue("AC_DT"));
		sbcdObj.setSUB_AC(purseAcInfo.getChildValue("APP_SEQ_NO"));
		sbcdObj.setAC_ORG(purseAcBalInfObj.getAC_ORG());
		sbcdObj.setAC_PROV(purseAcBalInfObj.getAC_PROV());
		sbcdObj.setAC_TYP(purseAcInfo.getChildValue("AC_TYP"));
		// By now purseAcBalInfObj holds the post-debit balance, so the detail records the balance
		// after this transaction.
		sbcdObj.setBAL(purseAcBalInfObj.getCUR_AC_BAL());
		sbcdObj.setCAP_TYP(purseAcInfo.getChildValue("CAP_TYP"));
		sbcdObj.setCCY("CNY");
		sbcdObj.setDR_AMT(purseAcInfo.getChildValue("AMT"));
		sbcdObj.setCRD_BAL(purseAcInfo.getChildValue("CRD_BAL"));
		sbcdObj.setCRD_SEQ(purseAcInfo.getChildValue("CRD_SEQ"));
		sbcdObj.setFEE_AMT(purseAcInfo.getChildValue("FEE_AMT"));
		sbcdObj.setJRN_NO(GWA.getChildValue("JRN_NO"));
		sbcdObj.setJRN_SEQ(jrnSeq);
		sbcdObj.setMERC_ID(purseAcInfo.getChildValue("MERC_ID"));
		sbcdObj.setOLD_TX_DT(purseAcInfo.getChildValue("C_TX_DT"));
		sbcdObj.setOLD_TX_TM(purseAcInfo.getChildValue("TX_TM"));
		sbcdObj.setORD_NO(purseAcInfo.getChildValue("ORD_NO"));
		sbcdObj.setORD_TYP(purseAcInfo.getChildValue("ORD_TYP"));
		sbcdObj.setRMK(purseAcInfo.getChildValue("TX_DESC"));

		if (StringUtils.isBlank(purseAcInfo.getChildValue("TX_TYP"))) {
			sbcdObj.setTX_TYP(GWA.getChildValue("TX_TYP"));
		} else {
			sbcdObj.setTX_TYP(purseAcInfo.getChildValue("TX_TYP"));
		}
		if (StringUtils.isBlank(purseAcInfo.getChildValue("BUS_TYP"))) {
			sbcdObj.setBUS_TYP(GWA.getChildValue("BUS_TYP"));
		} else {
			sbcdObj.setBUS_TYP(purseAcInfo.getChildValue("BUS_TYP"));
		}
		sbcdObj.setSYS_DT(GWA.getChildValue("TX_DT"));
		sbcdObj.setSYS_TM(GWA.getChildValue("TX_TM"));
		// TX_AMT defaults to the debited AMT when it is not supplied.
		if (StringUtils.isBlank(purseAcInfo.getChildValue("TX_AMT"))) {
			sbcdObj.setTX_AMT(purseAcInfo.getChildValue("AMT"));
		} else {
			sbcdObj.setTX_AMT(purseAcInfo.getChildValue("TX_AMT"));
		}
		sbcdObj.setTX_CD(purseAcInfo.getChildValue("TX_CD"));
		sbcdObj.setTX_OPP_CD(purseAcInfo.getChildValue("TX_OPP_CD"));
		sbcdObj.setTX_OPP_NM(purseAcInfo.getChildValue("TX_OPP_NM"));
		sbcdObj.setTX_OPP_TYP(purseAcInfo.getChildValue("TX_OPP_TYP"));
		sbcdObj.setUSR_CITY(purseAcBalInfObj.getUSR_CITY());
		sbcdObj.setUSR_PROV(purseAcBalInfObj.getUSR_PROV());
		String usrNo = null;
		// A USR_NO of "0" counts as absent, so the account owner from the balance row is used
		// instead.
		if ((!(StringUtils.isBlank(purseAcInfo.getChildValue("USR_NO"))))
				&& (!(StringUtils.equals(purseAcInfo.getChildValue("USR_NO"),
						"0"))))
			usrNo = purseAcInfo.getChildValue("USR_NO");
		else {
			usrNo = purseAcBalInfObj.getUSR_NO();
		}
		sbcdObj.setUSR_NO(usrNo);
		// Without an input city name, the name is looked up by user number; if no user row is
		// found, USR_CITY_NM stays unset.
		if (!StringUtils.isBlank(purseAcInfo.getChildValue("USR_CITY_NM"))) {
			sbcdObj.setUSR_CITY_NM(purseAcInfo.getChildValue("USR_CITY_NM"));
		} else {
			HiPinfInfo pinfObj = qryUserCityInfo(ctx, log, usrNo);
			if (null != pinfObj) {
				sbcdObj.setUSR_CITY_NM(pinfObj.getUSR_CITY_NM());
			}
		}

		if (StringUtils.isBlank(purseAcInfo.getChildValue("VCH_NO_TYP")))
			sbcdObj.setVCH_NO_TYP("0");
		else {
			sbcdObj.setVCH_NO_TYP(purseAcInfo.getChildValue("VCH_NO_TYP"));
		}
		sbcdObj.setVCH_NO(vchNo);
		sbcdObj.setRVS_TX_FLG("N");
		sbcdObj.setRVS_TX_TYP("N");
		sbcdObj.setBUS_CNL(GWA.getChildValue("BUS_CNL"));
		sbcdObj.setSYS_CNL(GWA.getChildValue("SYS_CNL"));

		int retCd = HiBaseUtils.insertRecord(ctx, sbcdObj);
		if (retCd != 1) {
			HiATCUtils.addMsg(ctx, "ACM20057", new String[] {});
			return -1;
		}

		return 0;
	}

	/**
	 * Returns null for a blank user number or when no URMTPINF row matches; otherwise it maps the
	 * first row into a new HiPinfInfo.
	 */
	public static HiPinfInfo qryUserCityInfo(HiMessageContext ctx, Logger log,
			String usrNo) throws HiException {
		if (StringUtils.isBlank(usrNo)) {
			return null;
		}
		HiPinfInfo pinfObj = new HiPinfInfo();
		String qryUsrInfo = "SELECT * FROM URMTPINF WHERE USR_NO = ?";
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		if (log.isInfo2Enabled()) {
			log.info2("EXECUTE QUERY SQL[" + qryUsrInfo + "][" + usrNo + "]");
		}
		List usrInfoList = dbUtil.execQueryBind(qryUsrInfo,
				new String[] { usrNo });
		if (null != usrInfoList && usrInfoList.size() != 0) {
			HiATCUtils.MapToObj((HashMap) usrInfoList.get(0), pinfObj);
			return pinfObj;
		}
		return null;
	}
}
