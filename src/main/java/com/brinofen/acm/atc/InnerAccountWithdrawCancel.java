/*
 * Cancels an earlier withdrawal (debit) on an internal account, reversing it in the same
 * accounting day. execute validates the INP_DAT request, then locks the original detail row in
 * ACMTINDT through isExsitTxnRecord and checks the date rule through checkCancelRule. It loads the
 * account from ACMTINIF, then, depending on flags, locks and updates the ACMTINBL balance row and
 * the ACMTINCN reversal register. Last, writeInnerAcDrCrDetail inserts a new detail row and marks
 * the original as reversed. Every outcome is reported through MSG_CD and HiATCUtils.addMsg;
 * helpers return 0 to continue, and any other value makes execute stop.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Helper methods share one convention: 0 means continue; -1 means a business rule rejected the
 * request; 2 means the expected row was missing or an update matched no row. In each case MSG_CD
 * is set first.
 */
public class InnerAccountWithdrawCancel {

    /**
     * Shared zero amount, used as the default when a stored amount is blank or null and as the
     * base for sign checks.
     */
    private static final HiAmt zero = new HiAmt(0);

    /**
     * Always returns 0, even on failure, so callers must read MSG_CD (ACM00000 on success) or the
     * added message. The steps run in a fixed order: validate input, find and lock the original
     * entry, check the date, load the account, lock the balance, update the reversal register,
     * update the balance, then write the detail rows.
     */
    public static int execute(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(msg);
        HiETF GWA = HiATCUtils.getGWA(ctx);
        HiETF etf = msg.getETFBody();
        if (log.isInfo2Enabled()) {
            log.info("INNER ACCOUNT CANCLE!");
        }
        // Without input data, an INP_DAT node is created only so that MSG_CD has a place to be
        // written.
        HiETF innerAcInfo = HiBaseUtils.getInputData(argsMap, ctx);
        if (null == innerAcInfo) {
            innerAcInfo = etf.appendNode("INP_DAT");
            innerAcInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[]{"INP_DAT IS NULL"});
            return 0;
        }
        String innerAcCd = innerAcInfo.getChildValue("OLD_AC_CD");
        String innerAcTyp = innerAcInfo.getChildValue("OLD_AC_TYP");
        String innerCapTyp = innerAcInfo.getChildValue("OLD_CAP_TYP");
        String amt = innerAcInfo.getChildValue("OLD_AMT");
        String acDt = innerAcInfo.getChildValue("OLD_AC_DT");
        String jrnNo = innerAcInfo.getChildValue("OLD_JRN_NO");
        String cancelFlg = innerAcInfo.getChildValue("CANCLE_FLG");
        String innerAC = innerAcInfo.getChildValue("AC_NO");
        String updFlg = innerAcInfo.getChildValue("UPD_FLG");
        String rvsClsFlg = innerAcInfo.getChildValue("RVS_CLS");

        // RVS_CLS and UPD_FLG default to "N" when blank. UPD_FLG may only be "Y" or "N"; any other
        // value is rejected with ACM20075.
        if (StringUtils.isBlank(rvsClsFlg))
            rvsClsFlg = "N";

