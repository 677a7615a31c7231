/*
 * Reverses a wallet withdrawal. It validates the input, then locks and checks the original debit
 * row in ACMTSBCD, and requires the global posting date to equal the original posting date. It
 * then locks the wallet balance row in ACMTSBBL, verifies its balance tag, credits the amount
 * back, writes a negative-debit detail row and marks the original row as cancelled. execute runs
 * these steps in that order and stops at the first helper that fails; each helper records its own
 * message through HiATCUtils.addMsg. The original row found first and the balance object changed
 * by the update are reused when the new detail row and the output are built.
 */
package com.brinofen.acm.atc;

import com.brinofen.acmentity.HiSbblInfo;
import com.brinofen.acmentity.HiSbcdInfo;
import com.brinofen.acmpub.atc.CheckBalanceTag;
import com.brinofen.acmpub.atc.CreatBalanceTag;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class PurseAccountWithdrawCancel   
{

    static HiStringManager sm = HiStringManager.getManager();
    /**
     * Shared zero amount: the baseline for the positive-amount check and the minuend when the
     * debit amount is negated.
     */
    private final static HiAmt zero = new HiAmt(0);
    /**
     * 钱包取款撤销
     * 
     * @param argsMap
     * @param ctx
     * @return
     * @throws HiException
     */
    public static int execute(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {

        // execute returns 0 on every path, including failures, so callers read the outcome from
        // the message codes added to ctx (ACM00000 on success).
        HiMessage msg = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(msg);

        // 获取全局变量
        HiETF GWA = HiATCUtils.getGWA(ctx);

        // 获取报文体
        HiETF root = msg.getETFBody();

        // 取输入报文体内容
        HiETF purseAcInfo = HiBaseUtils.getInputData(argsMap, ctx);

        if (null == purseAcInfo) { // 输入项不能为空
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT" });
            return 0;
        }

        String purseAcNo = purseAcInfo.getChildValue("OLD_APP_SEQ_NO"); // 钱包辅助账号
        String purseCapTyp = purseAcInfo.getChildValue("OLD_CAP_TYP"); // 明细账账户类型
        String purseAcDt = purseAcInfo.getChildValue("OLD_AC_DT"); // 原明细账记账日期
        String purseJrnNo = purseAcInfo.getChildValue("OLD_JRN_NO"); // 原明细账记账流水

        String amt = purseAcInfo.getChildValue("OLD_AMT"); // 金额

        String maxChkFlg = purseAcInfo.getChildValue("MAX_CHK_FLG"); // 最大金额校验标记
        String minChkFlg = purseAcInfo.getChildValue("MIN_CHK_FLG"); // 最小余额校验标记
        String cancelFlg = purseAcInfo.getChildValue("CANCLE_FLG"); // 允许跨日撤销标志

        if (StringUtils.isBlank(maxChkFlg)) {
            maxChkFlg = "N";
        }
        if (StringUtils.isBlank(minChkFlg)) {
            minChkFlg = "N";
        }
        // The amount must be strictly positive; for example 0 or -5 is rejected with ACM20097
        // before any database access.
        if (StringUtils.isBlank(amt) || new HiAmt(amt).compareTo(zero) <= 0) {
            // 交易金额不能为空或者小于等于零
            HiATCUtils.addMsg(ctx, "ACM20097", new String[] { "INP_DAT.AMT IS NULL" });
            return 0;
        }

        // 检验输入数据完整性
        if (StringUtils.isBlank(purseAcNo)) {
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.OLD_APP_SEQ_NO IS NULL" });
            return 0;
        }
        if (StringUtils.isBlank(purseCapTyp)) {
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.CAP_TYP IS NULL" });
            return 0;
        }
        if (StringUtils.isBlank(purseAcDt)) {
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.AC_DT IS NULL" });
            return 0;
        }
        if (StringUtils.isBlank(purseJrnNo)) {
            HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.JRN_NO IS NULL" });
            return 0;
        }
        
        
        // sbcdObj is an out-parameter: isExsitTxnRecord fills it from the located original row,
        // and writePurseAcDrCrDetail later copies many of its fields.
        HiSbcdInfo sbcdObj = new HiSbcdInfo();
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        //检查是否存在明细账记录
        boolean isExsitFlag = isExsitTxnRecord(purseAcInfo,sbcdObj,log,dbUtil,ctx,GWA);
        // The helper has already added the failure message, so execute just stops here; the same
        // holds for the checks that follow.
        if(!isExsitFlag)
            return 0;
        //根据规则判断该笔交易是否允许撤销
        boolean checkFlag = checkCancelRule(GWA,ctx,cancelFlg,purseAcDt,purseAcInfo);
        if(!checkFlag)
            return 0;


        // FOR UPDATE holds the balance row until the transaction ends, so concurrent postings to
        // the same SUB_AC and CAP_TYP cannot change CUR_AC_BAL between this read and the update
        // below.
        String sqlPurseAcInfo = "SELECT * FROM ACMTSBBL WHERE SUB_AC = ? AND CAP_TYP = ? for update";

        if (log.isInfo2Enabled()) {
            log.info2("EXECUTE QUERY SQL[" + sqlPurseAcInfo + "][" + purseAcNo
                    + "][" + purseCapTyp + "]");
        }

        List purseAcInfoList = dbUtil.execQueryBind(sqlPurseAcInfo,
                new String[] { purseAcNo, purseCapTyp });
        HiSbblInfo purseAcBalInfObj = new HiSbblInfo();
        // Only the first returned row is mapped; no row means the wallet account is missing
        // (ACM20034).
        if (purseAcInfoList.size() == 0) {
            HiATCUtils.addMsg(ctx, "ACM20034", new String[] {}); // 账户信息不存在
            return 0;
        } else {
            HiATCUtils.MapToObj((HashMap) purseAcInfoList.get(0),
                    purseAcBalInfObj);
        }

        // 校验余额是否变化
        String curAcBal = purseAcBalInfObj.getCUR_AC_BAL();
        HiAmt bal = new HiAmt(curAcBal);
        // The tag is checked against the stored balance, account and capital type; a mismatch
        // means the balance no longer matches its tag and the reversal stops with ACM20014.
        boolean tagCheckRet = CheckBalanceTag.execute(purseAcNo, purseCapTyp,
                bal, purseAcBalInfObj.getBAL_TAG());
        if (!tagCheckRet) {
            HiATCUtils.addMsg(ctx, "ACM20014", new String[] {});
            return 0;
        }

        // The original ORD_SEQ is passed to both helpers, and each adds 1 to its own copy. For
        // example, 41 gives 42 for both the balance row and the new detail row.
        String ordSeq = purseAcBalInfObj.getORD_SEQ();

        // 卡钱包帐户更新
        int funRet = 0;
        funRet = updPurseAcBal(root, purseAcInfo, purseAcBalInfObj, ctx, log,GWA,ordSeq);
        // Any nonzero result (2 from the balance update, -1 from the detail write) ends the flow;
        // the helper has already added the message.
        switch (funRet) {
        case 0:
            break;
        default:
            return 0;
        }

        // 卡钱包帐户变动明细写入,并修改原先的变动纪录为撤销
        funRet = writePurseAcDrCrDetail(purseAcInfo, purseAcBalInfObj, ctx,
                log,GWA,sbcdObj,ordSeq);
        switch (funRet) {
        case 0:
            break;
        default:
            return 0;
        }

        // 填充输出报文
        HiETF outPurseAcInf = root.addNode("OUT_AC_INF");
        // purseAcBalInfObj now holds the balance after the credit back, because updPurseAcBal
        // changed it in place; UAVA_BAL is not changed by this flow and keeps the value read from
        // the locked row.
        outPurseAcInf.setChildValue("CAP_TYP", purseAcInfo.getChildValue("OLD_CAP_TYP"));
        outPurseAcInf.setChildValue("CUR_AC_BAL", String.valueOf(purseAcBalInfObj.getCUR_AC_BAL()));
        outPurseAcInf.setChildValue("UAVA_BAL", String.valueOf(purseAcBalInfObj.getUAVA_BAL()));

        HiATCUtils.addMsg(ctx, "ACM00000", new String[] {});
        return 0;

    }
    /**
     * Locates and locks the original withdrawal detail row and copies it into sbcdObj. It returns
     * false, with the message added and, for those failures, MSG_CD set on the input, when the row
     * is missing or does not match the input.
     */
    public static boolean isExsitTxnRecord(final HiETF purseAcInfo,HiSbcdInfo sbcdObj,final Logger log,final HiDataBaseUtil dbUtil,final HiMessageContext ctx,final HiETF GWA) throws HiException{
        String maxChkFlg = purseAcInfo.getChildValue("MAX_CHK_FLG"); // 最大金额校验标记
        String minChkFlg = purseAcInfo.getChildValue("MIN_CHK_FLG"); // 最小余额校验标记
        String jrnNoSeq = purseAcInfo.getChildValue("OLD_JRN_NO_SEQ");
        String purseAcNo = purseAcInfo.getChildValue("OLD_APP_SEQ_NO");
        String capTyp = purseAcInfo.getChildValue("OLD_CAP_TYP");
        String amt = purseAcInfo.getChildValue("OLD_AMT");
        String acDt = purseAcInfo.getChildValue("OLD_AC_DT");
        String jrnNo = purseAcInfo.getChildValue("OLD_JRN_NO");
        
        
        if(StringUtils.isBlank(maxChkFlg)){
            maxChkFlg="N";
        }
        if(StringUtils.isBlank(minChkFlg)){
            minChkFlg="N";
        }
        List  sbcdInfoList = null;
        
        // Without a usable OLD_JRN_NO_SEQ (blank or "0") the row is found by its contents instead
        // of its sequence number.
        if(StringUtils.isBlank(jrnNoSeq)|| jrnNoSeq.equals("0")){
            // The subquery picks the highest JRN_SEQ among rows with this account, journal, date,
            // capital type and debit amount that are neither reversed nor cancelled. The outer
            // query then fetches and locks that single row, so no further field check is needed in
            // this branch.
            String qrySbcdInfo = "SELECT * FROM ACMTSBCD WHERE JRN_NO = ?  AND AC_DT = ? AND JRN_SEQ IN (SELECT MAX(JRN_SEQ) FROM ACMTSBCD  WHERE SUB_AC = ? AND JRN_NO = ? AND AC_DT = ? AND CAP_TYP = ?   AND DR_AMT = ? AND RVS_TX_TYP = 'N' AND RVS_TX_FLG = 'N') FOR UPDATE";
            if(log.isInfoEnabled()){
                log.info("Execute SQL:["+qrySbcdInfo+"]["+jrnNo+"]["+acDt+"]["+purseAcNo+"]["+jrnNo+"]["+acDt+"]["+capTyp+"]["+amt+"]");
            }
            sbcdInfoList =dbUtil.execQueryBind(qrySbcdInfo,new String[]{jrnNo,acDt,purseAcNo,jrnNo,acDt,capTyp,amt});
            if(null == sbcdInfoList || sbcdInfoList.size() ==0){
                //ACM20102见撤销交易的原交易流水不存在
                purseAcInfo.setChildValue("MSG_CD", "ACM20102");
                HiATCUtils.addMsg(ctx, "ACM20102", new String[] {});
                return false;
            }
            else{
                HiATCUtils.MapToObj((Map)sbcdInfoList.get(0), sbcdObj);
            }
        }else{
            // With an explicit sequence number the row is fetched by its key alone, so the
            // account, capital type and amount must be compared afterwards.
            String qrySbcdInfo = "SELECT * FROM ACMTSBCD WHERE AC_DT = ? AND JRN_NO = ? AND JRN_SEQ = ? FOR UPDATE";
            if(log.isInfoEnabled()){
                log.info("Execute SQL:["+qrySbcdInfo+"]["+acDt+"]["+jrnNo+"]["+jrnNoSeq+"]");
            }
            sbcdInfoList = dbUtil.execQueryBind(qrySbcdInfo,new String[]{acDt,jrnNo,jrnNoSeq});
            if( null == sbcdInfoList || sbcdInfoList.size() == 0){
                purseAcInfo.setChildValue("MSG_CD", "ACM20102");
                
                HiATCUtils.addMsg(ctx, "ACM20102", new String[] {});
                
          
                return false;
            }else{
                HiATCUtils.MapToObj((Map)sbcdInfoList.get(0), sbcdObj);
                //校验账号,交易币种，交易金额，撤销交易标志，撤销原交易流水号
    
                if(StringUtils.equals(purseAcNo, sbcdObj.getSUB_AC())
                        && StringUtils.equals(capTyp, sbcdObj.getCAP_TYP())
                        && new HiAmt(amt).compareTo(new HiAmt(sbcdObj.getDR_AMT())) == 0){
                    // A row already marked cancelled ("C") is accepted only when the input's
                    // original journal number equals the current transaction's journal number in
                    // GWA; otherwise ACM20103.
                    if(StringUtils.equals(sbcdObj.getRVS_TX_TYP(), "C")){
                        if(!StringUtils.equals(jrnNo, GWA.getChildValue("JRN_NO"))){
                            purseAcInfo.setChildValue("MSG_CD", "ACM20103");
                            HiATCUtils.addMsg(ctx, "ACM20103", new String[] {});
                            return false;   
                        }
                    }
                }else{
                    //ACM20101撤销输入信息与原信息未核对
                    purseAcInfo.setChildValue("MSG_CD", "ACM20101");
                    HiATCUtils.addMsg(ctx, "ACM20101", new String[] {});
                    return false;
                }        
            }
        }
        return true;
    }
    
    /**
     * Allows the reversal only when the current posting date in GWA equals the original posting
     * date.
     */
    public static boolean checkCancelRule(final HiETF GWA,final HiMessageContext ctx,final String cancelFlg,final String acDt,final HiETF purseAcInfo) throws HiException{
        String actPostDt = GWA.getChildValue("AC_DT");
        // Both branches reject a different date; CANCLE_FLG only chooses the message, ACM20029
        // when it is "Y" and ACM20104 otherwise, including when it is blank.
        if (StringUtils.equals(cancelFlg, "Y")) {
            if (!actPostDt.equals(acDt)) { // 账务日期须与原交易账务日期一致
                purseAcInfo.setChildValue("MSG_CD", "ACM20029");
                HiATCUtils.addMsg(ctx, "ACM20029", new String[] {});
                return false;
            }
            
        } else if (actPostDt
                .compareTo(acDt) != 0) { // 账务日期和原交易账务日期不一致不可撤销
            
            purseAcInfo.setChildValue("MSG_CD", "ACM20104");
            HiATCUtils.addMsg(ctx, "ACM20104", new String[] {});
            return false;
        }
        return true;
        
    }

    /**
     * 更新账户户余额
     * 
     * @param root
     * @param purseAcInfo
     * @param purseAcBalInfObj
     * @param ctx
     * @param log
     * @param GWA
     * @param ordSeq
     * @return
     * @throws HiException
     */

    public static int updPurseAcBal(HiETF root, HiETF purseAcInfo,
            HiSbblInfo purseAcBalInfObj, HiMessageContext ctx, Logger log,HiETF GWA,String ordSeq)
            throws HiException {

        // Credits the reversed amount back to the balance object and writes it to ACMTSBBL keyed
        // by SUB_AC and CAP_TYP. Returns 0 on success and 2 when no row was updated.
        String lastAcDate = purseAcBalInfObj.getUPD_DT(); // 上次账务日期
        HiAmt lastBalAmt = new HiAmt(purseAcBalInfObj.getLAST_AC_BAL());// 上一日余额
        HiAmt curBal = new HiAmt(purseAcBalInfObj.getCUR_AC_BAL());// 当前余额

        HiAmt txAmt = new HiAmt(purseAcInfo.getChildValue("OLD_AMT")); // 交易金额
        String acDt = GWA.getChildValue("AC_DT"); // 交易账务日期
        // This is a string comparison, so it orders dates only when both use the same fixed-width
        // format. When the posting date is earlier than the last update date, the previous-day
        // balance also gets the amount added back.
        if (acDt.compareTo(lastAcDate) < 0) { // 需要更新上一日余额
            lastBalAmt = lastBalAmt.add(txAmt); // 将金额加回
        }

        // 加原撤销交易的金额
        HiAmt acBal = curBal.add(txAmt);
        // 余额标记
        String crtBalTag = CreatBalanceTag.execute(
                purseAcInfo.getChildValue("OLD_APP_SEQ_NO"), purseAcInfo.getChildValue("OLD_CAP_TYP"), acBal);

        // Blank or non-numeric ORD_SEQ becomes 0 through NumberUtils.toLong, so the new value is
        // 1. The reassignment stays local to this method.
        ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1);
        
        purseAcBalInfObj.setORD_SEQ(ordSeq);
        purseAcBalInfObj.setLAST_AC_BAL(lastBalAmt.toString());
        // 更新账户当前余额
        purseAcBalInfObj.setCUR_AC_BAL(acBal.toString());

        purseAcBalInfObj.setBAL_TAG(crtBalTag);
        // 更新上次交易日期、交易流水、账户子账户号、交易币种等信息
        purseAcBalInfObj.setUPD_DT(lastAcDate);
        purseAcBalInfObj.setUPD_JRN(GWA.getChildValue("JRN_NO"));
        // 更新条件
        purseAcBalInfObj.setSUB_AC(purseAcInfo.getChildValue("OLD_APP_SEQ_NO"));
        purseAcBalInfObj.setCAP_TYP(purseAcInfo.getChildValue("OLD_CAP_TYP"));

        ArrayList<String> condList = new ArrayList<String>();
        condList.add("SUB_AC");
        condList.add("CAP_TYP");

        // updateRecord builds the WHERE clause from the names in condList; a result of 0 means no
        // row matched.
        int retCd = HiBaseUtils.updateRecord(ctx, purseAcBalInfObj, condList);
        if (retCd == 0) {
            // "账户余额更新失败!!!"
            HiATCUtils.addMsg(ctx, "ACM20013", new String[] {});
            return 2; // 未修改到记录
        }
 
        return 0;
    }

    /**
     * 写卡钱包账户明细账，并修改原先的交易记录为已撤销
     * 
     * @param purseAcInfo
     * @param purseAcBalInfObj
     * @param ctx
     * @param log
     * @param GWA
     * @param sbcdObj
     * @param ordSeq
     * @return
     * @throws HiException
     */
    public static int writePurseAcDrCrDetail(HiETF purseAcInfo,
            HiSbblInfo purseAcBalInfObj, HiMessageContext ctx, Logger log,HiETF GWA,HiSbcdInfo sbcdObj,String ordSeq)
            throws HiException {

        // Derives the same ORD_SEQ as updPurseAcBal did, from the same unchanged input value, so
        // the detail row and the balance row carry equal sequence numbers.
        ordSeq = String.valueOf(NumberUtils.toLong(ordSeq) + 1);
        // Negation turns OLD_AMT 30.00 into DR_AMT -30.00, which offsets the original positive
        // debit matched in isExsitTxnRecord.
        HiAmt drAmt = zero.sub(new HiAmt(purseAcInfo.getChildValue("OLD_AMT"))); // 账户变动额,在交易金额前加负号


        String jrnSeq = GWA.getChildValue("JRN_SEQ");
        // The new row uses the sequence number read before the increment. For example, GWA JRN_SEQ
        // 3 gives this row 3 and leaves 4 for later postings in the same transaction; a blank
        // value leaves 1 in GWA.
        GWA.setChildValue("JRN_SEQ", String.valueOf(NumberUtils.toInt(jrnSeq) + 1)); // 流水序号加1
  
        // When no voucher number is given, the current journal number is used as the voucher
        // number.
        String vchNo = StringUtils.isBlank(purseAcInfo.getChildValue("VCH_NO")) ? GWA.getChildValue("JRN_NO") : purseAcInfo.getChildValue("VCH_NO"); // 凭证号


        HiSbcdInfo sbcdObje = new HiSbcdInfo();
        sbcdObje.setORD_SEQ(ordSeq); // 交易排序号
        sbcdObje.setAC_CITY(sbcdObj.getAC_CITY()); // 记账城市
        sbcdObje.setAC_DT(GWA.getChildValue("AC_DT")); // 记账日期
        sbcdObje.setSUB_AC(purseAcInfo.getChildValue("OLD_APP_SEQ_NO")); // 子账户号 
        sbcdObje.setAC_ORG(sbcdObj.getAC_ORG()); // 记账机构
        sbcdObje.setAC_PROV(sbcdObj.getAC_PROV()); // 记账省份
        sbcdObje.setAC_TYP(sbcdObj.getAC_TYP()); // 账户类型
        // This is the balance after the credit back, because purseAcBalInfObj was changed by
        // updPurseAcBal.
        sbcdObje.setBAL(purseAcBalInfObj.getCUR_AC_BAL()); // 余额
        sbcdObje.setCAP_TYP(purseAcInfo.getChildValue("OLD_CAP_TYP")); // 资金账户类型 
        sbcdObje.setCCY(sbcdObj.getCCY()); // 交易币种
        sbcdObje.setDR_AMT(drAmt.toString()); // 借方发生额
        sbcdObje.setCRD_BAL(sbcdObj.getCRD_BAL()); // 贷方余额 
        sbcdObje.setCRD_SEQ(sbcdObj.getCRD_SEQ());  // 贷方序号
        sbcdObje.setFEE_AMT(sbcdObj.getFEE_AMT()); // 手续费金额
        sbcdObje.setJRN_NO(GWA.getChildValue("JRN_NO")); // 交易流水
        sbcdObje.setJRN_SEQ(jrnSeq); // 交易流水序号 
        sbcdObje.setMERC_ID(sbcdObj.getMERC_ID()); // 商户ID
        sbcdObje.setOLD_TX_DT(sbcdObj.getOLD_TX_DT()); // 原交易日期 
        sbcdObje.setOLD_TX_TM(sbcdObj.getOLD_TX_TM()); // 原交易时间
        sbcdObje.setORD_NO(sbcdObj.getORD_NO()); // 个人订单号 
        sbcdObje.setORD_TYP(sbcdObj.getORD_TYP()); // 订单类型
        sbcdObje.setRMK(sbcdObj.getRMK()); // 摘要 
        sbcdObje.setBUS_TYP(sbcdObj.getBUS_TYP()); // 业务类型
        sbcdObje.setSYS_DT(GWA.getChildValue("TX_DT")); // 系统日期
        sbcdObje.setSYS_TM(GWA.getChildValue("TX_TM")); // 系统时间
        sbcdObje.setTX_AMT(sbcdObj.getTX_AMT()); // 交易金额 
        sbcdObje.setTX_CD(sbcdObj.getTX_CD()); // 交易代码
        sbcdObje.setTX_OPP_CD(sbcdObj.getTX_OPP_CD()); // 交易对方行号
        sbcdObje.setTX_OPP_NM(sbcdObj.getTX_OPP_NM()); // 交易对方名称
        sbcdObje.setTX_OPP_TYP(sbcdObj.getTX_OPP_TYP()); // 交易对方类型
        sbcdObje.setTX_TYP(sbcdObj.getTX_TYP()); // 交易类型
        sbcdObje.setUSR_CITY(sbcdObj.getUSR_CITY()); // 交易柜员城市
        sbcdObje.setUSR_PROV(sbcdObj.getUSR_PROV()); // 交易柜员省份
        sbcdObje.setUSR_NO(sbcdObj.getUSR_NO()); // 交易柜员代码 
        sbcdObje.setUSR_CITY_NM(sbcdObj.getUSR_CITY_NM()); // 交易柜员城市名称
        sbcdObje.setVCH_NO(vchNo); // 凭证号 
        if (StringUtils.isBlank(purseAcInfo.getChildValue("VCH_NO_TYP"))) {
            sbcdObje.setVCH_NO_TYP("0");
        } else {
            sbcdObje.setVCH_NO_TYP(purseAcInfo.getChildValue("VCH_NO_TYP")); // 凭证类型
        }
        // The new row is flagged "C" with reversal type "N". It therefore falls outside the
        // RVS_TX_FLG = 'N' filter, and a later search for an uncancelled original row does not
        // pick it up.
        sbcdObje.setRVS_TX_FLG("C"); // 交易标志 
        sbcdObje.setRVS_TX_TYP("N"); // 冲账标志 
        sbcdObje.setBUS_CNL(GWA.getChildValue("BUS_CNL")); // 业务渠道
        sbcdObje.setSYS_CNL(GWA.getChildValue("SYS_CNL")); // 系统渠道
        

        // Exactly one inserted row counts as success; any other count returns -1 with ACM20057.
        int retCd = HiBaseUtils.insertRecord(ctx, sbcdObje);
        if (retCd != 1) {
            // "账户明细账写入失败!!!"
            HiATCUtils.addMsg(ctx, "ACM20057", new String[] {});
            return -1;
        }
        
       //修改原先的变动为撤销
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        
        String tmSmp = HiBaseUtils.getTimStamper();
        // The original row is marked cancelled and linked to this journal and sequence only while
        // both flags are still 'N'. If another cancellation already changed it, zero rows are
        // updated and the step fails.
        String updSbcdInfo = "UPDATE ACMTSBCD SET RVS_TX_TYP = 'C',RVS_JRN = ?,RVS_JRN_SEQ = ?,TM_SMP = ? WHERE AC_DT = ? AND JRN_NO = ? AND JRN_SEQ = ? AND RVS_TX_FLG = 'N' AND RVS_TX_TYP = 'N'";
        if(log.isInfoEnabled()){
            log.info(new StringBuilder("Execute SQL:[").append(updSbcdInfo).append("][").append("][")
                    .append(GWA.getChildValue("JRN_NO")).append("][").append(jrnSeq).append("][").append(tmSmp)
                    .append("][").append(sbcdObj.getAC_DT()).append("][").append(sbcdObj.getJRN_NO()).append("][")
                    .append(sbcdObj.getJRN_SEQ()).append("]").toString());
        }
        // The key values come from sbcdObj, the row found and locked in isExsitTxnRecord, not from
        // the raw input fields.
        retCd = dbUtil.execUpdateBind(updSbcdInfo, new String[]{
                GWA.getChildValue("JRN_NO"),jrnSeq,tmSmp,sbcdObj.getAC_DT(),sbcdObj.getJRN_NO(),sbcdObj.getJRN_SEQ()
        });
        // Zero updated rows sets MSG_CD and adds ACM20013, and execute then stops.
        if(retCd == 0){
            purseAcInfo.setChildValue("MSG_CD", "ACM20013");
            //账户明细账写入失败!!!
            HiATCUtils.addMsg(ctx, "ACM20013", new String[] {});
            return -1;
        }
        return 0;
    }

}
