/*
 * Withdraws an amount from an internal account and reports the outcome through a MSG_CD child on
 * the input node plus a context message, returning 0 on every path. execute validates the request,
 * looks the account up in ACMTINIF, and, when balances are maintained, locks the ACMTINBL row
 * (creating it first if it is missing). It can then put a record into or take one from the
 * ACMTINCN register, updates the balance by the account's direction, and inserts an ACMTINDT
 * detail row. The helpers share state by mutation: the balance updaters change the HiInblInfo that
 * the detail writer and the output step read, and the detail writer advances JRN_SEQ in GWA. Each
 * helper returns 0 to continue, while -1 or 2 make execute stop with the error code already set.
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

public class InnerAccountWithdraw {
	static HiStringManager sm = HiStringManager.getManager();
	/**
	 * Shared zero amount, used as the lower bound in amount and balance checks and assigned
	 * directly as the reset credit total when a new accounting day starts.
	 */
	private final static HiAmt zero = new HiAmt(0);
	/**
	 * 内部账提款
	 * @param argsMap
	 * @param ctx
	 * @return
	 * @throws HiException
	 */
	public static int execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		// GWA supplies the run-wide values read throughout: AC_DT, JRN_NO, JRN_SEQ, TX_DT, TX_TM
		// and the channel and type fallbacks.
		HiETF GWA = HiATCUtils.getGWA(ctx);
		HiETF etf = msg.getETFBody();
		if (log.isInfo2Enabled()){
			log.info("INNER ACCOUNT WITHDRAW!");
		}
		HiETF innerAcInfo = HiBaseUtils.getInputData(argsMap, ctx);
        // With no input node there is nowhere to put MSG_CD, so an INP_DAT node is appended to the
        // message body to carry the error.
        if(null==innerAcInfo)
        {	innerAcInfo = etf.appendNode("INP_DAT");
        	innerAcInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx,"ACM20075",new String[]{"INP_DAT"});
            // Every outcome returns 0; callers must read MSG_CD or the context message list to
            // tell success from failure.
            return 0;
        }
		String innerAcCd = innerAcInfo.getChildValue("AC_CD");
		String innerAcTyp = innerAcInfo.getChildValue("AC_TYP");
		String innerCapTyp = innerAcInfo.getChildValue("CAP_TYP");
		String amt = innerAcInfo.getChildValue("AMT");
		String innerAC = innerAcInfo.getChildValue("AC_NO");
		String txTyp = innerAcInfo.getChildValue("TX_TYP");
		String busTyp = innerAcInfo.getChildValue("BUS_TYP");
		String b2cFlg = innerAcInfo.getChildValue("B2C_FLG");
		String rvsNoTyp = innerAcInfo.getChildValue("RVS_NO_TYP");
		String rvsNo = innerAcInfo.getChildValue("RVS_NO");
		String txCd = innerAcInfo.getChildValue("TX_CD");
		String updFlg = innerAcInfo.getChildValue("UPD_FLG");
		String ordTyp = innerAcInfo.getChildValue("ORD_TYP");
		String ordNo = innerAcInfo.getChildValue("ORD_NO");
		String rvsClsFlg = innerAcInfo.getChildValue("RVS_CLS");
		if (StringUtils.isBlank(rvsClsFlg)) {
			// A blank RVS_CLS is treated as N, which keeps the register path off regardless of the
			// account's own setting.
			rvsClsFlg = "N";
		}
		
		if (StringUtils.isBlank(ordTyp)){
			innerAcInfo.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx,"ACM20075",new String[]{"INP_DAT.ORD_TYP IS NULL"});
			return 0;
		}
				
		if (StringUtils.isBlank(ordNo)){
			innerAcInfo.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx,"ACM20075",new String[]{"INP_DAT.ORD_NO IS NULL"});
			return 0;
		}
		//Y:更新余额   N：不更新余额
		if (StringUtils.isBlank(updFlg)) {
			// Blank means N, so by default the account master's own UPD_BAL_FLG decides whether
			// the balance is maintained.
			updFlg = "N";
		}
		if (!StringUtils.equals(updFlg, "Y") && !StringUtils.equals(updFlg, "N")) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx,"ACM20075",new String[]{"INP_DAT.UPD_BAL_FLG IS ERROR"});
			return 0;
		}
		
		//B2CFLG=Y ,判断是否输入原业务参考号,否则返回错误
		if (StringUtils.equals(b2cFlg, "Y") && (StringUtils.isBlank(rvsNoTyp) || StringUtils.isBlank(rvsNo))) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx,"ACM20075",new String[]{"RVS_NO_TYP OR RVS_NO IS NULL"});
			return 0;
		}
		if (StringUtils.isBlank(busTyp)){
			innerAcInfo.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx,"ACM20075",new String[]{"INP_DAT.BUS_TYP IS NULL"});
			return 0;
		}
		if (StringUtils.isBlank(txCd)){
			innerAcInfo.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx,"ACM20075",new String[]{"INP_DAT.TX_CD IS NULL"});
			return 0;
		}
		if (StringUtils.isBlank(txTyp)){
			innerAcInfo.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx,"ACM20075",new String[]{"INP_DAT.TX_TYP IS NULL"});
			return 0;
		}
			//若该笔单据没有金额则返回错误
		if (!StringUtils.isBlank(amt) && new HiAmt(amt).compareTo(zero) > 0) {
			//判断是否有 内部账号，没有就需要验证   技术码和分户号
			if (StringUtils.isBlank(innerAC)) {
				if (StringUtils.isBlank(innerAcCd) || StringUtils.isBlank(innerAcTyp)) {
					innerAcInfo.setChildValue("MSG_CD", "ACM20075");
					HiATCUtils.addMsg(ctx,"ACM20075",new String[]{"INP_DAT.AC_CD OR INP_DAT.AC_TYP IS NULL"});
					return 0;
				}
				// Example: AC_TYP "01 " and AC_CD " 123" give the account number "01123", because
				// each part is trimmed before joining.
				innerAC = innerAcTyp.trim() + innerAcCd.trim();
			}
			if (StringUtils.isBlank(innerCapTyp)) {
				// Only capital type 1 is accepted; a blank type defaults to it and any other value
				// is rejected with ACM20098.
				innerCapTyp = "1";
			}
			if (!StringUtils.equals(innerCapTyp, "1")) {
				innerAcInfo.setChildValue("MSG_CD", "ACM20098");
				HiATCUtils.addMsg(ctx,"ACM20098",new String[]{"CAP_TYP IS ERROR"});
				return 0;
			}
			String sqlInnerAcInfo = "SELECT * FROM ACMTINIF WHERE AC_NO = ?";
			if (log.isInfoEnabled()){
				log.info("Execute SQL:[" + sqlInnerAcInfo + "][" + innerAC + "]");
			}
			HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
			HiInifInfo innerAcInfObj = new HiInifInfo();
			List innerAcInfoList = dbUtil.execQueryBind(sqlInnerAcInfo, new String[] { innerAC });
			if (null == innerAcInfoList || innerAcInfoList.size() == 0) {
				innerAcInfo.setChildValue("MSG_CD", "ACM20034");
				HiATCUtils.addMsg(ctx,"ACM20034",new String[]{});
				return 0;
			}
			// Only the first matching master row is mapped; the account must have status "0" to
			// continue.
			HiATCUtils.MapToObj((HashMap) innerAcInfoList.get(0), innerAcInfObj);
			//---------------------------------
			//01-判断内部账状态是否正常
			//---------------------------------
			if (!StringUtils.equals(innerAcInfObj.getIN_AC_STS(), "0")) {
				innerAcInfo.setChildValue("MSG_CD", "ACM20004");
				HiATCUtils.addMsg(ctx,"ACM20004",new String[]{});
				return 0;
			}
			//---------------------------------
			//02-定义变量
			//---------------------------------
			String updBalFlg = innerAcInfObj.getUPD_BAL_FLG();
			String sqlInnerAcBalInfo = null;
			HiInblInfo innerAcBalInfObj = null;
			List innerAcBalInfoList = null;
			//保存入口的更新标志
			if (StringUtils.equals(updFlg, "Y")){
				// A request flag of Y forces balance maintenance ("0") even when the master says
				// otherwise; with N, the master's value stands.
				updBalFlg = "0";
			}
			// Stays "0" when the balance is not maintained, so the detail writer then gets no
			// stored sequence to continue from.
			String ordSeq = "0";
			//---------------------------------
			//03-更新余额
			//---------------------------------
			if (StringUtils.equals(updBalFlg, "0")) {
				//03-01-根据账号等表信息
				sqlInnerAcBalInfo = "SELECT * FROM ACMTINBL WHERE AC_NO = ? AND CAP_TYP = ? FOR UPDATE";
				if (log.isInfoEnabled()){
					log.info("Execute SQL:[" + sqlInnerAcBalInfo + "][" + innerAC + "][" + innerCapTyp + "]");
				}
				innerAcBalInfObj = new HiInblInfo();
				innerAcBalInfoList = dbUtil.execQueryBind(sqlInnerAcBalInfo, new String[] { innerAC, innerCapTyp });
				if (null != innerAcBalInfoList && innerAcBalInfoList.size() != 0) {
					HiATCUtils.MapToObj((HashMap) innerAcBalInfoList.get(0), innerAcBalInfObj);
					//05-01-获取当前余额
					String curAcBal = innerAcBalInfObj.getCUR_AC_BAL();
					HiAmt bal = new HiAmt(curAcBal);
					// The stored BAL_TAG is checked against the account, capital type and current
					// balance; a false result rejects the withdrawal with ACM20014 before anything
					// is written.
					boolean tagCheckRet = CheckBalanceTag.execute(innerAC, innerCapTyp, bal, innerAcBalInfObj.getBAL_TAG());
					if (!tagCheckRet) {
						innerAcInfo.setChildValue("MSG_CD", "ACM20014");
						HiATCUtils.addMsg(ctx,"ACM20014",new String[]{});
						return 0;
					}
					ordSeq = innerAcBalInfObj.getORD_SEQ();
				} else {
					//创建内部账余额
					boolean crtInAcBalRet = CreateInnerAccountBalance.execute(ctx, innerAcTyp, innerAC, innerCapTyp);
					if (!crtInAcBalRet) {
						innerAcInfo.setChildValue("MSG_CD", "ACM20065");
						HiATCUtils.addMsg(ctx,"ACM20065",new String[]{});
						return 0;
					}
					innerAcBalInfoList = dbUtil.execQueryBind(sqlInnerAcBalInfo, new String[] { innerAC, innerCapTyp });
					HiATCUtils.MapToObj((HashMap) innerAcBalInfoList.get(0), innerAcBalInfObj);
					ordSeq = innerAcBalInfObj.getORD_SEQ();
				}
			}
			//初始化put,cancel标志为0
			int funRet = 0;
			// Records which register path ran, for the detail writer: "0" for put, or when no
			// register work is done, and "1" for take.
			String putOrCancelFlg = "0";
			//---------------------------------
			//04-存取账册处理
			//---------------------------------
			//B账撤销处理
			if (!StringUtils.equals(innerAcInfObj.getRVS_CLS(), "N") && !StringUtils.equals(rvsClsFlg, "N")) {
				//撤销类型信息没有录入返回错误
				if (StringUtils.isBlank(innerAcInfo.getChildValue("RVS_NO_TYP"))) {
					innerAcInfo.setChildValue("MSG_CD", "ACM20054");
					HiATCUtils.addMsg(ctx,"ACM20054",new String[]{});
					return 0;
				}
				//原业务参考号没有录入返回错误
				if (StringUtils.isBlank(innerAcInfo.getChildValue("RVS_NO"))) {
					innerAcInfo.setChildValue("MSG_CD", "ACM20055");
					HiATCUtils.addMsg(ctx,"ACM20055",new String[]{});
					return 0;
				}
				//根据B账的处理类型决定撤销的类型(存|取账册)
				if (StringUtils.equals(innerAcInfObj.getRVS_CLS(), "C")) {
					//存账册
					putOrCancelFlg = "0";
					funRet = putAccountTransact(innerAcInfo, GWA, ctx, log, innerAC, innerAcInfObj.getIAC_BAL_DRT());
					// 0 continues, while -1 and 2 stop with the helper's error code; any other
					// value would fall through the switch and continue.
					switch (funRet) {
						case 0:
							break;
						case -1:
						case 2:
							return 0;
					}
				} else {
					//取账册
					putOrCancelFlg = "1";
					funRet = cancelAccountTransact(innerAcInfObj, innerAcInfo, GWA, ctx, log, innerAC);
					switch (funRet) {
						case 0:
							break;
						case -1:
						case 2:
							return 0;
					}
				}
			}
			//---------------------------------
			//05-更新余额
			//---------------------------------
			if (StringUtils.equals(updBalFlg, "0")) {
				//05-01-如果余额方向为贷
				if (StringUtils.equals(innerAcInfObj.getIAC_BAL_DRT(), "C")) {
					funRet = innerAcBalCrUpdate(etf,innerAcInfObj, innerAcBalInfObj, innerAcInfo, GWA, ctx, log, innerAC, ordSeq);
					switch (funRet) {
						case 0:
							break;
						case -1:
						case 2:
							return 0;
					}
				}
				//05-02-如果余额方向为借
				if (StringUtils.equals(innerAcInfObj.getIAC_BAL_DRT(), "D")) {
					funRet = innerAcBalDrUpdate(etf,innerAcBalInfObj, innerAcInfo, GWA, ctx, log, innerAcInfObj, innerAC, ordSeq);
					switch (funRet) {
						case 0:
							break;
						case -1:
						case 2:
							return 0;
					}
				}
			}
			
			//---------------------------------
			//07-登记交易流水
			//---------------------------------
			funRet = writeInnerAcDrCrDetail(innerAcInfObj, innerAcBalInfObj, innerAcInfo, GWA, ctx, log, putOrCancelFlg, innerAC, updBalFlg, ordSeq);
			switch (funRet) {
				case 0:
					break;
				case -1:
				case 2:
					return 0;
			}
			HiETF outInnerAcInf = HiBaseUtils.getOutputData(ctx);
			// Output balances are written only when a balance row was loaded, since
			// innerAcBalInfObj is null otherwise.
			if (StringUtils.equals(updBalFlg, "0")) {
				outInnerAcInf.setChildValue("CAP_TYP", String.valueOf(innerAcBalInfObj.getCAP_TYP()));
				outInnerAcInf.setChildValue("CUR_AC_BAL", String.valueOf(innerAcBalInfObj.getCUR_AC_BAL()));
				outInnerAcInf.setChildValue("UAVA_BAL", String.valueOf(innerAcBalInfObj.getUAVA_BAL()));
			}
			innerAcInfo.setChildValue("MSG_CD", "ACM00000");
			HiATCUtils.addMsg(ctx,"ACM00000",new String[]{});
			return 0;
		} else {
			innerAcInfo.setChildValue("MSG_CD", "ACM20097");
			HiATCUtils.addMsg(ctx,"ACM20097",new String[]{"INP_DAT.AMT IS NULL"});
			return 0;
		}
	}
	/**
	 * 下账册
	 * 		
	 * @param innerAcInfo
	 * @param GWA
	 * @param ctx
	 * @param log
	 * @param innerAC
	 * @param iacBalDrt
	 * @return
	 * @throws HiException
	 */
	public static int putAccountTransact(HiETF innerAcInfo, HiETF GWA, HiMessageContext ctx, Logger log, String innerAC, String iacBalDrt)
	throws HiException 
	{
		if (log.isInfo2Enabled())log.info("PUB ACCOUNT!");
		// Builds a new register row in which the original amount and the remaining balance both
		// start at AMT, status "0" and sequence "0", keyed by account, capital type, RVS_NO_TYP
		// and RVS_NO.
		String capTyp = innerAcInfo.getChildValue("CAP_TYP");
					
		if (StringUtils.isBlank(capTyp)) {capTyp = "1";}
		HiIncnInfo incnObj = new HiIncnInfo();
		
		incnObj.setAC_NO(innerAC);
		incnObj.setCAP_TYP(capTyp);
		incnObj.setCCY("CNY");
		incnObj.setRVS_NO_TYP(innerAcInfo.getChildValue("RVS_NO_TYP"));
		incnObj.setRVS_NO(innerAcInfo.getChildValue("RVS_NO"));
		incnObj.setRVS_STS("0");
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
		// An insert count of 0 is treated as failure and returns -1 with ACM20057.
		int retCd = HiBaseUtils.insertRecord(ctx, incnObj);
		if (retCd == 0) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20057");
			HiATCUtils.addMsg(ctx,"ACM20057",new String[]{});
			return -1;
		}
		return 0;
	}
	/**
	 * 取账册
	 * @param innerAcInfObj
	 * @param innerAcInfo
	 * @param GWA
	 * @param ctx
	 * @param log
	 * @param innerAC
	 * @return
	 * @throws HiException
	 */
	public static int cancelAccountTransact(HiInifInfo innerAcInfObj, HiETF innerAcInfo, HiETF GWA, HiMessageContext ctx, Logger log, String innerAC)
	throws HiException 
	{
		if (log.isInfo2Enabled())log.info("CANCEL ACCOUNT!");
		// B2C_FLG Y switches the take into a stricter full-amount mode, checked below.
		String hldFlg = innerAcInfo.getChildValue("B2C_FLG");
		String capTyp = innerAcInfo.getChildValue("CAP_TYP");
		if (StringUtils.isBlank(capTyp)) {
			capTyp = "1";
		}
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		// Locks the register row so two takes from the same record cannot both read the old
		// remaining balance.
		String sqlQryIncn = "SELECT * FROM ACMTINCN WHERE AC_NO = ? AND CAP_TYP = ? AND RVS_NO_TYP = ? AND RVS_NO = ? FOR UPDATE";
		if (log.isInfoEnabled()){
			log.info("Execute SQL:[" + sqlQryIncn + "][" + innerAC + "][" + capTyp + "][" + innerAcInfo.getChildValue("RVS_NO_TYP") + "][" + innerAcInfo.getChildValue("RVS_NO") + "]");
		}
		List qryIncnInfoList = dbUtil.execQueryBind(sqlQryIncn, new String[]{innerAC, capTyp, innerAcInfo.getChildValue("RVS_NO_TYP"), innerAcInfo.getChildValue("RVS_NO")});
		HiIncnInfo incnInfObj = new HiIncnInfo();
		// The result is mapped only when exactly one row matches; otherwise incnInfObj stays
		// empty.
		if (null != qryIncnInfoList && qryIncnInfoList.size() == 1) {
			HiATCUtils.MapToObj((HashMap) qryIncnInfoList.get(0), incnInfObj);
		}
		// && binds tighter than ||, so this fails when no row exists, or when the status is not
		// "0" and B2C_FLG is not Y; with B2C_FLG Y, any status passes this check.
		if (qryIncnInfoList.size() == 0 || !StringUtils.equals(incnInfObj.getRVS_STS(), "0") && !StringUtils.equals(hldFlg, "Y")) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20028");
			HiATCUtils.addMsg(ctx,"ACM20028",new String[]{});
			return 2;
		}
		//账册余额
		HiAmt txAmt = new HiAmt(innerAcInfo.getChildValue("AMT"));
		// Example: RVS_BAL 100 and AMT 30 give a remaining 70, and RVS_MAX_SEQ 2 becomes 3.
		HiAmt rvsBal = new HiAmt(incnInfObj.getRVS_BAL()).sub(txAmt);
		HiAmt rvsMaxSeq = new HiAmt(incnInfObj.getRVS_MAX_SEQ()).add(new HiAmt(1));
		HiAmt rvsAmt = new HiAmt(incnInfObj.getRVS_AMT());
		String rvsSts = incnInfObj.getRVS_STS();
		// In B2C mode the take must equal the record's full original amount and the record must be
		// in status "3".
		if (StringUtils.equals(hldFlg, "Y")) {
			if (rvsAmt.compareTo(txAmt) != 0) {
				innerAcInfo.setChildValue("MSG_CD", "ACM20108");
				HiATCUtils.addMsg(ctx,"ACM20108",new String[]{});
				return -1;
			}
			if (!StringUtils.equals(rvsSts, "3")) {
				innerAcInfo.setChildValue("MSG_CD", "ACM20109");
				HiATCUtils.addMsg(ctx,"ACM20109",new String[]{});
				return -1;
			}
		}
		//如果余额小于0返回错误
		if (rvsBal.compareTo(zero) < 0) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20027");
			HiATCUtils.addMsg(ctx,"ACM20027",new String[]{});
			return -1;
		}
		//账册余额等于0时更新状态,否则根据撤销类型决定是否可支付多次
		if (rvsBal.compareTo(zero) == 0) {
			if (StringUtils.equals(hldFlg, "Y")) {
				rvsSts = "0";
			} else {
				rvsSts = "1";
			}
		} else {
			if (StringUtils.equals(innerAcInfObj.getRVS_TYP(), "0")) {
				innerAcInfo.setChildValue("MSG_CD", "ACM20016");
				HiATCUtils.addMsg(ctx,"ACM20016",new String[]{});
				return -1;
			}
		}
		//更新账册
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
		// Zero updated rows return 2 with ACM20028, which makes execute stop just as -1 does.
		if (retCd == 0) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20028");
			HiATCUtils.addMsg(ctx,"ACM20028",new String[]{});
			return 2;
		}
		return 0;
	}
	/**
	 * 更新余额(借)
	 * @param innerAcBalInfObj
	 * @param innerAcInfo
	 * @param GWA
	 * @param ctx
	 * @param log
	 * @param innerAcInfObj
	 * @param innerAC
	 * @return
	 * @throws HiException
	 */
	public static int innerAcBalDrUpdate(HiETF etf,HiInblInfo innerAcBalInfObj, HiETF innerAcInfo, HiETF GWA, HiMessageContext ctx, Logger log, HiInifInfo innerAcInfObj, String innerAC, String ordSeq)
	throws HiException
	{
		if (log.isInfo2Enabled())log.info("DR UPD!");
		HiAmt lastBalAmt = new HiAmt(innerAcBalInfObj.getLAST_AC_BAL());
		HiAmt txAmt = new HiAmt(innerAcInfo.getChildValue("AMT"));
		HiAmt curBal = new HiAmt(innerAcBalInfObj.getCUR_AC_BAL());
		String lastAcDate = innerAcBalInfObj.getUPD_DT();
		String capTyp = innerAcInfo.getChildValue("CAP_TYP");
		String acDt = GWA.getChildValue("AC_DT");
		HiAmt lastDrBal = new HiAmt(innerAcBalInfObj.getLAST_DR_BAL());
		HiAmt lastCrBal = new HiAmt(innerAcBalInfObj.getLAST_CR_BAL());
		HiAmt drBal = new HiAmt(innerAcBalInfObj.getDR_BAL());
		HiAmt crBal = new HiAmt(innerAcBalInfObj.getCR_BAL());
		// The day's debit total grows by the amount; this is overwritten below if a new accounting
		// day begins.
		drBal = drBal.add(txAmt);
		//初始化
		if (StringUtils.isBlank(capTyp)) {
			capTyp = "1";
		}
		//账务日期大于上次更新日期
		if (acDt.compareTo(lastAcDate) > 0) {
			lastAcDate = acDt;
			// On the first posting of a new day, the current balance and totals become the
			// previous-day snapshot, the debit total restarts at AMT and the credit total at zero.
			lastBalAmt = new HiAmt(innerAcBalInfObj.getCUR_AC_BAL());
			lastDrBal = new HiAmt(innerAcBalInfObj.getDR_BAL());
			lastCrBal = new HiAmt(innerAcBalInfObj.getCR_BAL());
			drBal = new HiAmt(innerAcInfo.getChildValue("AMT"));
			crBal = zero;
		//账务日期小于上次更新日期
		} else if (acDt.compareTo(lastAcDate) < 0) {
			//更新上次余额
			lastBalAmt = lastBalAmt.add(txAmt);
			lastDrBal = lastDrBal.add(txAmt);
		}
		//本次"余额"交易后余额
		HiAmt acBal = curBal.add(txAmt);
		//新余额为负值
		if(acBal.compareTo(zero) < 0) {
			String balRedDrt = innerAcInfObj.getBAL_RED_DRT();
			// A negative result is refused only when BAL_RED_DRT is exactly "N".
			if (StringUtils.equals("N", balRedDrt)) {
				innerAcInfo.setChildValue("MSG_CD", "ACM20012");
				HiATCUtils.addMsg(ctx,"ACM20012",new String[]{});
				return -1;
			}
		}
		//余额标志
		String crtBalTag = CreatBalanceTag.execute(innerAC, capTyp, acBal);
		// Increments a local copy only; "5" becomes "6", and a blank or non-numeric value parses
		// as 0 and gives "1".
		ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1L);
		innerAcBalInfObj.setORD_SEQ(ordSeq);
		innerAcBalInfObj.setLAST_AC_BAL(lastBalAmt.toString());
		innerAcBalInfObj.setCUR_AC_BAL(acBal.toString());
		innerAcBalInfObj.setBAL_TAG(crtBalTag);
		innerAcBalInfObj.setUPD_DT(lastAcDate);
		innerAcBalInfObj.setUPD_JRN(GWA.getChildValue("JRN_NO"));
		innerAcBalInfObj.setAC_NO(innerAC);
		innerAcBalInfObj.setCAP_TYP(capTyp);
		innerAcBalInfObj.setLAST_CR_BAL(lastCrBal.toString());
		innerAcBalInfObj.setLAST_DR_BAL(lastDrBal.toString());
		innerAcBalInfObj.setCR_BAL(crBal.toString());
		innerAcBalInfObj.setDR_BAL(drBal.toString());
		
		//更新余额表
		ArrayList<String> condList = new ArrayList<String>();
		condList.add("AC_NO");
		condList.add("CAP_TYP");
		int retCd = HiBaseUtils.updateRecord(ctx,innerAcBalInfObj, condList);
		if (retCd == 0) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20061");
			HiATCUtils.addMsg(ctx,"ACM20061",new String[]{});
			return 2;
		}
		return 0;
	}
	/**
	 * 更新余额表(贷)
	 * @param innerAcInfObj
	 * @param innerAcBalInfObj
	 * @param innerAcInfo
	 * @param GWA
	 * @param ctx
	 * @param log
	 * @param innerAC
	 * @param ordSeq
	 * @return
	 * @throws HiException
	 */
	public static int innerAcBalCrUpdate(HiETF etf,HiInifInfo innerAcInfObj, HiInblInfo innerAcBalInfObj, HiETF innerAcInfo, HiETF GWA, HiMessageContext ctx, Logger log, String innerAC, String ordSeq)
	throws HiException
	{
		if (log.isInfo2Enabled())log.info("CR UPD!");
		HiAmt lastBalAmt = new HiAmt(innerAcBalInfObj.getLAST_AC_BAL());
		HiAmt txAmt = new HiAmt(innerAcInfo.getChildValue("AMT"));
		HiAmt curBal = new HiAmt(innerAcBalInfObj.getCUR_AC_BAL());
		HiAmt uavaBal = new HiAmt(innerAcBalInfObj.getUAVA_BAL());
		String lastAcDate = innerAcBalInfObj.getUPD_DT();
		String capTyp = innerAcInfo.getChildValue("CAP_TYP");
		String acDt = GWA.getChildValue("AC_DT");
		HiAmt lastDrBal = new HiAmt(innerAcBalInfObj.getLAST_DR_BAL());
		HiAmt lastCrBal = new HiAmt(innerAcBalInfObj.getLAST_CR_BAL());
		HiAmt drBal = new HiAmt(innerAcBalInfObj.getDR_BAL());
		HiAmt crBal = new HiAmt(innerAcBalInfObj.getCR_BAL());
		// Totals follow the same new-day and back-dated rules as the debit update, with the amount
		// added to the debit total here as well.
		drBal = drBal.add(txAmt);
		//初始化
		if (StringUtils.isBlank(capTyp)) {
			capTyp = "1";
		}
		//大于上次处理时间
		if (acDt.compareTo(lastAcDate) > 0) {
			lastAcDate = acDt;
			lastBalAmt = new HiAmt(innerAcBalInfObj.getCUR_AC_BAL());
			lastDrBal = new HiAmt(innerAcBalInfObj.getDR_BAL());
			lastCrBal = new HiAmt(innerAcBalInfObj.getCR_BAL());
			drBal = new HiAmt(innerAcInfo.getChildValue("AMT"));
			crBal = zero;
		} else if (acDt.compareTo(lastAcDate) < 0) {
			//更新上次余额
			lastBalAmt = lastBalAmt.sub(txAmt);
			lastDrBal = lastDrBal.add(txAmt);
		}
		//本次"贷"交易后余额
		HiAmt acBal = curBal.sub(txAmt);
		//余额负值,是否存在"可用余额",且可用余额是否大于本次交易金额
		//透支金额
		HiAmt odAmt = zero;
		// maxBal is the usable part of the balance, current minus UAVA_BAL, and odAmt is how far
		// the amount exceeds it. With CUR 500, UAVA 100 and AMT 450, maxBal is 400 and odAmt is
		// 50; AMT 300 gives -100.
		HiAmt maxBal = curBal.sub(uavaBal);
		if (maxBal.compareTo(zero) > 0) {
			odAmt = txAmt.sub(maxBal);
		} else {
			// When nothing is usable, the whole amount counts as overdraft, so any withdrawal is
			// refused for an account whose BAL_RED_DRT is N.
			odAmt = new HiAmt(innerAcInfo.getChildValue("AMT"));
		}
		// Overdraft is refused only when BAL_RED_DRT is "N"; otherwise the balance may go below
		// the usable part.
		if (odAmt.compareTo(zero) > 0 && StringUtils.equals(innerAcInfObj.getBAL_RED_DRT(), "N")) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20012");
			HiATCUtils.addMsg(ctx,"ACM20012",new String[]{});
			return -1;
		}
		//重设标识符
		String crtBalTag = CreatBalanceTag.execute(innerAC, capTyp, acBal);
		// Same local increment as in the debit update; the caller's string is unchanged.
		ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1L);
		innerAcBalInfObj.setORD_SEQ(ordSeq);
		innerAcBalInfObj.setLAST_AC_BAL(lastBalAmt.toString());
		innerAcBalInfObj.setCUR_AC_BAL(acBal.toString());
		innerAcBalInfObj.setBAL_TAG(crtBalTag);
		innerAcBalInfObj.setUPD_DT(lastAcDate);
		innerAcBalInfObj.setUPD_JRN(GWA.getChildValue("JRN_NO"));
		innerAcBalInfObj.setAC_NO(innerAC);
		innerAcBalInfObj.setCAP_TYP(capTyp);
		innerAcBalInfObj.setLAST_CR_BAL(lastCrBal.toString());
		innerAcBalInfObj.setLAST_DR_BAL(lastDrBal.toString());
		innerAcBalInfObj.setCR_BAL(crBal.toString());
		innerAcBalInfObj.setDR_BAL(drBal.toString());
		//更新余额表
		ArrayList<String> condList = new ArrayList<String>();
		condList.add("AC_NO");
		condList.add("CAP_TYP");
		// Zero updated rows return 2 with ACM20061.
		int retCd = HiBaseUtils.updateRecord(ctx,innerAcBalInfObj, condList);
		if (retCd == 0) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20061");
			HiATCUtils.addMsg(ctx,"ACM20061",new String[]{});
			return 2;
		}
		return 0;
	}
	/**
	 * 写明细
	 * @param innerAcInfObj
	 * @param innerAcBalInfObj
	 * @param innerAcInfo
	 * @param GWA
	 * @param ctx
	 * @param log
	 * @param putOrCnelFlg
	 * @param innerAC
	 * @param updBalFlg
	 * @param ordSeq
	 * @return
	 * @throws HiException
	 */
	public static int writeInnerAcDrCrDetail(HiInifInfo innerAcInfObj, HiInblInfo innerAcBalInfObj, HiETF innerAcInfo, HiETF GWA, HiMessageContext ctx, Logger log, String putOrCnelFlg, String innerAC, String updBalFlg, String ordSeq)
	throws HiException
	{
		if (log.isInfo2Enabled())log.info("WRITE DETAIL!");
		String capTyp = innerAcInfo.getChildValue("CAP_TYP");
		if (StringUtils.isBlank(capTyp)) {
			capTyp = "1";
		}
		// execute has already checked that AMT is non-blank and positive; it is recorded as the
		// debit amount.
		String drAmt = String.valueOf(innerAcInfo.getChildValue("AMT"));
		String jrnSeq = GWA.getChildValue("JRN_SEQ");
		// This row takes the current JRN_SEQ, and GWA is advanced so that the next detail row in
		// the same journal gets the next number. For example, "3" is stored here and GWA becomes
		// "4"; a blank value yields "1" in GWA.
		GWA.setChildValue("JRN_SEQ", String.valueOf(NumberUtils.toInt(jrnSeq) + 1));
		String vchNo = null;
		// The voucher number falls back to the journal number when the request gives none.
		if (StringUtils.isBlank(innerAcInfo.getChildValue("VCH_NO"))) {
			vchNo = GWA.getChildValue("JRN_NO");
		} else {
			vchNo = innerAcInfo.getChildValue("VCH_NO");
		}
		HiIndtInfo indtObj = new HiIndtInfo();
		indtObj.setSYS_DT(GWA.getChildValue("TX_DT"));
		indtObj.setSYS_TM(GWA.getChildValue("TX_TM"));
		indtObj.setJRN_NO(GWA.getChildValue("JRN_NO"));
		indtObj.setJRN_SEQ(jrnSeq);
		indtObj.setAC_NO(innerAC);
		indtObj.setCAP_TYP(capTyp);
		indtObj.setCCY("CNY");
		indtObj.setIN_AC_TYP(innerAcInfObj.getIN_AC_TYP());
		indtObj.setOLD_TX_DT(innerAcInfo.getChildValue("TX_DT"));
		indtObj.setOLD_TX_TM(innerAcInfo.getChildValue("TX_TM"));
		indtObj.setAC_DT(GWA.getChildValue("AC_DT"));
		indtObj.setTX_CD(innerAcInfo.getChildValue("TX_CD"));
		// TX_TYP, BUS_TYP and BUS_CNL fall back to GWA when blank; execute already rejects a blank
		// TX_TYP or BUS_TYP, so on that path the request values are used.
		if (StringUtils.isBlank(innerAcInfo.getChildValue("TX_TYP"))) {
			indtObj.setTX_TYP(GWA.getChildValue("TX_TYP"));
		} else {
			indtObj.setTX_TYP(innerAcInfo.getChildValue("TX_TYP"));
		}
		if (StringUtils.isBlank(innerAcInfo.getChildValue("BUS_TYP"))) {
			indtObj.setBUS_TYP(GWA.getChildValue("BUS_TYP"));
		} else {
			indtObj.setBUS_TYP(innerAcInfo.getChildValue("BUS_TYP"));
		}
		indtObj.setTX_OPP_CD(innerAcInfo.getChildValue("TX_OPP_CD"));
		indtObj.setTX_OPP_TYP(innerAcInfo.getChildValue("TX_OPP_TYP"));
		indtObj.setTX_OPP_NM(innerAcInfo.getChildValue("TX_OPP_NM"));
		indtObj.setOPP_AC(innerAcInfo.getChildValue("OPP_AC"));
		indtObj.setDR_AMT(drAmt);
		//余额处理
		if (StringUtils.equals(updBalFlg, "0")) {
			indtObj.setBAL(innerAcBalInfObj.getCUR_AC_BAL());
			indtObj.setUPD_BAL_FLG("0");
			indtObj.setIN_CAP_STS("0");
			//序号
			ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1L);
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
		// TX_AMT defaults to AMT, and VCH_NO_TYP below defaults to "0".
		if (StringUtils.isBlank(innerAcInfo.getChildValue("TX_AMT"))) {
			indtObj.setTX_AMT(innerAcInfo.getChildValue("AMT"));
		} else {
			indtObj.setTX_AMT(innerAcInfo.getChildValue("TX_AMT"));
		}
		indtObj.setFEE_AMT(innerAcInfo.getChildValue("FEE_AMT"));
		indtObj.setMERC_ID(innerAcInfo.getChildValue("MERC_ID"));
		if (StringUtils.isBlank(innerAcInfo.getChildValue("VCH_NO_TYP"))) {
			indtObj.setVCH_NO_TYP("0");
		} else {
			indtObj.setVCH_NO_TYP(innerAcInfo.getChildValue("VCH_NO_TYP"));
		}
		indtObj.setVCH_NO(vchNo);
		indtObj.setRVS_FLG(innerAcInfo.getChildValue("RVS_FLG"));
		indtObj.setRVS_NO(innerAcInfo.getChildValue("RVS_NO"));
		indtObj.setRMK(innerAcInfo.getChildValue("RMK"));
		// Rows written here are never marked as reversal transactions.
		indtObj.setRVS_TX_FLG("N");
		indtObj.setRVS_TX_TYP("N");

		indtObj.setIAC_BAL_DRT(innerAcInfObj.getIAC_BAL_DRT());
		if (StringUtils.isBlank(innerAcInfo.getChildValue("BUS_CNL"))) {
			indtObj.setBUS_CNL(GWA.getChildValue("BUS_CNL"));
		} else {
			indtObj.setBUS_CNL(innerAcInfo.getChildValue("BUS_CNL"));
		}
		indtObj.setSYS_CNL(GWA.getChildValue("SYS_CNL"));
		int retCd = HiBaseUtils.insertRecord(ctx, indtObj);
		// An insert count of 0 returns -1 with ACM20057, the same code used for a failed register
		// insert.
		if (retCd == 0) {
			innerAcInfo.setChildValue("MSG_CD", "ACM20057");
			HiATCUtils.addMsg(ctx,"ACM20057",new String[]{});
			return -1;
		}
		return 0;
	}
}
