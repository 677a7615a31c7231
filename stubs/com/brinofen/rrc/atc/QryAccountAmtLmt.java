/*
 * Stand-in for the platform's risk-control module (com.brinofen.rrc.atc), not part of ACM:
 * the balance limits of an account type, fund type and real-name level, kept in the
 * stand-in's own table RRCTBLMT. Writes OUT_DAT.MAX_BAL_LMT / MIN_BAL_LMT, blank where none is set.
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

public class QryAccountAmtLmt {
    public static int execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
        HiETF inp = HiBaseUtils.getInputData(argsMap, ctx);
        List rows = ctx.getDataBaseUtil().execQueryBind(
                "SELECT MAX_BAL_LMT, MIN_BAL_LMT FROM RRCTBLMT WHERE AC_TYP = ? AND CAP_TYP = ? AND REAL_NM_FLG = ?",
                new String[] { inp.getChildValue("AC_TYP"), inp.getChildValue("CAP_TYP"),
                        inp.getChildValue("REAL_NM_FLG") });
        Map row = rows.isEmpty() ? null : (Map) rows.get(0);
        HiETF out = HiBaseUtils.getOutputData(ctx);
        out.setChildValue("MAX_BAL_LMT", null == row ? "" : StringUtils.defaultString((String) row.get("MAX_BAL_LMT")));
        out.setChildValue("MIN_BAL_LMT", null == row ? "" : StringUtils.defaultString((String) row.get("MIN_BAL_LMT")));
        inp.setChildValue("MSG_CD", "RRC00000");
        return 0;
    }
}
