/*
 * Stand-in for the platform's message context (com.brinofen.message.HiMessageContext):
 * the current message and the transaction's database access.
 */
package com.brinofen.message;

import com.brinofen.database.HiDataBaseUtil;

public class HiMessageContext {
    private final HiMessage currentMsg;
    private final HiDataBaseUtil dataBaseUtil;

    public HiMessageContext(HiMessage currentMsg, HiDataBaseUtil dataBaseUtil) {
        this.currentMsg = currentMsg;
        this.dataBaseUtil = dataBaseUtil;
    }

    public HiMessage getCurrentMsg() {
        return currentMsg;
    }

    public HiDataBaseUtil getDataBaseUtil() {
        return dataBaseUtil;
    }
}
