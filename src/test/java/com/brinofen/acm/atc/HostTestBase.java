package com.brinofen.acm.atc;

import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.host.HiHost;
import com.brinofen.message.HiETF;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

/**
 * Runs components through the host stand-in on a private in-memory database holding the
 * README's example data.
 */
public abstract class HostTestBase {
    protected Connection conn;

    @Before
    public void openDatabase() throws Exception {
        // An unnamed H2 in-memory URL gives each test its own database. It lives only until
        // closeDatabase closes the connection, so no data carries between tests.
        conn = HiHost.open("jdbc:h2:mem:");
        try (Statement stmt = conn.createStatement()) {
            // The script path is resolved against the working directory, so the tests must run
            // from the project root.
            stmt.execute("RUNSCRIPT FROM 'example/acm-example.sql'");
        }
        conn.commit();
    }

    @After
    public void closeDatabase() throws Exception {
        conn.close();
    }

    /** Runs the component with FIELD=VALUE (or GWA.FIELD=VALUE) arguments; returns the message body. */
    protected HiETF run(String component, String... fields) throws Exception {
        return HiHost.run(conn, component, fields).getETFBody();
    }

    /** Runs the component with space-separated FIELD=VALUE arguments. */
    protected HiETF job(String component, String fields) throws Exception {
        // Splits on single spaces. A value may not contain a space, and a double space yields an
        // empty argument.
        return run(component, fields.split(" "));
    }

    protected static String get(HiETF msg, String node, String field) {
        return msg.getChildNode(node).getChildValue(field);
    }

    /** The answer code of a message. */
    protected static String code(HiETF msg) {
        return get(msg, "GWA", "MSG_CD");
    }

    /** The fields by which a cancel names the posting of that message. */
    protected static String old(HiETF posting) {
        // The leading space lets this be appended directly to a job() argument string.
        return " OLD_AC_DT=" + get(posting, "GWA", "AC_DT") + " OLD_JRN_NO=" + get(posting, "GWA", "JRN_NO");
    }

    /** Changes the example data for one test. */
    protected void sql(String sql) throws Exception {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
        conn.commit();
    }

    /** The rows of a query, as maps of upper-case column name to String. */
    protected List<? extends Map<String, String>> rows(String sql, String... args) throws Exception {
        return new HiDataBaseUtil(conn).execQueryBind(sql, args);
    }

    protected Map<String, String> row(String sql, String... args) throws Exception {
        // get(0) throws IndexOutOfBoundsException when the query returns no rows, so a missing row
        // fails the test here.
        return rows(sql, args).get(0);
    }
}
