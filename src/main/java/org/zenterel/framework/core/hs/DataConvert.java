/*
 * Converts the current row of a JDBC ResultSet into a DData keyed by lower-cased column label.
 * CLOB and LONGVARCHAR columns become strings, BLOB columns become byte arrays, and all other
 * types are read with getString. A null value, or a column that fails to read, is stored as an
 * empty string and the error is logged.
 */
package org.zenterel.framework.core.hs;

import java.io.Reader;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;

import org.zenterel.framework.core.DData;
import org.zenterel.framework.core.ErrorUtils;

/**
 * JDBC 데이터 컨버팅 작업 추상화<br>
 * 조회 데이터 문자열 처리<br>
 * 
 */
public class DataConvert {
	
	
	/**
	 * Does not move the cursor, so the caller must position it on a row before calling.
	 */
	public static DData toConvert(ResultSet rs) {
		
		DData data = null;
		
		try {
			
			data = new DData();
			
			ResultSetMetaData meta;
			
				meta = rs.getMetaData();
			
			String columnName = "";
			Object obj = null;
			
			Reader rd = null;
			StringBuilder sb = null;
			char buf[] = null;
			Blob blob = null;
			byte[] blob_byte = null;
			
			int readcnt = 0;
			int columnCount = meta.getColumnCount();
			int columnType = 0;
			
			for (int i = 1; i <= columnCount; i++) {
				
				obj = null;
				
				// Values are fetched again by this lower-cased label, which JDBC matches
				// regardless of case. Two columns with the same label share one key, and the later
				// column overwrites the earlier.
				columnName = meta.getColumnLabel(i).toLowerCase();
				columnType = meta.getColumnType(i);
				
				try {
				
					// CLOB and LONGVARCHAR are read in 1024-char chunks into one string.
					if( columnType == Types.CLOB || columnType == Types.LONGVARCHAR ){
						rd = rs.getCharacterStream(columnName);
						
						sb = new StringBuilder();
						buf = new char[1024]; 
						
						try {
							if(rd != null) {
								while((readcnt = rd.read(buf, 0, 1024)) != -1) { 
									sb.append(buf, 0, readcnt); 
								}
								rd.close();
							}
						}catch(Exception e) {
							if(rd != null) {
								rd.close();	
							}
							throw e;
						}
						
						obj = sb.toString();
	      
					}else if( columnType == Types.BLOB ) {
						blob = rs.getBlob(columnName);
						
						// getBytes positions start at 1, so this copies the whole value; a SQL
						// NULL BLOB falls into the catch below and is stored as an empty string.
						blob_byte = new byte[(int) blob.length()];
						
						blob_byte = blob.getBytes(1, (int) blob.length());
						
						obj = blob_byte;
						
					} else {
						obj = rs.getString(columnName);
					}
					
					
					
					// A null value is stored as an empty string, so each column that is read gets
					// a key.
					if(obj != null) {
						data.put(columnName, obj);
					}else {
						data.put(columnName, "");
					}
					
					
				}catch(Exception e) {
					data.put(columnName, "");
					ErrorUtils.err(e);
				}
				
				
			}
		
		}catch(Exception e) {
			ErrorUtils.err(e);
		}
		
		return data;
	}
	
	
}
