/*
 * Stand-in for the platform's component helpers (com.brinofen.atc.common.HiATCUtils):
 * the GWA header, the answer code, and copying a row map onto a bean.
 */
package com.brinofen.atc.common;

import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;

import java.lang.reflect.Method;
import java.util.Map;

public class HiATCUtils {
    public static HiETF getGWA(HiMessageContext ctx) {
        return ctx.getCurrentMsg().getETFBody().getChildNode("GWA");
    }

    public static void addMsg(HiMessageContext ctx, String code) {
        addMsg(ctx, code, new String[] {});
    }

    public static void addMsg(HiMessageContext ctx, String code, String text) {
        addMsg(ctx, code, new String[] { text });
    }

    /** Records the answer in GWA: MSG_CD and MSG_INF; the last call stands. */
    public static void addMsg(HiMessageContext ctx, String code, String[] args) {
        HiETF gwa = getGWA(ctx);
        gwa.setChildValue("MSG_CD", code);
        StringBuilder text = new StringBuilder();
        for (String arg : args) {
            text.append(text.length() == 0 ? "" : ";").append(arg);
        }
        gwa.setChildValue("MSG_INF", text.toString());
    }

    /** Calls setK(value) for each key K of the map that the bean has a setter for. */
    public static void MapToObj(Map map, Object bean) {
        for (Object key : map.keySet()) {
            try {
                Method setter = bean.getClass().getMethod("set" + key, String.class);
                setter.invoke(bean, map.get(key));
            } catch (NoSuchMethodException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
