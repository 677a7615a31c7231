/*
 * Posts a user's deposit to the user's main account, for up to three fund-type slots. Input comes
 * from the node returned by HiBaseUtils.getInputData. After validation, the user is found in
 * URMTPINF by user number or mobile number, then the type-'100' account in ACMTACIN. Each usable
 * slot is written onto that same input node and MainAccountDeposit is run. Its MSG_CD is checked
 * and its OUT_DAT balances are copied into a per-slot OUT_DAT_n node. Every path returns 0;
 * outcomes are reported only as HiATCUtils.addMsg codes.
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

public class UserDeposit {
    /**
     * Zero amount that each slot amount is compared against, to decide whether the slot is skipped
     * or rejected.
     */
    private final static HiAmt zero = new HiAmt(0);

    @SuppressWarnings("rawtypes")
    public static int execute(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(msg);

        // Gateway header, read here only as the fallback source for TX_DT and TX_TM.
        HiETF GWA = HiATCUtils.getGWA(ctx);// 网关报文头
        HiETF root = msg.getETFBody();
        // 获取输入变量
        HiETF userDeposit = HiBaseUtils.getInputData(argsMap, ctx);
        // A null input node ends the call with ACM20075 before any field is read.
        if (null == userDeposit) {
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[] { "INP_DAT IS NULL" });// 输入变量不能为空
            return 0;
        }
        String usrNo = userDeposit.getChildValue("USR_NO");
        String mobNo = userDeposit.getChildValue("MBL_NO");
        String capTyp1 = userDeposit.getChildValue("CAP_TYP1");
        String capTyp2 = userDeposit.getChildValue("CAP_TYP2");
        String capTyp3 = userDeposit.getChildValue("CAP_TYP3");
        String txDt = userDeposit.getChildValue("TX_DT");
        String txTm = userDeposit.getChildValue("TX_TM");
        String txCd = userDeposit.getChildValue("TX_CD");
        // A blank date or time falls back to the gateway header value. The transaction code has no
        // fallback and is required.
        if (StringUtils.isBlank(txDt)) {
            txDt = GWA.getChildValue("TX_DT");
        }
        if (StringUtils.isBlank(txTm)) {
            txTm = GWA.getChildValue("TX_TM");
        }
        if (StringUtils.isBlank(txCd)) {
            // Besides being reported, the error code is also stored in the input node's own
            // MSG_CD.
            userDeposit.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[] { "INP_DAT.TX_CD IS NULL" });// 输入变量不能为空
            return 0;
        }
        // A user number of "0" counts as absent, so the mobile number must then be present. When
        // both are missing, two ACM20075 messages are added, one per field.
        if (StringUtils.isBlank(usrNo) || StringUtils.equals(usrNo, "0")) {
            if (StringUtils.isBlank(mobNo)) {
                // 如果用户号和手机号同时为空，交易错误。
                HiATCUtils.addMsg(ctx, "ACM20075",
                        new String[] { "INP_DAT.MBL_NO IS NULL" });
                HiATCUtils.addMsg(ctx, "ACM20075",
                        new String[] { "INP_DAT.USR_NO IS NULL" });
                return 0;
            }
        }
        // At least one fund type must be set. Whether each slot's type and amount agree is checked
        // later, in the loop.
        if (StringUtils.isBlank(capTyp1) && StringUtils.isBlank(capTyp2)
        && StringUtils.isBlank(capTyp3)) {
            HiATCUtils.addMsg(ctx, "ACM20074",
                    new String[] {});// 资金类型不能为空。
            return 0;
        }
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();

        String sqlQryUserInfo = null; // 查询用户信息
        List userInfoList = null;

        // A real user number is the lookup key when present. Otherwise the mobile number is used,
        // e.g. USR_NO "0" with MBL_NO set queries by MBL_NO.
        if (!StringUtils.isBlank(usrNo)&&!StringUtils.equals(usrNo, "0")) {
            // 查寻用户信息。
            sqlQryUserInfo = "SELECT * FROM URMTPINF WHERE USR_NO = ?";
            if (log.isInfoEnabled()) {
                log.info("Execute SQL:[" + sqlQryUserInfo + "][" + usrNo
                    + "]");
            }
            userInfoList = dbUtil.execQueryBind(sqlQryUserInfo,
                new String[] { usrNo });
        } else {
            // 查寻用户信息。
            sqlQryUserInfo = "SELECT * FROM URMTPINF WHERE MBL_NO = ?";
            if (log.isInfoEnabled()) {
                log.info("Execute SQL:[" + sqlQryUserInfo + "][" + mobNo
                    + "]");
            }
            userInfoList = dbUtil.execQueryBind(sqlQryUserInfo,
                new String[] { mobNo });
        }
        if (userInfoList.size() == 0) {
            HiATCUtils.addMsg(ctx, "ACM20090", new String[] {});
            return 0;
        }
        Map userInfoMap = (Map) userInfoList.get(0);
        String credLvl = (String) userInfoMap.get("CRED_LVL");
        String realNmFlg = (String) userInfoMap.get("REAL_NM_FLG");
        String usrProv = (String) userInfoMap.get("USR_PROV");
        String usrCity = (String) userInfoMap.get("USR_CITY");
        String usrCityNm = (String) userInfoMap.get("USR_CITY_NM");
        // usrNo is replaced by the stored value, so a lookup by mobile number still yields the
        // user number needed for the account query and for each slot.
        usrNo = (String) userInfoMap.get("USR_NO");
        // 查寻账号信息。
        String qryMainAcInfo = "SELECT * FROM ACMTACIN WHERE USR_NO = ? AND AC_TYP = '100'";
        if (log.isInfoEnabled()) {
            log.info("Execute SQL:[" + qryMainAcInfo + "][" + usrNo + "]");
        }
        // Only the first type-'100' account row is used, and its AC_NO serves every slot.
        List mainAcInfoList = dbUtil.execQueryBind(qryMainAcInfo,
                new String[] { usrNo });
        if (mainAcInfoList == null || mainAcInfoList.size() == 0) {
            HiATCUtils.addMsg(ctx, "ACM20034", new String[] {});// 账户不存在。
            return 0;
        }
        Map mainAcInfoMap = (Map) mainAcInfoList.get(0);
        String acNo = (String) mainAcInfoMap.get("AC_NO");

        // Slot rules: a type with a blank amount, or a blank type with a non-zero amount, is
        // rejected. A blank type with a blank or zero amount is skipped, and so is a type with a
        // zero amount. Only slots with both a type and a non-zero amount are posted, e.g. CAP_TYP2
        // "X" with AMT2 "0" is skipped without error.
        for (int i = 1; i <= 3; i++) {
            String capTyp = userDeposit.getChildValue("CAP_TYP" + i);
            String amt = userDeposit.getChildValue("AMT" + i);
            if (!StringUtils.isBlank(capTyp) && StringUtils.isBlank(amt)) {
                HiATCUtils.addMsg(ctx, "ACM20075",
                        new String[] { "INP_DAT.AMT IS NULL" });// 输入变量不能为空
                return 0;
            }
            if (StringUtils.isBlank(capTyp) && !StringUtils.isBlank(amt) && new HiAmt(amt).compareTo(zero) != 0) {
                HiATCUtils.addMsg(ctx, "ACM20075",
                        new String[] { "INP_DAT.CAP_TYP IS NULL" });// 输入变量不能为空
                return 0;
            }
            if (StringUtils.isBlank(capTyp) && (StringUtils.isBlank(amt) || new HiAmt(amt).compareTo(zero) == 0)) {
                continue;
            } else{
                if(StringUtils.isBlank(capTyp) || new HiAmt(amt).compareTo(zero) == 0){
                    continue;
                }
            }
            // 设置账户号码
            userDeposit.setChildValue("AC_NO", acNo);
            // These values go onto the input node while argsMap is passed unchanged, so each slot
            // overwrites the previous slot's AC_NO, CAP_TYP and AMT.
            userDeposit.setChildValue("CAP_TYP", capTyp);
            userDeposit.setChildValue("AMT", amt);
            // 设置实名用户
            userDeposit.setChildValue("CRED_LVL", credLvl);
            userDeposit.setChildValue("REAL_NM_FLG", realNmFlg);
            userDeposit.setChildValue("USR_NO", usrNo);
            userDeposit.setChildValue("USR_PROV", usrProv);
            userDeposit.setChildValue("USR_CITY", usrCity);
            userDeposit.setChildValue("USR_CITY_NM", usrCityNm);
            /**
             * 1、调用充值函数 2、将输出变量放入保证金输出变量中。
             */
            MainAccountDeposit.execute(argsMap, ctx);
            // Success means the code from index 3 on is "00000": "ACM00000" passes, while
            // "ACM20034" is re-reported and ends the loop. Slots posted earlier keep their
            // OUT_DAT_n entries.
            if (!StringUtils.isBlank(userDeposit.getChildValue("MSG_CD"))&& !StringUtils.equals(userDeposit.getChildValue("MSG_CD").substring(3), "00000")) {
                HiATCUtils.addMsg(ctx, userDeposit.getChildValue("MSG_CD"),
                        new String[] {});
                return 0;
            }
            /**
             * 将内层输出变量加入保证金。
             */
            if (null == root.getChildNode("OUT_DAT")) {
                // A missing OUT_DAT after a successful code is reported as ACM20107.
                HiATCUtils.addMsg(ctx, "ACM20107", new String[] {});// 入账不成功
                return 0;
            }
            // Results are stored under the slot index, e.g. slot 3 fills OUT_DAT_3.CAP_TYP,
            // OUT_DAT_3.BAL and so on. Skipped slots get no OUT_DAT_n here.
            root.setGrandChildNode("OUT_DAT_" + i + "." + "CAP_TYP",
                        root.getChildNode("OUT_DAT").getChildValue("CAP_TYP"));
            root.setGrandChildNode("OUT_DAT_" + i + "." + "CUR_AC_BAL",
                        root.getChildNode("OUT_DAT").getChildValue("CUR_AC_BAL"));
            root.setGrandChildNode("OUT_DAT_" + i + "." + "UAVA_BAL",
                        root.getChildNode("OUT_DAT").getChildValue("UAVA_BAL"));
            root.setGrandChildNode("OUT_DAT_" + i + "." + "NOT_TX_AVA_BAL",
                        root.getChildNode("OUT_DAT").getChildValue("NOT_TX_AVA_BAL"));
            root.setGrandChildNode("OUT_DAT_" + i + "." + 
               "BAL", root.getChildNode("OUT_DAT").getChildValue("BAL"));
        }
        // Reached when no slot failed, including when every slot was skipped for a zero amount.
        HiATCUtils.addMsg(ctx, "ACM00000", new String[] {});
        return 0;
    }
}
