/*
 * Integration tests that run Services against a local PostgreSQL database. Each test builds a new
 * Services from an XML request, calls log or query, and then checks either the stored rows or the
 * response XML. JUnit 4 creates a new instance for each test method, so every test gets its own
 * uuid. The where suffix limits every read to that uuid in the table named for the day the test
 * runs.
 */
package ischool.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.XmlHelper;
import ischool.dsa.utility.XmlUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServicesTest {
	// 每次執行自己的 UUID，資料庫中既有資料不影響結果。
	private final String uuid = UUID.randomUUID().toString();
	/**
	 * The table name comes from the run date, not from the 2026/12/11 stamps in the records. ORDER
	 * BY client_stamp makes the 10:00:01 record the second row.
	 */
	private final String where = " FROM log_client_" + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + " WHERE uuid = '" + uuid + "' ORDER BY client_stamp";

	/**
	 * ServerSpend='4' is the value the tests expect in server_spend, and Machine='pc1' is the
	 * value they expect in device.
	 */
	private String record(String t, String inner) {
		return "<Record T='" + t + "' UUID='" + uuid + "' Machine='pc1' BTS='1' BTR='2' Spend='3' ServerSpend='4'>" + inner + "</Record>";
	}

	/** 如同 host：新的 service，交給它 request。 */
	private Services service(String xml) {
		Services service = new Services();
		service.request.setContent(XmlHelper.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
		return service;
	}

	/**
	 * The second record nests Error and Stack elements, which the tests expect to be stored as XML
	 * text.
	 */
	private void logTwoRecords() {
		service("<Request>" + record("2026/12/11 10:00:00", "")
				+ record("2026/12/11 10:00:01", "<Error>壞了</Error><Stack><Call/></Stack>") + "</Request>").log();
	}

	/**
	 * Appends ';' after the first column of each row, so two rows give "a;b;" and no rows give "".
	 */
	private String rows(String select) throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost/test?user=postgres");
				ResultSet rs = conn.createStatement().executeQuery(select + where)) {
			StringBuilder text = new StringBuilder();
			while (rs.next()) {
				text.append(rs.getString(1)).append(';');
			}
			return text.toString();
		}
	}

	@Test
	public void logStoresEachRecordInTodaysTable() throws Exception {
		logTwoRecords();
		// PostgreSQL concat_ws skips NULL arguments, so the trailing "||" on the first row
		// requires error and client_stack to be stored as empty strings for a record without them.
		assertEquals("2026-12-11 10:00:00|4||;2026-12-11 10:00:01|4|<Error>壞了</Error>|<Stack><Call/></Stack>;",
				rows("SELECT concat_ws('|', client_stamp, server_spend, error, client_stack)"));
	}

	@Test
	public void queryAnswersRowsWithCdataColumns() {
		logTwoRecords();
		// The test expects the __cdata_ alias to come back as an element named error that holds a
		// CDATA section.
		String command = "SELECT device, error AS __cdata_error" + where;
		Services service = service("<Request><Command><![CDATA[" + command + "]]></Command></Request>");
		service.query();
		Element rsp = service.response.getContent();
		List<Element> records = XmlUtil.selectElements(rsp, "Record");
		assertEquals(2, records.size());
		assertEquals("pc1", XmlUtil.selectElement(records.get(1), "device").getTextContent());
		Node error = XmlUtil.selectElement(records.get(1), "error").getFirstChild();
		assertEquals(Node.CDATA_SECTION_NODE, error.getNodeType());
		assertEquals("<Error>壞了</Error>", error.getNodeValue());
		assertEquals(command, XmlUtil.selectElement(rsp, "OriginCommand").getTextContent());
	}

	@Test
	public void queryWithoutCommandFails() {
		assertEquals("未指定 SQL Command。", assertThrows(DSAServiceException.class, () -> service("<Request/>").query()).getMessage());
	}

	@Test
	public void badTimestampRollsBackTheWholeBatch() throws Exception {
		// 先確定當日 table 已存在。
		service("<Request/>").log();
		Services service = service("<Request>" + record("2026/12/11 10:00:00", "") + record("yesterday", "") + "</Request>");
		assertEquals("002", assertThrows(DSAServiceException.class, service::log).getCode());
		// Getting code 002 alone is not enough: no row with this uuid may remain, so the valid
		// first record must have been rolled back too.
		assertEquals("", rows("SELECT uuid"));
	}

	@Test
	public void noDatabaseAnswers003() {
		// Port 1 is used so that the connection fails. The finally block clears the property so
		// later tests fall back to the default database.
		System.setProperty(DocumentService.DB_URL, "jdbc:postgresql://localhost:1/test?user=postgres");
		try {
			assertEquals("003", assertThrows(DSAServiceException.class, service("<Request/>")::log).getCode());
		} finally {
			System.clearProperty(DocumentService.DB_URL);
		}
	}
}
