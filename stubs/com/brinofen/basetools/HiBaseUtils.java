/*
 * Stand-in for the platform's base tools (com.brinofen.basetools.HiBaseUtils): the
 * message's input and output nodes, and writing a table bean (HiXxxxInfo is table
 * ACMTXXXX) through the context's database.
 */
package com.brinofen.basetools;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HiBaseUtils {
    public static HiETF getInputData(HiATLParam argsMap, HiMessageContext ctx) {
        return ctx.getCurrentMsg().getETFBody().getChildNode("INP_DAT");
    }

    public static HiETF getOutputData(HiMessageContext ctx) {
        HiETF body = ctx.getCurrentMsg().getETFBody();
        HiETF out = body.getChildNode("OUT_DAT");
        return null == out ? body.appendNode("OUT_DAT") : out;
    }

    public static String getTimStamper() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    public static int insertRecord(HiMessageContext ctx, Object bean) throws HiException {
        Map<String, String> cols = columns(bean);
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String col : cols.keySet()) {
            names.append(names.length() == 0 ? "" : ",").append(col);
            marks.append(marks.length() == 0 ? "?" : ",?");
        }
        String sql = "INSERT INTO " + table(bean) + " (" + names + ") VALUES (" + marks + ")";
        return ctx.getDataBaseUtil().execUpdateBind(sql, cols.values().toArray(new String[0]));
    }

    /** Sets the bean's non-null columns WHERE each column of condList equals the bean's value. */
    public static int updateRecord(HiMessageContext ctx, Object bean, List<String> condList) throws HiException {
        Map<String, String> cols = columns(bean);
        StringBuilder sql = new StringBuilder("UPDATE " + table(bean) + " SET ");
        List<String> args = new ArrayList<String>();
        for (Map.Entry<String, String> col : cols.entrySet()) {
            sql.append(args.isEmpty() ? "" : ",").append(col.getKey()).append(" = ?");
            args.add(col.getValue());
        }
        for (int i = 0; i < condList.size(); i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(condList.get(i)).append(" = ?");
            args.add(cols.get(condList.get(i)));
        }
        return ctx.getDataBaseUtil().execUpdateBind(sql.toString(), args.toArray(new String[0]));
    }

    private static String table(Object bean) {
        String name = bean.getClass().getSimpleName();
        return "ACMT" + name.substring(2, name.length() - 4).toUpperCase();
    }

    private static Map<String, String> columns(Object bean) throws HiException {
        Map<String, String> cols = new LinkedHashMap<String, String>();
        for (Method getter : bean.getClass().getMethods()) {
            if (getter.getName().startsWith("get") && getter.getReturnType() == String.class
                    && getter.getParameterTypes().length == 0) {
                try {
                    String value = (String) getter.invoke(bean);
                    if (null != value) {
                        cols.put(getter.getName().substring(3), value);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new HiException(e);
                }
            }
        }
        return cols;
    }
}
