/*
 * Releases holds on an account's balance and logs each release. execute checks the input node,
 * reads the account row and locks the balance rows for the account. For each capital type it also
 * locks the matching hold record, works out the new hold balance, the new unavailable balance and
 * the new non-transaction available balance, and then calls three methods in a fixed order:
 * updAccountBalance, updMainAcBalHoldTable and writeMainAcDrCrDetail. Results go out as OUT_DAT_n
 * nodes. Every outcome, success or failure, is reported by setting MSG_CD and adding a message,
 * and execute returns 0 on every path.
 */
package com.brinofen.acm.atc;

import com.brinofen.acmentity.HiAcblInfo;
import com.brinofen.acmentity.HiAcinInfo;
import com.brinofen.acmentity.HiCddtInfo;
import com.brinofen.acmentity.HiHoldInfo;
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

public class UnHoldAccount {

    /**
     * Shared zero amount, used as the starting value for balances and as the floor in comparisons.
     */
    private final static HiAmt zero = new HiAmt(0);

    /**
     * Runs one release request. Each failed check or failed helper call sets its MSG_CD and
     * returns at once, so capital types earlier in the loop stay updated while later ones are not
     * reached.
     */
    public static int execute(HiATLParam argsMap, HiMessageContext ctx)
	    throws HiException {
	int funRet = 0;

	HiMessage msg = ctx.getCurrentMsg();
	Logger log = HiLog.getLogger(msg);
	HiETF GWA = HiATCUtils.getGWA(ctx);
	HiETF root = msg.getETFBody();
	log.info("UNHOLD ACCOUNT START!");
	// 读取输入数据
	HiETF unHoldInfo = HiBaseUtils.getInputData(argsMap, ctx);
	// Without input data the INP_DAT node is created under the body first, so that MSG_CD has a
	// node to live in.
	if (unHoldInfo == null) {
	    unHoldInfo = root.appendNode("INP_DAT");
	    unHoldInfo.setChildValue("MSG_CD", "ACM20075");
	    HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT IS NULL" });
	    return 0;
	}
	String mainAC = unHoldInfo.getChildValue("AC_NO");
	String mainCapTyp = unHoldInfo.getChildValue("CAP_TYP");
	String unHoldAmt = unHoldInfo.getChildValue("UN_HLD_AMT");
	String holdCd = unHoldInfo.getChildValue("HLD_CD");
	String holdNo = unHoldInfo.getChildValue("HLD_NO");
	String ordTyp = unHoldInfo.getChildValue("ORD_TYP");
	String inOrdNo = unHoldInfo.getChildValue("ORD_NO");
	String txTyp = unHoldInfo.getChildValue("TX_TYP");
	String busTyp = unHoldInfo.getChildValue("BUS_TYP");
	if (StringUtils.isBlank(busTyp)) {
	    unHoldInfo.setChildValue("MSG_CD", "ACM20075");
	    HiATCUtils.addMsg(ctx, "ACM20075",
		    new String[] { "INP_DAT.BUS_TYP IS NULL" });
	    return 0;
	}

	if (StringUtils.isBlank(txTyp)) {
	    unHoldInfo.setChildValue("MSG_CD", "ACM20075");
	    HiATCUtils.addMsg(ctx, "ACM20075",
		    new String[] { "INP_DAT.TX_TYP IS NULL" });
	    return 0;
	}
	// At least one way to find the hold must be given: HLD_CD, HLD_NO, or both ORD_TYP and ORD_NO.
	// An HLD_CD other than FP passes here but is rejected in the loop unless the order pair is
	// present.
	if (StringUtils.isBlank(holdCd)
		&& StringUtils.isBlank(holdNo)
		&& (StringUtils.isBlank(ordTyp) || StringUtils.isBlank(inOrdNo))) {
	    unHoldInfo.setChildValue("MSG_CD", "ACM20075");
	    HiATCUtils.addMsg(ctx, "ACM20075", new String[] {
		    "INP_DAT.HLD_CD OR HLD_NO OR ORD_TYP OR ORD_NO IS NULL" });
	    return 0;
	}
	// 用于判断输入的主账号是否为空
	if (StringUtils.isBlank(mainAC)) {
	    unHoldInfo.setChildValue("MSG_CD", "ACM20075");
	    HiATCUtils.addMsg(ctx, "ACM20075",
		    new String[] { "INP_DAT.AC_NO IS NULL" });
	    return 0;
	}
	// A partial amount is tied to one capital type, so CAP_TYP is required whenever UN_HLD_AMT is
	// set.
	if (!StringUtils.isBlank(unHoldAmt)) {
	    if (StringUtils.isBlank(mainCapTyp)) {
		unHoldInfo.setChildValue("MSG_CD", "ACM20075");
		HiATCUtils.addMsg(ctx, "ACM20075",
			new String[] { "INP_DAT.CAP_TYP IS NULL" });
		HiATCUtils.addMsg(ctx, "ACM20075",
			new String[] { "INP_DAT.UN_HLD_AMT IS NULL" });
		return 0;
	    }
	}
	/**
	 * 读取主账号信息表，判断账户状态是否正常
	 */
	String sqlMainAcInfo = "SELECT * FROM ACMTACIN WHERE AC_NO = ?";
	if (log.isInfoEnabled()) {
	    log.info("Execute SQL:[" + sqlMainAcInfo + "]" + "[" + mainAC + "]");
	}
	HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
	HiAcinInfo mainAcInfObj = new HiAcinInfo();
	List mainAcInfoList = dbUtil.execQueryBind(sqlMainAcInfo,
		new String[] { mainAC });
	// No account row means the account does not exist, reported as ACM20034.
	if (null == mainAcInfoList || mainAcInfoList.size() == 0) {
	    unHoldInfo.setChildValue("MSG_CD", "ACM20034");
	    HiATCUtils.addMsg(ctx, "ACM20034", new String[] {});
	    return 0;
	}
	HiATCUtils.MapToObj((HashMap) mainAcInfoList.get(0), mainAcInfObj);
	// Account status 1 blocks the release with ACM20004.
	if (StringUtils.equals(mainAcInfObj.getAC_STS(), "1")) {
	    unHoldInfo.setChildValue("MSG_CD", "ACM20004");
	    HiATCUtils.addMsg(ctx, "ACM20004", new String[] {});
	    return 0;
	}
	// 读取主账号余额信息表，当用户传入主币种为空作为条件判断
	String sqlMainAcBalInfo = null;
	int i = 0;
	List qryHoldInfoList = null;
	// Holds the bind values in the same order as the placeholders of whichever query is chosen
	// below, with AC_NO always first.
	ArrayList<String> balVar = new ArrayList<String>();
	balVar.add(mainAC);
	// 判断是否传入CAP_TYP
	if (StringUtils.isBlank(mainCapTyp) && !StringUtils.isBlank(holdNo)) {
	    // 按冻结编号解冻时只取有该冻结的资金类型（都没有时仍取全部，报冻结不存在）
	    sqlMainAcBalInfo = "SELECT * FROM ACMTACBL WHERE AC_NO = ? AND (CAP_TYP IN (SELECT CAP_TYP FROM ACMTHOLD WHERE AC_NO = ? AND HLD_NO = ?)"
		    + " OR NOT EXISTS (SELECT * FROM ACMTHOLD WHERE AC_NO = ? AND HLD_NO = ?)) FOR UPDATE";
	    // The values are added twice: AC_NO and HLD_NO for the IN subquery, then again for the NOT
	    // EXISTS subquery.
	    balVar.add(mainAC);
	    balVar.add(holdNo);
	    balVar.add(mainAC);
	    balVar.add(holdNo);
	} else if (StringUtils.isBlank(mainCapTyp)) {
	    // With neither CAP_TYP nor HLD_NO given, every capital type of the account is locked. Each
	    // type then needs its own matching hold, or the loop stops with ACM20043 at the first type
	    // without one.
	    sqlMainAcBalInfo = "SELECT * FROM ACMTACBL WHERE AC_NO = ? FOR UPDATE";
	} else {
	    sqlMainAcBalInfo = "SELECT * FROM ACMTACBL WHERE AC_NO = ? AND CAP_TYP = ? FOR UPDATE";
	    balVar.add(mainCapTyp);
	}
	if (log.isInfoEnabled()) {
	    log.info("Execute SQL:[" + sqlMainAcBalInfo + "]" + "[" + mainAC
		    + "]" + "[" + mainCapTyp + "]");
	}
	// Later holds the TOT_OD_AMT read from the balance row. writeMainAcDrCrDetail subtracts it
	// from that row's value to get the recorded overdraft amount, floored at zero.
	HiAmt totOdAmt = zero;
	List mainAcBalInfoList = dbUtil.execQueryBind(sqlMainAcBalInfo, balVar);
	if (null == mainAcBalInfoList || mainAcBalInfoList.size() == 0) {
	    unHoldInfo.setChildValue("MSG_CD", "ACM20001");
	    HiATCUtils.addMsg(ctx, "ACM20001", new String[] {});
	    return 0;
	}// END IF
	// 循环读取主币种
	for (i = 0; i < mainAcBalInfoList.size(); i++) {
	    HiAcblInfo mainAcBalInfObj = new HiAcblInfo(); // 主账号余额信息表对象
	    HiATCUtils.MapToObj((HashMap) mainAcBalInfoList.get(i), mainAcBalInfObj);
	    String capTyp = mainAcBalInfObj.getCAP_TYP();
	    if (!StringUtils.isBlank(mainAcBalInfObj.getTOT_OD_AMT())) {
		totOdAmt = new HiAmt(mainAcBalInfObj.getTOT_OD_AMT());
	    }
	    /********
	     * 读取冻结表，如果传入参数又包括了HLD_CD，又包括了HLD_NO以HLD_NO为准
	     ***********************************************************************/
	    String sqlQryHold = "";
	    // Kept at the value read before the update. Both updAccountBalance and
	    // writeMainAcDrCrDetail add one to this same value, so the balance row and the detail
	    // record share a sequence: 41 becomes 42 in both.
	    String ordSeq = mainAcBalInfObj.getORD_SEQ();
	    // HLD_NO takes precedence; HLD_CD and the order pair are used only when it is blank.
	    if (StringUtils.isBlank(unHoldInfo.getChildValue("HLD_NO"))) {
		// An FP hold must be unique per capital type: no row gives ACM20043, more than one gives
		// ACM20042.
		if (StringUtils.equals(unHoldInfo.getChildValue("HLD_CD"), "FP")) {
		    sqlQryHold = "SELECT * FROM ACMTHOLD WHERE AC_NO = ? AND CAP_TYP = ? AND HLD_CD = 'FP' FOR UPDATE";
		    if (log.isInfoEnabled()) {
			log.info("Execute SQL:[" + sqlQryHold + "]" + "["
				+ mainAC + "]" + "[" + capTyp + "]" + "[FP]");
		    }
		    qryHoldInfoList = dbUtil.execQueryBind(sqlQryHold,
			    new String[] { mainAC, mainAcBalInfObj.getCAP_TYP() });
		    if (null == qryHoldInfoList || qryHoldInfoList.size() == 0) {
			unHoldInfo.setChildValue("MSG_CD", "ACM20043");
			HiATCUtils.addMsg(ctx, "ACM20043", new String[] {});
			return 0;
		    }
		    if (qryHoldInfoList != null && qryHoldInfoList.size() > 1) {
			unHoldInfo.setChildValue("MSG_CD", "ACM20042");
			HiATCUtils.addMsg(ctx, "ACM20042", new String[] {});
			return 0;
		    }
		} else {
		    // Lookup by order type and number, which must likewise match exactly one hold.
		    if (!StringUtils.isBlank(ordTyp) && !StringUtils.isBlank(inOrdNo)) {
			sqlQryHold = "SELECT * FROM ACMTHOLD WHERE AC_NO = ? AND CAP_TYP = ? AND ORD_NO = ? AND ORD_TYP = ? FOR UPDATE";
			if (log.isInfoEnabled()) {
			    log.info("Execute SQL:[" + sqlQryHold + "]" + "["
				    + mainAC + "]" + "[" + capTyp + "]" + "["
				    + ordTyp + "]" + "[" + inOrdNo + "]");
			}
			qryHoldInfoList = dbUtil.execQueryBind(sqlQryHold,
				new String[] { mainAC, capTyp, inOrdNo, ordTyp });
			if (qryHoldInfoList == null
				|| qryHoldInfoList.size() == 0) {
			    unHoldInfo.setChildValue("MSG_CD", "ACM20043");
			    HiATCUtils.addMsg(ctx, "ACM20043", new String[] {});
			    return 0;
			}
			if (qryHoldInfoList != null
				&& qryHoldInfoList.size() > 1) {
			    unHoldInfo.setChildValue("MSG_CD", "ACM20042");
			    HiATCUtils.addMsg(ctx, "ACM20042", new String[] {});
			    return 0;
			}
		    } else {
			unHoldInfo.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",
				new String[] { "INP_DAT.ORD_TYP OR IN_ORD_NO IS NULL" });
			return 0;
		    }
		}
	    } else {
		// Only the empty case is rejected here; if more than one row comes back, the first row is
		// used below.
		sqlQryHold = "SELECT * FROM ACMTHOLD WHERE AC_NO = ? AND CAP_TYP = ? AND HLD_NO = ? FOR UPDATE";
		if (log.isInfoEnabled()) {
		    log.info("Execute SQL:[" + sqlQryHold + "]" + "[" + mainAC
			    + "]" + "[" + mainAcBalInfObj.getCAP_TYP() + "]"
			    + "[" + holdNo + "]");
		}
		qryHoldInfoList = dbUtil.execQueryBind(sqlQryHold, new String[] {
			mainAC, capTyp, holdNo });
		if (null == qryHoldInfoList || qryHoldInfoList.size() == 0) {
		    unHoldInfo.setChildValue("MSG_CD", "ACM20043");
		    HiATCUtils.addMsg(ctx, "ACM20043", new String[] {});
		    return 0;
		}
	    } // END IF
	    HiHoldInfo holdObj = new HiHoldInfo();
	    // The hold row that the rest of the pass updates and records.
	    HiATCUtils.MapToObj((HashMap) qryHoldInfoList.get(0), holdObj);
	    // In transaction mode B, a hold whose DUE_PROC_MOD is 1 cannot be released here
	    // (ACM20046).
	    if (StringUtils.equals(GWA.getChildValue("TX_MOD"), "B")) {
		if (StringUtils.equals(holdObj.getDUE_PROC_MOD(), "1")) {
		    unHoldInfo.setChildValue("MSG_CD", "ACM20046");
		    HiATCUtils.addMsg(ctx, "ACM20046", new String[] {});
		    return 0;
		}
	    }
	    HiAmt holdBal = new HiAmt(holdObj.getHLD_BAL());
	    /**
	     * 当传入解冻金额为空的时候，冻结金额设为全部冻结金额所以传入HOLD_AMT=冻结金额
	     * 当传入的解冻金额小于等于冻结金额的时候，冻结金额表中的HOLD_BAL=冻结金额表HOLD_BAL-解冻金额
	     */
	    if (StringUtils.isBlank(unHoldAmt)) {
		// A blank amount releases the whole hold, and unHoldAmt takes the hold balance so the
		// balance math and output below use it. With HLD_BAL 100.00: an input of 30.00 leaves
		// 70.00, and 120.00 fails with ACM20091.
		unHoldAmt = holdObj.getHLD_BAL();
		holdBal = zero;
	    } else if (!StringUtils.isBlank(unHoldAmt)
		    && (new HiAmt(unHoldAmt).compareTo(holdBal) <= 0)) {
		holdBal = holdBal.sub(new HiAmt(unHoldAmt));
	    } else if (new HiAmt(unHoldAmt).compareTo(holdBal) > 0) {
		unHoldInfo.setChildValue("MSG_CD", "ACM20091");
		HiATCUtils.addMsg(ctx, "ACM20091", new String[] {});
		return 0;
	    }
	    // 解冻后不可用余额=余额表UAVA_BAL-解冻金额
	    String uavaBal = new HiAmt(mainAcBalInfObj.getUAVA_BAL())
		    .sub(new HiAmt(unHoldAmt)).toString();
	    // 解冻后非交易可用余额=余额表NOT_TX_AVA_BAL+冻结表NOT_TX_AMT（不大于解冻金额）
	    HiAmt notTxAmt = new HiAmt(holdObj.getNOT_TX_AMT());
	    // Caps the non-transaction part that returns to availability at the released amount. With
	    // NOT_TX_AMT 50.00 and a release of 30.00, NOT_TX_AVA_BAL rises by 30.00.
	    if (notTxAmt.compareTo(new HiAmt(unHoldAmt)) > 0) {
		notTxAmt = new HiAmt(unHoldAmt);
	    }
	    HiAmt notTxAvaBal = new HiAmt(mainAcBalInfObj.getNOT_TX_AVA_BAL()).add(notTxAmt);
	    /************************************************************************************
	     * 修改主账号余额表，更新余额表不可用余额
	     *************************************************************************************/
	    funRet = updAccountBalance(unHoldInfo, mainAC, log, uavaBal, ctx, GWA,
		    mainAcBalInfObj, notTxAvaBal, ordSeq);
	    // Status 2 means the balance row was not updated; the message is already set.
	    switch (funRet) {
	    case 2:
		return 0;
	    }
	    /**
	     * 修改账户冻结表，如果解冻金额等于冻结金额，则修改冻结状态为关闭
	     */
	    funRet = updMainAcBalHoldTable(holdObj, mainAcBalInfObj, unHoldInfo, GWA, ctx,
		    log, mainAcInfObj, holdBal);
	    // Status 2 means the hold row was not updated; the message is already set.
	    switch (funRet) {
	    case 2:
		return 0;
	    }
	    /**
	     * 登记主账号借贷明细表
	     */
	    funRet = writeMainAcDrCrDetail(unHoldInfo, mainAcInfObj, mainAcBalInfObj,
		    ctx, log, GWA, totOdAmt, holdObj, ordSeq, unHoldAmt);
	    // -1 means the detail insert failed; the message is already set.
	    switch (funRet) {
	    case -1:
		return 0;
	    }
	    // CUR_AC_BAL is unchanged by a release. NOT_TX_AVA_BAL here is the new value, since
	    // updAccountBalance has already set it on the object.
	    root.setGrandChildNode("OUT_DAT_" + (i + 1) + "." + "CAP_TYP",
		    capTyp);
	    root.setGrandChildNode("OUT_DAT_" + (i + 1) + "." + "RELS_AMT",
		    unHoldAmt);
	    root.setGrandChildNode("OUT_DAT_" + (i + 1) + "." + "CUR_AC_BAL",
		    mainAcBalInfObj.getCUR_AC_BAL());
	    root.setGrandChildNode("OUT_DAT_" + (i + 1) + "."
		    + "NOT_TX_AVA_BAL", mainAcBalInfObj.getNOT_TX_AVA_BAL());
	    root.setGrandChildNode("OUT_DAT_" + (i + 1) + "." + "UAVA_BAL",
		    uavaBal);
	    // A single space counts as blank, so any later capital type releases its full hold
	    // balance. For example, 30.00 on the first type, then the whole HLD_BAL on the second.
	    unHoldAmt = " ";
	    // Success is set per capital type; a failure on a later type overwrites it.
	    unHoldInfo.setChildValue("MSG_CD", "ACM00000");
	    HiATCUtils.addMsg(ctx, "ACM00000", new String[] {});
	} // 主币种循环结束
	return 0;
    }

    // 修改主账号余额表
    public static int updAccountBalance(HiETF unHoldInfo, String mainAc, Logger log,
	    String uavaBal, HiMessageContext ctx, HiETF GWA, HiAcblInfo mainAcBalInfObj,
	    HiAmt notTxAvaBal, String ordSeq) throws HiException {
	// 账面余额
	HiAmt lastBalAmt = new HiAmt(mainAcBalInfObj.getLAST_AC_BAL()); // 账面余额
	// The previous-period balances and date start as stored and change only when the accounting
	// date has moved on.
	String lastAcDate = mainAcBalInfObj.getUPD_DT();
	HiAmt lastUavaBal = new HiAmt(mainAcBalInfObj.getLAST_UAVA_BAL());
	// AC_DT and UPD_DT are compared as strings, which orders them correctly only if both use the
	// same fixed-width digit format. When AC_DT sorts later, the current balances from before this
	// change become the previous-period values, and UPD_DT moves to AC_DT.
	String actPostDt = GWA.getChildValue("AC_DT");
	// 挂账日期大余更新日期那么完成后上期余额和日期为更新后余额和昨日日期
	if (actPostDt.compareTo(lastAcDate) > 0) {
	    lastBalAmt = new HiAmt(mainAcBalInfObj.getCUR_AC_BAL());
	    lastUavaBal = new HiAmt(mainAcBalInfObj.getUAVA_BAL());
	    lastAcDate = actPostDt;
	}
	/** 将账户序号+1 */
	ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1);
	// NumberUtils.toLong gives 0 for a blank or non-numeric value, so a blank sequence becomes 1.
	mainAcBalInfObj.setORD_SEQ(ordSeq);
	mainAcBalInfObj.setLAST_UAVA_BAL(lastUavaBal.toString());
	mainAcBalInfObj.setLAST_AC_BAL(lastBalAmt.toString());
	mainAcBalInfObj.setUAVA_BAL(uavaBal);
	// AC_NO and CAP_TYP are the update keys in condList and must be set on the object.
	mainAcBalInfObj.setAC_NO(unHoldInfo.getChildValue("AC_NO"));
	mainAcBalInfObj.setUPD_DT(lastAcDate);
	mainAcBalInfObj.setNOT_TX_AVA_BAL(notTxAvaBal.toString());
	ArrayList<String> condList = new ArrayList<String>();
	condList.add("AC_NO");
	condList.add("CAP_TYP");
	// 执行更新
	int retCd = HiBaseUtils.updateRecord(ctx, mainAcBalInfObj, condList);
	// A result of 0 means no row matched the keys: ACM20013, status 2.
	if (retCd == 0) {
	    unHoldInfo.setChildValue("MSG_CD", "ACM20013");
	    HiATCUtils.addMsg(ctx, "ACM20013", new String[] {});
	    return 2;
	}
	return 0;
    }

    // 修改账户冻结表
    public static int updMainAcBalHoldTable(HiHoldInfo holdObj, HiAcblInfo mainAcBalInfObj,
	    HiETF unHoldInfo, HiETF GWA, HiMessageContext ctx, Logger log,
	    HiAcinInfo mainAcInfObj, HiAmt holdBal) throws HiException {
	// The hold keeps its existing status unless the remaining balance reaches zero.
	String holdSts = holdObj.getHLD_STS();
	String payFlg = unHoldInfo.getChildValue("PAY_FLG");
	// PAY_FLG defaults to N when the caller leaves it blank.
	if (StringUtils.isBlank(payFlg)) {
	    payFlg = "N";
	}
	// 如果解冻金额等于冻结金额，则冻结状态改为解冻
	if (holdBal.compareTo(zero) == 0) {
	    // On a full release the status becomes 2 if WIN_STS is B, otherwise 1.
	    if (StringUtils.equals(GWA.getChildValue("WIN_STS"), "B")) {
		holdSts = "2";
	    } else {
		holdSts = "1";
	    }

	}

	// Reads the caller's amount again rather than the amount execute worked out. A blank input
	// therefore sets NOT_TX_AMT to zero, matching a full release. With NOT_TX_AMT 50.00, an input
	// of 30.00 leaves 20.00 and an input of 80.00 leaves 0.
	String unHoldAmt = unHoldInfo.getChildValue("UN_HLD_AMT");
	/*
	 * 1 修改账户冻结表，将解冻金额从账户冻结表NOT_TX_AMT扣减, NOT_TX_AMT等于非交易冻结内记账
	 * 然后在走记账流程的控制将余额表UAVA_BAL+非交易内记账挖掉的负数
	 */
	HiAmt notTxAmt = new HiAmt(holdObj.getNOT_TX_AMT());
	if (!StringUtils.isBlank(unHoldAmt)) {
	    if (new HiAmt(unHoldAmt).compareTo(notTxAmt) <= 0) {
		notTxAmt = notTxAmt.sub(new HiAmt(unHoldAmt));
	    } else {
		notTxAmt = zero;
	    }
	}
	else {
	    notTxAmt = zero;
	}
	holdObj.setHLD_BAL(holdBal.toString());
	holdObj.setHLD_STS(holdSts);
	holdObj.setHLD_NO(holdObj.getHLD_NO());
	holdObj.setAC_NO(unHoldInfo.getChildValue("AC_NO"));
	holdObj.setCAP_TYP(mainAcBalInfObj.getCAP_TYP());
	holdObj.setPAY_FLG(payFlg);
	holdObj.setNOT_TX_AMT(notTxAmt.toString());
	// 不更新UPD_DT
	ArrayList<String> condList = new ArrayList<String>();
	// The hold row is matched on account, capital type and hold number.
	condList.add("AC_NO");
	condList.add("CAP_TYP");
	condList.add("HLD_NO");
	int retCd = HiBaseUtils.updateRecord(ctx, holdObj, condList);
	// Zero updated rows is reported as ACM20043 with status 2.
	if (retCd == 0) {
	    unHoldInfo.setChildValue("MSG_CD", "ACM20043");
	    HiATCUtils.addMsg(ctx, "ACM20043", new String[] {});
	    return 2;
	}
	return 0;
    }

    // 登记主账号借贷明细表
    public static int writeMainAcDrCrDetail(HiETF unHoldInfo, HiAcinInfo mainAcInfObj,
	    HiAcblInfo mainAcBalInfObj, HiMessageContext ctx, Logger log, HiETF GWA,
	    HiAmt totOdAmt, HiHoldInfo holdObj, String ordSeq, String relsAmt) throws HiException {
	if (log.isInfoEnabled()) {
	    log.info("Class of UnHoldAccount writ debit or credit detail!");
	}
	// Takes the pre-update sequence from execute, so this matches the ORD_SEQ that
	// updAccountBalance stored.
	ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1);
	// 记录实体类
	HiCddtInfo cddtObj = null;
	// 流水号处理
	String jrnSeq = GWA.getChildValue("JRN_SEQ");
	// The record gets the current JRN_SEQ and GWA moves on by one, so successive records in a
	// request are numbered 3, 4 and so on. A blank value leaves GWA at 1.
	GWA.setChildValue("JRN_SEQ", String.valueOf(NumberUtils.toInt(jrnSeq) + 1));
	// 当外围没有传入凭证号时， 从GWA中获取
	String vchNo = StringUtils.isBlank(unHoldInfo.getChildValue("VCH_NO")) ? GWA
		.getChildValue("JRN_NO") : unHoldInfo.getChildValue("VCH_NO");
	// 解冻发生额由于在借贷明细表里是算钱走，所以扣负的发生额
	HiAmt unHldAmt = zero.sub(new HiAmt(relsAmt));
	// 控用总透支额度
	HiAmt odAmt = zero.max(new HiAmt(mainAcBalInfObj.getTOT_OD_AMT())
		.sub(totOdAmt));
	// 上期余额
	String lastAcBal = mainAcBalInfObj.getLAST_AC_BAL();
	String lastUavaBal = mainAcBalInfObj.getLAST_UAVA_BAL();
	HiAmt objLastAcBal = zero;
	HiAmt objLastUavaBal = zero;
	HiAmt objLastAvaBal = zero;
	if (!StringUtils.isBlank(lastAcBal)) {
	    objLastAcBal = new HiAmt(mainAcBalInfObj.getLAST_AC_BAL());
	}
	if (!StringUtils.isBlank(lastUavaBal)) {
	    objLastUavaBal = new HiAmt(mainAcBalInfObj.getLAST_UAVA_BAL());
	}
	// Uses the previous-period values set by updAccountBalance: a last book balance of 500.00 and
	// a last unavailable balance of 120.00 give 380.00.
	objLastAvaBal = objLastAcBal.sub(objLastUavaBal);
	String unHoldAmt = unHoldInfo.getChildValue("UN_HLD_AMT");
	/*
	 * 解冻金额不大于冻结表NOT_TX_AMT时，登记的非交易冻结金额取解冻金额
	 */
	HiAmt notTxAmt = new HiAmt(holdObj.getNOT_TX_AMT());
	// holdObj here already holds the NOT_TX_AMT written by updMainAcBalHoldTable, because execute
	// calls that method first.
	if (!StringUtils.isBlank(unHoldAmt)) {
	    if (new HiAmt(unHoldAmt).compareTo(notTxAmt) <= 0) {
		notTxAmt = new HiAmt(unHoldAmt);
	    }
	}

	cddtObj = new HiCddtInfo();
	/** 账务顺序号 */
	cddtObj.setORD_SEQ(ordSeq);
	cddtObj.setSYS_DT(GWA.getChildValue("TX_DT")); //取的是当前交易发生日期
	cddtObj.setSYS_TM(GWA.getChildValue("TX_TM")); //取的是当前交易时间
	// 流水号取自GWA
	cddtObj.setJRN_NO(GWA.getChildValue("JRN_NO"));
	cddtObj.setJRN_SEQ(jrnSeq);
	cddtObj.setAC_NO(unHoldInfo.getChildValue("AC_NO")); //主账号
	cddtObj.setCAP_TYP(mainAcBalInfObj.getCAP_TYP());
	// The currency is fixed at CNY; the capital type is the only balance key taken from the row.
	cddtObj.setCCY("CNY"); //币种
	cddtObj.setAC_TYP(mainAcInfObj.getAC_TYP());
	cddtObj.setMAIN_CD_STS("0");
	cddtObj.setOLD_TX_DT(unHoldInfo.getChildValue("TX_DT")); //取的是原交易发生日期
	cddtObj.setOLD_TX_TM(unHoldInfo.getChildValue("TX_TM")); //取的是原交易时间
	cddtObj.setAC_DT(GWA.getChildValue("AC_DT"));
	cddtObj.setTX_CD(GWA.getChildValue("TX_CD"));
	// 调用方未传入交易方式或业务产品代码时取GWA中的值
	if (StringUtils.isBlank(unHoldInfo.getChildValue("TX_TYP"))) {
	    cddtObj.setTX_TYP(GWA.getChildValue("TX_TYP"));
	} else {
	    cddtObj.setTX_TYP(unHoldInfo.getChildValue("TX_TYP"));
	}
	if (StringUtils.isBlank(unHoldInfo.getChildValue("BUS_TYP"))) {
	    cddtObj.setBUS_TYP(GWA.getChildValue("BUS_TYP"));
	} else {
	    cddtObj.setBUS_TYP(unHoldInfo.getChildValue("BUS_TYP"));
	}
	cddtObj.setTX_OPP_CD(unHoldInfo.getChildValue("TX_OPP_CD"));
	cddtObj.setTX_OPP_TYP(unHoldInfo.getChildValue("TX_OPP_TYP"));
	cddtObj.setTX_OPP_NM(unHoldInfo.getChildValue("TX_OPP_NM"));
	cddtObj.setOPP_AC(unHoldInfo.getChildValue("OPP_AC"));
	cddtObj.setOD_AMT(odAmt.toString());
	// A release does not move the book balance, so the current balance is recorded as read.
	cddtObj.setBAL(mainAcBalInfObj.getCUR_AC_BAL()); // 当前余额
	cddtObj.setUPD_BAL_FLG("0");
	cddtObj.setTX_DESC(unHoldInfo.getChildValue("DESC"));
	cddtObj.setORD_TYP(unHoldInfo.getChildValue("ORD_TYP"));
	cddtObj.setORD_NO(unHoldInfo.getChildValue("ORD_NO"));
	cddtObj.setUSR_NO(mainAcInfObj.getUSR_NO());// 客户号
	cddtObj.setUSR_PROV(mainAcBalInfObj.getUSR_PROV());
	cddtObj.setUSR_CITY(mainAcBalInfObj.getUSR_CITY());
	cddtObj.setUSR_CITY_NM(mainAcInfObj.getUSR_CITY_NM());
	cddtObj.setAC_PROV(mainAcBalInfObj.getAC_PROV());
	cddtObj.setAC_CITY(mainAcBalInfObj.getAC_CITY()); //账户城市
	cddtObj.setAC_ORG(mainAcBalInfObj.getAC_ORG()); //账户管理机构
	// The release is stored as a negative amount: 30.00 released is recorded as -30.00.
	cddtObj.setHOLD_AMT(unHldAmt.toString());
	cddtObj.setHLD_NO(holdObj.getHLD_NO());
	// TX_AMT falls back to the same negative release amount when the caller gives none.
	if (StringUtils.isBlank(unHoldInfo.getChildValue("TX_AMT"))) {
	    cddtObj.setTX_AMT(unHldAmt.toString());
	} else {
	    cddtObj.setTX_AMT(unHoldInfo.getChildValue("TX_AMT"));
	}
	cddtObj.setFEE_AMT(unHoldInfo.getChildValue("FEE_AMT"));
	cddtObj.setMERC_ID(unHoldInfo.getChildValue("MERC_ID"));
	// VCH_NO_TYP defaults to 0.
	if (StringUtils.isBlank(unHoldInfo.getChildValue("VCH_NO_TYP"))) {
	    cddtObj.setVCH_NO_TYP("0");
	} else {
	    cddtObj.setVCH_NO_TYP(unHoldInfo.getChildValue("VCH_NO_TYP"));
	}
	cddtObj.setVCH_NO(vchNo);
	// 备注取输入的DESC
	cddtObj.setRMK(unHoldInfo.getChildValue("DESC"));

	cddtObj.setRVS_TX_FLG("N");
	cddtObj.setRVS_TX_TYP("N");
	// 流水登记取不到外部传入渠道信息时 自动写入外围渠道
	if (StringUtils.isBlank(unHoldInfo.getChildValue("BUS_CNL"))) {
	    cddtObj.setBUS_CNL(GWA.getChildValue("BUS_CNL"));
	} else {
	    cddtObj.setBUS_CNL(unHoldInfo.getChildValue("BUS_CNL"));
	}
	// 系统渠道取自GWA
	cddtObj.setSYS_CNL(GWA.getChildValue("SYS_CNL"));
	// 记录上期可用余额
	cddtObj.setLAST_AVA_BAL(objLastAvaBal.toString());
	// 存入当前余额表不可用余额
	cddtObj.setUAVA_BAL(mainAcBalInfObj.getUAVA_BAL());
	// 解冻标志
	cddtObj.setHLD_DC_FLG("U");
	cddtObj.setNOT_TX_AMT(notTxAmt.toString());
	// 记录交易流水
	int retCd = HiBaseUtils.insertRecord(ctx, cddtObj);
	// The insert must add exactly one row; anything else gives ACM20057 and -1.
	if (retCd != 1) {
	    unHoldInfo.setChildValue("MSG_CD", "ACM20057");
	    HiATCUtils.addMsg(ctx, "ACM20057", new String[] {});
	    return -1;
	}
	return 0;
    }

}
