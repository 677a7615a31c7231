/*
 * Builds a HiInblInfo with every amount set to the text of HiAmt(0), ORD_SEQ "0" and a tag for a
 * zero balance. It stamps the row with the GWA node's AC_DT and JRN_NO, inserts it, and returns
 * true only when the insert reports exactly one row.
 */
package com.brinofen.acmpub.atc;

import com.brinofen.acmentity.HiInblInfo;
import com.brinofen.atc.common.HiATCUtils;
import com.brinofen.atc.common.HiAmt;
import com.brinofen.basetools.HiBaseUtils;
import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;

/**
 * 创建内部账户余额：内部账户在该资金类型下尚无余额记录时，插入一条零余额记录（ACMTINBL）。
 */
public class CreateInnerAccountBalance {
    public static boolean execute(HiMessageContext ctx, String acTyp, String acNo, String capTyp) throws HiException {
        HiETF GWA = HiATCUtils.getGWA(ctx);
        // The text of one HiAmt(0) is reused for all seven amount columns, so they share one
        // printed form.
        String zero = new HiAmt(0).toString();
        HiInblInfo inblObj = new HiInblInfo();
        inblObj.setAC_NO(acNo);
        inblObj.setCAP_TYP(capTyp);
        inblObj.setCUR_AC_BAL(zero);
        inblObj.setLAST_AC_BAL(zero);
        inblObj.setCR_BAL(zero);
        inblObj.setDR_BAL(zero);
        inblObj.setLAST_CR_BAL(zero);
        inblObj.setLAST_DR_BAL(zero);
        inblObj.setUAVA_BAL(zero);
        inblObj.setORD_SEQ("0");
        // The tag is built from the same zero as CUR_AC_BAL, so CheckBalanceTag accepts the new
        // row until its balance changes.
        inblObj.setBAL_TAG(CreatBalanceTag.execute(acNo, capTyp, new HiAmt(0)));
        inblObj.setUPD_DT(GWA.getChildValue("AC_DT"));
        inblObj.setUPD_JRN(GWA.getChildValue("JRN_NO"));
        return HiBaseUtils.insertRecord(ctx, inblObj) == 1;
    }
}
