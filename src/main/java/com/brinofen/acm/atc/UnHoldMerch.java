/*
 * Unfreezes funds for a merchant. It checks the input node, takes the user number from the
 * merchant ID when none is given, finds that user's account of type '800', and then hands each
 * unfreeze to UnHoldAccount.execute. AC_NO, CAP_TYP and UN_HLD_AMT are written onto the same input
 * node before each call, and the result is read back from that node's MSG_CD child. Every return
 * is 0, so success or failure reaches the caller only through the codes added with
 * HiATCUtils.addMsg.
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

/**
 * 商户资金解冻
 */
public class UnHoldMerch {
	
	/**
	 * Shared zero amount. Blank amounts default to it, and every amount is compared against it.
	 */
	private static final HiAmt zero = new HiAmt(0);

	@SuppressWarnings("unchecked")
	public static int execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		//输入报文
		HiETF merchUnhldInfo = HiBaseUtils.getInputData(argsMap, ctx);
		if(merchUnhldInfo == null){
			HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT IS NULL" });
			return 0;
		}
		//解析输入报文
		String mercNo = merchUnhldInfo.getChildValue("MERC_ID");	//商户ID
		String usrNo = merchUnhldInfo.getChildValue("USR_NO");		//用户号
		String capTyp1 = merchUnhldInfo.getChildValue("CAP_TYP1");	//资金类型1	
		String capTyp2 = merchUnhldInfo.getChildValue("CAP_TYP2");	//资金类型2	
		String capTyp3 = merchUnhldInfo.getChildValue("CAP_TYP3");	//资金类型3
		String amt1 = merchUnhldInfo.getChildValue("AMT1");	//解冻金额1	
		String amt2 = merchUnhldInfo.getChildValue("AMT2");	//解冻金额2	
		String amt3 = merchUnhldInfo.getChildValue("AMT3");	//解冻金额3
		
		// One identifier is enough, because a missing user number is looked up from the merchant
		// ID below. Both messages are added only when both are blank.
		if(StringUtils.isBlank(usrNo) && StringUtils.isBlank(mercNo)){
			HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.USR_NO IS NULL" });
			HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.MERC_NO IS NULL" });
			return 0;
		}
		
