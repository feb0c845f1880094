/*
 * Test endpoints under /t4/ that each print, through toPrint, what the framework took from the
 * request: typed parameters with defaults, a bean filled from parameters, a JSON body, uploads
 * under two upload settings, downloads from bytes or a file, session and cookie changes, parameter
 * sets, a one-time unique token and a move to another link. The printed parts are joined with '|'
 * so a test can compare each response whole.
 */
package org.zenterel.framework.core;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.zenterel.framework.core.DList;
import org.zenterel.framework.core.HttpRequest;
import org.zenterel.framework.core.hs.FileBean;
import org.zenterel.framework.web.ZenteRelAction;
import org.zenterel.framework.web.annotation.Link;
import org.zenterel.framework.web.annotation.Upload;

import com.google.gson.JsonParser;

/**
 * Test actions for the request jobs (/t4/...): each prints what the framework handed it.
 */
public class RequestAction extends ZenteRelAction {

	/**
	 * toBean fills these fields through the setters, and doParams reads them directly.
	 */
	public static class Bean {
		private String name;
		private int age;
		private String[] tag;
		private double[] ratios;

		public void setName(String name) { this.name = name; }
		public void setAge(int age) { this.age = age; }
		public void setTag(String[] tag) { this.tag = tag; }
		public void setRatios(double[] ratios) { this.ratios = ratios; }
	}

	@Link("/t4/params.do")
	public void doParams() throws Exception {
		Bean bean = (Bean) toBean(Bean.class);
		// Row i pairs the i-th tag value with the i-th age value.
		DList rows = ro.getDList(new String[] { "tag", "age" });
		StringBuilder sb = new StringBuilder();
		while (rows.next()) {
			sb.append(rows.getString("tag")).append(":").append(rows.getString("age")).append(";");
		}
		// Each getter with a second argument returns that argument when the parameter is absent,
		// for example 7 for a missing n.
		toPrint(ro.getString("name", "none") + "|" + ro.getInt("n", 7) + "|" + ro.getLong("l", -1) + "|" + ro.getDouble("d", 0.5)
				+ "|" + ro.getBoolean("b", true) + "|" + ro.getArrayList("tag") + "|" + ro.isArrayIn("tag", "x") + "|" + sb
				+ "|" + ro.getMerge(new String[] { "name", "age" }, "-", "empty") + "|" + bean.name + "/" + bean.age + "/" + String.join(",", bean.tag == null ? new String[0] : bean.tag) + (bean.ratios == null ? "" : "/" + Arrays.toString(bean.ratios)));
	}

	@Link("/t4/json.do")
	public void doJson() throws Exception {
		String body = ro.getRequestBody();
		try {
			// A body that is not a JSON object with a string "name" falls to the catch, which
			// prints only the body length.
			toPrint("json:" + JsonParser.parseString(body).getAsJsonObject().get("name").getAsString());
		} catch (Exception e) {
			toPrint("bad json:" + body.length());
		}
	}

	@Upload("default")
	@Link("/t4/upload.do")
	public void doUpload() throws Exception {
		printFiles();
	}

	@Upload("t4tight")
	@Link("/t4/tight.do")
	public void doTight() throws Exception {
		printFiles();
	}

	private void printFiles() throws Exception {
		// The upload outcome is read from jskroot_error; the two endpoints above differ only in
		// the upload setting they name.
		StringBuilder sb = new StringBuilder("error=" + ro.getString("jskroot_error") + "|note=" + ro.getString("note"));
		FileBean[] files = ro.getFiles("f");
		for (FileBean file : files) {
			sb.append("|").append(file.name).append(",").append(file.ext).append(",").append(file.size).append(",").append(file.path).append("/").append(file.save);
		}
		FileBean one = ro.getFile("g");
		// Nothing uploaded under g is detected through exists, and the line is then left out.
		if (one.exists) {
			sb.append("|g=").append(one.name).append(",").append(one.size).append(",").append(one.path).append("/").append(one.save);
		}
		// After delFile, each entry prints true when its saved file is gone.
		if (ro.getBoolean("del")) {
			ro.delFile();
			sb.append("|deleted=").append(!new File(one.path, one.save).exists());
			for (FileBean file : files) {
				sb.append(",").append(!new File(file.path, file.save).exists());
			}
		}
		toPrint(sb.toString());
	}

	@Link("/t4/download.do")
	public void doDownload() throws Exception {
		byte[] bytes = ro.getString("text").getBytes("UTF-8");
		// In bytes mode the text goes out as it is; otherwise it goes through a temp file, and
		// "missing" points the download at a path with ".none" added, which does not exist.
		if ("bytes".equals(ro.getString("mode"))) {
			HttpRequest.toFileDownload(ro, bytes, ro.getString("name"));
		} else {
			File file = File.createTempFile("t4down", ".txt");
			Files.write(file.toPath(), bytes);
			HttpRequest.toFileDownload(ro, "missing".equals(ro.getString("mode")) ? file.getPath() + ".none" : file.getPath(), ro.getString("name"));
			file.delete();
		}
	}

	@Link("/t4/session.do")
	public void doSession() throws Exception {
		String op = ro.getString("op");
		if ("set".equals(op)) {
			ro.setSession(ro.getString("k"), ro.getString("v"));
		} else if ("delall".equals(op)) {
			ro.setSessionDelAll();
		} else if ("invalidate".equals(op)) {
			ro.setSessionInvalidate();
		}
		Map<String, String> all = new TreeMap<String, String>();
		// Only keys starting with "t4" are kept, and the TreeMap sorts them so the output stays
		// the same from run to run.
		for (Object key : ro.getSessionAll().keySet()) {
			if (key.toString().startsWith("t4")) {
				all.put(key.toString(), String.valueOf(ro.getSessionAll().get(key)));
			}
		}
		toPrint("get=" + ro.getSession(ro.getString("k")) + "|all=" + all + "|id=" + ro.getSessionId());
	}

	@Link("/t4/cookie.do")
	public void doCookie() throws Exception {
		String op = ro.getString("op");
		if ("set".equals(op)) {
			ro.setCookie(ro.getString("k"), CoreUtils.toString(ro.getObject("v")));
		} else if ("delall".equals(op)) {
			ro.setCookieDelAll();
		}
		toPrint("cookie=" + ro.getCookie(ro.getString("k")));
	}

	@Link("/t4/form.do")
	public void doForm() throws Exception {
		// The parameter set named by c is applied first, then q and tag, and both are printed
		// back.
		setParamSet(ro.getString("c"));
		setParam(new String[] { "q", "tag" });
		toPrint("q=" + ro.getString("q") + "|tag=" + ro.getArrayList("tag"));
	}

	@Link("/t4/unique.do")
	public void doUnique() throws Exception {
		// op=make prints a new token; any other request prints whether it carries a valid one.
		toPrint("make".equals(ro.getString("op")) ? ro.setUnique() : "unique=" + ro.isUnique());
	}

	@Link("/t4/move.do")
	public String doMove() throws Exception {
		// The "move:" result hands the request to /t4/moved.do, which prints the name, tag and
		// jstt_value it receives.
		return "move:/t4/moved.do";
	}

	@Link("/t4/moved.do")
	public void doMoved() throws Exception {
		toPrint("name=" + ro.getString("name") + "|tag=" + ro.getArrayList("tag") + "|jstt=" + ro.getString("jstt_value"));
	}
}
