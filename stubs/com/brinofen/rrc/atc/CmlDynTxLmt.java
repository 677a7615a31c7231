/*
 * Stand-in for the platform's risk-control module (com.brinofen.rrc.atc), not part of ACM:
 * the user's cumulative amount per account type and fund type (RRCTCMLT). TOT_STS 0 adds
 * LMT_AMT and is refused (RRC20001) where it would pass the limit set for the account type,
 * fund type and transaction type (RRCTTXLM); TOT_STS 1 takes LMT_AMT off, down to zero.
 */
package com.brinofen.rrc.atc;

import com.brinofen.atc.common.HiATCUtils;
import com.brinofen.atc.common.HiAmt;
import com.brinofen.basetools.HiBaseUtils;
import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CmlDynTxLmt {
    private static final HiAmt zero = new HiAmt(0);

    public static int execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
        HiETF inp = HiBaseUtils.getInputData(argsMap, ctx);
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        String usrNo = inp.getChildValue("USR_NO");
        String acTyp = inp.getChildValue("AC_TYP");
        String capTyp = inp.getChildValue("CAP_TYP");
        HiAmt lmtAmt = new HiAmt(inp.getChildValue("LMT_AMT"));
        List rows = dbUtil.execQueryBind("SELECT CML_AMT FROM RRCTCMLT WHERE USR_NO = ? AND AC_TYP = ? AND CAP_TYP = ?",
                new String[] { usrNo, acTyp, capTyp });
        HiAmt cmlAmt = rows.isEmpty() ? zero : new HiAmt((String) ((Map) rows.get(0)).get("CML_AMT"));
        if (StringUtils.equals(inp.getChildValue("TOT_STS"), "1")) {
            cmlAmt = zero.max(cmlAmt.sub(lmtAmt));
        } else {
            cmlAmt = cmlAmt.add(lmtAmt);
            List lmts = dbUtil.execQueryBind("SELECT LMT_AMT FROM RRCTTXLM WHERE AC_TYP = ? AND CAP_TYP = ? AND TX_TYP = ?",
                    new String[] { acTyp, capTyp, inp.getChildValue("TX_TYP") });
            if (!lmts.isEmpty() && cmlAmt.compareTo(new HiAmt((String) ((Map) lmts.get(0)).get("LMT_AMT"))) > 0) {
                inp.setChildValue("MSG_CD", "RRC20001");
                HiATCUtils.addMsg(ctx, "RRC20001", new String[] { "CUMULATIVE AMOUNT OVER LIMIT" });
                return 0;
            }
        }
        String sql = rows.isEmpty() ? "INSERT INTO RRCTCMLT (CML_AMT, USR_NO, AC_TYP, CAP_TYP) VALUES (?, ?, ?, ?)"
                : "UPDATE RRCTCMLT SET CML_AMT = ? WHERE USR_NO = ? AND AC_TYP = ? AND CAP_TYP = ?";
        dbUtil.execUpdateBind(sql, new String[] { cmlAmt.toString(), usrNo, acTyp, capTyp });
        inp.setChildValue("MSG_CD", "RRC00000");
        return 0;
    }
}
