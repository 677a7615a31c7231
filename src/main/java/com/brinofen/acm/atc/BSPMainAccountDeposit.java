/*
 * Posts a credit to one capital bucket of a main account. It validates the input node, locks the
 * account's balance row, raises the balance and writes one credit detail record. execute reads and
 * checks INP_DAT, loads the account from ACMTACIN and its balance row from ACMTACBL, creating the
 * row when absent. It then calls updMainAcBal and, only if that returns 0, writeMainAcDrCrDetail.
 * Both helpers share the loaded HiAcblInfo object: updMainAcBal writes the new balances into it
 * and the detail writer copies them out. Every outcome is reported through MSG_CD on the input
 * node and HiATCUtils.addMsg, with ACM00000 on success.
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

public class BSPMainAccountDeposit {

    /**
     * Baseline for amount comparisons, and the starting value for limits and last balances when
     * none is stored.
     */
    private static final HiAmt zero = new HiAmt(0);

    /**
     * Returns 0 on success and on every rejection, so callers must read MSG_CD rather than the
     * return value. Checks run in a fixed order and stop at the first failure, each writing its
     * own code into MSG_CD.
     */
    @SuppressWarnings("unchecked")
    public static int execute(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {
        HiMessage mess = ctx.getCurrentMsg();
        HiETF root = mess.getETFBody();
        HiETF GWA = HiATCUtils.getGWA(ctx);
        Logger log = HiLog.getLogger(mess);
        HiETF mainAcInfo = HiBaseUtils.getInputData(argsMap, ctx);

        if (log.isInfo2Enabled()) {
            log.info("Main AC Deposit!");
        }
        // With no input node there is nowhere to put the error code, so an INP_DAT node is first
        // appended under the message body to hold ACM20075.
        if (null == mainAcInfo) {
            mainAcInfo = root.appendNode("INP_DAT");
            mainAcInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[] { "INP_DAT IS NULL" });
            return 0;
        }

        String mainAc = mainAcInfo.getChildValue("AC_NO");
        String mainCapTyp = mainAcInfo.getChildValue("CAP_TYP");
        String amt = mainAcInfo.getChildValue("AMT");
        String txCd = mainAcInfo.getChildValue("TX_CD");
        String txDt = mainAcInfo.getChildValue("TX_DT");
        String txTm = mainAcInfo.getChildValue("TX_TM");
        String maxChkFlg = mainAcInfo.getChildValue("MAX_CHK_FLG");
        String minChkFlg = mainAcInfo.getChildValue("MIN_CHK_FLG");

        String txTyp = mainAcInfo.getChildValue("TX_TYP");
        String busTyp = mainAcInfo.getChildValue("BUS_TYP");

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

        // Defaults: the upper balance limit is checked unless the caller says N, and the lower one
        // is not checked unless the caller says Y. Date and time fall back to the gateway area.
        // Any flag other than Y or N after defaulting is rejected with ACM20098.
        if (StringUtils.isBlank(maxChkFlg)) {
            maxChkFlg = "Y";
        }

        if (StringUtils.isBlank(minChkFlg)) {
            minChkFlg = "N";
        }

        if (StringUtils.isBlank(txDt)) {
            txDt = GWA.getChildValue("TX_DT");
        }

        if (StringUtils.isBlank(txTm)) {
            txTm = GWA.getChildValue("TX_TM");
        }

        if (!StringUtils.equals("Y", maxChkFlg)
                && !StringUtils.equals("N", maxChkFlg)) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20098");
            HiATCUtils.addMsg(ctx, "ACM20098",
                    new String[] { "INP_DAT.MAX_CHK_FLG IS ERROR" });
            return 0;
        }

        if (!StringUtils.equals("Y", minChkFlg)
                && !StringUtils.equals("N", minChkFlg)) {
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

        // Only capital types 1, 2 and 6 are accepted; any other value, blank or not, returns
        // ACM20075.
        if (StringUtils.isBlank(mainCapTyp)
                || !(StringUtils.equals(mainCapTyp, "1")
                        || StringUtils.equals(mainCapTyp, "2") || StringUtils
                            .equals(mainCapTyp, "6"))) {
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
        }

        // Zero and negative amounts are rejected with ACM20097, so only a value above zero goes on
        // to be posted.
        if (new HiAmt(amt).compareTo(zero) <= 0) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20097");
            HiATCUtils.addMsg(ctx, "ACM20097", new String[] {});
            return 0;
        }

        String sqlMainAcInfo = "SELECT * FROM ACMTACIN WHERE AC_NO = ?";

        if (log.isInfoEnabled()) {
            log.info("Execute SQL:[" + sqlMainAcInfo + "][" + mainAc + "]");
        }

        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();

        HiAcinInfo mainAcInfObj = new HiAcinInfo();

        // Only the first matching account row is used. No row gives ACM20034, and account status 1
        // gives ACM20004.
        List mainAcInfoList = dbUtil.execQueryBind(sqlMainAcInfo,
                new String[] { mainAc });
        if (null == mainAcInfoList || (mainAcInfoList.size() == 0)) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20034");
            HiATCUtils.addMsg(ctx, "ACM20034", new String[] {});
            return 0;
        }

        HiATCUtils.MapToObj((Map) mainAcInfoList.get(0), mainAcInfObj);

        if (StringUtils.equals(mainAcInfObj.getAC_STS(), "1")) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20004");
            HiATCUtils.addMsg(ctx, "ACM20004", new String[] {});
            return 0;
        }

        // FOR UPDATE locks the balance row until the transaction ends, so another posting that
        // selects the same account and capital type FOR UPDATE waits instead of reading a balance
        // about to change.
        String sqlMainAcBalInfo = "SELECT * FROM ACMTACBL WHERE AC_NO = ? AND CAP_TYP = ? FOR UPDATE";

        if (log.isInfoEnabled()) {
            log.info("Execute SQL:[" + sqlMainAcBalInfo + "][" + mainAc + "]["
                    + mainCapTyp + "]");
        }

        List mainAcBalInfoList = dbUtil.execQueryBind(sqlMainAcBalInfo,
                new String[] { mainAc, mainCapTyp });

        HiAcblInfo mainAcBalInfObj = new HiAcblInfo();

        // With no balance row yet, one is created for this account type and capital type and read
        // again under the same lock, and the new row skips the balance tag check. A failed
        // creation returns ACM20065.
        if (null == mainAcBalInfoList || (mainAcBalInfoList.size() == 0)) {

            boolean crtAcBal = CreateMainAccountBalance.execute(ctx,
                    mainAcInfObj.getAC_TYP(), mainAc, mainCapTyp);

            if (!crtAcBal) {
                mainAcInfo.setChildValue("MSG_CD", "ACM20065");
                HiATCUtils.addMsg(ctx, "ACM20065", new String[] {});
                return 0;
            }

            mainAcBalInfoList = dbUtil.execQueryBind(sqlMainAcBalInfo,
                    new String[] { mainAc, mainCapTyp });
            HiATCUtils.MapToObj((HashMap) mainAcBalInfoList.get(0),
                    mainAcBalInfObj);
        } else {
            HiATCUtils.MapToObj((HashMap) mainAcBalInfoList.get(0),
                    mainAcBalInfObj);
            String curAcBal = mainAcBalInfObj.getCUR_AC_BAL();
            HiAmt bal = new HiAmt(curAcBal);

            // For an existing row, CheckBalanceTag must accept the stored BAL_TAG for the current
            // balance. A mismatch stops the posting with ACM20014 before anything is updated.
            boolean tagCheckRet = CheckBalanceTag.execute(mainAc, mainCapTyp,
                    bal, mainAcBalInfObj.getBAL_TAG());

            if (!tagCheckRet) {
                mainAcInfo.setChildValue("MSG_CD", "ACM20014");
                HiATCUtils.addMsg(ctx, "ACM20014", new String[] {});
                return 0;
            }
        }

        // ORD_SEQ as read from the row. Both helpers add one to this same value, so the balance
        // row and the detail record receive the same new sequence; for example, 41 becomes 42 in
        // both.
        String ordSeq = mainAcBalInfObj.getORD_SEQ();

        int funRet = 0;

        // The update must come first: it writes the new CUR_AC_BAL, LAST_AC_BAL and LAST_UAVA_BAL
        // into mainAcBalInfObj, and the detail record and the output below copy those values. A
        // nonzero result means MSG_CD is already set, so execute just stops.
        funRet = updMainAcBal(root, mainAcInfo, mainAcInfObj, mainAcBalInfObj,
                ctx, log, GWA, maxChkFlg, minChkFlg, argsMap, ordSeq);

        switch (funRet) {
        case 0:
            break;
        default:
            return 0;
        }

        funRet = writeMainAcDrCrDetail(mainAcInfo, mainAcInfObj,
                mainAcBalInfObj, ctx, log, GWA, ordSeq);

        switch (funRet) {
        case 0:
            break;
        default:
            return 0;
        }

        // BAL is the available balance, current minus unavailable: 125.00 current and 20.00
        // unavailable gives 105.00.
        HiETF outAcInf = HiBaseUtils.getOutputData(ctx);
        outAcInf.setChildValue("CAP_TYP", mainAcInfo.getChildValue("CAP_TYP"));
        outAcInf.setChildValue("CUR_AC_BAL",
                String.valueOf(mainAcBalInfObj.getCUR_AC_BAL()));
        outAcInf.setChildValue("UAVA_BAL",
                String.valueOf(mainAcBalInfObj.getUAVA_BAL()));
        outAcInf.setChildValue("NOT_TX_AVA_BAL", String.valueOf(mainAcBalInfObj
                .getNOT_TX_AVA_BAL()));
        outAcInf.setChildValue("BAL", new HiAmt(mainAcBalInfObj.getCUR_AC_BAL())
                .sub(new HiAmt(mainAcBalInfObj.getUAVA_BAL())).toString());

        mainAcInfo.setChildValue("MSG_CD", "ACM00000");
        HiATCUtils.addMsg(ctx, "ACM00000", new String[] {});

        return 0;
    }

    /**
     * Computes the new balance, runs the limit and non-transaction checks, then updates the row
     * keyed by AC_NO and CAP_TYP. Returns -1 with MSG_CD set on any failure, and 0 once the update
     * touched a row. Besides the database, it changes mainAcBalInfObj in place and overwrites
     * fields of mainAcInfo such as CAP_TYP, AC_TYP and USR_NO that later steps read.
     */
    @SuppressWarnings("unchecked")
    public static int updMainAcBal(HiETF root, HiETF mainAcInfo,
            HiAcinInfo mainAcInfObj, HiAcblInfo mainAcBalInfObj,
            HiMessageContext ctx, Logger log, HiETF GWA, String maxChkFlg,
            String minChkFlg, HiATLParam argsMap, String ordSeq)
            throws HiException {

        if (log.isInfo2Enabled()) {
            log.info("UPDATE MAIN AC BAL!");
        }

        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();

        HiAmt lastBalAmt = new HiAmt(mainAcBalInfObj.getLAST_AC_BAL());
        String lastAcDate = mainAcBalInfObj.getUPD_DT();
        HiAmt totOdAmt = new HiAmt(mainAcBalInfObj.getTOT_OD_AMT());
        HiAmt curAcBal = new HiAmt(mainAcBalInfObj.getCUR_AC_BAL());
        String actPostDt = GWA.getChildValue("AC_DT");
        HiAmt txAmt = new HiAmt(mainAcInfo.getChildValue("AMT"));
        HiAmt lastUavaBal = new HiAmt(mainAcBalInfObj.getLAST_UAVA_BAL());
        HiAmt notTxAvaBal = new HiAmt(mainAcBalInfObj.getNOT_TX_AVA_BAL());

        // The new balance is current plus amount, for example 100.00 + 25.00 = 125.00. With
        // NOT_TX_FLG Y the amount is also added to NOT_TX_AVA_BAL.
        HiAmt acBal = curAcBal.add(txAmt);
        String notTxFlg = mainAcInfo.getChildValue("NOT_TX_FLG");

        if (StringUtils.equals(notTxFlg, "Y")) {
            notTxAvaBal = notTxAvaBal.add(txAmt);
        }
        String maxLmt = mainAcBalInfObj.getMAX_BAL_LMT();
        HiAmt objMaxLimt = zero;
        // For a negative amount the resulting overdraft may not exceed TOT_OD_AMT. With a new
        // balance of -30.00 and TOT_OD_AMT 20.00, 30.00 > 20.00 gives ACM20019.
        if (txAmt.compareTo(zero) < 0) {
            if (acBal.compareTo(zero) < 0) {
                if (zero.sub(acBal).compareTo(totOdAmt) > 0) {
                    mainAcInfo.setChildValue("MSG_CD", "ACM20019");
                    HiATCUtils.addMsg(ctx, "ACM20019", new String[] {});
                    return -1;
                }
            }
        }

        // The upper limit check runs only for a positive amount with MAX_CHK_FLG Y.
        if (txAmt.compareTo(zero) > 0) {
            if (StringUtils.equals(maxChkFlg, "Y")) {

                String realNmFlg = mainAcInfo.getChildValue("REAL_NM_FLG");
                String acTyp = mainAcBalInfObj.getAC_TYP();

                // A blank account type on the balance row falls back to the first three characters
                // of AC_NO, which must then be at least three long or substring throws.
                if (StringUtils.isBlank(acTyp)) {
                    acTyp = mainAcInfo.getChildValue("AC_NO").substring(0, 3);
                }

                String credLvl = mainAcInfo.getChildValue("CRED_LVL");

                // Without REAL_NM_FLG in the input, type 100 takes it from the user's URMTPINF
                // row, and takes CRED_LVL from there when the input has none; ACM20090 follows if
                // no user row exists. Type 800 defaults the flag to 01, and any other type leaves
                // it blank.
                if (StringUtils.isBlank(realNmFlg)
                        && StringUtils.equals(acTyp, "100")) {
                    String usrNo = mainAcInfObj.getUSR_NO();
                    String qryUsrInfo = "SELECT * FROM URMTPINF WHERE USR_NO = ?";
                    if (log.isInfoEnabled()) {
                        log.info("Execute SQL:[" + qryUsrInfo + "][" + usrNo
                                + "]");
                    }
                    List usrList = dbUtil.execQueryBind(qryUsrInfo,
                            new String[] { usrNo });
                    if (null == usrList || (usrList.size() == 0)) {
                        mainAcInfo.setChildValue("MSG_CD", "ACM20090");
                        HiATCUtils.addMsg(ctx, "ACM20090", new String[] {});
                        return -1;
                    } else {
                        Map usrMap = (Map) usrList.get(0);
                        realNmFlg = (String) usrMap.get("REAL_NM_FLG");
                        if (null != usrMap.get("CRED_LVL")) {
                            if (StringUtils.isBlank(credLvl)) {
                                credLvl = (String) usrMap.get("CRED_LVL");
                            }
                        }
                    }
                } else if (StringUtils.isBlank(realNmFlg)
                        && StringUtils.equals(acTyp, "800")) {
                    realNmFlg = "01";
                }
                // These fields are set on the input node before QryUserTxSts runs, and the outcome
                // is then read back from MSG_CD on the same node.
                mainAcInfo.setChildValue("CAP_TYP", mainAcBalInfObj
                        .getCAP_TYP());
                mainAcInfo.setChildValue("REAL_NM_FLG", realNmFlg);
                mainAcInfo.setChildValue("CRED_LVL", credLvl);
                mainAcInfo.setChildValue("AC_TYP", acTyp);
                mainAcInfo.setChildValue("USR_NO", mainAcInfObj.getUSR_NO());
                mainAcInfo.setChildValue("IS_CHK_MAX_BAL", "Y");

                QryUserTxSts.execute(argsMap, ctx);
                // A MSG_CD counts as success only when its text from the fourth character on is
                // 00000, as in ACM00000. A blank code is also let through.
                if (!StringUtils.isBlank(mainAcInfo.getChildValue("MSG_CD"))) {
                    if (!StringUtils.equals(mainAcInfo.getChildValue("MSG_CD")
                            .substring(3), "00000")) {
                        return -1;
                    }
                }
                // The output node must exist and carry RRC_USER_STS; otherwise the result is
                // ACM20107.
                HiETF outAcBalLmt = HiBaseUtils.getOutputData(ctx);
                log.info("outAcBalLmt:" + outAcBalLmt);
                if (null == outAcBalLmt) {
                    mainAcInfo.setChildValue("MSG_CD", "ACM20107");
                    HiATCUtils.addMsg(ctx, "ACM20107", new String[] {});
                    return -1;
                }
                String userSts = outAcBalLmt.getChildValue("RRC_USER_STS");

                if (StringUtils.isBlank(userSts)) {
                    mainAcInfo.setChildValue("MSG_CD", "ACM20107");
                    HiATCUtils.addMsg(ctx, "ACM20107", new String[] {});
                    return -1;
                }

                // The limit applies only when the third character of RRC_USER_STS is not 1 and the
                // first is Y or 1, so Y00 is checked and Y10 is not. The status must have at least
                // three characters or substring throws.
                if (!StringUtils.equals(userSts.substring(2, 3), "1")
                        && (StringUtils.equals(userSts.substring(0, 1), "Y") || StringUtils
                                .equals(userSts.substring(0, 1), "1"))) {
                    // A nonzero MAX_BAL_LMT on the balance row takes precedence, and exceeding it
                    // gives ACM20095. When the row's limit is blank or zero, MAX_BAL_LMT from the
                    // output data applies instead, with ACM20096. With a limit of 100.00 and a new
                    // balance of 125.00 the deposit is refused.
                    if (!StringUtils.isBlank(maxLmt)) {
                        objMaxLimt = new HiAmt(maxLmt);
                    }
                    if (objMaxLimt.compareTo(zero) != 0) {
                        if (acBal.compareTo(objMaxLimt) > 0) {
                            mainAcInfo.setChildValue("MSG_CD", "ACM20095");
                            HiATCUtils.addMsg(ctx, "ACM20095", new String[] {});
                            return -1;
                        }
                    } else {

                        objMaxLimt = new HiAmt(outAcBalLmt
                                .getChildValue("MAX_BAL_LMT"));
                        if (acBal.compareTo(objMaxLimt) > 0) {
                            mainAcInfo.setChildValue("MSG_CD", "ACM20096");
                            HiATCUtils.addMsg(ctx, "ACM20096", new String[] {});
                            return -1;
                        }
                    }
                }
            }
        }

        // For a non-transaction deposit, CmlDynTxLmt runs with the amount as LMT_AMT and the
        // gateway accounting date as TX_DT. These values overwrite the caller's TX_DT and TX_TM on
        // the input node, which the detail record later copies as OLD_TX_DT and OLD_TX_TM.
        if (StringUtils.equals(notTxFlg, "Y")) {
            String acTyp = mainAcInfObj.getAC_TYP();
            String usrNo = mainAcInfObj.getUSR_NO();
            String capTyp = mainAcBalInfObj.getCAP_TYP();
            String txTyp = null;
            if (StringUtils.isBlank(mainAcInfo.getChildValue("TX_TYP"))) {
                txTyp = GWA.getChildValue("TX_TYP");
            } else {
                txTyp = mainAcInfo.getChildValue("TX_TYP");
            }
            String jrnNo = GWA.getChildValue("JRN_NO");
            String txDt = GWA.getChildValue("AC_DT");
            String txTm = GWA.getChildValue("TX_TM");
            String jrnSeq = GWA.getChildValue("JRN_SEQ");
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

            CmlDynTxLmt.execute(argsMap, ctx);
            if (!StringUtils.isBlank(mainAcInfo.getChildValue("MSG_CD"))) {
                if (!StringUtils.equals(mainAcInfo.getChildValue("MSG_CD")
                        .substring(3), "00000")) {
                    mainAcInfo.setChildValue("MSG_CD", mainAcInfo.getChildValue("MSG_CD"));
                    return -1;
                }
            }
        }

        // Day rollover: when the accounting date is later than UPD_DT, the balance and unavailable
        // balance before this posting become the last-day values and UPD_DT moves forward. When it
        // is earlier, the amount is also added to the last-day balance; on the same date both stay
        // as stored. Dates compare as strings, so the ordering holds only if both use one
        // fixed-width format.
        if (actPostDt.compareTo(lastAcDate) > 0) {
            lastBalAmt = new HiAmt(mainAcBalInfObj.getCUR_AC_BAL());
            lastUavaBal = new HiAmt(mainAcBalInfObj.getUAVA_BAL());
            lastAcDate = actPostDt;
        } else if (actPostDt.compareTo(lastAcDate) < 0) {

            lastBalAmt = lastBalAmt.add(txAmt);
        }

        // TOT_OD_AMT is reset only when the new balance is negative, to its magnitude, so -30.00
        // gives 30.00. Otherwise the stored amount is kept.
        if (acBal.compareTo(zero) < 0) {
            totOdAmt = zero.sub(acBal);
        }

        // The tag is built from the new balance, so the row stores a tag matching the balance it
        // now holds; execute checks that pair on the next posting.
        String balTag = CreatBalanceTag.execute(mainAcInfo
                .getChildValue("AC_NO"), mainAcInfo.getChildValue("CAP_TYP"),
                acBal);

        // A blank or non-numeric ORD_SEQ counts as 0 and so becomes 1.
        ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1);

        mainAcBalInfObj.setORD_SEQ(ordSeq);
        mainAcBalInfObj.setCUR_AC_BAL(acBal.toString());
        mainAcBalInfObj.setLAST_AC_BAL(lastBalAmt.toString());
        mainAcBalInfObj.setLAST_UAVA_BAL(lastUavaBal.toString());
        mainAcBalInfObj.setBAL_TAG(balTag);
        mainAcBalInfObj.setUPD_DT(lastAcDate);
        mainAcBalInfObj.setTOT_OD_AMT(totOdAmt.toString());
        mainAcBalInfObj.setUPD_JRN(GWA.getChildValue("JRN_NO"));

        mainAcBalInfObj.setAC_NO(mainAcInfo.getChildValue("AC_NO"));
        mainAcBalInfObj.setCAP_TYP(mainAcInfo.getChildValue("CAP_TYP"));
        mainAcBalInfObj.setNOT_TX_AVA_BAL(notTxAvaBal.toString());

        ArrayList<String> condList = new ArrayList<String>();
        condList.add("AC_NO");
        condList.add("CAP_TYP");

        // An update that affects no row is treated as failure and gives ACM20013.
        int retCd = HiBaseUtils.updateRecord(ctx, mainAcBalInfObj, condList);
        if (retCd == 0) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20013");
            HiATCUtils.addMsg(ctx, "ACM20013", new String[] {});
            return -1;
        }
        return 0;
    }

    /**
     * Inserts one credit detail row built from the input node, the account, the already updated
     * balance object and the gateway area. Returns 0 when exactly one row is inserted, and -1 with
     * ACM20057 otherwise.
     */
    @SuppressWarnings("unchecked")
    public static int writeMainAcDrCrDetail(HiETF mainAcInfo,
            HiAcinInfo mainAcInfObj, HiAcblInfo mainAcBalInfObj,
            HiMessageContext ctx, Logger log, HiETF GWA, String ordSeq)
            throws HiException {

        // This is the same increment as in updMainAcBal on the same starting value, so the detail
        // row's ORD_SEQ equals the one just written to the balance row.
        ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1);

        if (log.isInfo2Enabled()) {
            log.info("WRITE  MAIN AC DETAIL RECORD!");
        }

        // The detail row takes the current JRN_SEQ, and the gateway area is advanced by one for
        // the next record: 3 is used and 4 is stored. A blank value is stored back as 1.
        String jrnSeq = GWA.getChildValue("JRN_SEQ");

        GWA.setChildValue("JRN_SEQ", String.valueOf(NumberUtils.toInt(jrnSeq) + 1));

        // The voucher number falls back to the journal number when the input has none.
        String vchNo = StringUtils.isBlank(mainAcInfo.getChildValue("VCH_NO")) ? 
                GWA.getChildValue("JRN_NO") : mainAcInfo.getChildValue("VCH_NO");
        String notTxFlg = mainAcInfo.getChildValue("NOT_TX_FLG");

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
        // The last-day available balance is last balance minus last unavailable balance, each
        // taken as zero when blank: 80.00 - 20.00 = 60.00.
        objLastAvaBal = objLastAcBal.sub(objLastUavaBal);
        HiCddtInfo cddtObj = new HiCddtInfo();
        cddtObj.setORD_SEQ(ordSeq);
        cddtObj.setSYS_DT(GWA.getChildValue("TX_DT"));

        cddtObj.setSYS_TM(GWA.getChildValue("TX_TM"));

        cddtObj.setJRN_NO(GWA.getChildValue("JRN_NO"));

        cddtObj.setJRN_SEQ(jrnSeq);

        cddtObj.setAC_NO(mainAcInfo.getChildValue("AC_NO"));

        cddtObj.setCAP_TYP(mainAcInfo.getChildValue("CAP_TYP"));

        // The currency is fixed as CNY for every detail row.
        cddtObj.setCCY("CNY");

        cddtObj.setAC_TYP(mainAcInfObj.getAC_TYP());

        cddtObj.setMAIN_CD_STS("0");

        cddtObj.setOLD_TX_DT(mainAcInfo.getChildValue("TX_DT"));

        cddtObj.setOLD_TX_TM(mainAcInfo.getChildValue("TX_TM"));

        cddtObj.setAC_DT(GWA.getChildValue("AC_DT"));

        cddtObj.setTX_CD(mainAcInfo.getChildValue("TX_CD"));
        // TX_TYP, BUS_TYP and BUS_CNL each fall back to the gateway area when blank in the input.
        if (StringUtils.isBlank(mainAcInfo.getChildValue("TX_TYP"))) {
            cddtObj.setTX_TYP(GWA.getChildValue("TX_TYP"));
        } else {
            cddtObj.setTX_TYP(mainAcInfo.getChildValue("TX_TYP"));
        }
        if (StringUtils.isBlank(mainAcInfo.getChildValue("BUS_TYP"))) {
            cddtObj.setBUS_TYP(GWA.getChildValue("BUS_TYP"));
        } else {
            cddtObj.setBUS_TYP(mainAcInfo.getChildValue("BUS_TYP"));
        }
        cddtObj.setTX_OPP_CD(mainAcInfo.getChildValue("TX_OPP_CD"));
        cddtObj.setTX_OPP_TYP(mainAcInfo.getChildValue("TX_OPP_TYP"));
        cddtObj.setTX_OPP_NM(mainAcInfo.getChildValue("TX_OPP_NM"));
        cddtObj.setOPP_AC(mainAcInfo.getChildValue("OPP_AC"));

        // The row is always a credit, with CR_AMT here and HLD_DC_FLG C below. BAL is the new
        // current balance set by updMainAcBal.
        cddtObj.setCR_AMT(mainAcInfo.getChildValue("AMT"));

        cddtObj.setBAL(mainAcBalInfObj.getCUR_AC_BAL());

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

        // TX_AMT is recorded separately from the posted AMT and falls back to AMT when absent.
        if (StringUtils.isBlank(mainAcInfo.getChildValue("TX_AMT"))) {
            cddtObj.setTX_AMT(mainAcInfo.getChildValue("AMT"));
        } else {
            cddtObj.setTX_AMT(mainAcInfo.getChildValue("TX_AMT"));
        }
        cddtObj.setFEE_AMT(mainAcInfo.getChildValue("FEE_AMT"));

        cddtObj.setMERC_ID(mainAcInfo.getChildValue("MERC_ID"));

        if (StringUtils.isBlank(mainAcInfo.getChildValue("VCH_NO_TYP"))) {
            cddtObj.setVCH_NO_TYP("0");
        } else {
            cddtObj.setVCH_NO_TYP(mainAcInfo.getChildValue("VCH_NO_TYP"));
        }
        cddtObj.setVCH_NO(vchNo);

        cddtObj.setRMK(mainAcInfo.getChildValue("TX_DESC"));

        cddtObj.setRVS_TX_FLG("N");

        cddtObj.setRVS_TX_TYP("N");

        if (StringUtils.isBlank(mainAcInfo.getChildValue("BUS_CNL"))) {
            cddtObj.setBUS_CNL(GWA.getChildValue("BUS_CNL"));
        } else {
            cddtObj.setBUS_CNL(mainAcInfo.getChildValue("BUS_CNL"));
        }
        cddtObj.setSYS_CNL(GWA.getChildValue("SYS_CNL"));
        cddtObj.setLAST_AVA_BAL(objLastAvaBal.toString());
        cddtObj.setUAVA_BAL(mainAcBalInfObj.getUAVA_BAL());

        cddtObj.setPOS_TRM_ID(mainAcInfo.getChildValue("POS_TRM_ID"));

        cddtObj.setTRM_LOG(mainAcInfo.getChildValue("TRM_LOG"));

        cddtObj.setHLD_DC_FLG("C");

        // NOT_TX_AMT is filled only for non-transaction deposits, matching the NOT_TX_AVA_BAL
        // increase in updMainAcBal.
        if (StringUtils.equals(notTxFlg, "Y")) {
            cddtObj.setNOT_TX_AMT(mainAcInfo.getChildValue("AMT"));
        }

        int retCd = HiBaseUtils.insertRecord(ctx, cddtObj);
        if (retCd != 1) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20057");
            HiATCUtils.addMsg(ctx, "ACM20057", new String[] {});
            return -1;
        }
        return 0;
    }
}
