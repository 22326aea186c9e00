// Stand-in for the iSchool DSA framework (not to be had): connection helpers.
package ischool.dsa.utility;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionUtil {
	public static void rollback(Connection conn) {
		try {
			if (conn != null) {
				conn.rollback();
			}
		} catch (SQLException ex) {
			// 例如 autocommit 時無法 rollback，不做處理。
		}
	}

	public static void closeConnection(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException ex) {
			// 關閉失敗不做處理。
		}
	}
}
