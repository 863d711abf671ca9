/*
 * Calls RFaxReceiver.Receiver_main directly, once per receive, each time against a new stub built
 * in this test's temporary folder. connect() opens one connection shared by all tests and makes
 * sure the table exists. receive writes list.txt and one document, then starts the stub on a free
 * port. It points RFaxConfig's static URLs, SaveType, File_Type and SaveDir at that stub, runs one
 * receive and keeps the stub's remaining list in listed. Those static fields are overwritten and
 * never restored. Rows are not cleared between runs, which is why some tests delete their fax
 * number first.
 */
package com.calderio.rfax;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.sun.net.httpserver.HttpServer;

import stubs.RFaxServer;

/** The rules Receiver_main rests on, each fax served by its own fax service stand-in. */
class RFaxReceiverTest {
	/**
	 * Shared by every test; everyStatementIsClosedAfterSeveralFaxes replaces it with a recording
	 * proxy and puts it back in finally.
	 */
	static Connection conn;

	/**
	 * A new folder for each test; repeated receive calls within one test reuse it, overwriting
	 * list.txt and the service documents.
	 */
	@TempDir
	Path dir;
	/**
	 * Empty after a receive means every listed fax was marked read.
	 */
	String listed;

	@BeforeAll
	static void connect() throws Exception {
		RFaxConfig config = new RFaxConfig();
		conn = RFaxConfig.dbConnect();
		config.tableCreate(conn);
	}

	/**
	 * Serves the fax lines and one document of the first line's RFaxNumber, runs one receive, keeps what the
	 * service lists after it in listed, and answers SaveDir.
	 */
	Path receive(String saveType, String fileType, String fax, String doc) throws Exception {
		Path service = dir.resolve("service");
		// The document folder takes the second field of the first line, the RFaxNumber, so
		// "1|0299990001|..." gives service/0299990001.
		Path faxDir = Files.createDirectories(service.resolve(fax.split("\\|")[1]));
		// Each document's content is its own name, so a test can read a saved file and tell which
		// document was fetched.
		Files.writeString(faxDir.resolve(doc), doc);
		Files.writeString(service.resolve("list.txt"), fax);

		// Port 0 lets the system pick a free port, which is read back on the next line to build
		// both URLs.
		HttpServer server = RFaxServer.start(0, RFaxConfig.PGi_UserID, RFaxConfig.PGi_UserPW, service);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		RFaxConfig.PGi_ModuleURL = base + RFaxServer.MODULE_PATH;
		RFaxConfig.PGi_DocsURL = base + RFaxServer.DOCS_PATH;
		RFaxConfig.SaveType = saveType;
		RFaxConfig.File_Type = fileType;
		RFaxConfig.SaveDir = dir.resolve("save").toString();
		try {
			RFaxReceiver.Receiver_main(conn);
			// The list is read before the server stops; finally stops it even if the receive
			// throws, so no server is left running.
			listed = RFaxMainTest.list();
		} finally {
			server.stop(0);
		}
		return dir.resolve("save");
	}

	@ParameterizedTest
	@CsvSource({ "1, 0299990001", "2, 0299990001/202612", "3, 0299990001/20261217", "4, 202612", "5, 20261217",
			"6, 202612/0299990001", "7, 20261217/0299990001", "0, ''" })
	void saveTypeLayouts(String saveType, String folder) throws Exception {
		// For SaveType 0 the folder is empty and resolve("") returns SaveDir itself, so the file
		// must sit directly in SaveDir.
		Path saveDir = receive(saveType, "TIF", "1|0299990001|2026-12-17 09:30:00|2001|1|Park|0299990011|layout.tif", "layout.tif");
		assertTrue(Files.isRegularFile(saveDir.resolve(folder).resolve("layout.tif")));
	}

	@Test
	void tifFileTypeFetchesAndSavesTheTifDocument() throws Exception {
		String fax = "1|0299990002|2026-12-17 09:30:00|2002|1|Park|0299990011|scan.pdf";
		// The list names scan.pdf but only scan.tif is served, so with File_Type TIF the receiver
		// must fetch the .tif name instead.
		Path saveDir = receive("1", "TIF", fax, "scan.tif");
		assertEquals("scan.tif", Files.readString(saveDir.resolve("0299990002/scan.tif")));
		assertFalse(Files.exists(saveDir.resolve("0299990002/scan.pdf")));

		receive("1", "PDF", fax, "scan.pdf");
		assertEquals("scan.pdf", Files.readString(saveDir.resolve("0299990002/scan.pdf")));
	}

	@Test
	void faxAlreadyRecordedIsNotInsertedTwice() throws Exception {
		try (Statement stmt = conn.createStatement()) {
			// Leftover rows from earlier runs are removed first, since the count below must come
			// from these two receives alone.
			stmt.executeUpdate("DELETE FROM PGi_RFax WHERE RFaxNumber = '0299990003'");
			String fax = "1|0299990003|2026-12-17 09:30:00|2003|1|Park|0299990011|twice.tif";
			receive("1", "TIF", fax, "twice.tif");
			// Each receive starts a new stub from list.txt, so the already-read fax is listed
			// again and must not add a second row.
			receive("1", "TIF", fax, "twice.tif");

			ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM PGi_RFax WHERE RFaxNumber = '0299990003'");
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
	}

	@Test
	void fileNameLeadingOutOfSaveDirIsNotWritten() throws Exception {
		// With SaveType 0, "../escape.tif" would land one level above save, in dir itself; the
		// service copy sits at service/escape.tif because of the same "..".
		receive("0", "TIF", "1|0299990004|2026-12-17 09:30:00|2004|1|Park|0299990011|../escape.tif", "../escape.tif");
		assertTrue(Files.exists(dir.resolve("service/escape.tif")));
		assertFalse(Files.exists(dir.resolve("escape.tif")));
	}

	@Test
	void faxWhoseDocumentFailsIsNeitherRecordedNorMarkedRead() throws Exception {
		try (Statement stmt = conn.createStatement()) {
			stmt.executeUpdate("DELETE FROM PGi_RFax WHERE RFaxNumber = '0299990005'");
			String fax = "1|0299990005|2026-12-17 09:30:00|2005|1|Park|0299990011|lost.tif";
			// Only other.tif is served, so fetching lost.tif gets a 404; the fax must stay listed
			// and leave no row.
			receive("1", "TIF", fax, "other.tif");
			assertEquals(fax + "\n", listed);

			ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM PGi_RFax WHERE RFaxNumber = '0299990005'");
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	@Test
	void everyStatementIsClosedAfterSeveralFaxes() throws Exception {
		List<Statement> statements = new ArrayList<Statement>();
		Connection plain = conn;
		// Every Statement a Connection method returns, PreparedStatement included, is kept so it
		// can be checked for closing afterwards.
		conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					Object result = method.invoke(plain, args);
					if (result instanceof Statement) {
						statements.add((Statement) result);
					}
					return result;
				});
		try {
			// Two faxes with different SEQ share one RFaxNumber and document, so the single served
			// file answers both.
			receive("1", "TIF", "1|0299990006|2026-12-17 09:30:00|2006|1|Park|0299990011|each.tif\n"
					+ "2|0299990006|2026-12-17 09:31:00|2007|1|Park|0299990011|each.tif", "each.tif");
		} finally {
			conn = plain;
		}
		assertEquals("", listed);
		for (Statement statement : statements) {
			assertTrue(statement.isClosed());
		}
	}
}
