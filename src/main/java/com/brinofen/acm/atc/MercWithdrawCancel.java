/*
 * Reverses a merchant withdrawal for up to three capital types. The input needs an old user number
 * or merchant id and at least one OLD_CAP_TYPn. A blank or "0" user number is resolved from
 * URMTMINF by merchant id, then the user's type '800' account is taken from ACMTACIN. For each
 * slot with a type and a nonzero amount, OLD_AC_NO, OLD_CAP_TYP and OLD_AMT are written into the
 * input node and MainAccountWithdrawCancel.execute runs with the same argsMap and ctx. The call's
 * MSG_CD decides whether to continue, and its OUT_DAT balances are copied into OUT_DAT_n.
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

public class MercWithdrawCancel {

	/**
	 * Used to treat zero amounts as absent and to detect a negative overdraft amount.
	 */
	private static final HiAmt zero = new HiAmt(0);
	/**
	 * Returns 0 on every path; callers have to read the messages in ctx to learn the result.
	 */
	public static int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		HiETF root = msg.getETFBody();
		// The loop later writes the per-slot fields into this node and reads MSG_CD from it.
		HiETF mercWithdrawCancel = HiBaseUtils.getInputData(argsMap, ctx);
		if (null == mercWithdrawCancel) {
			HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT IS NULL"});
			return 0;
		}
		String usrNo = mercWithdrawCancel.getChildValue("OLD_USR_NO");
		String mercNo = mercWithdrawCancel.getChildValue("OLD_MERC_ID1");
		String capTyp1 = mercWithdrawCancel.getChildValue("OLD_CAP_TYP1");
		String capTyp2 = mercWithdrawCancel.getChildValue("OLD_CAP_TYP2");
		String capTyp3 = mercWithdrawCancel.getChildValue("OLD_CAP_TYP3");
		// Only one identifier is needed. Both messages are added only when neither is given.
		if(StringUtils.isBlank(usrNo) && StringUtils.isBlank(mercNo)){
			HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.OLD_MERC_ID IS NULL"});
			HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.OLD_USR_NO IS NULL"});
			return 0;
		}
		// At least one old capital type must be present; the amounts are validated slot by slot.
		if(StringUtils.isBlank(capTyp1) && StringUtils.isBlank(capTyp2) && StringUtils.isBlank(capTyp3)){
			HiATCUtils.addMsg(ctx, "ACM20074", new String[]{});
			return 0;
		}
		
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		
		//通过MERC_ID得到USR_NO 
		if(StringUtils.isBlank(usrNo) || StringUtils.equals(usrNo, "0")){
			// Runs when the user number is blank or "0". The first matching row's USR_NO replaces
			// it.
			String sqlQryUserInfo = "SELECT USR_NO FROM URMTMINF WHERE MERC_ID = ?";
			if(log.isInfoEnabled()){
				log.info("Execute SQL:[" + sqlQryUserInfo + "][" + mercNo + "]");
			}
			List userInfoList = dbUtil.execQueryBind(sqlQryUserInfo, new String[]{mercNo});
			// If no merchant row matches, the request stops with ACM20090.
			if(userInfoList.size() == 0){
				HiATCUtils.addMsg(ctx, "ACM20090", new String[]{});
				return 0;
			}
			Map userInfoMap = (Map)userInfoList.get(0);
			usrNo = (String)userInfoMap.get("USR_NO");
		}
		
		//得到主账户信息
		String qryMainAcInfo = "SELECT AC_NO FROM ACMTACIN WHERE USR_NO = ? AND AC_TYP = '800'";
		if(log.isInfoEnabled()){
			log.info("Execute SQL:[" + qryMainAcInfo + "][" + usrNo + "]");
		}
        // The first type '800' account is used as OLD_AC_NO for every slot.
        List mainAcInfoList = dbUtil.execQueryBind(qryMainAcInfo, new String[]{usrNo});
        if(null == mainAcInfoList || mainAcInfoList.size() == 0){
			HiATCUtils.addMsg(ctx, "ACM20034", new String[]{});
			return 0;
        }
        Map mainAcInfoMap = (Map)mainAcInfoList.get(0);
        String acNo = (String)mainAcInfoMap.get("AC_NO");
         		
		for (int i = 1; i <= 3; i++) {
			// Slot i reads OLD_CAP_TYPi and OLD_AMTi; for example, i=1 reads OLD_CAP_TYP1 and
			// OLD_AMT1.
			String capTyp = mercWithdrawCancel.getChildValue("OLD_CAP_TYP" + i);
			String amt = mercWithdrawCancel.getChildValue("OLD_AMT" + i);
			// A missing amount for a given type stops the request here, after any earlier slot's
			// reversal has already run.
			if (!StringUtils.isBlank(capTyp)
					&& StringUtils.isBlank(amt)) {
				HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.OLD_AMT IS NULL"});
				return 0;
			}
			// An amount with no type is an error only if it is nonzero; a zero amount is skipped
			// instead.
			if (StringUtils.isBlank(capTyp)
					&& !StringUtils.isBlank(amt)
					&& new HiAmt(amt).compareTo(zero) != 0) {
				HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.OLD_CAP_TYP IS NULL"});
				return 0;
			}
			// 无资金类型且无金额时、或金额为0时跳过
			if (StringUtils.isBlank(capTyp) && (StringUtils.isBlank(amt) || new HiAmt(amt).compareTo(zero) == 0)) {
				continue;
			}else if(StringUtils.isBlank(capTyp) || new HiAmt(amt).compareTo(zero) == 0){
				// A typed slot with a zero amount is skipped, so no reversal is sent for it.
				continue;
			}
			
			//设置上送核心的字段
			mercWithdrawCancel.setChildValue("OLD_AC_NO", acNo);
			// These fields are overwritten on each pass, so each sub-call handles exactly one
			// slot.
			mercWithdrawCancel.setChildValue("OLD_CAP_TYP", capTyp);
			mercWithdrawCancel.setChildValue("OLD_AMT", amt);
			//调用主账户出金子服务（ACM)
			MainAccountWithdrawCancel.execute(argsMap, ctx);
			//核心交易失败
			if (!StringUtils.isBlank(mercWithdrawCancel.getChildValue("MSG_CD")) && 
					!StringUtils.equals(mercWithdrawCancel.getChildValue("MSG_CD").substring(3), "00000")) {
				// A MSG_CD whose part after the first three characters is not "00000" stops
				// processing. A blank MSG_CD is accepted.
				return 0;
			}

			//核心交易成功
			if (null == root.getChildNode("OUT_DAT")) {
				// Without OUT_DAT from the sub-call there are no balances to copy, so the request
				// ends with ACM20107.
				HiATCUtils.addMsg(ctx, "ACM20107",
						new String[] {});
				return 0;
			}

			// 组到/OUT_DAT_[i]/下

			root.setGrandChildNode("OUT_DAT_" + i + "." + "CAP_TYP", root
					.getChildNode("OUT_DAT").getChildValue("CAP_TYP"));
			// The balances are copied into OUT_DAT_i so that each slot keeps its own result after
			// the next sub-call.
			root.setGrandChildNode("OUT_DAT_" + i + "." + "CUR_AC_BAL", root
					.getChildNode("OUT_DAT").getChildValue("CUR_AC_BAL"));
			root.setGrandChildNode(
					"OUT_DAT_" + i + "." + "UAVA_BAL",
					root.getChildNode("OUT_DAT").getChildValue("UAVA_BAL"));
			root.setGrandChildNode("OUT_DAT_" + i + "." + "OD_AMT", root
					.getChildNode("OUT_DAT").getChildValue("OD_AMT"));
			root.setGrandChildNode(
					"OUT_DAT_" + i + "." + "NOT_TX_AVA_BAL", root
							.getChildNode("OUT_DAT").getChildValue("NOT_TX_AVA_BAL"));
			root.setGrandChildNode("OUT_DAT_" + i + "." + "BAL",
					root.getChildNode("OUT_DAT").getChildValue("BAL"));

			// 非透支账户透支金额应>=0
			if (new HiAmt(root.getChildNode("OUT_DAT").getChildValue("OD_AMT"))
					.compareTo(zero) < 0) {
				// A negative OD_AMT adds ACM20005 but does not end the loop.
				HiATCUtils.addMsg(ctx, "ACM20005", new String[] {});
			}
		}
		
		// Added after all three slots have been processed or skipped.
		HiATCUtils.addMsg(ctx, "ACM00000", new String[] {});		
		return 0;
	}
}
