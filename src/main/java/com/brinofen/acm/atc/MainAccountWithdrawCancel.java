/*
 * Reverses an earlier debit on a main account. execute validates the OLD_* fields of the input
 * node, then isExsitTxnRecord finds and row-locks the original ACMTCDDT detail, and
 * checkCancelRule requires the same accounting date. Next the account row is loaded, and the
 * balance row is loaded under lock. updMainAcBal adds the amount back and rewrites ACMTACBL, and
 * writeMainAcDrCrDetail inserts a negative-amount detail row and flags the original as reversed.
 * The input node, GWA and the loaded row objects are shared state passed between these steps. Each
 * failure sets MSG_CD on the input node, records a message with HiATCUtils.addMsg and stops the
 * chain.
 */
package com.brinofen.acm.atc;

import com.brinofen.acmentity.HiAcblInfo;
import com.brinofen.acmentity.HiAcinInfo;
import com.brinofen.acmentity.HiCddtInfo;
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
import com.brinofen.rrc.atc.CmlDynTxLmt;
import com.brinofen.rrc.atc.QryAccountAmtLmt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Holder of static steps with no instance state. Failures are reported by writing MSG_CD into the
 * input node and registering a code with HiATCUtils.addMsg. execute returns 0 both on success and
 * on nearly every failure, so its outcome is read from the message context rather than from the
 * return value.
 */
public class MainAccountWithdrawCancel {
    /**
     * Shared zero amount. It is used for sign checks, as the default for blank limits and snapshot
     * balances, and as the base for negating the debit amount.
     */
    private static final HiAmt zero = new HiAmt(0);

