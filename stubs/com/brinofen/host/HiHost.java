/*
 * Stand-in for the platform's transaction host, not part of ACM: runs one component of
 * com.brinofen.acm.atc the way the host does. It fills the GWA header (today's AC_DT,
 * TX_DT/TX_TM now, a fresh JRN_NO, JRN_SEQ 1) unless given, puts FIELD=VALUE arguments into
 * INP_DAT (GWA.FIELD=VALUE into the header), calls the component's execute, commits on
 * ACM00000 and rolls back otherwise, and prints the whole message as PATH=VALUE lines.
 * The database is the JDBC URL of the setting acm.db.url; its tables are made when missing.
 *
 *   mvn -q compile exec:java -Dexec.args="MainAccountDeposit AC_NO=... CAP_TYP=1 AMT=100 ..."
 */
package com.brinofen.host;

import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class HiHost {
    private static final AtomicInteger JRN_CNT = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        try (Connection conn = open(System.getProperty("acm.db.url", "jdbc:h2:./data/acm"))) {
            String[] fields = new String[args.length - 1];
            System.arraycopy(args, 1, fields, 0, fields.length);
            print(run(conn, args[0], fields).getETFBody(), "");
        }
    }

    /** Opens the database and creates the tables that are missing. */
    public static Connection open(String url) throws SQLException {
        Connection conn = DriverManager.getConnection(url, "sa", "");
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("RUNSCRIPT FROM 'classpath:/acm.sql'");
        }
        conn.setAutoCommit(false);
        return conn;
    }

    /** Runs the named component in one transaction and returns its message. */
    public static HiMessage run(Connection conn, String component, String... fields) throws Exception {
        HiMessage msg = new HiMessage();
        HiETF body = msg.getETFBody();
        HiETF GWA = body.appendNode("GWA");
        Date now = new Date();
        GWA.setChildValue("AC_DT", new SimpleDateFormat("yyyyMMdd").format(now));
        GWA.setChildValue("TX_DT", new SimpleDateFormat("yyyyMMdd").format(now));
        GWA.setChildValue("TX_TM", new SimpleDateFormat("HHmmss").format(now));
        GWA.setChildValue("JRN_NO", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(now)
                + String.format("%03d", JRN_CNT.incrementAndGet() % 1000));
        GWA.setChildValue("JRN_SEQ", "1");
        HiETF inp = body.appendNode("INP_DAT");
        for (String field : fields) {
            String name = field.substring(0, field.indexOf('='));
            String value = field.substring(field.indexOf('=') + 1);
            if (name.startsWith("GWA.")) {
                GWA.setChildValue(name.substring(4), value);
            } else {
                inp.setChildValue(name, value);
            }
        }
        HiMessageContext ctx = new HiMessageContext(msg, new HiDataBaseUtil(conn));
        try {
            Class.forName("com.brinofen.acm.atc." + component)
                    .getMethod("execute", HiATLParam.class, HiMessageContext.class)
                    .invoke(null, new HiATLParam(), ctx);
        } catch (InvocationTargetException e) {
            conn.rollback();
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        if ("ACM00000".equals(GWA.getChildValue("MSG_CD"))) {
            conn.commit();
        } else {
            conn.rollback();
        }
        return msg;
    }

    private static void print(HiETF node, String path) {
        for (HiETF child : node.getChildren()) {
            if (child.getChildren().isEmpty()) {
                System.out.println(path + child.getName() + "=" + (null == child.getValue() ? "" : child.getValue()));
            } else {
                print(child, path + child.getName() + ".");
            }
        }
    }
}
