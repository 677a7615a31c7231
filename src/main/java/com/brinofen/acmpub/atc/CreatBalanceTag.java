/*
 * Builds the tag as the MD5 digest of acNo, capTyp and bal joined by "|" and encoded in UTF-8,
 * written as 32 upper-case hex digits.
 */
package com.brinofen.acmpub.atc;

import com.brinofen.atc.common.HiAmt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 生成余额标记：账号、资金类型、余额的校验值，余额被本系统以外修改时校验不通过。
 */
public class CreatBalanceTag {
    public static String execute(String acNo, String capTyp, HiAmt bal) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    (acNo + "|" + capTyp + "|" + bal).getBytes(StandardCharsets.UTF_8));
            StringBuilder tag = new StringBuilder();
            for (byte b : digest) {
                // %02X on a Byte formats it as unsigned, so each byte gives exactly two digits.
                tag.append(String.format("%02X", b));
            }
            return tag.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
