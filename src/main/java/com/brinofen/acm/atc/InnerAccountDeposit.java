/*
 * Posts a deposit of a positive amount to an internal account. execute validates the INP_DAT
 * request node, loads the account row from ACMTINIF and, when balances are maintained, locks or
 * creates its ACMTINBL balance row and checks its balance tag. If both the account and the request
 * allow reversal, it either registers a new reversal record in ACMTINCN or draws down an existing
 * one. It then updates the balance through the debit- or credit-direction helper chosen by
 * IAC_BAL_DRT and inserts one detail record. Each helper returns 0 on success, or a non-zero code
 * after setting MSG_CD on the request node and adding the message to ctx; execute stops at the
 * first non-zero code, and the helpers mutate the shared balance object in place so later steps
 * see the new balance.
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

public class InnerAccountDeposit {
	static HiStringManager sm = HiStringManager.getManager();
    /**
     * Zero amount used as the lower bound for input amounts and for the overdraft and
     * reversal-balance checks, and as the value the daily debit total is reset to.
     */
    private static final HiAmt zero = new HiAmt(0);
	/**
	 * Always returns 0, whether the deposit succeeds or fails. The outcome is reported only
	 * through MSG_CD on the input node (ACM00000 on success) and the message added to ctx, so
	 * callers must read that code rather than the return value.
	 */
	public static int execute(HiATLParam argsMap,HiMessageContext ctx)throws HiException{
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		HiETF GWA = HiATCUtils.getGWA(ctx);
		HiETF etf = msg.getETFBody();
		
		if(log.isInfo2Enabled())log.info("INNER AC DEPOSIT!");
		
		HiETF innerAcInfo = HiBaseUtils.getInputData(argsMap,ctx);
		// With no input node, an INP_DAT node is appended to the message body and MSG_CD is
		// written there, so the error still shows up in the body.
		if ( null == innerAcInfo) {
			innerAcInfo = etf.appendNode("INP_DAT");
			innerAcInfo.setChildValue("MSG_CD","ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075", new String[]{"INP_DAT IS NULL"});
			return 0;
		}
		
		String innerAcCd = innerAcInfo.getChildValue("AC_CD");
		String innerAcTyp = innerAcInfo.getChildValue("AC_TYP");
		String innerCapTyp = innerAcInfo.getChildValue("CAP_TYP");
		String acNm = innerAcInfo.getChildValue("AC_NM");
		String amt = innerAcInfo.getChildValue("AMT");
		String acNo = innerAcInfo.getChildValue("AC_NO");
		String txTyp = innerAcInfo.getChildValue("TX_TYP");
		String busTyp = innerAcInfo.getChildValue("BUS_TYP");
		String txCd = innerAcInfo.getChildValue("TX_CD");
		String updFlg = innerAcInfo.getChildValue("UPD_FLG");
		String ordTyp = innerAcInfo.getChildValue("ORD_TYP");
		String ordNo = innerAcInfo.getChildValue("ORD_NO");
		String rvsClsFlg = innerAcInfo.getChildValue("RVS_CLS");
		// RVS_CLS on the input defaults to "N", which turns off the reversal branch further down
		// whatever the account's setting is.
		if(StringUtils.isBlank(rvsClsFlg)){
			rvsClsFlg = "N";
		}

		if(StringUtils.isBlank(ordTyp)){
			innerAcInfo.setChildValue("MSG_CD","ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075", new String[]{"INP_DAT.ORD_TYP IS NULL"});
			return 0;
		}
		
		if(StringUtils.isBlank(ordNo)){
			innerAcInfo.setChildValue("MSG_CD","ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075", new String[]{"INP_DAT.ORD_NO IS NULL"});
			return 0;
		}
		
		// UPD_FLG accepts only blank, "Y" or "N", and blank becomes "N". Any other value ends the
		// call with ACM20075.
		if(StringUtils.isBlank(updFlg)){
			updFlg = "N";
		}else if(!StringUtils.equals(updFlg,"Y") && !StringUtils.equals(updFlg,"N")){
			innerAcInfo.setChildValue("MSG_CD","ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075", new String[]{"INP_DAT.UPD_BAL_FLG IS ERROR"});
			return 0;
		}
		
		if(StringUtils.isBlank(busTyp)){
			innerAcInfo.setChildValue("MSG_CD","ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075", new String[]{"INP_DAT.BUS_TYP IS NULL"});
			return 0;
		}
		
		if(StringUtils.isBlank(txTyp)){
			innerAcInfo.setChildValue("MSG_CD","ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075", new String[]{"INP_DAT.TX_TYP IS NULL"});
			return 0;
		}
		
		// The amount must be present and strictly positive: "0" or "-5" both end with ACM20097, so
		// the balance helpers can rely on txAmt > 0.
		if(StringUtils.isBlank(amt) || new HiAmt(amt).compareTo(zero) <= 0 ){
			innerAcInfo.setChildValue("MSG_CD","ACM20097");
			HiATCUtils.addMsg(ctx, "ACM20097", new String[]{"INP_DAT.AMT IS NULL"});
			return 0;
		}
		
		if(StringUtils.isBlank(txCd)){
			innerAcInfo.setChildValue("MSG_CD","ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075", new String[]{"INP_DAT.TX_CD IS NULL"});
			return 0;
		}

		// An explicit AC_NO wins. Otherwise the account number is the trimmed type followed by the
		// trimmed code, e.g. AC_TYP " 12" and AC_CD "3456 " give "123456".
		if(StringUtils.isBlank(acNo)){
			if(StringUtils.isBlank(innerAcCd) || StringUtils.isBlank(innerAcTyp)){
				innerAcInfo.setChildValue("MSG_CD","ACM20075");
				HiATCUtils.addMsg(ctx, "ACM20075", new String[]{"INP_DAT.AC_CD OR INP_DAT.AC_TYP IS NULL"});
				return 0;
			}
			acNo = innerAcTyp.trim()+innerAcCd.trim();
		}
		
		// Only capital type "1" is accepted, and blank defaults to it. The helpers below read
		// CAP_TYP from the input again and repeat the same blank-to-"1" default.
		if(StringUtils.isBlank(innerCapTyp)){
			innerCapTyp = "1";
		}else if(!StringUtils.equals(innerCapTyp,"1")){
			innerAcInfo.setChildValue("MSG_CD","ACM20098");
			HiATCUtils.addMsg(ctx, "ACM20098", new String[]{"CAP_TYP IS ERROR"});
			return 0;
		}
		
		String sqlInnerAcInfo = "SELECT * FROM ACMTINIF WHERE AC_NO = ?" ;
		if(log.isInfoEnabled()) log.info("Execute SQL:["+sqlInnerAcInfo+"]["+acNo+"]");
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		HiInifInfo innerAcInfObj = new HiInifInfo();
		// Only the first returned row is mapped. A null or empty result means the account does not
		// exist (ACM20034).
		List innerAcInfoList = dbUtil.execQueryBind(sqlInnerAcInfo, new String[]{acNo});
		
		/*没有此账户*/
		if(null == innerAcInfoList || innerAcInfoList.size() == 0){
			innerAcInfo.setChildValue("MSG_CD","ACM20034");
			HiATCUtils.addMsg(ctx, "ACM20034", new String[]{});
			return 0;
		}else{
			HiATCUtils.MapToObj((Map) innerAcInfoList.get(0), innerAcInfObj);
		}
		
		// The account must be in status "0"; any other status, including null, ends with ACM20004.
		if(!StringUtils.equals(innerAcInfObj.getIN_AC_STS(),"0")){
			innerAcInfo.setChildValue("MSG_CD","ACM20004");
			HiATCUtils.addMsg(ctx, "ACM20004", new String[]{});
			return 0;
		}
		// UPD_BAL_FLG "0" means balances are maintained. Any other value skips the balance lock,
		// the balance update and the output balances, and marks the detail record as not posted.
		String updBalFlg = innerAcInfObj.getUPD_BAL_FLG();
		String sqlInnerAcBalInfo = null;
		HiInblInfo innerAcBalInfObj = null;
		List innerAcBalInfoList = null;
		boolean crtInAcBalRet = false;
		boolean tagCheckRet = false;
		
		/*全局默认更新余额开关关闭时，使用参数值*/
		if(StringUtils.equals(updFlg,"Y")){
			// An input UPD_FLG of "Y" forces balance maintenance even when the account is
			// configured otherwise, while "N" leaves the account's setting in effect.
			updBalFlg = "0";
		}
		
		// Ordering sequence used when balances are not maintained; otherwise it is replaced by the
		// balance row's ORD_SEQ.
		String ordSeq = "0";
		//执行更新余额
		if(StringUtils.equals(updBalFlg, "0")){
			// FOR UPDATE locks the balance row in the current transaction, so concurrent postings
			// to the same account and capital type wait until it ends.
			sqlInnerAcBalInfo = "SELECT * FROM ACMTINBL WHERE AC_NO = ? AND CAP_TYP = ? FOR UPDATE";
			if(log.isInfoEnabled()) log.info("Execute SQL:["+sqlInnerAcBalInfo+"]["+acNo+"]["+innerCapTyp+"]");
			innerAcBalInfObj = new HiInblInfo();
			innerAcBalInfoList =  dbUtil.execQueryBind(sqlInnerAcBalInfo, new String[]{acNo, innerCapTyp});
			
			String curAcBal = null;
			HiAmt bal;
			if(null == innerAcBalInfoList || innerAcBalInfoList.size() == 0){
				// With no balance row yet, one is created and then read back with the same locking
				// query, so the balance object is always mapped from a database row. A freshly
				// created row skips the tag check below.
				crtInAcBalRet = CreateInnerAccountBalance.execute(ctx,innerAcTyp,acNo,innerCapTyp);
				if(!crtInAcBalRet){
					innerAcInfo.setChildValue("MSG_CD","ACM20065");
					HiATCUtils.addMsg(ctx, "ACM20065", new String[]{});
					return 0;
				}
				/*创建内部户的余额成功后，再次查询获取*/
				innerAcBalInfoList =  dbUtil.execQueryBind(sqlInnerAcBalInfo, new String[]{acNo, innerCapTyp});
				HiATCUtils.MapToObj((HashMap) innerAcBalInfoList.get(0), innerAcBalInfObj);
			}else{
				HiATCUtils.MapToObj((HashMap) innerAcBalInfoList.get(0), innerAcBalInfObj);
				/*已有余额表记录，校验余额表的余额标签是否有效*/
				curAcBal = innerAcBalInfObj.getCUR_AC_BAL();
				bal = new HiAmt(curAcBal);
				// The stored BAL_TAG is verified against account, capital type and current
				// balance. A mismatch (ACM20014) stops the posting before anything is written.
				tagCheckRet = CheckBalanceTag.execute(acNo,innerCapTyp,bal,innerAcBalInfObj.getBAL_TAG());
				if(!tagCheckRet){
					innerAcInfo.setChildValue("MSG_CD","ACM20014");
					HiATCUtils.addMsg(ctx, "ACM20014", new String[]{});
					return 0;
				}
			}
			// ordSeq is a String passed by value, so it keeps the stored value here. The balance
			// helper and the detail writer each add 1 to it on their own and reach the same
			// number, e.g. a stored "7" becomes 8 in both the balance row and the detail record.
			ordSeq = innerAcBalInfObj.getORD_SEQ();
		}

		int funRet = 0;
		// The reversal branch runs only when neither the account's RVS_CLS nor the input's RVS_CLS
		// is "N", and it then requires RVS_NO_TYP and RVS_NO. Account RVS_CLS "D" registers a new
		// reversal record; any other non-"N" value consumes an existing one.
		String putOrCancelFlg = "0";
		/*如果账户和输入的冲正标志都不是'N'就执行冲正的流程*/
		if(!StringUtils.equals(innerAcInfObj.getRVS_CLS(), "N") && 
				!StringUtils.equals(rvsClsFlg, "N")){
			/*校验冲正号类型和冲正号是否输入*/
			if(StringUtils.isBlank(innerAcInfo.getChildValue("RVS_NO_TYP"))){
				innerAcInfo.setChildValue("MSG_CD","ACM20054");
				HiATCUtils.addMsg(ctx, "ACM20054", new String[]{});
				return 0;
			}
			
			if(StringUtils.isBlank(innerAcInfo.getChildValue("RVS_NO"))){
				innerAcInfo.setChildValue("MSG_CD","ACM20055");
				HiATCUtils.addMsg(ctx, "ACM20055", new String[]{});
				return 0;
			}
			
			if(StringUtils.equals(innerAcInfObj.getRVS_CLS(), "D")){
				putOrCancelFlg = "0";
				funRet = putAccountTransact(innerAcInfo,GWA,ctx,log,acNo,innerAcInfObj.getIAC_BAL_DRT());
				// Any non-zero helper code (2 or -1) ends the call, and the helper has already set
				// MSG_CD.
				switch(funRet){
				case 0:
					break;
				default:
					return 0;
				}
			}else{
				putOrCancelFlg = "1";
				funRet = cancelAccountTransact(innerAcInfObj,innerAcInfo,GWA,ctx,log,acNo);
				switch(funRet){
				case 0:
					break;
				default:
					return 0;
				}
			}
		}
		
		/*更新余额*/
		if(StringUtils.equals(updBalFlg, "0")){
			//借方更新
			if(StringUtils.equals(innerAcInfObj.getIAC_BAL_DRT(), "D")){
				// The account's IAC_BAL_DRT picks the helper: "D" lowers the balance by the amount
				// and "C" raises it. With any other value no balance changes, but the detail
				// record is still written with the locked, unchanged balance.
				funRet = innerAcBalDrUpdate(etf,innerAcInfObj,innerAcBalInfObj,innerAcInfo,GWA,ctx,log,acNo,ordSeq);
				switch(funRet){
				case 0:
					break;
				default:
					return 0;
				}
			}
			//贷方更新
			if(StringUtils.equals(innerAcInfObj.getIAC_BAL_DRT(), "C")){
				funRet = innerAcBalCrUpdate(etf,innerAcBalInfObj,innerAcInfo,GWA,ctx,log,acNo,innerAcInfObj,ordSeq);
				switch(funRet){
				case 0:
					break;
				default:
					return 0;
				}
			}
		}

		/*添加内部户明细*/
		funRet = writeInnerAcDrCrDetail(innerAcInfObj,innerAcBalInfObj,innerAcInfo,GWA,ctx,log,putOrCancelFlg,acNo,updBalFlg,ordSeq);
		// The detail record is written on every path that reaches this point, with or without
		// balance maintenance. An insert failure here is the last point at which the posting is
		// still reported as failed.
		switch(funRet){
		case 0:
			break;
		default:
			return 0;
		}

		//返回信息 从内部户余额表ACMTINBL中提取 
		HiETF outInnerAcInf = HiBaseUtils.getOutputData(ctx);
		// innerAcBalInfObj is non-null only when balances are maintained, so the output balances
		// are filled only then; they carry the values the balance helper just wrote.
		if(StringUtils.equals(updBalFlg, "0")){
			outInnerAcInf.setChildValue("CAP_TYP",String.valueOf(innerAcBalInfObj.getCAP_TYP()));
			outInnerAcInf.setChildValue("CUR_AC_BAL",String.valueOf(innerAcBalInfObj.getCUR_AC_BAL()));
			outInnerAcInf.setChildValue("UAVA_BAL",String.valueOf(innerAcBalInfObj.getUAVA_BAL()));
		}
		innerAcInfo.setChildValue("MSG_CD","ACM00000");
		HiATCUtils.addMsg(ctx, "ACM00000", new String[]{});
		return 0;
	}
	
	/**
	 *	处理账户冲正记录增加
	 */
	public static int putAccountTransact(HiETF innerAcInfo,HiETF GWA,HiMessageContext ctx,Logger log,String acNo,String iacBalDrt) throws HiException{
		if(log.isInfo2Enabled())log.info("PUB ACCOUNT!");
		String capTyp = innerAcInfo.getChildValue("CAP_TYP");
		
		if(StringUtils.isBlank(capTyp)){
			capTyp = "1";
		}
		
		/*把此记录添加到冲正登记簿中*/
		HiIncnInfo incnObj = new HiIncnInfo();
		
		incnObj.setAC_NO(acNo);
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
		// BAL_DC_FLG stores the account's balance direction as it stands at registration.
		incnObj.setBAL_DC_FLG(iacBalDrt);
		incnObj.setRMK(innerAcInfo.getChildValue("RMK"));
		incnObj.setTX_CD(innerAcInfo.getChildValue("TX_CD"));
		incnObj.setRVS_JRN(innerAcInfo.getChildValue("VCH_NO"));
		incnObj.setLAST_RVS_JRN(GWA.getChildValue("JRN_NO"));
		int retCd = HiBaseUtils.insertRecord(ctx, incnObj);
		
		if(retCd == 0){
			innerAcInfo.setChildValue("MSG_CD","ACM20057");
			HiATCUtils.addMsg(ctx, "ACM20057", new String[]{});
			return 2;
		}
		return 0;
	}
	
	/**
	 * 处理账户冲正记录更改
	 */
	public static int cancelAccountTransact(HiInifInfo innerAcInfObj,HiETF innerAcInfo,HiETF GWA,HiMessageContext ctx, Logger log,String acNo) throws HiException{
		// Draws part or all of this amount from an existing reversal record, which is locked with
		// FOR UPDATE. With RVS_BAL 100: AMT 30 leaves 70 and keeps status "0"; AMT 100 leaves 0
		// and sets status "1"; AMT 120 gives -20 and is rejected with ACM20027. Returns 0 on
		// success, 2 for a missing, closed or unchanged record, and -1 for a rejected amount.
		if(log.isInfo2Enabled())log.info("CANCEL ACCOUNT !");
		HiIncnInfo incnInfObj = new HiIncnInfo();
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		
		String capTyp = innerAcInfo.getChildValue("CAP_TYP");
		if(StringUtils.isBlank(capTyp)){
			capTyp = "1";
		}
		
		String sqlQryIncn = "SELECT * FROM ACMTINCN WHERE AC_NO = ? AND CAP_TYP = ? AND RVS_NO_TYP = ? AND RVS_NO = ? FOR UPDATE";
		if(log.isInfoEnabled()) log.info("Execute SQL:["+sqlQryIncn+"]["+acNo+"]["+capTyp+"]["+innerAcInfo.getChildValue("RVS_NO_TYP")+"]["+innerAcInfo.getChildValue("RVS_NO")+"]");
		List qryIncnInfoList = dbUtil.execQueryBind(sqlQryIncn,new String[]{acNo,capTyp,innerAcInfo.getChildValue("RVS_NO_TYP"),innerAcInfo.getChildValue("RVS_NO")});
		
		/*
		 * 数据库记录可能不存在
		 * 这里增加对查询结果是否返回正常数据条目提供保护
		 * 如果为空，直接返回2
		 * */
		if(null != qryIncnInfoList && qryIncnInfoList.size() != 0){
			HiATCUtils.MapToObj((HashMap) qryIncnInfoList.get(0), incnInfObj);
		}
		
		// The size test comes first, so RVS_STS is read only from a mapped row. A record whose
		// status is not "0", such as one closed by a full reversal, is treated the same as a
		// missing one.
		if( qryIncnInfoList==null ||  qryIncnInfoList.size()==0 || !StringUtils.equals(incnInfObj.getRVS_STS(),"0")){
			innerAcInfo.setChildValue("MSG_CD","ACM20028");
			HiATCUtils.addMsg(ctx, "ACM20028", new String[]{});
			return 2;
		}else{
			HiAmt txAmt = new HiAmt(innerAcInfo.getChildValue("AMT"));
			HiAmt rvsBal = new HiAmt(incnInfObj.getRVS_BAL());
			HiAmt putBal = rvsBal.sub(txAmt);
			
			// RVS_MAX_SEQ is raised by one through HiAmt arithmetic and written in both update
			// paths, so every full or partial draw-down is counted on the record.
			String rvsMaxSeq = new HiAmt(incnInfObj.getRVS_MAX_SEQ()).add(new HiAmt(1)).toString();
			if(putBal.compareTo(zero)<0){
				innerAcInfo.setChildValue("MSG_CD","ACM20027");
				HiATCUtils.addMsg(ctx, "ACM20027", new String[]{});
				return -1;
			}
			
			// An exact match closes the record with status "1" and a zero balance. The update is
			// keyed by the four columns in condList.
			if(putBal.compareTo(zero)==0){
				HiIncnInfo incnObj = new HiIncnInfo();
				ArrayList<String> condList = new ArrayList<String>();
				condList.add("AC_NO");
				condList.add("CAP_TYP");
				condList.add("RVS_NO_TYP");
				condList.add("RVS_NO");
				incnObj.setRVS_STS("1");
				incnObj.setRVS_BAL(putBal.toString());
				incnObj.setRVS_MAX_SEQ(rvsMaxSeq);
				incnObj.setAC_NO(acNo);
				incnObj.setCAP_TYP(capTyp);
				incnObj.setRVS_NO_TYP(innerAcInfo.getChildValue("RVS_NO_TYP"));
				incnObj.setRVS_NO(innerAcInfo.getChildValue("RVS_NO"));
				incnObj.setLAST_RVS_JRN(GWA.getChildValue("JRN_NO"));
				
				int retCd = HiBaseUtils.updateRecord(ctx, incnObj, condList);
				
				if(retCd == 0){
					innerAcInfo.setChildValue("MSG_CD","ACM20028");
					HiATCUtils.addMsg(ctx, "ACM20028", new String[]{});
					return 2;
				}
			}else if (putBal.compareTo(zero)>0){
				// A partial draw-down is refused with ACM20016 when the account's RVS_TYP is "0".
				// Other types keep the record open with the reduced balance.
				if(StringUtils.equals(innerAcInfObj.getRVS_TYP(), "0")){
					innerAcInfo.setChildValue("MSG_CD","ACM20016");
					HiATCUtils.addMsg(ctx, "ACM20016", new String[]{});
					return -1;
				}
				
				// This repeats putBal, e.g. 100 - 30 = 70.
				rvsBal = rvsBal.sub(txAmt);
				HiIncnInfo incnObj = new HiIncnInfo();
				ArrayList<String> condList = new ArrayList<String>();
				condList.add("AC_NO");
				condList.add("CAP_TYP");
				condList.add("RVS_NO_TYP");
				condList.add("RVS_NO");
				incnObj.setRVS_BAL(rvsBal.toString());
				incnObj.setRVS_MAX_SEQ(rvsMaxSeq);
				incnObj.setAC_NO(acNo);
				incnObj.setCAP_TYP(capTyp);
				incnObj.setRVS_NO_TYP(innerAcInfo.getChildValue("RVS_NO_TYP"));
				incnObj.setRVS_NO(innerAcInfo.getChildValue("RVS_NO"));
				incnObj.setLAST_RVS_JRN(GWA.getChildValue("JRN_NO"));
				
				int retCd = HiBaseUtils.updateRecord(ctx, incnObj, condList);
				
				if(retCd == 0){
					innerAcInfo.setChildValue("MSG_CD","ACM20028");
					HiATCUtils.addMsg(ctx, "ACM20028", new String[]{});
					return 2;
				}
			} 
		} 
		return 0;
	}
	
	/**
	 * Applies the deposit to a debit-direction balance: the current balance drops by the amount
	 * (500 - 300 = 200) and the new balance gets a fresh BAL_TAG. The overdraft test compares the
	 * amount with the free balance CUR_AC_BAL - UAVA_BAL. With 500 current and 100 unavailable the
	 * free balance is 400, so 300 passes, while 450 leaves 50 uncovered and is refused with
	 * ACM20012 when BAL_RED_DRT is "N". Returns 2 if the update changes no row.
	 */
	public static int innerAcBalDrUpdate(HiETF etf, HiInifInfo innerAcInfObj,HiInblInfo innerAcBalInfObj, HiETF innerAcInfo, HiETF GWA,HiMessageContext ctx, Logger log,String acNo,String ordSeq) throws HiException{
		/***************更新内部户账户余额表** **********************/
		if(log.isInfo2Enabled())log.info("DR UPD!");
		String capTyp = innerAcInfo.getChildValue("CAP_TYP");
		if(StringUtils.isBlank(capTyp)){
			capTyp = "1";
		}
		/*更改账户信息*/
		HiAmt lastBalAmt = new HiAmt(innerAcBalInfObj.getLAST_AC_BAL());
		HiAmt txAmt = new HiAmt(innerAcInfo.getChildValue("AMT"));
		HiAmt curBal = new HiAmt(innerAcBalInfObj.getCUR_AC_BAL());
		HiAmt uavaBal = new HiAmt(innerAcBalInfObj.getUAVA_BAL());
		
		/*最后记账日期*/
		String lastAcDate = innerAcBalInfObj.getUPD_DT();
		/*会计日期*/
		String acDt = GWA.getChildValue("AC_DT");
		//借方累计发生额
		HiAmt lastDrBal = new HiAmt(innerAcBalInfObj.getLAST_DR_BAL());
		//贷方累计发生额
		HiAmt lastCrBal = new HiAmt(innerAcBalInfObj.getLAST_CR_BAL());
		HiAmt drBal = new HiAmt(innerAcBalInfObj.getDR_BAL());
		HiAmt crBal = new HiAmt(innerAcBalInfObj.getCR_BAL());
		
		// The amount is added to CR_BAL in this helper just as in the credit-direction one.
		crBal = crBal.add(txAmt);
		//会计日期昨日 置该余额为上一笔余额
		if(acDt.compareTo(lastAcDate) > 0){
			// First posting on a later accounting date: the previous day's closing balance and
			// totals become the LAST_ values, CR_BAL restarts at the amount and DR_BAL at zero.
			// Dates are compared as strings, which orders correctly only for digit dates of equal
			// width.
			lastBalAmt = new HiAmt(innerAcBalInfObj.getCUR_AC_BAL());
			lastAcDate = acDt;
			
			lastDrBal = new HiAmt(innerAcBalInfObj.getDR_BAL());
			lastCrBal = new HiAmt(innerAcBalInfObj.getCR_BAL());
			crBal = new HiAmt(innerAcInfo.getChildValue("AMT"));
			drBal = zero;
		}else if(acDt.compareTo(lastAcDate) < 0){
			// Back-dated posting, where AC_DT is earlier than the stored UPD_DT: LAST_AC_BAL falls
			// by the amount and LAST_CR_BAL rises by it, while UPD_DT keeps the later date. A
			// same-day posting changes only CR_BAL.
			lastBalAmt = lastBalAmt.sub(txAmt);
			lastCrBal = lastCrBal.add(txAmt);
		}
		
		HiAmt acBal;
		HiAmt odAmt = zero;
		HiAmt maxBal;
		
		// A free balance of zero or less leaves the whole amount uncovered.
		maxBal = curBal.sub(uavaBal);
		if(maxBal.compareTo(zero)>0){
			odAmt = new HiAmt(innerAcInfo.getChildValue("AMT"));
			odAmt = odAmt.sub(maxBal);
		}else{
			odAmt = new HiAmt(innerAcInfo.getChildValue("AMT"));
		}
	
		/*只有余额允许透支的账户才有透支金额*/
		if(odAmt.compareTo(zero) > 0 && StringUtils.equals(innerAcInfObj.getBAL_RED_DRT(), "N")){
			innerAcInfo.setChildValue("MSG_CD","ACM20012");
			HiATCUtils.addMsg(ctx, "ACM20012", new String[]{});
			return -1;
		}
		
		acBal = curBal.sub(txAmt);
		String crtBalTag = CreatBalanceTag.execute(acNo, capTyp, acBal);

		// NumberUtils.toLong yields 0 for a blank or non-numeric sequence, so a missing ORD_SEQ
		// becomes 1.
		ordSeq=String.valueOf( NumberUtils.toLong(ordSeq) + 1);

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
		// Keyed by AC_NO and CAP_TYP, which is the row locked in execute.
		int retCd = HiBaseUtils.updateRecord(ctx, innerAcBalInfObj, condList);
		
		if(retCd == 0){
			innerAcInfo.setChildValue("MSG_CD","ACM20061");
			HiATCUtils.addMsg(ctx, "ACM20061", new String[]{});
			return 2;
		}
		return 0;
	}

	/**
	 * Credit-direction counterpart of innerAcBalDrUpdate: the balance rises by the amount (200 +
	 * 50 = 250), and a back-dated posting raises LAST_AC_BAL instead of lowering it. Since the
	 * amount is positive, the result is negative only when the stored balance was already below
	 * minus the amount, e.g. -80 + 50 = -30. That case is refused with ACM20012 when BAL_RED_DRT
	 * is "N".
	 */
	public static int innerAcBalCrUpdate(HiETF etf, HiInblInfo innerAcBalInfObj, HiETF innerAcInfo, HiETF GWA, HiMessageContext ctx, Logger log, String acNo, HiInifInfo innerAcInfObj,String ordSeq) throws HiException{
		/***************更新内部户账户余额表****************************/
		if(log.isInfo2Enabled())log.info("CR UPD!");
		String capTyp = innerAcInfo.getChildValue("CAP_TYP");
		if(StringUtils.isBlank(capTyp)){
			//判断余额占用类型是否为空 若为空则默认为1:现金
			capTyp = "1";
		}
		/*更改账户信息*/
		HiAmt lastBalAmt = new HiAmt(innerAcBalInfObj.getLAST_AC_BAL());
		HiAmt txAmt = new HiAmt(innerAcInfo.getChildValue("AMT"));
		HiAmt curBal = new HiAmt(innerAcBalInfObj.getCUR_AC_BAL());
		
		/*最后记账日期*/
		String lastAcDate = innerAcBalInfObj.getUPD_DT();
		/*会计日期*/
		String acDt = GWA.getChildValue("AC_DT");
		//借方累计发生额
		HiAmt lastDrBal = new HiAmt(innerAcBalInfObj.getLAST_DR_BAL());
		//贷方累计发生额
		HiAmt lastCrBal = new HiAmt(innerAcBalInfObj.getLAST_CR_BAL());
		HiAmt drBal = new HiAmt(innerAcBalInfObj.getDR_BAL());
		HiAmt crBal = new HiAmt(innerAcBalInfObj.getCR_BAL());
		
		crBal = crBal.add(txAmt);
		//会计日期昨日 置该余额为上一笔余额
		if(acDt.compareTo(lastAcDate) > 0){
			lastBalAmt = new HiAmt(innerAcBalInfObj.getCUR_AC_BAL());
			lastAcDate = acDt;
			lastDrBal = new HiAmt(innerAcBalInfObj.getDR_BAL());
			lastCrBal = new HiAmt(innerAcBalInfObj.getCR_BAL());
			crBal = new HiAmt(innerAcInfo.getChildValue("AMT"));
			drBal = zero;
		}else if(acDt.compareTo(lastAcDate) < 0){
			lastBalAmt = lastBalAmt.add(txAmt);
			lastCrBal = lastCrBal.add(txAmt);
		}
		
		HiAmt acBal = curBal.add(txAmt);
		if(acBal.compareTo(zero)<0){
		String balRedDrt = innerAcInfObj.getBAL_RED_DRT();
			//判断余额是否可以透支(Y可以,N不可以)
			if(StringUtils.equals("N", balRedDrt)){
				innerAcInfo.setChildValue("MSG_CD","ACM20012");
				HiATCUtils.addMsg(ctx, "ACM20012", new String[]{});
				return -1;
			}
		}
		
		String crtBalTag = CreatBalanceTag.execute(acNo, capTyp, acBal);
		
		ordSeq=String.valueOf( NumberUtils.toLong(ordSeq) + 1);
		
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

		if(retCd == 0){
			innerAcInfo.setChildValue("MSG_CD","ACM20061");
			HiATCUtils.addMsg(ctx, "ACM20061", new String[]{});
			return 2;
		}
		return 0;
	}
	
	//插入内部户明细表：
	/*
	 * innerAcInfObj  内部户账户表
	 * innerAcBalInfObj  内部户账户余额表
	 * putOrCnelFlg 冲正标志(是否需要登记内部户帐冲正登记簿)
	 * updBalFlg 更新余额标志
	 * ordSeq 记账顺序号
	 */
	public static int writeInnerAcDrCrDetail(HiInifInfo innerAcInfObj, HiInblInfo innerAcBalInfObj,HiETF innerAcInfo,HiETF GWA, HiMessageContext ctx, Logger log,String putOrCnelFlg,String acNo,String updBalFlg,String ordSeq)	throws HiException {

		// Builds and inserts one detail record for the posting, with the amount in CR_AMT and
		// several fields falling back to GWA values when the input leaves them blank. Returns -1
		// with ACM20057 when the insert reports 0 rows.
		if(log.isInfo2Enabled())log.info("WITE INNER DETIAL!");
		String crAmt = String.valueOf(innerAcInfo.getChildValue("AMT"));
		String jrnSeq = GWA.getChildValue("JRN_SEQ");

		// The detail record takes GWA's current JRN_SEQ and GWA is advanced by one, so a later
		// detail written with the same GWA gets the next number; a blank counter is stored back as
		// 1.
		GWA.setChildValue("JRN_SEQ", String.valueOf(NumberUtils.toInt(jrnSeq) + 1));
		// The voucher number falls back to the journal number JRN_NO when VCH_NO is blank.
		String vchNo = StringUtils.isBlank(innerAcInfo.getChildValue("VCH_NO")) ? GWA.getChildValue("JRN_NO"):innerAcInfo.getChildValue("VCH_NO");
		
		String capTyp = innerAcInfo.getChildValue("CAP_TYP");
		if(StringUtils.isBlank(capTyp)){
			//判断余额占用类型是否为空 若为空则默认为1:现金
			capTyp = "1";
		}
		HiIndtInfo indtObj  = new  HiIndtInfo();
		indtObj.setSYS_DT(GWA.getChildValue("TX_DT"));//系统日期
		indtObj.setSYS_TM(GWA.getChildValue("TX_TM"));//系统时间
		indtObj.setJRN_NO(GWA.getChildValue("JRN_NO"));//交易流水号
		indtObj.setJRN_SEQ(jrnSeq);//交易流水顺序号
		indtObj.setAC_NO(acNo);//账号
		indtObj.setCAP_TYP(capTyp);//余额占用类型
		indtObj.setCCY("CNY");//币种  暂时默认为CNY
		indtObj.setIN_AC_TYP(innerAcInfObj.getIN_AC_TYP());//账户类型   在内部账户表中提取
		indtObj.setOLD_TX_DT(innerAcInfo.getChildValue("TX_DT"));//原交易日期
		indtObj.setOLD_TX_TM(innerAcInfo.getChildValue("TX_TM"));//原交易时间
		indtObj.setAC_DT(GWA.getChildValue("AC_DT"));//会计日期
		indtObj.setTX_CD(innerAcInfo.getChildValue("TX_CD"));//交易代码
		if(StringUtils.isBlank(innerAcInfo.getChildValue("TX_TYP"))){//交易类型  当输入的交易类型值为空时，取GWA中的值
			indtObj.setTX_TYP(GWA.getChildValue("TX_TYP"));
		}else{
			indtObj.setTX_TYP(innerAcInfo.getChildValue("TX_TYP"));
		}
		if(StringUtils.isBlank(innerAcInfo.getChildValue("BUS_TYP"))){//业务类型  当输入的业务类型值为空时，取GWA中的值
			indtObj.setBUS_TYP(GWA.getChildValue("BUS_TYP"));
		}else{
			indtObj.setBUS_TYP(innerAcInfo.getChildValue("BUS_TYP"));
		}
		indtObj.setTX_OPP_CD(innerAcInfo.getChildValue("TX_OPP_CD"));//交易对方代码
		indtObj.setTX_OPP_TYP(innerAcInfo.getChildValue("TX_OPP_TYP"));//交易对方类型
		indtObj.setTX_OPP_NM(innerAcInfo.getChildValue("TX_OPP_NM"));//交易对方名称
		indtObj.setOPP_AC(innerAcInfo.getChildValue("OPP_AC"));//对方账号ID
		indtObj.setCR_AMT(crAmt);//贷方发生额
		// A posted detail carries the balance already updated in innerAcBalInfObj and the stored
		// ORD_SEQ plus 1, matching the balance row. An unposted detail gets flags "1" and "2" with
		// no BAL or ORD_SEQ, and innerAcBalInfObj, null in that case, is never read.
		if(StringUtils.equals(updBalFlg,"0")){//余额
			indtObj.setBAL(innerAcBalInfObj.getCUR_AC_BAL());
			indtObj.setUPD_BAL_FLG("0");//账户是否更新余额  根据是否记账
			indtObj.setIN_CAP_STS("0");//内部户入帐状态
			ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1);
			indtObj.setORD_SEQ(ordSeq);
		}else{
			indtObj.setUPD_BAL_FLG("1");
			indtObj.setIN_CAP_STS("2");//内部户入帐状态
		}
		indtObj.setTX_DESC(innerAcInfo.getChildValue("TX_DESC"));//交易描述
		indtObj.setORD_TYP(innerAcInfo.getChildValue("ORD_TYP"));//交易订单号类型
		indtObj.setORD_NO(innerAcInfo.getChildValue("ORD_NO"));//交易订单号
		indtObj.setAC_PROV(innerAcInfObj.getAC_PROV());//所属省行
		indtObj.setAC_CITY(innerAcInfObj.getAC_CITY());//所属市行
		indtObj.setAC_ORG(innerAcInfObj.getAC_ORG());//所属分行
		
		// The business amount defaults to the posted amount when TX_AMT is blank.
		if(StringUtils.isBlank(innerAcInfo.getChildValue("TX_AMT"))){//业务金额
			indtObj.setTX_AMT(innerAcInfo.getChildValue("AMT"));
		}else{
			indtObj.setTX_AMT(innerAcInfo.getChildValue("TX_AMT"));
		}
		
		indtObj.setFEE_AMT(innerAcInfo.getChildValue("FEE_AMT"));//手续费
		indtObj.setMERC_ID(innerAcInfo.getChildValue("MERC_ID"));//商户代码
		if(StringUtils.isBlank(innerAcInfo.getChildValue("VCH_NO_TYP"))){
			indtObj.setVCH_NO_TYP("0");//如果输入的凭证种类为空 则默认为0
		}else{
			indtObj.setVCH_NO_TYP(innerAcInfo.getChildValue("VCH_NO_TYP"));//凭证种类
		}
		indtObj.setVCH_NO(vchNo);//凭证号码
		indtObj.setRVS_FLG(innerAcInfo.getChildValue("RVS_FLG"));//冲正标识
		indtObj.setRVS_NO(innerAcInfo.getChildValue("RVS_NO"));//冲正单号/冲正流水号
		indtObj.setRMK(innerAcInfo.getChildValue("RMK"));//摘要信息
		indtObj.setRVS_TX_FLG("N");//被冲标识
		indtObj.setRVS_TX_TYP("N");//被冲正交易类型
		indtObj.setIAC_BAL_DRT(innerAcInfObj.getIAC_BAL_DRT());//记账方向
		if(StringUtils.isBlank(innerAcInfo.getChildValue("BUS_CNL"))){//业务渠道    若没有输入则取GWA中的值
			indtObj.setBUS_CNL(GWA.getChildValue("BUS_CNL"));
		}else{
			indtObj.setBUS_CNL(innerAcInfo.getChildValue("BUS_CNL"));
		}
		//设置系统渠道
		indtObj.setSYS_CNL(GWA.getChildValue("SYS_CNL"));
		
		int retCd = HiBaseUtils.insertRecord(ctx, indtObj);
		
		if(retCd == 0){
			innerAcInfo.setChildValue("MSG_CD","ACM20057");
			HiATCUtils.addMsg(ctx, "ACM20057", new String[]{});
			return -1;
		}
		return 0;
	}
}
