/*
 * Posts a withdrawal against one internal account. execute checks the input node, works out the
 * account number and loads the account row. Unless balance updating is off, it also locks the
 * balance row and checks that row's tag. Depending on the account's reversal class, it then either
 * registers a new reversal record or draws down an existing one. After that it moves the balance
 * in the account's balance direction and writes one detail row. Every error sets MSG_CD on the
 * input node and adds the same message to the context. execute returns 0 in all cases, while the
 * helpers return 0 on success and -1 or 2 on failure. The helpers share the loaded account and
 * balance objects, and the balance object is edited in place, so the detail row sees the new
 * balance.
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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class BSPInnerAccountWithdraw {

	static HiStringManager sm = HiStringManager.getManager();

	/**
	 * Shared zero amount used for sign and equality checks, and also assigned as the reset credit
	 * total when a new accounting date starts.
	 */
	private static final HiAmt zero = new HiAmt(0);

	/**
	 * Result is always 0, so callers must read MSG_CD ("ACM00000" on success) on the input node or
	 * the context messages to learn the outcome. The early returns below run before any table is
	 * written.
	 */
	public static int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {

		HiMessage msg = ctx.getCurrentMsg();

		Logger log = HiLog.getLogger(msg);

		HiETF GWA = HiATCUtils.getGWA(ctx);
		HiETF etf = msg.getETFBody();

		if (log.isInfo2Enabled()) {
			log.info("BSP INNER ACCOUNT WITHDR!");
		}

		int funRet; // 方法调用返回

		HiETF innerAcInfo = HiBaseUtils.getInputData(argsMap, ctx); // 内部账号信息

		if (null == innerAcInfo) {
			// With no input node there is nowhere to put MSG_CD, so an INP_DAT node is added to
			// the body first.
			innerAcInfo = etf.appendNode("INP_DAT");
			innerAcInfo.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "INP_DAT" });
			return 0;
		}

		String innerAcCd = innerAcInfo.getChildValue("AC_CD"); // 内部账户长称
		String innerAcTyp = innerAcInfo.getChildValue("AC_TYP"); // 内部账户简称
		String innerCapTyp = innerAcInfo.getChildValue("CAP_TYP"); // 内部账资金类型
		String amt = innerAcInfo.getChildValue("AMT");

		String innerAC = innerAcInfo.getChildValue("AC_NO"); // 内部账号

		String txTyp = innerAcInfo.getChildValue("TX_TYP");
		String busTyp = innerAcInfo.getChildValue("BUS_TYP");
		String b2cFlg = innerAcInfo.getChildValue("B2C_FLG");
		String rvsNoTyp = innerAcInfo.getChildValue("RVS_NO_TYP");
		String rvsNo = innerAcInfo.getChildValue("RVS_NO");
		String txCd = innerAcInfo.getChildValue("TX_CD");

		// 判断账户是否更新余额
		String updFlg = innerAcInfo.getChildValue("UPD_FLG");
		// A blank flag counts as "N", which leaves the account's own balance-update setting in
		// force. Any value other than "Y" or "N" is rejected.
		if (StringUtils.isBlank(updFlg)) {
			updFlg = "N";
		}

		if (!(StringUtils.equals(updFlg, "Y") || StringUtils.equals(updFlg, "N"))) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "INP_DAT.UPD_BAL_FLG IS ERROR" });
			return 0;
		}

		//如果是B2C交易，则对应的冲正编号分类及冲正编号不能为空。
		if (StringUtils.equals(b2cFlg, "Y")
				&& (StringUtils.isBlank(rvsNoTyp) || StringUtils
						.isBlank(rvsNo))) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "RVS_NO_TYP OR RVS_NO IS NULL" });
			return 0;
		}

		//业务类型不能为空。
		if (StringUtils.isBlank(busTyp)) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "INP_DAT.BUS_TYP IS NULL" });
			return 0;
		}

		//交易码不能为空。
		if (StringUtils.isBlank(txCd)) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "INP_DAT.TX_CD IS NULL" });
			return 0;
		}

		//交易性质不能为空。
		if (StringUtils.isBlank(txTyp)) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075",
					new String[] { "INP_DAT.TX_TYP IS NULL" });
			return 0;
		}

		// 交易金额为空或为０时报错
		if (StringUtils.isBlank(amt) || new HiAmt(amt).compareTo(zero) == 0) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20097");
			HiATCUtils.addMsg(ctx, "ACM20097",
					new String[] { "INP_DAT.AMT IS NULL" });
			return 0;
		}

		// 未输入内部账号时，由ac_typ和ac_cd拼成内部账号
		if (StringUtils.isBlank(innerAC)) {
			if (StringUtils.isBlank(innerAcCd)
					|| StringUtils.isBlank(innerAcTyp)) {
				innerAcInfo.setChildValue("MSG_CD", "ACM20075");
				HiATCUtils.addMsg(ctx, "ACM20075",
						new String[] { "INP_DAT.AC_CD OR INP_DAT.AC_TYP IS NULL" });
				return 0;
			}
			// Both parts are trimmed before joining. For example, AC_TYP " AB" and AC_CD "123 "
			// give account number "AB123".
			innerAC = innerAcTyp.trim() + innerAcCd.trim();
		}

		// 资金类型默认为“1”――普通资金
		if (StringUtils.isBlank(innerCapTyp)) {
			innerCapTyp = "1";
		}

		// Only capital type "1" is accepted. The defaulted value is not written back to the input
		// node, so each helper defaults a blank CAP_TYP to "1" again.
		if (!StringUtils.equals(innerCapTyp, "1")) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20098");
			HiATCUtils.addMsg(ctx, "ACM20098",
					new String[] { "CAP_TYP IS ERROR" });
			return 0;
		}

		String sqlInnerAcInfo = "SELECT * FROM ACMTINIF WHERE AC_NO = ?";
		if (log.isInfoEnabled()) {
			log.info("Execute SQL:[" + sqlInnerAcInfo + "][" + innerAC + "]");
		}
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		HiInifInfo innerAcInfObj = new HiInifInfo();
		// Only the first row returned is mapped. An empty or null result ends the call with
		// ACM20034.
		List innerAcInfoList = dbUtil.execQueryBind(sqlInnerAcInfo, new String[]{innerAC});

		if (null == innerAcInfoList || innerAcInfoList.size() == 0) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20034");
			HiATCUtils.addMsg(ctx, "ACM20034", new String[0]);
			return 0;
		} else {
			HiATCUtils.MapToObj((HashMap)innerAcInfoList.get(0), innerAcInfObj);
		}

		// The account must have status "0" to be posted against.
		if (!StringUtils.equals(innerAcInfObj.getIN_AC_STS(), "0")) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20004");
			HiATCUtils.addMsg(ctx, "ACM20004", new String[0]);
			return 0;
		}

		// The account's own flag decides balance updating, and "1" means no update. An input
		// UPD_FLG of "Y" overrides it to "0" below, which forces the update. A null flag from the
		// row also counts as updating.
		String updBalFlg = innerAcInfObj.getUPD_BAL_FLG();
		String sqlInnerAcBalInfo = null;
		HiInblInfo innerAcBalInfObj = null;
		List innerAcBalInfoList = null;
		/*输入的更新余额标志为Y时，强制更新余额。*/
		if (StringUtils.equals(updFlg, "Y"))
			updBalFlg = "0";

		// ordSeq stays "0" when the balance is not updated, and no ORD_SEQ is then set on the
		// detail row.
		String ordSeq = "0";
		// FOR UPDATE locks the balance row for the rest of the transaction. This is what lets the
		// update helpers read, change and write it back without another posting changing it in
		// between.
		if (!StringUtils.equals(updBalFlg, "1")) {
			// 获取账户余额表余额信息
			sqlInnerAcBalInfo = "SELECT * FROM ACMTINBL WHERE AC_NO = ? AND CAP_TYP = ? FOR UPDATE";
			if (log.isInfoEnabled()) {
				log.info("Execute SQL:[" + sqlInnerAcBalInfo + "][" + innerAC + "][" + innerCapTyp + "]");
			}			
			innerAcBalInfObj = new HiInblInfo();
			innerAcBalInfoList = dbUtil.execQueryBind(sqlInnerAcBalInfo, new String[]{innerAC,innerCapTyp});
			/* 如果账户余额表无记录，则生成账户余额表记录。*/
			if (null != innerAcBalInfoList && innerAcBalInfoList.size() != 0) {
				HiATCUtils.MapToObj((HashMap)innerAcBalInfoList.get(0), innerAcBalInfObj);
				String curAcBal = innerAcBalInfObj.getCUR_AC_BAL(); // 余额

				// **********************************************判断循环轨迹位************************************************//

				/* 检查余额轨迹位是否相等－－相等继续，不等返回错误*/
				HiAmt bal = new HiAmt(curAcBal);
				// The stored BAL_TAG must match the tag computed from the current balance. A
				// mismatch stops the posting before anything is written.
				boolean tagCheckRet = CheckBalanceTag.execute(innerAC,
						innerCapTyp, bal, innerAcBalInfObj.getBAL_TAG());
				if (!tagCheckRet) {
					innerAcInfo.setChildValue("MSG_CD", "ACM20014");
					HiATCUtils.addMsg(ctx, "ACM20014", new String[0]);
					return 0;
				}
			} else {
				// 生成账户余额分户
				boolean crtInAcBalRet = CreateInnerAccountBalance.execute(ctx,
						innerAcTyp, innerAC, innerCapTyp);
				// When no balance row exists, one is created and then read back. No tag check is
				// done on the new row.
				if (!crtInAcBalRet) {
					innerAcInfo.setChildValue("MSG_CD", "ACM20065");
					HiATCUtils.addMsg(ctx, "ACM20065", new String[0]);
					return 0;
				}
				// The same locking query is reused, so the freshly created row is also locked
				// before it is changed.
				innerAcBalInfoList = dbUtil.execQueryBind(sqlInnerAcBalInfo, new String[]{innerAC,innerCapTyp});
				HiATCUtils.MapToObj((HashMap)innerAcBalInfoList.get(0), innerAcBalInfObj);	
			}
			ordSeq = innerAcBalInfObj.getORD_SEQ(); 
		}
		String putOrCancelFlg = "0";
		// Reversal class "N" skips reversal handling. "C" registers a new reversal record, and any
		// other value draws down an existing one. Both paths need RVS_NO_TYP and RVS_NO on the
		// input.
		if (!StringUtils.equals(innerAcInfObj.getRVS_CLS(), "N")) {
			if (StringUtils.isBlank(innerAcInfo.getChildValue("RVS_NO_TYP"))) {
				innerAcInfo.setChildValue("MSG_CD", "ACM20054");
				HiATCUtils.addMsg(ctx, "ACM20054", new String[0]);
				return 0;
			}
			if (StringUtils.isBlank(innerAcInfo.getChildValue("RVS_NO"))) {
				innerAcInfo.setChildValue("MSG_CD", "ACM20055");
				HiATCUtils.addMsg(ctx, "ACM20055", new String[0]);
				return 0;
			}
			if (StringUtils.equals(innerAcInfObj.getRVS_CLS(), "C")) {
				putOrCancelFlg = "0";
				// 登记冲正信息
				funRet = putAccountTransact(innerAcInfo, GWA, ctx, log,
						innerAC, innerAcInfObj.getIAC_BAL_DRT());
				switch (funRet) {
				case 0:
					break;
				default:
					return 0;
				}
			} else {
				// This flag is passed on to the detail writer.
				putOrCancelFlg = "1";
				/* 进行冲正处理*/
				funRet = cancelAccountTransact(innerAcInfObj, innerAcInfo, GWA,
						ctx, log, innerAC);
				switch (funRet) {
				case 0:
					break;
				default:
					return 0;
				}
			}
		}

		// Direction "C" lowers the balance and direction "D" raises it. A direction that is
		// neither leaves the balance row unchanged, but the detail row is still written.
		if (!StringUtils.equals(updBalFlg, "1")) {// 1-不更新
			if (StringUtils.equals(innerAcInfObj.getIAC_BAL_DRT(), "C")) { // 余额方向C－贷;D－借
				// 贷方余额账户更新余额
				funRet = innerAcBalCrUpdate(etf, innerAcInfObj, innerAcBalInfObj, innerAcInfo, GWA, ctx, log, innerAC, ordSeq);
				switch (funRet) {
				case 0:
					break;
				default:
					return 0;
				}
			}
	
			if (StringUtils.equals(innerAcInfObj.getIAC_BAL_DRT(), "D")) { // 余额方向C－贷;D－借
				// 借方余额账户更新余额，不允许透支时余额不能为负
				funRet = innerAcBalDrUpdate(etf, innerAcBalInfObj, innerAcInfo, GWA, ctx, log, innerAcInfObj, innerAC, ordSeq);
				switch (funRet) {
				case 0:
					break;
				default:
					return 0;
				}
			}
		}

		// 登记内部账明细
		funRet = writeInnerAcDrCrDetail(innerAcInfObj, innerAcBalInfObj,
				innerAcInfo, GWA, ctx, log, putOrCancelFlg, innerAC, updBalFlg, ordSeq);

		// The balance figures are copied to the output only when the balance was updated.
		// Otherwise innerAcBalInfObj is null and must not be read.
		switch (funRet) {
		case 0:
			if	(!StringUtils.equals(updBalFlg, "1")) {
				HiETF outInnerAcInf = HiBaseUtils.getOutputData(ctx);
				
				outInnerAcInf.setChildValue("CAP_TYP",
						String.valueOf(innerAcBalInfObj.getCAP_TYP()));
				outInnerAcInf.setChildValue("CUR_AC_BAL",
						String.valueOf(innerAcBalInfObj.getCUR_AC_BAL()));
				outInnerAcInf.setChildValue("UAVA_BAL",
						String.valueOf(innerAcBalInfObj.getUAVA_BAL()));
			}

			innerAcInfo.setChildValue("MSG_CD", "ACM00000");
			HiATCUtils.addMsg(ctx, "ACM00000", new String[0]);
			return 0;
		default:
			return 0;
		}
	}

	/**
	 * Inserts a reversal control record for this posting. Its reversible amount and remaining
	 * balance both start at AMT, with status "0" and sequence "0". cancelAccountTransact later
	 * draws that balance down. Returns 0 on success, or -1 with ACM20057 when the insert reports 0
	 * rows.
	 */
	public static int putAccountTransact(HiETF innerAcInfo, HiETF GWA,
			HiMessageContext ctx, Logger log, String innerAC,
			String iacBalDrt) throws HiException {

		if (log.isInfo2Enabled()) {
			log.info("PUB ACCOUNT!");
		}

		// **********************************************设置冲正信息************************************************//
		String capTyp = innerAcInfo.getChildValue("CAP_TYP");
		if (StringUtils.isBlank(capTyp))
			capTyp = "1";

		HiIncnInfo incnObj = new HiIncnInfo();
		incnObj.setAC_NO(innerAC);
		incnObj.setCAP_TYP(capTyp);
		incnObj.setCCY("CNY");
		incnObj.setRVS_NO_TYP(innerAcInfo.getChildValue("RVS_NO_TYP"));
		incnObj.setRVS_NO(innerAcInfo.getChildValue("RVS_NO"));
		incnObj.setRVS_STS("0");
		incnObj.setAC_DT(GWA.getChildValue("AC_DT"));
		incnObj.setRVS_DT(GWA.getChildValue("AC_DT"));
		// A far-future expiry date keeps the record open with no end.
		incnObj.setEXP_DT("99991231");
		incnObj.setRVS_MAX_SEQ("0");
		incnObj.setRVS_AMT(innerAcInfo.getChildValue("AMT"));
		incnObj.setRVS_BAL(innerAcInfo.getChildValue("AMT"));
		incnObj.setBAL_DC_FLG(iacBalDrt);
		incnObj.setRMK(innerAcInfo.getChildValue("RMK"));
		incnObj.setTX_CD(innerAcInfo.getChildValue("TX_CD"));
		// RVS_JRN takes the input voucher number, while LAST_RVS_JRN records the current journal
		// number.
		incnObj.setRVS_JRN(innerAcInfo.getChildValue("VCH_NO"));
		incnObj.setLAST_RVS_JRN(GWA.getChildValue("JRN_NO"));

		int retCd = HiBaseUtils.insertRecord(ctx, incnObj);
		if (retCd == 0) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20057");
			HiATCUtils.addMsg(ctx, "ACM20057", new String[0]);
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Draws down the reversal record matching account, capital type, RVS_NO_TYP and RVS_NO by AMT,
	 * then writes the new remaining balance, status and sequence back. Returns 0 on success. It
	 * returns 2 when the record is missing or the update changes nothing, and -1 when an amount or
	 * status rule fails.
	 */
	public static int cancelAccountTransact(HiInifInfo innerAcInfObj,
			HiETF innerAcInfo, HiETF GWA,HiMessageContext ctx, Logger log,
			String innerAC) throws HiException {

		if (log.isInfo2Enabled()) {
			log.info("CANCEL ACCOUNT!");
		}

		String hldFlg = innerAcInfo.getChildValue("B2C_FLG");
		String capTyp = innerAcInfo.getChildValue("CAP_TYP");
		if (StringUtils.isBlank(capTyp))
			capTyp = "1";

		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();

		// FOR UPDATE locks the reversal record, so two drawdowns against the same record run one
		// after the other.
		String sqlQryIncn = "SELECT * FROM ACMTINCN WHERE AC_NO = ? AND CAP_TYP = ? AND RVS_NO_TYP = ? AND RVS_NO = ? FOR UPDATE";
		if (log.isInfoEnabled()) {
			log.info("Execute SQL:[" + sqlQryIncn + "][" + innerAC + "]["
					+ capTyp + "][" + innerAcInfo.getChildValue("RVS_NO_TYP")
					+ "][" + innerAcInfo.getChildValue("RVS_NO") + "]");
		}
		List qryIncnInfoList =  dbUtil.execQueryBind(sqlQryIncn, new String[]{innerAC,capTyp,innerAcInfo.getChildValue("RVS_NO_TYP"),
				innerAcInfo.getChildValue("RVS_NO")});
		HiIncnInfo incnInfObj = new HiIncnInfo();
		// The row is mapped only when exactly one matches. Otherwise incnInfObj keeps its empty
		// fields.
		if (null != qryIncnInfoList && qryIncnInfoList.size() == 1) {
			HiATCUtils.MapToObj((HashMap)qryIncnInfoList.get(0),incnInfObj);		
		} 

		// Grouping is size()==0 OR (status not "0" AND not B2C). A missing record is therefore
		// always rejected, and a B2C posting may proceed whatever the status is.
		if (qryIncnInfoList.size() == 0 || !StringUtils.equals(incnInfObj.getRVS_STS(), "0") && !StringUtils.equals(hldFlg, "Y")) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20028");
			HiATCUtils.addMsg(ctx, "ACM20028", new String[0]);
			
			return 2;
		} else {
			/*先对金额进行校验，欲撤销的金额不能大于可冲正的金额。*/
			HiAmt txAmt = new HiAmt(innerAcInfo.getChildValue("AMT"));
			// Remaining balance after this drawdown, and the sequence plus one. For example,
			// RVS_BAL 100 with AMT 30 gives 70.
			HiAmt rvsBal = new HiAmt(incnInfObj.getRVS_BAL()).sub(txAmt);
			HiAmt rvsMaxSeq = new HiAmt(incnInfObj.getRVS_MAX_SEQ()).add(new HiAmt(1));
			HiAmt rvsAmt =  new HiAmt(incnInfObj.getRVS_AMT());
			String rvsSts = incnInfObj.getRVS_STS();
			
			// For B2C the amount must equal the full reversible amount, and the record must
			// already have status "3".
			if (StringUtils.equals(hldFlg, "Y")) {
				if (rvsAmt.compareTo(txAmt) != 0) {
					innerAcInfo.setChildValue("MSG_CD", "ACM20108");
					HiATCUtils.addMsg(ctx, "ACM20108", new String[0]);

					return -1;
				} else {
					if (!StringUtils.equals(rvsSts, "3")) {
						innerAcInfo.setChildValue("MSG_CD", "ACM20109");
						HiATCUtils.addMsg(ctx, "ACM20109", new String[0]);

						return -1;
					}
					
				}
			}
			
			// A negative remainder means the amount exceeds what is left. For example, RVS_BAL 20
			// with AMT 30 gives -10, which is rejected with ACM20027.
			if (rvsBal.compareTo(zero) < 0) {
				innerAcInfo.setChildValue("MSG_CD", "ACM20027");
				HiATCUtils.addMsg(ctx, "ACM20027", new String[0]);

				return -1;
			} else {
				/*冲正余额为零时更新冲正状态；否则冲正类型为0（不允许部分冲正）时报错。*/
				if (rvsBal.compareTo(zero) == 0)
					if (StringUtils.equals(hldFlg, "Y"))
						rvsSts = "0";
					else
						rvsSts = "1";
				else {
					if (StringUtils.equals(innerAcInfObj.getRVS_TYP(),"0")) {
						innerAcInfo.setChildValue("MSG_CD", "ACM20016");
						HiATCUtils.addMsg(ctx, "ACM20016", new String[0]);
						return -1;
					}
				}
			}
			// The update matches on these four key columns, which are set again from the current
			// inputs below.
			ArrayList<String> condList = new ArrayList<String>();
			condList.add("AC_NO");
			condList.add("CAP_TYP");
			condList.add("RVS_NO_TYP");
			condList.add("RVS_NO");
			incnInfObj.setRVS_STS(rvsSts);
			incnInfObj.setRVS_BAL(rvsBal.toString());
			incnInfObj.setRVS_MAX_SEQ(rvsMaxSeq.toString());
			incnInfObj.setAC_NO(innerAC);
			incnInfObj.setCAP_TYP(capTyp);
			incnInfObj.setRVS_NO_TYP(innerAcInfo.getChildValue("RVS_NO_TYP"));
			incnInfObj.setRVS_NO(innerAcInfo.getChildValue("RVS_NO"));
			incnInfObj.setLAST_RVS_JRN(GWA.getChildValue("JRN_NO"));
			
			int retCd = HiBaseUtils.updateRecord(ctx, incnInfObj, condList);
			if (retCd == 0) {
				innerAcInfo.setChildValue("MSG_CD", "ACM20028");
				HiATCUtils.addMsg(ctx, "ACM20028", new String[0]);
				
				return 2;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Updates the balance of a debit-balance account by adding AMT. It keeps the debit total and
	 * the previous-day figures current, and refuses a negative result when BAL_RED_DRT is "N".
	 * Returns 0 on success, -1 on a refused overdraft, or 2 when the update changes nothing.
	 */
	public static int innerAcBalDrUpdate(HiETF etf, 
			HiInblInfo innerAcBalInfObj, HiETF innerAcInfo, 
			HiETF GWA, HiMessageContext ctx, Logger log, 
			HiInifInfo innerAcInfObj, String innerAC, String ordSeq) throws HiException {
		
		if (log.isInfo2Enabled()) {
			log.info("DR UPD!");
		}
		HiAmt lastBalAmt =  new HiAmt(innerAcBalInfObj.getLAST_AC_BAL());
		HiAmt txAmt = new  HiAmt(innerAcInfo.getChildValue("AMT"));// 交易金额
		HiAmt curBal = new HiAmt(innerAcBalInfObj.getCUR_AC_BAL());
		String lastAcDate = innerAcBalInfObj.getUPD_DT();
		String capTyp = innerAcInfo.getChildValue("CAP_TYP");
		String acDt = GWA.getChildValue("AC_DT");
		HiAmt lastDrBal = new HiAmt(innerAcBalInfObj.getLAST_DR_BAL());
		HiAmt lastCrBal = new HiAmt(innerAcBalInfObj.getLAST_CR_BAL());
		HiAmt drBal = new HiAmt(innerAcBalInfObj.getDR_BAL());
		HiAmt crBal = new HiAmt(innerAcBalInfObj.getCR_BAL());
		
		// Same-day case: the debit total grows by this amount. The new-day branch below replaces
		// this with just AMT.
		drBal = drBal.add(txAmt);

		// 资金类型默认为“1”
		if (StringUtils.isBlank(capTyp)) {
			capTyp = "1";
		}

		// 如果交易日期比余额表的上次交易日期还新，则更新上次交易日期
		if (acDt.compareTo(lastAcDate) > 0) {
			// acDt is newer than the last update date: today's figures become the previous-day
			// figures, and the day's totals restart at this amount for debit and zero for credit.
			// The comparison is a string comparison, so it follows date order only when both dates
			// use the same fixed-width format.
			lastAcDate = acDt;// 最近交易日期
			lastBalAmt = new HiAmt(innerAcBalInfObj.getCUR_AC_BAL()); // 上日余额( 近一个会计日期的余额)
			lastDrBal = new HiAmt(innerAcBalInfObj.getDR_BAL());
			lastCrBal = new HiAmt(innerAcBalInfObj.getCR_BAL());
			
			drBal = new HiAmt(innerAcInfo.getChildValue("AMT"));
			crBal = zero;
		} else if (acDt.compareTo(lastAcDate) < 0) {
			// A back-dated posting also moves the previous-day balance and debit total by the
			// amount, so they include it.
			lastBalAmt = lastBalAmt.add(txAmt); // 上日余额( 近一个会计日期的余额)
			lastDrBal = lastDrBal.add(txAmt);
		}

		// For example, balance 500 with AMT 200 gives 700. Only a negative result is checked
		// against the overdraft flag.
		HiAmt acBal = curBal.add(txAmt);// 计算交易后余额
		/*当余额小于零时才判断帐户是否允许透支。*/
		if (acBal.compareTo(zero) < 0) {
			String balRedDrt = innerAcInfObj.getBAL_RED_DRT();
			if (StringUtils.equals("N", balRedDrt)) {
				innerAcInfo.setChildValue("MSG_CD", "ACM20012");
				HiATCUtils.addMsg(ctx, "ACM20012", new String[0]);
				return -1;
			}
		}

		// The new tag is computed from the post-posting balance, so the next CheckBalanceTag call
		// on this row matches.
		String crtBalTag = CreatBalanceTag.execute(
				innerAC, capTyp, acBal);

		// ordSeq is a local copy, so the caller's value stays unchanged. The detail writer adds
		// one to the same original value, which gives the detail row the same ORD_SEQ as this
		// balance row; for example 41 becomes 42 in both.
		ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1);
		innerAcBalInfObj.setORD_SEQ(ordSeq);
		innerAcBalInfObj.setLAST_AC_BAL(lastBalAmt.toString());
		innerAcBalInfObj.setCUR_AC_BAL(acBal.toString());
		innerAcBalInfObj.setBAL_TAG(crtBalTag);
		innerAcBalInfObj.setUPD_DT(lastAcDate);
		innerAcBalInfObj.setUPD_JRN(GWA.getChildValue("JRN_NO"));// 取流水号
		innerAcBalInfObj.setAC_NO(innerAC);
		innerAcBalInfObj.setCAP_TYP(capTyp);
		innerAcBalInfObj.setLAST_CR_BAL(lastCrBal.toString());
		innerAcBalInfObj.setLAST_DR_BAL(lastDrBal.toString());
		innerAcBalInfObj.setCR_BAL(crBal.toString());
		innerAcBalInfObj.setDR_BAL(drBal.toString());
		
		ArrayList<String> condList = new ArrayList<String>();
		condList.add("AC_NO");
		condList.add("CAP_TYP");
		// The update matches on AC_NO and CAP_TYP, the row locked earlier by execute.
		int retCd = HiBaseUtils.updateRecord(ctx, innerAcBalInfObj, condList);
		if (retCd == 0) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20061");
			HiATCUtils.addMsg(ctx, "ACM20061", new String[0]);
			
			return 2;
		} else {
			return 0;
		}
		
	}
	
	/**
	 * Updates the balance of a credit-balance account by subtracting AMT, and checks the amount
	 * against the available part of the balance. Returns 0 on success, -1 on a refused overdraft,
	 * or 2 when the update changes nothing.
	 */
	public static int innerAcBalCrUpdate(HiETF etf, HiInifInfo innerAcInfObj,
			HiInblInfo innerAcBalInfObj, HiETF innerAcInfo, HiETF GWA,
			HiMessageContext ctx, Logger log, String innerAC, String ordSeq) throws HiException {

		if (log.isInfo2Enabled()) {
			log.info("CR UPD!");
		}		
		
		HiAmt lastBalAmt =  new HiAmt(innerAcBalInfObj.getLAST_AC_BAL());
		HiAmt txAmt = new  HiAmt(innerAcInfo.getChildValue("AMT"));// 交易金额
		HiAmt curBal = new HiAmt(innerAcBalInfObj.getCUR_AC_BAL());
		HiAmt uavaBal =  new HiAmt(innerAcBalInfObj.getUAVA_BAL());
		String lastAcDate = innerAcBalInfObj.getUPD_DT();
		String acDt = GWA.getChildValue("AC_DT");
		String capTyp = innerAcInfo.getChildValue("CAP_TYP");
		HiAmt lastDrBal = new HiAmt(innerAcBalInfObj.getLAST_DR_BAL());
		HiAmt lastCrBal = new HiAmt(innerAcBalInfObj.getLAST_CR_BAL());
		HiAmt drBal = new HiAmt(innerAcBalInfObj.getDR_BAL());
		HiAmt crBal = new HiAmt(innerAcBalInfObj.getCR_BAL());
		
		// As on the debit side, the withdrawal is added to the debit total. The new-day branch
		// resets that total to just AMT.
		drBal = drBal.add(txAmt);

		// 资金类型默认为“1”
		if (StringUtils.isBlank(capTyp)) {
			capTyp = "1";
		}

		// 如果交易日期比余额表的上次交易日期还新，则更新上次交易日期
		if (acDt.compareTo(lastAcDate) > 0) {
			lastAcDate = acDt;
			lastBalAmt = new HiAmt(innerAcBalInfObj.getCUR_AC_BAL()); // 上日余额( 近一个会计日期的余额)
			lastDrBal = new HiAmt(innerAcBalInfObj.getDR_BAL());
			lastCrBal = new HiAmt(innerAcBalInfObj.getCR_BAL());
			drBal = new HiAmt(innerAcInfo.getChildValue("AMT"));
			crBal = zero;
		} else if (acDt.compareTo(lastAcDate) < 0) {
			// A back-dated posting lowers the previous-day balance and raises the previous-day
			// debit total by the amount.
			lastBalAmt = lastBalAmt.sub(txAmt); // 上日余额( 近一个会计日期的余额)
			lastDrBal = lastDrBal.add(txAmt);
		}

		HiAmt acBal = curBal.sub(txAmt);// 计算交易后余额
		// 透支金额 = 交易金额 - (余额 - 不可用余额)
		HiAmt odAmt = zero;
		// Available balance is the current balance minus UAVA_BAL. For example, 1000 minus 300
		// gives 700. AMT 800 then overdraws by 100 and is refused when BAL_RED_DRT is "N", while
		// AMT 500 gives -200 and passes.
		HiAmt maxBal = curBal.sub(uavaBal);
		if (maxBal.compareTo(zero) > 0) {
			odAmt = txAmt.sub(maxBal);
		} else {
			// With no positive available balance, the whole amount counts as overdraft.
			odAmt = new HiAmt(innerAcInfo.getChildValue("AMT"));
		}
		if (odAmt.compareTo(zero) > 0) {
			String balRedDrt = innerAcInfObj.getBAL_RED_DRT();
			if (StringUtils.equals("N", balRedDrt)) {
				innerAcInfo.setChildValue("MSG_CD", "ACM20012");
				HiATCUtils.addMsg(ctx, "ACM20012", new String[0]);
				return -1;
			}
		}
		// The tag is computed from the new balance, as on the debit side.
		String crtBalTag = CreatBalanceTag.execute(innerAC, capTyp,
				acBal);

		ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1);
		innerAcBalInfObj.setORD_SEQ(ordSeq);
		innerAcBalInfObj.setLAST_AC_BAL(lastBalAmt.toString());
		innerAcBalInfObj.setCUR_AC_BAL(acBal.toString());
		innerAcBalInfObj.setBAL_TAG(crtBalTag);
		innerAcBalInfObj.setUPD_DT(lastAcDate);
		innerAcBalInfObj.setUPD_JRN(GWA.getChildValue("JRN_NO"));// 取流水号
		innerAcBalInfObj.setAC_NO(innerAC);
		innerAcBalInfObj.setCAP_TYP(capTyp);
		innerAcBalInfObj.setLAST_CR_BAL(lastCrBal.toString());
		innerAcBalInfObj.setLAST_DR_BAL(lastDrBal.toString());
		innerAcBalInfObj.setCR_BAL(crBal.toString());
		innerAcBalInfObj.setDR_BAL(drBal.toString());

		ArrayList<String> condList = new ArrayList<String>();
		condList.add("AC_NO");
		condList.add("CAP_TYP");
		int retCd = HiBaseUtils.updateRecord(ctx, innerAcBalInfObj, condList);
		if (retCd == 0) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20061");
			HiATCUtils.addMsg(ctx, "ACM20061", new String[0]);
			
			return 2;
		} else {
			return 0;
		}
	}

	/**
	 * Inserts one detail row for the posting. The row takes its journal data from GWA and its
	 * business fields from the input node. Returns 0 on success, or -1 with ACM20057 when the
	 * insert reports 0 rows.
	 */
	public static int writeInnerAcDrCrDetail(HiInifInfo innerAcInfObj,
			HiInblInfo innerAcBalInfObj, HiETF innerAcInfo, HiETF GWA,
			HiMessageContext ctx, Logger log, String putOrCnelFlg, String innerAC, String updBalFlg, String ordSeq) throws HiException {

		if (log.isInfo2Enabled()) {
			log.info("WRITE DETAIL!");		
		}
		
		// The amount is always recorded as a debit amount.
		HiAmt drAmt = new HiAmt(innerAcInfo.getChildValue("AMT"));
		
		String capTyp = innerAcInfo.getChildValue("CAP_TYP");
		if (StringUtils.isBlank(capTyp)) {
			capTyp = "1"; // 资金类型默认为“1”
		}

		// The detail keeps the JRN_SEQ value as read, and GWA is advanced for the next detail
		// written in this journal. For example, "3" is stored and GWA becomes "4". A blank or
		// non-numeric value counts as 0 when adding.
		String jrnSeq = GWA.getChildValue("JRN_SEQ");
		GWA.setChildValue("JRN_SEQ", String.valueOf(NumberUtils.toInt(jrnSeq) + 1));// 自增交易序号
		// The voucher number falls back to the journal number when the input has none.
		String vchNo = StringUtils.isBlank(innerAcInfo.getChildValue("VCH_NO")) ? GWA.getChildValue("JRN_NO")
				: innerAcInfo.getChildValue("VCH_NO");

		HiIndtInfo indtObj = new HiIndtInfo();

		indtObj.setSYS_DT(GWA.getChildValue("TX_DT"));
		indtObj.setSYS_TM(GWA.getChildValue("TX_TM"));									// 系统时间
		indtObj.setJRN_NO(GWA.getChildValue("JRN_NO"));									// 流水号
		indtObj.setJRN_SEQ(jrnSeq);														// 流水序号
		indtObj.setAC_NO(innerAC);														// 内部分户账号    
		indtObj.setCAP_TYP(capTyp);														// 资金类别        
		indtObj.setCCY("CNY");															// 币种代码        
		indtObj.setIN_AC_TYP(innerAcInfObj.getIN_AC_TYP());								// 内部帐户分类    
		indtObj.setOLD_TX_DT(innerAcInfo.getChildValue("TX_DT"));						// 交易日期        
		indtObj.setOLD_TX_TM(innerAcInfo.getChildValue("TX_TM"));						// 交易时间        
		indtObj.setAC_DT(GWA.getChildValue("AC_DT"));									// 会计日期    
		indtObj.setTX_CD(innerAcInfo.getChildValue("TX_CD"));									// 交易码
		if (StringUtils.isBlank(innerAcInfo.getChildValue("TX_TYP")))
			indtObj.setTX_TYP(GWA.getChildValue("TX_TYP"));							// 交易性质
		else
			indtObj.setTX_TYP(innerAcInfo.getChildValue("TX_TYP"));							// 交易性质
		if (StringUtils.isBlank(innerAcInfo.getChildValue("BUS_TYP")))	
			indtObj.setBUS_TYP(GWA.getChildValue("BUS_TYP"));								// 业务类型
		else
			indtObj.setBUS_TYP(innerAcInfo.getChildValue("BUS_TYP"));								// 业务类型
		indtObj.setTX_OPP_CD(innerAcInfo.getChildValue("TX_OPP_CD"));					// 对方分行号      
		indtObj.setTX_OPP_TYP(innerAcInfo.getChildValue("TX_OPP_TYP"));					// 对方内部帐户分类    
		indtObj.setTX_OPP_NM(innerAcInfo.getChildValue("TX_OPP_NM"));					// 对方账户名称    
		indtObj.setOPP_AC(innerAcInfo.getChildValue("OPP_AC"));							// 会计对方分户账号
		indtObj.setDR_AMT(drAmt.toString());													// 借方发生额
		// With balance updating on, the row takes the balance object's CUR_AC_BAL, already set in
		// place by the update helper, and the next order sequence. With updating off, it is marked
		// UPD_BAL_FLG "1" and IN_CAP_STS "2" and has no balance.
		if (!StringUtils.equals(updBalFlg, "1")) {
			indtObj.setBAL(innerAcBalInfObj.getCUR_AC_BAL());								// 余额            
			indtObj.setUPD_BAL_FLG("0");													// 更新余额标志
			indtObj.setIN_CAP_STS("0");														// 入资金状态
			ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1);
			indtObj.setORD_SEQ(ordSeq);
		} else {
			indtObj.setUPD_BAL_FLG("1");													// 更新余额标志
			indtObj.setIN_CAP_STS("2");														// 入资金状态
		}
		indtObj.setTX_DESC(innerAcInfo.getChildValue("TX_DESC"));						// 交易描述        
		indtObj.setORD_TYP(innerAcInfo.getChildValue("ORD_TYP"));						// 订单类型        
		indtObj.setORD_NO(innerAcInfo.getChildValue("ORD_NO"));							// 订单号码        
		indtObj.setAC_PROV(innerAcInfObj.getAC_PROV());									// 账户所在省份    
		indtObj.setAC_CITY(innerAcInfObj.getAC_CITY());									// 账户所在城市    
		indtObj.setAC_ORG(innerAcInfObj.getAC_ORG());									// 账户所在营业部
		// TX_AMT falls back to AMT when it is not supplied.
		if (StringUtils.isBlank(innerAcInfo.getChildValue("TX_AMT")))
			indtObj.setTX_AMT(innerAcInfo.getChildValue("AMT"));							// 交易金额        
		else
			indtObj.setTX_AMT(innerAcInfo.getChildValue("TX_AMT"));							// 交易金额        
		indtObj.setFEE_AMT(innerAcInfo.getChildValue("FEE_AMT"));						// 手续费额        
		indtObj.setMERC_ID(innerAcInfo.getChildValue("MERC_ID"));						// 商户代码        
		if (StringUtils.isBlank(innerAcInfo.getChildValue("VCH_NO_TYP")))
			indtObj.setVCH_NO_TYP("0");														// 凭证类型
		else
			indtObj.setVCH_NO_TYP(innerAcInfo.getChildValue("VCH_NO_TYP"));					// 凭证类型
		indtObj.setVCH_NO(vchNo);														// 凭证号码        
		indtObj.setRVS_FLG(innerAcInfo.getChildValue("RVS_FLG"));						// 冲补抹标志      
		indtObj.setRVS_NO(innerAcInfo.getChildValue("RVS_NO"));							// 冲正编号
		indtObj.setRMK(innerAcInfo.getChildValue("RMK"));								// 备注            
		indtObj.setRVS_TX_FLG("N");														// 冲正交易标志
		indtObj.setRVS_TX_TYP("N");														// 冲正交易类型
		indtObj.setIAC_BAL_DRT(innerAcInfObj.getIAC_BAL_DRT());							// 内部账余额借贷方向
		
		if (StringUtils.isBlank(innerAcInfo.getChildValue("BUS_CNL")))
			indtObj.setBUS_CNL(GWA.getChildValue("BUS_CNL"));								// 业务渠道
		else
			indtObj.setBUS_CNL(innerAcInfo.getChildValue("BUS_CNL"));								// 业务渠道
		
		indtObj.setSYS_CNL(GWA.getChildValue("SYS_CNL"));								// 系统渠道

		int retCd = HiBaseUtils.insertRecord(ctx, indtObj);
		if (retCd == 0) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20057");
			HiATCUtils.addMsg(ctx, "ACM20057", new String[0]);
			
			return -1;
		} else {
			return 0;
		}
			
	}
}
