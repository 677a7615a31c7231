/*
 * Places holds on a user's main account for up to three amount and fund-type pairs taken from the
 * input node. The input must carry a mobile number or a user number, at least one non-zero amount,
 * and a fund type for each non-zero amount. A missing user number is looked up by mobile number,
 * and the main account comes from the AC_TYP '100' row. Each active slot writes AC_NO, CAP_TYP and
 * HLD_AMT onto the shared input node and then calls HoldAccount.execute. The results are copied
 * from OUT_DAT into OUT_DAT_n. Every path returns 0, so callers learn the outcome only from the
 * message added with HiATCUtils.addMsg.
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
import com.brinofen.util.HiStringManager;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HoldUser {
    static HiStringManager sm = HiStringManager.getManager();
    /**
     * Shared zero amount; it is the default for a blank amount and the baseline for every non-zero
     * test.
     */
    private static final HiAmt zero = new HiAmt(0);

    /**
     * 冻结用户主账户中各资金类型的金额
     */
    public static int execute(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {

        HiMessage msg = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(msg);
        HiETF root = msg.getETFBody();

        if (log.isInfo2Enabled()) {
            log.info("HOLD USER!");
        }
        // 获取输入数据
        HiETF userHoldInfo = HiBaseUtils.getInputData(argsMap, ctx);
        // Without an input node there is nothing to validate, so an ACM20075 message is added and
        // the method stops.
        if (userHoldInfo == null) {
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[] { "INP_DAT IS NULL" });
            return 0;
        }
        String mobilNo = userHoldInfo.getChildValue("MBL_NO");
        String usrNo = userHoldInfo.getChildValue("USR_NO");

        String capTyp1 = userHoldInfo.getChildValue("CAP_TYP1");
        String capTyp2 = userHoldInfo.getChildValue("CAP_TYP2");
        String capTyp3 = userHoldInfo.getChildValue("CAP_TYP3");
        String amt1 = userHoldInfo.getChildValue("AMT1");
        String amt2 = userHoldInfo.getChildValue("AMT2");
        String amt3 = userHoldInfo.getChildValue("AMT3");
        // 判断手机号与客户号必须输入一个
        if (StringUtils.isBlank(mobilNo) && StringUtils.isBlank(usrNo)) {
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[] { "INP_DAT.USR_NO IS NULL" });
            return 0;
        }
        // 判断金额1,2,3全为空
        if (StringUtils.isBlank(amt1) && StringUtils.isBlank(amt2)
                && StringUtils.isBlank(amt3)) {
            HiATCUtils
                    .addMsg(ctx, "ACM20075", new String[] { "AMT NOT INPUT" });
            return 0;
        }
        // A blank amount stays at zero. This lets the checks below treat "not given" and "0" the
        // same way.
        HiAmt objAmt1 = zero;
        HiAmt objAmt2 = zero;
        HiAmt objAmt3 = zero;
        if (!StringUtils.isBlank(amt1)) {
            objAmt1 = new HiAmt(amt1);
        }
        if (!StringUtils.isBlank(amt2)) {
            objAmt2 = new HiAmt(amt2);
        }
        if (!StringUtils.isBlank(amt3)) {
            objAmt3 = new HiAmt(amt3);
        }
        // 判断金额1,2,3全为 0
        if (objAmt1.compareTo(zero) == 0 && objAmt2.compareTo(zero) == 0
                && objAmt3.compareTo(zero) == 0) {
            HiATCUtils
                    .addMsg(ctx, "ACM20075", new String[] { "AMT NOT INPUT" });
            return 0;
        }
        // 金额不为0时资金类型必须输入
        if ((StringUtils.isBlank(capTyp1) && objAmt1.compareTo(zero) != 0)
                || (StringUtils.isBlank(capTyp2) && objAmt2.compareTo(zero) != 0)
                || (StringUtils.isBlank(capTyp3) && objAmt3.compareTo(zero) != 0)) {
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[] { "INP_DAT.CAP_TYP IS NULL" });
            return 0;
        }

        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        // 未输入客户号时通过手机号查询客户号
        if (StringUtils.isBlank(usrNo)) {
            String sqlQryUserInfo = "SELECT USR_NO FROM URMTPINF WHERE MBL_NO = ?";
            if (log.isInfoEnabled()) {
                log.info("Execute SQL:[" + sqlQryUserInfo + "][" + mobilNo
                        + "]");
            }
            List userInfoList = dbUtil.execQueryBind(sqlQryUserInfo,
                    new String[] { mobilNo });
            if (null == userInfoList || userInfoList.size() == 0) {
                HiATCUtils.addMsg(ctx, "ACM20090", new String[] {});
                return 0;
            }
            Map userInfoMap = (Map) userInfoList.get(0);

            usrNo = (String) userInfoMap.get("USR_NO");

        }
        // 通过获取客户号确定主账户号
        String qryMainAcInfo = "SELECT AC_NO FROM ACMTACIN WHERE USR_NO = ? AND AC_TYP = '100'";
        if (log.isInfoEnabled()) {
            log.info("Execute SQL:[" + qryMainAcInfo + "][" + usrNo + "]");
        }
        List mainAcInfoList = dbUtil.execQueryBind(qryMainAcInfo,
                new String[] { usrNo });
        if (mainAcInfoList == null || mainAcInfoList.size() == 0) {
            HiATCUtils.addMsg(ctx, "ACM20090", new String[] {});
            return 0;
        }
        Map mainAcInfoMap = (Map) mainAcInfoList.get(0);
        String mainAcNo = (String) mainAcInfoMap.get("AC_NO");
        // 冻结账户
        if (!StringUtils.isBlank(capTyp1)) {
            // These keys are written onto the same input node that is passed to
            // HoldAccount.execute through argsMap and ctx. Each slot overwrites the values set by
            // the one before it.
            userHoldInfo.setChildValue("AC_NO", mainAcNo);
            userHoldInfo.setChildValue("CAP_TYP", capTyp1);
            if (StringUtils.isBlank(amt1)) {
                HiATCUtils.addMsg(ctx, "ACM20073", new String[] {});
                return 0;
            }
            HiAmt amt = new HiAmt(amt1);
            if (amt.compareTo(zero) != 0) {
                userHoldInfo.setChildValue("HLD_AMT", amt1);
                // 调用冻结账户
                HoldAccount.execute(argsMap, ctx);
                // A blank MSG_CD counts as success, and so does a code whose text after the first
                // three characters is "00000". For example, "ACM00000" gives "00000", so
                // processing goes on. Any other code is added as the message and the method ends.
                if (!StringUtils.isBlank(userHoldInfo.getChildValue("MSG_CD"))
                        && !StringUtils.equals(userHoldInfo.getChildValue(
                                "MSG_CD").substring(3), "00000")) {
                    HiATCUtils.addMsg(ctx, userHoldInfo.getChildValue(
                            "MSG_CD"), new String[0]);
                    return 0;
                }
                // OUT_DAT is read after each hold call. If it is absent, ACM20107 is added instead
                // of copying empty results.
                if (null == root.getChildNode("OUT_DAT")) {
                    HiATCUtils.addMsg(ctx, "ACM20107", new String[] {});
                    return 0;
                }
                // 返回结果赋给输出节点
                root.setGrandChildNode("OUT_DAT_1.HLD_NO", root
                        .getChildNode("OUT_DAT").getChildValue("HLD_NO"));
                root.setGrandChildNode("OUT_DAT_1.CAP_TYP", capTyp1);
                root.setGrandChildNode("OUT_DAT_1.CUR_AC_BAL", root.getChildNode(
                        "OUT_DAT").getChildValue("CUR_AC_BAL"));
                root.setGrandChildNode("OUT_DAT_1.NOT_TX_AVA_BAL", root
                        .getChildNode("OUT_DAT").getChildValue(
                                "NOT_TX_AVA_BAL"));
                root.setGrandChildNode("OUT_DAT_1.UAVA_BAL", root
                        .getChildNode("OUT_DAT").getChildValue("UAVA_BAL"));

            }
        }
        // Slot 2 repeats slot 1 with its own fields. If it fails, the method returns after slot
        // 1's hold call has already run and OUT_DAT_1 has been written.
        if (!StringUtils.isBlank(capTyp2)) {
            userHoldInfo.setChildValue("AC_NO", mainAcNo);
            userHoldInfo.setChildValue("CAP_TYP", capTyp2);
            if (StringUtils.isBlank(amt2)) {
                HiATCUtils.addMsg(ctx, "ACM20073", new String[] {});
                return 0;
            }
            HiAmt amt = new HiAmt(amt2);
            if (amt.compareTo(zero) != 0) {
                userHoldInfo.setChildValue("HLD_AMT", amt2);
                // 调用冻结账户
                HoldAccount.execute(argsMap, ctx);
                if (!StringUtils.isBlank(userHoldInfo.getChildValue("MSG_CD"))
                        && !StringUtils.equals(userHoldInfo.getChildValue(
                                "MSG_CD").substring(3), "00000")) {
                    HiATCUtils.addMsg(ctx, userHoldInfo.getChildValue(
                            "MSG_CD"), new String[0]);
                    return 0;
                }
                if (null == root.getChildNode("OUT_DAT")) {
                    HiATCUtils.addMsg(ctx, "ACM20107", new String[] {});
                    return 0;
                }
                // 返回结果赋给输出节点
                root.setGrandChildNode("OUT_DAT_2.HLD_NO", root
                        .getChildNode("OUT_DAT").getChildValue("HLD_NO"));
                root.setGrandChildNode("OUT_DAT_2.CAP_TYP", capTyp2);
                root.setGrandChildNode("OUT_DAT_2.CUR_AC_BAL", root.getChildNode(
                        "OUT_DAT").getChildValue("CUR_AC_BAL"));
                root.setGrandChildNode("OUT_DAT_2.NOT_TX_AVA_BAL", root
                        .getChildNode("OUT_DAT").getChildValue(
                                "NOT_TX_AVA_BAL"));
                root.setGrandChildNode("OUT_DAT_2.UAVA_BAL", root
                        .getChildNode("OUT_DAT").getChildValue("UAVA_BAL"));

            }
        }
        // Slot 3 follows the same steps and writes to OUT_DAT_3. Slots are always processed in the
        // order 1, 2, 3.
        if (!StringUtils.isBlank(capTyp3)) {
            userHoldInfo.setChildValue("AC_NO", mainAcNo);
            userHoldInfo.setChildValue("CAP_TYP", capTyp3);
            if (StringUtils.isBlank(amt3)) {
                HiATCUtils.addMsg(ctx, "ACM20073", new String[] {});
                return 0;
            }
            HiAmt amt = new HiAmt(amt3);
            if (amt.compareTo(zero) != 0) {
                // 调用冻结账户
                userHoldInfo.setChildValue("HLD_AMT", amt3);
                HoldAccount.execute(argsMap, ctx);
                if (!StringUtils.isBlank(userHoldInfo.getChildValue("MSG_CD"))
                        && !StringUtils.equals(userHoldInfo.getChildValue(
                                "MSG_CD").substring(3), "00000")) {
                    HiATCUtils.addMsg(ctx, userHoldInfo.getChildValue(
                            "MSG_CD"), new String[0]);
                    return 0;
                }
                if (null == root.getChildNode("OUT_DAT")) {
                    HiATCUtils.addMsg(ctx, "ACM20107", new String[] {});
                    return 0;
                }
                // 返回结果赋给输出节点
                root.setGrandChildNode("OUT_DAT_3.HLD_NO", root
                        .getChildNode("OUT_DAT").getChildValue("HLD_NO"));
                root.setGrandChildNode("OUT_DAT_3.CAP_TYP", capTyp3);
                root.setGrandChildNode("OUT_DAT_3.CUR_AC_BAL", root
                        .getChildNode("OUT_DAT").getChildValue("CUR_AC_BAL"));
                root.setGrandChildNode("OUT_DAT_3.NOT_TX_AVA_BAL", root
                        .getChildNode("OUT_DAT").getChildValue(
                                "NOT_TX_AVA_BAL"));
                root.setGrandChildNode("OUT_DAT_3.UAVA_BAL", root
                        .getChildNode("OUT_DAT").getChildValue("UAVA_BAL"));
            }
        }
        // ACM00000 is reached only when every given slot was either held or skipped for a zero
        // amount.
        HiATCUtils.addMsg(ctx, "ACM00000", new String[] {});
        return 0;
    }
}
