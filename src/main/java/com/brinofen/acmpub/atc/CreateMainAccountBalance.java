/*
 * Builds a HiAcblInfo with acTyp, every amount and limit set to the text of HiAmt(0), ORD_SEQ "0"
 * and a tag for a zero balance. It stamps the row with the GWA node's AC_DT and JRN_NO, inserts
 * it, and returns true only when the insert reports exactly one row.
 */
package com.brinofen.acmpub.atc;

import com.brinofen.acmentity.HiAcblInfo;
import com.brinofen.atc.common.HiATCUtils;
import com.brinofen.atc.common.HiAmt;
import com.brinofen.basetools.HiBaseUtils;
import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;

/**
 * 创建主账户余额：账户在该资金类型下尚无余额记录时，插入一条零余额记录（ACMTACBL）。
 */
public class CreateMainAccountBalance {
    public static boolean execute(HiMessageContext ctx, String acTyp, String acNo, String capTyp) throws HiException {
        HiETF GWA = HiATCUtils.getGWA(ctx);
        String zero = new HiAmt(0).toString();
        HiAcblInfo acblObj = new HiAcblInfo();
        acblObj.setAC_NO(acNo);
        acblObj.setCAP_TYP(capTyp);
        // Unlike the inner balance row, this row stores acTyp.
        acblObj.setAC_TYP(acTyp);
        acblObj.setCUR_AC_BAL(zero);
        acblObj.setLAST_AC_BAL(zero);
        acblObj.setUAVA_BAL(zero);
        acblObj.setLAST_UAVA_BAL(zero);
        acblObj.setNOT_TX_AVA_BAL(zero);
        acblObj.setTOT_OD_AMT(zero);
        // OD_LMT, MAX_BAL_LMT and MIN_BAL_LMT all start as zero text, like the balances.
        acblObj.setOD_LMT(zero);
        acblObj.setMAX_BAL_LMT(zero);
        acblObj.setMIN_BAL_LMT(zero);
        acblObj.setORD_SEQ("0");
        // Tagging the same zero written to CUR_AC_BAL keeps CheckBalanceTag passing on the new
        // row.
        acblObj.setBAL_TAG(CreatBalanceTag.execute(acNo, capTyp, new HiAmt(0)));
        acblObj.setUPD_DT(GWA.getChildValue("AC_DT"));
        acblObj.setUPD_JRN(GWA.getChildValue("JRN_NO"));
        // Any insert count other than 1 gives false. A HiException from insertRecord passes out to
        // the caller.
        return HiBaseUtils.insertRecord(ctx, acblObj) == 1;
    }
}
