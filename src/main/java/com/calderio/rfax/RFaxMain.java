/*
 * Runs the fax-receiving service as a single process: a file lock on OnePs.lock stops a second
 * copy from starting, and a shutdown hook releases the lock and deletes the file on exit. main
 * loads RFaxConfig, opens a database connection and sets up the table, then starts a timer that
 * runs right away and again every Search_Time minutes. On each run the timer checks or rebuilds
 * the shared connection, retries table setup until it succeeds, and passes the connection to
 * RFaxReceiver.Receiver_main.
 */
package com.calderio.rfax;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Timer;
import java.util.TimerTask;

public class RFaxMain {
	/**
	 * Kept static so that the shutdown hook can later release the same lock and channel that
	 * isRunnable opened.
	 */
	private static File f = null;
	private static FileChannel channel = null;
	private static FileLock lock = null;

	protected static boolean isRunnable() {
		boolean runnable = false;

		try {
			String path = "OnePs.lock";
			f = new File(path);
			channel = new RandomAccessFile(f, "rw").getChannel();
			// Returns null when another process holds the lock; a second attempt inside the same
			// JVM throws instead, and both cases reach the catch below.
			lock = channel.tryLock();

			if (lock == null) {
				channel.close();
				// Sends the null-lock case to the same "already started" path as the exceptions.
				throw new Exception();
			}
			
			// Destroy the lock when the JVM is closing
			HookShutdown shutdownHook = new HookShutdown();
			// The hook is registered only after the lock is held, so a refused second copy never
			// deletes the lock file of the running one.
			Runtime.getRuntime().addShutdownHook(shutdownHook);
			
			runnable = true;
		} catch (Exception e) {
			System.out.println("PGiRFax already has started. The program will be closed.");

		}
		
		return runnable;
	}

	/**
	 * Does nothing unless isRunnable got the lock; otherwise it releases the lock, closes the
	 * channel and removes the lock file.
	 */
	public static void unlockFile() {
		try {
			if (lock != null) {
				lock.release();
				channel.close();
				f.delete();
				
				System.out.println("Shutdown finish successfully.");
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static class HookShutdown extends Thread {

		public void run() {
			RFaxConfig.MakeLog("Main", "1", "Shutdown finish successfully.");
			unlockFile();
		}
	}
// -------------------------------------------

	
	// 데이터 새로 읽어왔는지 여부 확인
		public static boolean rFaxReceived = false;

		/**
		 * The timer clears this flag after every receive pass.
		 */
		public static boolean getFaxReceived() {
			return rFaxReceived;
		}

		public static void setFaxReceived(boolean ready) {
			rFaxReceived = ready;
		}
	
		
		/**
		 * Shared between main and the timer task, which replaces it with whatever getConnected
		 * returns.
		 */
		static Connection conn = null;
		
		
		/**
		 * Returns the connection the caller should use from now on: a new one from dbConnect when
		 * the argument is null or fails the SelectTime probe, otherwise the argument itself.
		 */
		public static Connection getConnected(Connection conn) {
			try {
				if(conn != null) {
					Statement stmt = null;
					ResultSet rs = null;
					
					try {
						stmt = conn.createStatement();
						// A probe that returns no row marks the database as disconnected but keeps
						// the same connection.
						rs = stmt.executeQuery(RFaxConfig.SelectTime);
						
						if(rs.next()) {
							RFaxConfig.setDbConnected(true);
						} else {
							RFaxConfig.setDbConnected(false);
						}
						
					} catch (SQLException e) {
						RFaxConfig.MakeLog("Main", "1", "Error - DataBase disConnected");
						
						// Closes the failed connection before opening a new one; if the close
						// throws, the outer catch clears dbConnected and the old connection is
						// returned.
						RFaxConfig.dbDisconnect(conn);
						conn = RFaxConfig.dbConnect();
					} finally {
						if (rs != null) { try { rs.close(); } catch (Exception e) {
							RFaxConfig.MakeLog("Main", "1", "Error - DataBase rs close");
						} }
						if (stmt != null) { try { stmt.close(); } catch (Exception e) {
							RFaxConfig.MakeLog("Main", "1", "Error - DataBase stmt close");
						} }
					}
					
				} else {
					conn = RFaxConfig.dbConnect();
				}
				
			} catch (Exception e) {
				RFaxConfig.MakeLog("Main", "1", "Error - DataBase Exception");
				
				RFaxConfig.setDbConnected(false);
			}
			
			return conn;
		}
	
	
	
	
	
	public static void main(String[] args) {
		// A second copy stops here without loading the config or writing to the log.
		if (!isRunnable()) {
			return;
		}

		try {

			// Config Load
			RFaxConfig config = new RFaxConfig();

			RFaxConfig.MakeLog("Main", "1", "3. Start - Main Program - 20210324");

			if (config.getConfigFileLoaded()) {
				conn = RFaxConfig.dbConnect();		// 데이터소스 접속
				if (conn != null) {
					// Table setup is tried when the first connection succeeds, and again by the
					// timer until it succeeds.
					if (!config.getTableCreated()) {
						config.tableCreate(conn);
					}
				}

				// Receive를 위한 타이머 동작 (설정된 시간에)
				Timer timerReceiver = new Timer();
				// A value that is not a number throws here and is logged by the outer catch, so no
				// timer starts; with the default "3" the period is 60 * 1000 * 3 = 180000 ms.
				int searchTime = Integer.parseInt(RFaxConfig.Search_Time);

				// The period counts from the end of the previous run, so slow runs push later ones
				// back; a period of zero or less makes schedule throw. The Timer thread is not a
				// daemon, so the process keeps running after main returns.
				timerReceiver.schedule(new TimerTask() {
					@Override
					public void run() {
						conn = getConnected(conn);				// 데이터베이스 접속

						if (conn != null) {
							if (!config.getTableCreated()) {
								config.tableCreate(conn);
							}
							// ------------ Receive Start -----------------
							try {
								RFaxReceiver.Receiver_main(conn); 	// Fax Receive
							} catch ( Exception e ) {
								RFaxConfig.MakeLog("Main",  "1", "Error - Fax Receive" +  RFaxConfig.printStackTraceToString(e));
							}
							// ------------ Receive End -------------------

							setFaxReceived(false);
						}
					} // run
				}, 0, 60 * 1000 * searchTime);

			} // if (config.getConfigFileLoaded())
		} catch (Exception e) {
			RFaxConfig.MakeLog("Main", "1", "Error - Main program starting.." + RFaxConfig.printStackTraceToString(e));
		}

	}
}
