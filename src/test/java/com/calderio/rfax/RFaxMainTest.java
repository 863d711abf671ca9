/*
 * Runs the program's main entry once against a live database and the fax service stub, then checks
 * the folders, log, table and files that run leaves behind. start() drops PGi_RFax and starts the
 * stub on the port of PGi_ModuleURL, serving SAMPLE. It also deletes SaveDir, Temp and Logs, so
 * whatever exists afterwards was created by main. It then swaps the JDBC driver for one whose
 * first connect fails before main runs, and waits until the stub lists no fax. The tests read what
 * that single run produced, so they depend on start() having finished.
 */
package com.calderio.rfax;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.RFaxServer;

/**
 * One start of the program, as the README's command runs it, against MariaDB and the fax service stand-in;
 * the database refuses the first connection, as one still starting does, and takes the next.
 */
class RFaxMainTest {
	/**
	 * Folder the stub reads list.txt from; its 0215550100 subfolder holds the documents that the
	 * receive test compares byte for byte.
	 */
	static final Path SAMPLE = Path.of("stubs", "sample");

	@BeforeAll
	static void start() throws Exception {
		// Constructed before any static RFaxConfig field is read below; the instance itself is not
		// kept.
		new RFaxConfig();
		try (Connection conn = RFaxConfig.dbConnect(); Statement stmt = conn.createStatement()) {
			// Dropping the table makes main create it again, which is why the log must contain
			// "Table Created".
			stmt.execute("DROP TABLE IF EXISTS PGi_RFax");
		}
		RFaxServer.start(URI.create(RFaxConfig.PGi_ModuleURL).getPort(), RFaxConfig.PGi_UserID, RFaxConfig.PGi_UserPW, SAMPLE);
		for (String dir : new String[] { RFaxConfig.SaveDir, "Temp", "Logs" }) {
			if (Files.exists(Path.of(dir))) {
				try (Stream<Path> tree = Files.walk(Path.of(dir))) {
					// Reverse order puts each child path before its parent, so files are deleted
					// before their directories; File.delete fails on a non-empty directory.
					tree.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			}
		}

		Driver driver = DriverManager.getDriver(RFaxConfig.DB_URL);
		DriverManager.deregisterDriver(driver);
		DriverManager.registerDriver((Driver) Proxy.newProxyInstance(RFaxMainTest.class.getClassLoader(), new Class<?>[] { Driver.class },
				(proxy, method, args) -> {
					// Every call except connect goes to the real driver, so DriverManager still
					// finds this proxy accepting DB_URL.
					if (!method.getName().equals("connect")) {
						return method.invoke(driver, args);
					}
					// On the first connect the proxy removes itself and puts the real driver back
					// before throwing, so the next attempt connects normally; the log then shows
					// the error followed by "DB Connected".
					DriverManager.deregisterDriver((Driver) proxy);
					DriverManager.registerDriver(driver);
					throw new SQLException("Database is starting");
				}));

		RFaxMain.main(new String[0]);
		// Polls up to 100 times at 100 ms, about ten seconds, until every fax has been marked
		// read; it asserts nothing, and the receive test's empty-list check does that.
		for (int i = 0; i < 100 && !list().isEmpty(); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	void startCreatesFoldersAndTableAndRefusesSecondStart() throws Exception {
		assertTrue(Files.isDirectory(Path.of(RFaxConfig.SaveDir)));
		assertTrue(Files.isDirectory(Path.of("Temp")));
		try (Stream<Path> logs = Files.list(Path.of("Logs"))) {
			// Takes the first log whose name starts with Main_; orElseThrow fails the test if main
			// wrote none.
			String log = Files.readString(logs.filter(p -> p.getFileName().toString().startsWith("Main_")).findFirst().orElseThrow());
			assertTrue(log.contains("Error - DB Connect Error") && log.contains("DB Connected") && log.contains("Table Created"), log);
		}
		try (Connection conn = RFaxConfig.dbConnect(); Statement stmt = conn.createStatement()) {
			stmt.executeQuery("SELECT COUNT(*) FROM PGi_RFax").close();
		}
		// main's own run is still active here, so a second start must be refused.
		assertFalse(RFaxMain.isRunnable());
	}

	@Test
	void receiveSavesRecordsAndMarksEachFaxRead() throws Exception {
		assertEquals("", list());

		for (String fileName : new String[] { "RF_0215550100_1001.tif", "RF_0215550100_1002.tif" }) {
			assertArrayEquals(Files.readAllBytes(SAMPLE.resolve("0215550100").resolve(fileName)),
					Files.readAllBytes(Path.of(RFaxConfig.SaveDir, "0215550100", fileName)));
		}
		try (Connection conn = RFaxConfig.dbConnect(); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT ReceiveSEQ, ReceiveDate, SenderName, FileName FROM PGi_RFax ORDER BY SEQ")) {
			assertTrue(rs.next());
			// Timestamp.toString prints a fractional part, hence the trailing ".0" on the stored
			// ReceiveDate.
			assertEquals("1001|2026-12-17 09:30:00.0|Kim Office|RF_0215550100_1001.tif",
					rs.getString(1) + "|" + rs.getTimestamp(2) + "|" + rs.getString(3) + "|" + rs.getString(4));
			assertTrue(rs.next());
			assertEquals("1002", rs.getString(1));
			assertFalse(rs.next());
		}
	}

	@Test
	void getConnectedReopensClosedConnection() throws Exception {
		Connection old = RFaxConfig.dbConnect();
		old.close();

		Connection conn = RFaxMain.getConnected(old);
		assertNotSame(old, conn);
		// The timeout is 5 seconds; a connection that was merely handed back while still closed
		// would fail this.
		assertTrue(conn.isValid(5));
		conn.close();
	}

	/**
	 * Asks the stub for its list: one fax per line, each ending in a newline, and an empty body
	 * once all have been marked read. The form is not URL-encoded, so the user ID and password
	 * must not contain & or =.
	 */
	static String list() throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(RFaxConfig.PGi_ModuleURL))
				.header("Content-type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("UserID=" + RFaxConfig.PGi_UserID + "&UserPW=" + RFaxConfig.PGi_UserPW + "&Action=List"))
				.build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}
}
