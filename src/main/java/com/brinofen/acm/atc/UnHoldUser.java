/*
 * Unfreezes funds for an individual user. It checks the input node, takes the user number from the
 * mobile number when none is given, finds the user's account of type '100', and passes each
 * unfreeze to UnHoldAccount.execute. Account number, fund type and amount travel on the shared
 * input node, and the outcome is read back from its MSG_CD child. The method always returns 0 and
 * reports results only as codes added through HiATCUtils.addMsg.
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
 * 个人用户资金解冻
 */
public class UnHoldUser {
	
	/**
	 * Zero amount shared by all calls. It is the default for blank amounts and the baseline for
	 * every zero check.
	 */
	private static final HiAmt zero = new HiAmt(0);

	@SuppressWarnings("unchecked")
	public static int execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		//输入报文
		HiETF userUnHldInfo = HiBaseUtils.getInputData(argsMap, ctx);
		if(userUnHldInfo == null){
			HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT IS NULL" });
			return 0;
		}
		//解析输入报文
		String mobilNo = userUnHldInfo.getChildValue("MBL_NO");	//手机号
		String usrNo = userUnHldInfo.getChildValue("USR_NO");		//用户号
		String capTyp1 = userUnHldInfo.getChildValue("CAP_TYP1");	//资金类型1	
		String capTyp2 = userUnHldInfo.getChildValue("CAP_TYP2");	//资金类型2	
		String capTyp3 = userUnHldInfo.getChildValue("CAP_TYP3");	//资金类型3
		String amt1 = userUnHldInfo.getChildValue("AMT1");			//解冻金额1	
		String amt2 = userUnHldInfo.getChildValue("AMT2");			//解冻金额2	
		String amt3 = userUnHldInfo.getChildValue("AMT3");			//解冻金额3
		
		// Either the mobile number or the user number must be present, since the mobile number can
		// be used to find the user number later.
		if(StringUtils.isBlank(mobilNo) && StringUtils.isBlank(usrNo)){
			HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.USR_NO IS NULL" });
			HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.MBL_NO IS NULL" });
			return 0;
		}
		
		// When all three amount fields are blank, this path reports ACM20097. When amounts are
		// present but all equal zero, the check below reports ACM20075.
		if(StringUtils.isBlank(amt1) && StringUtils.isBlank(amt2) && StringUtils.isBlank(amt3)){
			HiATCUtils.addMsg(ctx, "ACM20097", new String[] { "AMT IS ZERO" });
			return 0;
		}
		
