/*
 * Loads the service settings from Config.ini into static fields, creates the working folders, and
 * offers the shared helpers the rest of the program calls: buffered logging, stack-trace
 * formatting, JDBC connect and disconnect, and creation of the fax table. The constructor must run
 * first, because dbConnect and tableCreate read the DB_* fields it fills. tableCreate also sets
 * SelectTime, which RFaxMain uses later to check that a connection is still alive. The
 * configFileLoaded, tableCreated and dbConnected flags record how far this setup has got.
 */
package com.calderio.rfax;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class RFaxConfig {
	/**
	 * Filled by the constructor from Config.ini and left null when a key is absent; dbConnect uses
	 * the driver, URL and credentials, and tableCreate uses DB_TYPE to pick the SQL dialect.
	 */
	static String DB_TYPE;
	static String DB_DRIVER;
	static String DB_URL;
	static String DB_ID;
	static String DB_PW;
	
	/**
	 * The two URL settings fall back to built-in defaults when missing from Config.ini; the user
	 * ID and password have no default and stay null.
	 */
	static String PGi_UserID;
	static String PGi_UserPW;
	static String PGi_ModuleURL;
	static String PGi_DocsURL;
	
	/**
	 * Kept as text in minutes; RFaxMain parses it into the timer period.
	 */
	static String Search_Time;
	static String File_Type;
	
	static String SaveDir;
	static String SaveType;
	
	static String ConvertedPath_Delete;		// 변환된 파일
	static String ConvertedPath_DeleteDay;
	
	static String SentPath_Delete;				// 보낸 파일
	static String SentPath_DeleteDay;
	
	static String ErrorPath_Delete;			// 보내다 오류난 파일
	static String ErrorPath_DeleteDay;
	
	static String Log_Delete;					// 로그 파일 삭제
	static String Log_DeleteDay;
	
	/**
	 * Dialect-specific query set only by tableCreate; RFaxMain.getConnected runs it to test
	 * whether the connection still answers.
	 */
	static String SelectTime;
	
	
	/**
	 * Belongs to each instance, while the two flags below are static and shared by every caller.
	 */
	boolean configFileLoaded = false;
	static boolean tableCreated = false;
	static boolean dbConnected = false;
	
	
	public boolean getConfigFileLoaded() {
		return configFileLoaded;
	}
	
	public void setConfigFileLoaded(boolean ready) {
		configFileLoaded = ready;
	}
	
	public boolean getTableCreated() {
		return tableCreated;
	}
	
	public void setTableCreated(boolean ready) {
		tableCreated = ready;
	}
	
	public static boolean getDbConnected() {
		return dbConnected;
	}
	
	public static void setDbConnected(boolean ready) {
		dbConnected = ready;
	}
	
	
	
	/**
	 * Counts MakeLog calls so that calls which do not force a save are written only once in a
	 * while.
	 */
	static int LogSaveCNT = 0;
	
	// Log 파일 작성 및 화면 출력 메서드
	public static void MakeLog(String FileName, String Save, String LogText) {
		LogSaveCNT++;
		
		// With Save other than "1", calls 1 to 10 are dropped and the 11th is written and resets
		// the counter, so only one in eleven such messages appears; Save "1" always writes but
		// leaves the counter running unless it is already above 10.
		if(LogSaveCNT > 10 || Save.equals("1") ) {
			long log_date = System.currentTimeMillis();
			
			SimpleDateFormat fileFormat = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat logFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// For FileName "Main" this gives one file per day, such as ./Logs/Main_yyyyMMdd.txt,
			// with the current date filled in.
			FileName = "./Logs/" + FileName + "_" + fileFormat.format(new Date(log_date)) + ".txt";
			LogText = "[" + logFormat.format(new Date(log_date)) + "] " + LogText;
			
			System.out.println(LogText);
			
			try {
				// Opens in append mode and closes after every line, so each message reaches the
				// file at once and earlier lines are kept.
				BufferedWriter bw = new BufferedWriter(new FileWriter(FileName, true));
				bw.write(LogText);
				bw.newLine();
				bw.close();
			} catch (IOException ie) {
				System.err.println("Error - MakeLog error");
				// Any write failure, such as a missing ./Logs folder, ends the whole process.
				System.exit(1);
			}
			
			// Only the counted path resets here, so a forced save does not start a new count of
			// eleven.
			if(LogSaveCNT > 10)
				LogSaveCNT = 0;
		}
	}

	
	
	public RFaxConfig() {
		// MakeLog exits the process when ./Logs is missing, so it is made before anything can be logged.
		new File("./Logs").mkdir();
		try {
			Properties ini = new Properties();
			// A missing or unreadable Config.ini throws here and jumps to the catch below, so
			// configFileLoaded stays false and RFaxMain then skips the database and the timer.
			try (FileInputStream in = new FileInputStream("Config.ini")) {
				ini.load(in);
			}
	
			// DataBase
			DB_TYPE = ini.getProperty("DB_TYPE");
			DB_DRIVER = ini.getProperty("DB_DRIVER");
			DB_URL = ini.getProperty("DB_URL");
			DB_ID = ini.getProperty("DB_ID");
			DB_PW = ini.getProperty("DB_PW");
			
			// PGi user
			PGi_UserID = ini.getProperty("PGi_UserID");
			PGi_UserPW = ini.getProperty("PGi_UserPW");
			PGi_ModuleURL = ini.getProperty("PGi_ModuleURL", "http://203.0.113.51/Linkage/RFax/RFax_Module.php");
			PGi_DocsURL = ini.getProperty("PGi_DocsURL", "http://203.0.113.53/Module/RFax/Docs/");
			
			// 검색 주기
			Search_Time = ini.getProperty("SEARCH_TIME");
			if(Search_Time == null) 
				Search_Time = "3";			// 3분
			
			// 저장할 파일 형태
			File_Type = ini.getProperty("FILE_TYPE");
								
								
			// 저장할 파일 경로
			SaveDir = ini.getProperty("SaveDir");
			SaveType = ini.getProperty("SaveType");
						
			// Runs before the "2." log line, so the folder message is logged first; its return
			// value is not checked.
			folderCreate();
			
			
			setConfigFileLoaded(true);
			
			MakeLog("Main",  "1", "2. Start & Config file Loaded...");
			
		} catch ( Exception e ) {
			MakeLog("Main",  "1", "Error - Config file Loading ...");
		}
	}
	
	/**
	 * Creates SaveDir (with any missing parents), then ./Temp and ./Logs, and returns whether all
	 * steps got through without an exception.
	 */
	public boolean folderCreate() {
		try {
			// A missing SaveDir makes new File throw here, so ./Temp is not created and false is
			// returned.
			File Dir = new File(SaveDir);
			if (!Dir.exists()) {
				Dir.mkdirs();
			}
			
			Dir = new File("./Temp");
			if (!Dir.exists()) {
				Dir.mkdir();
			}
			
			Dir = new File("./Logs");
			if (!Dir.exists()) {
				Dir.mkdir();
			}
			
			MakeLog("Main",  "1", "1. Start & Folder Created ...");
			
			return true;
		} catch (Exception e) {
			MakeLog("Main",  "1", "Error - folder creatinng ...");
			
			return false;
		}
	}
	
	
	// Error message Return
	public static String printStackTraceToString(Throwable e)
	{
		// Builds the same layout as printStackTrace (the exception text, then one "\tat" line per
		// frame) so it can be passed to MakeLog as one string; if building fails, only toString is
		// returned.
		StringBuffer sb = new StringBuffer();
		try
		{
			sb.append(e.toString());
			sb.append("\n");
			StackTraceElement[] element = e.getStackTrace();
			for(int idx=0; idx<element.length; idx++)
			{
				sb.append("\tat ");
				sb.append(element[idx].toString());
				sb.append("\n");
			}
		}
		catch(Exception ex)
		{
			return e.toString();
		}
		return sb.toString();
	}
	
	
	// 데이터베이스  연결
	public static Connection dbConnect() throws FileNotFoundException, IOException {
		// Returns a new connection or null; any failure is logged instead of thrown, and the
		// shared dbConnected flag is updated either way.
		Connection conn = null;

		try {
			// Loads the configured driver class so DriverManager can find it; a wrong or null
			// class name throws and ends in the catch, returning null.
			Class.forName(DB_DRIVER);
			conn = DriverManager.getConnection(DB_URL, DB_ID, DB_PW);
			if (conn != null) {
				setDbConnected(true);		// 데이터베이스 접속
				
				MakeLog("Main", "1", "DB Connected");
			} else {
				setDbConnected(false);		// 데이터베이스 접속 실패
				
				MakeLog("Main", "1", "DB Connect Error");
			}
		} catch (Exception e) {
			setDbConnected(false);			// 데이터베이스 접속 실패
			conn = null;

			MakeLog("Main", "1", "Error - DB Connect Error");
		}
		
		return conn;
	}

	// 데이터베이스 접속 끊기
	public static void dbDisconnect(Connection conn) throws SQLException {
		// The caller must pass a non-null connection; the log line is written only when close
		// succeeds.
		conn.close();
		MakeLog("Main", "1", "DB DisConnected");
	}
	
	
	
	
	// PGi 테이블 생성
	public void tableCreate(Connection conn) {
		// Makes sure table PGi_RFax exists for the configured DB_TYPE and sets SelectTime for that
		// database; on success tableCreated is set, so RFaxMain stops calling this.
		Statement stmt = null;
		
		try {
			stmt = conn.createStatement();
			String sqlTableCreate = "";
			String sqlTableSelect = "";
			
			// A null DB_TYPE throws here and lands in the outer catch, so tableCreated stays false
			// and the timer tries again on its next run.
			if (DB_TYPE.equals("MYSQL")) {
				SelectTime = "SELECT NOW()";

				// IF NOT EXISTS lets MySQL skip the existence check the other two branches make.
				sqlTableCreate = "CREATE TABLE IF NOT EXISTS `PGi_RFax` ("
						+ "`SEQ` int NOT NULL auto_increment,"
						+ "`RFaxNumber` varchar(15) NOT NULL,"
						+ "`ReceiveDate` timestamp NOT NULL default CURRENT_TIMESTAMP,"
						+ "`ReceiveSEQ` varchar(10) NOT NULL,"
						+ "`ReceivePage` int(4) NOT NULL default '0',"
						+ "`SenderName` varchar(50) default NULL,"
						+ "`SenderNumber` varchar(50) default NULL,"
						+ "`FileName` varchar(50) default NULL,"
						+ "PRIMARY KEY  (`SEQ`)"
						+ ") ENGINE = MYISAM;";
				stmt.execute(sqlTableCreate);
			} else if (DB_TYPE.equals("MSSQL")) {
				SelectTime = "SELECT getdate()";

				// sysobjects with xtype 'U' lists user tables, so a count of 0 means the table has
				// to be created.
				sqlTableSelect = "SELECT Count(*) as cnt FROM sysobjects WHERE xtype='U' AND name='PGi_RFax'";
				ResultSet table_cnt = stmt.executeQuery(sqlTableSelect);

				table_cnt.next();
				if (table_cnt.getInt("cnt") == 0) {
					sqlTableCreate = "CREATE TABLE [dbo].[PGi_RFax] ("
							+ "[SEQ] [int] IDENTITY(1,1) NOT NULL,"
							+ "[RFaxNumber] [varchar](15) NOT NULL,"
							+ "[ReceiveDate] [datetime] NOT NULL CONSTRAINT [DF_PGi_RFax_ReceiveDate] DEFAULT (getdate()),"
							+ "[ReceiveSEQ] [varchar](10) NOT NULL,"
							+ "[ReceivePage] [int] NOT NULL CONSTRAINT [DF_PGi_RFax_ReceivePage]  DEFAULT ((0)),"
							+ "[SenderName] [varchar](50) NULL,"
							+ "[SenderNumber] [varchar](50) NULL,"
							+ "[FileName] [varchar](50) NULL,"
							+ "CONSTRAINT [PK_PGi_RFax] PRIMARY KEY CLUSTERED ("
							+ " [SEQ] ASC" + " )) ON [PRIMARY]";
					try {
						stmt.execute(sqlTableCreate);
					} catch (Exception e) {
						MakeLog("Main", "1", e.getMessage());
					}
				}

			}
			else if (DB_TYPE.equals("ORACLE")) {
				SelectTime = "SELECT sysdate from dual";

				// Oracle stores unquoted names in upper case, so the lookup in TABS uses PGI_RFAX.
				sqlTableSelect = "SELECT COUNT(*) cnt FROM TABS WHERE TABLE_NAME = 'PGI_RFAX'";
				ResultSet table_cnt = stmt.executeQuery(sqlTableSelect);

				table_cnt.next();
				if (table_cnt.getInt("cnt") == 0) {
					sqlTableCreate = "CREATE TABLE PGI_RFAX("
							+ "\tSEQ NUMBER NOT NULL ,"
							+ " RFaxNumber VARCHAR2 (15) NOT NULL ,"
							+ " ReceiveDate DATE DEFAULT SYSDATE NOT NULL ,"
							+ " ReceiveSEQ VARCHAR2 (10) NOT NULL ,"
							+ " ReceivePage NUMBER DEFAULT 0 NOT NULL,"
							+ " SenderName VARCHAR2 (50),"
							+ " SenderNumber VARCHAR2 (50),"
							+ " FileName VARCHAR2 (50),"
							+ " CONSTRAINT PGI_RFAX_PK PRIMARY KEY (SEQ)" 
							+ " )";
					try {
						stmt.execute(sqlTableCreate);
					} catch (Exception e) {
						MakeLog("Config", "1", e.getMessage() + e);
					}
					
					// The sequence is created only in the same pass as the table, so when the
					// table already exists neither statement runs; each statement logs its own
					// error without stopping the other.
					sqlTableCreate = " CREATE SEQUENCE   PGI_RFAX_SEQ"
									+ " MINVALUE 1 MAXVALUE 999999999"
									+ " INCREMENT BY 1 START WITH 1"
									+ " NOCACHE NOORDER  NOCYCLE";
					try {
						stmt.execute(sqlTableCreate);
					} catch (Exception e) {
						MakeLog("Config", "1", e.getMessage() + e);
					}
				}
			}

			
			stmt.close();
			// Also reached when DB_TYPE matches none of the three branches, which creates nothing
			// and leaves SelectTime unchanged.
			setTableCreated(true);
			
			MakeLog("Main", "1", "Table Created");
		} catch ( Exception e ) {
			// Closes the statement quietly so that the close does not hide the original failure,
			// which is logged next.
			if (stmt != null) { try { stmt.close(); } catch (SQLException ce) { } }
			MakeLog("Main", "1", "Error - Table Created Error");
		}
	}

	
	
	
} // RFaxConfig
