/*
 * Polls a remote fax service for received faxes, downloads each fax file under the configured save
 * root, records it in the PGi_RFax table, and then tells the service it was read. Receiver_main
 * first posts a List action and reads the reply line by line, with each line a pipe-separated
 * record. For each record, the download must succeed before the database row is written and the
 * DataRead request is sent; a failed download skips both. isInsideDir checks every target path
 * against the save root before anything is written.
 */
package com.calderio.rfax;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RFaxReceiver {
	public static void Receiver_main(Connection conn){
		String tifURL = "";
		String tifName = "";
		String sqlRFaxSelect = "";
		String sqlRFaxIns = "";
		if (conn == null) {
			RFaxConfig.MakeLog("Main", "1", "Error - conn = null");
		}

		PreparedStatement pstmt = null;
		ResultSet rs_sql=null;
		URL url=null;

		// Create an instance of HttpClient.
        HttpClient httpClient = new DefaultHttpClient();
        ClientConnectionManager clientConnectionManager = httpClient.getConnectionManager();
        HttpParams params= httpClient.getParams();
        // Connect and read timeouts are both 60 * 1000 ms, which is 60 seconds. The same params
        // object goes into the rebuilt client below, so the client keeps these timeouts.
        HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
        HttpConnectionParams.setSoTimeout(params, 60 * 1000);
        // The client is rebuilt on a thread-safe connection manager that reuses the first client's
        // scheme registry. This one client serves the List request and every DataRead request.
        httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, clientConnectionManager.getSchemeRegistry()),params);
		HttpPost httppost = new HttpPost(RFaxConfig.PGi_ModuleURL);
		HttpResponse response;
		HttpEntity resEntity;
		InputStream is;
		InputStreamReader isr;
		BufferedReader br;
		BufferedInputStream bs;
		FileOutputStream fos = null;
		try{
			httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("UserID", RFaxConfig.PGi_UserID));
			nameValuePairs.add(new BasicNameValuePair("UserPW", RFaxConfig.PGi_UserPW));
			nameValuePairs.add(new BasicNameValuePair("Action", "List"));
			// The form fields are URL-encoded as EUC-KR, so any non-ASCII values reach the service
			// in that charset.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"EUC-KR")); 
			response = httpClient.execute(httppost);
			resEntity = response.getEntity();
			is = resEntity.getContent();
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);

			String inStr;
			StringTokenizer rFaxFields;
			List<String> rfax_list = new ArrayList<String>(); 
			RFaxConfig.MakeLog("Main", "1", "FAX - Find Received Fax.");
			while((inStr = br.readLine())!=null){
				// Either of these reply lines ends the whole process through System.exit(1), so
				// the finally block below does not run.
				if (inStr.equalsIgnoreCase("ERROR:Request") || inStr.equalsIgnoreCase("ERROR:User 1")) {
					RFaxConfig.MakeLog("Main", "1", "Error - User Account is incorrect");
					System.exit(1);
				}
				rfax_list.add(inStr);
			}

			is.close();
			isr.close();
			br.close();

			int i;
			String seq;
			String rFaxNumber;
			String rDate8;
			String receiveDate;
			String receiveSeq;
			String receivePage;
			String senderName;
			String senderNumber;
			String fileName;
			for(i=0; i<rfax_list.size(); i++){
				// Eight "|"-separated fields are read in a fixed order. StringTokenizer skips
				// empty fields, so an empty field shifts the later values. Fewer than eight tokens
				// throws NoSuchElementException here, outside the inner try, so the outer catch
				// ends processing of all remaining records.
				rFaxFields = new StringTokenizer(rfax_list.get(i),"|");
				seq = rFaxFields.nextToken();
				rFaxNumber = rFaxFields.nextToken();
				receiveDate = rFaxFields.nextToken();
				receiveSeq = rFaxFields.nextToken();
				receivePage = rFaxFields.nextToken();
				senderName = rFaxFields.nextToken();
				senderNumber = rFaxFields.nextToken();
				fileName = rFaxFields.nextToken();
				tifName = fileName;

				// Keeps characters 0-3, 5-6 and 8-9, so a value shaped like YYYY-MM-DD hh:mm:ss
				// becomes YYYYMMDD. The first six characters of the result are year and month.
				rDate8 = receiveDate.substring(0,4)+receiveDate.substring(5,7)+receiveDate.substring(8,10);
				if (RFaxConfig.File_Type.equalsIgnoreCase("TIF")) {
					// The last four characters, the dot and extension, become ".tif". The database
					// still stores the original fileName.
					tifName = fileName.substring(0, fileName.length()-4)+".tif";
				}
				try{
					tifURL = RFaxConfig.PGi_DocsURL+rFaxNumber+"/"+tifName;
					url=new URL(tifURL);
					URLConnection uc = url.openConnection();
					is = uc.getInputStream();

					String saveDir = "";
					// SaveType picks the layout under SaveDir: 1 number, 2 number/YYYYMM, 3
					// number/YYYYMMDD, 4 YYYYMM, 5 YYYYMMDD, 6 YYYYMM/number, 7 YYYYMMDD/number.
					// Any other value uses SaveDir itself.
					if (RFaxConfig.SaveType.equalsIgnoreCase("1")) {
						saveDir = RFaxConfig.SaveDir+File.separator+rFaxNumber;
					}else if (RFaxConfig.SaveType.equalsIgnoreCase("2")) {
						saveDir = RFaxConfig.SaveDir+File.separator+rFaxNumber+File.separator+rDate8.substring(0,6);
					}else if (RFaxConfig.SaveType.equalsIgnoreCase("3")) {
						saveDir = RFaxConfig.SaveDir+File.separator+rFaxNumber+File.separator+rDate8;
					}else if (RFaxConfig.SaveType.equalsIgnoreCase("4")) {
						saveDir = RFaxConfig.SaveDir+File.separator+rDate8.substring(0,6);
					}else if (RFaxConfig.SaveType.equalsIgnoreCase("5")) {
						saveDir = RFaxConfig.SaveDir+File.separator+rDate8;
					}else if (RFaxConfig.SaveType.equalsIgnoreCase("6")) {
						saveDir = RFaxConfig.SaveDir+File.separator+rDate8.substring(0,6)+File.separator+rFaxNumber;
					}else if (RFaxConfig.SaveType.equalsIgnoreCase("7")) {
						saveDir = RFaxConfig.SaveDir+File.separator+rDate8+File.separator+rFaxNumber;
					}else{
						saveDir = RFaxConfig.SaveDir;
					}
					// A fax number or file name from the service that resolves outside SaveDir, or
					// to SaveDir itself, throws here. The inner catch then logs it and skips the
					// record.
					if (!isInsideDir(new File(RFaxConfig.SaveDir+File.separator), new File(saveDir+File.separator+tifName))) {
						is.close();
						throw new IOException("Invalid fax file path ["+rFaxNumber+" "+tifName+"]");
					}
					try{
						File Dir = new File(saveDir);
						// The result of mkdirs is not checked. If the directory is still missing,
						// the FileOutputStream below fails and the record is skipped.
						if(!Dir.exists()){
							Dir.mkdirs();
							RFaxConfig.MakeLog("Main", "1", "FAX - Created Dir. ["+saveDir+"]");
						}
					}catch(Exception e){
						RFaxConfig.MakeLog("Main", "1", "Error - Create Dir:"+saveDir+":"+RFaxConfig.printStackTraceToString(e));
					}

					bs = new BufferedInputStream(is); // 버퍼스트림 생성
					fos = new FileOutputStream(saveDir+File.separator+tifName); // 출력 스트림 생성

					int n=0;
					while((n=bs.read())!=-1){
						fos.write(n);
					}
					is.close();
					bs.close();
					fos.close();
					RFaxConfig.MakeLog("Main", "1", "FAX - Received. ["+tifName+"]");
				}catch(Exception e){
					RFaxConfig.MakeLog("Main", "1", "Error - Fax file not found ["+tifName+"]:"+RFaxConfig.printStackTraceToString(e));
					// Close errors are ignored so that the loop can move on to the next record.
					try { is.close(); if (fos != null) fos.close(); } catch (IOException ce) { }
					// Neither recorded nor marked read, so the service keeps it for the next search.
					continue;
				}

				// Looks for this pair of fax number and receive sequence so a fax already stored
				// is not inserted twice. Such a fax is still marked read below.
				sqlRFaxSelect = "SELECT RFaxNumber FROM PGi_RFax "+
				"WHERE RFaxNumber= ? AND ReceiveSEQ = ? ";
				pstmt = conn.prepareStatement(sqlRFaxSelect);
				pstmt.setString(1, rFaxNumber);
				pstmt.setString(2, receiveSeq);
				rs_sql = pstmt.executeQuery();
				if (rs_sql.next()){
					RFaxConfig.MakeLog("Main", "1", "FAX - Record found in DB already. ["+receiveSeq+" "+tifName+"]");
				}else{
					// Oracle takes SEQ from the PGI_RFAX_SEQ sequence and parses the date string
					// with TO_DATE. The other statement omits SEQ and passes the date as a string.
					if (RFaxConfig.DB_TYPE.equals("ORACLE")) {
						sqlRFaxIns = "INSERT INTO PGi_RFax "+
						"(SEQ, RFaxNumber, ReceiveDate, ReceiveSEQ, ReceivePage, SenderName,"+
						"SenderNumber, FileName ) "+
						" VALUES (PGI_RFAX_SEQ.nextval, ?, TO_DATE ( ? ,'YYYY-MM-DD HH24:MI:SS' ), ?, ?, ?, ?, ? ) ";
					}else{
						sqlRFaxIns = "INSERT INTO PGi_RFax "+
						"( RFaxNumber, ReceiveDate, ReceiveSEQ, ReceivePage, SenderName,"+
						"SenderNumber, FileName ) "+
						" VALUES ( ?, ?, ?, ?, ?, ?, ? ) ";
					}
					pstmt.close();
					pstmt = conn.prepareStatement(sqlRFaxIns);
					pstmt.setString(1, rFaxNumber);
					pstmt.setString(2, receiveDate);
					pstmt.setString(3, receiveSeq);
					// A non-numeric page count throws NumberFormatException. The outer catch takes
					// it, which stops all remaining records.
					pstmt.setInt(4, Integer.parseInt(receivePage));
					pstmt.setString(5, senderName);
					pstmt.setString(6, senderNumber);
					pstmt.setString(7, fileName);
					pstmt.executeUpdate();
				}
				pstmt.close();

				// reset clears the earlier request so the same HttpPost can carry the DataRead
				// form.
				httppost.reset();
				httppost.setURI(new URI(RFaxConfig.PGi_ModuleURL));
				nameValuePairs.clear();
				nameValuePairs.add(new BasicNameValuePair("UserID", RFaxConfig.PGi_UserID));
				nameValuePairs.add(new BasicNameValuePair("UserPW", RFaxConfig.PGi_UserPW));
				// Action_Del=Y names the fax by the service's own seq and the fax number. This
				// request is sent only after the file is saved and the row exists.
				nameValuePairs.add(new BasicNameValuePair("Action", "DataRead"));
				nameValuePairs.add(new BasicNameValuePair("SEQ", seq));
				nameValuePairs.add(new BasicNameValuePair("RFaxNumber", rFaxNumber));
				nameValuePairs.add(new BasicNameValuePair("Action_Del", "Y"));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"EUC-KR")); 
				response = httpClient.execute(httppost);

				RFaxConfig.MakeLog("Main", "1", "RFAX - Record DataRead. ["+rFaxNumber+" "+seq+"]");
			}

		}catch(FileNotFoundException e){
			RFaxConfig.MakeLog("Main", "1", "Error - RFax - FileNotFoundException:"+RFaxConfig.printStackTraceToString(e));
		}catch(Exception e){
			RFaxConfig.MakeLog("Main", "1", "Error - RFax - Exception:"+RFaxConfig.printStackTraceToString(e));
		}finally{
			if(rs_sql != null) try {
				rs_sql.close();
			}catch(Exception e){
				RFaxConfig.MakeLog("Main", "1", "Error - rs_sql:"+RFaxConfig.printStackTraceToString(e));
			}
			if(pstmt != null) try {
				pstmt.close();
			}catch(Exception e){
				RFaxConfig.MakeLog("Main", "1", "Error - stmt:"+RFaxConfig.printStackTraceToString(e));
			}
			// Aborts any open request and shuts down the connection manager, which releases the
			// pooled connections of this run's client.
			httppost.abort();
			httpClient.getConnectionManager().shutdown();
		}

		// This runs even when the try ended in a caught exception, because it comes after the
		// try/finally.
		RFaxMain.setFaxReceived(true);
	}

	/**
	 * Returns true only when target's canonical path lies strictly below baseDir's. Adding the
	 * separator keeps a sibling like "/data/fax2" from matching base "/data/fax", and the length
	 * check rejects the base path itself.
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix) && targetPath.length() > prefix.length();
	}
}
