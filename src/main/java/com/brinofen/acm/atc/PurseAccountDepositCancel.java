/*
 * Cancels an earlier credit to a purse sub-account. execute validates the input node, then
 * isExsitTxnRecord finds and locks the original ACMTSBCD detail row, and checkCancelRule checks
 * the accounting date. execute then locks the ACMTSBBL balance row, updPurseAcBal deducts the
 * original amount and rewrites that row, and writePurseAcDrCrDetail inserts a negative detail row
 * and marks the original as reversed. The HiSbcdInfo filled by the lookup and the GWA node (AC_DT,
 * JRN_NO, JRN_SEQ) are shared across these steps, so their order matters. Every return in execute
 * gives 0, and success or the failure code is reported only as a message added to ctx.
 */
package com.brinofen.acm.atc;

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
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class PurseAccountDepositCancel {
    /**
     * Shared zero amount used for the positive-amount check, the minimum-balance check and to
     * negate the credit amount in the reversal row.
     */
    private static final HiAmt zero = new HiAmt(0);

    /**
     * Early exits add a message code and return 0, so callers must read the messages rather than
     * the return value to learn the outcome. ACM00000 and the new balances are written to the
     * output node only when both helpers return 0.
     */
    public static int execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(msg);
        HiETF GWA = HiATCUtils.getGWA(ctx);
        HiETF root = msg.getETFBody();

        HiETF purseAcInfo = HiBaseUtils.getInputData(argsMap, ctx);
        if (purseAcInfo == null) {
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT IS NULL" });
            return 0;
        }

        // The OLD_ fields identify the original detail row to cancel. CANCLE_FLG only selects
        // which message code a date mismatch reports.
        String purseAcNo = purseAcInfo.getChildValue("OLD_APP_SEQ_NO");
        String purseCapTyp = purseAcInfo.getChildValue("OLD_CAP_TYP");
        String purseAcDt = purseAcInfo.getChildValue("OLD_AC_DT");
        String purseJrnNo = purseAcInfo.getChildValue("OLD_JRN_NO");
        String amt = purseAcInfo.getChildValue("OLD_AMT");
        String maxChkFlg = purseAcInfo.getChildValue("MAX_CHK_FLG");
        String minChkFlg = purseAcInfo.getChildValue("MIN_CHK_FLG");
        String cancelFlg = purseAcInfo.getChildValue("CANCLE_FLG");

        if (StringUtils.isBlank(maxChkFlg)) {
            maxChkFlg = "N";
        }
        if (StringUtils.isBlank(minChkFlg)) {
            minChkFlg = "N";
        }
        // The amount must be present and greater than zero: "0.00" or "-5" is rejected with
        // ACM20097, which is also written as MSG_CD into the input node.
        if (StringUtils.isBlank(amt) || new HiAmt(amt).compareTo(zero) <= 0) {
            purseAcInfo.setChildValue("MSG_CD", "ACM20097");
            HiATCUtils.addMsg(ctx, "ACM20097", new String[] { "INP_DAT.AMT IS NULL" });
            return 0;
        }
        if (StringUtils.isBlank(purseAcNo)) {
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.OLD_APP_SEQ_NO IS NULL" });
            return 0;
        }

        if (StringUtils.isBlank(purseCapTyp)) {
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.CAP_TYP IS NULL" });
            return 0;
        }
        if (StringUtils.isBlank(purseAcDt)) {
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.AC_DT IS NULL" });
            return 0;
        }

        if (StringUtils.isBlank(purseJrnNo)) {
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.JRN_NO IS NULL" });
            return 0;
        }
        // sbcdObj starts empty and is filled by isExsitTxnRecord. writePurseAcDrCrDetail later
        // copies most of its fields and uses its AC_DT, JRN_NO and JRN_SEQ as the key of the row
        // it marks as reversed.
        HiSbcdInfo sbcdObj = new HiSbcdInfo();
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();

        if(!isExsitTxnRecord(purseAcInfo, sbcdObj, log, dbUtil, ctx, GWA)) {
        	return 0;
        }
        
        if (!checkCancelRule(GWA, ctx, cancelFlg, purseAcDt, purseAcInfo)) {
            return 0;
        }
        // FOR UPDATE locks the balance row for the rest of the transaction, so the balance read
        // here cannot change before updPurseAcBal writes it back.
        String sqlPurseAcInfo = "SELECT * FROM ACMTSBBL WHERE SUB_AC = ? AND CAP_TYP = ? for update";
        if (log.isInfo2Enabled()) {
            log.info2("EXECUTE QUERY SQL[" + sqlPurseAcInfo + "][" + purseAcNo + "][" + purseCapTyp + "]");
        }

        if (StringUtils.isBlank(purseAcDt)) {
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INPUT_DATA.AC_DT IS NULL" });
            return 0;
        }

        if (StringUtils.isBlank(purseJrnNo)) {
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INPUT_DATA.JRN_NO IS NULL" });
            return 0;
        }

        List purseAcInfoList = dbUtil.execQueryBind(sqlPurseAcInfo, new String[] { purseAcNo, purseCapTyp });
        HiSbblInfo purseAcBalInfObj = new HiSbblInfo();
        if (null == purseAcInfoList || purseAcInfoList.size() == 0) {
            HiATCUtils.addMsg(ctx, "ACM20034", new String[] {});
            return 0;
        } else {
            // Only the first returned row is used, and its SUB_AC and CAP_TYP are the keys later
            // used to update it.
            HiATCUtils.MapToObj((HashMap) purseAcInfoList.get(0), purseAcBalInfObj);
        }
        String curAcBal = purseAcBalInfObj.getCUR_AC_BAL();
        HiAmt bal = new HiAmt(curAcBal);

        // The stored BAL_TAG is checked against the current balance before any change. A mismatch
        // stops with ACM20014 and nothing is written.
        boolean tagCheckRet = CheckBalanceTag.execute(purseAcNo, purseCapTyp, bal, purseAcBalInfObj.getBAL_TAG());
        if (!tagCheckRet) {
            HiATCUtils.addMsg(ctx, "ACM20014", new String[] {});
            return 0;
        }

        String ordSeq = purseAcBalInfObj.getORD_SEQ();
        int funRet = 0;
        // The balance is updated before the detail rows are written, because updPurseAcBal changes
        // purseAcBalInfObj in place and its new CUR_AC_BAL becomes the BAL of the reversal row and
        // the output balance. Any nonzero result (-1 or 2) ends the call without output.
        funRet = updPurseAcBal(root, purseAcInfo, purseAcBalInfObj, ctx, log, GWA, ordSeq);
        switch (funRet) {
        case 0:
            break;
        default:
            return 0;
        }
        funRet = writePurseAcDrCrDetail(purseAcInfo, purseAcBalInfObj, ctx, log, GWA, sbcdObj, ordSeq);
        switch (funRet) {
        case 0:
            // UAVA_BAL is passed through as read, since neither helper sets it.
            HiETF outPurseAcInf = HiBaseUtils.getOutputData(ctx);
            outPurseAcInf.setChildValue("CAP_TYP", purseAcInfo.getChildValue("OLD_CAP_TYP"));
            outPurseAcInf.setChildValue("CUR_AC_BAL", String.valueOf(purseAcBalInfObj.getCUR_AC_BAL()));
            outPurseAcInf.setChildValue("UAVA_BAL", String.valueOf(purseAcBalInfObj.getUAVA_BAL()));
            HiATCUtils.addMsg(ctx, "ACM00000", new String[] {});
            return 0;
        default:
            return 0;
        }
    }
    
    /**
     * Finds the original credit detail row, locks it and copies it into sbcdObj. Returns false
     * after adding a message when no usable row exists.
     */
    public static boolean isExsitTxnRecord(HiETF purseAcInfo, HiSbcdInfo sbcdObj, Logger log, HiDataBaseUtil dbUtil, 
    		HiMessageContext ctx, HiETF GWA) throws HiException {
    	String maxChkFlg = purseAcInfo.getChildValue("MAX_CHK_FLG");
        String minChkFlg = purseAcInfo.getChildValue("MIN_CHK_FLG");
        String jrnNoSeq = purseAcInfo.getChildValue("OLD_JRN_NO_SEQ"); 
        String purseAc = purseAcInfo.getChildValue("OLD_APP_SEQ_NO");
        String capTyp = purseAcInfo.getChildValue("OLD_CAP_TYP");
        String amt = purseAcInfo.getChildValue("OLD_AMT");
        String acDt = purseAcInfo.getChildValue("OLD_AC_DT");
        String jrnNo = purseAcInfo.getChildValue("OLD_JRN_NO");
        
        if (StringUtils.isBlank(maxChkFlg)) {
            maxChkFlg = "N";
        }
        if (StringUtils.isBlank(minChkFlg)) {
            minChkFlg = "N";
        }
        // A JRN_SEQ that is neither blank nor "0" means the exact row is known. Otherwise the row
        // is searched for by account, cap type and amount.
        if (!StringUtils.isBlank(jrnNoSeq) && !jrnNoSeq.equals("0")) {
            String qrySbcdInfo = "SELECT * FROM ACMTSBCD WHERE AC_DT = ? AND JRN_NO = ? AND JRN_SEQ = ? FOR UPDATE";
            if (log.isInfoEnabled()) {
                log.info("Execute SQL:[" + qrySbcdInfo + "][" + acDt + "][" + jrnNo + "][" + jrnNoSeq + "]");
            }
            List sbcdInfoList = dbUtil.execQueryBind(qrySbcdInfo, new String[] { acDt, jrnNo, jrnNoSeq });
            if (null == sbcdInfoList || sbcdInfoList.size() == 0) {
                purseAcInfo.setChildValue("MSG_CD", "ACM20102");
                HiATCUtils.addMsg(ctx, "ACM20102", new String[] {});
                return false;
            } else {
                HiATCUtils.MapToObj((Map) sbcdInfoList.get(0), sbcdObj);
                // The exact row must match the request's sub-account, cap type and amount. For
                // example, a request for 30.00 against a row whose CR_AMT is 25.00 fails with
                // ACM20101.
                if (!StringUtils.equals(purseAc, sbcdObj.getSUB_AC())
                        || !StringUtils.equals(capTyp, sbcdObj.getCAP_TYP())
                        || new HiAmt(amt).compareTo(new HiAmt(sbcdObj.getCR_AMT())) != 0) {
                    purseAcInfo.setChildValue("MSG_CD", "ACM20101");
                    HiATCUtils.addMsg(ctx, "ACM20101", new String[] {});
                    return false;
                }
                // RVS_TX_TYP "C" marks a row that is already cancelled. Such a row is rejected
                // with ACM20103 unless OLD_JRN_NO equals the current JRN_NO in GWA.
                if (StringUtils.equals(sbcdObj.getRVS_TX_TYP(), "C") && !StringUtils.equals(jrnNo, GWA.getChildValue("JRN_NO"))) {
                    purseAcInfo.setChildValue("MSG_CD", "ACM20103");
                    HiATCUtils.addMsg(ctx, "ACM20103", new String[] {});
                    return false;
                }
            }
        } else {
            // Picks the highest JRN_SEQ among rows of the same journal and date that match the
            // account, cap type and amount and have both reversal columns set to 'N'. The amount
            // is bound as the input string, so matching CR_AMT depends on the database comparison.
            String qrySbcdInfo = "SELECT * FROM ACMTSBCD WHERE JRN_NO = ? " + " AND AC_DT = ? AND JRN_SEQ = "
                    + "(SELECT MAX(JRN_SEQ) FROM ACMTSBCD " + " WHERE SUB_AC = ? AND JRN_NO = ? AND AC_DT = ? "
                    + "AND CAP_TYP = ?  " + " AND CR_AMT = ? AND RVS_TX_TYP = 'N' AND RVS_TX_FLG = 'N') FOR UPDATE";
            if (log.isInfoEnabled()) {
                log.info("Execute SQL:[" + qrySbcdInfo + "][" + jrnNo + "][" + acDt + "][" + purseAc + "][" + jrnNo
                        + "][" + acDt + "][" + capTyp + "][" + amt + "]");
            }
            List sbcdInfoList = dbUtil.execQueryBind(qrySbcdInfo,
                    new String[] { jrnNo, acDt, purseAc, jrnNo, acDt, capTyp, amt });
            // An empty result covers both a missing row and a row already reversed, and both
            // report ACM20102.
            if (null == sbcdInfoList || sbcdInfoList.size() == 0) {
                purseAcInfo.setChildValue("MSG_CD", "ACM20102");
                HiATCUtils.addMsg(ctx, "ACM20102", new String[] {});
                return false;
            } else {
                HiATCUtils.MapToObj((Map) sbcdInfoList.get(0), sbcdObj);
            }
        }
        return true;
    }

    /**
     * Requires GWA's AC_DT, which is dereferenced and so must be non-null, to equal the original
     * accounting date. cancelFlg "Y" reports a mismatch as ACM20029, and any other value reports
     * ACM20104.
     */
    public static boolean checkCancelRule(HiETF GWA, HiMessageContext ctx, String cancelFlg, String acDt,
            HiETF purseAcInfo) throws HiException {
        String actPostDt = GWA.getChildValue("AC_DT");
        if (StringUtils.equals(cancelFlg, "Y")) {
            if (!actPostDt.equals(acDt)) {
                purseAcInfo.setChildValue("MSG_CD", "ACM20029");
                HiATCUtils.addMsg(ctx, "ACM20029", new String[] {});
                return false;
            }
        } else {
            if (actPostDt.compareTo(acDt) != 0) {
                purseAcInfo.setChildValue("MSG_CD", "ACM20104");
                HiATCUtils.addMsg(ctx, "ACM20104", new String[] {});
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 0 on success, -1 when the minimum-balance check fails and 2 when the update touches
     * no row.
     */
    public static int updPurseAcBal(HiETF root, HiETF purseAcInfo, HiSbblInfo purseAcBalInfObj, HiMessageContext ctx,
            Logger log, HiETF GWA, String ordSeq) throws HiException {
        String lastAcDate = purseAcBalInfObj.getUPD_DT();
        HiAmt lastBalAmt = new HiAmt(purseAcBalInfObj.getLAST_AC_BAL());

        HiAmt curBal = new HiAmt(purseAcBalInfObj.getCUR_AC_BAL());
        HiAmt txAmt = new HiAmt(purseAcInfo.getChildValue("OLD_AMT"));
        String acDt = GWA.getChildValue("AC_DT");
        // When the current accounting date sorts before the row's UPD_DT by string comparison,
        // LAST_AC_BAL is reduced by the same amount. Otherwise LAST_AC_BAL is kept as read.
        if (acDt.compareTo(lastAcDate) < 0) {
            lastBalAmt = lastBalAmt.sub(txAmt);
        }
        // Computed as curBal.sub(txAmt). For example, CUR_AC_BAL 100.00 with OLD_AMT 30.00 gives
        // 70.00, while 20.00 gives -10.00, which is rejected only when MIN_CHK_FLG is "Y".
        HiAmt acBal = curBal.sub(txAmt);
        // 最小余额校验：撤销后余额不能小于0
        if (StringUtils.equals(purseAcInfo.getChildValue("MIN_CHK_FLG"), "Y") && acBal.compareTo(zero) < 0) {
            HiATCUtils.addMsg(ctx, "ACM20012", new String[] {});
            return -1;
        }

        // The tag is regenerated from the new balance and stored with it, replacing the tag that
        // execute checked.
        String crtBalTag = CreatBalanceTag.execute(purseAcInfo.getChildValue("OLD_APP_SEQ_NO"),
                purseAcInfo.getChildValue("OLD_CAP_TYP"), acBal);
        // NumberUtils.toLong treats a missing or non-numeric value as 0, so "7" becomes "8" and
        // null becomes "1". The new value stays local to this method because the String parameter
        // is reassigned, not returned.
        ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1);

        purseAcBalInfObj.setORD_SEQ(ordSeq);
        purseAcBalInfObj.setLAST_AC_BAL(lastBalAmt.toString());
        purseAcBalInfObj.setCUR_AC_BAL(acBal.toString());
        purseAcBalInfObj.setBAL_TAG(crtBalTag);
        // UPD_DT is written back with its old value, while UPD_JRN records the current journal
        // number.
        purseAcBalInfObj.setUPD_DT(lastAcDate);
        purseAcBalInfObj.setUPD_JRN(GWA.getChildValue("JRN_NO"));
        purseAcBalInfObj.setSUB_AC(purseAcInfo.getChildValue("OLD_APP_SEQ_NO"));
        purseAcBalInfObj.setCAP_TYP(purseAcInfo.getChildValue("OLD_CAP_TYP"));
        ArrayList<String> condList = new ArrayList<String>();
        condList.add("SUB_AC");
        condList.add("CAP_TYP");

        // SUB_AC and CAP_TYP are the update keys, the same pair locked in execute.
        int retCd = HiBaseUtils.updateRecord(ctx, purseAcBalInfObj, condList);
        if (retCd == 0) {
            HiATCUtils.addMsg(ctx, "ACM20013", new String[] {});
            return 2;
        }
        return 0;
    }

    /**
     * Inserts the reversal detail row, then flags the original row as cancelled. Returns 0 on
     * success and -1 after adding a message on either failure.
     */
    public static int writePurseAcDrCrDetail(HiETF purseAcInfo, HiSbblInfo purseAcBalInfObj, HiMessageContext ctx,
            Logger log, HiETF GWA, HiSbcdInfo sbcdObj, String ordSeq) throws HiException {
        // Receives the ORD_SEQ read before updPurseAcBal and adds one to it, so the new row
        // carries the same ORD_SEQ that was set on the balance row.
        ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1);
        // The reversal amount is the negation of the original: OLD_AMT 30.00 gives CR_AMT -30.00.
        HiAmt crAmt = zero.sub(new HiAmt(purseAcInfo.getChildValue("OLD_AMT")));
        // The current GWA JRN_SEQ is used for the new row, and GWA is advanced by one for any
        // later row in the same journal. A blank value is stored as 1 in GWA.
        String jrnSeq = GWA.getChildValue("JRN_SEQ");
        GWA.setChildValue("JRN_SEQ", String.valueOf(NumberUtils.toInt(jrnSeq) + 1));
        // VCH_NO falls back to the current journal number when the request gives none.
        String vchNo = StringUtils.isBlank(purseAcInfo.getChildValue("VCH_NO")) ? GWA.getChildValue("JRN_NO")
                : purseAcInfo.getChildValue("VCH_NO");

        // Fields describing the original transaction come from sbcdObj, while date, journal,
        // system time and channels come from the current request in GWA.
        HiSbcdInfo sbcdObje = new HiSbcdInfo();

        sbcdObje.setORD_SEQ(ordSeq);
        sbcdObje.setAC_CITY(sbcdObj.getAC_CITY());
        sbcdObje.setAC_DT(GWA.getChildValue("AC_DT"));
        sbcdObje.setSUB_AC(purseAcInfo.getChildValue("OLD_APP_SEQ_NO"));
        sbcdObje.setAC_ORG(sbcdObj.getAC_ORG());
        sbcdObje.setAC_PROV(sbcdObj.getAC_PROV());
        sbcdObje.setAC_TYP(sbcdObj.getAC_TYP());
        sbcdObje.setBAL(purseAcBalInfObj.getCUR_AC_BAL());
        sbcdObje.setCAP_TYP(purseAcInfo.getChildValue("OLD_CAP_TYP"));
        sbcdObje.setCCY(sbcdObj.getCCY());
        sbcdObje.setCR_AMT(crAmt.toString());
        sbcdObje.setCRD_BAL(sbcdObj.getCRD_BAL());
        sbcdObje.setCRD_SEQ(sbcdObj.getCRD_SEQ());
        sbcdObje.setFEE_AMT(sbcdObj.getFEE_AMT());
        sbcdObje.setJRN_NO(GWA.getChildValue("JRN_NO"));
        sbcdObje.setJRN_SEQ(jrnSeq);
        sbcdObje.setMERC_ID(sbcdObj.getMERC_ID());
        sbcdObje.setOLD_TX_DT(sbcdObj.getOLD_TX_DT());
        sbcdObje.setOLD_TX_TM(sbcdObj.getOLD_TX_TM());
        sbcdObje.setORD_NO(sbcdObj.getORD_NO());
        sbcdObje.setORD_TYP(sbcdObj.getORD_TYP());
        sbcdObje.setRMK(sbcdObj.getRMK());
        sbcdObje.setBUS_TYP(sbcdObj.getBUS_TYP());
        sbcdObje.setSYS_DT(GWA.getChildValue("TX_DT"));
        sbcdObje.setSYS_TM(GWA.getChildValue("TX_TM"));
        sbcdObje.setTX_AMT(sbcdObj.getTX_AMT());
        sbcdObje.setTX_CD(sbcdObj.getTX_CD());
        sbcdObje.setTX_OPP_CD(sbcdObj.getTX_OPP_CD());
        sbcdObje.setTX_OPP_NM(sbcdObj.getTX_OPP_NM());
        sbcdObje.setTX_OPP_TYP(sbcdObj.getTX_OPP_TYP());
        sbcdObje.setTX_TYP(sbcdObj.getTX_TYP());
        sbcdObje.setUSR_CITY(sbcdObj.getUSR_CITY());
        sbcdObje.setUSR_PROV(sbcdObj.getUSR_PROV());
        sbcdObje.setUSR_NO(sbcdObj.getUSR_NO());
        sbcdObje.setUSR_CITY_NM(sbcdObj.getUSR_CITY_NM());
        // VCH_NO_TYP defaults to "0" when the request leaves it blank.
        if (StringUtils.isBlank(purseAcInfo.getChildValue("VCH_NO_TYP"))) {
            sbcdObje.setVCH_NO_TYP("0");
        } else {
            sbcdObje.setVCH_NO_TYP(purseAcInfo.getChildValue("VCH_NO_TYP"));
        }
        sbcdObje.setVCH_NO(vchNo);
        // RVS_TX_FLG "C" marks this as a reversal row, so the search in isExsitTxnRecord, which
        // needs RVS_TX_FLG 'N', never selects it.
        sbcdObje.setRVS_TX_FLG("C");
        sbcdObje.setRVS_TX_TYP("N");
        sbcdObje.setBUS_CNL(GWA.getChildValue("BUS_CNL"));
        sbcdObje.setSYS_CNL(GWA.getChildValue("SYS_CNL"));

        // insertRecord must report exactly one inserted row. Any other count adds ACM20057 and
        // skips marking the original.
        int retCd = HiBaseUtils.insertRecord(ctx, sbcdObje);
        if (retCd != 1) {
            HiATCUtils.addMsg(ctx, "ACM20057", new String[] {});
            return -1;
        }

        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        String tmSmp = HiBaseUtils.getTimStamper();
        // The WHERE clause also requires both reversal columns to be 'N', so a row already marked
        // cancelled, or a reversal row itself, is not updated and yields ACM20013.
        String updSbcdInfo = "UPDATE ACMTSBCD SET RVS_TX_TYP = 'C',"
                + "RVS_JRN = ?,RVS_JRN_SEQ = ?,TM_SMP = ? WHERE AC_DT = ? AND JRN_NO = ? AND JRN_SEQ = ?"
                + " AND RVS_TX_FLG = 'N' AND RVS_TX_TYP = 'N'";
        if (log.isInfoEnabled()) {
            log.info("Execute SQL:[" + updSbcdInfo + "][" + "][" + GWA.getChildValue("JRN_NO") + "][" + jrnSeq + "]["
                    + tmSmp + "][" + sbcdObj.getAC_DT() + "][" + sbcdObj.getJRN_NO() + "][" + sbcdObj.getJRN_SEQ() + "]");
        }
        // RVS_JRN and RVS_JRN_SEQ link the original row to the reversal row just inserted, using
        // that row's JRN_NO and JRN_SEQ.
        retCd = dbUtil.execUpdateBind(updSbcdInfo, new String[] { GWA.getChildValue("JRN_NO"), jrnSeq, tmSmp,
                sbcdObj.getAC_DT(), sbcdObj.getJRN_NO(), sbcdObj.getJRN_SEQ() });
        if (retCd == 0) {
            purseAcInfo.setChildValue("MSG_CD", "ACM20013");
            HiATCUtils.addMsg(ctx, "ACM20013", new String[] {});
            return -1;
        }
        return 0;
    }
}
