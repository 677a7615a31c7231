/*
 * Records a hold on an internal account. execute reads the input node and requires AC_NO, CAP_TYP,
 * RVS_NO_TYP, RVS_NO, TX_CD and AMT. It loads the account row from ACMTINIF and accepts it only
 * when IN_AC_STS is "0". It then inserts a HiIncnInfo row built from the input, the account's
 * balance direction, and the accounting date and journal number held in GWA. Every path returns 0,
 * and the outcome is reported through HiATCUtils.addMsg; account and insert failures also write
 * MSG_CD on the input node.
 */
package com.brinofen.acm.atc;

import com.brinofen.acm.HiACMMessageCode;
import com.brinofen.acmentity.HiIncnInfo;
import com.brinofen.acmentity.HiInifInfo;
import com.brinofen.atc.common.HiATCUtils;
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

import org.apache.commons.lang.StringUtils;

/**
 * 内部账户冻结
 * */
public class HoldInnerAccount {

	public static int execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException {

		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		HiETF GWA = HiATCUtils.getGWA(ctx);
		HiETF root = msg.getETFBody();

		if (log.isInfo2Enabled()) {
			log.info("HOLD INNERACCOUNT!");
		}
		// When no input node exists, an empty INP_DAT node is appended under the message body so
		// that MSG_CD has a node to be written on.
		HiETF holdInfo = HiBaseUtils.getInputData(argsMap, ctx);
		if (holdInfo == null) {
			holdInfo = root.appendNode("INP_DAT");
			holdInfo.setChildValue("MSG_CD",
					HiACMMessageCode.PARAM_IS_NULL);
			HiATCUtils.addMsg(ctx, HiACMMessageCode.PARAM_IS_NULL,
					"INP_DAT IS NULL");
			return 0;
		}
		// RMK is read but never checked, so the record may carry a blank remark; every other field
		// read here must be non-blank.
		String acNo = holdInfo.getChildValue("AC_NO");// 账号
		String capTyp = holdInfo.getChildValue("CAP_TYP");// 资金类型
		String rvsNoTyp = holdInfo.getChildValue("RVS_NO_TYP");// 原业务编号类型
		String rvsNo = holdInfo.getChildValue("RVS_NO");// 原业务编号

		String txCd = holdInfo.getChildValue("TX_CD");// 交易代码
		String rmk = holdInfo.getChildValue("RMK");// 摘要
		String txAmt = holdInfo.getChildValue("AMT");// 金额

		
		// Checks run in field order and stop at the first blank one, so at most one PARAM_IS_NULL
		// message is added per call.
		if (StringUtils.isBlank(acNo)) {
			HiATCUtils.addMsg(ctx,
					HiACMMessageCode.PARAM_IS_NULL, "AC_NO IS NULL");
			return 0;
		}
		if (StringUtils.isBlank(capTyp)) {
			HiATCUtils.addMsg(ctx,
					HiACMMessageCode.PARAM_IS_NULL, "CAP_TYP IS NULL");
			return 0;
		}

		if (StringUtils.isBlank(rvsNoTyp)) {
			HiATCUtils.addMsg(ctx,
					HiACMMessageCode.PARAM_IS_NULL, "RVS_NO_TYP IS NULL");
			return 0;
		}

		if (StringUtils.isBlank(rvsNo)) {
			HiATCUtils.addMsg(ctx,
					HiACMMessageCode.PARAM_IS_NULL, "RVS_NO IS NULL");
			return 0;
		}

		if (StringUtils.isBlank(txCd) ) {
			HiATCUtils.addMsg(ctx,
					HiACMMessageCode.PARAM_IS_NULL, "TX_CD IS NULL");
			return 0;
		}

		

		if (StringUtils.isBlank(txAmt)) {
			HiATCUtils.addMsg(ctx,
					HiACMMessageCode.PARAM_IS_NULL, "AMT IS NULL");
			return 0;
		}
		
		
		
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		String sqlInnerAcInfo = "SELECT * FROM ACMTINIF "
				+ "WHERE AC_NO = ?";

		if (log.isInfoEnabled()) {
			log.info("Execute SQL:[" + sqlInnerAcInfo + "][" + acNo + "]");
		}
		List innerAcInfoList = dbUtil.execQueryBind(sqlInnerAcInfo,
				new String[] { acNo });

		HiInifInfo innerAcInfObj = new HiInifInfo();
		// Exactly one row is required: a null list, an empty result, or two or more rows for the
		// same AC_NO are all reported as AC_NOT_EXIST.
		if (null != innerAcInfoList && innerAcInfoList.size() == 1) {
			// inner account query and status check
			HiATCUtils.MapToObj((HashMap) innerAcInfoList.get(0),
					innerAcInfObj);
			// Only status "0" is accepted; any other value, including null, stops with
			// AC_STS_NOT_NORMAL before anything is inserted.
			if (!StringUtils.equals(innerAcInfObj.getIN_AC_STS(), "0")) {
				holdInfo.setChildValue("MSG_CD",
						HiACMMessageCode.AC_STS_NOT_NORMAL);
				HiATCUtils.addMsg(ctx,
						HiACMMessageCode.AC_STS_NOT_NORMAL);
				return 0;
			}

		} else {
			holdInfo.setChildValue("MSG_CD", HiACMMessageCode.AC_NOT_EXIST);
			HiATCUtils.addMsg(ctx, HiACMMessageCode.AC_NOT_EXIST);
			return 0;
		}
		
		// The account's balance direction is copied onto the hold record as BAL_DC_FLG.
		String balDcFlg = innerAcInfObj.getIAC_BAL_DRT();
		
		// AC_DT and JRN_NO come from GWA, not from the input, and AC_DT fills both the record's
		// AC_DT and its RVS_DT.
		String acDt = GWA.getChildValue("AC_DT");
		String jrnNo = GWA.getChildValue("JRN_NO");
		
		HiIncnInfo incnObj = new HiIncnInfo();

		incnObj.setAC_NO(acNo);
		incnObj.setAC_DT(acDt);
		incnObj.setBAL_DC_FLG(balDcFlg);
		incnObj.setCAP_TYP(capTyp);
		incnObj.setCCY("CNY");
		incnObj.setEXP_DT("99991231");
		incnObj.setRMK(rmk);
		// RVS_AMT and RVS_BAL both start at the requested amount, stored as the input string
		// without parsing; for AMT "500.00" both hold "500.00".
		incnObj.setRVS_AMT(txAmt);
		incnObj.setRVS_BAL(txAmt);

		incnObj.setRVS_DT(acDt);
		incnObj.setRVS_JRN(jrnNo);

		incnObj.setRVS_NO(rvsNo);

		incnObj.setRVS_NO_TYP(rvsNoTyp);
		incnObj.setRVS_STS("3");
		incnObj.setTX_CD(txCd);
		
		
		int retCd = HiBaseUtils.insertRecord(ctx, incnObj);//插入内部账冻结表
		
		// A non-positive count from insertRecord is treated as a failed insert.
		if (retCd <= 0){
			holdInfo.setChildValue("MSG_CD",HiACMMessageCode.INSERT_OPER_ERR);
			HiATCUtils.addMsg(ctx,HiACMMessageCode.INSERT_OPER_ERR);
			return 0;
		}
		HiATCUtils.addMsg(ctx, HiACMMessageCode.ACM_SUCC);
		return 0;
	}
}
