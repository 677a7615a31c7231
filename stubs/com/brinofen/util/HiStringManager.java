/*
 * Stand-in for the platform's message-text manager (com.brinofen.util.HiStringManager);
 * the components only obtain it.
 */
package com.brinofen.util;

public class HiStringManager {
    private static final HiStringManager MANAGER = new HiStringManager();

    public static HiStringManager getManager() {
        return MANAGER;
    }
}
