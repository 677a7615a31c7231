/*
 * Posts one amount to an internal account. execute validates the input node, loads the account
 * from ACMTINIF and, unless the account's UPD_BAL_FLG is 1 and UPD_FLG is not Y, locks or creates
 * its ACMTINBL balance row for capital type 1. Accounts whose RVS_CLS is not N next register a
 * reversal record through putAccountTransact (RVS_CLS D) or draw one down through
 * cancelAccountTransact (other values). The balance is then moved by innerAcBalDrUpdate or
 * innerAcBalCrUpdate according to IAC_BAL_DRT, and the last step inserts a HiIndtInfo detail row
 * through writeInnerAcDrCrDetail. Each failure sets MSG_CD on the input node and adds the same
 * code to the context, and execute returns 0 on every path.
 */
package com.brinofen.acm.atc;

import com.brinofen.acmentity.HiInblInfo;
import com.brinofen.acmentity.HiIncnInfo;
import com.brinofen.acmentity.HiIndtInfo;
import com.brinofen.acmentity.HiInifInfo;
import com.brinofen.acmpub.atc.CheckBalanceTag;
import com.brinofen.acmpub.atc.CreatBalanceTag;
import com.brinofen.acmpub.atc.CreateInnerAccountBalance;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Holds no per-call state: all methods are static and exchange data through the nodes, the context
 * and the HiInblInfo object that execute hands to the helpers.
 */
public class BSPInnerAccountDeposit {

	static HiStringManager sm = HiStringManager.getManager();
	/**
	 * Shared zero used in every sign test and assigned as the new DR_BAL when a balance update
	 * rolls into a new accounting day.
	 */
	private static final HiAmt zero = new HiAmt(0);