    /**
     * Runs the checks and updates in a fixed order and returns at the first failure, so each step
     * can assume the earlier ones succeeded. For instance, the balance row is only written after
     * the original record has been found and locked and the date rule has passed. Returns -1 only
     * when OLD_AC_NO is blank; every other outcome, success included, returns 0.
     */
    @SuppressWarnings("unchecked")
    public static int execute(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {
        HiMessage mess = ctx.getCurrentMsg();
        HiETF root = mess.getETFBody();
        HiETF GWA = HiATCUtils.getGWA(ctx);
        Logger log = HiLog.getLogger(mess);
        if (log.isInfo2Enabled()) {
            log.info("MAIN AC WITHD CANCEL!");
        }

        /* Get input data */
        HiETF mainAcInfo = HiBaseUtils.getInputData(argsMap, ctx);
        // Without an input node, one is appended under the message body so that MSG_CD still has a
        // place to be written.
        if (null == mainAcInfo) {
            mainAcInfo = root.appendNode("INP_DAT");
            mainAcInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[] { "INP_DAT IS NULL" });
            return 0;
        }

        String mainAc = mainAcInfo.getChildValue("OLD_AC_NO");
        String mainCapTyp = mainAcInfo.getChildValue("OLD_CAP_TYP");
        String amt = mainAcInfo.getChildValue("OLD_AMT");
        String acDt = mainAcInfo.getChildValue("OLD_AC_DT");
        String jrnNo = mainAcInfo.getChildValue("OLD_JRN_NO");
        String maxChkFlg = mainAcInfo.getChildValue("MAX_CHK_FLG");
        String minChkFlg = mainAcInfo.getChildValue("MIN_CHK_FLG");
        String cancelFlg = mainAcInfo.getChildValue("CANCLE_FLG");
        if (StringUtils.isBlank(maxChkFlg)) {
            maxChkFlg = "N";
        }
        if (StringUtils.isBlank(minChkFlg)) {
            minChkFlg = "N";
        }
        // The accounting date and journal number checks register a message but do not set MSG_CD
        // on the node.
        if (StringUtils.isBlank(acDt)) {
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.AC_DT IS NULL" });
            return 0;
        }
        if (StringUtils.isBlank(jrnNo)) {
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.JRN_NO IS NULL" });
            return 0;
        }
        // The amount must be present and strictly positive, so 0 or -5.00 is rejected with
        // ACM20097. Later steps rely on this: updMainAcBal adds the amount to the balance and
        // writeMainAcDrCrDetail negates it.
        if (StringUtils.isBlank(amt)) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[] { "INP_DAT.AMT IS NULL" });
            return 0;
        } else if (new HiAmt(amt).compareTo(zero) <= 0) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20097");
            HiATCUtils.addMsg(ctx, "ACM20097",
                    new String[] { "INP_DAT.AMT LG ZERO" });
            return 0;
        }

        // A blank account number is the only validation failure that makes execute return -1.
        if (StringUtils.isBlank(mainAc)) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20034",
                    new String[] { "INP_DAT.AC_NO IS NULL" });
            return -1;
        }

        // Only capital types 1, 2 and 6 are accepted; any other value gets the same ACM20075
        // message as a blank one.
        if (StringUtils.isBlank(mainCapTyp)
                || !(StringUtils.equals(mainCapTyp, "1")
                        || StringUtils.equals(mainCapTyp, "2") || StringUtils
                            .equals(mainCapTyp, "6"))) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[] { "INP_DAT.CAP_TYP IS NULL" });
            return 0;
        }

        // cddtObj starts empty and is filled by isExsitTxnRecord with the original detail row.
        // updMainAcBal and writeMainAcDrCrDetail both read from it, so this lookup must come
        // first.
        HiCddtInfo cddtObj = new HiCddtInfo();
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();

        if (!isExsitTxnRecord(mainAcInfo, cddtObj, log, dbUtil, ctx, GWA)) {
            return 0;
        }

        if (!checkCancelRule(GWA, ctx, cancelFlg, acDt, mainAcInfo)) {
            return 0;
        }

        // Account master lookup; only the first row returned is used.
        String sqlMainAcInfo = "SELECT * FROM ACMTACIN WHERE AC_NO = ?";
        if (log.isInfoEnabled())
            log.info("Execute SQL:[" + sqlMainAcInfo + "][" + mainAc + "]");
        HiAcinInfo mainAcInfObj = new HiAcinInfo();
        List mainAcInfoList = dbUtil.execQueryBind(sqlMainAcInfo,
                new String[] { mainAc });
        if (null == mainAcInfoList || mainAcInfoList.size() == 0) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20034");
            HiATCUtils.addMsg(ctx, "ACM20034",
                    new String[0]);
            return 0;
        } else {
            HiATCUtils.MapToObj((Map) mainAcInfoList.get(0), mainAcInfObj);
            // An account whose AC_STS is 1 is refused with ACM20004 before any balance is touched.
            if (StringUtils.equals(mainAcInfObj.getAC_STS(), "1")) {
                mainAcInfo.setChildValue("MSG_CD", "ACM20004");
                HiATCUtils.addMsg(ctx, "ACM20004",
                        new String[0]);
                return 0;
            }
        }

        // The balance row is read FOR UPDATE, so it stays locked against concurrent changes while
        // the new balance is computed and written back.
        String sqlMainAcBalInfo = "SELECT * FROM ACMTACBL WHERE AC_NO = ? "
                + " AND CAP_TYP = ? for update";
        if (log.isInfoEnabled())
            log.info("Execute SQL:[" + sqlMainAcBalInfo + "][" + mainAc + "]["
                    + mainCapTyp + "]");
        List mainAcBalInfoList = dbUtil.execQueryBind(sqlMainAcBalInfo,
                new String[] { mainAc, mainCapTyp });
        HiAcblInfo mainAcBalInfObj = new HiAcblInfo();
        if (null == mainAcBalInfoList || mainAcBalInfoList.size() == 0) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20001");
            HiATCUtils.addMsg(ctx, "ACM20001",
                    new String[0]);
            return 0;
        }

        HiATCUtils.MapToObj((HashMap) mainAcBalInfoList.get(0),
                mainAcBalInfObj);

        // The stored BAL_TAG is checked against the current balance before any change, and a
        // mismatch stops the cancel with ACM20014.
        String curAcBal = mainAcBalInfObj.getCUR_AC_BAL();
        HiAmt bal = new HiAmt(curAcBal);
        boolean tagCheckRet = CheckBalanceTag.execute(mainAc, mainCapTyp, bal,
                mainAcBalInfObj.getBAL_TAG());
        if (!tagCheckRet) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20014");
            HiATCUtils.addMsg(ctx, "ACM20014", new String[0]);
            return 0;
        }

        // ordSeq is the balance row's sequence before the update. updMainAcBal and
        // writeMainAcDrCrDetail each add 1 to this same value, so the balance row and the new
        // detail row get the same ORD_SEQ; for example, 5 becomes 6 in both.
        String ordSeq = mainAcBalInfObj.getORD_SEQ();
        int funRet = 0;
        // updMainAcBal changes mainAcBalInfObj in place, so the detail writer and the output block
        // below see the post-cancel balances.
        funRet = updMainAcBal(root, mainAcInfo, mainAcInfObj, mainAcBalInfObj,
                ctx, log, GWA, argsMap, cddtObj, ordSeq);

        switch (funRet) {
        case 0:
            break;
        default:
            return 0;
        }

        funRet = writeMainAcDrCrDetail(mainAcInfo, mainAcInfObj, mainAcBalInfObj,
                ctx, log, GWA, cddtObj, ordSeq);

        switch (funRet) {
        case 0:
            // Output balances come from the updated balance object. BAL is the current balance
            // minus the unavailable balance, for example 130.00 - 20.00 = 110.00.
            HiETF outAcInf = HiBaseUtils.getOutputData(ctx);
            outAcInf.setChildValue("CAP_TYP", mainAcInfo
                    .getChildValue("OLD_CAP_TYP"));
            outAcInf.setChildValue("CUR_AC_BAL", String.valueOf(mainAcBalInfObj
                    .getCUR_AC_BAL()));
            outAcInf.setChildValue("UAVA_BAL", String.valueOf(mainAcBalInfObj
                    .getUAVA_BAL()));
            outAcInf.setChildValue("OD_AMT", String.valueOf(mainAcBalInfObj
                    .getOD_LMT()));
            outAcInf.setChildValue("NOT_TX_AVA_BAL", String
                    .valueOf(mainAcBalInfObj.getNOT_TX_AVA_BAL()));
            outAcInf
                    .setChildValue("BAL", new HiAmt(mainAcBalInfObj
                            .getCUR_AC_BAL())
                            .sub(new HiAmt(mainAcBalInfObj.getUAVA_BAL()))
                            .toString());
            break;
        default:
            return 0;
        }

        // Reached only when every step returned 0.
        mainAcInfo.setChildValue("MSG_CD", "ACM00000");
        HiATCUtils.addMsg(ctx, "ACM00000", new String[0]);
        return 0;
    }

    /**
     * Finds the original debit in ACMTCDDT and copies it into cddtObj; returns false with ACM20102
     * when no row is found. With no usable sequence it matches on account, journal, date, capital
     * type and debit amount inside the query. With a sequence it reads the exact row and then
     * checks those fields itself.
     */
    public static boolean isExsitTxnRecord(HiETF mainAcInfo,
            HiCddtInfo cddtObj, Logger log, HiDataBaseUtil dbUtil,
            HiMessageContext ctx, HiETF GWA) throws HiException {
        if (log.isInfo2Enabled()) {
            log.info("CHECK IS EXSIT!");
        }
        String maxChkFlg = mainAcInfo.getChildValue("MAX_CHK_FLG");
        String minChkFlg = mainAcInfo.getChildValue("MIN_CHK_FLG");
        String jrnNoSeq = mainAcInfo.getChildValue("OLD_JRN_NO_SEQ"); // 原交易交易流水顺序号
        String mainAc = mainAcInfo.getChildValue("OLD_AC_NO");
        String capTyp = mainAcInfo.getChildValue("OLD_CAP_TYP");
        String amt = mainAcInfo.getChildValue("OLD_AMT");
        String acDt = mainAcInfo.getChildValue("OLD_AC_DT");
        String jrnNo = mainAcInfo.getChildValue("OLD_JRN_NO");
        if (StringUtils.isBlank(maxChkFlg)) {
            maxChkFlg = "N";
        }
        if (StringUtils.isBlank(minChkFlg)) {
            minChkFlg = "N";
        }

        // When no sequence is supplied (blank or 0), the subquery picks the highest JRN_SEQ among
        // matching lines whose two reversal flags are both N, and the outer query locks that row.
        // If no line matches, MAX yields NULL, the IN matches nothing and the list comes back
        // empty.
        if (StringUtils.isBlank(jrnNoSeq) || jrnNoSeq.equals("0")) {
            /* 查询交易流水表 */
            String qryCddtInfo = "SELECT * FROM ACMTCDDT WHERE JRN_NO = ? "
                    + " AND AC_DT = ?"
                    + " AND JRN_SEQ IN (SELECT MAX(JRN_SEQ) FROM ACMTCDDT "
                    + " WHERE AC_NO = ? AND JRN_NO = ? AND AC_DT = ?"
                    + " AND CAP_TYP = ?  " + " AND DR_AMT = ?"
                    + " AND RVS_TX_TYP = 'N' AND RVS_TX_FLG = 'N') FOR UPDATE";
            if (log.isInfoEnabled())
                log.info("Execute SQL:[" + qryCddtInfo + "][" + jrnNo + "]["
                        + acDt + "][" + mainAc + "][" + jrnNo + "][" + acDt
                        + "][" + capTyp + "][" + amt + "]");
            List cddtInfoList = dbUtil.execQueryBind(qryCddtInfo,
                    new String[] { jrnNo, acDt, mainAc, jrnNo, acDt, capTyp,
                            amt });
            if (null == cddtInfoList || cddtInfoList.size() == 0) {
                mainAcInfo.setChildValue("MSG_CD", "ACM20102");
                HiATCUtils.addMsg(ctx, "ACM20102", new String[0]);
                return false;
            } else {
                HiATCUtils.MapToObj((Map) cddtInfoList.get(0), cddtObj);
            }
        } else {
            /* 查询原交易记录 */
            String qryCddtInfo = "SELECT * FROM ACMTCDDT WHERE AC_DT = ? "
                    + "AND JRN_NO = ? AND JRN_SEQ = ? "
                    + "FOR UPDATE";
            if (log.isInfoEnabled())
                log.info("Execute SQL:[" + qryCddtInfo + "][" + acDt + "]["
                        + jrnNo + "][" + jrnNoSeq + "]");
            List cddtInfoList = dbUtil.execQueryBind(qryCddtInfo, new String[] {
                    acDt, jrnNo, jrnNoSeq });
            // The exact-key read locks the row. It can return a row of any reversal state, which
            // is why the fields and the RVS_TX_TYP value are checked afterwards.
            if (null == cddtInfoList || cddtInfoList.size() == 0) {
                mainAcInfo.setChildValue("MSG_CD", "ACM20102");
                HiATCUtils.addMsg(ctx, "ACM20102", new String[0]);
                return false;
            } else {
                HiATCUtils.MapToObj((Map) cddtInfoList.get(0), cddtObj);
                // The row must belong to the same account and capital type and carry the same
                // debit amount, compared through HiAmt rather than as text; otherwise the result
                // is ACM20101.
                if (!StringUtils.equals(mainAc, cddtObj.getAC_NO())
                        || !StringUtils.equals(capTyp, cddtObj.getCAP_TYP())
                        || new HiAmt(amt).compareTo(new HiAmt(cddtObj
                                .getDR_AMT())) != 0) {
                    mainAcInfo.setChildValue("MSG_CD", "ACM20101");
                    HiATCUtils.addMsg(ctx, "ACM20101", new String[0]);
                    return false;
                } else {
                    /* 原记录已经做过冲正 */
                    if (StringUtils.equals(cddtObj.getRVS_TX_TYP(), "C")) {
                        // The single exception lets such a row through when OLD_JRN_NO equals the
                        // current journal number in GWA.
                        if (!StringUtils.equals(jrnNo, GWA.getChildValue("JRN_NO"))) {
                            mainAcInfo.setChildValue("MSG_CD", "ACM20103");
                            HiATCUtils.addMsg(ctx, "ACM20103", new String[0]);
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Both branches require the current accounting date in GWA to equal the original accounting
     * date, whatever cancelFlg holds, and both compare the values as strings. An original dated on
     * any other accounting day is refused with ACM20029.
     */
    public static boolean checkCancelRule(HiETF GWA, HiMessageContext ctx,
            String cancelFlg, String acDt, HiETF mainAcInfo)
            throws HiException {
        String actPostDt = GWA.getChildValue("AC_DT");
        if (StringUtils.equals(cancelFlg, "Y")) {
            if (!actPostDt.equals(acDt)) {
                mainAcInfo.setChildValue("MSG_CD", "ACM20029");
                HiATCUtils.addMsg(ctx, "ACM20029", new String[0]);
                return false;
            }
        } else {
            if (actPostDt.compareTo(acDt) != 0) {
                mainAcInfo.setChildValue("MSG_CD", "ACM20029");
                HiATCUtils.addMsg(ctx, "ACM20029", new String[0]);
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the original amount back to the locked balance row and maintains the LAST_* snapshot
     * fields. It optionally enforces a maximum balance and passes any NOT_TX amount to
     * CmlDynTxLmt. It then writes the row back keyed by AC_NO and CAP_TYP. Returns 0 on success,
     * or -1 after setting MSG_CD.
     */
    public static int updMainAcBal(HiETF root, HiETF mainAcInfo,
            HiAcinInfo mainAcInfObj, HiAcblInfo mainAcBalInfObj,
            HiMessageContext ctx, Logger log, HiETF GWA, HiATLParam argsMap, HiCddtInfo cddtObj,
            String ordSeq) throws HiException {

        if (log.isInfo2Enabled()) {
            log.info("UPD BAL!");
        }

        HiAmt lastBalAmt = new HiAmt(mainAcBalInfObj.getLAST_AC_BAL());
        String lastAcDate = mainAcBalInfObj.getUPD_DT();
        HiAmt totOdAmt = new HiAmt(mainAcBalInfObj.getTOT_OD_AMT());
        HiAmt curAcBal = new HiAmt(mainAcBalInfObj.getCUR_AC_BAL());
        HiAmt lastUavaBal = new HiAmt(mainAcBalInfObj.getLAST_UAVA_BAL());
        HiAmt txAmt = new HiAmt(mainAcInfo.getChildValue("OLD_AMT"));
        String maxChkFlg = mainAcInfo.getChildValue("MAX_CHK_FLG");

        String actPostDt = GWA.getChildValue("AC_DT");
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();

        // UPD_DT holds the accounting date the LAST_* snapshot belongs to, compared as strings.
        // When the current date is later, the snapshot takes the balances as they were before this
        // cancel and UPD_DT moves to the current date. When the current date is earlier, the
        // amount is also added to LAST_AC_BAL. On the same date the snapshot is left unchanged.
        if (actPostDt.compareTo(lastAcDate) > 0) {
            lastBalAmt = new HiAmt(mainAcBalInfObj.getCUR_AC_BAL());
            lastUavaBal = new HiAmt(mainAcBalInfObj.getUAVA_BAL());
            lastAcDate = actPostDt;
        } else if (actPostDt.compareTo(lastAcDate) < 0) {
            lastBalAmt = lastBalAmt.add(txAmt);
        }

        // The new balance is the current balance plus the reversed amount, for example 100.00 +
        // 30.00 = 130.00.
        HiAmt acBal = curAcBal.add(txAmt);
        String maxLmt = mainAcBalInfObj.getMAX_BAL_LMT();

        // The original row's NOT_TX_AMT is added back onto NOT_TX_AVA_BAL.
        HiAmt notTxAmt = new HiAmt(cddtObj.getNOT_TX_AMT());
        HiAmt notTxAvaBal = new HiAmt(mainAcBalInfObj.getNOT_TX_AVA_BAL())
                .add(notTxAmt);

        HiAmt objMaxLimt = zero;
        // The ceiling check only runs when MAX_CHK_FLG is Y. A positive MAX_BAL_LMT on the balance
        // row is used directly: with a new balance of 130.00 and a limit of 120.00 the cancel
        // fails with ACM20095. A blank or non-positive limit makes the limit come from
        // QryAccountAmtLmt instead.
        if (txAmt.compareTo(zero) > 0 && StringUtils.equals(maxChkFlg, "Y")) {
            if (!StringUtils.isBlank(maxLmt)) {
                objMaxLimt = new HiAmt(maxLmt);
            }
            if (objMaxLimt.compareTo(zero) > 0) {
                if (acBal.compareTo(objMaxLimt) > 0) {
                    mainAcInfo.setChildValue("MSG_CD", "ACM20095");
                    HiATCUtils.addMsg(ctx, "ACM20095", new String[0]);
                    return -1;
                }
            } else {
                // For account type 100, a blank real-name flag is looked up in URMTPINF by the
                // account's USR_NO; a missing user gives ACM20090. That row's CRED_LVL is also
                // used when the input has none. Type 800 defaults the flag to 01.
                String realNmFlg = mainAcInfo.getChildValue("REAL_NM_FLG");
                String acTyp = mainAcBalInfObj.getAC_TYP();
                String credLvl = mainAcInfo.getChildValue("CRED_LVL");
                
                if (StringUtils.isBlank(realNmFlg)
                        && StringUtils.equals(acTyp, "100")) {
                    String usrNo = mainAcInfObj.getUSR_NO();
                    String qryUsrInfo = "SELECT * FROM URMTPINF WHERE USR_NO = ?";
                    if (log.isInfoEnabled())
                        log.info("Execute SQL:[" + qryUsrInfo + "][" + usrNo
                                + "]");
                    List usrList = dbUtil.execQueryBind(qryUsrInfo,
                            new String[] { usrNo });
                    if (null == usrList || usrList.size() == 0) {
                        mainAcInfo.setChildValue("MSG_CD", "ACM20090");
                        HiATCUtils.addMsg(ctx, "ACM20090", new String[0]);// --不存在该用户
                        return -1;
                    } else {
                        Map usrMap = (Map) usrList.get(0);
                        realNmFlg = (String) usrMap.get("REAL_NM_FLG");
                        if(null != usrMap.get("CRED_LVL") && StringUtils.isBlank(credLvl)) {
                            credLvl = (String) usrMap.get("CRED_LVL");
                        }
                    }
                } else if (StringUtils.isBlank(realNmFlg)
                        && StringUtils.equals(acTyp, "800")) {
                    realNmFlg = "01";
                }

                // These values are written into the input node before QryAccountAmtLmt runs with
                // the same argsMap and context.
                mainAcInfo.setChildValue("TX_TYP", cddtObj.getTX_TYP());
                mainAcInfo.setChildValue("REAL_NM_FLG", realNmFlg);
                mainAcInfo.setChildValue("CAP_TYP", mainAcBalInfObj.getCAP_TYP());
                mainAcInfo.setChildValue("CRED_LVL", credLvl);
                mainAcInfo.setChildValue("AC_TYP", acTyp);
                QryAccountAmtLmt.execute(argsMap, ctx);
                // MSG_CD counts as success when it is blank or when everything after its first
                // three characters is 00000, as in ACM00000. Only then is MAX_BAL_LMT read from
                // the output node, and a new balance above it is rejected with ACM20096.
                if(StringUtils.isBlank(mainAcInfo.getChildValue("MSG_CD")) || 
                        StringUtils.equals(mainAcInfo.getChildValue("MSG_CD").substring(3), "00000")) {
                    HiETF outAcBalLmt = HiBaseUtils.getOutputData(ctx);          
                    if(!StringUtils.isBlank(outAcBalLmt.getChildValue("MAX_BAL_LMT"))) {
                        objMaxLimt = new HiAmt(outAcBalLmt.getChildValue("MAX_BAL_LMT"));
                        if(acBal.compareTo(objMaxLimt)>0) {
                            mainAcInfo.setChildValue("MSG_CD", "ACM20096");
                            HiATCUtils.addMsg(ctx, "ACM20096", new String[0]);
                            return -1;
                        }
                    }
                }
            }
        }

        // A nonzero NOT_TX_AMT on the original row is handed to CmlDynTxLmt through the fields
        // written into the input node below. The transaction type falls back to TX_TYP in GWA when
        // the original row has none. The journal, date and time fields come from the current
        // transaction in GWA.
        if (null != cddtObj.getNOT_TX_AMT()
                && new HiAmt(cddtObj.getNOT_TX_AMT()).compareTo(zero) != 0) {
            String acTyp = mainAcInfObj.getAC_TYP();
            String usrNo = mainAcInfObj.getUSR_NO();
            String capTyp = mainAcBalInfObj.getCAP_TYP();
            String txTyp = null;
            if (StringUtils.isBlank(cddtObj.getTX_TYP())) {
                txTyp = GWA.getChildValue("TX_TYP");
            } else {
                txTyp = cddtObj.getTX_TYP();
            }
            String jrnNo = GWA.getChildValue("JRN_NO");
            String txDt = GWA.getChildValue("AC_DT");
            String txTm = GWA.getChildValue("TX_TM");
            String jrnSeq = GWA.getChildValue("JRN_SEQ");
            String lmtAmt = cddtObj.getNOT_TX_AMT();
            String lmtId = "0";
            String lmtFlg = "0";
            String totSts = "0";

            mainAcInfo.setChildValue("AC_TYP", acTyp);
            mainAcInfo.setChildValue("USR_NO", usrNo);
            mainAcInfo.setChildValue("CAP_TYP", capTyp);
            mainAcInfo.setChildValue("TX_TYP", txTyp);
            mainAcInfo.setChildValue("LMT_AMT", lmtAmt);
            mainAcInfo.setChildValue("JRN_NO", jrnNo);
            mainAcInfo.setChildValue("TX_DT", txDt);
            mainAcInfo.setChildValue("TX_TM", txTm);
            mainAcInfo.setChildValue("LMT_ID", lmtId);
            mainAcInfo.setChildValue("LMT_FLG", lmtFlg);
            mainAcInfo.setChildValue("TOT_STS", totSts);
            mainAcInfo.setChildValue("JRN_SEQ", jrnSeq);
            
            CmlDynTxLmt.execute(argsMap, ctx);
            // Any MSG_CD left by CmlDynTxLmt that is neither blank nor ending in 00000 aborts
            // before the balance row is written.
            if(!StringUtils.isBlank(mainAcInfo.getChildValue("MSG_CD")) && 
                    !StringUtils.equals(mainAcInfo.getChildValue("MSG_CD").substring(3), "00000")) {
                return -1;
            }
        }
        
        // A fresh tag is computed over the new balance, so the stored BAL_TAG follows the stored
        // CUR_AC_BAL.
        String crtBalTag = CreatBalanceTag.execute(mainAcInfo.getChildValue("OLD_AC_NO"),
                mainAcInfo.getChildValue("OLD_CAP_TYP"), acBal);
        // NumberUtils.toLong yields 0 for a blank or non-numeric ORD_SEQ, so in that case 1 is
        // written. Reassigning the parameter does not change the caller's ordSeq.
        ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1);
        mainAcBalInfObj.setORD_SEQ(ordSeq);
        mainAcBalInfObj.setCUR_AC_BAL(acBal.toString());
        mainAcBalInfObj.setLAST_AC_BAL(lastBalAmt.toString());
        mainAcBalInfObj.setLAST_UAVA_BAL(lastUavaBal.toString());
        mainAcBalInfObj.setBAL_TAG(crtBalTag);
        mainAcBalInfObj.setTOT_OD_AMT(totOdAmt.toString());
        mainAcBalInfObj.setUPD_JRN(GWA.getChildValue("JRN_NO"));
        mainAcBalInfObj.setAC_NO(mainAcInfo.getChildValue("OLD_AC_NO"));
        mainAcBalInfObj.setCAP_TYP(mainAcInfo.getChildValue("OLD_CAP_TYP"));
        mainAcBalInfObj.setNOT_TX_AVA_BAL(notTxAvaBal.toString());
        mainAcBalInfObj.setUPD_DT(lastAcDate);

        // AC_NO and CAP_TYP form the key of the update. A result of 0 means no row was written and
        // is reported as ACM20013.
        ArrayList<String> condList = new ArrayList<String>();
        condList.add("AC_NO");
        condList.add("CAP_TYP");
        int retCd = HiBaseUtils.updateRecord(ctx, mainAcBalInfObj, condList);
        if (retCd == 0) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20013");
            HiATCUtils.addMsg(ctx, "ACM20013", new String[0]);
            return -1;
        }
        return 0;
    }

    /**
     * Inserts the reversal detail row, copying descriptive fields from the original row in cddtObj
     * and taking journal, date and channel fields from GWA. It then marks the original row as
     * reversed and links it to the new one. It must run after updMainAcBal, because the new row
     * records the updated CUR_AC_BAL and LAST_* values held in mainAcBalInfObj.
     */
    public static int writeMainAcDrCrDetail(HiETF mainAcInfo,
            HiAcinInfo mainAcInfObj, HiAcblInfo mainAcBalInfObj,
            HiMessageContext ctx, Logger log, HiETF GWA, HiCddtInfo cddtObj,
            String ordSeq) throws HiException {

        // Adding 1 to the pre-update sequence gives the same ORD_SEQ that updMainAcBal stored on
        // the balance row.
        ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1);

        // The reversal is recorded as a negative debit: an OLD_AMT of 30.00 gives a DR_AMT of
        // -30.00.
        HiAmt drAmt = zero.sub(new HiAmt(mainAcInfo.getChildValue("OLD_AMT")));
        // The new row takes the current JRN_SEQ from GWA, and GWA is then advanced by one for any
        // later row, so 3 is used here and GWA then holds 4. A blank or non-numeric value leaves
        // GWA holding 1.
        String jrnSeq = GWA.getChildValue("JRN_SEQ");
        GWA.setChildValue("JRN_SEQ", String.valueOf(NumberUtils.toInt(jrnSeq) + 1));
        // A blank VCH_NO in the input falls back to the current journal number.
        String vchNo =  StringUtils.isBlank(mainAcInfo.getChildValue("VCH_NO"))? 
                GWA.getChildValue("JRN_NO") : mainAcInfo.getChildValue("VCH_NO");
        HiCddtInfo cddtObje = new HiCddtInfo();
        String lastAcBal = mainAcBalInfObj.getLAST_AC_BAL();
        String lastUavaBal = mainAcBalInfObj.getLAST_UAVA_BAL();
        
        // Blank snapshot fields count as zero. LAST_AVA_BAL is LAST_AC_BAL minus LAST_UAVA_BAL,
        // for example 100.00 - 20.00 = 80.00.
        HiAmt objLastAcBal = zero;
        HiAmt objLastUavaBal = zero;
        HiAmt objLastAvaBal = zero;
        if (!StringUtils.isBlank(lastAcBal))
            objLastAcBal = new HiAmt(mainAcBalInfObj.getLAST_AC_BAL());

        if (!StringUtils.isBlank(lastUavaBal))
            objLastUavaBal = new HiAmt(mainAcBalInfObj.getLAST_UAVA_BAL());

        objLastAvaBal = objLastAcBal.sub(objLastUavaBal);

        cddtObje.setORD_SEQ(ordSeq);
        cddtObje.setSYS_DT(GWA.getChildValue("TX_DT"));
        cddtObje.setSYS_TM(GWA.getChildValue("TX_TM"));
        cddtObje.setJRN_NO(GWA.getChildValue("JRN_NO"));
        cddtObje.setJRN_SEQ(jrnSeq);
        cddtObje.setAC_NO(mainAcInfo.getChildValue("OLD_AC_NO"));
        cddtObje.setCAP_TYP(mainAcInfo.getChildValue("OLD_CAP_TYP"));
        cddtObje.setCCY(cddtObj.getCCY());
        cddtObje.setAC_TYP(cddtObj.getAC_TYP());
        cddtObje.setMAIN_CD_STS(cddtObj.getMAIN_CD_STS());
        cddtObje.setOLD_TX_DT(cddtObj.getOLD_TX_DT());
        cddtObje.setOLD_TX_TM(cddtObj.getOLD_TX_TM());
        cddtObje.setAC_DT(GWA.getChildValue("AC_DT"));
        cddtObje.setTX_CD(cddtObj.getTX_CD());
        cddtObje.setTX_TYP(cddtObj.getTX_TYP());
        cddtObje.setBUS_TYP(cddtObj.getBUS_TYP());

        cddtObje.setTX_OPP_CD(cddtObj.getTX_OPP_CD());
        cddtObje.setTX_OPP_TYP(cddtObj.getTX_OPP_TYP());
        cddtObje.setTX_OPP_NM(cddtObj.getTX_OPP_NM());
        cddtObje.setOPP_AC(cddtObj.getOPP_AC());
        cddtObje.setDR_AMT(drAmt.toString());
        cddtObje.setBAL(mainAcBalInfObj.getCUR_AC_BAL());
        cddtObje.setUPD_BAL_FLG(cddtObj.getUPD_BAL_FLG());
        cddtObje.setTX_DESC(cddtObj.getTX_DESC());
        cddtObje.setORD_TYP(cddtObj.getORD_TYP());
        cddtObje.setORD_NO(cddtObj.getORD_NO());

        cddtObje.setUSR_NO(cddtObj.getUSR_NO());
        cddtObje.setUSR_PROV(cddtObj.getUSR_PROV());
        cddtObje.setUSR_CITY(cddtObj.getUSR_CITY());
        cddtObje.setUSR_CITY_NM(cddtObj.getUSR_CITY_NM());
        cddtObje.setAC_PROV(cddtObj.getAC_PROV());
        cddtObje.setAC_CITY(cddtObj.getAC_CITY());
        cddtObje.setAC_ORG(cddtObj.getAC_ORG());
        cddtObje.setTX_AMT(cddtObj.getTX_AMT());
        cddtObje.setFEE_AMT(cddtObj.getFEE_AMT());
        cddtObje.setMERC_ID(cddtObj.getMERC_ID());
        if (StringUtils.isBlank(mainAcInfo.getChildValue("VCH_NO_TYP"))) {
            cddtObje.setVCH_NO_TYP("0");
        } else {
            cddtObje.setVCH_NO_TYP(mainAcInfo.getChildValue("VCH_NO_TYP"));
        }
        cddtObje.setVCH_NO(vchNo);
        cddtObje.setRMK(mainAcInfo.getChildValue("TX_DESC"));
        // RVS_TX_FLG C marks this row as a reversal. That keeps it out of the lookups and the
        // update below that require RVS_TX_FLG = 'N'. RVS_TX_TYP N leaves this row itself
        // unreversed.
        cddtObje.setRVS_TX_FLG("C");
        cddtObje.setRVS_TX_TYP("N");
        cddtObje.setBUS_CNL(GWA.getChildValue("BUS_CNL"));
        cddtObje.setSYS_CNL(GWA.getChildValue("SYS_CNL"));
        cddtObje.setLAST_AVA_BAL(objLastAvaBal.toString());
        cddtObje.setUAVA_BAL(mainAcBalInfObj.getUAVA_BAL());
        cddtObje.setPOS_TRM_ID(cddtObj.getPOS_TRM_ID());
        cddtObje.setTRM_LOG(cddtObj.getTRM_LOG());
        cddtObje.setHLD_DC_FLG("D");
        cddtObje.setNOT_TX_AMT(cddtObj.getNOT_TX_AMT());

        // The insert must report exactly one row; any other count gives ACM20057.
        int retCd = HiBaseUtils.insertRecord(ctx, cddtObje);
        if (retCd != 1) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20057");
            HiATCUtils.addMsg(ctx, "ACM20057", new String[0]);
            return -1;
        }

        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        String tmSmp = HiBaseUtils.getTimStamper();
        // The original row is set to C and pointed at the current journal and sequence, but only
        // while both of its flags are still N. A row whose flags have already changed updates
        // nothing, and the step then returns -1 with ACM20013.
        String updCddtInfo = "UPDATE ACMTCDDT"
                + " SET RVS_TX_TYP = 'C',RVS_JRN = ?,RVS_JRN_SEQ = ?,TM_SMP = ?"
                + " WHERE AC_DT = ? AND JRN_NO = ? AND JRN_SEQ = ?"
                + " AND RVS_TX_FLG = 'N' AND RVS_TX_TYP = 'N'";
        if (log.isInfoEnabled())
            log.info("Execute SQL:[" + updCddtInfo + "][" + "][" + GWA.getChildValue("JRN_NO")
                    + "][" + jrnSeq + "][" + tmSmp + "][" + cddtObj.getAC_DT() + "][" + cddtObj.getJRN_NO()
                    + "][" + cddtObj.getJRN_SEQ() + "]");
        retCd = dbUtil.execUpdateBind(updCddtInfo, new String[] { GWA.getChildValue("JRN_NO"),
                jrnSeq, tmSmp, cddtObj.getAC_DT(), cddtObj.getJRN_NO(), cddtObj.getJRN_SEQ() });
        if (retCd == 0) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20013");
            HiATCUtils.addMsg(ctx, "ACM20013", new String[0]);
            return -1;
        }

        return 0;
    }

}