		// At least one amount field must be non-blank. Parsing happens only after this check.
		if(StringUtils.isBlank(amt1) && StringUtils.isBlank(amt2) && StringUtils.isBlank(amt3) ){
			HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "金额未输入" });
			return 0;
		}
		
		// Blank amounts stay at zero so that all three can be compared together. For example,
		// AMT1="0" with AMT2 and AMT3 blank gives three zeros and ends with ACM20097.
		HiAmt objAmt1 = zero;
		HiAmt objAmt2 = zero;
		HiAmt objAmt3 = zero;
		
		if(!StringUtils.isBlank(amt1)){
			objAmt1 = new HiAmt(amt1);
		}
		if(!StringUtils.isBlank(amt2)){
			objAmt2 = new HiAmt(amt2);
		}
		if(!StringUtils.isBlank(amt3)){
			objAmt3 = new HiAmt(amt3);
		}
		if((objAmt1.compareTo(zero)==0) && (objAmt2.compareTo(zero)==0) && (objAmt3.compareTo(zero)==0) ){
			HiATCUtils.addMsg(ctx, "ACM20097", new String[] { "AMT IS ZERO" });
			return 0;
		}
	
		
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		/**
		 * 根据商户号查询用户编号
		 */
		if(StringUtils.isBlank(usrNo)){
			// This runs only when no user number came in. The first URMTMINF row for the merchant
			// ID supplies it, and an empty result ends with ACM20089.
			String sqlQryMerchInfo = "SELECT USR_NO FROM URMTMINF WHERE MERC_ID = ?";
			if (log.isInfoEnabled())
				log.info("Execute SQL:[" + sqlQryMerchInfo + "]["+mercNo+"]");
			List userInfoList = dbUtil.execQueryBind(sqlQryMerchInfo, new String[]{mercNo});
			if(userInfoList.size() == 0){
				HiATCUtils.addMsg(ctx, "ACM20089", new String[0]);
				return 0;
			}
			Map userInfoMap = (Map) userInfoList.get(0);
			usrNo = (String) userInfoMap.get("USR_NO");
		}
		
		/**
		 * 查询用户编号对应的主账户AC_NO
		 */
		String qryMainAcInfo = "SELECT AC_NO FROM ACMTACIN WHERE USR_NO = ? AND AC_TYP = '800'";
		if (log.isInfoEnabled())
			log.info("Execute SQL:[" + qryMainAcInfo + "]["+usrNo+"]");
		// If several type '800' accounts match, only the first row's AC_NO is used. A null or
		// empty result ends with ACM20034.
		List mainAcInfoList = dbUtil.execQueryBind(qryMainAcInfo, new String[]{usrNo});
		if(null == mainAcInfoList || mainAcInfoList.size()== 0){
			HiATCUtils.addMsg(ctx, "ACM20034", new String[0]);
			return 0;
		}
		Map mainAcInfoMap = (Map)mainAcInfoList.get(0);
		String mainAcNo = (String)mainAcInfoMap.get("AC_NO");
		
		// With no fund type given, a single unfreeze runs on the main account. This method sets
		// only AC_NO on the node beforehand.
		if(StringUtils.isBlank(capTyp1) && StringUtils.isBlank(capTyp2) && StringUtils.isBlank(capTyp3)){
			merchUnhldInfo.setChildValue("AC_NO", mainAcNo);
			UnHoldAccount.execute(argsMap,ctx);
			// Success is judged from MSG_CD after its first three characters.
			// "ACM00000".substring(3) is "00000" and passes, and a blank MSG_CD also passes. Any
			// other code is added as the reply and stops processing.
			if(!StringUtils.isBlank(merchUnhldInfo.getChildValue("MSG_CD"))
					&& !StringUtils.equals(merchUnhldInfo.getChildValue("MSG_CD").substring(3), "00000")){
				HiATCUtils.addMsg(ctx, merchUnhldInfo.getChildValue("MSG_CD"), new String[0]);
				return 0;
			}
			
			
		}else{
		// Each given fund type with a non-zero amount gets its own UnHoldAccount call, in the
		// order 1, 2, 3. The node fields are overwritten before each call. The first failing code
		// stops the remaining types, and earlier unfreezes from this request are not reversed
		// here.
		if(!StringUtils.isBlank(capTyp1)){
			HiAmt amt = new HiAmt(amt1);
			if(amt.compareTo(zero)!=0){
				merchUnhldInfo.setChildValue("AC_NO", mainAcNo);
				merchUnhldInfo.setChildValue("CAP_TYP", capTyp1);
				merchUnhldInfo.setChildValue("UN_HLD_AMT", amt1);
				UnHoldAccount.execute(argsMap,ctx);
				if(!StringUtils.isBlank(merchUnhldInfo.getChildValue("MSG_CD"))
						&& !StringUtils.equals(merchUnhldInfo.getChildValue("MSG_CD").substring(3), "00000")){
					HiATCUtils.addMsg(ctx, merchUnhldInfo.getChildValue("MSG_CD"), new String[0]);
					return 0;
				}
			}
		}
		// Same steps for the second fund type and amount.
		if(!StringUtils.isBlank(capTyp2)){
			HiAmt amt = new HiAmt(amt2);
			if(amt.compareTo(zero)!=0){
				merchUnhldInfo.setChildValue("AC_NO", mainAcNo);
				merchUnhldInfo.setChildValue("CAP_TYP", capTyp2);
				merchUnhldInfo.setChildValue("UN_HLD_AMT", amt2);
				UnHoldAccount.execute(argsMap,ctx);
				if(!StringUtils.isBlank(merchUnhldInfo.getChildValue("MSG_CD"))
						&& !StringUtils.equals(merchUnhldInfo.getChildValue("MSG_CD").substring(3), "00000")){
					HiATCUtils.addMsg(ctx, merchUnhldInfo.getChildValue("MSG_CD"), new String[0]);
					return 0;
				}
			}
		}
		// Same steps for the third fund type. A type whose amount is zero is skipped without any
		// message.
		if(!StringUtils.isBlank(capTyp3)){
			HiAmt amt = new HiAmt(amt3);
			if(amt.compareTo(zero)!=0){
				merchUnhldInfo.setChildValue("AC_NO", mainAcNo);
				merchUnhldInfo.setChildValue("CAP_TYP", capTyp3);
				merchUnhldInfo.setChildValue("UN_HLD_AMT", amt3);
				UnHoldAccount.execute(argsMap,ctx);
				if(!StringUtils.isBlank(merchUnhldInfo.getChildValue("MSG_CD"))
						&& !StringUtils.equals(merchUnhldInfo.getChildValue("MSG_CD").substring(3), "00000")){
					HiATCUtils.addMsg(ctx, merchUnhldInfo.getChildValue("MSG_CD"), new String[0]);
					return 0;
				}
			}
		}
		}
		// Reached only when every delegated call passed its MSG_CD check, and reports overall
		// success.
		HiATCUtils.addMsg(ctx, "ACM00000", new String[0]);
		return 0;
	}
}
