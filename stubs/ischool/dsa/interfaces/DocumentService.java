// Stand-in for the iSchool DSA framework (not to be had): the service base that Services extends.
package ischool.dsa.interfaces;

import ischool.dsa.utility.XmlHelper;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class DocumentService {
	/** 資料庫連線設定（system property）。 */
	public static final String DB_URL = "dsa.db.url";

	/** request 或 response 的內容。 */
	public static class Message {
		private Element content;

		public Element getContent() {
			return content;
		}

		public void setContent(Element content) {
			this.content = content;
		}
	}

	public final Message request = new Message();
	public final Message response = new Message();
	// service 的 resource，取自與 class 同名的 xml，以元素名稱為 key。
	protected final Map<String, Element> resources = new HashMap<String, Element>();

	protected DocumentService() {
		InputStream in = getClass().getResourceAsStream(getClass().getSimpleName() + ".xml");
		if (in == null) {
			return;
		}
		for (Node each = XmlHelper.parse(in).getFirstChild(); each != null; each = each.getNextSibling()) {
			if (each instanceof Element) {
				resources.put(each.getNodeName(), (Element) each);
			}
		}
	}

	/** 開啟新的資料庫連線，無法取得時傳回 null。 */
	protected Connection newDefaultConnection() {
		try {
			return DriverManager.getConnection(System.getProperty(DB_URL, "jdbc:postgresql://localhost/test?user=postgres"));
		} catch (SQLException ex) {
			return null;
		}
	}
}
