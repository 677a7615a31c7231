/*
 * Stand-in for the platform's risk-control module (com.brinofen.rrc.atc), not part of ACM:
 * the user's transaction status. OUT_DAT.RRC_USER_STS is [0] Y where a maximum balance is
 * set for the account type, fund type and real-name level (RRCTBLMT), [1] Y where a minimum
 * is set, [2] 1 where the user is exempt (RRCTUSTS); with MAX_BAL_LMT / MIN_BAL_LMT beside it.
 */
package com.brinofen.rrc.atc;

import com.brinofen.basetools.HiBaseUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class QryUserTxSts {
    public static int execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
        QryAccountAmtLmt.execute(argsMap, ctx);
        HiETF inp = HiBaseUtils.getInputData(argsMap, ctx);
        HiETF out = HiBaseUtils.getOutputData(ctx);
        List rows = ctx.getDataBaseUtil().execQueryBind("SELECT EXM_FLG FROM RRCTUSTS WHERE USR_NO = ?",
                new String[] { inp.getChildValue("USR_NO") });
        String exmFlg = rows.isEmpty() ? "0" : StringUtils.defaultIfEmpty((String) ((Map) rows.get(0)).get("EXM_FLG"), "0");
        out.setChildValue("RRC_USER_STS", (StringUtils.isBlank(out.getChildValue("MAX_BAL_LMT")) ? "N" : "Y")
                + (StringUtils.isBlank(out.getChildValue("MIN_BAL_LMT")) ? "N" : "Y") + exmFlg);
        return 0;
    }
}