		// Blank amounts are left at zero, so input like AMT2="0.00" with the others blank yields
		// three zeros and is rejected below.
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
		if((objAmt1.compareTo(zero)==0) && (objAmt2.compareTo(zero)==0) && (objAmt3.compareTo(zero)==0)){
			HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "AMT NOT INPUT" });
			return 0;
		}
	
		
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		/**
		 * 查询用户基本信息
		 */
		if(StringUtils.isBlank(usrNo)){
			// This runs only without a user number. The first URMTPINF row for the mobile number
			// supplies it, and no row ends with ACM20090.
			String sqlQryUserInfo = "SELECT USR_NO FROM URMTPINF WHERE MBL_NO = ?";
			if (log.isInfoEnabled())
				log.info("Execute SQL:[" + sqlQryUserInfo + "][" + mobilNo + "]");
			List userInfoList = dbUtil.execQueryBind(sqlQryUserInfo, new String[]{mobilNo});
			if(userInfoList.size() == 0){
				HiATCUtils.addMsg(ctx, "ACM20090", new String[0]);
				return 0;
			}
			Map userInfoMap = (Map) userInfoList.get(0);
			usrNo = (String) userInfoMap.get("USR_NO");
		}
		
		/**
		 * 查询用户编号对应的主账户AC_NO
		 */
		String qryMainAcInfo = "SELECT AC_NO FROM ACMTACIN WHERE USR_NO = ? AND AC_TYP = '100'";
		if (log.isInfoEnabled())
			log.info("Execute SQL:[" + qryMainAcInfo + "][" + usrNo + "]");
		// Only the first matching type '100' account is used. A null or empty result ends with
		// ACM20034.
		List mainAcInfoList = dbUtil.execQueryBind(qryMainAcInfo, new String[]{usrNo});
		if(null == mainAcInfoList || mainAcInfoList.size()== 0){
			HiATCUtils.addMsg(ctx, "ACM20034", new String[0]);
			return 0;
		}
		Map mainAcInfoMap = (Map)mainAcInfoList.get(0);
		String mainAcNo = (String)mainAcInfoMap.get("AC_NO");

		// Without any fund type, one unfreeze runs against the main account. This method sets only
		// AC_NO on the node before the call.
		if(StringUtils.isBlank(capTyp1) && StringUtils.isBlank(capTyp2) && StringUtils.isBlank(capTyp3)){
			userUnHldInfo.setChildValue("AC_NO", mainAcNo);
			UnHoldAccount.execute(argsMap,ctx);
			// The tail of MSG_CD after its first three characters must be "00000". For example,
			// "ACM00000" passes, while any other code is reported and ends processing. A blank
			// MSG_CD counts as success.
			if(!StringUtils.isBlank(userUnHldInfo.getChildValue("MSG_CD"))
					&& !StringUtils.equals(userUnHldInfo.getChildValue("MSG_CD").substring(3), "00000")){
				HiATCUtils.addMsg(ctx, userUnHldInfo.getChildValue("MSG_CD"), new String[0]);
				return 0;
			}
		}else{
			// Each given fund type whose amount is non-zero is unfrozen by its own call, in the
			// order 1, 2, 3. The node's AC_NO, CAP_TYP and UN_HLD_AMT are rewritten before each
			// call. A failure returns at once, and earlier successful calls stay in place.
			if(!StringUtils.isBlank(capTyp1)){
				HiAmt amt = new HiAmt(amt1);
				if(amt.compareTo(zero)!=0){
					userUnHldInfo.setChildValue("AC_NO", mainAcNo);
					userUnHldInfo.setChildValue("CAP_TYP", capTyp1);
					userUnHldInfo.setChildValue("UN_HLD_AMT", amt1);
					UnHoldAccount.execute(argsMap,ctx);
					if(!StringUtils.isBlank(userUnHldInfo.getChildValue("MSG_CD"))
							&& !StringUtils.equals(userUnHldInfo.getChildValue("MSG_CD").substring(3), "00000")){
						HiATCUtils.addMsg(ctx, userUnHldInfo.getChildValue("MSG_CD"), new String[0]);
						return 0;
					}
				}
			}
			// Same steps for the second fund type and its amount.
			if(!StringUtils.isBlank(capTyp2)){
				HiAmt amt = new HiAmt(amt2);
				if(amt.compareTo(zero)!=0){
					userUnHldInfo.setChildValue("AC_NO", mainAcNo);
					userUnHldInfo.setChildValue("CAP_TYP", capTyp2);
					userUnHldInfo.setChildValue("UN_HLD_AMT", amt2);
					UnHoldAccount.execute(argsMap,ctx);
					if(!StringUtils.isBlank(userUnHldInfo.getChildValue("MSG_CD"))
							&& !StringUtils.equals(userUnHldInfo.getChildValue("MSG_CD").substring(3), "00000")){
						HiATCUtils.addMsg(ctx, userUnHldInfo.getChildValue("MSG_CD"), new String[0]);
						return 0;
					}
				}
			}
			// Same steps for the third fund type. A zero amount skips the call without adding a
			// message.
			if(!StringUtils.isBlank(capTyp3)){
				HiAmt amt = new HiAmt(amt3);
				if(amt.compareTo(zero)!=0){
					userUnHldInfo.setChildValue("AC_NO", mainAcNo);
					userUnHldInfo.setChildValue("CAP_TYP", capTyp3);
					userUnHldInfo.setChildValue("UN_HLD_AMT", amt3);
					UnHoldAccount.execute(argsMap,ctx);
					if(!StringUtils.isBlank(userUnHldInfo.getChildValue("MSG_CD"))
							&& !StringUtils.equals(userUnHldInfo.getChildValue("MSG_CD").substring(3), "00000")){
						HiATCUtils.addMsg(ctx, userUnHldInfo.getChildValue("MSG_CD"), new String[0]);
						return 0;
					}
				}
			}
		
		}
		
		// Reached only when every delegated call passed its check. The success code is added once
		// for the whole request.
		HiATCUtils.addMsg(ctx, "ACM00000", new String[0]);
		return 0;
	}
}
