/*
 * Stand-in for the platform's database access (com.brinofen.database.HiDataBaseUtil):
 * bound SQL over the transaction's one JDBC connection; rows come back as maps of
 * upper-case column name to String, and an SQL error becomes a HiException.
 */
package com.brinofen.database;

import com.brinofen.exception.HiException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class HiDataBaseUtil {
    private final Connection conn;

    public HiDataBaseUtil(Connection conn) {
        this.conn = conn;
    }

    public List<HashMap<String, String>> execQueryBind(String sql, String[] args) throws HiException {
        return execQueryBind(sql, Arrays.asList(args));
    }

    public List<HashMap<String, String>> execQueryBind(String sql, List<String> args) throws HiException {
        try (PreparedStatement stmt = prepare(sql, args); ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
            while (rs.next()) {
                HashMap<String, String> row = new HashMap<String, String>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toUpperCase(), rs.getString(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new HiException(e);
        }
    }

    public int execUpdateBind(String sql, String[] args) throws HiException {
        try (PreparedStatement stmt = prepare(sql, Arrays.asList(args))) {
            return stmt.executeUpdate();
        } catch (SQLException e) {
            throw new HiException(e);
        }
    }

    private PreparedStatement prepare(String sql, List<String> args) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(sql);
        for (int i = 0; i < args.size(); i++) {
            stmt.setString(i + 1, args.get(i));
        }
        return stmt;
    }
}
