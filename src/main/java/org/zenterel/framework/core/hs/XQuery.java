/*
 * Serves query text stored in XML files and cached in XQueryTable under keys made of the dotted
 * file path and the query id. getQuery looks a key up and parses the whole file with a fresh
 * instance when the key is absent, or when auto reload is on and the file's modification time has
 * changed. During the parse, startElement opens a bean for each query element, characters gathers
 * its text, and endElement stores it under the id group plus its id. Each lookup then stamps the
 * use time and count, extracts if-keys once, and trims the cache when it grows past its limit.
 */
package org.zenterel.framework.core.hs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.zenterel.framework.core.CoreUtils;
import org.zenterel.framework.core.JConfig;
import org.zenterel.framework.core.JLog;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class XQuery extends DefaultHandler {

	private String g_xml_file = "";
	private long g_xml_time = 0L;

	private String g_id = "";
	private final StringBuffer g_value = new StringBuffer();
	/**
	 * Set only when a query element has an id, so a query without one is neither filled nor
	 * stored.
	 */
	private boolean g_value_flag = false;

	private XQueryBean g_xclass = null;

	public void startDocument() {
	}

	public void endDocument() {
		String style = "yyyyMMddHHmmss";
		SimpleDateFormat formatter = null;

		String nowtime = "";

		formatter = new SimpleDateFormat(style);
		nowtime = formatter.format(new Date());

		// Logs the loaded id group once the whole file has been parsed.
		JLog.info("\u2235[" + ApplicationMaster.hostname + ":" + ApplicationMaster.uid + "] " + nowtime + "\u318dJSTARKFRAMEWORK XQUERY : " + this.g_xml_file + ".xml");
	}

	public void startElement(String namespaceURI, String localName, String name, Attributes attrs) {
		if ("query".equals(name)) {
			this.g_xclass = new XQueryBean();
			this.g_xclass.xml_file = this.g_xml_file;
			this.g_xclass.xml_time = this.g_xml_time;

			if (attrs != null) {
				int len = attrs.getLength();

				for (int i = 0; i < len; i++) {
					if ("id".equals(attrs.getQName(i))) {
						this.g_value_flag = true;
						this.g_id = attrs.getValue(i);
						this.g_xclass.id = this.g_id;
					} else if ("name".equals(attrs.getQName(i)))
						this.g_xclass.name = attrs.getValue(i);
				}
			}
		}
	}

	public void characters(char[] ch, int start, int length) {
		if ((this.g_value_flag) && (length > 0)) {
			String str = new String(ch, start, length);

			// Chunks made only of spaces, line feeds and carriage returns are dropped; other
			// chunks are kept verbatim, spaces included.
			str = str.replaceAll(" ", "");
			str = str.replaceAll("\n", "");
			str = str.replaceAll("\r", "");

			if ((str != null) && (!"".equals(str))) {
				this.g_value.append(new String(ch, start, length));
			}
		}
	}

	public void endElement(String namespaceURI, String localName, String name) {
		if (("query".equals(name)) && (this.g_value_flag)) {
			this.g_xclass.query = this.g_value.toString();
			XQueryTable.xquerydata.put(this.g_xml_file + "." + this.g_id, this.g_xclass);

			this.g_value_flag = false;
			this.g_id = "";

			this.g_value.delete(0, this.g_value.capacity());
		}
	}

	private void ReadXmlSax(String url, String id_group, long lastTime) throws Exception {
		this.g_xml_time = lastTime;
		this.g_xml_file = id_group;

		// External entities and external DTD loading are turned off, so parsing reads only the
		// named file; ParserAdapter lets this handler receive the parser's events.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		SAXParser parser = factory.newSAXParser();

		ParserAdapter adapter = new ParserAdapter(parser.getParser());

		adapter.setContentHandler(this);
		adapter.parse(url);
	}

	public static XQueryBean getQuery(String key) throws Exception {
		XQueryBean xclass = null;

		JConfig conf = JConfig.getInstance();
		String xml_root = conf.getString("XQUERY.xml_root");
		xml_root = CoreUtils.toConvertPath(xml_root);

		String url_pattern = "";
		String separator = File.separator;

		if ("/".equals(separator))
			url_pattern = "//";
		else {
			url_pattern = "\\\\";
		}

		try {
			xclass = (XQueryBean) XQueryTable.xquerydata.get(key);

			if ((xclass == null) || (conf.getBoolean("XQUERY.xml_auto_reload"))) {
				String xml_file = "";
				String id_group = "";

				int index = key.lastIndexOf(".");

				// A key without a dot leaves xml_file empty, so the path becomes xml_root plus
				// .xml.
				if ((index >= 0) && (key.length() > 2)) {
					xml_file = key.substring(0, index);
					id_group = xml_file;
				}

				xml_file = xml_file.replaceAll("[.]", url_pattern);

				String url = xml_root + xml_file + ".xml";
				long ltime = 0L;

				File file = new File(url);

				if (file.exists()) {
					ltime = file.lastModified();
				}

				// An absent key always triggers a parse. A cached one is reparsed only when the
				// file exists and its time differs from xml_time, and the bean is read back
				// afterwards because parsing replaces every entry of that file.
				if (xclass == null) {
					XQuery xsun = new XQuery();
					xsun.ReadXmlSax(url, id_group, ltime);
					xclass = (XQueryBean) XQueryTable.xquerydata.get(key);
					xsun = null;
				} else if ((ltime > 0L) && (xclass != null) && (xclass.xml_time != ltime)) {
					XQuery xsun = new XQuery();
					xsun.ReadXmlSax(url, id_group, ltime);
					xclass = (XQueryBean) XQueryTable.xquerydata.get(key);
					xsun = null;
				}
			}

			if (xclass != null) {
				// One bean is shared by every request for its query.
				synchronized (xclass) {
				xclass.time = System.currentTimeMillis();
				xclass.cnt += 1L;

				if (xclass.cnt > Long.MAX_VALUE) {
					xclass.cnt = 1L;
				}

				String xclass_query = xclass.query;

				// Runs once per bean. For a query like a <if:name> b <if:age>, ifkeys becomes name
				// and age. An unclosed marker makes substring throw, which is rethrown to the
				// caller, and max_loop ends the scan after about 5000 markers.
				if (xclass_query.indexOf("<if:") > -1 && xclass.ifkeys.isEmpty()) {
					int max_loop = 5000;
					int loop = 0;

					int i = xclass_query.indexOf("<if:", 0);
					int j = xclass_query.length();

					for (; i < j; i++) {
						loop++;

						xclass.ifkeys.add(xclass_query.substring(i + 4, xclass_query.indexOf(">", i + 4)));
						i = xclass_query.indexOf("<if:", i + 4);

						if ((i != -1) && (loop <= max_loop))
							i--;
						else {
							i = j;
						}

					}

				}
				}

				XQueryTable.xquerydata.put(key, xclass);
			}

			cacheMaxCntCheck();
		} catch (Exception e) {
			throw e;
		}

		// An unknown key yields an empty, uncached bean rather than null.
		if (xclass == null) {
			xclass = new XQueryBean();
		}

		return xclass;
	}

	private static int getCnt() {
		return XQueryTable.xquerydata.size();
	}

	private static void cacheMaxCntCheck() {
		int default_max_cache_cnt = 100;

		JConfig conf = JConfig.getInstance();
		int max_cache_cnt = conf.getInt("XQUERY.cache_max_cnt");

		// The configured limit counts only when it is above 100.
		int cache_cnt = max_cache_cnt > default_max_cache_cnt ? max_cache_cnt : default_max_cache_cnt;

		if (getCnt() > cache_cnt)
			removeOldData(cache_cnt);
	}

	/**
	 * Static synchronized, so two trims never run at once, while cache reads go on meanwhile.
	 */
	private static synchronized void removeOldData(int cache_cnt) {
		Enumeration keys1 = XQueryTable.xquerydata.keys();
		Enumeration keys2 = XQueryTable.xquerydata.keys();

		XQueryBean xdata = null;

		String key = "";
		ArrayList list = new ArrayList();

		while (keys1.hasMoreElements()) {
			key = (String) keys1.nextElement();
			xdata = (XQueryBean) XQueryTable.xquerydata.get(key);
			if (xdata == null) continue;

			list.add(new Long(CoreUtils.toString(xdata.time)));
		}

		Collections.sort(list);
		Collections.reverse(list);

		// The cutoff is the time at position 70% of the limit among times sorted newest first.
		// With a limit of 100 and 120 entries, it is the 71st newest, and only entries strictly
		// older are removed, so ties keep more.
		long base_time = CoreUtils.toLong(list.get((int) (cache_cnt * 0.7D)));

		ArrayList del_list = new ArrayList();

		while (keys2.hasMoreElements()) {
			key = (String) keys2.nextElement();
			xdata = (XQueryBean) XQueryTable.xquerydata.get(key);

			if (xdata != null && base_time > xdata.time) {
				del_list.add(key);
			}

		}

		int del_list_size = del_list.size();

		for (int i = 0; i < del_list_size; i++) {
			XQueryTable.xquerydata.remove(del_list.get(i));

			String style = "yyyyMMddHHmmss";
			SimpleDateFormat formatter = null;

			String nowtime = "";

			formatter = new SimpleDateFormat(style);
			nowtime = formatter.format(new Date());

			JLog.info("\u2235[" + ApplicationMaster.hostname + ":" + ApplicationMaster.uid + "] " + nowtime + "\u318dJSTARKFRAMEWORK XQUERY REMOVE : " + del_list.get(i));
		}
	}

	/**
	 * Returns one row per cached bean with its fields as strings, leaving out ifkeys.
	 */
	public static ArrayList getTable() {
		ArrayList list = new ArrayList();

		Enumeration keys = XQueryTable.xquerydata.keys();
		XQueryBean xclass = null;

		String key = "";
		HashMap xdata = null;

		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			xclass = (XQueryBean) XQueryTable.xquerydata.get(key);

			xdata = new HashMap();
			xdata.put("key", key);
			xdata.put("xml_file", CoreUtils.toString(xclass.xml_file));
			xdata.put("xml_time", CoreUtils.toString(xclass.xml_time));
			xdata.put("time", CoreUtils.toString(xclass.time));
			xdata.put("cnt", CoreUtils.toString(xclass.cnt));
			xdata.put("id", CoreUtils.toString(xclass.id));
			xdata.put("name", CoreUtils.toString(xclass.name));
			xdata.put("query", CoreUtils.toString(xclass.query));

			list.add(xdata);
		}

		return list;
	}

	/**
	 * Evicts one key; the next getQuery for it reparses the file.
	 */
	public static void remove(String key) {
		XQueryTable.xquerydata.remove(key);

		String style = "yyyyMMddHHmmss";
		SimpleDateFormat formatter = null;

		String nowtime = "";

		formatter = new SimpleDateFormat(style);
		nowtime = formatter.format(new Date());

		JLog.info("\u2235[" + ApplicationMaster.hostname + ":" + ApplicationMaster.uid + "] " + nowtime + "\u318dJSTARKFRAMEWORK XQUERY REMOVE : " + key);
	}
}
