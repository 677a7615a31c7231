/*
 * Stand-in for the platform's logger factory (com.brinofen.hilog4j.HiLog).
 */
package com.brinofen.hilog4j;

import com.brinofen.message.HiMessage;

public class HiLog {
    public static Logger getLogger(HiMessage msg) {
        return new Logger(java.util.logging.Logger.getLogger("com.brinofen.acm"));
    }
}
