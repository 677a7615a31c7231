/*
 * Debits an amount from one main account's balance row and records the debit as a detail row,
 * reporting results through MSG_CD on the input node and messages added to the context. execute
 * checks the input fields and loads the account from ACMTACIN. It then locks the account's
 * ACMTACBL row for the given capital type, checks the stored balance tag and works out the new
 * not-yet-available balance. Next it calls updMainAcBal, which applies the available-balance,
 * overdraft and minimum-balance rules, registers a dynamic limit and updates the locked row. Only
 * when that returns 0 does it call writeMainAcDrCrDetail to insert the detail. Both helpers share
 * the balance object that updMainAcBal changes in place, and the output node is filled only when
 * both succeed.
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
import com.brinofen.rrc.atc.QryUserTxSts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * <pre>
 * 主账户扣款完成:1、更新主账户余额；2、写主账户借贷记明细
 * 操作步骤:
 * 1、检查账户状态是否正常
 * 2、检查可用余额是否足够
 * 3、检查额度性质是否满足
 * 4、生成借贷标识
 * 5、更新主账户余额
 * 6、写账户借贷标识明细
</pre>
 */
public class BSPMainAccountWithdraw {

    /**
     * Shared zero amount, used for sign tests and as the floor in the max() calls below.
     */
    private static final HiAmt zero = new HiAmt(0);

