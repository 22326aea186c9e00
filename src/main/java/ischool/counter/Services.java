/*
 * Records client transaction logs into one database table per day and runs SQL queries whose rows
 * come back as XML. log() reads each Record element from the request and gets today's table name
 * from the database server's date, creating the table if needed. It then batch-inserts one row per
 * record in a single transaction and commits. query() runs the text of the request's Command
 * element and turns each result row into a Record element. Both methods open their own connection,
 * turn failures into DSAServiceException with one of the codes below, and close the connection in
 * finally.
 */
package ischool.counter;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.ConnectionUtil;
import ischool.dsa.utility.Converter;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Element;

public class Services extends DocumentService {
	// 每日一個 log table，以日期為後綴。
	private static String _table_name = "log_client_%s";
	/**
	 * Code 001 covers database failures in both methods, and also the missing Command in query()
	 * before that error is wrapped again.
	 */
	private final String ERRCODE_SQLException = "001";
	private final String ERRCODE_UnhandledException = "002";
	/**
	 * Sent only when newDefaultConnection returns null.
	 */
	private final String ERRCODE_TooManyUser = "003";

	/**
	 *  接收 Client transaction log
	 */
	public void log() {
		Element rsp = XmlUtil.createElement("Response");

		// 取得 database 連線
		Connection conn = newDefaultConnection();

		// 檢查連線
		if (conn == null) {
			// Thrown before the try block, so the finally close never runs for a connection that
			// was never obtained.
			throw new DSAServiceException(this, ERRCODE_TooManyUser, "無法取得資料庫連線。");
		}

		try {
			// 設定成非自動 commit，最後由程式 commit。
			conn.setAutoCommit(false);
			// Make sure tables exists
			String tableName = EnsureTableExists(rsp, conn);

			// The fifteen placeholders follow this column order, and the setter sequence below
			// must match it; client_stack gets the Stack text and error gets the Error text.
			String insertSql = "INSERT INTO <%TableName%>(\"user\", os, device, uuid, bts, btr, spend,server_spend, service, contract, turl, app, client_stack, error, client_stamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

			// 以 table 名稱設定 sql command
			insertSql = insertSql.replace("<%TableName%>", tableName);

			// 預備 SQL Command.
			PreparedStatement cmdInsert = conn.prepareStatement(insertSql);

			// Each Record element adds one row to the batch, and nothing reaches the table until
			// executeBatch and commit.
			for (Element each : XmlUtil.selectElements(request.getContent(), "Record")) {
				String timestamp =  each.getAttribute("T");
				String user =  each.getAttribute("User");
				String os =  each.getAttribute("OS");
				String machine = each.getAttribute("Machine");
				String uuid = each.getAttribute("UUID");
				String bts = each.getAttribute("BTS");
				String btr = each.getAttribute("BTR");
				String spend = each.getAttribute("Spend");
				String server_spend = each.getAttribute("ServerSpend");
				String service = each.getAttribute("Service");
				String contract = each.getAttribute("Contract");
				String url = each.getAttribute("TargetUrl");
				String app = each.getAttribute("App");

				// Get Client Error / Stack
				Element error = XmlUtil.selectElement(each, "Error");
				// A missing Error or Stack child is stored as an empty string, not as SQL NULL.
				String errorString = "";
				if (error != null) {
					errorString = XmlHelper.convertToString(error);
				} 

				Element stack = XmlUtil.selectElement(each, "Stack");
				String stackString = "";
				if (stack != null) {
					stackString = XmlHelper.convertToString(stack);
				} 

				// 物件寫入 SQL 填充資料（應用到 preparedStatement 時無需再走 escape 處理）
				int i = 0;
				cmdInsert.setString(++i, user);
				cmdInsert.setString(++i, os);
				cmdInsert.setString(++i, machine);
				cmdInsert.setString(++i, uuid);
				cmdInsert.setInt(++i, Converter.toInteger(bts));
				cmdInsert.setInt(++i, Converter.toInteger(btr));
				cmdInsert.setInt(++i, Converter.toInteger(spend));
				cmdInsert.setInt(++i, Converter.toInteger(server_spend));
				cmdInsert.setString(++i, service);
				cmdInsert.setString(++i, contract);
				cmdInsert.setString(++i, url);
				cmdInsert.setString(++i, app);
				cmdInsert.setString(++i, stackString);
				cmdInsert.setString(++i, errorString);
				// The T attribute may use slashes between the year, month and day, which become
				// the dashes Timestamp.valueOf needs. A missing attribute gives an empty string,
				// and valueOf then throws IllegalArgumentException, which the generic catch
				// reports as code 002 after rolling back the whole batch.
				cmdInsert.setTimestamp(++i, Timestamp.valueOf(timestamp.replace("/", "-")));
				cmdInsert.addBatch();
			}

			// 執行指令。
			cmdInsert.executeBatch();
			cmdInsert.close();

			// 確實寫入
			conn.commit();

			// The response carries only the two SQL texts that EnsureTableExists appended.
			response.setContent(rsp);
		} // 捕獲資料庫相關的例外狀況，並送出 SQL Exception 訊息。
		catch (SQLException ex) {
			// Rolling back drops every batched row, so a failed call leaves none of its records in
			// the table.
			ConnectionUtil.rollback(conn);
			// In a batch failure the chained next exception usually holds the specific cause, so
			// it is passed on in place of the outer one.
			if (ex.getNextException() != null) {
				throw new DSAServiceException(this, ERRCODE_SQLException, ex.getMessage(), ex.getNextException());
			}
			throw new DSAServiceException(this, ERRCODE_SQLException, ex.getMessage(), ex);
		} // 捕獲系統例外狀況，並送出錯誤訊息。
		catch (Exception ex) {
			ConnectionUtil.rollback(conn);
			throw new DSAServiceException(this, ERRCODE_UnhandledException, ex.getMessage(), ex);
		} finally {
			// 不管程式是否發生錯誤，一定要關閉 DB Connection。
			ConnectionUtil.closeConnection(conn);
		}
	}

