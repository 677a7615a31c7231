/*
 * Stand-in for the platform's money amount (com.brinofen.atc.common.HiAmt): immutable,
 * two decimals; a null or blank figure is 0.
 */
package com.brinofen.atc.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class HiAmt implements Comparable<HiAmt> {
    private final BigDecimal value;

    public HiAmt(int amt) {
        this(BigDecimal.valueOf(amt));
    }

    public HiAmt(String amt) {
        this(null == amt || amt.trim().length() == 0 ? BigDecimal.ZERO : new BigDecimal(amt.trim()));
    }

    private HiAmt(BigDecimal amt) {
        value = amt.setScale(2, RoundingMode.HALF_UP);
    }

    public HiAmt add(HiAmt amt) {
        return new HiAmt(value.add(amt.value));
    }

    public HiAmt sub(HiAmt amt) {
        return new HiAmt(value.subtract(amt.value));
    }

    public HiAmt max(HiAmt amt) {
        return compareTo(amt) >= 0 ? this : amt;
    }

    public int compareTo(HiAmt amt) {
        return value.compareTo(amt.value);
    }

    public String toString() {
        return value.toPlainString();
    }
}
