/*
 * Reverses a user withdrawal by running up to three single-fund cancellations against the
 * customer's main account. It reads OLD_-prefixed fields from the request node and resolves the
 * user number from the mobile number when needed. AC_NO comes from the AC_TYP 100 account in
 * ACMTACIN. For each active slot it writes OLD_AC_NO, OLD_CAP_TYP and OLD_AMT, then calls
 * MainAccountWithdrawCancel.execute. Each call's OUT_DAT is copied into OUT_DAT_n, and results go
 * out only as HiATCUtils.addMsg codes while execute returns 0.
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

public class UserWithdrawCancel {

    
    /**
     * Zero amount used to decide whether a slot's OLD_AMT counts as present.
     */
    private static final HiAmt zero = new HiAmt(0);
    
    public static int execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(msg);
        HiETF root = msg.getETFBody();
        HiETF userWithdrawCancel = HiBaseUtils.getInputData(argsMap, ctx);
        if (null == userWithdrawCancel) {
            HiATCUtils.addMsg(ctx, "ACM20075", new String[]{ "INP_DAT IS NULL" });
            return 0;
        }
        String usrNo = userWithdrawCancel.getChildValue("OLD_USR_NO");
        String mobNo = userWithdrawCancel.getChildValue("OLD_MBL_NO");
        String capTyp1 = userWithdrawCancel.getChildValue("OLD_CAP_TYP1");
        String capTyp2 = userWithdrawCancel.getChildValue("OLD_CAP_TYP2");
        String capTyp3 = userWithdrawCancel.getChildValue("OLD_CAP_TYP3");
        // Only the case where both identifiers are blank is rejected here; a user number of "0"
        // passes this check and is treated as missing below.
        if (StringUtils.isBlank(usrNo) && StringUtils.isBlank(mobNo)) {
            HiATCUtils.addMsg(ctx, "ACM20075", new String[]{ "INP_DAT.OLD_MBL_NO IS NULL" });
            HiATCUtils.addMsg(ctx, "ACM20075", new String[]{ "INP_DAT.OLD_USR_NO IS NULL" });
            return 0;
        }
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        // A blank or "0" user number means the customer is found by mobile number, and only USR_NO
        // is taken from the first matching row.
        if(StringUtils.isBlank(usrNo) || StringUtils.equals(usrNo, "0")) {
        	String sqlQryUserInfo = "SELECT USR_NO FROM URMTPINF WHERE MBL_NO = ?";
            if(log.isInfoEnabled()) log.info("Execute SQL:[" + sqlQryUserInfo + "][" + mobNo+ "]");
            List userInfoList = dbUtil.execQueryBind(sqlQryUserInfo, new String[]{mobNo});
            if (userInfoList.size() == 0) {
                HiATCUtils.addMsg(ctx, "ACM20090", new String[]{});
                return 0;
            }
            Map userInfoMap = (Map)userInfoList.get(0);
            usrNo = (String)userInfoMap.get("USR_NO");
        }
        String qryMainAcInfo = "SELECT AC_NO FROM ACMTACIN WHERE USR_NO = ? AND AC_TYP = '100'";
        if(log.isInfoEnabled()) log.info("Execute SQL:[" + qryMainAcInfo + "][" + usrNo + "]");
        List mainAcInfoList = dbUtil.execQueryBind(qryMainAcInfo, new String[]{usrNo});
        if (null == mainAcInfoList || mainAcInfoList.size() == 0) {
            HiATCUtils.addMsg(ctx, "ACM20034", new String[]{});
            return 0;
        }
        Map mainAcInfoMap = (Map)mainAcInfoList.get(0);
        String acNo = (String)mainAcInfoMap.get("AC_NO");
        // The fund-type check comes after both database queries, so an unknown customer or account
        // is reported before a missing type.
        if (StringUtils.isBlank(capTyp1) && StringUtils.isBlank(capTyp2) && StringUtils.isBlank(capTyp3)) {
            HiATCUtils.addMsg(ctx, "ACM20074", new String[]{});
            return 0;
        }
        // Same slot rules as the withdrawal, applied to OLD_CAP_TYPn and OLD_AMTn: a type without
        // an amount, or a non-zero amount without a type, fails with ACM20075, and a zero or blank
        // amount skips the slot.
        for (int i = 1; i <= 3; i++) {
            String capTyp = userWithdrawCancel.getChildValue("OLD_CAP_TYP"+i);
            String amt = userWithdrawCancel.getChildValue("OLD_AMT"+i);
            if ((!StringUtils.isBlank(capTyp)) && (StringUtils.isBlank(amt))) {
                HiATCUtils.addMsg(ctx, "ACM20075", new String[]{ "INP_DAT.OLD_AMT IS NULL" });
                return 0;
            } else if ((StringUtils.isBlank(capTyp)) && (!StringUtils.isBlank(amt)) && (new HiAmt(amt).compareTo(zero) != 0)) {
                HiATCUtils.addMsg(ctx, "ACM20075", new String[]{ "INP_DAT.OLD_CAP_TYP IS NULL" });
                return 0;
            } else if ((StringUtils.isBlank(capTyp)) && ((StringUtils.isBlank(amt)) || (new HiAmt(amt).compareTo(zero) == 0))) {
                continue;
            } else if ((!StringUtils.isBlank(capTyp)) && (new HiAmt(amt).compareTo(zero) == 0)) {
                continue;
            }
            // Only the account, type and amount are written for the cancellation; no customer
            // profile fields are set on the request node.
            userWithdrawCancel.setChildValue("OLD_AC_NO", acNo);
            userWithdrawCancel.setChildValue("OLD_CAP_TYP", capTyp);
            userWithdrawCancel.setChildValue("OLD_AMT", amt);
            MainAccountWithdrawCancel.execute(argsMap, ctx);
            // The cancellation's result code is read from MSG_CD; anything other than 00000 after
            // the first three characters ends the loop with that code, leaving earlier slots'
            // calls already made.
            if ((!StringUtils.isBlank(userWithdrawCancel.getChildValue("MSG_CD"))) && 
                (!StringUtils.equals(userWithdrawCancel.getChildValue("MSG_CD").substring(3), "00000"))) {
                HiATCUtils.addMsg(ctx, userWithdrawCancel.getChildValue("MSG_CD"), new String[]{});
                return 0;
            }
            // No overdraft check follows; OUT_DAT is copied into OUT_DAT_i as it stands, so slot
            // 2's figures land under OUT_DAT_2.
            if (null == root.getChildNode("OUT_DAT")) {
                HiATCUtils.addMsg(ctx, "ACM20107", new String[]{});
                return 0;
            } else {
                root.setGrandChildNode("OUT_DAT_"+i+"."+"CAP_TYP", root.getChildNode("OUT_DAT").getChildValue("CAP_TYP"));
                root.setGrandChildNode("OUT_DAT_"+i+"."+"CUR_AC_BAL", root.getChildNode("OUT_DAT").getChildValue("CUR_AC_BAL"));
                root.setGrandChildNode("OUT_DAT_"+i+"."+"UAVA_BAL", root.getChildNode("OUT_DAT").getChildValue("UAVA_BAL"));
                root.setGrandChildNode("OUT_DAT_"+i+"."+"OD_AMT", root.getChildNode("OUT_DAT").getChildValue("OD_AMT"));
                root.setGrandChildNode("OUT_DAT_"+i+"."+"BAL", root.getChildNode("OUT_DAT").getChildValue("BAL"));
            }
        }
        HiATCUtils.addMsg(ctx, "ACM00000", new String[]{});
        return 0;
    }
}
