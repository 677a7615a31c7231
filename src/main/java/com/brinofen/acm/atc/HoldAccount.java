/*
 * Places a hold on part of an account's balance for one capital type, inside the transaction
 * carried by the message context. execute checks the input node, locks the account row and the
 * balance row with SELECT ... FOR UPDATE, and checks available funds and a minimum-balance limit.
 * It then calls updAccountBalance, updateHoldTable (which may call nextHoldNo) and
 * writeMainAcDrCrDetail in that order, stopping at the first failure. The input node holdInfo
 * carries the request and receives MSG_CD, GWA supplies journal and date values, and the balance
 * object read in execute is changed by the balance update and then read by the detail writer.
 * execute returns 0 on every path, so callers must read MSG_CD to learn the outcome.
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
import com.brinofen.rrc.atc.QryAccountAmtLmt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Every member is static, so no instance state is shared between calls apart from the constant
 * below.
 */
public class HoldAccount {
    /**
     * Shared zero amount, used as a comparison bound and as the starting value for amounts that
     * may stay unset.
     */
    private static final HiAmt zero = new HiAmt(0);

    /**
     * Returns 0 whether or not the hold succeeds: each rejection sets MSG_CD on the input node and
     * calls addMsg with the same code, and full success ends with ACM00000. HiException from the
     * database or the called steps propagates to the caller.
     */
    public static int execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(msg);
        // 内容为GWA
        HiETF GWA = HiATCUtils.getGWA(ctx);
        HiETF root = msg.getETFBody();
        if (log.isInfo2Enabled()) {
            log.info("Main AC Hold!");
        }
        // When no input node is supplied, an INP_DAT node is created under the message body only
        // so that the error code has a place to go.
        HiETF holdInfo = HiBaseUtils.getInputData(argsMap, ctx);
        if (holdInfo == null) {
             holdInfo = root.appendNode("INP_DAT");
            holdInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT IS NULL" });
            return 0;
        }
        String mainAC = holdInfo.getChildValue("AC_NO");
        String mainCapTyp = holdInfo.getChildValue("CAP_TYP");
        String holdAmt = holdInfo.getChildValue("HLD_AMT");
        String holdCd = holdInfo.getChildValue("HLD_CD");
        String txTyp = holdInfo.getChildValue("TX_TYP");
        String busTyp = holdInfo.getChildValue("BUS_TYP");
        String minChkFlg = holdInfo.getChildValue("MIN_CHK_FLG");
        String ordTyp = holdInfo.getChildValue("ORD_TYP");
        String ordNo = holdInfo.getChildValue("ORD_NO");
        // 冻结要加入订单号
        if (StringUtils.isBlank(ordTyp)) {
            holdInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] {
                 "INP_DAT.ORD_TYP IS NULL"});
            return 0;
        }
        if (StringUtils.isBlank(ordNo)) {
            holdInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] {
                "INP_DAT.ORD_NO IS NULL" });

            return 0;
        }
        // A blank minimum-check flag counts as "Y", so the minimum-balance check runs unless the
        // caller sends another value.
        if (StringUtils.isBlank(minChkFlg)) {
            minChkFlg = "Y";
        }
        if (StringUtils.isBlank(busTyp)) {
      
            holdInfo.setChildValue("MSG_CD", "ACM20075");
            //交易业务类型为空
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] {
                           "INP_DAT.BUS_TYP IS NULL" });
            return 0;
        }
        if (StringUtils.isBlank(txTyp)) {
            holdInfo.setChildValue("MSG_CD", "ACM20075");
            //交易类型为空
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] {
                "INP_DAT.TX_TYP IS NULL" });
            return 0;
        }
        if (StringUtils.isBlank(holdAmt)) {
            holdInfo.setChildValue("MSG_CD", "ACM20075");
            //冻结金额为空
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] {
                          "INP_DAT.HLD_AMT IS NULL" });
            return 0;
        } else {
            // Zero and negative amounts are rejected here, so every later step can assume a
            // strictly positive hold amount.
            if (new HiAmt(holdAmt).compareTo(zero) <= 0) {
                holdInfo.setChildValue("MSG_CD", "ACM20097");
                //冻结金额必须大于零
                HiATCUtils.addMsg(ctx, "ACM20097", new String[] {
                         "INP_DAT.HLD_AMT IS NULL" });
                return 0;
            }
        }
        if (StringUtils.isBlank(mainCapTyp)) {
            holdInfo.setChildValue("MSG_CD", "ACM20075");
            //资金类型为空
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] {
                           "INP_DAT.CAP_TYP IS NULL" });
            return 0;
        }
        if (StringUtils.isBlank(holdCd)) {
            holdInfo.setChildValue("MSG_CD", "ACM20075");
            //冻结代码为空
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] {
                                "INP_DAT.HLD_CD IS NULL" });
            return 0;
        }
        if (StringUtils.isBlank(mainAC)) {
            holdInfo.setChildValue("MSG_CD", "ACM20075");
            //账户号码为空
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] {
                                "INP_DAT.AC_NO IS NULL" });
            return 0;
        }
        
        /** 1.先查询主账号信息表是否存在该主账号 **/
        String sqlMainAcInfo = "SELECT * FROM ACMTACIN WHERE AC_NO = ? FOR UPDATE";
        if (log.isInfoEnabled()) {
            log.info("Execute SQL:[" + sqlMainAcInfo + "][" + mainAC + "]");
        }
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        HiAcinInfo mainAcInfObj = new HiAcinInfo();
        HiAmt totOdAmt = zero;
        List mainAcInfoList = dbUtil.execQueryBind(sqlMainAcInfo,new String[] { mainAC });
        if (null == mainAcInfoList || mainAcInfoList.size() == 0) {
            // 该主账号不存在
            holdInfo.setChildValue("MSG_CD","ACM20034");
            HiATCUtils.addMsg(ctx, "ACM20034", new String[0]);
            return 0;
        }
        HiATCUtils.MapToObj((HashMap) mainAcInfoList.get(0),mainAcInfObj);
        // Status "1" stops the hold with ACM20004 before any balance is read.
        if (StringUtils.equals(mainAcInfObj.getAC_STS(), "1")) {
            holdInfo.setChildValue("MSG_CD", "ACM20004");
            HiATCUtils.addMsg(ctx, "ACM20004", new String[0]);
            return 0;
        }
        

        /**2. 查询账户余额信息表**/
        String sqlMainAcBalInfo = "SELECT * FROM ACMTACBL WHERE AC_NO = ? AND CAP_TYP = ? FOR UPDATE";
        if (log.isInfoEnabled()) {
            log.info("Execute SQL:[" + sqlMainAcBalInfo + "][" + mainAC + "]["
                    + mainCapTyp + "]");
        }
        List mainAcBalInfoList = dbUtil.execQueryBind(sqlMainAcBalInfo,
                new String[] { mainAC, mainCapTyp });
        HiAcblInfo mainAcBalInfObj = new HiAcblInfo();
        if (mainAcBalInfoList == null || mainAcBalInfoList.size() == 0) {
            // 不存在
            holdInfo.setChildValue("MSG_CD", "ACM20001");
            HiATCUtils.addMsg(ctx, "ACM20001", new String[0]);
            return 0;
        }
        HiATCUtils.MapToObj((HashMap) mainAcBalInfoList.get(0),mainAcBalInfObj);
        
       
        // The total overdraft amount is captured before any update so that writeMainAcDrCrDetail
        // can compare it with the value on the balance object later.
        totOdAmt = new HiAmt(mainAcBalInfObj.getTOT_OD_AMT());
        HiAmt odAmt = zero;
        
       
        // 取当前余额
        HiAmt curBal=new HiAmt(mainAcBalInfObj.getCUR_AC_BAL());
        // 取当前不可用余额
        HiAmt uavaBal=new HiAmt(mainAcBalInfObj.getUAVA_BAL());
            // Available balance is current balance minus the amount already unavailable.
            HiAmt valBal=curBal.sub(uavaBal);
        /**3. 判断余额是否足够**/
        HiAmt notTxAmt = zero;
            // odAmt is the shortfall. For example, current 100 and unavailable 30 give 70
            // available; a hold of 80 gives 10 and is rejected, while a hold of 50 gives -20 and
            // passes. When available is zero or negative, the shortfall is the whole positive hold
            // amount, so the hold is always rejected.
            if (valBal.compareTo(zero)>0) {  
                odAmt=new HiAmt(holdAmt).sub(valBal);
                
            }
            else {
                odAmt=new HiAmt(holdAmt);
            }
            if (odAmt.compareTo(zero)>0){
                holdInfo.setChildValue("MSG_CD", "ACM20023");
                HiATCUtils.addMsg(ctx, "ACM20023",
                        new String[0]);
                return 0;
            }
            /** 4.余额够，验证最小余额**/
            String minLmt = mainAcBalInfObj.getMIN_BAL_LMT();
            // ordSeq keeps the sequence as read from the table. Both updAccountBalance and
            // writeMainAcDrCrDetail add one to this same starting value, so the balance row and
            // the detail record get the same number.
            String ordSeq = mainAcBalInfObj.getORD_SEQ();
            HiAmt objMinLimt=zero;
            // Only the flag value "Y" turns on the minimum-balance check. Any other value skips
            // straight to the balance update.
            if (StringUtils.equals(minChkFlg, "Y")) {  
            // 5. 检查是否够实名控制下的最小限制 
            if (!StringUtils.isBlank(minLmt)) {
                objMinLimt = new HiAmt(minLmt);
            }
            /**账户的最小余额不为空，验证余额是否大于最小的余额**/
            if (objMinLimt.compareTo(zero) > 0) {
                if (valBal.sub(new HiAmt(holdAmt)).compareTo(objMinLimt) < 0) {
                    holdInfo.setChildValue("MSG_CD",
                            "ACM20100");
                    HiATCUtils.addMsg(ctx,
                            "ACM20100",
                            new String[0]);
                    return 0;
                    }
            /**5.1 最小余额为空，根据账户类型调用最小余额查询交易进行查询**/
            }
            else {
                // The real-name flag and credit level are taken from the input first. They are
                // looked up or defaulted only when the input leaves them blank.
                String realNmFlg = holdInfo.getChildValue("REAL_NM_FLG");
                String acTyp = mainAcBalInfObj.getAC_TYP();
                String credLvl = holdInfo.getChildValue("CRED_LVL");
                // For account type "100" with no real-name flag in the input, the user's record is
                // read by USR_NO. A missing user row ends the hold with ACM20090.
                if (StringUtils.isBlank(realNmFlg) && StringUtils.equals(acTyp, "100")) {
                    // 查询用户实名信息
                    String usrNo = mainAcInfObj.getUSR_NO();
                    String qryUsrInfo = "SELECT * FROM URMTPINF WHERE USR_NO = ?";
                    if(log.isInfoEnabled()){
                         log.info("Execute SQL:[" + qryUsrInfo + "][" + usrNo + "]");
                    }
                    List usrList = dbUtil.execQueryBind(qryUsrInfo, new String[]{usrNo});
                    if (null == usrList||usrList.size()==0) {
                        holdInfo.setChildValue("MSG_CD", "ACM20090");
                        HiATCUtils.addMsg(ctx, "ACM20090", new String[0]);
                        return 0;
                    }
                    else {
                        Map usrMap = (Map)usrList.get(0);
                        realNmFlg = (String)usrMap.get("REAL_NM_FLG");
                        // 查询实名信息中存在信任等级但是输入为空
                        if (null != usrMap.get("CRED_LVL") && StringUtils.isBlank(credLvl)) {
                            credLvl = (String)usrMap.get("CRED_LVL");
                        }
                    }
                }else if (StringUtils.isBlank(realNmFlg) && StringUtils.equals(acTyp, "800")) {
                    realNmFlg = "01";

                }
                // 组装报文
                holdInfo.setChildValue("REAL_NM_FLG", realNmFlg);
                holdInfo.setChildValue("CAP_TYP", mainCapTyp);
                holdInfo.setChildValue("CRED_LVL", credLvl);
                holdInfo.setChildValue("AC_TYP", acTyp);
                QryAccountAmtLmt.execute(argsMap, ctx);
                // Success here means MSG_CD is blank or its text after the first three characters
                // is "00000", for example "ACM00000". If the lookup reports anything else, no
                // minimum is applied and the hold goes on.
                if (StringUtils.isBlank(holdInfo.getChildValue("MSG_CD"))
                        || StringUtils.equals(holdInfo.getChildValue("MSG_CD")
                                .substring(3), "00000")) {
                        // A blank MIN_BAL_LMT in the output means no limit applies. Otherwise the
                        // same check as above is made: available minus hold must not fall below
                        // the limit.
                        HiETF outAcBalLmt = HiBaseUtils.getOutputData(ctx);
                        if (!StringUtils.isBlank(outAcBalLmt
                                .getChildValue("MIN_BAL_LMT"))) {
                            objMinLimt = new HiAmt(outAcBalLmt
                                    .getChildValue("MIN_BAL_LMT"));
                            if (valBal.sub(new HiAmt(holdAmt)).compareTo(
                                    objMinLimt) < 0) {
                                holdInfo.setChildValue(
                                        "MSG_CD",
                                        "ACM20100");
                                HiATCUtils.addMsg(ctx,
                                        "ACM20100",
                                        new String[0]);
                                return 0;
                            }
                        }
                    }
                }
            }
            // 重新计算不可用余额
            uavaBal = uavaBal.add(new HiAmt(holdAmt));
            int funRet = 0;

            // 更新账户余额信息表
            funRet = updAccountBalance(holdInfo, mainAC, log, uavaBal, ctx,
                    GWA, mainAcBalInfObj, ordSeq);

            // Any nonzero result means the called method has already set its error code, so the
            // hold simply stops with return 0.
            switch (funRet) {
            case 0: // 成功
                // 更新账户冻结表
                String lastHoldNo = updateHoldTable(holdInfo, GWA, ctx, log,
                        mainAcInfObj, argsMap);
                // A null hold number means updateHoldTable has already set MSG_CD. The detail
                // record is not written in that case.
                if (lastHoldNo == null) {
                    return 0;
                }
                // 写借贷明细表
                funRet = writeMainAcDrCrDetail(holdInfo, mainAcInfObj,
                        mainAcBalInfObj, ctx, log, GWA, totOdAmt, lastHoldNo,
                        notTxAmt, ordSeq);
                // Only a result of 0 reaches the output step. The -1 failure code from the detail
                // writer ends in the default branch.
                switch (funRet) {
                case 0: // 成功
                        // 返回账户余额信息
                    HiETF outHoldInfo = HiBaseUtils.getOutputData(ctx);
                    outHoldInfo.setChildValue("CAP_TYP", holdInfo
                            .getChildValue("CAP_TYP"));
                    outHoldInfo.setChildValue("CUR_AC_BAL", String
                            .valueOf(mainAcBalInfObj.getCUR_AC_BAL()));
                    outHoldInfo.setChildValue("NOT_TX_AVA_BAL", String
                            .valueOf(mainAcBalInfObj.getNOT_TX_AVA_BAL()));
                    outHoldInfo.setChildValue("UAVA_BAL", String
                            .valueOf(uavaBal));
                    // BAL is the current balance minus the new unavailable amount. For example,
                    // current 100 with unavailable 30 plus a hold of 50 gives 80 unavailable and a
                    // BAL of 20.
                    outHoldInfo.setChildValue("BAL", new HiAmt(mainAcBalInfObj
                            .getCUR_AC_BAL()).sub(uavaBal).toString());
                    outHoldInfo.setChildValue("HLD_NO", lastHoldNo);
                    // ACM00000 is set only after the balance row, the hold record and the detail
                    // record have all been written.
                    holdInfo.setChildValue("MSG_CD", "ACM00000");
                    HiATCUtils.addMsg(ctx, "ACM00000", new String[0]);
                    return 0;
                default: // 其他
                    return 0;
                }

            default: // 其他
                return 0;
            }
    
    
    }

    /**
     * Rolls the day-start snapshot forward if needed, raises the order sequence, stores the new
     * unavailable balance and updates the row matched on AC_NO and CAP_TYP. It returns 0 on
     * success and 2 with ACM20013 when no row is updated. The balance object passed in is changed
     * in place, and the detail writer reads it afterwards.
     */
    public static int updAccountBalance(HiETF holdInfo, String mainAc, Logger log,
            HiAmt uavaBal, HiMessageContext ctx,
            HiETF GWA, HiAcblInfo mainAcBalInfObj, String ordSeq)
            throws HiException {
        // 处理账户的最后余额与最后余额日期

        HiAmt lastBalAmt = new HiAmt(mainAcBalInfObj.getLAST_AC_BAL());
        String lastAcDate = mainAcBalInfObj.getUPD_DT();
        HiAmt lastUavaBal = new HiAmt(mainAcBalInfObj.getLAST_UAVA_BAL());
        String actPostDt = GWA.getChildValue("AC_DT");
        // The accounting dates are compared as strings. When the transaction date is later than
        // the row's UPD_DT, the current balance and unavailable balance become the new "last"
        // values and UPD_DT moves to the transaction date. On the same day, the earlier snapshot
        // is kept.
        if (actPostDt.compareTo(lastAcDate) > 0) {
            lastBalAmt = new HiAmt(mainAcBalInfObj.getCUR_AC_BAL());
            // This must read UAVA_BAL before the object's UAVA_BAL is overwritten below, or the
            // snapshot would already include this hold.
            lastUavaBal = new HiAmt(mainAcBalInfObj.getUAVA_BAL());
            lastAcDate = actPostDt;
        }
        // A blank or non-numeric sequence counts as 0, so for example "5" becomes "6" and blank
        // becomes "1". The new value lives only on the object, and the caller's ordSeq stays
        // unchanged.
        ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1L);
        mainAcBalInfObj.setORD_SEQ(ordSeq);
        mainAcBalInfObj.setLAST_UAVA_BAL(lastUavaBal.toString());
        mainAcBalInfObj.setLAST_AC_BAL(lastBalAmt.toString());
        mainAcBalInfObj.setUAVA_BAL(uavaBal.toString());
        mainAcBalInfObj.setAC_NO(holdInfo.getChildValue("AC_NO"));
        mainAcBalInfObj.setCAP_TYP(holdInfo.getChildValue("CAP_TYP"));
        mainAcBalInfObj.setUPD_DT(lastAcDate);

        // These column names are the match condition for the update, so the key values set just
        // above must be the input's account and capital type.
        ArrayList<String> condList = new ArrayList<String>();
        condList.add("AC_NO");
        condList.add("CAP_TYP");

        int retCd = HiBaseUtils.updateRecord(ctx, mainAcBalInfObj, condList);
        if (retCd == 0) {
            holdInfo.setChildValue("MSG_CD", "ACM20013");
            HiATCUtils
                    .addMsg(ctx, "ACM20013", new String[0]);
            return 2;
        }
        return 0;
    }

    /**
     * Returns the hold number the amount was recorded under, or null after setting an error code.
     * If the input has HLD_NO, the amount is added to that existing hold. If the hold code is
     * "FP", the amount is merged into the account's single FP hold, or a new FP hold is created.
     * Any other hold code always creates a new hold record under a number from nextHoldNo.
     */
    public static String updateHoldTable(HiETF holdInfo, HiETF GWA,
            HiMessageContext ctx, Logger log, HiAcinInfo mainAcInfObj,
            HiATLParam argsMap) throws HiException {
        if (log.isInfo2Enabled()) {
            log.info("UPD HOLD TABLE!");
        }
        String lastHoldNo = mainAcInfObj.getLAST_HLD_NO();
        String payFlg = holdInfo.getChildValue("PAY_FLG");
        String holdNo = holdInfo.getChildValue("HLD_NO");
        String notTxFlg = holdInfo.getChildValue("NOT_TX_FLG");
        if (StringUtils.isBlank(notTxFlg)) {
            notTxFlg = "Y";
        }
        if (StringUtils.isBlank(payFlg)) {
            payFlg = "N";
        }
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        // A supplied hold number must already exist for this account and capital type. The row is
        // locked and missing rows give ACM20043.
        if (!StringUtils.isBlank(holdNo)) {
            String sqlQryHold = "SELECT * FROM ACMTHOLD WHERE AC_NO = ? AND CAP_TYP = ? AND HLD_NO = ? FOR UPDATE";
            if (log.isInfoEnabled()) {
                log.info("Execute SQL:[" + sqlQryHold + "]["
                        + holdInfo.getChildValue("AC_NO") + "]["
                        + holdInfo.getChildValue("CAP_TYP") + "][" + holdNo
                        + "]");
            }
            List qryHoldInfoList = dbUtil.execQueryBind(sqlQryHold,
                    new String[] { holdInfo.getChildValue("AC_NO"),
                            holdInfo.getChildValue("CAP_TYP"), holdNo });
            if (qryHoldInfoList == null || qryHoldInfoList.size() == 0) {
                holdInfo.setChildValue("MSG_CD", "ACM20043");
                HiATCUtils.addMsg(ctx, "ACM20043",
                        new String[0]);
                return null;
            }
            HiHoldInfo holdObj = new HiHoldInfo();
            HiATCUtils.MapToObj((HashMap) qryHoldInfoList.get(0),holdObj);
            HiAmt hldAmt = new HiAmt(holdInfo.getChildValue("HLD_AMT"));
            // The hold balance is increased, not replaced. For example, an existing 200 plus a
            // hold of 50 stores 250, and the status is set back to "0".
            HiAmt hldBal = new HiAmt(holdObj.getHLD_BAL()).add(hldAmt);
            holdObj.setHLD_BAL(hldBal.toString());
            holdObj.setHLD_STS("0");
            holdObj.setAC_NO(holdInfo.getChildValue("AC_NO"));
            holdObj.setCAP_TYP(holdInfo.getChildValue("CAP_TYP"));
            holdObj.setHLD_NO(holdNo);
            holdObj.setPAY_FLG(payFlg);

            ArrayList<String> condList = new ArrayList<String>();
            condList.add("AC_NO");
            condList.add("CAP_TYP");
            condList.add("HLD_NO");

            int retCd = HiBaseUtils.updateRecord(ctx, holdObj, condList);
            if (retCd == 0) {
                holdInfo.setChildValue("MSG_CD", "ACM20043");
                HiATCUtils.addMsg(ctx, "ACM20043",
                        new String[0]);
                return null;
            }
            // The caller's own hold number is returned, so the detail record points at the hold
            // that was topped up.
            lastHoldNo = holdNo;
        } else if (StringUtils.equals(holdInfo.getChildValue("HLD_CD"),
                "FP")) {
            // An account and capital type may have at most one FP hold. More than one matching row
            // is rejected with ACM20050 before any change is made.
            String sqlQryHold = "SELECT * FROM ACMTHOLD WHERE AC_NO = ? AND CAP_TYP = ? AND HLD_CD = 'FP' FOR UPDATE";
            if (log.isInfoEnabled()) {
                log.info("Execute SQL:[" + sqlQryHold + "]["
                        + holdInfo.getChildValue("AC_NO") + "]["
                        + holdInfo.getChildValue("CAP_TYP") + "][FP]");
            }
            List qryHoldInfoList = dbUtil.execQueryBind(sqlQryHold,
                    new String[] { holdInfo.getChildValue("AC_NO"),
                            holdInfo.getChildValue("CAP_TYP") });
            if (qryHoldInfoList != null && qryHoldInfoList.size() > 1) {
                holdInfo.setChildValue("MSG_CD", "ACM20050");
                HiATCUtils.addMsg(
                        ctx,
                        "ACM20050",
                        new String[0]);
                return null;
            }
            // With exactly one FP row, the amount is added to it and the update is matched on
            // HLD_CD rather than HLD_NO. The existing row's hold number is returned.
            if (null != qryHoldInfoList && qryHoldInfoList.size() == 1) {
                HiHoldInfo holdObj = new HiHoldInfo();
                HiATCUtils.MapToObj((HashMap) qryHoldInfoList.get(0),holdObj);
                HiAmt hldAmt = new HiAmt(holdInfo.getChildValue("HLD_AMT"));
                HiAmt hldBal = new HiAmt(holdObj.getHLD_BAL()).add(hldAmt);
                holdObj.setHLD_BAL(hldBal.toString());
                holdObj.setHLD_STS("0");
                holdObj.setHLD_CD("FP");
                holdObj.setAC_NO(holdInfo.getChildValue("AC_NO"));
                holdObj.setCAP_TYP(holdInfo.getChildValue("CAP_TYP"));
                holdObj.setPAY_FLG(payFlg);

                ArrayList<String> condList = new ArrayList<String>();
                condList.add("AC_NO");
                condList.add("CAP_TYP");
                condList.add("HLD_CD");

                int retCd = HiBaseUtils.updateRecord(ctx, holdObj, condList);
                if (retCd == 0) {
                    holdInfo.setChildValue("MSG_CD",
                            "ACM20043");
                    HiATCUtils.addMsg(ctx,
                            "ACM20043",
                            new String[0]);
                    return null;

                }
                lastHoldNo = holdObj.getHLD_NO();

            } else {

                // 新增冻结表数据
                lastHoldNo = nextHoldNo(holdInfo, GWA, ctx, mainAcInfObj);
                // With no FP row yet, a new number is drawn and a fresh FP hold is inserted.
                // Currency is fixed to CNY and the effective date and time come from GWA.
                if (lastHoldNo == null) {
                    return null;
                }
                HiAmt hldAmt = new HiAmt(holdInfo.getChildValue("HLD_AMT"));
                HiHoldInfo holdObj = new HiHoldInfo();
                holdObj.setAC_NO(holdInfo.getChildValue("AC_NO"));
                holdObj.setCAP_TYP(holdInfo.getChildValue("CAP_TYP"));
                holdObj.setCCY("CNY");
                holdObj.setDUE_PROC_MOD(holdInfo.getChildValue("EXP_PROC_MOD"));
                holdObj.setEFF_DT(GWA.getChildValue("AC_DT"));
                holdObj.setEFF_TM(GWA.getChildValue("TX_TM"));
                holdObj.setEXP_DT(holdInfo.getChildValue("EXP_DT"));
                holdObj.setEXP_TM(holdInfo.getChildValue("EXP_TM"));
                holdObj.setHLD_BAL(hldAmt.toString());
                holdObj.setHLD_CD("FP");
                holdObj.setHLD_NO(lastHoldNo);
                holdObj.setHLD_STS("0");
                holdObj.setORD_NO(holdInfo.getChildValue("ORD_NO"));
                holdObj.setORD_TYP(holdInfo.getChildValue("ORD_TYP"));
                holdObj.setRMK(holdInfo.getChildValue("DESC"));
                holdObj.setUSR_CITY(mainAcInfObj.getUSR_CITY());
                holdObj.setUSR_NO(mainAcInfObj.getUSR_NO());
                holdObj.setUSR_PROV(mainAcInfObj.getUSR_PROV());
                holdObj.setPAY_FLG(payFlg);
               

                int retCd = HiBaseUtils.insertRecord(ctx, holdObj);
                if (retCd == 0) {
                    HiATCUtils.addMsg(ctx, "ACM20057",
                            new String[0]);
                    holdInfo.setChildValue("MSG_CD", "ACM20057");
                    return null;
                }
            }
        } else {
            // Any hold code other than FP, with no hold number given, always gets a new record.
            // Unlike the new-FP insert above, this one also stamps SYS_DT and SYS_TM from GWA.
            lastHoldNo = nextHoldNo(holdInfo, GWA, ctx, mainAcInfObj);
            if (lastHoldNo == null) {
                return null;
            }
            // 组装冻结表匹配对象
            HiAmt hldAmt = new HiAmt(holdInfo.getChildValue("HLD_AMT"));

            HiHoldInfo holdObj = new HiHoldInfo();
            holdObj.setAC_NO(holdInfo.getChildValue("AC_NO"));
            holdObj.setCAP_TYP(holdInfo.getChildValue("CAP_TYP"));
            holdObj.setCCY("CNY");
            holdObj.setDUE_PROC_MOD(holdInfo.getChildValue("EXP_PROC_MOD"));
            holdObj.setEFF_DT(GWA.getChildValue("AC_DT"));
            holdObj.setEFF_TM(GWA.getChildValue("TX_TM"));
            holdObj.setEXP_DT(holdInfo.getChildValue("EXP_DT"));
            holdObj.setEXP_TM(holdInfo.getChildValue("EXP_TM"));
            holdObj.setHLD_BAL(hldAmt.toString());
            // The hold code is taken from the input here, while the FP branches write the literal
            // "FP".
            holdObj.setHLD_CD(holdInfo.getChildValue("HLD_CD"));
            holdObj.setHLD_NO(lastHoldNo);
            holdObj.setHLD_STS("0");
            holdObj.setORD_NO(holdInfo.getChildValue("ORD_NO"));
            holdObj.setORD_TYP(holdInfo.getChildValue("ORD_TYP"));
            holdObj.setRMK(holdInfo.getChildValue("DESC"));
            holdObj.setUSR_CITY(mainAcInfObj.getUSR_CITY());
            holdObj.setUSR_NO(mainAcInfObj.getUSR_NO());
            holdObj.setUSR_PROV(mainAcInfObj.getUSR_PROV());
            holdObj.setPAY_FLG(payFlg);
            holdObj.setSYS_DT(GWA.getChildValue("TX_DT"));
            holdObj.setSYS_TM(GWA.getChildValue("TX_TM"));
            int retCd = HiBaseUtils.insertRecord(ctx, holdObj);
            if (retCd == 0) {
                holdInfo.setChildValue("MSG_CD", "ACM20057");
                HiATCUtils.addMsg(ctx, "ACM20057",
                        new String[0]);
                return null;
            }

        }
        // Holds the number of whichever branch ran. Every failure path has already returned null.
        return lastHoldNo;
    }

    /**
     * Gives the hold number for the current journal. The first call in a journal raises
     * LAST_HLD_NO by one and records the journal on the account row, for example "7" becomes "8",
     * and blank counts as 0, so it becomes "1". A later call with the same JRN_NO returns the
     * stored number without incrementing it again. Returns null with ACM20013 if the account row
     * update matches nothing.
     */
    public static String nextHoldNo(HiETF holdInfo, HiETF GWA,
            HiMessageContext ctx, HiAcinInfo mainAcInfObj) throws HiException {
        String lastHoldNo = mainAcInfObj.getLAST_HLD_NO();
        // 在账户信息表中通过lastHoldJrn查找流水号，与本次交易不同则将该数值进1

        String lastHoldJrn = mainAcInfObj.getLAST_HLD_JRN();
        // LAST_HLD_JRN acts as a marker so that one journal never uses up more than one new
        // number.
        if (!StringUtils.equals(lastHoldJrn, GWA.getChildValue("JRN_NO"))) {
            lastHoldNo = String.valueOf(NumberUtils
                    .toInt(mainAcInfObj.getLAST_HLD_NO())
                    + 1);
            mainAcInfObj.setLAST_HLD_NO(lastHoldNo);
            mainAcInfObj.setLAST_HLD_JRN(GWA.getChildValue("JRN_NO"));
            mainAcInfObj.setAC_NO(holdInfo.getChildValue("AC_NO"));
            mainAcInfObj.setUPD_JRN(GWA.getChildValue("JRN_NO"));

            ArrayList<String> condList = new ArrayList<String>();
            condList.add("AC_NO");

            // The update is matched on AC_NO only, which is why AC_NO is copied from the input
            // onto the object just above.
            int retCd = HiBaseUtils.updateRecord(ctx, mainAcInfObj,
                    condList);
            if (retCd == 0) {
                holdInfo.setChildValue("MSG_CD", "ACM20013" );
                HiATCUtils.addMsg(ctx,
                        "ACM20013",
                        new String[0]);
                return null;
            }
        }
        return lastHoldNo;
    }

    /**
     * Inserts one detail record of hold type "H" for this hold and returns 0, or -1 with ACM20057
     * when the insert does not report exactly one row. It adds one to the same starting ordSeq
     * that updAccountBalance used, so both records carry the same sequence.
     */
    public static int writeMainAcDrCrDetail(HiETF holdInfo,
            HiAcinInfo mainAcInfObj, HiAcblInfo mainAcBalInfObj,
            HiMessageContext ctx, Logger log, HiETF GWA, HiAmt totOdAmt,
            String lastHoldNo, HiAmt notTxAmt, String ordSeq)
            throws HiException {
        if (log.isInfoEnabled()) {
            log.info("Class of HoldAccount writ debit or credit detail!");
        }
        // 订单序号加一
        ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1L);
        // 取交易流水序号
        String jrnSeq = GWA.getChildValue("JRN_SEQ");
        // The detail record takes the current JRN_SEQ, and GWA is advanced for whatever writes
        // next. For example, "3" is recorded here and GWA then holds "4", while blank is recorded
        // as blank and GWA becomes "1".
        GWA.setChildValue("JRN_SEQ", String.valueOf(NumberUtils
                .toInt(jrnSeq) + 1));

        // The voucher number falls back to the journal number when the input has none.
        String vchNo = StringUtils.isBlank(holdInfo.getChildValue("VCH_NO")) ? GWA
                .getChildValue("JRN_NO")
                : holdInfo.getChildValue("VCH_NO");
        HiAmt hldAmt = new HiAmt(holdInfo.getChildValue("HLD_AMT"));

        // The overdraft recorded is the rise in TOT_OD_AMT on the balance object since execute
        // read it, with a floor of zero. So a decrease is recorded as 0, never as a negative.
        HiAmt odAmt = zero.max(((new HiAmt(mainAcBalInfObj.getTOT_OD_AMT()))
                .sub(totOdAmt)));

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
        // The previous available balance is the "last" balance minus the "last" unavailable amount
        // that updAccountBalance has just set on this object. Blank values count as zero.
        objLastAvaBal = objLastAcBal.sub(objLastUavaBal);
        HiCddtInfo cddtObj = new HiCddtInfo();
        cddtObj.setORD_SEQ(ordSeq);
        cddtObj.setSYS_DT(GWA.getChildValue("TX_DT"));
        cddtObj.setSYS_TM(GWA.getChildValue("TX_TM"));
        cddtObj.setJRN_NO(GWA.getChildValue("JRN_NO"));
        cddtObj.setJRN_SEQ(jrnSeq);
        cddtObj.setAC_NO(holdInfo.getChildValue("AC_NO"));
        cddtObj.setCAP_TYP(holdInfo.getChildValue("CAP_TYP"));
        cddtObj.setCCY("CNY");
        cddtObj.setAC_TYP(mainAcInfObj.getAC_TYP());
        cddtObj.setMAIN_CD_STS("0");
        cddtObj.setOLD_TX_DT(holdInfo.getChildValue("TX_DT"));
        cddtObj.setOLD_TX_TM(holdInfo.getChildValue("TX_TM"));
        cddtObj.setAC_DT(GWA.getChildValue("AC_DT"));
        cddtObj.setTX_CD(GWA.getChildValue("TX_CD"));
        // The transaction type, business type and channel prefer the input and fall back to the
        // GWA values when the input is blank.
        if (StringUtils.isBlank(holdInfo.getChildValue("TX_TYP"))) {
            cddtObj.setTX_TYP(GWA.getChildValue("TX_TYP"));
        } else {
            cddtObj.setTX_TYP(holdInfo.getChildValue("TX_TYP"));
        }
        if (StringUtils.isBlank(holdInfo.getChildValue("BUS_TYP"))) {
            cddtObj.setBUS_TYP(GWA.getChildValue("BUS_TYP"));
        } else {
            cddtObj.setBUS_TYP(holdInfo.getChildValue("BUS_TYP"));
        }
        cddtObj.setTX_OPP_CD(holdInfo.getChildValue("TX_OPP_CD"));
        cddtObj.setTX_OPP_TYP(holdInfo.getChildValue("TX_OPP_TYP"));
        cddtObj.setTX_OPP_NM(holdInfo.getChildValue("TX_OPP_NM"));
        cddtObj.setOPP_AC(holdInfo.getChildValue("OPP_AC"));
        cddtObj.setOD_AMT(odAmt.toString());
        cddtObj.setBAL(mainAcBalInfObj.getCUR_AC_BAL());
        cddtObj.setUPD_BAL_FLG("0");
        cddtObj.setTX_DESC(holdInfo.getChildValue("DESC"));
        cddtObj.setORD_TYP(holdInfo.getChildValue("ORD_TYP"));
        cddtObj.setORD_NO(holdInfo.getChildValue("ORD_NO"));
        cddtObj.setUSR_NO(mainAcInfObj.getUSR_NO());
        cddtObj.setUSR_PROV(mainAcBalInfObj.getUSR_PROV());
        cddtObj.setUSR_CITY(mainAcBalInfObj.getUSR_CITY());
        cddtObj.setUSR_CITY_NM(mainAcInfObj.getUSR_CITY_NM());
        cddtObj.setAC_PROV(mainAcBalInfObj.getAC_PROV());
        cddtObj.setAC_CITY(mainAcBalInfObj.getAC_CITY());
        cddtObj.setAC_ORG(mainAcBalInfObj.getAC_ORG());
        cddtObj.setHOLD_AMT(hldAmt.toString());
        cddtObj.setHLD_NO(lastHoldNo);
        // When no separate transaction amount is given, the hold amount is recorded as the
        // transaction amount.
        if (StringUtils.isBlank(holdInfo.getChildValue("TX_AMT"))) {
            cddtObj.setTX_AMT(holdInfo.getChildValue("HLD_AMT"));
        } else {
            cddtObj.setTX_AMT(holdInfo.getChildValue("TX_AMT"));
        }
        cddtObj.setFEE_AMT(holdInfo.getChildValue("FEE_AMT"));
        cddtObj.setMERC_ID(holdInfo.getChildValue("MERC_ID"));
        if (StringUtils.isBlank(holdInfo.getChildValue("VCH_NO_TYP"))) {
            cddtObj.setVCH_NO_TYP("0");
        } else {
            cddtObj.setVCH_NO_TYP(holdInfo.getChildValue("VCH_NO_TYP"));
        }
        cddtObj.setVCH_NO(vchNo);
        cddtObj.setRMK(holdInfo.getChildValue("DESC"));
        cddtObj.setRVS_TX_FLG("N");
        cddtObj.setRVS_TX_TYP("N");
        if (StringUtils.isBlank(holdInfo.getChildValue("BUS_CNL"))) {
            cddtObj.setBUS_CNL(GWA.getChildValue("BUS_CNL"));
        } else {
            cddtObj.setBUS_CNL(holdInfo.getChildValue("BUS_CNL"));
        }
        cddtObj.setSYS_CNL(GWA.getChildValue("SYS_CNL"));
        cddtObj.setLAST_AVA_BAL(objLastAvaBal.toString());
        // UAVA_BAL on the object is already the new unavailable balance set by updAccountBalance,
        // so the detail record shows the balance after this hold.
        cddtObj.setUAVA_BAL(mainAcBalInfObj.getUAVA_BAL());
        cddtObj.setHLD_DC_FLG("H");
        cddtObj.setNOT_TX_AMT(notTxAmt.toString());

        int retCd = HiBaseUtils.insertRecord(ctx, cddtObj);
        // Any count other than 1 counts as failure, including an insert that reports more than one
        // row.
        if (retCd != 1) {
            holdInfo.setChildValue("MSG_CD", "ACM20057");
            HiATCUtils.addMsg(ctx, "ACM20057",
                    new String[0]);
            return -1;
        }
        return 0;
    }
}
