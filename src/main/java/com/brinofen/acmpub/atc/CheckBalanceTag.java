/*
 * Recomputes the tag with CreatBalanceTag and compares it with balTag; a null balTag never
 * matches.
 */
package com.brinofen.acmpub.atc;

import com.brinofen.atc.common.HiAmt;

import org.apache.commons.lang.StringUtils;

/**
 * 校验余额标记：余额标记与账号、资金类型、余额是否匹配。
 */
public class CheckBalanceTag {
    public static boolean execute(String acNo, String capTyp, HiAmt bal, String balTag) {
        return StringUtils.equals(CreatBalanceTag.execute(acNo, capTyp, bal), balTag);
    }
}
