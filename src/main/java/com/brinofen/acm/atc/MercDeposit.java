/*
 * Books a deposit for a merchant into the account of type '800' tied to the merchant's user
 * number. The merchant row is found by user number, or by MERC_ID1 when the user number is blank
 * or "0". Its credit level, province and city are then attached to the input node. A loop over
 * slots 1 to 3 checks each fund type and amount pair and calls MainAccountDeposit.execute for
 * every pair with a non-zero amount. The results are copied from OUT_DAT into OUT_DAT_i. Every
 * path returns 0, and the outcome is reported through messages in ctx.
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

public class MercDeposit {
    /**
     * Zero baseline used to decide whether a slot's amount should be deposited.
     */
    private static final HiAmt zero = new HiAmt(0);
    /**
     * 商户储值
     */
    public static int execute(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {

        HiMessage msg = ctx.getCurrentMsg();
        HiETF GWA = HiATCUtils.getGWA(ctx);
        Logger log = HiLog.getLogger(msg);
        HiETF root = msg.getETFBody();
        // 获取输入数据
        HiETF mercDeposit = HiBaseUtils.getInputData(argsMap, ctx);
        if (null == mercDeposit) {
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[] { "INP_DAT IS NULL" });
            return 0;
        }
        String usrNo = mercDeposit.getChildValue("USR_NO");
        String mercNo = mercDeposit.getChildValue("MERC_ID1");
        String capTyp1 = mercDeposit.getChildValue("CAP_TYP1");
        String capTyp2 = mercDeposit.getChildValue("CAP_TYP2");
        String capTyp3 = mercDeposit.getChildValue("CAP_TYP3");
        String txDt = mercDeposit.getChildValue("TX_DT");
        String txTm = mercDeposit.getChildValue("TX_TM");
        String txCd = mercDeposit.getChildValue("TX_CD");

        // A transaction date or time missing from the input is taken from the GWA node. TX_CD has
        // no such fallback.
        if (StringUtils.isBlank(txDt))
            txDt = GWA.getChildValue("TX_DT");
        if (StringUtils.isBlank(txTm))
            txTm = GWA.getChildValue("TX_TM");
        // Besides adding the message, this writes ACM20075 into the input node's MSG_CD.
        if (StringUtils.isBlank(txCd)) {
            mercDeposit.setChildValue("MSG_CD", "ACM20075");
            HiATCUtils.addMsg(ctx, "ACM20075",
                    new String[] { "INP_DAT.TX_CD IS NULL" });
            return 0;
        }
        // 如果用户编号和商户号全为空，则error
        if (StringUtils.isBlank(usrNo) || StringUtils.equals(usrNo, "0")) {
            if (StringUtils.isBlank(mercNo)) {
                HiATCUtils.addMsg(ctx, "ACM20075",
                        new String[] { "INP_DAT.MERC_ID IS NULL" });
                HiATCUtils.addMsg(ctx, "ACM20075",
                        new String[] { "INP_DAT.USR_NO IS NULL" });
                return 0;
            }
        }

        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        // 通过用户号或者商户号的方式查询到商户的客户号、信用级别、省、市、市名称
        String sqlQryMercInfo = null;
        List mercInfoList = null;
        // The lookup key follows the same rule as the check above. A real user number wins, and
        // otherwise the merchant number is used.
        if (!StringUtils.isBlank(usrNo) && !StringUtils.equals(usrNo, "0")) {
            sqlQryMercInfo = "SELECT * FROM URMTMINF WHERE USR_NO = ?";
            if (log.isInfoEnabled()) {
                log.info("Execute SQL:[" + sqlQryMercInfo + "][" + usrNo + "]");
            }
            mercInfoList = dbUtil.execQueryBind(sqlQryMercInfo,
                    new String[] { usrNo });
        } else {
            sqlQryMercInfo = "SELECT * FROM URMTMINF WHERE MERC_ID = ?";
            if (log.isInfoEnabled()) {
                log.info("Execute SQL:[" + sqlQryMercInfo + "][" + mercNo + "]");
            }
            mercInfoList = dbUtil.execQueryBind(sqlQryMercInfo,
                    new String[] { mercNo });
        }
        // Only the first merchant row is used. An empty result gives ACM20090.
        if (mercInfoList.size() == 0) {
            HiATCUtils.addMsg(ctx, "ACM20090", new String[] {});
            return 0;
        }
        Map mercInfoMap = null;
        mercInfoMap = (Map) mercInfoList.get(0);
        String credLvl = (String) mercInfoMap.get("CRED_LVL");
        String mercProv = (String) mercInfoMap.get("MERC_PROV");
        String mercCity = (String) mercInfoMap.get("MERC_CITY");
        String mercCityNm = (String) mercInfoMap.get("MERC_CITY_NM");
        // The user number is replaced by the value in the merchant row, so a lookup by merchant
        // number still yields a user number for the account query.
        usrNo = (String) mercInfoMap.get("USR_NO");
        // 通过商户的客户号确定商户的账户号
        String qryMainAcInfo = "SELECT AC_NO FROM ACMTACIN WHERE USR_NO = ? AND AC_TYP = '800'";
        if (log.isInfoEnabled()) {
            log.info("Execute SQL:[" + qryMainAcInfo + "][" + usrNo + "]");
        }
        List mainAcInfoList = dbUtil.execQueryBind(qryMainAcInfo,
                new String[] { usrNo });
        if (null == mainAcInfoList || mainAcInfoList.size() == 0) {
            HiATCUtils.addMsg(ctx, "ACM20034", new String[] {});
            return 0;
        }
        Map mainAcInfoMap = (Map) mainAcInfoList.get(0);
        String acNo = (String) mainAcInfoMap.get("AC_NO");

        // At least one fund type must be given before any slot is processed.
        if (StringUtils.isBlank(capTyp1) && StringUtils.isBlank(capTyp2)
                && StringUtils.isBlank(capTyp3)) {
            HiATCUtils.addMsg(ctx, "ACM20074", new String[] {});
            return 0;
        }
        // Each slot falls into one of four cases. A fund type with a blank amount is an error, and
        // so is a blank fund type with a non-zero amount. A blank fund type with a blank or zero
        // amount is skipped. Anything else goes on to the checks below. For example, CAP_TYP1
        // blank with AMT1="0" is skipped, while CAP_TYP2 given with AMT2="30" is deposited.
        for (int i = 1; i <= 3; i++) {
            String capTyp = mercDeposit.getChildValue("CAP_TYP" + i);
            String amt = mercDeposit.getChildValue("AMT" + i);
            if (!StringUtils.isBlank(capTyp) && StringUtils.isBlank(amt)) {
                HiATCUtils.addMsg(ctx, "ACM20075",
                        new String[] { "MERC_DEPOSIT.AMT" });
                return 0;
            }
            if (StringUtils.isBlank(capTyp) && !StringUtils.isBlank(amt)
                    && new HiAmt(amt).compareTo(zero) != 0) {
                HiATCUtils.addMsg(ctx, "ACM20075",
                        new String[] { "MERC_DEPOSIT.CAP_TYP" });
                return 0;
            }
            if (StringUtils.isBlank(capTyp)
                    && (StringUtils.isBlank(amt) || new HiAmt(amt)
                            .compareTo(zero) == 0))
                continue;

            // A fund type with an amount of zero is skipped silently rather than posted.
            if (!StringUtils.isBlank(capTyp) && new HiAmt(amt).compareTo(zero) == 0)
                continue;
            // 调用储值账户记账模块
            mercDeposit.setChildValue("AC_NO", acNo);
            mercDeposit.setChildValue("CAP_TYP", capTyp);
            mercDeposit.setChildValue("AMT", amt);
            mercDeposit.setChildValue("CRED_LVL", credLvl);
            mercDeposit.setChildValue("USR_NO", usrNo);
            mercDeposit.setChildValue("USR_PROV", mercProv);
            mercDeposit.setChildValue("USR_CITY", mercCity);
            mercDeposit.setChildValue("USR_CITY_NM", mercCityNm);
            MainAccountDeposit.execute(argsMap, ctx);
            // A MSG_CD is treated as successful when the text after its first three characters is
            // "00000", as in "ACM00000". On any other code the method returns at once without
            // adding a message of its own.
            if (!StringUtils.isBlank(mercDeposit.getChildValue("MSG_CD"))
                    && !StringUtils.equals(mercDeposit.getChildValue("MSG_CD")
                            .substring(3), "00000"))
                return 0;
            // 返回结果赋给输出节点
            if (null == root.getChildNode("OUT_DAT")) {
                HiATCUtils.addMsg(ctx, "ACM20107", new String[] {});
                return 0;
            }
            // OUT_DAT_i keeps the slot's own index. A skipped slot 1 can therefore leave OUT_DAT_2
            // present without any OUT_DAT_1.
            root.setGrandChildNode("OUT_DAT_" + i + "." + "CAP_TYP", root
                    .getChildNode("OUT_DAT").getChildValue("CAP_TYP"));
            root.setGrandChildNode("OUT_DAT_" + i + "." + "CUR_AC_BAL", root
                    .getChildNode("OUT_DAT").getChildValue("CUR_AC_BAL"));
            root.setGrandChildNode("OUT_DAT_" + i + "." + "UAVA_BAL", root
                    .getChildNode("OUT_DAT").getChildValue("UAVA_BAL"));
            root.setGrandChildNode("OUT_DAT_" + i + "." + "NOT_TX_AVA_BAL", root
                    .getChildNode("OUT_DAT").getChildValue("NOT_TX_AVA_BAL"));
            root.setGrandChildNode("OUT_DAT_" + i + "." + "BAL", root
                    .getChildNode("OUT_DAT").getChildValue("BAL"));

        }
        // ACM00000 is added only after all three slots have been deposited or skipped.
        HiATCUtils.addMsg(ctx, "ACM00000", new String[] {});
        return 0;
    }

}
