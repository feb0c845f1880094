package org.zenterel.framework.core;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.zenterel.framework.core.hs.ApplicationMaster;

/**
 * API Data
 * key를 소문자로 저장하는 HashMap 기반 데이터 객체
 */
public class DData extends HashMap implements Serializable{
	
	private static final long serialVersionUID = 6834643409397318150L;

	/** 저장된 key의 개수 */
	public long getLength() {return size();}
	
	/** data 존재 여부 체크(key 값이 없을 경우 isNull = true) */
	public boolean isNull(){
		// The loop runs at most once, so this returns true exactly when the map has no keys.
		int i=0;
		Set set = super.keySet();
		Iterator keys = set.iterator();		
		if ( keys != null ){			
			while( keys.hasNext() && i==0 ){
				i++;				
			}
		}
		
		if ( i==0 ){
			return true;
		}else{
			return false;
		}	
	}
	
	/** DData Log 생성 */
	protected String getInfo(boolean time){
		int i=0, key_array_size=0;
		ArrayList key_array;
		Set set = super.keySet();
		Iterator keys = set.iterator();
		
		String key="";
		
		StringBuilder log = new StringBuilder();
		
		if (time){
			log.append("\n#### DData print ####\n");
			log.append("# Time : " +  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date()) + "\n");
		}
		
		log.append("# Value :\n");
		
		if ( keys != null ){			
			while(keys.hasNext()){
				// Keys are cast to String, so a non-String key throws here. Keys containing
				// "jskroot_" are left out of the log.
				key = (String)keys.next();
				if(key.indexOf("jskroot_") < 0){
					key_array = getArrayList(key);
					key_array_size = key_array.size();
					// Entries with several elements get one numbered line per element, and the
					// numbering continues across keys.
					if ( key_array_size > 1 ){
						for ( int ii=0; ii < key_array_size; ii++){
							i++;
							log.append(" " + (i) +   ". [param array] " + key + "=" + key_array.get(ii).toString() + "\n");
						}
					}else{
						i++;
						log.append(" " + (i) + ". [param] " + key + "=" + getString(key) + "\n");
					}	
				}
			}
		}
		