	/**
	 * Make sure table exists
	 */
	private String EnsureTableExists(Element rsp, Connection conn) throws SQLException {
		// The date comes from the database server, not the JVM clock, so the table suffix follows
		// the server's day in yyyy_MM_dd form.
		Date date = getDBTimestamp(conn);
		String dt = Converter.toDateString(date,"yyyy_MM_dd","");
		String tableName = String.format(_table_name, dt);
		String tableExists = resources.get("TableExists").getTextContent().replace("<%TableName%>", tableName);
		// Both SQL texts are echoed into the response as CDATA sections.
		XmlUtil.addCDATASection(rsp, "SQL", tableExists);
		
		// 建立 table
		String createTable = resources.get("CreateTableStatement").getTextContent().replace("<%TableName%>", tableName);
		XmlUtil.addCDATASection(rsp, "SQL", createTable);

		Statement cmdTableExists = conn.createStatement();
		Statement cmdCreateTable = conn.createStatement();
		
		ResultSet resultTableExists = cmdTableExists.executeQuery(tableExists);
		resultTableExists.next();
		// The TableExists resource must return a count in its first column; zero or less runs
		// CreateTableStatement.
		if (resultTableExists.getInt(1) <= 0) {
			cmdCreateTable.executeUpdate(createTable);
		}

		cmdTableExists.close();
		cmdCreateTable.close();

		return tableName;
	}

	/**
	 *  查詢 Logs
	 */
	public void query() {
		Element rsp = XmlUtil.createElement("Response");
		
		// 取得 database 連線
		Connection conn = newDefaultConnection();

		// 檢查連線
		if (conn == null) {
			throw new DSAServiceException(this, ERRCODE_TooManyUser, "無法取得資料庫連線。");
		}

		try {
			// 使用 request 中的 Command 內容做為查詢的 SQL 指令。
			Element elmCmd = XmlUtil.selectElement(request.getContent(), "Command");
			// This DSAServiceException is thrown inside the try, so catch (Exception) wraps it
			// again with code 002.
			if (elmCmd == null) {
				throw new DSAServiceException(this, ERRCODE_SQLException, "未指定 SQL Command。");
			}
			String strCmd = elmCmd.getTextContent();

			// 執行 select 指令。
			Statement cmd = conn.createStatement();			
			ResultSet result = cmd.executeQuery(strCmd);
			// 取得欄位資料
			// 1. 以 __cdata_ 開頭的欄位，會做 CDATA 處理。
			// 2. 儲存成 key / value, key 不可重複，Value 為是否使用 CDATA。
			HashMap<String, Boolean> columns = new HashMap<String, Boolean>();
			HashMap<String, String> origin = new HashMap<String, String>();
			// Column labels honour AS aliases, so "body AS __cdata_body" comes back as a CDATA
			// child named body. If two labels reduce to the same name, such as body and
			// __cdata_body, the later one replaces the earlier.
			for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
				String field = result.getMetaData().getColumnLabel(i);
				if (field.startsWith("__cdata_")) {
					columns.put(field.replace("__cdata_", ""), true);
					origin.put(field.replace("__cdata_", ""), field);
				} else {
					columns.put(field, false);
					origin.put(field.replace("__cdata_", ""), field);
				}				
			}

			// 輪詢資料
			while (result.next()) {
				Element record = XmlUtil.addElement(rsp, "Record");
				// HashMap order decides the order of children, so it need not match the SELECT
				// order.
				for (String name : columns.keySet()) {
					String val = result.getString(origin.get(name));
					if (columns.get(name)) {
						XmlUtil.addCDATASection(record, name, val);
					} else {
						XmlUtil.addElement(record, name, val);	
					}
				}
			}

			// 關閉 result 與 command 物件。
			result.close();
			cmd.close();

			// 組成 response。
			XmlUtil.addElement(rsp, "OriginCommand", strCmd);
			response.setContent(rsp);
		} // 捕獲資料庫相關的例外狀況，並送出 SQL Exception 訊息。
		catch (SQLException ex) {
			ConnectionUtil.rollback(conn);
			if (ex.getNextException() != null) {
				throw new DSAServiceException(this, ERRCODE_SQLException, ex.getMessage(), ex.getNextException());
			}
			throw new DSAServiceException(this, ERRCODE_SQLException, ex.getMessage(), ex);
		} // 捕獲系統例外狀況，並送出錯誤訊息。
		catch (Exception ex) {
			// Unlike log(), this path does not roll back before rethrowing.
			throw new DSAServiceException(this, ERRCODE_UnhandledException, ex.getMessage(), ex);
		} finally {
			// 不管程式是否發生錯誤，一定要關閉 DB Connection。
			ConnectionUtil.closeConnection(conn);
		}
	}
	

	/**
	 * 取得 DB Timestamp。
	 * @param conn 來自 service 的 DB connection。
	 * @return Current Date for DB Server
	 */
	private java.util.Date getDBTimestamp(Connection conn) throws SQLException {
		Statement cmd = conn.createStatement();
		ResultSet result = cmd.executeQuery("select current_Timestamp now;");
		result.next();
		// The value is read back through its alias now; getDate keeps only the date, which is all
		// the table name uses.
		return Converter.toDate(result.getDate("now"));
	}
}
