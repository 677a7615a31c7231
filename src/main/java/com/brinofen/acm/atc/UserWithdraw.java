/*
 * Validates a withdrawal request and runs it as up to three single-fund withdrawals against the
 * customer's main account. The request node from HiBaseUtils.getInputData is checked first. The
 * customer is then found in URMTPINF by user number or mobile number, and the AC_TYP 100 row in
 * ACMTACIN supplies the account number. Each active slot n (CAP_TYPn/AMTn) is written into the
 * shared request node as CAP_TYP/AMT before MainAccountWithdraw.execute runs, and that call's
 * OUT_DAT is copied into OUT_DAT_n. Outcomes are reported only through HiATCUtils.addMsg codes,
 * and execute returns 0 on every path.
 */
package com.brinofen.acm.atc;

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

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class UserWithdraw {

    /**
     * Zero amount shared by the slot checks; a slot whose amount compares equal to it is treated
     * as absent.
     */
    private static final HiAmt zero = new HiAmt(0);

    /**
     * Every early exit records a message code (two for a missing customer identifier) and returns
     * 0, so callers must read the added message, not the return value, to learn the result.
     */
    public static int execute(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        HiETF GWA = HiATCUtils.getGWA(ctx);
        Logger log = HiLog.getLogger(msg);
        if (log.isInfoEnabled())
            log.info("USER WITHDRAW !");
        HiETF root = msg.getETFBody();
        log.info("USERWIDRAW ROOT Start:" + root);
        // A null input node stops the transaction with ACM20075 before any field is read.
        HiETF userWithdraw = HiBaseUtils.getInputData(argsMap, ctx);
        if (null == userWithdraw) {
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT IS NULL" });
            return 0;
        }
        String usrNo = userWithdraw.getChildValue("USR_NO");
        String mobNo = userWithdraw.getChildValue("MBL_NO");
        String capTyp1 = userWithdraw.getChildValue("CAP_TYP1");
        String capTyp2 = userWithdraw.getChildValue("CAP_TYP2");
        String capTyp3 = userWithdraw.getChildValue("CAP_TYP3");

        // 交易日期、时间 -- 如果报文有则取报文的值，否则取公共部分的值
        String txDt = userWithdraw.getChildValue("TX_DT");
        String txTm = userWithdraw.getChildValue("TX_TM");
        String txCd = userWithdraw.getChildValue("TX_CD");
        if (StringUtils.isBlank(txDt)) {
            txDt = GWA.getChildValue("TX_DT");
        }
        if (StringUtils.isBlank(txTm)) {
            txTm = GWA.getChildValue("TX_TM");
        }
        // TX_CD has no fallback; when it is blank, MSG_CD ACM20075 is also stamped on the request
        // node itself, besides the added message.
        if (StringUtils.isBlank(txCd)) {
            userWithdraw.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.TX_CD IS NULL" });
            return 0;
        }
        // 非空判断
        if (StringUtils.isBlank(usrNo) || StringUtils.equals(usrNo, "0")) {
            if (StringUtils.isBlank(mobNo)) {
                HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.MBL_NO IS NULL" });
                HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.USR_NO IS NULL" });
                return 0;
            }
        }
        // At least one of the three fund-type slots must be named here; amounts are checked per
        // slot later.
        if (StringUtils.isBlank(capTyp1) && StringUtils.isBlank(capTyp2)
                && StringUtils.isBlank(capTyp3)) {
            HiATCUtils.addMsg(ctx, "ACM20074", new String[] { "INP_DAT.CAP_TYP IS NULL" });
            return 0;
        }
        // 查询客户名下的姓名等信息
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        String sqlQryUserInfo = null;
        List userInfoList = null;
        // The same "0" rule picks the lookup key: a real user number wins, otherwise the mobile
        // number is used.
        if (!StringUtils.isBlank(usrNo) && !StringUtils.equals(usrNo, "0")) {
            sqlQryUserInfo = "SELECT * FROM URMTPINF WHERE USR_NO = ?";
            if (log.isInfoEnabled())
                log.info("Execute SQL:[" + sqlQryUserInfo + "][" + usrNo + "]");
            userInfoList = dbUtil.execQueryBind(sqlQryUserInfo,
                    new String[] { usrNo });
        } else {
            sqlQryUserInfo = "SELECT * FROM URMTPINF WHERE MBL_NO = ?";
            if (log.isInfoEnabled())
                log.info("Execute SQL:[" + sqlQryUserInfo + "][" + mobNo + "]");
            userInfoList = dbUtil.execQueryBind(sqlQryUserInfo,
                    new String[] { mobNo });
        }
        if (userInfoList.size() == 0) {
            HiATCUtils.addMsg(ctx, "ACM20090", new String[] {});
            return 0;
        }
        // Only the first matching customer row is used, even if a mobile number matches several
        // rows.
        Map userInfoMap = (Map) userInfoList.get(0);
        String credLvl = (String) userInfoMap.get("CRED_LVL");
        String realNmFlg = (String) userInfoMap.get("REAL_NM_FLG");
        String usrProv = (String) userInfoMap.get("USR_PROV");
        String usrCity = (String) userInfoMap.get("USR_CITY");
        String usrCityNm = (String) userInfoMap.get("USR_CITY_NM");
        // usrNo is replaced with the stored value, so a mobile-number lookup still yields the user
        // number for the account query and the withdrawal fields.
        usrNo = (String) userInfoMap.get("USR_NO");
        // 查询客户主账户账号
        String qryMainAcInfo = "SELECT AC_NO FROM ACMTACIN WHERE USR_NO = ? AND AC_TYP = '100'";
        if (log.isInfoEnabled())
            log.info("Execute SQL:[" + qryMainAcInfo + "][" + usrNo + "]");
        List mainAcInfoList = dbUtil.execQueryBind(qryMainAcInfo,
                new String[] { usrNo });
        if ((null == mainAcInfoList) || (mainAcInfoList.size() == 0)) {
            HiATCUtils.addMsg(ctx, "ACM20034", new String[] {});
            return 0;
        }
        // Only the first AC_TYP 100 account row supplies AC_NO.
        Map mainAcInfoMap = (Map) mainAcInfoList.get(0);
        String acNo = (String) mainAcInfoMap.get("AC_NO");
        // Slot rules: a type without an amount fails; a non-zero amount without a type fails; a
        // blank type with a blank or zero amount is skipped; a type with a zero amount is skipped.
        // For example, CAP_TYP2 blank with AMT2 5.00 fails, while CAP_TYP3 set with AMT3 0 is
        // skipped.
        for (int i = 1; i <= 3; i++) {
            String capTyp = userWithdraw.getChildValue("CAP_TYP" + i);
            String amt = userWithdraw.getChildValue("AMT" + i);
            if ((!StringUtils.isBlank(capTyp)) && (StringUtils.isBlank(amt))) {
                HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.AMT IS NULL" });
                return 0;
            } else if ((StringUtils.isBlank(capTyp))
                    && (!StringUtils.isBlank(amt))
                    && (new HiAmt(amt).compareTo(zero) != 0)) {
                HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.CAP_TYP IS NULL" });
                return 0;
            } else if ((StringUtils.isBlank(capTyp))
                    && ((StringUtils.isBlank(amt)) || (new HiAmt(amt)
                            .compareTo(zero) == 0))) {
                continue;
            } else if ((!StringUtils.isBlank(capTyp))
                    && (new HiAmt(amt).compareTo(zero) == 0)) {
                continue;
            }

            // The request node is reused as the sub-call's input: the slot's type and amount plus
            // the customer profile fields go into fixed names, overwriting the previous slot's
            // values.
            userWithdraw.setChildValue("AC_NO", acNo);
            userWithdraw.setChildValue("CAP_TYP", capTyp);
            userWithdraw.setChildValue("AMT", amt);
            userWithdraw.setChildValue("CRED_LVL", credLvl);
            userWithdraw.setChildValue("REAL_NM_FLG", realNmFlg);
            userWithdraw.setChildValue("USR_NO", usrNo);
            userWithdraw.setChildValue("USR_PROV", usrProv);
            userWithdraw.setChildValue("USR_CITY", usrCity);
            userWithdraw.setChildValue("USR_CITY_NM", usrCityNm);
            MainAccountWithdraw.execute(argsMap, ctx);
            // MSG_CD on the request node is read back as the sub-call's result, and the part after
            // the first three characters must be 00000. So ACM00000 passes and ACM20005 stops the
            // loop with that code. Slots run from 1 to 3, so a failure in a later slot comes after
            // earlier calls have already run.
            if ((!StringUtils.isBlank(userWithdraw.getChildValue("MSG_CD")))
                    && (!StringUtils.equals(userWithdraw.getChildValue(
                            "MSG_CD").substring(3), "00000"))) {
                HiATCUtils.addMsg(ctx, userWithdraw.getChildValue("MSG_CD"),
                        new String[] {});
                return 0;
            }
            if (null == root.getChildNode("OUT_DAT")) {
                HiATCUtils.addMsg(ctx, "ACM20107", new String[] {});
                return 0;
            }
            // The OUT_DAT figures are copied into OUT_DAT_i so each processed slot keeps its own
            // balances; for example, slot 3 writes OUT_DAT_3.BAL.
            root.setGrandChildNode("OUT_DAT_" + i + "." + "CAP_TYP", root
                    .getChildNode("OUT_DAT").getChildValue("CAP_TYP"));
            root.setGrandChildNode("OUT_DAT_" + i + "." + "CUR_AC_BAL", root
                    .getChildNode("OUT_DAT").getChildValue("CUR_AC_BAL"));
            root.setGrandChildNode("OUT_DAT_" + i + "." + "UAVA_BAL", root
                    .getChildNode("OUT_DAT").getChildValue("UAVA_BAL"));
            root.setGrandChildNode("OUT_DAT_" + i + "." + "OD_AMT", root
                    .getChildNode("OUT_DAT").getChildValue("OD_AMT"));
            root.setGrandChildNode("OUT_DAT_" + i + "." + "BAL", root
                    .getChildNode("OUT_DAT").getChildValue("BAL"));
            HiAmt odAmt = new HiAmt(root.getChildNode("OUT_DAT")
                    .getChildValue("OD_AMT"));
            // The negative OD_AMT check runs after the copy, so OUT_DAT_i is already filled when
            // ACM20005 is returned.
            if (odAmt.compareTo(zero) < 0) {
                HiATCUtils.addMsg(ctx, "ACM20005", new String[] {});
                return 0;
            }
        }
        // Reached only when every active slot passed, or when all slots were skipped for zero
        // amounts.
        HiATCUtils.addMsg(ctx, "ACM00000", new String[] {});
        return 0;
    }
}
