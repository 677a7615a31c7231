/*
 * Validates a deposit request, applies the credit to the account's balance row, then writes one
 * detail record and returns the new balances. execute checks and defaults the input fields, loads
 * the account master from ACMTACIN and locks the ACMTACBL balance row, creating that row first if
 * it is absent. It then calls updMainAcBal and, only if that returns 0, writeMainAcDrCrDetail. The
 * three methods share the input node mainAcInfo, the GWA node and one HiAcblInfo object, which
 * updMainAcBal rewrites in place so that later steps see the post-deposit figures. Each failure
 * sets MSG_CD on the input node and records the same code through HiATCUtils.addMsg, and execute
 * returns 0 on every path, so callers must read MSG_CD.
 */
package com.brinofen.acm.atc;

import com.brinofen.acmentity.HiAcblInfo;
import com.brinofen.acmentity.HiAcinInfo;
import com.brinofen.acmentity.HiCddtInfo;
import com.brinofen.acmpub.atc.CheckBalanceTag;
import com.brinofen.acmpub.atc.CreatBalanceTag;
import com.brinofen.acmpub.atc.CreateMainAccountBalance;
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

/**
 * 存款交易，处理存款到主账户的流程，并对上送的入账金额进行判断，如果判断不合法，交易失败。
 */
public class MainAccountDeposit {
    /**
     * Shared zero amount, used as the baseline for sign checks and as the default for limits and
     * opening balances.
     */
    private static final HiAmt zero = new HiAmt(0);

    /**
     * Returns 0 whatever the outcome; success is marked by MSG_CD ACM00000, and every rejection
     * leaves its own code in MSG_CD.
     */
    public static int execute(HiATLParam argsMap,
            HiMessageContext ctx) throws HiException {
        HiMessage mess = ctx.getCurrentMsg();
        HiETF root = mess.getETFBody();
        // GWA supplies fallback date, time and journal values, and writeMainAcDrCrDetail advances
        // its JRN_SEQ.
        HiETF GWA = HiATCUtils.getGWA(ctx);
        Logger log = HiLog.getLogger(mess);        

        //获取输入节点
        HiETF mainAcInfo = HiBaseUtils.getInputData(argsMap, ctx);//主账户信息
        if (log.isInfo2Enabled()) {
            log.info("Main AC Deposit!");
        }
        // With no input node, an INP_DAT node is appended to the body so that MSG_CD still has a
        // place to be written.
        if (null == mainAcInfo) {
            mainAcInfo = root.appendNode("INP_DAT");
            mainAcInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[] { "INP_DAT IS NULL" });
            return 0;
        }

        String mainAc = mainAcInfo.getChildValue("AC_NO"); //主账户
        String mainCapTyp = mainAcInfo.getChildValue("CAP_TYP");//资金类型
        String amt = mainAcInfo.getChildValue("AMT");//金额
        String txCd = mainAcInfo.getChildValue("TX_CD");//交易代码
        String txDt = mainAcInfo.getChildValue("TX_DT");//交易日期
        String txTm = mainAcInfo.getChildValue("TX_TM");//交易时间
        String maxChkFlg = mainAcInfo.getChildValue("MAX_CHK_FLG");//检查最大余额标志
        String minChkFlg = mainAcInfo.getChildValue("MIN_CHK_FLG");//检查最小余额标志
        String txTyp = mainAcInfo.getChildValue("TX_TYP");//交易类型
        String busTyp = mainAcInfo.getChildValue("BUS_TYP");//业务类型
        String ordTyp = mainAcInfo.getChildValue("ORD_TYP");//订单类型
        String ordNo = mainAcInfo.getChildValue("ORD_NO");//订单号