    /**
     * Returns 0 on every path, errors included, so a caller must read MSG_CD on the input node to
     * tell success (ACM00000) from failure. Any HiException from the database or the called
     * routines propagates.
     */
    public static int execute(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {

        HiMessage msg = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(msg);
        // GWA supplies the context values used throughout, such as AC_DT, TX_DT, TX_TM, JRN_NO,
        // JRN_SEQ and fallback channel and type codes.
        HiETF GWA = HiATCUtils.getGWA(ctx);
        HiETF root = msg.getETFBody();
        // This input node is both read and written: error codes and the fields needed by the
        // called limit routines are set on it.
        HiETF mainAcInfo = HiBaseUtils.getInputData(argsMap, ctx); // 主账户余额变更的要素信息

        // SQL：账户信息查询(ACMTACIN)；账户余额查询(ACMTACBL)并加锁;更新账户余额(ACMTACBL)
        if (log.isInfo2Enabled()) {
            log.info("Main AC Withdraw!");
        }

        // 检查要素信息是否为空
        if (null == mainAcInfo) {
            // With no input node, one named INP_DAT is appended to the message body so that MSG_CD
            // can still be set.
            mainAcInfo = root.appendNode("INP_DAT");
            mainAcInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT IS NULL" });
            return 0;
        }

        // 把主账户余额变更的要素数据取出
        String mainAcNo = mainAcInfo.getChildValue("AC_NO"); // 账号
        String mainCapTyp = mainAcInfo.getChildValue("CAP_TYP"); // 额度性质
        String amt = mainAcInfo.getChildValue("AMT"); // 交易金额
        String txCd = mainAcInfo.getChildValue("TX_CD"); // 交易码
        String txDt = mainAcInfo.getChildValue("TX_DT"); // 交易日期
        String txTm = mainAcInfo.getChildValue("TX_TM"); // 交易时间
        String maxChkFlg = mainAcInfo.getChildValue("MAX_CHK_FLG"); // 余额改变最大限额检查标志Y:检查、N:不检查
        String minChkFlg = mainAcInfo.getChildValue("MIN_CHK_FLG"); // 余额改变最小限额检查标志Y:检查、N:不检查
        String notTxFlg = mainAcInfo.getChildValue("NOT_TX_FLG"); // 是否不可用余额Y:是、N:否
        String txTyp = mainAcInfo.getChildValue("TX_TYP"); // 交易类型业务记账使用(交易来源)
        String busTyp = mainAcInfo.getChildValue("BUS_TYP"); // 业务类型记账分录控制使用
        // 判断业务类型（出款费用还是出款金额）
        if (StringUtils.isBlank(busTyp)) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.BUS_TYP IS NULL" });
            return 0;
        }
        // 判断交易类型（业务记账使用）
        if (StringUtils.isBlank(txTyp)) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.TX_TYP IS NULL" });
            return 0;
        }
        // 检查是否为空或0
        if (!StringUtils.isBlank(amt) && new HiAmt(amt).compareTo(zero) != 0) {

            // 如果最大金额检查标志为空,则默认为N
            if (StringUtils.isBlank(maxChkFlg)) {
                // A blank MAX_CHK_FLG becomes N, so its validity check below can only fail for a
                // value other than Y or N.
                maxChkFlg = "N";
            }
            // 如果最小金额检查标志为空且金额大于0,则默认为Y
            if (StringUtils.isBlank(minChkFlg)
                    && new HiAmt(amt).compareTo(zero) > 0) {
                // MIN_CHK_FLG defaults to Y only for positive amounts. The minimum-balance check
                // in updMainAcBal runs only when this flag is Y and the amount is positive.
                minChkFlg = "Y";
            }
            if (StringUtils.isBlank(txDt)) {
                txDt = GWA.getChildValue("TX_DT");
            }
            if (StringUtils.isBlank(txTm)) {
                txTm = GWA.getChildValue("TX_TM");
            }
            // 最大交易限额的标志，暂时没有使用
            if (!StringUtils.equals("Y", maxChkFlg)
                    && !StringUtils.equals("N", maxChkFlg)
                    && !StringUtils.isBlank(maxChkFlg)) {
                // 不是Y也不是N也不是空
                mainAcInfo.setChildValue("MSG_CD", "ACM20098");
                HiATCUtils.addMsg(ctx, "ACM20098", new String[] { "INP_DAT.MAX_CHK_FLG IS ERROR" });
                return 0;
            }
            // 最小交易限额的标志，暂时没有使用
            if (!StringUtils.equals("Y", minChkFlg)
                    && !StringUtils.equals("N", minChkFlg)
                    && !StringUtils.isBlank(minChkFlg)) {
                // 不是Y也不是N也不是空
                mainAcInfo.setChildValue("MSG_CD", "ACM20098");
                // MIN_CHK_FLG can still be blank here only for a negative amount, and such an
                // amount is refused below by the positive-amount test.
                HiATCUtils.addMsg(ctx, "ACM20098", new String[] { "INP_DAT.MIN_CHK_FLG IS ERROR" });
                return 0;
            }

            if (StringUtils.isBlank(txCd)) {
                mainAcInfo.setChildValue("MSG_CD", "ACM20075");
                HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.TX_CD IS NULL" });
                return 0;
            }
            if (StringUtils.isBlank(mainAcNo)) {
                mainAcInfo.setChildValue("MSG_CD", "ACM20075");
                HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.AC_NO IS NULL" });
                return 0;
            }
            // 如果主账号额度性质为空，不是1、2、6都不可以
            if (!StringUtils.isBlank(mainCapTyp)
                    && (StringUtils.equals(mainCapTyp, "1")
                            || StringUtils.equals(mainCapTyp, "2")
                            || StringUtils.equals(mainCapTyp, "6"))) {

                // 检查金额是否为空
                if (StringUtils.isBlank(amt)) {
                    mainAcInfo.setChildValue("MSG_CD", "ACM20075");
                    HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.AMT IS NULL" });
                    return 0;
                }

                // Zero was already excluded by the outer test, so this refuses negative amounts: a
                // withdrawal must be strictly positive.
                if (new HiAmt(amt).compareTo(zero) <= 0) {
                    mainAcInfo.setChildValue("MSG_CD", "ACM20097");
                    HiATCUtils.addMsg(ctx, "ACM20097", new String[] { "INP_DAT.AMT LG ZERO" });
                    return 0;
                }

                HiAmt totOdAmt = zero;
                // 余额性质是否匹配
                boolean tagCheckRet = false;

                // 查询主账户信息
                String sqlMainAcInfo = "SELECT * FROM ACMTACIN WHERE AC_NO = ?";
                HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
                if (log.isInfoEnabled()) {
                    log.info("EXECUTE QUERY SQL[" + sqlMainAcInfo + "][" + mainAcNo + "]");
                }

                // Only the first row returned is used.
                List mainAcInfoList = dbUtil.execQueryBind(sqlMainAcInfo,
                        new String[] { mainAcNo });
                HiAcinInfo mainAcInfObj = new HiAcinInfo();

                if (null == mainAcInfoList || mainAcInfoList.size() == 0) {
                    // 主账户不存在
                    mainAcInfo.setChildValue("MSG_CD", "ACM20034");
                    HiATCUtils.addMsg(ctx, "ACM20034", new String[] {});
                    return 0;
                } else {
                    // 把HashMap转换为POJO
                    HiATCUtils.MapToObj((HashMap) mainAcInfoList.get(0), mainAcInfObj);
                    // An account whose AC_STS is 1 is refused with ACM20009 before its balance row
                    // is read or locked.
                    if (StringUtils.equals(mainAcInfObj.getAC_STS(), "1")) {
                        mainAcInfo.setChildValue("MSG_CD", "ACM20009");
                        HiATCUtils.addMsg(ctx, "ACM20009", new String[] {});
                        return 0;
                    }
                }

                // 通过主账号和额度性质查询账户余额信息
                String sqlMainAcBalInfo = "SELECT * FROM ACMTACBL WHERE AC_NO = ? AND CAP_TYP = ? FOR UPDATE";
                if (log.isInfo2Enabled()) {
                    log.info2("EXECUTE QUERY SQL[" + sqlMainAcBalInfo + "][" + mainAcNo
                            + "][" + mainCapTyp + "]");
                }
                // FOR UPDATE locks this balance row until the database transaction ends. Other
                // writers of the row therefore wait between this read and the update in
                // updMainAcBal.
                List mainAcBalInfoList = dbUtil.execQueryBind(sqlMainAcBalInfo,
                        new String[] { mainAcNo, mainCapTyp });
                HiAcblInfo mainAcBalInfObj = new HiAcblInfo();
                if (null == mainAcBalInfoList || mainAcBalInfoList.size() == 0) {
                    // 主账户余额不存在
                    mainAcInfo.setChildValue("MSG_CD", "ACM20001");
                    HiATCUtils.addMsg(ctx, "ACM20001", new String[] {});
                    return 0;
                } else {
                    HiATCUtils.MapToObj((HashMap) mainAcBalInfoList.get(0), mainAcBalInfObj);
                }

                String curAcBal = mainAcBalInfObj.getCUR_AC_BAL();

                // 把主账户余额存入Amt
                HiAmt bal = new HiAmt(curAcBal);
                // 检查余额性质是否匹配(返回true表示余额性质匹配，false表示余额性质不匹配)
                tagCheckRet = CheckBalanceTag.execute(mainAcNo, mainCapTyp, bal,
                        mainAcBalInfObj.getBAL_TAG());
                // CheckBalanceTag compares the stored BAL_TAG with the balance as it stands before
                // the debit, and a mismatch stops with ACM20014. totOdAmt, read just below, is the
                // overdraft total before the update, which writeMainAcDrCrDetail compares with the
                // new one.
                if (!tagCheckRet) {
                    // 授权余额透支标志不匹配
                    mainAcInfo.setChildValue("MSG_CD", "ACM20014");
                    HiATCUtils.addMsg(ctx, "ACM20014", new String[] {});
                    return 0;
                }
                // 1.2.101.给主账户透支总额赋值
                totOdAmt = new HiAmt(mainAcBalInfObj.getTOT_OD_AMT());
                // 不可用余额初始值
                HiAmt notTxAvaBal = new HiAmt(mainAcBalInfObj.getNOT_TX_AVA_BAL());
                // 未变动的不可用余额
                HiAmt notTxAvaBal1 = new HiAmt(
                        mainAcBalInfObj.getNOT_TX_AVA_BAL());
                // 如果是暂不支付，扣减不可用余额(传递参数中NOT_TX_FLG为不可用余额标志 'Y'是，'N'否)
                if (StringUtils.equals(notTxFlg, "Y")
                        || StringUtils.isBlank(notTxFlg)) {
                    // When NOT_TX_FLG is Y or blank, the amount is taken from the
                    // not-yet-available balance, floored at zero. With NOT_TX_AVA_BAL 50, an
                    // amount of 20 leaves 30 and 80 leaves 0, while notTxAvaBal1 keeps the
                    // untouched 50 for the limit and detail amounts.
                    if (notTxAvaBal.compareTo(new HiAmt(amt)) <= 0) {
                        notTxAvaBal = zero;
                    } else {
                        notTxAvaBal = notTxAvaBal.sub(new HiAmt(amt));
                    }
                }

                // 更新主账户余额之前获取MST_ORD_SEQ
                String ordSeq = mainAcBalInfObj.getORD_SEQ();
                // ordSeq is the value before this posting, and each helper adds 1 to it
                // separately, so the balance row and the detail row get the same new sequence.
                // Reassigning the String inside a helper does not change this variable.
                int funRet = 0;
                // 更新主账户余额
                funRet = updMainAcBal(root, mainAcInfo, mainAcInfObj,
                        mainAcBalInfObj, ctx, log, GWA, maxChkFlg, minChkFlg,
                        argsMap, notTxAvaBal, notTxAvaBal1, amt, ordSeq);
                // 错误直接返回
                switch (funRet) {
                    // A non-zero result from either helper means it has already set MSG_CD, so the
                    // method just returns. The detail is written only after the balance update
                    // succeeded.
                    case 0:
                        // 写主账户借贷记明细
                        funRet = writeMainAcDrCrDetail(mainAcInfo, mainAcInfObj,
                                mainAcBalInfObj, ctx, log, GWA, totOdAmt,
                                notTxAvaBal1, amt, ordSeq);
                        switch (funRet) {
                            case 0:
                                // 组装输出数据
                                HiETF outAcInf = HiBaseUtils.getOutputData(ctx);
                                outAcInf.setChildValue("CAP_TYP", mainAcInfo.getChildValue("CAP_TYP"));
                                outAcInf.setChildValue("CUR_AC_BAL", String.valueOf(mainAcBalInfObj.getCUR_AC_BAL()));
                                outAcInf.setChildValue("UAVA_BAL", String.valueOf(mainAcBalInfObj.getUAVA_BAL()));
                                // The OD_AMT output is filled from the account's overdraft limit
                                // OD_LMT, not from the overdraft total.
                                outAcInf.setChildValue("OD_AMT", String.valueOf(mainAcBalInfObj.getOD_LMT()));
                                outAcInf.setChildValue("NOT_TX_AVA_BAL",
                                        String.valueOf(mainAcBalInfObj.getNOT_TX_AVA_BAL()));
                                // BAL is the available balance after the debit, the new CUR_AC_BAL
                                // minus UAVA_BAL: 450 − 20 gives 430.
                                outAcInf.setChildValue(
                                        "BAL",
                                        (new HiAmt(mainAcBalInfObj.getCUR_AC_BAL())).sub(
                                                new HiAmt(mainAcBalInfObj.getUAVA_BAL())).toString());
                                mainAcInfo.setChildValue("MSG_CD", "ACM00000");
                                HiATCUtils.addMsg(ctx, "ACM00000", new String[] {});
                                return 0;
                            default:
                                return 0;
                        }
                    default:
                        return 0;
                }
            } else {
                // A CAP_TYP that is blank or anything other than 1, 2 or 6 ends here, and the
                // message text says NULL in both cases.
                mainAcInfo.setChildValue("MSG_CD", "ACM20075");
                HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.CAP_TYP IS NULL" });
                return 0;
            }
        } else {
            // Reached when AMT is blank or equals zero. Negative amounts pass the outer test and
            // are refused later with the same code.
            mainAcInfo.setChildValue("MSG_CD", "ACM20097");
            HiATCUtils.addMsg(ctx, "ACM20097", new String[] { "INP_DAT.AMT IS NULL" });
            return 0;
        }

    }

    /**
     * 更新主账户余额
     * 
     * @param root
     * @param mainAcInfo
     * @param mainAcInfObj
     * @param mainAcBalInfObj
     * @param ctx
     * @param log
     * @param GWA
     * @param maxChkFlg
     * @param minChkFlg
     * @param argsMap
     * @param notTxAvaBal
     *            不可用余额
     * @param notTxAvaBal1
     *            原来的不可用余额
     * @param amt
     *            交易金额
     * @param ordSeq
     *            帐户流水号
     * @return funRet
     */
    public static int updMainAcBal(HiETF root, HiETF mainAcInfo,
            HiAcinInfo mainAcInfObj, HiAcblInfo mainAcBalInfObj,
            HiMessageContext ctx, Logger log, HiETF GWA, String maxChkFlg,
            String minChkFlg, HiATLParam argsMap, HiAmt notTxAvaBal,
            HiAmt notTxAvaBal1, String amt, String ordSeq) throws HiException {

        // Checks the debit against the available balance, the overdraft limit and, when asked, the
        // minimum balance, then registers a dynamic limit and writes the new figures into the
        // locked ACMTACBL row. Returns 0 on success or -1 after MSG_CD has been set. The balance
        // object is changed in place and is read afterwards by execute and writeMainAcDrCrDetail.
        if (log.isInfo2Enabled()) {
            log.info("UPD BAL!");
        }
        // LAST_AC_BAL and LAST_UAVA_BAL hold the balances as they stood before the first posting
        // of the accounting day recorded in UPD_DT.
        HiAmt lastBalAmt = new HiAmt(mainAcBalInfObj.getLAST_AC_BAL());
        // 上次余额更新日期(ACMTACBL)和系统日期相等则LAST_AC_BAL不变
        String lastAcDate = mainAcBalInfObj.getUPD_DT();
        HiAmt totOdAmt = new HiAmt(mainAcBalInfObj.getTOT_OD_AMT());
        // 获取主账户余额和账户不可用余额
        HiAmt curAcBal = new HiAmt(mainAcBalInfObj.getCUR_AC_BAL());
        // 交易金额
        HiAmt txAmt = new HiAmt(mainAcInfo.getChildValue("AMT"));
        HiAmt uavaBal = new HiAmt(mainAcBalInfObj.getUAVA_BAL());
        HiAmt lastUavaBal = new HiAmt(mainAcBalInfObj.getLAST_UAVA_BAL());
        // 透支额度赋值
        HiAmt odLmt = new HiAmt(mainAcBalInfObj.getOD_LMT());
        String odFlg = mainAcInfo.getChildValue("BAL_OD_FLG");

        // 系统日期
        String acDt = GWA.getChildValue("AC_DT");
        // A blank BAL_OD_FLG counts as N, so overdraft is allowed only for Y. Below, AC_DT and
        // UPD_DT must both be present, since String.compareTo throws on null, and they are
        // compared as text. If AC_DT is later, the balances before this debit become the new last
        // balances and UPD_DT moves to AC_DT: CUR 500 and LAST 300 give LAST 500. If it is
        // earlier, only LAST_AC_BAL is reduced by the amount, and if the two are equal both stay.
        if (StringUtils.isBlank(odFlg)) {
            odFlg = "N";
        }

        // 获取DataBaseUtil
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();

        // 当前日期大于账户上次更新日期
        if (acDt.compareTo(lastAcDate) > 0) {
            // 上次账户余额改为当前账户余额
            lastBalAmt = new HiAmt(mainAcBalInfObj.getCUR_AC_BAL());
            // 上次不可用余额改为当前不可用余额
            lastUavaBal = new HiAmt(mainAcBalInfObj.getUAVA_BAL());
            // 当前更新日期赋给账户上次更新日期
            lastAcDate = acDt;
        } else if (acDt.compareTo(lastAcDate) < 0) {
            // acDt小于lastAcDate说明是在日结期间的记账，需要把上次余额减去交易金额
            lastBalAmt = lastBalAmt.sub(txAmt);
        }

        // acBal is the balance after the debit, and it must cover UAVA_BAL. With BAL_OD_FLG Y, the
        // shortfall must instead fit within OD_LMT. For example, CUR 100, UAVA 20 and an amount of
        // 150 give acBal −50 and an available −70. That is accepted with OD_LMT 100 (−70 + 100 =
        // 30) but refused with ACM20012 at OD_LMT 50.
        HiAmt acBal = curAcBal.sub(txAmt);
        String minLmt = mainAcBalInfObj.getMIN_BAL_LMT();
        // Stays zero when the account has no MIN_BAL_LMT, in which case the limit returned by
        // QryUserTxSts is used instead.
        HiAmt objMinLimt = zero;
        // 如果余额减去不可用余额小于0
        if (acBal.sub(uavaBal).compareTo(zero) < 0) {
            // 如果不允许透支,报错
            if (!odFlg.equals("Y")) {
                mainAcInfo.setChildValue("MSG_CD", "ACM20012");
                HiATCUtils.addMsg(ctx, "ACM20012", new String[] {});
                return -1;
            } else {// 如果允许透支
                // 余额+透支-不可用余额小于0
                if (acBal.sub(uavaBal).add(odLmt).compareTo(zero) < 0) {
                    mainAcInfo.setChildValue("MSG_CD", "ACM20012");
                    HiATCUtils.addMsg(ctx, "ACM20012", new String[] {});
                    return -1;
                }
            }
        }

        // 检查主账户余额记账后是否小于最小交易限额(仅在交易金额大于0，且最小限额检查标识为Y时检查)
        if (txAmt.compareTo(zero) > 0 && StringUtils.equals(minChkFlg, "Y")) {
            // Missing REAL_NM_FLG, CRED_LVL and AC_TYP are filled in here before they are passed
            // on to QryUserTxSts.
            String realNmFlg = mainAcInfo.getChildValue("REAL_NM_FLG");
            String acTyp = mainAcBalInfObj.getAC_TYP();
            if (StringUtils.isBlank(acTyp)) {
                // Without AC_TYP on the balance row, the first three characters of AC_NO are used,
                // so AC_NO must then be at least three characters long.
                acTyp = mainAcInfo.getChildValue("AC_NO").substring(0, 3);
            }
            String credLvl = mainAcInfo.getChildValue("CRED_LVL");
            String usrNo;
            // 如果没有实名标识且账号类型为100,查询URMTPINF
            if (StringUtils.isBlank(realNmFlg) && StringUtils.equals(acTyp, "100")) {
                // For account type 100 with no real-name flag, the flag comes from the user's
                // URMTPINF row. So does CRED_LVL when the input lacks it, and a missing user row
                // ends with ACM20090.
                usrNo = mainAcInfObj.getUSR_NO();
                String qryUsrInfo = "SELECT * FROM URMTPINF WHERE USR_NO = ?";
                if (log.isInfoEnabled()) {
                    log.info("Execute SQL:[" + qryUsrInfo + "][" + usrNo + "]");
                }
                List usrList = dbUtil.execQueryBind(qryUsrInfo,
                        new String[] { usrNo });
                if (null == usrList || usrList.size() == 0) {
                    mainAcInfo.setChildValue("MSG_CD", "ACM20090");
                    HiATCUtils.addMsg(ctx, "ACM20090", new String[] {});
                    return -1;
                }
                Map usrMap = (Map) usrList.get(0);
                realNmFlg = (String) usrMap.get("REAL_NM_FLG");
                // 信用等级为空，从查询结果中取出来
                if (null != usrMap.get("CRED_LVL")
                        && StringUtils.isBlank(credLvl)) {
                    credLvl = (String) usrMap.get("CRED_LVL");
                }
            } else if (// 实名标识为空 且账号类型为800
            StringUtils.isBlank(realNmFlg)
                    && StringUtils.equals(acTyp, "800")) {
                realNmFlg = "01";// 800类型的账户，实名标识又为空的话，默认为01
            }
            // These fields, including IS_CHK_MIN_BAL Y, are set on the input node before
            // QryUserTxSts is called with the same argsMap and context. CAP_TYP is replaced by the
            // value on the balance row.
            mainAcInfo.setChildValue("CAP_TYP", mainAcBalInfObj.getCAP_TYP());
            mainAcInfo.setChildValue("REAL_NM_FLG", realNmFlg);
            mainAcInfo.setChildValue("CRED_LVL", credLvl);
            mainAcInfo.setChildValue("AC_TYP", acTyp);
            mainAcInfo.setChildValue("USR_NO", mainAcInfObj.getUSR_NO());
            mainAcInfo.setChildValue("IS_CHK_MIN_BAL", "Y");// 交易发生之前使用，检查最小余额

            // 查询用户交易状态和余额限额信息bsp:
            QryUserTxSts.execute(argsMap, ctx);
            // A called routine's failure is read back from MSG_CD. A non-blank code whose text
            // after the first three characters is not 00000, such as ACM20099 as opposed to
            // ACM00000, returns -1 without adding another message.
            if (!StringUtils.isBlank(mainAcInfo.getChildValue("MSG_CD"))
                    && !StringUtils.equals(
                            mainAcInfo.getChildValue("MSG_CD").substring(3), "00000")) {
                return -1;
            }
            // The query result is read from the output node. A missing node or a blank
            // RRC_USER_STS is refused with ACM20107.
            HiETF outAcBalLmt = HiBaseUtils.getOutputData(ctx);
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

            // RRC_USER_STS must be at least three characters long. The minimum-balance rule
            // applies only when its third character is not 1 and its second is Y or 1.
            if (!StringUtils.equals(userSts.substring(2, 3), "1") // 不稽核
                    && (StringUtils.equals(userSts.substring(1, 2), "Y") || StringUtils.equals(
                            userSts.substring(1, 2), "1"))) {
                if (!StringUtils.isBlank(minLmt)) {
                    objMinLimt = new HiAmt(minLmt);
                }
                // With an account MIN_BAL_LMT of 50, a post-debit balance of 40 is refused with
                // ACM20099. Without an account limit, the returned MIN_BAL_LMT is used and a
                // shortfall gives ACM20100.
                if (objMinLimt.compareTo(zero) != 0) {// 账户设置了最小余额限额
                    if (acBal.compareTo(objMinLimt) < 0) {
                        mainAcInfo.setChildValue("MSG_CD", "ACM20099");
                        HiATCUtils.addMsg(ctx, "ACM20099", new String[] {});
                        return -1;
                    }
                } else {// 账户未设置最小余额限额，使用查询返回的限额
                    objMinLimt = new HiAmt(outAcBalLmt.getChildValue("MIN_BAL_LMT"));
                    if (acBal.compareTo(objMinLimt) < 0) {
                        mainAcInfo.setChildValue("MSG_CD", "ACM20100");
                        HiATCUtils.addMsg(ctx, "ACM20100", new String[] {});
                        return -1;
                    }
                }
            }
        }

        // 组装动态频率限额参数 cml:
        // 如果是暂不支付或者为空
        String notTxFlg = mainAcInfo.getChildValue("NOT_TX_FLG"); // 是否不可用余额Y:是、N:否
        // A dynamic frequency limit is registered whenever NOT_TX_FLG is Y or blank, independent
        // of whether the minimum-balance branch ran.
        if (StringUtils.isBlank(notTxFlg) || StringUtils.equals(notTxFlg, "Y")) {
            String acTyp = mainAcInfObj.getAC_TYP();
            String usrNo = mainAcInfObj.getUSR_NO();
            String capTyp = mainAcBalInfObj.getCAP_TYP();
            // 交易类型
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
            // 限额金额取交易金额与未变动的不可用余额中较小者
            String lmtAmt = "0";
            // LMT_AMT is the smaller of the amount and the untouched NOT_TX_AVA_BAL: 80 against 50
            // gives 50, and 20 against 50 gives 20.
            if (notTxAvaBal1.compareTo(new HiAmt(amt)) >= 0) {
                lmtAmt = amt;
            } else {
                lmtAmt = notTxAvaBal1.toString();
            }
            // 限额公式类型：0：动态频率限额，1:动态金额限额，2:动态额度限额
            String lmtId = "0";
            // 应收额度主账户类型：0：主、1：支、2：任何
            String lmtFlg = "0";
            // 交易限额金额或次数:1：检查、0：不检查
            String totSts = "1";
            // These writes replace AC_TYP, USR_NO, CAP_TYP, TX_TYP, TX_DT, TX_TM and JRN_SEQ on
            // the input node, with TX_DT becoming the accounting date. When this branch runs,
            // writeMainAcDrCrDetail therefore reads these values for OLD_TX_DT and OLD_TX_TM.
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
            // 登记动态交易限额 cml:
            CmlDynTxLmt.execute(argsMap, ctx);
            // Same MSG_CD test as after QryUserTxSts, so an ACM00000 left by that call still
            // passes.
            if (!StringUtils.isBlank(mainAcInfo.getChildValue("MSG_CD"))
                    && !StringUtils.equals(
                            mainAcInfo.getChildValue("MSG_CD").substring(3), "00000")) {
                return -1;
            }
        }

        // 检查成功后 更新 acbl_info
        // 1.2.94.获取主账户透支总额
        totOdAmt = (zero.max(zero.sub(acBal.sub(uavaBal))));
        // 1.2.95.comp_bal_tag
        // 生成借贷标识
        String balTag = CreatBalanceTag.execute(mainAcInfo.getChildValue("AC_NO"),
                mainAcInfo.getChildValue("CAP_TYP"), acBal);

        // 1.3.101.记账之前ORD_SEQ需要加1
        ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1);

        // 修改账户表余额
        mainAcBalInfObj.setORD_SEQ(ordSeq); // MST_ORD_SEQ
        // Nothing has been written to the balance row before this point, so every earlier -1
        // leaves it unchanged. TOT_OD_AMT becomes the shortfall of the new available balance,
        // floored at zero: acBal −50 with UAVA 20 gives 70, and a non-negative available balance
        // gives 0. ORD_SEQ is the original value plus one, with a blank or non-numeric value
        // counting as 0, and BAL_TAG is generated from the new balance.
        mainAcBalInfObj.setCUR_AC_BAL(acBal.toString()); // 1.3.97.acbl_info.cur_ac_bal
        mainAcBalInfObj.setLAST_AC_BAL(lastBalAmt.toString());// 1.3.96.acbl_info.last_ac_bal
        mainAcBalInfObj.setLAST_UAVA_BAL(lastUavaBal.toString());// 1.3.102.acbl_info.last_uava_bal
        mainAcBalInfObj.setBAL_TAG(balTag);// 1.3.99.acbl_info.bal_tag
        // acbl_info.upd_dt 1.3.98
        mainAcBalInfObj.setUPD_DT(lastAcDate);
        mainAcBalInfObj.setTOT_OD_AMT(totOdAmt.toString()); // 1.2.101.主账户透支总额
        mainAcBalInfObj.setUPD_JRN(GWA.getChildValue("JRN_NO"));// UPD_JRN

        // 更新账户表余额信息
        mainAcBalInfObj.setAC_NO(mainAcInfo.getChildValue("AC_NO"));
        mainAcBalInfObj.setCAP_TYP(mainAcInfo.getChildValue("CAP_TYP"));

        // 为余额空记的不可用余额
        mainAcBalInfObj.setNOT_TX_AVA_BAL(notTxAvaBal.toString());

        // NOT_TX_AVA_BAL carries the reduced value computed in execute. The update is keyed on
        // AC_NO and CAP_TYP, the same pair locked by the FOR UPDATE query, and a return of 0 is
        // refused with ACM20013.
        ArrayList<String> condList = new ArrayList<String>();
        condList.add("AC_NO");
        condList.add("CAP_TYP");
        int retCd = HiBaseUtils.updateRecord(ctx, mainAcBalInfObj, condList);

        if (retCd == 0) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20013");
            HiATCUtils.addMsg(ctx, "ACM20013", new String[] {});
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * 写出款的明细表
     * 
     * @param mainAcInfo
     * @param mainAcInfObj
     * @param mainAcBalInfObj
     * @param ctx
     * @param log
     * @param GWA
     * @param totOdAmt
     * @param notTxAvaBal1
     *            未变动的不可用余额
     * @param amt
     *            交易金额
     * @param ordSeq
     *            帐户流水号
     * @return 更新状态
     */
    public static int writeMainAcDrCrDetail(HiETF mainAcInfo,
            HiAcinInfo mainAcInfObj, HiAcblInfo mainAcBalInfObj,
            HiMessageContext ctx, Logger log, HiETF GWA, HiAmt totOdAmt,
            HiAmt notTxAvaBal1, String amt, String ordSeq) throws HiException {
        // Builds one HiCddtInfo debit detail from the input node, GWA and the already-updated
        // balance object, then inserts it. Returns 0, or -1 with ACM20057.
        if (log.isInfoEnabled()) {
            log.info("Class of MainAccountWithdraw writ debit or credit detail!");
        }
        // Adding 1 to the same pre-update ORD_SEQ that updMainAcBal incremented gives the detail
        // the sequence now stored on the balance row.
        ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1);
        String jrnSeq = GWA.getChildValue("JRN_SEQ"); // JRN_SEQ
        // The detail takes the current JRN_SEQ, and GWA is advanced by one for the next record. A
        // blank or non-numeric value counts as 0, so GWA then holds 1.
        GWA.setChildValue("JRN_SEQ", String.valueOf(NumberUtils.toInt(jrnSeq) + 1));
        // 凭证号为空时取流水号
        String vchNo = StringUtils.isBlank(mainAcInfo.getChildValue("VCH_NO")) ? GWA.getChildValue("JRN_NO")
                : mainAcInfo.getChildValue("VCH_NO");
        // NOT_TX_FLG
        String notTxFlg = mainAcInfo.getChildValue("NOT_TX_FLG");

        // A blank NOT_TX_FLG counts as Y, as in execute and updMainAcBal.
        if (StringUtils.isBlank(notTxFlg)) {
            notTxFlg = "Y";
        }
        HiAmt notTxAmt = new HiAmt(mainAcBalInfObj.getNOT_TX_AVA_BAL());
        // NOT_TX_AMT is the part of the amount covered by the original NOT_TX_AVA_BAL: 50 against
        // 80 gives 50, 50 against 20 gives 20, and any flag other than Y gives 0.
        if (StringUtils.equals(notTxFlg, "Y")) {
            if (notTxAvaBal1.compareTo(new HiAmt(amt)) <= 0) {
                notTxAmt = notTxAvaBal1;
            } else {
                notTxAmt = new HiAmt(amt);
            }
        } else {
            notTxAmt = zero;
        }

        // 透支总额
        HiAmt odAmt = zero.max(new HiAmt(mainAcBalInfObj.getTOT_OD_AMT()).sub(totOdAmt));
        // 1.3.112.获取上次账户余额和不可用余额，如果为空，为0，不然为真实值
        String lastAcBal = mainAcBalInfObj.getLAST_AC_BAL();
        String lastUavaBal = mainAcBalInfObj.getLAST_UAVA_BAL();
        // odAmt, computed above, is the overdraft this debit added: the new TOT_OD_AMT minus the
        // total read before the update, floored at zero. A total of 70 after 10 gives 60, and a
        // drop gives 0.
        HiAmt objLastAcBal = zero;
        HiAmt objLastUavaBal = zero;
        HiAmt objLastAvaBal = zero;

        // Blank last balances count as zero. These are the values after the day rollover in
        // updMainAcBal, so LAST_AVA_BAL is LAST_AC_BAL − LAST_UAVA_BAL: 500 − 20 gives 480.
        if (!StringUtils.isBlank(lastAcBal)) {
            objLastAcBal = new HiAmt(mainAcBalInfObj.getLAST_AC_BAL());
        }
        if (!StringUtils.isBlank(lastUavaBal)) {
            // 上次不可用余额
            objLastUavaBal = new HiAmt(mainAcBalInfObj.getLAST_UAVA_BAL());
        }
        // 上次可用余额
        objLastAvaBal = objLastAcBal.sub(objLastUavaBal);
        // 写账户借贷标识明细(cb_chg_dtl)
        HiCddtInfo cddtObj = new HiCddtInfo();

        // SYS_DT and SYS_TM come from GWA, while OLD_TX_DT and OLD_TX_TM further down come from
        // the input node as updMainAcBal may have rewritten them.
        cddtObj.setORD_SEQ(ordSeq); // 1.9.01.CHG_DTL.MST_ORD_SEQ
        cddtObj.setSYS_DT(GWA.getChildValue("TX_DT"));// 1.9.02.CHG_DTL.sys_dt
        cddtObj.setSYS_TM(GWA.getChildValue("TX_TM"));// 1.9.04.CHG_DTL.sys_tm
        cddtObj.setJRN_NO(GWA.getChildValue("JRN_NO"));// 1.9.05.CHG_DTL.jrn_no
        cddtObj.setJRN_SEQ(jrnSeq); // 1.9.06.CHG_DTL.jrn_seq
        cddtObj.setAC_NO(mainAcInfo.getChildValue("AC_NO")); // 1.9.07.CHG_DTL.ac_no
        cddtObj.setCAP_TYP(mainAcInfo.getChildValue("CAP_TYP"));// 1.9.08.CHG_DTL.cap_typ
        // The currency is always recorded as CNY.
        cddtObj.setCCY("CNY");
        cddtObj.setAC_TYP(mainAcInfObj.getAC_TYP());// 1.9.09.CHG_DTL.ac_typ
        cddtObj.setMAIN_CD_STS("0");// 1.9.19.CHG_DTL.mian_cd_sts
        // 1.9.25.CHG_DTL.old_tx_dt
        cddtObj.setOLD_TX_DT(mainAcInfo.getChildValue("TX_DT"));
        // 1.9.26.CHG_DTL.old_tx_tm
        cddtObj.setOLD_TX_TM(mainAcInfo.getChildValue("TX_TM"));
        cddtObj.setAC_DT(GWA.getChildValue("AC_DT"));
        cddtObj.setTX_CD(mainAcInfo.getChildValue("TX_CD")); // 1.9.12.CHG_DTL.tx_cd

        // 1.9.13.CHG_DTL.tx_typ
        if (StringUtils.isBlank(mainAcInfo.getChildValue("TX_TYP"))) {
            cddtObj.setTX_TYP(GWA.getChildValue("TX_TYP"));
        } else {
            cddtObj.setTX_TYP(mainAcInfo.getChildValue("TX_TYP"));
        }
        // 1.9.13.CHG_DTL.bus_typ
        if (StringUtils.isBlank(mainAcInfo.getChildValue("BUS_TYP"))) {
            cddtObj.setBUS_TYP(GWA.getChildValue("BUS_TYP"));
        } else {
            cddtObj.setBUS_TYP(mainAcInfo.getChildValue("BUS_TYP"));
        }

        cddtObj.setTX_OPP_CD(mainAcInfo.getChildValue("TX_OPP_CD"));// 1.9.14.CHG_DTL.tx_opp_cd
        cddtObj.setTX_OPP_TYP(mainAcInfo.getChildValue("TX_OPP_TYP"));// 1.9.15.CHG_DTL.tx_opp_typ
        cddtObj.setTX_OPP_NM(mainAcInfo.getChildValue("TX_OPP_NM"));// 1.9.16.CHG_DTL.tx_opp_nm
        cddtObj.setOPP_AC(mainAcInfo.getChildValue("OPP_AC")); // 1.9.17.CHG_DTL.opp_ac
        // DR_AMT is the posted amount, and TX_AMT below falls back to it when the input has no
        // separate TX_AMT.
        cddtObj.setDR_AMT(mainAcInfo.getChildValue("AMT")); // 1.9.21.CHG_DTL.dr_amt
        cddtObj.setOD_AMT(odAmt.toString()); // 1.9.22.CHG_DTL.od_amt
        // 1.9.74.CHG_DTL.bal
        cddtObj.setBAL(mainAcBalInfObj.getCUR_AC_BAL());
        cddtObj.setUPD_BAL_FLG("0");// 1.9.24.CHG_DTL.upd_bal_flg
        cddtObj.setTX_DESC(mainAcInfo.getChildValue("TX_DESC"));// 1.9.33.CHG_DTL.tx_desc
        cddtObj.setORD_TYP(mainAcInfo.getChildValue("ORD_TYP")); // 1.9.28.CHG_DTL.ord_typ
        cddtObj.setORD_NO(mainAcInfo.getChildValue("ORD_NO")); // 1.9.29.CHG_DTL.ord_no
        cddtObj.setUSR_NO(mainAcInfObj.getUSR_NO()); // 1.9.30.CHG_DTL.usr_no
        // 1.9.31.CHG_DTL.usr_prov
        cddtObj.setUSR_PROV(mainAcBalInfObj.getUSR_PROV());
        // 1.9.32.CHG_DTL.usr_city
        cddtObj.setUSR_CITY(mainAcBalInfObj.getUSR_CITY());
        // 1.9.35.CHG_DTL.usr_city_nm
        cddtObj.setUSR_CITY_NM(mainAcInfObj.getUSR_CITY_NM());
        // 1.9.36.CHG_DTL.ac_prov
        cddtObj.setAC_PROV(mainAcBalInfObj.getAC_PROV());
        // 1.9.37.CHG_DTL.ac_city
        cddtObj.setAC_CITY(mainAcBalInfObj.getAC_CITY());
        // 1.9.38.CHG_DTL.ac_org
        cddtObj.setAC_ORG(mainAcBalInfObj.getAC_ORG());
        // 1.9.18.CHG_DTL.tx_amt
        if (StringUtils.isBlank(mainAcInfo.getChildValue("TX_AMT"))) {
            cddtObj.setTX_AMT(mainAcInfo.getChildValue("AMT"));
        } else {
            cddtObj.setTX_AMT(mainAcInfo.getChildValue("TX_AMT"));
        }
        cddtObj.setFEE_AMT(mainAcInfo.getChildValue("FEE_AMT")); // 1.9.40.CHG_DTL.fee_amt
        cddtObj.setMERC_ID(mainAcInfo.getChildValue("MERC_ID")); // 1.9.41.CHG_DTL.merc_id
        // 1.9.42.CHG_DTL.vch_no_typ
        if (StringUtils.isBlank(mainAcInfo.getChildValue("VCH_NO_TYP"))) {
            // A blank VCH_NO_TYP defaults to 0, and VCH_NO itself was defaulted to JRN_NO above.
            cddtObj.setVCH_NO_TYP("0");
        } else {
            cddtObj.setVCH_NO_TYP(mainAcInfo.getChildValue("VCH_NO_TYP"));
        }

        cddtObj.setVCH_NO(vchNo); // 1.9.43.CHG_DTL.vch_no
        cddtObj.setRMK(mainAcInfo.getChildValue("TX_DESC")); // 1.9.44.CHG_DTL.rmk
        // The detail is always marked as not being a reversal.
        cddtObj.setRVS_TX_FLG("N"); // 1.9.45.CHG_DTL.rvs_tx_flg
        cddtObj.setRVS_TX_TYP("N"); // 1.9.46.CHG_DTL.rvs_tx_typ

        // 1.9.73.CHG_DTL.bus_cnl
        if (StringUtils.isBlank(mainAcInfo.getChildValue("BUS_CNL"))) {
            cddtObj.setBUS_CNL(GWA.getChildValue("BUS_CNL"));
        } else {
            cddtObj.setBUS_CNL(mainAcInfo.getChildValue("BUS_CNL"));
        }

        cddtObj.setSYS_CNL(GWA.getChildValue("SYS_CNL")); // 1.9.78.CHG_DTL.sys_cnl
        // 1.9.113.CHG_DTL.last_ava_bal
        cddtObj.setLAST_AVA_BAL(objLastAvaBal.toString());

        // 1.9.114.CHG_DTL.uava_bal
        cddtObj.setUAVA_BAL(mainAcBalInfObj.getUAVA_BAL());
        // 1.9.29.CHG_DTL.POS_TRM_ID
        cddtObj.setPOS_TRM_ID(mainAcInfo.getChildValue("POS_TRM_ID"));
        // 1.9.29.CHG_DTL.TRM_LOG
        cddtObj.setTRM_LOG(mainAcInfo.getChildValue("TRM_LOG"));

        cddtObj.setHLD_DC_FLG("D"); // 强制借贷标识，短款
        // 1.8.09.不可用余额
        cddtObj.setNOT_TX_AMT(notTxAmt.toString());

        // insertRecord must report exactly one row, and any other count gives ACM20057. By this
        // point the balance row has already been updated in the same call chain.
        int retCd = HiBaseUtils.insertRecord(ctx, cddtObj);
        if (retCd != 1) {
            mainAcInfo.setChildValue("MSG_CD", "ACM20057");
            HiATCUtils.addMsg(ctx, "ACM20057", new String[] {});
            return -1;
        } else {
            return 0;
        }
    }
}