		return log.toString();
	}
	/**  DData 로그 레벨 INFO로 print 실행 */
	public void print(){ if (ApplicationMaster.print_log){ JLog.info(getInfo(true));	} }
	
	/** DData 로그 문자열 가져오기 */
	public String getAttribute(){
		return getInfo(false);
	}
	
	/** DData setDelAll함수 */
	public void setDelAll(){
		clear();
	}

	/** putAll함수("jskroot_" 포함 key 제외) */
	public void setDData(DData param_data){		
		Set set = param_data.entrySet();
		Iterator keys = set.iterator();
		
		String key="";
		Object value="";
		
		if ( keys != null ){			
			while(keys.hasNext()){
				java.util.Map.Entry entry = (java.util.Map.Entry)keys.next();
				key = (String)entry.getKey();
				// Keys containing "jskroot_" are not copied. Other keys and their values are stored
				// as they are, without lowercasing.
				if(key.indexOf("jskroot_") < 0){
					value = entry.getValue();
					put(key, value);
				}	
			}
		}
	}
	
	/** 값의 길이 구함 */
	public int getLength(String key){
		// When to_html is on, this is the length after escaping.
		return getString(key).length();
	}
	
	/**
	 * Only String values go through getString, which lowercases the key and applies HTML escaping
	 * when to_html is on. Other values are looked up with the key exactly as given.
	 */
	public Object get(Object key){
		Object value = super.get(key);
		if (value instanceof String){
			if (ApplicationMaster.to_html){
				return this.getString(key.toString());
			}
			
		}
		return value;
	}
	
	/** integer 변환값 반환 */
	public int getInt(String key){
		int value = 0;
		// Commas are stripped, so "1,234" gives 1234. A value with a dot is rounded with
		// Math.round, so "2.5" gives 3. Text that does not parse, or is out of int range, gives 0.
		String key_value = getString(key).replaceAll(",", "");
		try{
			if ( !"".equals(key_value) ){
				if ( key_value.indexOf(".") > -1 ){
					value = (int)Math.round(CoreUtils.toDouble(key_value));
				}else{
					value = Integer.valueOf(key_value);
				}
			 }
		}catch(Exception e){
			value = 0;
		}
		return value;
	}
	
	/** integer 변환값 반환(없을 경우 init 반환, ex: getInt("title", 100)  */
	public int getInt(String key, int init){
		// init is used only when the value is empty. A present but unparsable value returns 0, not
		// init.
		int value=0;
		if (nullString(key)){
			value = init;
		}else{
			value = getInt(key);
		}
		return value;
	}
	
	/** long 변환값 반환 */
	public long getLong(String key){
		long value=0L;	
		
		String key_value = getString(key).replaceAll(",", "");
		try{
			 if ( !"".equals(key_value) ){
				 // There is no decimal handling here, so "1.5" fails to parse and gives 0.
				 value = Long.valueOf(key_value);
			}
		}catch(Exception e){
			value = 0;
		}
		
		return value;
	}
	
	/** long 변환값 반환(없을 경우 init 반환, ex: getLong("title", 100L)  */
	public long getLong(String key, long init){
		long value=0L;	
		if (nullString(key)){
			value = init;
		}else{
			value = getLong(key);
		}
		return value;
	}	
	
	
	/** float 변환값 반환 */
	public float getFloat(String key){
		float value=0;		
		String key_value = getString(key).replaceAll(",", "");
		try{
			 if ( !"".equals(key_value) ){
				 value = Float.valueOf(key_value);
			}
		}catch(Exception e){
			value = 0;
		}
		
		return value;
	}
	
	/** float 변환값 반환(없을 경우 init 반환, ex: getFloat("title", 100f)  */
	public float getFloat(String key, float init){
		float value=0;	
		if (nullString(key)){
			value = init;
		}else{
			value = getFloat(key);
		}
		return value;
	}
	
	/** double 변환값 반환 */
	public double getDouble(String key){
		double value = 0;
		String key_value = getString(key).replaceAll(",", "");
		try{
			if (!"".equals(key_value)){
				value = Double.valueOf(key_value);
			}
		}catch(Exception e){
			value = 0;
		}
		return value;
	}
	
	/** double 변환값 반환(없을 경우 init 반환, ex: getDouble("title", 50d)  */
	public double getDouble(String key, double init){
		double value=0;	
		if (nullString(key)){
			value = init;
		}else{
			value = getDouble(key);
		}		
		return value;
	}	
	
	/** boolean 변환값 반환 */
	public boolean getBoolean(String key){
		boolean value = false;
		String key_value = getString(key);
		
		try{
			 if ( !"".equals(key_value) ){
				 // Only "true", in any letter case, gives true. Every other text gives false.
				 value = Boolean.valueOf(key_value);
			}
		}catch(Exception e){
			value = false;
		}		
		return value;
	}
	
	/** boolean 변환값 반환(없을 경우 init 반환, ex: DData.getBoolean("title", true)  */
	public boolean getBoolean(String key, boolean init){
		boolean value = false;
		if (nullString(key)){
			value = init;
		}else{
			value = getBoolean(key);
		}		
		return value;
	}
	
	/** getBlob() */
	public byte[] getBlob(String key){
		byte[] blob_byte = null;
		try{
			Object object = super.get(key.toLowerCase());
			if ((object != null)){
					// A value that is not a byte[] fails the cast and returns null.
					blob_byte = (byte[])object;
			}	
		}catch(Exception e){
			blob_byte = null;
		}		
		
		return blob_byte;
	}
	
	/** getMerge() */
	public String getMerge(String[] keys, String regex){
		StringBuilder value = new StringBuilder();
		int i=0;
		if (keys != null && keys.length > 0){
			value.append(getString(keys[0]));
			for (i=1; i < keys.length; i++){
				value.append(regex);
				value.append(getString(keys[i]));
			}
			
		}		
		// A missing key adds "" between separators. With keys {"a","b"}, separator "-" and only
		// "a"="x" set, the result is "x-".
		value.append("");		
		return value.toString();
	}
	
	/** getMerge() */
	public String getMerge(String[] keys, String regex, String init){
		String value="";
		value = getMerge(keys, regex);
		// init is returned only when the joined text is fully empty. With two or more keys the
		// separator alone makes it non-empty.
		if ("".equals(value)){
			value=init;
		}
		return value;
	}
	
	/** string 변환값 반환(Array일 경우 첫번째 값, 없을 경우 "") */
	public String getString(String key){
		String value=null;
		try{
			// Keys are lowercased on read to match set(). For arrays only the first element is
			// returned. A non-String first element throws, is caught, and yields "".
			Object object = super.get(key.toLowerCase());
			if ((object != null)){
				Class klass = object.getClass();
				if (klass.isArray()){
					int length = Array.getLength(object);
					if (length != 0){
						value = (String)Array.get(object, 0);
					}
				}else{
					value = object.toString();
				}
			}
		}catch(Exception e){
			value=null;
		}
		if (value == null) {
			value="";
		}else{
			// Escaping applies only to values that were found, so a missing key always gives "",
			// never escaped text.
			if (ApplicationMaster.to_html){
				value = CoreUtils.toHtml(value);
			}
		}
		return value;
	}
	
	public String getString(String key, String init){
		String value="";
		if (nullString(key)){
			value = init;
		}else{
			value = this.getString(key);
		}
		return value;
	}
	/** Param Key/Array의 데이터가 없을경우 true */
	public boolean nullString(String key){				
		String str = getString(key);
		
		if ("".equals(str) ){
			return true;
		}else{
			return false;
		}		
	}

	
	
	/** Param Key/Array의 데이터가 없거나 공백뿐일 경우 true */
	public boolean nullSpace(String key){				
		String str = getString(key);

		if (!"".equals(str)) {
			// Only the space character is removed, so tabs or newlines count as content.
			str = str.replace(" ","");
			if ("".equals(str)) {
				return true;
			}else {
				return false;
			}
		}else {
			return true;
		}
	}

	
	/** Param key의 데이터가 value와 일치할 경우 true */
	public boolean equals(String key, String value){	
		if (getString(key).equals(value)){
			return true;
		}else{
			return false;
		}
	}	
	
	
	/** Param key의 데이터가 values중의 하나와 일치할 경우 true */
	public boolean equals(String key, String value[]){	
		String key_value;
		boolean equals = false;
		int i=0;
		// An empty array gives false.
		if (value.length > 0){
			key_value = getString(key);
			for (i=0; i < value.length; i++){
				if ((!equals) && (key_value.equals(value[i]))){
					equals = true;
				}
			}
		}
		return equals;
	}
	
	/** Like key 검색  */
	public  ArrayList getLikeKey(String key){	
		ArrayList value = new ArrayList();
		
		Set set = super.keySet();
		Iterator keys = set.iterator();
		
		String data_key="";
		
		if ( keys != null ){			
			while(keys.hasNext()){
				data_key = (String)keys.next();
				// This skips "zenterel_ddata_" keys, not "jskroot_". The match is a case-sensitive
				// substring test with key as passed.
				if (data_key.indexOf("zenterel_ddata_") < 0){
					if (data_key.indexOf(key) > -1){
						value.add(data_key);
					}
				}
			}
		}

		return value;
	}
	
	
	/** 원본값 반환 */
	public Object getObject(String key){
		Object value=null;
		try{
			value = super.get(key.toLowerCase());
		}catch(Exception e){
		}		
		return value;
	}
	
	

	
	/** key의 값을 ArrayList 형태로 반환, Array는 원소별로, 단일값은 원소 1개로 변환하고 기존 ArrayList형태면 그대로 반환함 */
	public ArrayList getArrayList(String key){
		ArrayList list=null;
		Object object=null;
		Object arr_object=null;
		try{
			object = super.get(key.toLowerCase());
			if ((object != null)){
				Class klass = object.getClass();
				if (klass.isArray()){
					int length = Array.getLength(object);
					if (length != 0){
						list = new ArrayList();
						for(int i=0; i < length; i++){
							arr_object = Array.get(object, i);
							// Null elements become "" so the list keeps the array's length.
							if (arr_object==null){
								list.add("");
							}else{
								if (ApplicationMaster.to_html){
									list.add(CoreUtils.toHtml(arr_object.toString()));
								}else{
									list.add(arr_object.toString());
								}
								
							}
								
						}
					}
				}else{
					if (object instanceof ArrayList){
						list = (ArrayList)object;
					}else{
						list = new ArrayList();
						if (ApplicationMaster.to_html){
							list.add(CoreUtils.toHtml(object.toString()));
						}else{ 
							list.add(object.toString());
						}						
					}
				}
			}
				
		}catch(Exception e){
		}		
		// Never returns null. A missing key, an empty array or an error gives an empty list.
		if (list==null){
			list = new ArrayList();
		}
		return list;
	}
	
	

	/** 원소가 DData인 것을 DData로 형변환하여 반환 */
	public DData getDData(String key){
		key=key.toLowerCase();
		DData value=null;
		try{
			Object object = super.get(key);
			if ((object != null)&&(object instanceof DData)){
				value = (DData)super.get(key);
			}
		}catch(Exception e){
		}		
		
		// A fresh DData is not stored in this map, so changes to it are lost.
		if (value==null){
			value = new DData();
		}
		
		return value;
	} 
	
		
	/** 원소가 DList인 것을 DList로 형변환하여 반환(일차원 Array나 단일값이 들어올 경우 DList 형태로 자동 변환) */
	public DList getDList(String key){
		key=key.toLowerCase();
		DList list=null;
		Object arr_object=null;
		DData data=null;
		try{
			Object object = super.get(key);
			// A missing key throws here, is caught, and yields an empty DList.
			Class klass = object.getClass();
			if ((object != null)){
				if (klass.isArray()){
					int length = Array.getLength(object);
					if (length != 0){
						list = new DList();
						for(int i=0; i < length; i++){
							arr_object = Array.get(object, i);
							// Each element is wrapped in its own DData under the same key, giving
							// one row per element.
							data = new DData();
							if (arr_object==null){
								data.put(key, "");
							}else{
								data.put(key, arr_object.toString()); // getString escapes it when read
							}
							list.add(data);
						}
					}
				}else{
					if (object instanceof DList){
						list = (DList)object;
					}else if (object instanceof ArrayList){
						// a plain list's elements are the rows
						list = new DList();
						list.addAll((ArrayList)object);
					}else{
						list = new DList();	
						data =  new DData();						
						
						data.put(key, object.toString()); // getString escapes it when read
						list.add(data);
					}
				}
			}
				
		}catch(Exception e){
		}		
		if (list==null){
			list = new DList();
		}
		return list;
	}
	
	/** 여러 key의 DList를 순번별로 매핑하여 DList key, DList key1 형태로 만들어 반환함 */
	public DList getDList(String[] keys){
		DList list = new DList();
		DList alist = null;
		DData ddata = null;
		
		int keys_size = keys.length;
		
		if (keys_size > 0){
			for (int i=0; i < keys_size; i++  ){
				alist = getDList(keys[i]);
				
				// Rows are created only for the first key. Later keys fill existing rows by
				// position, so the first key's list fixes the row count.
				while(alist.next()){					
					if (i != 0){
						ddata = list.getDData(alist.i-1);						
					}else{
						ddata = new DData(); 
					}
					ddata.set(keys[i], alist.getObject(keys[i]) );
					if (i==0){
						list.add(ddata);
					}
				}
			}
		}
		
		return list;
	}	
	
	

	/** Object값 추가, ex)DData.set("title", "abc") */
	public void set(String key, Object value){
		// All set overloads lowercase the key so that the lowercasing getters find it.
		super.put(key.toLowerCase(), value);
	}
	
	/** int값 추가 */
	public void set(String key, int value){
		try{
			super.put(key.toLowerCase(), new Integer(value));
		}catch(Exception e){
			super.put(key.toLowerCase(), value);
		}
	}	


	/** long값 추가 ex)DData.set("title", 112344) */	
	public void set(String key, long value){
		try{
			super.put(key.toLowerCase(), new Long(value));
		}catch(Exception e){
			super.put(key.toLowerCase(), value);
		}
	}
	
	/** float값 추가 ex)DData.set("title", 100f) */
	public void set(String key, float value){
		try{
			super.put(key.toLowerCase(), new Float(value));				
		}catch(Exception e){				
			super.put(key.toLowerCase(), value);
		}
	}
	
	/** double값 추가 ex)DData.set("title", 5d) */
	public void set(String key, double value){
		try{
			super.put(key.toLowerCase(), new Double(value));				
		}catch(Exception e){				
			super.put(key.toLowerCase(), value);
		}
	}
	
	/** boolean값 추가 ex)DData.set("title", true) */
	public void set(String key, boolean value){
		try{
			super.put(key.toLowerCase(), new Boolean(value));				
		}catch(Exception e){				
			super.put(key.toLowerCase(), value);
		}
	}
	
	/** String값 추가, ex)DData.set("title", "abc") */
	public void set(String key, String value){
		super.put(key.toLowerCase(), value);		
	}
	
	/** default key/value setting, 키값이 없을경우 value를 설정한다 */
	public void setDefault(String key, Object value){
		// The value is replaced when the current value reads as "", which includes a stored "" or
		// an empty array.
		if (nullString(key)){
			set(key, value);
		}
	}

	/** Key값 삭제 */
	public void remove(String key){
		// The key is lowercased, as set() stores it.
		super.remove(key.toLowerCase());
	}	
	
	/** key값을 rename합니다. */
	public void setRenameKey(String fromkey, String tokey){	
		try{
			// Both keys are lowercased, as set() and the getters do.
			Object object = super.get(fromkey.toLowerCase());
			if ( object != null ){
				super.remove(fromkey.toLowerCase());		
				super.put(tokey.toLowerCase(), object);
			}			
		}catch(Exception e){
		}
		
	}
	
	/** key값을 duplicate합니다. ex> set("title", "abc") > setDuplicate("title", "title1") */
	public void setDuplicate(String key, String newkey){				
		try{
			// Both keys are lowercased, as set() and the getters do. The same object is shared, not copied.
			Object object = super.get(key.toLowerCase());
			if ( object != null ){
				super.put(newkey.toLowerCase(), object);		
			}
		}catch(Exception e){
		}		
	}
}