        if (StringUtils.isBlank(updFlg)) {
            updFlg = "N";
        }
        if (!StringUtils.equals(updFlg, "Y")
                && !StringUtils.equals(updFlg, "N")) {
            innerAcInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[]{"INP_DAT.UPD_BAL_FLG IS ERROR"});
            return 0;
        }

        // A supplied AC_NO wins. Otherwise both OLD_AC_TYP and OLD_AC_CD are required and are
        // joined after trimming, so "AB " and " 123" give "AB123". The else belongs to the inner
        // if.
        if (StringUtils.isBlank(innerAC))
            if (StringUtils.isBlank(innerAcCd)
                    || StringUtils.isBlank(innerAcTyp)) {
                innerAcInfo.setChildValue("MSG_CD", "ACM20075");
                HiATCUtils.addMsg(ctx, "ACM20075",
                        new String[]{"INP_DAT.AC_CD OR INP_DAT.AC_TYP IS NULL"});
                return 0;
            } else {
                innerAC = innerAcTyp.trim() + innerAcCd.trim();
            }
        // A blank capital type defaults to "1", and only "1" is accepted; anything else gets
        // ACM20098.
        if (StringUtils.isBlank(innerCapTyp)) {
            innerCapTyp = "1";
        }

        if (!StringUtils.equals(innerCapTyp, "1")) {
            innerAcInfo.setChildValue("MSG_CD", "ACM20098");
            HiATCUtils.addMsg(ctx, "ACM20098", new String[]{"CAP_TYP IS ERROR"});
            return 0;
        }

        // Both the original accounting date and the journal number are required, because they
        // identify the original detail row.
        if (StringUtils.isBlank(acDt)) {
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[]{"INP_DAT.AC_DT IS NULL"});
            return 0;
        }
        if (StringUtils.isBlank(jrnNo)) {
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[]{"INP_DAT.JRN_NO IS NULL"});
            return 0;
        }

        if (StringUtils.isBlank(amt)) {
            innerAcInfo.setChildValue("MSG_CD", "ACM20097");
            HiATCUtils.addMsg(ctx, "ACM20097",
                    new String[]{"INP_DAT.AMT IS NULL"});
            return 0;
        }
        // The amount must be strictly positive: "0" and negative values are rejected with
        // ACM20097, the same code used for a blank amount.
        if (!(new HiAmt(amt).compareTo(zero) > 0)) {
            innerAcInfo.setChildValue("MSG_CD", "ACM20097");
            HiATCUtils.addMsg(ctx, "ACM20097",
                    new String[]{"INP_DAT.AMT IS NULL"});
            return 0;
        }
        HiIndtInfo indtObj = new HiIndtInfo();
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        // The original entry is found and row-locked before the date rule is checked. indtObj is
        // filled here and is read later by the reversal-register and detail-writing steps.
        if (!isExsitTxnRecord(innerAcInfo, indtObj, log, dbUtil, ctx, GWA,
                innerAC))
            return 0;
        if (!checkCancelRule(GWA, ctx, cancelFlg, acDt, innerAcInfo))
            return 0;
        String sqlInnerAcInfo = "SELECT * FROM ACMTINIF WHERE AC_NO = ?";
        if (log.isInfoEnabled()) {
            log.info((new StringBuilder()).append("Execute SQL:[")
                    .append(sqlInnerAcInfo).append("][").append(innerAC)
                    .append("]").toString());
        }
        List innerAcInfoList = dbUtil.execQueryBind(sqlInnerAcInfo,
                new String[]{innerAC});
        HiInifInfo innerAcInfObj = new HiInifInfo();
        // Anything other than exactly one account row, whether none or duplicates, skips this
        // whole block and ends with ACM20034 below.
        if (null != innerAcInfoList && innerAcInfoList.size() == 1) {
            HiATCUtils.MapToObj((HashMap) innerAcInfoList.get(0),
                    innerAcInfObj);
            // Only accounts with IN_AC_STS "0" may be cancelled against; any other status gets
            // ACM20004.
            if (!StringUtils.equals(innerAcInfObj.getIN_AC_STS(), "0")) {
                innerAcInfo.setChildValue("MSG_CD", "ACM20004");
                HiATCUtils.addMsg(ctx, "ACM20004", new String[0]);
                return 0;
            }
            String updBalFlg = innerAcInfObj.getUPD_BAL_FLG();
            String sqlInnerAcBalInfo = null;
            HiInblInfo innerAcBalInfObj = null;
            List innerAcBalInfoList = null;
            // UPD_FLG "Y" forces a balance update whatever the account's own UPD_BAL_FLG says.
            // With "N", the stored flag decides, and only "0" leads to a balance update.
            if (StringUtils.equals(updFlg, "Y")) {
                updBalFlg = "0";
            }
            String ordSeq = "0";
            // The balance row is locked FOR UPDATE, so that the read, the tag check and the later
            // updateRecord see a consistent balance. When no balance update happens,
            // innerAcBalInfObj stays null and ordSeq stays "0".
            if (StringUtils.equals(updBalFlg, "0")) {
                sqlInnerAcBalInfo = "SELECT * FROM ACMTINBL WHERE AC_NO = ? AND CAP_TYP = ? for update";
                if (log.isInfoEnabled()) {
                    log.info((new StringBuilder()).append("Execute SQL:[")
                            .append(sqlInnerAcBalInfo).append("][").append(innerAC)
                            .append("][").append(innerCapTyp).append("]")
                            .toString());
                }
                innerAcBalInfObj = new HiInblInfo();
                innerAcBalInfoList = dbUtil.execQueryBind(sqlInnerAcBalInfo,
                        new String[]{innerAC, innerCapTyp});
                if (null != innerAcBalInfoList
                        && innerAcBalInfoList.size() != 0) {
                    HiATCUtils.MapToObj(
                            (HashMap) innerAcBalInfoList.get(0),
                            innerAcBalInfObj);
                    String curAcBal = innerAcBalInfObj.getCUR_AC_BAL();
                    HiAmt bal = new HiAmt(curAcBal);
                    // The stored BAL_TAG is checked against the current balance before anything
                    // changes; a mismatch stops the cancel with ACM20014.
                    boolean tagCheckRet = CheckBalanceTag.execute(
                            innerAC, innerCapTyp, bal,
                            innerAcBalInfObj.getBAL_TAG());
                    if (!tagCheckRet) {
                        innerAcInfo.setChildValue("MSG_CD", "ACM20014");
                        HiATCUtils.addMsg(ctx, "ACM20014", new String[0]);
                        return 0;
                    }
                } else {
                    // A missing balance row is created and then read again with the same locking
                    // query. The re-read takes the first row without a size check, so it relies on
                    // the creation having produced one.
                    boolean crtInAcBalRet = CreateInnerAccountBalance
                            .execute(ctx, innerAcTyp, innerAC, innerCapTyp);
                    if (!crtInAcBalRet) {
                        innerAcInfo.setChildValue("MSG_CD", "ACM20065");
                        HiATCUtils.addMsg(ctx, "ACM20065", new String[0]);
                        return 0;
                    }
                    innerAcBalInfoList = dbUtil.execQueryBind(sqlInnerAcBalInfo, new String[]{
                            innerAC, innerCapTyp
                    });
                    HiATCUtils.MapToObj(
                            (HashMap) innerAcBalInfoList.get(0),
                            innerAcBalInfObj);
                }
                // The ORD_SEQ read here is passed to both the balance update and the detail
                // writer; each of them adds one to its own copy.
                ordSeq = innerAcBalInfObj.getORD_SEQ();
            }
            int funRet = 0;
            String putOrCancelFlg = "0";
            // The reversal register is touched only when neither the account's RVS_CLS nor the
            // request's RVS_CLS is "N". RVS_NO_TYP and RVS_NO must then both be present. Account
            // class "C" goes through putAccountTransact, and any other class goes through
            // cancelAccountTransact.
            if (!StringUtils.equals(innerAcInfObj.getRVS_CLS(), "N")
                    && !StringUtils.equals(rvsClsFlg, "N")) {
                if (StringUtils.isBlank(innerAcInfo
                        .getChildValue("RVS_NO_TYP"))) {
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
                    putOrCancelFlg = "1";
                    funRet = putAccountTransact(innerAcInfo, GWA, ctx, log,
                            indtObj, innerAC);
                    switch (funRet) {
                        case 0:
                            break;

                        default:
                            return 0;
                    }
                } else {
                    putOrCancelFlg = "0";
                    funRet = cancelAccountTransact(innerAcInfo, GWA, ctx,
                            log, indtObj, innerAC);
                    switch (funRet) {
                        case 0:
                            break;

                        default:
                            return 0;
                    }
                }
            }
            // The balance direction decides how the amount is restored. "C" adds it back to the
            // current balance, and "D" subtracts it. Any other direction leaves the balance row
            // untouched, although it is still locked.
            if (StringUtils.equals(updBalFlg, "0")) {
                if (StringUtils.equals(innerAcInfObj.getIAC_BAL_DRT(), "C")) {
                    funRet = innerAcBalCrUpdate(etf, innerAcBalInfObj,
                            innerAcInfo, GWA, ctx, log, innerAC,
                            innerAcInfObj, ordSeq);
                    switch (funRet) {
                        case 0:
                            break;

                        default:
                            return 0;
                    }
                }
                if (StringUtils.equals(innerAcInfObj.getIAC_BAL_DRT(), "D")) {
                    funRet = innerAcBalDrUpdate(etf, innerAcInfObj,
                            innerAcBalInfObj, innerAcInfo, GWA, ctx, log,
                            innerAC, ordSeq);
                    switch (funRet) {
                        case 0:
                            break;

                        default:
                            return 0;
                    }
                }
            }
            // The detail is always written, even when no balance was updated. In that case
            // updBalFlg is the account's own flag and innerAcBalInfObj is null.
            funRet = writeInnerAcDrCrDetail(innerAcInfObj, innerAcBalInfObj,
                    innerAcInfo, GWA, ctx, log, putOrCancelFlg, indtObj,
                    innerAC, updBalFlg, ordSeq);
            switch (funRet) {
                case 0:
                    // Balance figures go to the output only when a balance row was loaded and
                    // updated.
                    HiETF outInnerAcInf = HiBaseUtils.getOutputData(ctx);
                    if (StringUtils.equals(updBalFlg, "0")) {
                        outInnerAcInf.setChildValue("CAP_TYP", String
                                .valueOf(innerAcBalInfObj.getCAP_TYP()));
                        outInnerAcInf.setChildValue("CUR_AC_BAL", String
                                .valueOf(innerAcBalInfObj.getCUR_AC_BAL()));
                        outInnerAcInf.setChildValue("UAVA_BAL", String
                                .valueOf(innerAcBalInfObj.getUAVA_BAL()));
                    }
                    innerAcInfo.setChildValue("MSG_CD", "ACM00000");
                    HiATCUtils.addMsg(ctx, "ACM00000", new String[0]);
                    return 0;

                default:
                    return 0;
            }
        }
        innerAcInfo.setChildValue("MSG_CD", "ACM20034");
        HiATCUtils.addMsg(ctx, "ACM20034", new String[0]);
        return 0;
    }

    /**
     * Finds the original withdrawal entry, locks it, and copies it into indtObj. It returns false,
     * after setting MSG_CD, when no suitable row exists. The capital type defaults to "1", as it
     * does in execute.
     */
    public static boolean isExsitTxnRecord(HiETF innerAcInfo,
                                           HiIndtInfo indtObj, Logger log, HiDataBaseUtil dbUtil,
                                           HiMessageContext ctx, HiETF GWA, String innerAC)
            throws HiException {
        if (log.isInfo2Enabled())
            log.info("IS EXIST TXN!");
        String maxChkFlg = innerAcInfo.getChildValue("MAX_CHK_FLG");
        String minChkFlg = innerAcInfo.getChildValue("MIN_CHK_FLG");
        String jrnNoSeq = innerAcInfo.getChildValue("OLD_JRN_NO_SEQ");
        String capTyp = innerAcInfo.getChildValue("OLD_CAP_TYP");
        String amt = innerAcInfo.getChildValue("OLD_AMT");
        String acDt = innerAcInfo.getChildValue("OLD_AC_DT");
        String jrnNo = innerAcInfo.getChildValue("OLD_JRN_NO");
        if (StringUtils.isBlank(capTyp))
            capTyp = "1";
        if (StringUtils.isBlank(maxChkFlg))
            maxChkFlg = "N";
        if (StringUtils.isBlank(minChkFlg))
            minChkFlg = "N";
        // With a real sequence number (not blank and not "0"), the exact row is fetched and then
        // checked field by field. Otherwise the row is chosen by matching the account, amount and
        // other fields.
        if (!StringUtils.isBlank(jrnNoSeq) && !jrnNoSeq.equals("0")) {
            String qryIndtInfo = "SELECT * FROM ACMTINDT WHERE JRN_NO = ? AND JRN_SEQ = ? AND AC_DT = ? FOR UPDATE";
            if (log.isInfoEnabled()) {
                log.info((new StringBuilder()).append("Execute SQL:[")
                        .append(qryIndtInfo).append("][").append(jrnNo)
                        .append("][").append(jrnNoSeq).append("][")
                        .append(acDt).append("]").toString());
            }
            List indtInfoList = dbUtil.execQueryBind(qryIndtInfo, new String[]{
                    jrnNo, jrnNoSeq, acDt
            });
            if (null == indtInfoList || indtInfoList.size() == 0) {
                innerAcInfo.setChildValue("MSG_CD", "ACM20102");
                HiATCUtils.addMsg(ctx, "ACM20102", new String[0]);
                return false;
            }
            HiATCUtils.MapToObj((Map) indtInfoList.get(0), indtObj);
            // The fetched row must belong to the same account and capital type, and its DR_AMT
            // must equal OLD_AMT in amount value, so "10.0" matches "10.00". Any mismatch gives
            // ACM20101.
            if (!StringUtils.equals(innerAC, indtObj.getAC_NO())
                    || !StringUtils.equals(capTyp, indtObj.getCAP_TYP())
                    || new HiAmt(amt).compareTo(new HiAmt(indtObj
                    .getDR_AMT())) != 0) {
                innerAcInfo.setChildValue("MSG_CD", "ACM20101");
                HiATCUtils.addMsg(ctx, "ACM20101", new String[0]);
                return false;
            }
            // An entry already marked as reversed ("C") is refused unless its journal number
            // equals the current gateway journal.
            if (StringUtils.equals(indtObj.getRVS_TX_TYP(), "C")
                    && !StringUtils.equals(jrnNo, GWA.getChildValue("JRN_NO"))) {
                innerAcInfo.setChildValue("MSG_CD", "ACM20103");
                HiATCUtils.addMsg(ctx, "ACM20103", new String[0]);
                return false;
            }
        } else {
            // Without a sequence number, the row with the highest JRN_SEQ is picked among the
            // entries that match on account, journal, date, capital type and DR_AMT and that are
            // not yet reversed ("N"/"N"). Entries that are already reversed can never be picked in
            // this branch.
            String qryIndtInfo = "SELECT * FROM ACMTINDT WHERE JRN_NO = ?  AND AC_DT = ? AND JRN_SEQ IN (SELECT MAX(JRN_SEQ) FROM ACMTINDT  WHERE AC_NO = ? AND JRN_NO = ? AND AC_DT = ? AND CAP_TYP = ?   AND DR_AMT = ? AND RVS_TX_TYP = 'N' AND RVS_TX_FLG = 'N') FOR UPDATE";
            if (log.isInfoEnabled()) {
                log.info((new StringBuilder()).append("Execute SQL:[")
                        .append(qryIndtInfo).append("][").append(jrnNo)
                        .append("][").append(acDt).append("][")
                        .append(innerAC).append("][").append(jrnNo).append("][")
                        .append(acDt).append("][").append(capTyp).append("][")
                        .append(amt).append("]").toString());
            }
            List indtInfoList = dbUtil.execQueryBind(qryIndtInfo, new String[]{
                    jrnNo, acDt, innerAC, jrnNo, acDt, capTyp, amt
            });
            if (null == indtInfoList || indtInfoList.size() == 0) {
                innerAcInfo.setChildValue("MSG_CD", "ACM20102");
                HiATCUtils.addMsg(ctx, "ACM20102", new String[0]);
                return false;
            }
            HiATCUtils.MapToObj((Map) indtInfoList.get(0), indtObj);
        }
        return true;
    }

    /**
     * Only an original AC_DT exactly equal to the gateway's current AC_DT passes. Both branches
     * apply the same test, so only entries from today's accounting day can be cancelled, and a
     * mismatch gives ACM20029.
     */
    public static boolean checkCancelRule(HiETF GWA, HiMessageContext ctx,
                                          String cancelFlg, String acDt, HiETF innerAcInfo)
            throws HiException {
        String actPostDt = GWA.getChildValue("AC_DT");
        if (StringUtils.equals(cancelFlg, "Y")) {
            if (!actPostDt.equals(acDt)) {
                innerAcInfo.setChildValue("MSG_CD", "ACM20029");
                HiATCUtils.addMsg(ctx, "ACM20029", new String[0]);
                return false;
            }
        } else if (actPostDt.compareTo(acDt) != 0) {
            innerAcInfo.setChildValue("MSG_CD", "ACM20029");
            HiATCUtils.addMsg(ctx, "ACM20029", new String[0]);
            return false;
        }
        return true;
    }

    /**
     * Gives the withdrawn amount back to the reversal-register entry. It locks the matching
     * ACMTINCN row, adds OLD_AMT to RVS_BAL, and reopens the entry with RVS_STS "0".
     */
    public static int cancelAccountTransact(HiETF innerAcInfo, HiETF GWA,
                                            HiMessageContext ctx, Logger log, HiIndtInfo indtObj,
                                            String innerAC) throws HiException {
        if (log.isInfo2Enabled())
            log.info("CANCEL ACCOUNT!");
        String capTyp = innerAcInfo.getChildValue("OLD_CAP_TYP");
        if (StringUtils.isBlank(capTyp))
            capTyp = "1";
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        String sqlQryIncn = "SELECT * FROM ACMTINCN WHERE AC_NO = ? AND CAP_TYP = ? AND RVS_NO_TYP = ? AND RVS_NO = ? for update";
        if (log.isInfoEnabled()) {
            log.info((new StringBuilder()).append("Execute SQL:[")
                    .append(sqlQryIncn).append("][").append(innerAC)
                    .append("][").append(capTyp).append("][")
                    .append(indtObj.getRVS_NO_TYP()).append("][")
                    .append(indtObj.getRVS_NO()).append("]").toString());
        }
        // The lookup key takes the account and capital type from this request, RVS_NO_TYP from the
        // request input, and RVS_NO from the original detail row. It must match exactly one row,
        // otherwise ACM20028 is returned with code 2.
        List qryIncnInfoList = dbUtil.execQueryBind(sqlQryIncn, new String[]{
                innerAC, capTyp, innerAcInfo.getChildValue("RVS_NO_TYP"),
                indtObj.getRVS_NO()
        });
        if (null != qryIncnInfoList && qryIncnInfoList.size() == 1) {
            HiIncnInfo incnObj = new HiIncnInfo();
            HiATCUtils.MapToObj((HashMap) qryIncnInfoList.get(0), incnObj);
            // A blank RVS_BAL or RVS_AMT counts as zero.
            HiAmt rvsBal = zero;
            if (!StringUtils.isBlank(incnObj.getRVS_BAL()))
                rvsBal = new HiAmt(incnObj.getRVS_BAL());
            HiAmt txAmt = new HiAmt(innerAcInfo.getChildValue("OLD_AMT"));
            rvsBal = rvsBal.add(txAmt);
            HiAmt rvsAmt = zero;
            if (!StringUtils.isBlank(incnObj.getRVS_AMT()))
                rvsAmt = new HiAmt(incnObj.getRVS_AMT());
            // The restored balance may not exceed the registered amount. With RVS_AMT 100 and
            // RVS_BAL 80, a cancel of 20 gives 100 and passes, while a cancel of 30 gives 110 and
            // fails with ACM20106.
            if (rvsBal.compareTo(rvsAmt) > 0) {
                innerAcInfo.setChildValue("MSG_CD", "ACM20106");
                HiATCUtils.addMsg(ctx, "ACM20106", new String[0]);
                return -1;
            }
            ArrayList<String> condList = new ArrayList<>();
            condList.add("AC_NO");
            condList.add("CAP_TYP");
            condList.add("RVS_NO_TYP");
            condList.add("RVS_NO");
            // The key fields keep the values read from the locked row, and they are listed in
            // condList, so the update targets that same row.
            incnObj.setRVS_STS("0");
            incnObj.setRVS_BAL(rvsBal.toString());
            incnObj.setAC_NO(incnObj.getAC_NO());
            incnObj.setCAP_TYP(incnObj.getCAP_TYP());
            incnObj.setRVS_NO_TYP(incnObj.getRVS_NO_TYP());
            incnObj.setRVS_NO(incnObj.getRVS_NO());
            incnObj.setLAST_RVS_JRN(GWA.getChildValue("JRN_NO"));
            // A result of 0 from updateRecord is taken to mean that no row was changed.
            int retCd = HiBaseUtils.updateRecord(ctx, incnObj, condList);
            if (retCd == 0) {
                innerAcInfo.setChildValue("MSG_CD", "ACM20028");
                HiATCUtils.addMsg(ctx, "ACM20028", new String[0]);
                return 2;
            }
            return 0;
        } else {
            innerAcInfo.setChildValue("MSG_CD", "ACM20028");
            HiATCUtils.addMsg(ctx, "ACM20028", new String[0]);
            return 2;
        }
    }

    /**
     * Used for reversal class "C": the withdrawal being cancelled must have consumed the whole
     * register entry. The entry is then closed with RVS_STS "2".
     */
    public static int putAccountTransact(HiETF innerAcInfo, HiETF GWA,
                                         HiMessageContext ctx, Logger log, HiIndtInfo indtObj,
                                         String innerAC) throws HiException {
        if (log.isInfo2Enabled())
            log.info("PUB ACCOUNT!");
        String capTyp = innerAcInfo.getChildValue("OLD_CAP_TYP");
        if (StringUtils.isBlank(capTyp))
            capTyp = "1";
        HiAmt txAmt = new HiAmt(innerAcInfo.getChildValue("OLD_AMT"));
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        String sqlQryIncn = "SELECT * FROM ACMTINCN WHERE AC_NO = ? AND CAP_TYP = ? AND RVS_NO_TYP = ? AND RVS_NO = ? for update";
        if (log.isInfoEnabled()) {
            log.info((new StringBuilder()).append("Execute SQL:[")
                    .append(sqlQryIncn).append("][").append(innerAC)
                    .append("][").append(indtObj.getCAP_TYP()).append("][")
                    .append(indtObj.getRVS_NO_TYP()).append("][")
                    .append(indtObj.getRVS_NO()).append("]").toString());
        }
        // Here the capital type in the key comes from the original detail row, not from the
        // request.
        List qryIncnInfoList = dbUtil.execQueryBind(sqlQryIncn, new String[]{
                innerAC, indtObj.getCAP_TYP(), innerAcInfo.getChildValue("RVS_NO_TYP"),
                indtObj.getRVS_NO()
        });
        if (null != qryIncnInfoList && qryIncnInfoList.size() == 1) {
            HiIncnInfo incnObj = new HiIncnInfo();
            HiATCUtils.MapToObj((HashMap) qryIncnInfoList.get(0), incnObj);
            HiAmt rvsAmt = zero;
            HiAmt rvsBal = zero;
            // Only null amounts default to zero here; a blank string is passed to HiAmt as it is.
            if (null != incnObj.getRVS_AMT())
                rvsAmt = new HiAmt(incnObj.getRVS_AMT());
            if (null != incnObj.getRVS_BAL())
                rvsBal = new HiAmt(incnObj.getRVS_BAL());
            // All three conditions must hold: RVS_AMT equals RVS_BAL, RVS_AMT equals OLD_AMT, and
            // RVS_STS is "0". For example, 50/50/50 with status "0" passes, while 50/40/50 gets
            // ACM20105.
            if (!(rvsAmt.compareTo(rvsBal) == 0
                    && rvsAmt.compareTo(txAmt) == 0 && StringUtils.equals(
                    "0", incnObj.getRVS_STS()))) {
                innerAcInfo.setChildValue("MSG_CD", "ACM20105");
                HiATCUtils.addMsg(ctx, "ACM20105", new String[0]);
                return -1;
            }
            ArrayList<String> condList = new ArrayList<>();
            condList.add("AC_NO");
            condList.add("CAP_TYP");
            condList.add("RVS_NO_TYP");
            condList.add("RVS_NO");
            incnObj.setRVS_STS("2");
            incnObj.setAC_NO(innerAC);
            incnObj.setCAP_TYP(capTyp);
            incnObj.setRVS_NO_TYP(innerAcInfo.getChildValue("RVS_NO_TYP"));
            incnObj.setRVS_NO(indtObj.getRVS_NO());
            incnObj.setLAST_RVS_JRN(GWA.getChildValue("JRN_NO"));
            int retCd = HiBaseUtils.updateRecord(ctx, incnObj, condList);
            if (retCd == 0) {
                innerAcInfo.setChildValue("MSG_CD", "ACM20028");
                HiATCUtils.addMsg(ctx, "ACM20028", new String[0]);
                return 2;
            }
            return 0;
        } else {
            innerAcInfo.setChildValue("MSG_CD", "ACM20028");
            HiATCUtils.addMsg(ctx, "ACM20028", new String[0]);
            return 2;
        }
    }

    /**
     * Restores a credit-direction balance by adding the cancelled amount back. It also adjusts the
     * day's debit totals, rolls the "last" figures when the accounting day has moved on, and then
     * writes the row back keyed by AC_NO and CAP_TYP.
     */
    public static int innerAcBalCrUpdate(HiETF etf,
                                         HiInblInfo innerAcBalInfObj, HiETF innerAcInfo,
                                         HiETF GWA, HiMessageContext ctx, Logger log,
                                         String innerAC, HiInifInfo innerAcInfObj,
                                         String ordSeq)
            throws HiException {
        if (log.isInfo2Enabled())
            log.info("CR UPD!");
        String capTyp = innerAcInfo.getChildValue("OLD_CAP_TYP");
        if (StringUtils.isBlank(capTyp))
            capTyp = "1";
        HiAmt lastBalAmt = new HiAmt(innerAcBalInfObj.getLAST_AC_BAL());
        HiAmt txAmt = new HiAmt(innerAcInfo.getChildValue("OLD_AMT"));
        HiAmt curBal = new HiAmt(innerAcBalInfObj.getCUR_AC_BAL());
        String acDt = GWA.getChildValue("AC_DT");
        String lastUpdDt = innerAcBalInfObj.getUPD_DT();
        HiAmt lastDrBal = new HiAmt(innerAcBalInfObj.getLAST_DR_BAL());
        HiAmt lastCrBal = new HiAmt(innerAcBalInfObj.getLAST_CR_BAL());
        HiAmt drBal = new HiAmt(innerAcBalInfObj.getDR_BAL());
        HiAmt crBal = new HiAmt(innerAcBalInfObj.getCR_BAL());
        // The day's debit total is first reduced by the amount, on the assumption that the balance
        // row still belongs to the current day.
        drBal = drBal.sub(txAmt);
        // Dates are compared as strings, so they must share a fixed-width format. When today is
        // later than UPD_DT, the old current figures become the "last" figures, the day's debit
        // total restarts at minus the amount, and the credit total restarts at zero.
        if (acDt.compareTo(lastUpdDt) > 0) {
            lastBalAmt = new HiAmt(innerAcBalInfObj.getCUR_AC_BAL());
            lastUpdDt = acDt;
            lastDrBal = new HiAmt(innerAcBalInfObj.getDR_BAL());
            lastCrBal = new HiAmt(innerAcBalInfObj.getCR_BAL());
            drBal = zero.sub(txAmt);
            crBal = zero;
        } else if (acDt.compareTo(lastUpdDt) < 0) {
            lastBalAmt = lastBalAmt.add(txAmt);
            lastDrBal = lastDrBal.sub(txAmt);
        }
        // Current balance plus amount. For example, 100 with a cancel of 30 gives 130.
        HiAmt acBal = curBal.add(txAmt);
        // A negative result is allowed unless BAL_RED_DRT is "N", in which case the request is
        // refused with ACM20012.
        if (acBal.compareTo(zero) < 0) {
            String balRedDrt = innerAcInfObj.getBAL_RED_DRT();
            if (StringUtils.equals("N", balRedDrt)) {
                innerAcInfo.setChildValue("MSG_CD", "ACM20012");
                HiATCUtils.addMsg(ctx, "ACM20012", new String[0]);
                return -1;
            }
        }
        // The tag is recomputed for the new balance, so the next CheckBalanceTag call matches it.
        String crtBalTag = CreatBalanceTag.execute(innerAC, capTyp, acBal);
        // NumberUtils.toLong gives 0 for blank or non-numeric text, so such an ORD_SEQ becomes
        // "1". Only the local copy and the row object change; the caller keeps its own value.
        ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1L);
        innerAcBalInfObj.setORD_SEQ(ordSeq);
        innerAcBalInfObj.setLAST_AC_BAL(lastBalAmt.toString());
        innerAcBalInfObj.setCUR_AC_BAL(acBal.toString());
        innerAcBalInfObj.setBAL_TAG(crtBalTag);
        innerAcBalInfObj.setUPD_DT(lastUpdDt);
        innerAcBalInfObj.setUPD_JRN(GWA.getChildValue("JRN_NO"));
        innerAcBalInfObj.setAC_NO(innerAC);
        innerAcBalInfObj.setCAP_TYP(capTyp);
        innerAcBalInfObj.setLAST_CR_BAL(lastCrBal.toString());
        innerAcBalInfObj.setLAST_DR_BAL(lastDrBal.toString());
        innerAcBalInfObj.setCR_BAL(crBal.toString());
        innerAcBalInfObj.setDR_BAL(drBal.toString());
        ArrayList<String> condList = new ArrayList<>();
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
     * Restores a debit-direction balance by subtracting the amount. The date roll-over and
     * debit-total handling follow innerAcBalCrUpdate, except that the last balance moves the other
     * way. An overdraft check against the unavailable balance comes first.
     */
    public static int innerAcBalDrUpdate(HiETF etf,
                                         HiInifInfo innerAcInfObj, HiInblInfo innerAcBalInfObj,
                                         HiETF innerAcInfo, HiETF GWA, HiMessageContext ctx, Logger log,
                                         String innerAC, String ordSeq)
            throws HiException {
        if (log.isInfo2Enabled())
            log.info("DR UPD!");
        HiAmt lastBalAmt = new HiAmt(innerAcBalInfObj.getLAST_AC_BAL());
        HiAmt txAmt = new HiAmt(innerAcInfo.getChildValue("OLD_AMT"));
        HiAmt curBal = new HiAmt(innerAcBalInfObj.getCUR_AC_BAL());
        HiAmt uavaBal = new HiAmt(innerAcBalInfObj.getUAVA_BAL());
        String lastAcDate = innerAcBalInfObj.getUPD_DT();
        String capTyp = innerAcInfo.getChildValue("OLD_CAP_TYP");
        String acDt = GWA.getChildValue("AC_DT");
        HiAmt lastDrBal = new HiAmt(innerAcBalInfObj.getLAST_DR_BAL());
        HiAmt lastCrBal = new HiAmt(innerAcBalInfObj.getLAST_CR_BAL());
        HiAmt drBal = new HiAmt(innerAcBalInfObj.getDR_BAL());
        HiAmt crBal = new HiAmt(innerAcBalInfObj.getCR_BAL());
        drBal = drBal.sub(txAmt);
        if (StringUtils.isBlank(capTyp))
            capTyp = "1";
        // String date comparison, as in the credit version. Here a past-day correction subtracts
        // the amount from the last balance.
        if (acDt.compareTo(lastAcDate) > 0) {
            lastBalAmt = new HiAmt(innerAcBalInfObj.getCUR_AC_BAL());
            lastAcDate = acDt;
            lastDrBal = new HiAmt(innerAcBalInfObj.getDR_BAL());
            lastCrBal = new HiAmt(innerAcBalInfObj.getCR_BAL());
            drBal = zero.sub(txAmt);
            crBal = zero;
        } else if (acDt.compareTo(lastAcDate) < 0) {
            lastBalAmt = lastBalAmt.sub(txAmt);
            lastDrBal = lastDrBal.sub(txAmt);
        }
        HiAmt acBal = curBal.sub(txAmt);
        HiAmt odAmt = zero;
        // The room left is the current balance minus UAVA_BAL. If there is room, the overdraft is
        // the amount minus that room; if not, the whole amount is overdraft. For example, current
        // 100, unavailable 20 and amount 30 give room 80 and overdraft -50, which passes. Current
        // 100, unavailable 90 and amount 30 give room 10 and overdraft 20.
        HiAmt maxBal = curBal.sub(uavaBal);
        if (maxBal.compareTo(zero) > 0)
            odAmt = txAmt.sub(maxBal);
        else
            odAmt = new HiAmt(innerAcInfo.getChildValue("OLD_AMT"));
        // A positive overdraft is refused with ACM20005 only when BAL_RED_DRT is "N".
        if (odAmt.compareTo(zero) > 0) {
            String balRedDrt = innerAcInfObj.getBAL_RED_DRT();
            if (StringUtils.equals(balRedDrt, "N")) {
                innerAcInfo.setChildValue("MSG_CD", "ACM20005");
                HiATCUtils.addMsg(ctx, "ACM20005", new String[0]);
                return -1;
            }
        }
        String crtBalTag = CreatBalanceTag.execute(innerAC, capTyp, acBal);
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
        ArrayList<String> condList = new ArrayList<>();
        condList.add("AC_NO");
        condList.add("CAP_TYP");
        int retCd = HiBaseUtils
                .updateRecord(ctx, innerAcBalInfObj, condList);
        if (retCd == 0) {
            innerAcInfo.setChildValue("MSG_CD", "ACM20061");
            HiATCUtils.addMsg(ctx, "ACM20061", new String[0]);
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Records the cancel in two steps. It inserts a new ACMTINDT row with a negated amount under
     * the current journal, copying descriptive fields from the original row. It then marks the
     * original row as reversed and links it to this journal.
     */
    public static int writeInnerAcDrCrDetail(HiInifInfo innerAcInfObj,
                                             HiInblInfo innerAcBalInfObj, HiETF innerAcInfo, HiETF GWA,
                                             HiMessageContext ctx, Logger log, String putOrCnelFlg,
                                             HiIndtInfo indtObj, String innerAC, String updBalFlg,
                                             String ordSeq)
            throws HiException {
        if (log.isInfo2Enabled())
            log.info("WRITE DETAIL!");
        String capTyp = innerAcInfo.getChildValue("OLD_CAP_TYP");
        if (StringUtils.isBlank(capTyp))
            capTyp = "1";
        // Negated amount: an OLD_AMT of 30 is stored as DR_AMT -30.
        HiAmt drAmt = zero.sub(new HiAmt(innerAcInfo.getChildValue("OLD_AMT")));
        String jrnSeq = GWA.getChildValue("JRN_SEQ");
        // The current JRN_SEQ is used for this row, and the gateway's counter moves one step ahead
        // for later entries. "3" is used here and GWA holds "4"; a blank value is used as it is
        // and GWA then holds "1".
        GWA.setChildValue("JRN_SEQ", String.valueOf(NumberUtils.toLong(jrnSeq) + 1L));
        String vchNo;
        // A blank VCH_NO falls back to the current journal number.
        if (StringUtils.isBlank(innerAcInfo.getChildValue("VCH_NO")))
            vchNo = GWA.getChildValue("JRN_NO");
        else
            vchNo = innerAcInfo.getChildValue("VCH_NO");
        HiIndtInfo indtObje = new HiIndtInfo();
        indtObje.setSYS_DT(GWA.getChildValue("TX_DT"));
        indtObje.setSYS_TM(GWA.getChildValue("TX_TM"));
        indtObje.setJRN_NO(GWA.getChildValue("JRN_NO"));
        indtObje.setJRN_SEQ(jrnSeq);
        indtObje.setAC_NO(innerAC);
        indtObje.setCAP_TYP(indtObj.getCAP_TYP());
        indtObje.setCCY(indtObj.getCCY());
        indtObje.setIN_AC_TYP(indtObj.getIN_AC_TYP());
        indtObje.setOLD_TX_DT(indtObj.getOLD_TX_DT());
        indtObje.setOLD_TX_TM(indtObj.getOLD_TX_TM());
        indtObje.setAC_DT(GWA.getChildValue("AC_DT"));
        indtObje.setTX_CD(indtObj.getTX_CD());
        // TX_TYP and BUS_TYP come from the original row and fall back to the gateway only when the
        // original value is null.
        if (null == indtObj.getTX_TYP())
            indtObje.setTX_TYP(GWA.getChildValue("TX_TYP"));
        else
            indtObje.setTX_TYP(indtObj.getTX_TYP());
        if (null == indtObj.getBUS_TYP())
            indtObje.setBUS_TYP(GWA.getChildValue("BUS_TYP"));
        else
            indtObje.setBUS_TYP(indtObj.getBUS_TYP());
        indtObje.setTX_OPP_CD(indtObj.getTX_OPP_CD());
        indtObje.setTX_OPP_TYP(indtObj.getTX_OPP_TYP());
        indtObje.setTX_OPP_NM(indtObj.getTX_OPP_NM());
        indtObje.setOPP_AC(indtObj.getOPP_AC());
        indtObje.setDR_AMT(drAmt.toString());
        // Any flag other than "1" records the updated balance and a sequence number. Because the
        // caller's ordSeq was not changed by the balance update, this row gets the read value plus
        // one, the same ORD_SEQ the balance row received.
        if (!StringUtils.equals(updBalFlg, "1")) {
            indtObje.setBAL(innerAcBalInfObj.getCUR_AC_BAL());
            indtObje.setUPD_BAL_FLG("0");
            indtObje.setIN_CAP_STS("0");
            ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1L);
            indtObje.setORD_SEQ(ordSeq);
        } else {
            indtObje.setUPD_BAL_FLG("1");
            indtObje.setIN_CAP_STS("2");
        }
        indtObje.setTX_DESC(indtObj.getTX_DESC());
        indtObje.setORD_TYP(indtObj.getORD_TYP());
        indtObje.setORD_NO(indtObj.getORD_NO());
        indtObje.setAC_PROV(indtObj.getAC_PROV());
        indtObje.setAC_CITY(indtObj.getAC_CITY());
        indtObje.setAC_ORG(indtObj.getAC_ORG());
        indtObje.setTX_AMT(indtObj.getTX_AMT());
        indtObje.setFEE_AMT(indtObj.getFEE_AMT());
        indtObje.setMERC_ID(indtObj.getMERC_ID());
        if (StringUtils.isBlank(innerAcInfo.getChildValue("VCH_NO_TYP")))
            indtObje.setVCH_NO_TYP("0");
        else
            indtObje.setVCH_NO_TYP(innerAcInfo.getChildValue("VCH_NO_TYP"));
        indtObje.setVCH_NO(vchNo);
        indtObje.setRVS_FLG(indtObj.getRVS_JRN());
        indtObje.setRVS_NO(indtObj.getRVS_NO());
        indtObje.setRMK(indtObj.getRMK());
        // The new row is marked as a cancel entry ("C") that is not itself reversed ("N"), so
        // later lookups that require "N"/"N" skip it.
        indtObje.setRVS_TX_FLG("C");
        indtObje.setRVS_TX_TYP("N");
        indtObje.setIAC_BAL_DRT(indtObj.getIAC_BAL_DRT());
        indtObje.setBUS_CNL(GWA.getChildValue("BUS_CNL"));
        indtObje.setSYS_CNL(GWA.getChildValue("SYS_CNL"));
        // A zero insert count is treated as failure (ACM20057). The original row is not updated in
        // that case.
        int retCd = HiBaseUtils.insertRecord(ctx, indtObje);
        if (retCd == 0) {
            innerAcInfo.setChildValue("MSG_CD", "ACM20057");
            HiATCUtils.addMsg(ctx, "ACM20057", new String[0]);
            return -1;
        }
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        String tmSmp = HiBaseUtils.getTimStamper();
        // The original row is updated only while it is still unreversed ("N"/"N"). Its RVS_JRN and
        // RVS_JRN_SEQ point to this cancel's journal and sequence.
        String updIndtInfo = "UPDATE ACMTINDT SET RVS_TX_TYP = 'C',RVS_JRN = ?,RVS_JRN_SEQ = ?,TM_SMP = ? WHERE JRN_NO = ? AND AC_DT = ? AND JRN_SEQ = ? AND RVS_TX_FLG = 'N' AND RVS_TX_TYP = 'N'";
        if (log.isInfoEnabled()) {
            log.info((new StringBuilder()).append("Execute SQL:[")
                    .append(updIndtInfo).append("][")
                    .append(GWA.getChildValue("JRN_NO")).append("][")
                    .append(jrnSeq).append("][").append(tmSmp).append("][")
                    .append(indtObj.getJRN_NO()).append("][")
                    .append(indtObj.getAC_DT()).append("][")
                    .append(indtObj.getJRN_SEQ()).append("]").toString());
        }
        retCd = dbUtil.execUpdateBind(updIndtInfo, new String[]{
                GWA.getChildValue("JRN_NO"), jrnSeq, tmSmp, indtObj.getJRN_NO(),
                indtObj.getAC_DT(), indtObj.getJRN_SEQ()
        });
        // No matching row means the original was already reversed or has changed, so ACM20013 is
        // returned, even though the new row was already inserted in this transaction.
        if (retCd == 0) {
            innerAcInfo.setChildValue("MSG_CD", "ACM20013");
            HiATCUtils.addMsg(ctx, "ACM20013", new String[0]);
            return -1;
        } else {
            return 0;
        }
    }
}
