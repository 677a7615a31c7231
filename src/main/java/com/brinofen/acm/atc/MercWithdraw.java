/*
 * Withdraws funds from a merchant's main account for up to three capital types. It requires TX_CD
 * and either a usable user number or a merchant id. Blank TX_DT and TX_TM are filled from GWA. The
 * full URMTMINF row, found by user number or by merchant id, is mapped into HiMinfInfo to supply
 * the credit level, province, city, city name and stored user number. That user number selects the
 * type '800' account in ACMTACIN. Each slot with a capital type and a nonzero amount gets these
 * fields written into the input node before MainAccountWithdraw.execute runs, and its OUT_DAT
 * balances are copied to OUT_DAT_n.
 */
package com.brinofen.acm.atc;

import com.brinofen.acmentity.HiMinfInfo;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MercWithdraw {
	/**
	 * Used to skip zero amounts and to flag a negative overdraft amount.
	 */
	private static final HiAmt zero = new HiAmt(0);
	/**
	 * Always returns 0. Success or failure is reported only through messages added to ctx.
	 */
	public static int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		// GWA supplies the transaction date and time when the input leaves them blank.
		HiETF GWA = HiATCUtils.getGWA(ctx);
		Logger log = HiLog.getLogger(msg);
		HiETF root = msg.getETFBody();
		HiETF mercWithdraw = HiBaseUtils.getInputData(argsMap, ctx);
		if (null == mercWithdraw) {
			HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT IS NULL"});
			return 0;
		}
		String usrNo = mercWithdraw.getChildValue("USR_NO");
		String mercNo = mercWithdraw.getChildValue("MERC_ID1");
		String capTyp1 = mercWithdraw.getChildValue("CAP_TYP1");
		String capTyp2 = mercWithdraw.getChildValue("CAP_TYP2");
		String capTyp3 = mercWithdraw.getChildValue("CAP_TYP3");
		String txCd = mercWithdraw.getChildValue("TX_CD");
		String txDt = mercWithdraw.getChildValue("TX_DT");
		String txTm = mercWithdraw.getChildValue("TX_TM");
		// 未上送交易日期、时间时取GWA中的值
		if(StringUtils.isBlank(txDt)){
			txDt = GWA.getChildValue("TX_DT");
		}
		if(StringUtils.isBlank(txTm)){
			txTm = GWA.getChildValue("TX_TM");
		}
		if(StringUtils.isBlank(txCd)){
			// Only this exit also writes MSG_CD into the input node, as well as adding the
			// message.
			mercWithdraw.setChildValue("MSG_CD", "ACM20075");
			HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.TX_CD IS NULL"});
			return 0;
		}

		// A user number of "0" is treated like a blank one, and in that case a merchant id becomes
		// mandatory.
		if(StringUtils.isBlank(usrNo) || StringUtils.equals(usrNo, "0")){
			if(StringUtils.isBlank(mercNo)){
				HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.MERC_ID IS NULL"});
				HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.USR_NO IS NULL"});
				return 0;
			}
		}
		if(StringUtils.isBlank(capTyp1) && StringUtils.isBlank(capTyp2) && StringUtils.isBlank(capTyp3)){
			HiATCUtils.addMsg(ctx, "ACM20074", new String[] { "INP_DAT.CAP_TYP IS NULL"});
			return 0;
		}
		
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		String sqlQryMercInfo = null;
		List mercInfoList = null;
		//通过MERC_ID或者USR_NO得到MERC_ID或者USR_NO 等 
		if(!StringUtils.isBlank(usrNo) && !StringUtils.equals(usrNo, "0")){
			// A usable user number takes priority for the lookup; otherwise the merchant id is
			// used.
			sqlQryMercInfo = "SELECT * FROM URMTMINF WHERE USR_NO = ?";
			if(log.isInfoEnabled()){
				log.info("Execute SQL:[" + sqlQryMercInfo + "][" + usrNo + "]");
			}
			mercInfoList = dbUtil.execQueryBind(sqlQryMercInfo, new String[]{usrNo});
		}else{
			sqlQryMercInfo = "SELECT * FROM URMTMINF WHERE MERC_ID = ?";
			if(log.isInfoEnabled()){
				log.info("Execute SQL:[" + sqlQryMercInfo + "][" + mercNo + "]");
			}
			mercInfoList = dbUtil.execQueryBind(sqlQryMercInfo, new String[]{mercNo});
		}
		// If no merchant row matches, the request stops with ACM20090.
		if(mercInfoList.size() == 0){
			HiATCUtils.addMsg(ctx, "ACM20090", new String[]{});
			return 0;
		}
		HiMinfInfo minfObj = new HiMinfInfo();
		// Only the first row is used. Its columns are copied onto the HiMinfInfo object, and the
		// getters below read them from there.
		HiATCUtils.MapToObj((HashMap)mercInfoList.get(0), minfObj);
		String credLvl = minfObj.getCRED_LVL();
		String mercProv = minfObj.getMERC_PROV();
		String mercCity = minfObj.getMERC_CITY();
		String mercCityNm = minfObj.getMERC_CITY_NM();
		// The stored user number replaces the input one. This lets a request given only a merchant
		// id still find the account, and the value is written back as USR_NO in each slot.
		usrNo = minfObj.getUSR_NO();
			
		//得到主账户信息
		String qryMainAcInfo = "SELECT AC_NO FROM ACMTACIN WHERE USR_NO = ? AND AC_TYP = '800'";
		if(log.isInfoEnabled()){
			log.info("Execute SQL:[" + qryMainAcInfo + "][" + usrNo + "]");
		}
        // The first type '800' account for the user supplies AC_NO for all slots.
        List mainAcInfoList = dbUtil.execQueryBind(qryMainAcInfo, new String[]{usrNo});
        if(null == mainAcInfoList || mainAcInfoList.size() == 0){
    		HiATCUtils.addMsg(ctx, "ACM20034", new String[]{});
    		return 0;
        }
        Map mainAcInfoMap = (Map)mainAcInfoList.get(0);
        String acNo = (String)mainAcInfoMap.get("AC_NO");
        		
		if(StringUtils.isBlank(capTyp1) && StringUtils.isBlank(capTyp2) && StringUtils.isBlank(capTyp3)){
			HiATCUtils.addMsg(ctx, "ACM20074", new String[]{});
			return 0;
		}
		
		//总共3类资金，分别处理
		for (int i = 1; i <= 3; i++) {
			// Slot i uses CAP_TYPi and AMTi; for example, i=3 reads CAP_TYP3 and AMT3.
			String capTyp = mercWithdraw.getChildValue("CAP_TYP" + i);
			String amt = mercWithdraw.getChildValue("AMT" + i);
			// A type with no amount aborts the request, although withdrawals for earlier slots may
			// already have run.
			if (!StringUtils.isBlank(capTyp)
					&& StringUtils.isBlank(amt)) {
				HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.AMT" });
				return 0;
			}
			// An amount with no type fails only when it is nonzero; an amount of "0" with no type
			// is skipped.
			if (StringUtils.isBlank(capTyp)
					&& !StringUtils.isBlank(amt)
					&& new HiAmt(amt).compareTo(zero) != 0) {
				HiATCUtils.addMsg(ctx, "ACM20075", new String[] { "INP_DAT.CAP_TYP" });
				return 0;
			}
			// 无资金类型且无金额时、或金额为0时跳过
			if (StringUtils.isBlank(capTyp) && (StringUtils.isBlank(amt) || new HiAmt(amt).compareTo(zero) == 0)) {
				continue;
			}else if(StringUtils.isBlank(capTyp) || new HiAmt(amt).compareTo(zero) == 0){
				// A typed slot with a zero amount is skipped as well, so no withdrawal is made for
				// it.
				continue;
			}
			
			//设置上送核心的字段
			mercWithdraw.setChildValue("AC_NO", acNo);
			// The single unnumbered fields are overwritten on each pass, so each sub-call sees
			// just the current slot along with the merchant attributes.
			mercWithdraw.setChildValue("CAP_TYP", capTyp);
			mercWithdraw.setChildValue("AMT", amt);
			mercWithdraw.setChildValue("CRED_LVL", credLvl);
			mercWithdraw.setChildValue("USR_NO", usrNo);
			mercWithdraw.setChildValue("USR_PROV", mercProv);
			mercWithdraw.setChildValue("USR_CITY", mercCity);
			mercWithdraw.setChildValue("USR_CITY_NM", mercCityNm);
			
			//调用主账户出金子服务（ACM)，返回到核心出金
			MainAccountWithdraw.execute(argsMap, ctx);
			//核心交易失败
			if (!StringUtils.isBlank(mercWithdraw.getChildValue("MSG_CD")) && 
					!StringUtils.equals(mercWithdraw.getChildValue("MSG_CD").substring(3), "00000")) {
				// Only the part after the first three characters is compared with "00000", so
				// ACM00000 continues and any other code stops. A blank MSG_CD counts as success.
				return 0;
			}
			
			//核心交易成功
			if (null == root.getChildNode("OUT_DAT")) {
				// A successful sub-call is expected to leave OUT_DAT in the message body; without
				// it the request ends with ACM20107.
				HiATCUtils.addMsg(ctx, "ACM20107",
						new String[] {});
				return 0;
			}

			// 组到/OUT_DAT_[i]/下，上送限定字段

			root.setGrandChildNode("OUT_DAT_" + i + "." + "CAP_TYP", root
					.getChildNode("OUT_DAT").getChildValue("CAP_TYP"));
			// Each slot's balances are copied from OUT_DAT into its own OUT_DAT_i node before the
			// next sub-call.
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
			if (new HiAmt(root.getChildNode("OUT_DAT").getChildValue("OD_AMT")).compareTo(zero) < 0) {
				// A negative overdraft amount adds ACM20005 but does not stop the remaining slots.
				HiATCUtils.addMsg(ctx, "ACM20005", new String[] {});
			}
			
		}
		// ACM00000 is added once every slot has been processed or skipped, even if ACM20005 was
		// added earlier.
		HiATCUtils.addMsg(ctx, "ACM00000", new String[] {});	
		return 0;
	}
}