	/**
	 * Returns 0 on success and failure alike, so callers must read MSG_CD on the input node
	 * (ACM00000 on success) or the context messages. Checks run in a fixed order and stop at the
	 * first failure, so only one error code is reported.
	 */
	public static int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {

		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		HiETF GWA = HiATCUtils.getGWA(ctx);
		HiETF etf = msg.getETFBody();
		HiETF innerAcInfo = HiBaseUtils.getInputData(argsMap, ctx);
		// With no input node, a fresh INP_DAT is appended to the body only to carry the error
		// code.
		if (null == innerAcInfo) { // 输入数据为空
			innerAcInfo = etf.appendNode("INP_DAT");
			innerAcInfo.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "INP_DAT IS NULL" });
			return 0;
		}

		String innerAcCd = innerAcInfo.getChildValue("AC_CD");
		String innerAcTyp = innerAcInfo.getChildValue("AC_TYP");
		String innerCapTyp = innerAcInfo.getChildValue("CAP_TYP");
		String amt = innerAcInfo.getChildValue("AMT");
		String acNo = innerAcInfo.getChildValue("AC_NO");
		String txTyp = innerAcInfo.getChildValue("TX_TYP");
		String busTyp = innerAcInfo.getChildValue("BUS_TYP");
		String txCd = innerAcInfo.getChildValue("TX_CD");
		String updFlg = innerAcInfo.getChildValue("UPD_FLG");

		// UPD_FLG defaults to N and only Y or N are accepted; Y later forces the balance update
		// even when the account's UPD_BAL_FLG is 1.
		if (StringUtils.isBlank(updFlg)) {
			updFlg = "N";
		}
		if (!StringUtils.equals(updFlg, "Y")
				&& !StringUtils.equals(updFlg, "N")) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "INP_DAT.UPD_BAL_FLG IS ERROR" });
			return 0;
		}

		if (StringUtils.isBlank(busTyp)) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "INP_DAT.BUS_TYP IS NULL" });
			return 0;
		}

		if (StringUtils.isBlank(txTyp)) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "INP_DAT.TX_TYP IS NULL" });
			return 0;
		}

		// Only blank and zero are rejected, so a negative amount passes. Blank is tested first, so
		// the HiAmt constructor only sees non-blank text.
		if (StringUtils.isBlank(amt)
				|| new HiAmt(amt).compareTo(zero) == 0) { // 金额不能为0
			innerAcInfo.setChildValue("MSG_CD", "ACM20097");
			HiATCUtils.addMsg(ctx, "ACM20097",
					new String[] { "INP_DAT.AMT IS NULL" });
			return 0;
		}

		if (StringUtils.isBlank(txCd)) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "INP_DAT.TX_CD IS NULL" });
			return 0;
		}

		// When AC_NO is absent it is built from the trimmed AC_TYP followed by the trimmed AC_CD,
		// e.g. type "A1" and code " 0003" give "A10003".
		if (StringUtils.isBlank(acNo)) {
			if (StringUtils.isBlank(innerAcCd) || StringUtils.isBlank(innerAcTyp)) { // 账号、账户类型不能都为空
				innerAcInfo.setChildValue("MSG_CD", "ACM20075");
				HiATCUtils.addMsg(ctx, "ACM20075",
						new String[] { "INP_DAT.AC_CD OR INP_DAT.AC_TYP IS NULL" });
				return 0;
			}
			acNo = innerAcTyp.trim() + innerAcCd.trim();
		}
		// CAP_TYP defaults to 1 and any other value is refused. The helpers repeat the same
		// default because they re-read the raw node value, which at that point can only be blank
		// or 1.
		if (StringUtils.isBlank(innerCapTyp)) {
			innerCapTyp = "1";
		}
		if (!StringUtils.equals(innerCapTyp, "1")) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20098");
			HiATCUtils.addMsg(ctx, "ACM20098", new String[] { "CAP_TYP IS ERROR" });
			return 0;
		}
		String sqlInnerAcInfo = "SELECT * FROM ACMTINIF WHERE AC_NO = ?";
		if (log.isInfoEnabled()) {
			log.info("Execute SQL:[" + sqlInnerAcInfo + "][" + acNo + "]");
		}
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		HiInifInfo innerAcInfObj = new HiInifInfo();
		// Only the first matching row is mapped, and the account row is read without a lock,
		// unlike the balance row below.
		List<?> innerAcInfoList = dbUtil.execQueryBind(sqlInnerAcInfo, new String[] { acNo });
		if (null != innerAcInfoList && innerAcInfoList.size() != 0) {
			HiATCUtils.MapToObj((Map<?, ?>)innerAcInfoList.get(0), innerAcInfObj);
		} else {
			innerAcInfo.setChildValue("MSG_CD", "ACM20034");
			HiATCUtils.addMsg(ctx, "ACM20034", new String[]{});
			return 0;
		}
		// Only accounts with status 0 may be posted to; a null status also fails because
		// StringUtils.equals treats null as unequal.
		if (!StringUtils.equals(innerAcInfObj.getIN_AC_STS(), "0")) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20004");
			HiATCUtils.addMsg(ctx, "ACM20004", new String[] { });
			return 0;
		}

		String updBalFlg = innerAcInfObj.getUPD_BAL_FLG();
		String sqlInnerAcBalInfo = null;
		HiInblInfo innerAcBalInfObj = null;
		List<?> innerAcBalInfoList = null;
		// UPD_FLG Y forces updBalFlg to 0. When updBalFlg is 1, no balance row is read or changed
		// and only a detail row is written.
		if (StringUtils.equals(updFlg, "Y")) {
			updBalFlg = "0";
		}
		// ordSeq stays 0 when the balance is not touched; the detail writer reads it only in the
		// balance branch.
		String ordSeq = "0";
		if (!StringUtils.equals(updBalFlg, "1")) { // 一步清分
			// FOR UPDATE locks the balance row for the rest of the transaction, so concurrent
			// postings to the same account and capital type take turns before reading CUR_AC_BAL.
			sqlInnerAcBalInfo = "SELECT * FROM ACMTINBL WHERE AC_NO = ? AND CAP_TYP = ? FOR UPDATE";
			if (log.isInfoEnabled()) {
				log.info("Execute SQL:[" + sqlInnerAcBalInfo + "][" + acNo + "][" + innerCapTyp + "]");
			}
			innerAcBalInfObj = new HiInblInfo();
			innerAcBalInfoList = dbUtil.execQueryBind(sqlInnerAcBalInfo, new String[]{acNo, innerCapTyp});
			if (null != innerAcBalInfoList && (innerAcBalInfoList.size() != 0)) { // 存在余额表中
				HiATCUtils.MapToObj((HashMap<?, ?>)innerAcBalInfoList.get(0), innerAcBalInfObj);
				String curAcBal =  innerAcBalInfObj.getCUR_AC_BAL();
				HiAmt bal = new HiAmt(curAcBal);
				// The stored BAL_TAG is verified against the current balance before anything
				// changes; a mismatch stops the posting with ACM20014.
				boolean tagCheckRet = CheckBalanceTag.execute(acNo, innerCapTyp, bal, innerAcBalInfObj.getBAL_TAG());
				if (!tagCheckRet) {
					innerAcInfo.setChildValue("MSG_CD", "ACM20014");
					HiATCUtils.addMsg(ctx, "ACM20014", new String[] { });
					return 0;
				}
			} else {
				// A missing balance row is created and then re-read with the same locking query,
				// so innerAcBalInfObj holds the newly stored values.
				boolean crtInAcBalRet = CreateInnerAccountBalance.execute(ctx,
						innerAcTyp, acNo, innerCapTyp);
				if (!crtInAcBalRet) {
					innerAcInfo.setChildValue("MSG_CD", "ACM20065");
					HiATCUtils.addMsg(ctx, "ACM20065", new String[] { });
					return 0;
				}
				innerAcBalInfoList = dbUtil.execQueryBind(sqlInnerAcBalInfo, new String[]{acNo, innerCapTyp});
				HiATCUtils.MapToObj((HashMap<?, ?>)innerAcBalInfoList.get(0), innerAcBalInfObj);
			}
			ordSeq = innerAcBalInfObj.getORD_SEQ();
		}
		int funRet = 0;
		String putOrCancelFlg = "0";
		// Any RVS_CLS other than N, including null, requires RVS_NO_TYP and RVS_NO. D registers a
		// new reversal record, and every other value reduces an existing one.
		if (!StringUtils.equals(innerAcInfObj.getRVS_CLS(), "N")) { // 需登记冲正信息的账户
			if (StringUtils.isBlank(innerAcInfo.getChildValue("RVS_NO_TYP"))) {
				innerAcInfo.setChildValue("MSG_CD", "ACM20054");
				HiATCUtils.addMsg(ctx, "ACM20054", new String[] { });
				return 0;
			}

			if (StringUtils.isBlank(innerAcInfo.getChildValue("RVS_NO"))) {
				innerAcInfo.setChildValue("MSG_CD", "ACM20055");
				HiATCUtils.addMsg(ctx, "ACM20055", new String[] { });
				return 0;
			}
			// RVSCls 为D时进行FUNPutAccountTransact
			if (StringUtils.equals(innerAcInfObj.getRVS_CLS(), "D")) {
				putOrCancelFlg = "0";
				funRet = putAccountTransact(innerAcInfo, GWA, ctx, log, acNo, innerAcInfObj.getIAC_BAL_DRT());
				// A nonzero helper result means the helper has already set MSG_CD, so execute just
				// stops.
				switch (funRet) {
				case 0:
					break;
				default:
					return 0;
				}
			} else { // 其他情况进行FUNCancelAccountTransact
				putOrCancelFlg = "1";
				funRet = cancelAccountTransact(innerAcInfObj, innerAcInfo, GWA, ctx, log, acNo);
				switch (funRet) {
				case 0:
					break;
				default:
					return 0;
				}
			}
		}

		// Direction D debits and C credits. Any other IAC_BAL_DRT leaves the balance unchanged,
		// but the detail row is still written.
		if (!StringUtils.equals(updBalFlg, "1")) { // 一步清分 更新账户余额表
			// 是否借记类型
			if (StringUtils
					.equals(innerAcInfObj.getIAC_BAL_DRT(), "D")) {
				funRet = innerAcBalDrUpdate(etf, innerAcInfObj, innerAcBalInfObj,
						innerAcInfo, GWA, ctx, log, acNo, ordSeq);
				switch (funRet) {
				case 0:
					break;
				default:
					return 0;
				}
			}
			if (StringUtils.equals(innerAcInfObj.getIAC_BAL_DRT(), "C")) {
				funRet = innerAcBalCrUpdate(etf, innerAcBalInfObj, innerAcInfo,
						GWA, ctx, log, acNo, innerAcInfObj, ordSeq);
				switch (funRet) {
				case 0:
					break;
				default:
					return 0;
				}
			}
		}
		// innerAcBalInfObj is null when updBalFlg is 1, and the detail writer reads it only when
		// updBalFlg is not 1. ordSeq is still the value read before the update, because the
		// helpers reassign only their own copy. The detail's ORD_SEQ (ordSeq + 1) therefore equals
		// the one just stored on the balance row, e.g. 5 becomes 6 in both.
		funRet = writeInnerAcDrCrDetail(innerAcInfObj, innerAcBalInfObj,
				innerAcInfo, GWA, ctx, log, putOrCancelFlg, acNo, updBalFlg, ordSeq);
		switch (funRet) {
		case 0:
			if (!StringUtils.equals(updBalFlg, "1")) {
				// The helper updated the balance object in place, so CUR_AC_BAL here is the new
				// balance. UAVA_BAL is returned as read, since neither helper changes it.
				HiETF outInnerAcInf = HiBaseUtils.getOutputData(ctx);
				outInnerAcInf.setChildValue("CAP_TYP", String.valueOf(innerAcBalInfObj.getCAP_TYP()));
				outInnerAcInf.setChildValue("CUR_AC_BAL", String.valueOf(innerAcBalInfObj.getCUR_AC_BAL()));
				outInnerAcInf.setChildValue("UAVA_BAL", String.valueOf(innerAcBalInfObj.getUAVA_BAL()));
			}
			innerAcInfo.setChildValue("MSG_CD", "ACM00000");
			HiATCUtils.addMsg(ctx, "ACM00000", new String[] { });
			
			break;
		default:
			return 0;
		}
		return 0;
	}

	// 备案账户入账
	public static int putAccountTransact(HiETF innerAcInfo, HiETF GWA,
			HiMessageContext ctx, Logger log, String acNo, String iacBalDrt)
			throws HiException {
		// Inserts a new reversal record keyed by RVS_NO_TYP and RVS_NO. RVS_AMT and RVS_BAL both
		// start at the posted AMT, with status 0 and RVS_MAX_SEQ 0, so cancelAccountTransact can
		// later draw it down. An insert result of 0 gives ACM20057 and return value 2.
		if (log.isInfo2Enabled()) {
			log.info("PUB ACCOUNT!");
		}
		// CAP_TYP is re-read from the raw input and defaulted as in execute, so it matches the
		// capital type used for the balance row.
		String capTyp = innerAcInfo.getChildValue("CAP_TYP");
		if (StringUtils.isBlank(capTyp)) {
			capTyp = "1";
		}
		HiIncnInfo incnObj = new HiIncnInfo();
		incnObj.setAC_NO(acNo);
		incnObj.setCAP_TYP(capTyp);
		incnObj.setCCY("CNY");
		incnObj.setRVS_NO_TYP(innerAcInfo.getChildValue("RVS_NO_TYP"));
		incnObj.setRVS_NO(innerAcInfo.getChildValue("RVS_NO"));
		incnObj.setRVS_STS("0");
		// AC_DT from the GWA serves as both the accounting and the reversal date. The current
		// JRN_NO is recorded as the last journal that touched this record.
		incnObj.setAC_DT(GWA.getChildValue("AC_DT"));
		incnObj.setRVS_DT(GWA.getChildValue("AC_DT"));
		incnObj.setEXP_DT("99991231");
		incnObj.setRVS_MAX_SEQ("0");
		incnObj.setRVS_AMT(innerAcInfo.getChildValue("AMT"));
		incnObj.setRVS_BAL(innerAcInfo.getChildValue("AMT"));
		incnObj.setBAL_DC_FLG(iacBalDrt);
		incnObj.setRMK(innerAcInfo.getChildValue("RMK"));
		incnObj.setTX_CD(innerAcInfo.getChildValue("TX_CD"));
		incnObj.setRVS_JRN(innerAcInfo.getChildValue("VCH_NO"));
		incnObj.setLAST_RVS_JRN(GWA.getChildValue("JRN_NO"));
		int retCd = HiBaseUtils.insertRecord(ctx, incnObj);
		if (retCd == 0) { // 登记分户入账明细失败
			innerAcInfo.setChildValue("MSG_CD", "ACM20057");
			HiATCUtils.addMsg(ctx, "ACM20057", new String[] { });
			return 2;
		}
		return 0;
	}

	// 冲正处理
	public static int cancelAccountTransact(HiInifInfo innerAcInfObj,
			HiETF innerAcInfo, HiETF GWA, HiMessageContext ctx, Logger log,
			String acNo) throws HiException {
		// Draws the posted amount down from an existing reversal record, which must have status 0.
		// Returns 2 for a missing record or a failed update and -1 for a refused amount, in both
		// cases after setting MSG_CD.
		if (log.isInfo2Enabled()) {
			log.info("CANCEL ACCOUNT!");
		}
		HiIncnInfo incnInfObj = new HiIncnInfo();
		List<?> qryIncnInfoList = null;
		// 分户入账明细表
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();

		String capTyp = innerAcInfo.getChildValue("CAP_TYP");
		if (StringUtils.isBlank(capTyp)) {
			capTyp = "1";
		}
		// FOR UPDATE locks the matching record, so two cancellations against the same RVS_NO
		// cannot both read the same RVS_BAL.
		String sqlQryIncn = "SELECT * FROM ACMTINCN WHERE AC_NO = ? AND CAP_TYP = ? AND RVS_NO_TYP = ? AND RVS_NO = ? FOR UPDATE";
		if (log.isInfoEnabled()) {
			log.info("Execute SQL:[" + sqlQryIncn + "][" + acNo + "][" + capTyp 
					+ "][" + innerAcInfo.getChildValue("RVS_NO_TYP") + "][" + innerAcInfo.getChildValue("RVS_NO") + "]");
		}
		qryIncnInfoList = dbUtil.execQueryBind(sqlQryIncn,  new String[]{acNo, capTyp, innerAcInfo.getChildValue("RVS_NO_TYP"), innerAcInfo.getChildValue("RVS_NO")});

		if (null != qryIncnInfoList && qryIncnInfoList.size() != 0) {
			HiATCUtils.MapToObj((HashMap<?, ?>)qryIncnInfoList.get(0), incnInfObj);
		}

		// A record that exists but is not in status 0, such as one already set to 1 by a full
		// draw-down, is reported the same way as a missing one.
		if (qryIncnInfoList == null || qryIncnInfoList.size() == 0 || !StringUtils.equals(incnInfObj.getRVS_STS(), "0")) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20028");
			HiATCUtils.addMsg(ctx, "ACM20028", new String[]{});
			return 2;
		}
		HiAmt txAmt = new HiAmt(innerAcInfo.getChildValue("AMT"));
		HiAmt rvsBal = new HiAmt(incnInfObj.getRVS_BAL());
		// putBal is what remains after this cancellation. With RVS_BAL 100, AMT 30 leaves 70
		// (partial), AMT 100 leaves 0 (closes the record) and AMT 120 leaves -20 (refused with
		// ACM20027). RVS_MAX_SEQ is incremented once per accepted cancellation.
		HiAmt putBal = rvsBal.sub(txAmt);
		HiAmt rvsMaxSeq = new HiAmt(incnInfObj.getRVS_MAX_SEQ()).add(new HiAmt(1));
		if (putBal.compareTo(zero) < 0) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20027");
			HiATCUtils.addMsg(ctx, "ACM20027", new String[] {});
			return -1;
		} else if (putBal.compareTo(zero) == 0) {
			HiIncnInfo incnObj = new HiIncnInfo();
			ArrayList<String> condList = new ArrayList<String>();
			condList.add("AC_NO");
			condList.add("CAP_TYP");
			condList.add("RVS_NO_TYP");
			condList.add("RVS_NO");
			incnObj.setRVS_STS("1");
			incnObj.setRVS_BAL(putBal.toString());
			incnObj.setRVS_MAX_SEQ(rvsMaxSeq.toString());
			incnObj.setAC_NO(acNo);
			incnObj.setCAP_TYP(capTyp);
			incnObj.setRVS_NO_TYP(innerAcInfo.getChildValue("RVS_NO_TYP"));
			incnObj.setRVS_NO(innerAcInfo.getChildValue("RVS_NO"));
			incnObj.setLAST_RVS_JRN(GWA.getChildValue("JRN_NO"));
			int retCd = HiBaseUtils.updateRecord(ctx, incnObj, condList);
			if (retCd == 0) { // 更新登记分户入账明细失败
				innerAcInfo.setChildValue("MSG_CD", "ACM20028");
				HiATCUtils.addMsg(ctx, "ACM20028", new String[] {});
				return 2;
			}
		} else if (putBal.compareTo(zero) > 0) {
			// Partial cancellation is refused when the account's RVS_TYP is 0. Otherwise the
			// reduced balance is written, and RVS_STS is not set on the update object.
			if (StringUtils.equals(innerAcInfObj.getRVS_TYP(), "0")) {
				// 原备案不允许部分冲正
				innerAcInfo.setChildValue("MSG_CD", "ACM20016");
				HiATCUtils.addMsg(ctx, "ACM20016", new String[] {});
				return -1;
			}
			// rvsBal minus txAmt equals the putBal computed above.
			rvsBal = rvsBal.sub(txAmt);

			HiIncnInfo incnObj = new HiIncnInfo();
			ArrayList<String> condList = new ArrayList<String>();
			condList.add("AC_NO");
			condList.add("CAP_TYP");
			condList.add("RVS_NO_TYP");
			condList.add("RVS_NO");
			incnObj.setRVS_BAL(rvsBal.toString());
			incnObj.setRVS_MAX_SEQ(rvsMaxSeq.toString());
			incnObj.setAC_NO(acNo);
			incnObj.setCAP_TYP(capTyp);
			incnObj.setRVS_NO_TYP(innerAcInfo.getChildValue("RVS_NO_TYP"));
			incnObj.setRVS_NO(innerAcInfo.getChildValue("RVS_NO"));
			incnObj.setLAST_RVS_JRN(GWA.getChildValue("JRN_NO"));
			int retCd = HiBaseUtils.updateRecord(ctx, incnObj, condList);
			if (retCd == 0) { // 更新登记分户入账明细失败
				innerAcInfo.setChildValue("MSG_CD", "ACM20028");
				HiATCUtils.addMsg(ctx, "ACM20028", new String[] {});
				return 2;
			}
		}
		return 0;

	}

	/**
	 * Debits AMT from the locked balance row held in innerAcBalInfObj. It rolls the daily fields
	 * over first, refuses an overdraft when BAL_RED_DRT is N, and writes the row back keyed on
	 * AC_NO and CAP_TYP. The object is changed in place, which is how execute and the detail
	 * writer see the new CUR_AC_BAL. Returns 0, -1 for a refused overdraft, or 2 for a failed
	 * update.
	 */
	public static int innerAcBalDrUpdate(HiETF etf, HiInifInfo innerAcInfObj,
			HiInblInfo innerAcBalInfObj, HiETF innerAcInfo, HiETF GWA, 
			HiMessageContext ctx, Logger log, String acNo, String ordSeq)
			throws HiException {
		if (log.isInfo2Enabled()) {
			log.info("DR BAL!");
		}
		String capTyp = innerAcInfo.getChildValue("CAP_TYP");
		if (StringUtils.isBlank(capTyp)) {
			capTyp = "1";
		}
		// 上次余额
		HiAmt lastBalAmt = new HiAmt(innerAcBalInfObj.getLAST_AC_BAL());
		// 本次交易发生额
		HiAmt txAmt = new HiAmt(innerAcInfo.getChildValue("AMT"));
		// 本次数据更新后额
		HiAmt curBal = new HiAmt(innerAcBalInfObj.getCUR_AC_BAL());
		// 本次数据更新后可用余额
		HiAmt uavaBal = new HiAmt(innerAcBalInfObj.getUAVA_BAL());
		// 最近记账日期
		String lastAcDate = innerAcBalInfObj.getUPD_DT();
		// 本日交易日期
		String acDt = GWA.getChildValue("AC_DT");
		// 昨日借记余额
		HiAmt lastDrBal = new HiAmt(innerAcBalInfObj.getLAST_DR_BAL());
		// 昨日贷记余额
		HiAmt lastCrBal = new HiAmt(innerAcBalInfObj.getLAST_CR_BAL());
		// 当日借记余额
		HiAmt drBal = new HiAmt(innerAcBalInfObj.getDR_BAL());
		// 当日贷记余额
		HiAmt crBal = new HiAmt(innerAcBalInfObj.getCR_BAL());
		// 当日累计贷方发生额
		crBal = crBal.add(txAmt);
		// Dates are compared as strings, which orders them correctly only when both use the same
		// fixed-width digit layout. A later AC_DT starts a new day: the current figures become the
		// last-day figures and the daily accumulators restart from this amount. A same-day posting
		// only accumulates.
		if (acDt.compareTo(lastAcDate) > 0) { // 交易日期是否大于最近记账日期
			// 上次余额等于本次余额
			lastBalAmt = new HiAmt(innerAcBalInfObj.getCUR_AC_BAL());
			// 最近记账日期更新为本次交易日期
			lastAcDate = acDt;
			// 昨日借记余额等于上次借记余额
			lastDrBal = new HiAmt(innerAcBalInfObj.getDR_BAL());
			// 昨日贷记余额等于上次贷记余额
			lastCrBal = new HiAmt(innerAcBalInfObj.getCR_BAL());
			// 当日累计贷方发生额累计发生额清零
			crBal = new HiAmt(innerAcInfo.getChildValue("AMT"));
			// 当日借记余额
			drBal = zero;
		} else if (acDt.compareTo(lastAcDate) < 0) {
			// 本次交易日期小于最近记账日期，余额表的上次余额也要进行更新，从上次余额中扣减本次交易发生额
			lastBalAmt = lastBalAmt.sub(txAmt);
			// A back-dated posting adjusts the last-day figures instead of rolling over, and
			// UPD_DT keeps the later stored date.
			lastCrBal = lastCrBal.add(txAmt);
		}

		// 计算透支额
		HiAmt odAmt = zero;
		// 当前余额是否大于后可用余额，大于则有锁定额，更新后可用余额计算方法为本次数据更新后额减去本次数据更新后可用余额
		HiAmt maxBal = curBal.sub(uavaBal);
		// 本次交易金额是如当前余额大于后锁定额，则本次交易发生额透支额为本次交易发生额减去本次数据更新后额减去本次数据更新后可用余额
		if (maxBal.compareTo(zero) > 0) {
			// maxBal is CUR_AC_BAL minus UAVA_BAL, and odAmt is how far AMT exceeds it. E.g.
			// balance 100 and UAVA_BAL 20 give 80, so AMT 50 yields -30 (allowed) and AMT 90
			// yields 10. When maxBal is not positive, the whole AMT counts.
			odAmt = new HiAmt(innerAcInfo.getChildValue("AMT"))
					.sub(maxBal);
		} else {
			odAmt = new HiAmt(innerAcInfo.getChildValue("AMT"));
		}
		// 是否有透支标志为“选否”时
		if (odAmt.compareTo(zero) > 0
				&& StringUtils.equals(innerAcInfObj.getBAL_RED_DRT(), "N")) {
			// Only an explicit N blocks the overdraft; a null BAL_RED_DRT lets it through.
			innerAcInfo.setChildValue("MSG_CD", "ACM20012");
			HiATCUtils.addMsg(ctx, "ACM20012", new String[] {});
			return -1;
		}

		// The new balance and its BAL_TAG are derived together, so the stored tag matches
		// CUR_AC_BAL, the same pair that execute checks with CheckBalanceTag before the next
		// posting.
		HiAmt acBal = curBal.sub(txAmt);
		String crtBalTag = CreatBalanceTag.execute(acNo, capTyp, acBal);

		// ORD_SEQ is bumped by one. NumberUtils.toLong turns a blank or non-numeric value into 0,
		// so the first posting stores 1. Reassigning ordSeq changes only this method's copy.
		ordSeq = String.valueOf(NumberUtils.toLong(ordSeq)+1);
		innerAcBalInfObj.setORD_SEQ(ordSeq);
		innerAcBalInfObj.setLAST_AC_BAL(lastBalAmt.toString());
		innerAcBalInfObj.setCUR_AC_BAL(acBal.toString());
		innerAcBalInfObj.setBAL_TAG(crtBalTag);
		innerAcBalInfObj.setUPD_DT(lastAcDate);
		innerAcBalInfObj.setUPD_JRN(GWA.getChildValue("JRN_NO"));
		innerAcBalInfObj.setAC_NO(acNo);
		innerAcBalInfObj.setCAP_TYP(capTyp);
		innerAcBalInfObj.setLAST_CR_BAL(lastCrBal.toString());
		innerAcBalInfObj.setLAST_DR_BAL(lastDrBal.toString());
		innerAcBalInfObj.setCR_BAL(crBal.toString());
		innerAcBalInfObj.setDR_BAL(drBal.toString());
		ArrayList<String> condList = new ArrayList<String>();
		condList.add("AC_NO");
		condList.add("CAP_TYP");
		// An updateRecord result of 0 is treated as no row updated.
		int retCd = HiBaseUtils.updateRecord(ctx, innerAcBalInfObj, condList);
		if (retCd == 0) { // 更新内部账户余额表失败
			innerAcInfo.setChildValue("MSG_CD", "ACM20061");
			HiATCUtils.addMsg(ctx, "ACM20061", new String[] {});
			return 2;
		}
		return 0;
	}
	
	/**
	 * Credits AMT to the locked balance row with the same daily rollover as the debit path, except
	 * that a back-dated credit raises LAST_AC_BAL instead of lowering it. The new balance goes
	 * negative only when the row was already negative or AMT is negative; e.g. -50 plus 20 gives
	 * -30, which is refused with ACM20012 when BAL_RED_DRT is N.
	 */
	public static int innerAcBalCrUpdate(HiETF etf, HiInblInfo innerAcBalInfObj,
			HiETF innerAcInfo, HiETF GWA, HiMessageContext ctx, Logger log,
			String acNo, HiInifInfo innerAcInfObj, String ordSeq)
			throws HiException {
		if (log.isInfo2Enabled()) {
			log.info("CR BAL!");
		}
		String capTyp = innerAcInfo.getChildValue("CAP_TYP");
		if (StringUtils.isBlank(capTyp)) {
			capTyp = "1";
		}
		// 上次余额
		HiAmt lastBalAmt = new HiAmt(innerAcBalInfObj.getLAST_AC_BAL());
		// 本次交易发生额
		HiAmt txAmt = new HiAmt(innerAcInfo.getChildValue("AMT"));
		// 本次数据更新后额
		HiAmt curBal = new HiAmt(innerAcBalInfObj.getCUR_AC_BAL());
		// 最近记账日期
		String lastAcDate = innerAcBalInfObj.getUPD_DT();
		// 本日交易日期
		String acDt = GWA.getChildValue("AC_DT");
		// 昨日借记余额
		HiAmt lastDrBal = new HiAmt(innerAcBalInfObj.getLAST_DR_BAL());
		// 昨日贷记余额
		HiAmt lastCrBal = new HiAmt(innerAcBalInfObj.getLAST_CR_BAL());
		// 当日借记余额
		HiAmt drBal = new HiAmt(innerAcBalInfObj.getDR_BAL());
		// 当日贷记余额
		HiAmt crBal = new HiAmt(innerAcBalInfObj.getCR_BAL());
		// 当日累计贷方发生额
		crBal = crBal.add(txAmt);

		if (acDt.compareTo(lastAcDate) > 0) { // 交易日期是否大于最近记账日期
			// 上次余额等于本次余额
			lastBalAmt = new HiAmt(innerAcBalInfObj.getCUR_AC_BAL());
			// 最近记账日期更新为本次交易日期
			lastAcDate = acDt;
			// 昨日借记余额等于上次借记余额
			lastDrBal = new HiAmt(innerAcBalInfObj.getDR_BAL());
			// 昨日贷记余额等于上次贷记余额
			lastCrBal = new HiAmt(innerAcBalInfObj.getCR_BAL());
			// 当日累计贷方发生额累计发生额清零
			crBal = new HiAmt(innerAcInfo.getChildValue("AMT"));
			// 当日借记余额
			drBal = zero;

		} else if (acDt.compareTo(lastAcDate) < 0) {
			lastBalAmt = lastBalAmt.add(txAmt); // 当本次交易日期小于最近记账日期，余额表的上次余额也要进行更新要把本次交易发生额加在上次余额上
			lastCrBal = lastCrBal.add(txAmt);
		}

		// 计算本次余额字段=本次数据更新前余额+本次交易发生额
		HiAmt acBal = curBal.add(txAmt);
		// 选否时要验证当前更新后的余额是否小于零，是则不允许
		if (acBal.compareTo(zero) < 0) { // 账号透支选是时，允许交易继续透支到当前账号的透支金额范围
			String balRedDrt = innerAcInfObj.getBAL_RED_DRT();
			if (StringUtils.equals("N", balRedDrt)) { // 不允许透支
				innerAcInfo.setChildValue("MSG_CD", "ACM20012");
				HiATCUtils.addMsg(ctx, "ACM20012", new String[] {});
				return -1;
			}
		}

		// As in the debit path, the tag is recomputed from the new balance before the row is
		// written.
		String crtBalTag = CreatBalanceTag.execute(acNo, capTyp, acBal);

		// The ORD_SEQ increment matches the debit path; the caller's ordSeq is unaffected.
		ordSeq = String.valueOf(NumberUtils.toLong(ordSeq)+1);
		innerAcBalInfObj.setORD_SEQ(ordSeq);

		innerAcBalInfObj.setLAST_AC_BAL(lastBalAmt.toString());
		innerAcBalInfObj.setCUR_AC_BAL(acBal.toString());
		innerAcBalInfObj.setBAL_TAG(crtBalTag);
		innerAcBalInfObj.setUPD_DT(lastAcDate);
		innerAcBalInfObj.setUPD_JRN(GWA.getChildValue("JRN_NO"));
		innerAcBalInfObj.setAC_NO(acNo);
		innerAcBalInfObj.setCAP_TYP(capTyp);
		innerAcBalInfObj.setLAST_CR_BAL(lastCrBal.toString());
		innerAcBalInfObj.setLAST_DR_BAL(lastDrBal.toString());
		innerAcBalInfObj.setCR_BAL(crBal.toString());
		innerAcBalInfObj.setDR_BAL(drBal.toString());

		ArrayList<String> condList = new ArrayList<String>();
		condList.add("AC_NO");
		condList.add("CAP_TYP");
		int retCd = HiBaseUtils.updateRecord(ctx, innerAcBalInfObj, condList);
		if (retCd == 0) { // 更新内部账户余额表失败
			innerAcInfo.setChildValue("MSG_CD", "ACM20061");
			HiATCUtils.addMsg(ctx, "ACM20061", new String[] {});
			return 2;
		}
		return 0;
	}


	/**
	 * Inserts one HiIndtInfo detail row for the posting, filling most fields from the input node
	 * with GWA fallbacks. Returns -1 after ACM20057 when the insert reports 0.
	 */
	public static int writeInnerAcDrCrDetail(HiInifInfo innerAcInfObj,
			HiInblInfo innerAcBalInfObj, HiETF innerAcInfo, HiETF GWA,
			HiMessageContext ctx, Logger log, String putOrCnelFlg, String acNo, String updBalFlg, String ordSeq)
			throws HiException {
		if (log.isInfo2Enabled()) {
			log.info("WRITE DETAIL!");
		}
		String crAmt = String.valueOf(innerAcInfo.getChildValue("AMT"));
		// 取当前流水序号，并为下一笔明细递增
		String jrnSeq = GWA.getChildValue("JRN_SEQ");
		GWA.setChildValue("JRN_SEQ", String.valueOf(NumberUtils.toInt(jrnSeq) + 1));
		// VCH_NO falls back to the journal number when the input has none.
		String vchNo = StringUtils.isBlank(innerAcInfo
				.getChildValue("VCH_NO")) ? GWA.getChildValue("JRN_NO")
				: innerAcInfo.getChildValue("VCH_NO");
		String capTyp = innerAcInfo.getChildValue("CAP_TYP");
		if (StringUtils.isBlank(capTyp)) {
			capTyp = "1";
		}

		HiIndtInfo indtObj = new HiIndtInfo();
		indtObj.setSYS_DT(GWA.getChildValue("TX_DT"));		
		indtObj.setSYS_TM(GWA.getChildValue("TX_TM"));		
		indtObj.setJRN_NO(GWA.getChildValue("JRN_NO"));		
		
		indtObj.setJRN_SEQ(jrnSeq);		
		indtObj.setAC_NO(acNo);
		indtObj.setCAP_TYP(capTyp);
		indtObj.setCCY("CNY");
		indtObj.setIN_AC_TYP(innerAcInfObj.getIN_AC_TYP());
		indtObj.setOLD_TX_DT(innerAcInfo.getChildValue("TX_DT"));
		indtObj.setOLD_TX_TM(innerAcInfo.getChildValue("TX_TM"));
		indtObj.setAC_DT(GWA.getChildValue("AC_DT"));
		indtObj.setTX_CD(innerAcInfo.getChildValue("TX_CD"));
		// TX_TYP and BUS_TYP fall back to the GWA when blank. execute already rejects blank
		// values, so the fallbacks matter only for other callers of this public method.
		if (StringUtils.isBlank(innerAcInfo.getChildValue("TX_TYP"))) {
			indtObj.setTX_TYP(GWA.getChildValue("TX_TYP"));
		} else {
			indtObj.setTX_TYP(innerAcInfo.getChildValue("TX_TYP"));
		}

		if (StringUtils.isBlank(innerAcInfo.getChildValue("BUS_TYP"))) {
			indtObj.setBUS_TYP( GWA.getChildValue("BUS_TYP"));
		} else {
			indtObj.setBUS_TYP(innerAcInfo.getChildValue("BUS_TYP"));
		}

		indtObj.setTX_OPP_CD(innerAcInfo.getChildValue("TX_OPP_CD"));
		indtObj.setTX_OPP_TYP(innerAcInfo.getChildValue("TX_OPP_TYP"));
		indtObj.setTX_OPP_NM (innerAcInfo.getChildValue("TX_OPP_NM"));
		indtObj.setOPP_AC(innerAcInfo.getChildValue("OPP_AC"));
		// CR_AMT is always the posted amount, whatever the balance direction.
		indtObj.setCR_AMT(crAmt);
		// When the balance was updated, the row records the new CUR_AC_BAL and the same ORD_SEQ as
		// the balance row (ordSeq + 1). When updBalFlg is 1, no balance is recorded and IN_CAP_STS
		// is 2 instead of 0.
		if (!StringUtils.equals(updBalFlg, "1")){
			indtObj.setBAL(innerAcBalInfObj.getCUR_AC_BAL());
			indtObj.setUPD_BAL_FLG("0");
			indtObj.setIN_CAP_STS("0");
			
			ordSeq = String.valueOf(NumberUtils.toLong(ordSeq)+1);
			indtObj.setORD_SEQ(ordSeq);
			
		} else {
			indtObj.setUPD_BAL_FLG("1");
			indtObj.setIN_CAP_STS("2");
		}
		indtObj.setTX_DESC(innerAcInfo.getChildValue("TX_DESC"));
		indtObj.setORD_TYP(innerAcInfo.getChildValue("ORD_TYP"));
		indtObj.setORD_NO(innerAcInfo.getChildValue("ORD_NO"));
		indtObj.setAC_PROV(innerAcInfObj.getAC_PROV());
		indtObj.setAC_CITY(innerAcInfObj.getAC_CITY());
		indtObj.setAC_ORG(innerAcInfObj.getAC_ORG());

		// TX_AMT falls back to AMT, and VCH_NO_TYP below defaults to 0.
		if (StringUtils.isBlank(innerAcInfo.getChildValue("TX_AMT"))) {
			indtObj.setTX_AMT (innerAcInfo.getChildValue("AMT"));
		} else {
			indtObj.setTX_AMT (innerAcInfo.getChildValue("TX_AMT"));		
		}

		indtObj.setFEE_AMT(innerAcInfo.getChildValue("FEE_AMT"));
		indtObj.setMERC_ID(innerAcInfo.getChildValue("MERC_ID"));

		if (StringUtils.isBlank(innerAcInfo.getChildValue("VCH_NO_TYP"))) {
			indtObj.setVCH_NO_TYP("0");
		} else {
			indtObj.setVCH_NO_TYP(innerAcInfo.getChildValue("VCH_NO_TYP"));
		}

		indtObj.setVCH_NO(vchNo);
			
		indtObj.setRVS_FLG (innerAcInfo.getChildValue("RVS_FLG"));
		indtObj.setRVS_NO (innerAcInfo.getChildValue("RVS_NO"));
		indtObj.setRMK (innerAcInfo.getChildValue("RMK"));
		
		// Both reversal-transaction fields start as N on every new detail row.
		indtObj.setRVS_TX_FLG ("N");
		indtObj.setRVS_TX_TYP ("N");

		indtObj.setIAC_BAL_DRT( innerAcInfObj.getIAC_BAL_DRT());
		// BUS_CNL falls back to the GWA value, while SYS_CNL always comes from the GWA.
		if (StringUtils.isBlank(innerAcInfo.getChildValue("BUS_CNL"))) {
			indtObj.setBUS_CNL (GWA.getChildValue("BUS_CNL"));
		} else {
			indtObj.setBUS_CNL(innerAcInfo.getChildValue("BUS_CNL"));	
		}
		indtObj.setSYS_CNL(GWA.getChildValue("SYS_CNL"));
		
		int retCd = HiBaseUtils.insertRecord(ctx, indtObj);
		
		if (retCd == 0) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20057");
			HiATCUtils.addMsg(ctx, "ACM20057", new String[] { });
			return -1;
		}
		return 0;
	}



}