        // Required fields are checked one at a time, and the first blank one ends the call, so
        // later fields go unchecked.
        if (StringUtils.isBlank(ordTyp)) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[] { "INP_DAT.ORD_TYP IS NULL" });
            return 0;
        }
        if (StringUtils.isBlank(ordNo)) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[] { "INP_DAT.ORD_NO IS NULL" });
            return 0;
        }        
        if (StringUtils.isBlank(busTyp)) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[] { "INP_DAT.BUS_TYP IS NULL" });
            return 0;
        }
        if (StringUtils.isBlank(txTyp)) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[] { "INP_DAT.TX_TYP IS NULL" });
            return 0;
        }
        

        // Blank flags default to checking the maximum balance (Y) and not the minimum (N); because
        // defaulting happens before the Y/N validation, only an explicitly supplied other value is
        // rejected.
        if (StringUtils.isBlank(maxChkFlg)) {
            maxChkFlg = "Y";
        }
        if (StringUtils.isBlank(minChkFlg)) {
            minChkFlg = "N";
        }

        // A blank date or time falls back to the GWA values, but only in these locals; the input
        // node keeps its blanks.
        if (StringUtils.isBlank(txDt)) {
            txDt = GWA.getChildValue("TX_DT");
        }
        if (StringUtils.isBlank(txTm)) {
            txTm = GWA.getChildValue("TX_TM");
        }

        // Only an exact "Y" or "N" passes, so for example a lowercase "y" is rejected with
        // ACM20098.
        if (!(StringUtils.equals("Y", maxChkFlg) || StringUtils.equals("N",
                maxChkFlg))) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20098");
            HiATCUtils.addMsg(ctx, "ACM20098",
                    new String[] { "INP_DAT.MAX_CHK_FLG IS ERROR" });
            return 0;
        }
        if (!(StringUtils.equals("Y", minChkFlg) || StringUtils.equals("N",
                minChkFlg))) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20098");
            HiATCUtils.addMsg(ctx, "ACM20098",
                    new String[] { "INP_DAT.MIN_CHK_FLG IS ERROR" });
            return 0;
        }

        if (StringUtils.isBlank(txCd)) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[] { "INP_DAT.TX_CD IS NULL" });
            return 0;
        }
        if (StringUtils.isBlank(mainAc)) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[] { "INP_DAT.AC_NO IS NULL" });
            return 0;
        }
        // Capital type must be one of "1", "2" or "6"; any other value gets the same ACM20075
        // message as a blank one.
        if (StringUtils.isBlank(mainCapTyp) || (!StringUtils.equals(mainCapTyp, "1")&&
        		!StringUtils.equals(mainCapTyp,"2")&&!StringUtils.equals(mainCapTyp,"6"))) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[] { "INP_DAT.CAP_TYP IS NULL" });
            return 0;
        }
        if (StringUtils.isBlank(amt)) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[] { "INP_DAT.AMT IS NULL" });
            return 0;
        } else {
            // The amount must be strictly positive, so "0" or "-5" gives ACM20097; updMainAcBal
            // therefore only receives positive amounts from here.
            if (new HiAmt(amt)
                    .compareTo(zero) <= 0) {
                mainAcInfo.setChildValue("MSG_CD", "ACM20097");
                HiATCUtils.addMsg(ctx, "ACM20097", new String[] {});
                return 0;
            }
        }

        //查询主账户信息 ACMTACIN
        String sqlMainAcInfo = "SELECT * FROM ACMTACIN WHERE AC_NO = ?";
        if (log.isInfoEnabled()) {
            log.info("Execute SQL:[" + sqlMainAcInfo + "][" + mainAc + "]");
        }

        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        HiAcinInfo mainAcInfObj = new HiAcinInfo();
        // Only the first returned row is mapped into the master object; no row gives ACM20034.
        List mainAcInfoList = dbUtil.execQueryBind(sqlMainAcInfo,
                new String[] { mainAc });
        if (null == mainAcInfoList || mainAcInfoList.size() == 0) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20034");
            HiATCUtils.addMsg(ctx, "ACM20034", new String[] {});
            return 0;
        } else {
            HiATCUtils.MapToObj((Map) mainAcInfoList.get(0), mainAcInfObj);
            // Account status "1" rejects the deposit with ACM20004.
            if (StringUtils.equals(mainAcInfObj.getAC_STS(), "1")) {
                mainAcInfo.setChildValue("MSG_CD", "ACM20004");
                HiATCUtils.addMsg(ctx, "ACM20004", new String[] {});
                return 0;
            }
        }

        //查询账户余额信息
        String sqlMainAcBalInfo = "SELECT * FROM ACMTACBL WHERE AC_NO = ? AND CAP_TYP = ? FOR UPDATE";
        if (log.isInfoEnabled()) {
            log.info("Execute SQL:[" + sqlMainAcBalInfo + "][" + mainAc + "]["
                    + mainCapTyp + "]");
        }

        // FOR UPDATE keeps this balance row locked for the rest of the database transaction, so
        // the read-modify-write in updMainAcBal works on a value that no concurrent transaction
        // can change in between.
        List mainAcBalInfoList = dbUtil.execQueryBind(sqlMainAcBalInfo,
                new String[] { mainAc, mainCapTyp });
        HiAcblInfo mainAcBalInfObj = new HiAcblInfo();
        // When no balance row exists, one is created using the master's account type and then
        // re-read under the lock; the balance-tag check is skipped for this fresh row.
        if (null == mainAcBalInfoList || mainAcBalInfoList.size() == 0) {
            //账户余额表信息不存在，则创建主账户余额信息
            boolean crtAcBal = CreateMainAccountBalance.execute(ctx, mainAcInfObj.getAC_TYP(),mainAc, mainCapTyp);
            if (!crtAcBal) {
                mainAcInfo.setChildValue("MSG_CD", "ACM20065");
                HiATCUtils.addMsg(ctx, "ACM20065", new String[] {});
                return 0;
            }
            //重新查询该账户余额信息
            mainAcBalInfoList = dbUtil.execQueryBind(sqlMainAcBalInfo,
                    new String[] { mainAc, mainCapTyp });
            HiATCUtils.MapToObj((HashMap) mainAcBalInfoList.get(0),
                    mainAcBalInfObj);
        } else {
            HiATCUtils.MapToObj((HashMap) mainAcBalInfoList.get(0),
                    mainAcBalInfObj); //赋对象值

            String curAcBal = mainAcBalInfObj.getCUR_AC_BAL();
            HiAmt bal = new HiAmt(curAcBal);
            // For an existing row, the stored BAL_TAG must agree with the account, capital type
            // and current balance; a mismatch gives ACM20014 before anything is changed.
            boolean tagCheckRet = CheckBalanceTag.execute(mainAc, mainCapTyp,
                    bal, mainAcBalInfObj.getBAL_TAG());
            if (!tagCheckRet) {
                mainAcInfo.setChildValue("MSG_CD", "ACM20014");
                HiATCUtils.addMsg(ctx, "ACM20014", new String[] {});
                return 0;
            }
        }

        // Both later methods add 1 to this same starting value, because the string is passed by
        // value, so the balance row and the detail record get the same sequence; for example, a
        // stored "41" becomes 42 in both.
        String ordSeq = mainAcBalInfObj.getORD_SEQ();
        int funRet = 0;
        
        //主账户余额更新
        funRet = updMainAcBal(root, mainAcInfo, mainAcInfObj, mainAcBalInfObj,
                ctx, log, GWA, maxChkFlg, minChkFlg, argsMap, ordSeq);

        // A non-zero result means the callee has already set MSG_CD, so execute simply stops.
        switch (funRet) {
        case 0:
            break;
        default:
            return 0;
        }
        
        //记录主账户明细
        funRet = writeMainAcDrCrDetail(mainAcInfo, mainAcInfObj, mainAcBalInfObj,
                ctx, log, GWA, ordSeq);
        switch (funRet) {
        case 0:
            break;
        default:
            return 0;
        }
        
        //返回用户余额等信息
        HiETF outAcInf = HiBaseUtils.getOutputData(ctx);
        outAcInf.setChildValue("CAP_TYP", mainAcInfo.getChildValue("CAP_TYP"));
        outAcInf
                .setChildValue("CUR_AC_BAL", String.valueOf(mainAcBalInfObj.getCUR_AC_BAL()));
        outAcInf.setChildValue("UAVA_BAL", String.valueOf(mainAcBalInfObj.getUAVA_BAL()));
        outAcInf
                .setChildValue("NOT_TX_AVA_BAL", String.valueOf(mainAcBalInfObj.getNOT_TX_AVA_BAL()));
        // BAL is the current balance minus the unavailable balance, for example 150.00 - 20.00 =
        // 130.00; NOT_TX_AVA_BAL is not subtracted.
        outAcInf.setChildValue("BAL", new HiAmt(mainAcBalInfObj.getCUR_AC_BAL()).sub(
                new HiAmt(mainAcBalInfObj.getUAVA_BAL())).toString());
        // The success code replaces any MSG_CD left by sub-calls such as QryUserTxSts or
        // CmlDynTxLmt.
        mainAcInfo.setChildValue("MSG_CD", "ACM00000");
        HiATCUtils.addMsg(ctx, "ACM00000", new String[] {});
        return 0;
    }

    /**
     * 更新主账户余额
     */
    public static int updMainAcBal(HiETF root, HiETF mainAcInfo, HiAcinInfo mainAcInfObj,
            HiAcblInfo mainAcBalInfObj, HiMessageContext ctx, Logger log,
            HiETF GWA, String maxChkFlg, String minChkFlg, HiATLParam argsMap, String ordSeq)
            throws HiException {
        // Returns 0 when the balance row is updated, or -1 after setting MSG_CD; mainAcBalInfObj
        // is changed in place and then saved with AC_NO and CAP_TYP as the key.
        if (log.isInfo2Enabled()) {
            log.info("UPDATE MAIN AC BAL!");
        }
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();

        // Stored balance fields are turned into amounts before any check, so each of them must
        // parse as an amount.
        HiAmt lastBalAmt = new HiAmt(mainAcBalInfObj.getLAST_AC_BAL());//上次余额
        String lastAcDate = mainAcBalInfObj.getUPD_DT();
        HiAmt totOdAmt = new HiAmt(mainAcBalInfObj.getTOT_OD_AMT());
        HiAmt curAcBal = new HiAmt(mainAcBalInfObj.getCUR_AC_BAL());//当前余额
        String actPostDt = GWA.getChildValue("AC_DT");//账户日期
        HiAmt txAmt = new HiAmt(mainAcInfo.getChildValue("AMT"));//存款金额 
        HiAmt lastUavaBal = new HiAmt(mainAcBalInfObj.getLAST_UAVA_BAL());
        HiAmt notTxAvaBal = new HiAmt(mainAcBalInfObj.getNOT_TX_AVA_BAL()); //未达成交易冻结金额
        // New balance = current balance + deposit, for example 100.00 + 50.00 = 150.00.
        HiAmt acBal = curAcBal.add(txAmt); //当前账户金额 = 当前余额+存款金额
        String notTxFlg = mainAcInfo.getChildValue("NOT_TX_FLG"); //未达成交易标志
        // An unsettled deposit (NOT_TX_FLG "Y") also raises the unsettled frozen amount, for
        // example 10.00 + 50.00 = 60.00.
        if (StringUtils.equals(notTxFlg, "Y")) {
            notTxAvaBal = notTxAvaBal.add(txAmt);
        }
       
        String maxLmt = mainAcBalInfObj.getMAX_BAL_LMT();//最大余额限制
        HiAmt objMaxLimt = zero;
        //校验轧差后余额是否超过透支总额
        if (txAmt.compareTo(zero) < 0) {
                if (acBal.compareTo(zero) < 0) {
                    if ((zero.sub(acBal)).compareTo(totOdAmt) > 0) {
                        mainAcInfo.setChildValue("MSG_CD", "ACM20019");
                        HiATCUtils.addMsg(ctx, "ACM20019", new String[] {});
                        return -1;
                    }
                }            
        }
        
        //认证等级及最大余额检查，仅入金时处理
		if (txAmt.compareTo(zero)>0) {
            if (StringUtils.equals(maxChkFlg, "Y")) {//请求需要主动检查
            			String realNmFlg = mainAcInfo.getChildValue("REAL_NM_FLG"); //实名标志
            			String acTyp = mainAcBalInfObj.getAC_TYP();
            			// A blank account type falls back to the first three characters of AC_NO.
            			if (StringUtils.isBlank(acTyp)) {//账户类型默认取账号前3位
            				acTyp = mainAcInfo.getChildValue("AC_NO").substring(0,3);
            			}
            			String credLvl = mainAcInfo.getChildValue("CRED_LVL");//认证等级
            			// Only for type "100" with no real-name flag is the user row read from
            			// URMTPINF; a CRED_LVL from the input wins, and the database value fills
            			// it only when the input is blank.
            			if (StringUtils.isBlank(realNmFlg)&& StringUtils.equals(acTyp, "100")) {//如果没有实名标志
            				//查询用户信息取认证信息
            				String usrNo = mainAcInfObj.getUSR_NO();
            				String qryUsrInfo = "SELECT * FROM URMTPINF WHERE USR_NO = ?";
            				if (log.isInfoEnabled()) {
            					log.info("Execute SQL:[" + qryUsrInfo + "][" + usrNo + "]");
            				}
            				
            				List usrList = dbUtil.execQueryBind(qryUsrInfo,
            						new String[] { usrNo });
            				if (null == usrList || usrList.size() == 0) {
            					mainAcInfo.setChildValue("MSG_CD", "ACM20090");
            					HiATCUtils.addMsg(ctx, "ACM20090",
            							new String[] {});
            					return -1;
            				}
            				Map usrMap = (Map)usrList.get(0);
            				realNmFlg = (String)usrMap.get("REAL_NM_FLG");
            				if(null != usrMap.get("CRED_LVL")&&StringUtils.isBlank(credLvl)){
            					credLvl = (String)usrMap.get("CRED_LVL");
            				}
            			} else if(StringUtils.isBlank(realNmFlg) && StringUtils.equals(acTyp, "800")){
            				//中间账户默认为已实名
            				realNmFlg = "01";
            			}
            			
            			//信息保存
            			mainAcInfo.setChildValue("CAP_TYP", mainAcBalInfObj.getCAP_TYP());//资金类别
            			// The "800" branch above sets "01"; for other account types realNmFlg can
            			// still be blank here, or null when the user row has none.
            			mainAcInfo.setChildValue("REAL_NM_FLG", realNmFlg);
            			mainAcInfo.setChildValue("CRED_LVL", credLvl);//认证级别
            			mainAcInfo.setChildValue("AC_TYP", acTyp);
            			mainAcInfo.setChildValue("USR_NO", mainAcInfObj.getUSR_NO());
            			// The input node is filled with these values before QryUserTxSts is called
            			// with the same argsMap and context.
            			mainAcInfo.setChildValue("IS_CHK_MAX_BAL", "Y");
            			
            			//用户状态检查
            			QryUserTxSts.execute(argsMap, ctx);
            			// A non-blank MSG_CD whose part after the first three characters is not
            			// "00000" counts as failure, so "ACM00000" continues and "ACM20095" stops.
            			if(!StringUtils.isBlank(mainAcInfo.getChildValue("MSG_CD"))&&!StringUtils.equals(mainAcInfo.getChildValue("MSG_CD").substring(3), "00000")   ){
        					return -1;
        				}
            			
            			// User status and platform limit are read from the output node; a missing
            			// node or a blank RRC_USER_STS gives ACM20107.
            			HiETF outAcBalLmt = HiBaseUtils.getOutputData(ctx);//从公共域取平台返回的余额限制
            			
            			if(null == outAcBalLmt){
            				mainAcInfo.setChildValue("MSG_CD", "ACM20107");
        					HiATCUtils.addMsg(ctx, "ACM20107",new String[] {});
        					return -1;
            			}
            			String userSts = outAcBalLmt.getChildValue("RRC_USER_STS");
            			if(StringUtils.isBlank(userSts)){
            				mainAcInfo.setChildValue("MSG_CD", "ACM20107");
        					HiATCUtils.addMsg(ctx, "ACM20107",new String[] {});
        					return -1;
            			}
            			//交易状态不为允许且用户已实名认证时，检查最大余额
            			if (!StringUtils.equals(userSts.substring(2, 3), "1")
            					&& (StringUtils.equals(userSts.substring(0,1), "Y")|| StringUtils.equals(userSts.substring(0,1), "1"))) {
        				// A non-blank, non-zero account MAX_BAL_LMT is applied first, and a new
        				// balance above it gives ACM20095; a balance equal to the limit passes.
        				if(!StringUtils.isBlank(maxLmt)){//账户设置了最大余额限制时使用该值
    						objMaxLimt = new HiAmt(maxLmt);
    					}
    					if (objMaxLimt.compareTo(zero)!=0) {//最大余额限制不为0
    						if (acBal.compareTo(objMaxLimt)>0) {//当前余额大于账户最大余额限制
                            		mainAcInfo.setChildValue("MSG_CD", "ACM20095");
                            		HiATCUtils.addMsg(ctx, "ACM20095",new String[]{});
                            		return -1;
                    	}
                    }else{
        				//账户最大余额限制为0时，取平台返回的用户最大余额限制进行校验
    					objMaxLimt = new HiAmt(outAcBalLmt.getChildValue("MAX_BAL_LMT"));
    				
    					// When the account limit is blank or zero, the platform MAX_BAL_LMT is
    					// used instead, and exceeding it gives ACM20096.
    					if (acBal.compareTo(objMaxLimt)>0) {						
    						mainAcInfo.setChildValue("MSG_CD", "ACM20096");
    						HiATCUtils.addMsg(ctx, "ACM20096",new String[]{});
    						return -1;
    					}				
        			}
            			}
    		 }	
	 }
        
        
     //未达成交易
        if (StringUtils.equals(notTxFlg,"Y")){
        	
        	// For an unsettled deposit, the input node is filled for CmlDynTxLmt: the amount goes
        	// in as LMT_AMT, TX_DT is taken from GWA AC_DT, and LMT_ID, LMT_FLG and TOT_STS are
        	// set to "0".
        	String acTyp = mainAcInfObj.getAC_TYP();//取账户类型	
        	String usrNo = mainAcInfObj.getUSR_NO();//取用户编号	
        	String capTyp = mainAcBalInfObj.getCAP_TYP();//取资金类型	
        	String txTyp = null;
        	if(StringUtils.isBlank(mainAcInfo.getChildValue("TX_TYP"))){
        		txTyp = GWA.getChildValue("TX_TYP");//取交易类型
        	}else{
        		txTyp = mainAcInfo.getChildValue("TX_TYP");//取交易类型
        	}
        	
        	String jrnNo = GWA.getChildValue("JRN_NO");//取流水号
        	String txDt	= GWA.getChildValue("AC_DT");//取交易日期
        	String txTm = GWA.getChildValue("TX_TM");//取交易时间
        	String jrnSeq = GWA.getChildValue("JRN_SEQ");//取交易序号	
        	String lmtId = "0";
        	String lmtFlg = "0";
        	String totSts = "0";
        	
        	mainAcInfo.setChildValue("AC_TYP", acTyp);
        	mainAcInfo.setChildValue("USR_NO", usrNo);
        	mainAcInfo.setChildValue("CAP_TYP", capTyp);
        	mainAcInfo.setChildValue("TX_TYP", txTyp);
        	mainAcInfo.setChildValue("LMT_AMT", txAmt.toString());
        	mainAcInfo.setChildValue("JRN_NO", jrnNo);
        	mainAcInfo.setChildValue("TX_DT", txDt);
        	mainAcInfo.setChildValue("TX_TM", txTm);
        	mainAcInfo.setChildValue("LMT_ID", lmtId);
        	mainAcInfo.setChildValue("LMT_FLG", lmtFlg);
        	mainAcInfo.setChildValue("TOT_STS", totSts);
        	mainAcInfo.setChildValue("JRN_SEQ", jrnSeq);
		// The result of CmlDynTxLmt is judged by the same MSG_CD suffix test used after
		// QryUserTxSts.
		CmlDynTxLmt.execute(argsMap, ctx);
		if(!StringUtils.isBlank(mainAcInfo.getChildValue("MSG_CD"))&&!StringUtils.equals(mainAcInfo.getChildValue("MSG_CD").substring(3), "00000")   ){
			mainAcInfo.setChildValue("MSG_CD", mainAcInfo.getChildValue("MSG_CD"));
			return -1;
		}
	}
        
        //上次余额计算：账务日期大于上次日期时，以当前余额作为上次余额；
        //小于上次日期时，本次存款计入上次余额
        if (actPostDt.compareTo(lastAcDate)>0) {
        	// Dates are compared as strings, so AC_DT and UPD_DT must share one fixed-width
        	// format. A later accounting date makes the stored current balances the new "last"
        	// snapshot and moves UPD_DT forward; an earlier one adds the deposit to the last
        	// balance, for example 80.00 + 50.00 = 130.00; on the same date the last balance is
        	// left unchanged.
        	lastBalAmt = new HiAmt(mainAcBalInfObj.getCUR_AC_BAL());
        	lastUavaBal = new HiAmt(mainAcBalInfObj.getUAVA_BAL());
			lastAcDate = actPostDt;
        } else if (actPostDt.compareTo(lastAcDate)<0) {
        	lastBalAmt = lastBalAmt.add(txAmt);
        }
        // The overdraft total is replaced only when the new balance is negative; otherwise the
        // stored value is kept.
        if (acBal.compareTo(zero)<0) {
            totOdAmt = zero.sub(acBal);
        }

        // The tag is built over the new balance, and it is what CheckBalanceTag compares against
        // on the next deposit.
        String balTag = CreatBalanceTag.execute(mainAcInfo
                .getChildValue("AC_NO"), mainAcInfo.getChildValue("CAP_TYP"),
                acBal);

        // NumberUtils.toLong returns 0 for a blank or unparsable value, so a blank ORD_SEQ is
        // stored as 1.
        ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1);
        mainAcBalInfObj.setORD_SEQ(ordSeq);//序号
        mainAcBalInfObj.setCUR_AC_BAL(acBal.toString());//当前账户余额
        mainAcBalInfObj.setLAST_AC_BAL(lastBalAmt.toString());
        mainAcBalInfObj.setLAST_UAVA_BAL(lastUavaBal.toString());//上次不可用余额
        mainAcBalInfObj.setBAL_TAG(balTag);        
        mainAcBalInfObj.setUPD_DT(lastAcDate);//更新日期
        mainAcBalInfObj.setTOT_OD_AMT(totOdAmt.toString());//透支总额
        mainAcBalInfObj.setUPD_JRN(GWA.getChildValue("JRN_NO"));
        mainAcBalInfObj.setAC_NO(mainAcInfo.getChildValue("AC_NO"));
        mainAcBalInfObj.setCAP_TYP(mainAcInfo.getChildValue("CAP_TYP"));
        mainAcBalInfObj.setNOT_TX_AVA_BAL(notTxAvaBal.toString());//未达成交易冻结资金
        // The update is keyed on AC_NO and CAP_TYP; if no row is affected, the result is ACM20013.
        ArrayList<String> condList = new ArrayList<String>();
        condList.add("AC_NO");
        condList.add("CAP_TYP");

        int retCd = HiBaseUtils.updateRecord(ctx, mainAcBalInfObj, condList);
        if (retCd == 0) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20013");
            HiATCUtils.addMsg(ctx, "ACM20013", new String[] {});
            return -1;
        }
        return 0;
    }

    /**
     * 写主账户明细
     */
    public static int writeMainAcDrCrDetail(
            HiETF mainAcInfo, HiAcinInfo mainAcInfObj,
            HiAcblInfo mainAcBalInfObj, HiMessageContext ctx, Logger log,
            HiETF GWA, String ordSeq) throws HiException {
        // Inserts one credit detail record built from the input node, the account master and the
        // already-updated balance object, and returns -1 with ACM20057 unless exactly one row is
        // inserted.
        if (log.isInfo2Enabled()) {
            log.info("WRITE  MAIN AC DETAIL RECORD!");
        }
        //ACMTCDDT 主账户明细
        ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1);
        // JRN_SEQ is read before GWA is advanced, so this record keeps the current value and the
        // next writer sees value + 1; a blank value leaves GWA at "1" and this record blank.
        String jrnSeq = GWA.getChildValue("JRN_SEQ");
        GWA.setChildValue("JRN_SEQ", String
                .valueOf(NumberUtils.toInt(jrnSeq) + 1));
        // The voucher number falls back to the GWA journal number when VCH_NO is blank.
        String vchNo = (StringUtils.isBlank(mainAcInfo
                .getChildValue("VCH_NO"))) ? GWA.getChildValue("JRN_NO")
                : mainAcInfo.getChildValue("VCH_NO");

        String notTxFlg = mainAcInfo.getChildValue("NOT_TX_FLG");
        if(StringUtils.isBlank(notTxFlg)){
        	notTxFlg = "N";
        }
      //计算期初可用余额
        String lastAcBal = mainAcBalInfObj.getLAST_AC_BAL();
        String lastUavaBal = mainAcBalInfObj.getLAST_UAVA_BAL();
        HiAmt objLastAcBal = zero;
        HiAmt objLastUavaBal = zero;
        HiAmt objLastAvaBal = zero; //期初可用余额
        // Opening available balance = LAST_AC_BAL - LAST_UAVA_BAL, with a blank field counted as
        // zero, for example 100.00 - 20.00 = 80.00; these are the values updMainAcBal has just
        // written.
        if(!StringUtils.isBlank(lastAcBal)){
        	objLastAcBal = new HiAmt(mainAcBalInfObj.getLAST_AC_BAL());
        }
        if(!StringUtils.isBlank(lastUavaBal)){
        	objLastUavaBal = new HiAmt(mainAcBalInfObj.getLAST_UAVA_BAL());	
        }
        objLastAvaBal = objLastAcBal.sub(objLastUavaBal);
        
        HiCddtInfo cddtObj = new HiCddtInfo();
        cddtObj.setORD_SEQ(ordSeq);
        cddtObj.setSYS_DT(GWA.getChildValue("TX_DT"));//系统日期
        cddtObj.setSYS_TM(GWA.getChildValue("TX_TM"));
        cddtObj.setJRN_NO(GWA.getChildValue("JRN_NO"));
        cddtObj.setJRN_SEQ(jrnSeq);//交易序号
        cddtObj.setAC_NO(mainAcInfo.getChildValue("AC_NO"));
        cddtObj.setCAP_TYP(mainAcInfo.getChildValue("CAP_TYP"));
        cddtObj.setCCY("CNY");
        cddtObj.setAC_TYP(mainAcInfObj.getAC_TYP());
        cddtObj.setMAIN_CD_STS("0");//主账户冲正状态
        // The original date and time come from the input node, not from execute's GWA-defaulted
        // locals, so blank input stays blank here.
        cddtObj.setOLD_TX_DT(mainAcInfo.getChildValue("TX_DT"));//原交易日期
        cddtObj.setOLD_TX_TM(mainAcInfo.getChildValue("TX_TM"));//原交易时间
        cddtObj.setAC_DT(GWA.getChildValue("AC_DT"));//账户日期
        cddtObj.setTX_CD(mainAcInfo.getChildValue("TX_CD"));
        if(StringUtils.isBlank(mainAcInfo.getChildValue("TX_TYP"))){
        	cddtObj.setTX_TYP(GWA.getChildValue("TX_TYP"));
    	}else{
    		cddtObj.setTX_TYP(mainAcInfo.getChildValue("TX_TYP"));//交易类型
    		}
    	if(StringUtils.isBlank(mainAcInfo.getChildValue("BUS_TYP"))){
    		cddtObj.setBUS_TYP(GWA.getChildValue("BUS_TYP"));
    	}else{
    		cddtObj.setBUS_TYP(mainAcInfo.getChildValue("BUS_TYP"));
    	}
    	
        cddtObj.setTX_OPP_CD(mainAcInfo.getChildValue("TX_OPP_CD"));
        cddtObj.setTX_OPP_TYP(mainAcInfo.getChildValue("TX_OPP_TYP"));
        cddtObj.setTX_OPP_NM(mainAcInfo.getChildValue("TX_OPP_NM"));
        cddtObj.setOPP_AC(mainAcInfo.getChildValue("OPP_AC")); //对方账号
        // The deposit is recorded as a credit amount, and BAL holds the post-deposit balance.
        cddtObj.setCR_AMT(mainAcInfo.getChildValue("AMT")); //贷方发生额  
        cddtObj.setBAL(mainAcBalInfObj.getCUR_AC_BAL());//取当前余额
        cddtObj.setUPD_BAL_FLG("0");
        cddtObj.setTX_DESC(mainAcInfo.getChildValue("TX_DESC"));
        cddtObj.setORD_TYP(mainAcInfo.getChildValue("ORD_TYP"));
        cddtObj.setORD_NO(mainAcInfo.getChildValue("ORD_NO"));
        cddtObj.setUSR_NO(mainAcInfObj.getUSR_NO());
        cddtObj.setUSR_PROV(mainAcBalInfObj.getUSR_PROV());
        cddtObj.setUSR_CITY(mainAcBalInfObj.getUSR_CITY());
        cddtObj.setUSR_CITY_NM(mainAcInfObj.getUSR_CITY_NM());
        cddtObj.setAC_PROV(mainAcBalInfObj.getAC_PROV());
        cddtObj.setAC_CITY(mainAcBalInfObj.getAC_CITY());
        cddtObj.setAC_ORG(mainAcBalInfObj.getAC_ORG());
        // When TX_AMT is blank, the transaction amount falls back to AMT.
        if (StringUtils.isBlank(mainAcInfo.getChildValue("TX_AMT"))){
        	cddtObj.setTX_AMT(mainAcInfo.getChildValue("AMT"));//交易金额
        }else{
        	cddtObj.setTX_AMT(mainAcInfo.getChildValue("TX_AMT"));
        }
        cddtObj.setFEE_AMT(mainAcInfo.getChildValue("FEE_AMT")); //手续费
        cddtObj.setMERC_ID(mainAcInfo.getChildValue("MERC_ID"));//商户代码
        if(StringUtils.isBlank(mainAcInfo.getChildValue("VCH_NO_TYP"))){
        	cddtObj.setVCH_NO_TYP("0");//凭证类型
        }else{
        	cddtObj.setVCH_NO_TYP(mainAcInfo.getChildValue("VCH_NO_TYP"));//凭证类型
        }        
        cddtObj.setVCH_NO(vchNo);//凭证号
        cddtObj.setRMK(mainAcInfo.getChildValue("TX_DESC"));
        cddtObj.setRVS_TX_FLG("N");//冲正标志
        cddtObj.setRVS_TX_TYP("N");//冲正类型
        if(StringUtils.isBlank(mainAcInfo.getChildValue("BUS_CNL"))){
        	cddtObj.setBUS_CNL(GWA.getChildValue("BUS_CNL"));
    	}else{
    		cddtObj.setBUS_CNL(mainAcInfo.getChildValue("BUS_CNL"));
    	}

        cddtObj.setSYS_CNL(GWA.getChildValue("SYS_CNL"));//系统渠道
        
        cddtObj.setLAST_AVA_BAL(objLastAvaBal.toString());//期初可用余额
        cddtObj.setUAVA_BAL(mainAcBalInfObj.getUAVA_BAL());//不可用余额
        
        cddtObj.setPOS_TRM_ID(mainAcInfo.getChildValue("POS_TRM_ID"));//POS机
        cddtObj.setTRM_LOG(mainAcInfo.getChildValue("TRM_LOG")); //终端流水
        //冻结借贷标志标记为贷方
        cddtObj.setHLD_DC_FLG("C");
        // The unsettled amount is filled in only for NOT_TX_FLG "Y"; a blank flag has already been
        // turned into "N" above.
        if(StringUtils.equals(notTxFlg, "Y")){
        	 cddtObj.setNOT_TX_AMT(mainAcInfo.getChildValue("AMT"));//未达成交易金额
        }
       
        int retCd = HiBaseUtils.insertRecord(ctx, cddtObj);
        // Anything other than exactly one inserted row is treated as failure.
        if (retCd != 1) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20057");
            HiATCUtils.addMsg(ctx, "ACM20057", new String[] {});
            return -1;
        }

        return 0;
    }
}
