/*
 * Front controller servlet that sends GET, POST, PUT and DELETE through CORS header handling and
 * then toServlet, which clears the per-thread SecurityThread, RequestThread and TrackingThread
 * state, initializes ApplicationMaster on first use and refuses requests by IP, user agent, domain
 * or scheme. It then resolves the request path to a "Class!method" entry in AnnotationsManager and
 * runs the action by reflection. The action runs in this order: StartAction, StartMethod, the
 * do-method, an optional view or redirect hook, then FinishMethod and FinishAction in finally
 * blocks. Failures forward to configured error pages, slow actions raise warnings, and TrackingMap
 * captures mark each request's start and end.
 */
package org.zenterel.framework.web;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zenterel.framework.ZenteRelBase;

import org.zenterel.framework.core.CoreUtils;
import org.zenterel.framework.core.ErrorUtils;
import org.zenterel.framework.core.HttpRequest;
import org.zenterel.framework.core.JConfig;
import org.zenterel.framework.core.JLog;
import org.zenterel.framework.core.RequestObject;
import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.core.hs.EData;
import org.zenterel.framework.core.hs.PerformanceAgent;
import org.zenterel.framework.core.hs.RealtimeManager;
import org.zenterel.framework.core.hs.RequestShield;
import org.zenterel.framework.core.hs.RequestThread;
import org.zenterel.framework.core.hs.SecurityThread;
import org.zenterel.framework.core.hs.TrackingBean;
import org.zenterel.framework.core.hs.TrackingMap;
import org.zenterel.framework.core.hs.TrackingSequence;
import org.zenterel.framework.core.hs.TrackingThread;
import org.zenterel.framework.watch.ZenteRelCollectorAnnotations;
import org.zenterel.framework.web.annotation.AnnotationsManager;

public class ZenteRelServlet extends HttpServlet {
	private static final long serialVersionUID = 9165771556742644333L;

	/**
	 * Any exception that escapes toServlet is only logged through ErrorUtils; nothing is written
	 * to the response here.
	 */
	public final void doGet(HttpServletRequest request, HttpServletResponse response) {
		try {
			this.doCors(request, response);

			this.toServlet(request, response);
		} catch (Exception e) {
			ErrorUtils.err(e);
		}
	}

	/**
	 * Handled exactly like doGet; the HTTP verb is not checked here, and the per-mapping method
	 * flags reach the action through the RequestObject instead.
	 */
	public final void doPost(HttpServletRequest request, HttpServletResponse response) {
		try {
			this.doCors(request, response);

			this.toServlet(request, response);
		} catch (Exception e) {
			ErrorUtils.err(e);
		}
	}

	public final void doPut(HttpServletRequest request, HttpServletResponse response) {
		try {
			this.doCors(request, response);

			this.toServlet(request, response);
		} catch (Exception e) {
			ErrorUtils.err(e);
		}
	}

	public final void doDelete(HttpServletRequest request, HttpServletResponse response) {
		try {
			this.doCors(request, response);

			this.toServlet(request, response);
		} catch (Exception e) {
			ErrorUtils.err(e);
		}
	}

	/**
	 * A preflight gets CORS headers and a 204 without reaching toServlet, so no blocking, tracking
	 * or action runs for OPTIONS.
	 */
	public final void doOptions(HttpServletRequest request, HttpServletResponse response) {
		this.doCors(request, response);

		response.setStatus(HttpServletResponse.SC_NO_CONTENT);
	}

	/**
	 * Echoes Origin, or X-Origin when Origin is absent or empty, only if it appears in the
	 * semicolon-separated SERVER.cors_origin list. Example: with list "x;y", Origin "y" yields
	 * Allow-Origin "y", while Origin "z" yields no Allow-Origin header at all. Requested methods
	 * and headers are echoed back unchanged, and Allow-Credentials is set on every call.
	 */
	private final void doCors(HttpServletRequest request, HttpServletResponse response) {
		String origin = request.getHeader("Origin");
		String access_control_request_method = request.getHeader("Access-Control-Request-Method");
		String access_control_request_headers = request.getHeader("Access-Control-Request-Headers");
		// Credentials are allowed, so only the origins listed in SERVER.cors_origin are answered.
		List<String> cors_origin = Arrays.asList(JConfig.getInstance().getString("SERVER.cors_origin").split(";"));

		if (origin != null && !"".equals(origin)) {
			if (cors_origin.contains(origin)) {
				response.setHeader("Access-Control-Allow-Origin", origin);
			}
		} else {
			String x_origin = request.getHeader("X-Origin");

			if (x_origin != null && !"".equals(x_origin)) {
				if (cors_origin.contains(x_origin)) {
					response.setHeader("Access-Control-Allow-Origin", x_origin);
				}
			} else {
				// A request carrying neither Origin nor X-Origin gets the wildcard origin.
				response.setHeader("Access-Control-Allow-Origin", "*");
			}
		}

		if (access_control_request_method != null && !"".equals(access_control_request_method)) {
			response.setHeader("Access-Control-Allow-Methods", access_control_request_method);
		}

		if (access_control_request_headers != null && !"".equals(access_control_request_headers)) {
			response.setHeader("Access-Control-Allow-Headers", access_control_request_headers);
		}

		response.setHeader("Access-Control-Allow-Credentials", "true");
	}

	/**
	 * HEAD and TRACE return 200 with no body and skip both CORS handling and toServlet.
	 */
	public final void doHead(HttpServletRequest request, HttpServletResponse response) {
		response.setStatus(HttpServletResponse.SC_OK);
	}

	public final void doTrace(HttpServletRequest request, HttpServletResponse response) {
		response.setStatus(HttpServletResponse.SC_OK);
	}

	/**
	 * e404 selects the not-found forward in finally. started records that the request passed every
	 * block, so the end capture gets written. block_name records which check (I, A, D or S)
	 * refused the request, for the block capture. ro stays null until HttpRequest.getObject runs.
	 */
	private void toServlet(HttpServletRequest request, HttpServletResponse response) {
		boolean e404 = false;
		boolean started = false;
		String block_name = "";
		String request_uri = "";
		RequestObject ro = null;

		try {
			// Emergency mode forwards every request to the emergency path before any thread-state
			// reset, initialization or tracking.
			if (ZenteRelBase.emergency_mode) {
				this.toForward(request, response, ZenteRelBase.emergency_path);
			} else {
				// Cleared first so values left by an earlier request on this thread are not seen
				// by this one.
				SecurityThread.remove();
				RequestThread.remove();
				TrackingThread.remove();

				// Initialization happens on demand; initializeWeb takes the port and context path
				// of whichever request arrives first.
				if (ApplicationMaster.initialize_context == false) {
					ApplicationMaster.initializeContext();
				}

				if (ApplicationMaster.initialize_web == false) {
					ApplicationMaster.initializeWeb(request.getServerPort(), request.getContextPath());
					ApplicationMaster.session_timeout = JConfig.getInstance().getInt("SERVER.session_timeout");
				}

				request_uri = request.getRequestURI();
				String link_url = CoreUtils.getRequestURI(request_uri);

				// This monitoring path skips tracking and all request blocks and is handed
				// straight to RealtimeManager.
				if ("/jstarkconsole/apm_data.do".equals(link_url)) {
					RealtimeManager rmng = RealtimeManager.getInstance();
					rmng.toApmRealtime(request, response);
				} else if ("/zenterel_error_404.do".equals(link_url)) {
					ErrorUtils.err404(request.getParameter("404_url"));

					// The thread name becomes the tracking id, "<<" and the client IP; the block
					// checks below append the block reason.
					String jtid = TrackingSequence.getSequence("ZENTEREL-");
					Thread.currentThread().setName(jtid + "<<" + CoreUtils.getClientIp(request));
					request.setAttribute("jskroot_tracking", "S");

					TrackingBean tbean = new TrackingBean();
					tbean.servicename = ApplicationMaster.getServicename();
					tbean.server_port = ApplicationMaster.port;
					tbean.request_type = "S";
					tbean.tracking_id = jtid;
					tbean.thread_id = Thread.currentThread().getId();
					tbean.client_ip = CoreUtils.getClientIp(request);

					TrackingThread.setTracking(tbean);

					TrackingMap.capture("Q", "S", request.getHeader("referer"), request.getHeader("user-agent"), request.getHeader("referer"), request_uri);
					TrackingMap.capture("Q", "E", "404", "", "");
				} else if (link_url == null || "".equals(link_url)) {
					e404 = true;
				} else {
					String jtid = TrackingSequence.getSequence("ZENTEREL-");
					Thread.currentThread().setName(jtid + "<<" + CoreUtils.getClientIp(request));
					request.setAttribute("jskroot_tracking", "S");

					TrackingBean tbean = new TrackingBean();
					tbean.servicename = ApplicationMaster.getServicename();
					tbean.server_port = ApplicationMaster.port;
					tbean.request_type = "S";
					tbean.tracking_id = jtid;
					tbean.thread_id = Thread.currentThread().getId();
					tbean.client_ip = CoreUtils.getClientIp(request);

					TrackingThread.setTracking(tbean);

					// The checks run in the order IP, user agent, domain, scheme. The first
					// failure sets block_name, tags the thread name and throws. The catch then
					// reaches toErrAction with ro still null, so the error is logged but nothing
					// is forwarded. finally writes a T capture if TrackingMap.show_block is set.
					if (RequestShield.isValidIP(CoreUtils.getClientIp(request)) == false) { // Main Request shield.
						block_name = "I";
						Thread.currentThread().setName(jtid + "<<" + CoreUtils.getClientIp(request) + ">>IP BLOCKED");
						throw new Exception("zenterel_request_block");
					} else if (RequestShield.isValidAgent(CoreUtils.toHtmlMore(request.getHeader("User-Agent"))) == false) { // Main Request shield.
						block_name = "A";
						Thread.currentThread().setName(jtid + "<<" + CoreUtils.getClientIp(request) + ">>AGENT BLOCKED");
						throw new Exception("zenterel_request_block");
					} else {
						JConfig conf = JConfig.getInstance();

						// The server name is lower-cased before the domain check, and the check
						// runs only when SERVER.domain_check is true.
						if (conf.getBoolean("SERVER.domain_check") && ApplicationMaster.isValidDomain(request.getServerName().toLowerCase()) == false) {
							block_name = "D";
							Thread.currentThread().setName(jtid + "<<" + CoreUtils.getClientIp(request) + ">>DOMAIN BLOCKED");
							throw new Exception("zenterel_request_block");
						}

						// With SERVER.ssl on, any scheme other than https is refused; the empty
						// branch is the accepted case.
						if (conf.getBoolean("SERVER.ssl")) {
							String scheme = request.getScheme();

							if ("https".equals(scheme)) {
							} else {
								block_name = "S";
								Thread.currentThread().setName(jtid + "<<" + CoreUtils.getClientIp(request) + ">>SSL BLOCKED");
								throw new Exception("zenterel_request_block");
							}
						}

						TrackingMap.capture("S", "S", request.getRequestURL().toString(), request.getHeader("user-agent"), request.getHeader("referer"), request_uri);

						// From here on, finally writes the S end capture, marked 404 when e404 is
						// set.
						started = true;

						String doMethodName = "";
						String annotation_string = "";
						boolean use_flag = true;
						String actionClassName = "";
						long start;
						long end;
						long time;
						long max_time;

						this.setLink(request, link_url); // Expose the path segments as request attributes.

						if (AnnotationsManager.annotationsLink == null || AnnotationsManager.annotationsLink.isEmpty()) { // Scan mappings on first use.
							ZenteRelCollectorAnnotations.scanAnnotations();
						}

						annotation_string = AnnotationsManager.annotationsLink.get(link_url);

						if (annotation_string == null || "".equals(annotation_string)) { // Fall back to the catch-all mapping.
							annotation_string = AnnotationsManager.annotationsLink.get("*");
						}

						// In annotations development mode, a missing mapping triggers a rescan
						// once more than 15000 ms have passed since annotations_check_time. After
						// the rescan only the exact path is retried, not the catch-all.
						if (ZenteRelBase.annotations_development_mode && (annotation_string == null || "".equals(annotation_string)) && System.currentTimeMillis() > AnnotationsManager.annotations_check_time + 15000) {
							ZenteRelCollectorAnnotations.scanAnnotations();
							annotation_string = AnnotationsManager.annotationsLink.get(link_url);
						}

						if ((annotation_string == null || "".equals(annotation_string)) && link_url != null) { // Try wildcard mappings on the path and its parents.
							String[] links = link_url.split("/");

							if (links.length > 1) {
								annotation_string = AnnotationsManager.annotationsLink.get(link_url + "*");

								if (annotation_string == null || "".equals(annotation_string)) {
									int j = links.length - 1;
									String cut_link_url = link_url;

									for (int i = 1; i < j; i++) {
										cut_link_url = cut_link_url.substring(0, cut_link_url.lastIndexOf("/"));

										// An empty prefix skips both lookups for that step.
										if (cut_link_url == null || "".equals(cut_link_url)) {
											continue;
										}

										annotation_string = AnnotationsManager.annotationsLink.get(cut_link_url + "/*");

										if (annotation_string != null && "".equals(annotation_string) == false) {
											break;
										}

										annotation_string = AnnotationsManager.annotationsLink.get(cut_link_url + "*");

										if (annotation_string != null && "".equals(annotation_string) == false) {
											break;
										}
									}
								}
							}
						}

						if (annotation_string == null || "".equals(annotation_string)) { // NOT FOUND!!!!!!!!!
							e404 = true;
						} else {
							// A value that does not split into exactly two parts becomes a 404;
							// because split drops trailing empties, "Cls!" gives one part. Empty
							// class or method names are also 404.
							String[] split_uri = annotation_string.split("[!]");

							if (split_uri.length == 2) {
								actionClassName = split_uri[0];
								doMethodName = split_uri[1];
							} else {
								e404 = true;
							}

							if (actionClassName == null || "".equals(actionClassName)) {
								e404 = true;
							}

							if (doMethodName == null || "".equals(doMethodName)) {
								e404 = true;
							}

							if (e404) {
							} else {
								// Views can read the resolved class, method and URI from these
								// request attributes.
								request.setAttribute("jskroot_actionclass", actionClassName);
								request.setAttribute("jskroot_domethod", doMethodName);
								request.setAttribute("jskroot_url", request_uri);

								// Control flags are found under the mapping value plus a suffix; a
								// null means that flag is absent for this mapping.
								String isLogin = AnnotationsManager.annotationsControl.get(annotation_string + "@LOGIN");
								String isGet = AnnotationsManager.annotationsControl.get(annotation_string + "@GET_METHOD");
								String isPost = AnnotationsManager.annotationsControl.get(annotation_string + "@POST_METHOD");
								String isPut = AnnotationsManager.annotationsControl.get(annotation_string + "@PUT_METHOD");
								String isDelete = AnnotationsManager.annotationsControl.get(annotation_string + "@DELETE_METHOD");
								String isUnique = AnnotationsManager.annotationsControl.get(annotation_string + "@UNIQUE");
								String isInside = AnnotationsManager.annotationsControl.get(annotation_string + "@INSIDE");

								// The timing covers building the RequestObject, every lifecycle
								// hook and the view dispatch.
								start = System.currentTimeMillis();

								response.setContentType(conf.getString("ACTION.content_type"));

								// Once ro exists, the outer catch calls delFile and initUnique on
								// it before error handling.
								ro = HttpRequest.getObject(request, response);

								ro.set("jskroot_control_login", isLogin);
								ro.set("jskroot_control_get", isGet);
								ro.set("jskroot_control_post", isPost);
								ro.set("jskroot_control_put", isPut);
								ro.set("jskroot_control_delete", isDelete);
								ro.set("jskroot_control_unique", isUnique);
								ro.set("jskroot_control_inside", isInside);

								RequestThread.setRequestObject(ro);

								// SERVICE BEFORE.

								Object action;
								Boolean check_action;
								Boolean check_method;
								String use_ip;

								use_ip = ro.getIp();
								max_time = 0L;

								// A new action instance is made per request through its
								// no-argument constructor, so action fields do not carry over
								// between requests.
								action = Class.forName(actionClassName).newInstance();

								check_action = null;
								check_method = null;

								// Hooks are called with no arguments and checkmethod true, so they
								// skip the do-prefix name check. If StartAction throws,
								// FinishAction still runs before the rethrow.
								try {
									check_action = (Boolean) this.invoke(ro, action, "StartAction", 0, true, request_uri);
								} catch (Exception en) {
									this.invoke(ro, action, "FinishAction", 0, true, request_uri);

									throw en;
								}

								// A false result from StartAction or StartMethod skips the
								// do-method and calls delFile on ro. The Finish hooks still run in
								// the finally below.
								if (check_action) {
									try {
										check_method = (Boolean) this.invoke(ro, action, "StartMethod", 0, true, request_uri);
									} catch (Exception ey) {
										this.invoke(ro, action, "FinishMethod", 0, true, request_uri);

										throw ey;
									}

									if (check_method == false) {
										use_flag = false;

										ro.delFile();
									}
								} else {
									use_flag = false;

									ro.delFile();
								}

								try {
									if (use_flag) {
										// The do-method is called without arguments and with
										// checkmethod false, so its name must pass
										// checkMethodName. Otherwise invoke sets jskroot_e404,
										// which is read back on the next line.
										Object return_object = invoke(ro, action, doMethodName, 0, false, request_uri);
										e404 = ro.getBoolean("jskroot_e404");

										// A String result picks a follow-up hook by prefix and
										// strips it: "view:list" calls toView("list"), and
										// "redirect:/x" calls toRedirect("/x"). Any other
										// non-empty string goes whole to toPrint, while null,
										// empty and non-String results end here.
										if (return_object != null && return_object instanceof java.lang.String) {
											String return_string = return_object.toString();

											if (return_string == null || "".equals(return_string)) {
											} else {
												if (return_string.startsWith("view:")) {
													invoke(ro, action, "toView", return_string.substring(5), 2, true, request_uri);
												} else if (return_string.startsWith("include:")) {
													invoke(ro, action, "toInclude", return_string.substring(8), 2, true, request_uri);
												} else if (return_string.startsWith("redirect:")) {
													invoke(ro, action, "toRedirect", return_string.substring(9), 2, true, request_uri);
												} else if (return_string.startsWith("move:")) {
													invoke(ro, action, "toMove", return_string.substring(5), 2, true, request_uri);
												} else {
													invoke(ro, action, "toPrint", return_string, 2, true, request_uri);
												}
											}
										}
									}

									max_time = ro.getLong("jskroot_action_max_time");
								} catch (Exception ek) {
									throw ek;
								} finally { // SERVICE AFTER.
									try {
										if (check_method != null) {
											this.invoke(ro, action, "FinishMethod", 0, true, request_uri);
										}
									} catch (Exception eh) {
										throw eh;
									} finally {
										this.invoke(ro, action, "FinishAction", 0, true, request_uri);
									}
								}

								end = System.currentTimeMillis();

								time = end - start;

								// A non-zero per-action jskroot_action_max_time replaces
								// ACTION.max_time. Example: with no per-action limit and
								// ACTION.max_time 3000, a 3500 ms action logs an ACTION TIME
								// WARNING; with a per-action limit of 5000 the same action passes.
								if ((max_time == 0 && time > conf.getLong("ACTION.max_time")) || (max_time != 0 && time > max_time)) {
									PerformanceAgent.setActionWarning();

									String log_time = CoreUtils.getTime("yyyy-MM-dd HH:mm:ss SSS");
									String zenterel_log_key = TrackingSequence.getSequence("JD_");

									// Capture.
									TrackingMap.capture("A", "T", CoreUtils.toString(time), "", "");

									// E-Data.
									EData edata = new EData();

									edata.set("zenterel_log_key", zenterel_log_key);
									edata.set("zenterel_log_query_key", (TrackingThread.getTracking() != null && TrackingThread.getTracking().tracking_id != null ? TrackingThread.getTracking().tracking_id : ""));
									edata.set("zenterel_log_type", "ACTION TIME WARNING");
									edata.set("zenterel_log_time", log_time);
									edata.set("zenterel_log_url", request_uri);
									edata.set("zenterel_log_program", actionClassName);
									edata.set("zenterel_log_domethod", doMethodName);
									edata.set("zenterel_log_use_ip", use_ip);
									edata.set("zenterel_log_elapsed", CoreUtils.toString(time));

									JLog.warn(edata); // Event Log-Warn.
								}

								// Elapsed time is recorded for every action that completes, slow
								// or not.
								PerformanceAgent.setActionTime(time);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			if (ro != null) { // null when a check before HttpRequest.getObject refused or failed the request
				ro.delFile();
				ro.initUnique();
			}

			// toErrAction forwards to ACTION.err_page only when ro exists. The return still runs
			// the finally block.
			this.toErrAction(ro, e);

			return;
		} finally {
			// A not-found request is forwarded to ACTION.err_404_page; any failure of that forward
			// is ignored.
			if (e404) {
				try {
					ErrorUtils.err404(request_uri + "");

					JConfig conf = JConfig.getInstance();
					this.toForward(request, response, conf.getString("ACTION.err_404_page"));
				} catch (Exception e) {
				}
			}

			if (started) { // Finish.
				if (e404) {
					TrackingMap.capture("S", "E", "404", "", "");
				} else {
					TrackingMap.capture("S", "E", "", "", "");
				}
			} else {
				if ("".equals(block_name) == false && TrackingMap.show_block) {
					TrackingMap.capture("T", block_name, request.getRequestURL().toString(), request.getHeader("user-agent"), request.getHeader("referer"));
				}
			}

			// Cleared again so nothing from this request stays on the thread after it returns.
			SecurityThread.remove();
			RequestThread.remove();
			TrackingThread.remove();
		}
	}

	/**
	 * With param_type 0 the no-argument method is called, so ro placed in objList goes unused.
	 */
	private Object invoke(RequestObject ro, Object action, String methodName, int param_type, boolean checkmethod, String e404_url) throws Exception {
		Object[] objList = new Object[1];
		objList[0] = ro;

		return invoke(ro, action, methodName, objList, param_type, checkmethod, e404_url);
	}

	/**
	 * Wraps a command string for the hooks that take one String parameter (param_type 2), such as
	 * toView.
	 */
	private Object invoke(RequestObject ro, Object action, String methodName, String command, int param_type, boolean checkmethod, String e404_url) throws Exception {
		Object[] objList = new Object[1];
		objList[0] = command;

		return invoke(ro, action, methodName, objList, param_type, checkmethod, e404_url);
	}

	// Reflectively calls an action method; unchecked names must pass checkMethodName.
	private Object invoke(RequestObject ro, Object action, String methodName, Object[] objList, int param_type, boolean checkmethod, String e404_url) throws Exception {
		// A failed name check or a missing method does not throw; it logs a 404, sets jskroot_e404
		// and returns null. param_type 1 looks up a RequestObject parameter, 2 a String, and any
		// other value no parameter. An exception raised inside the method is unwrapped with
		// getCause for toErr and then rethrown still wrapped, so toServlet's catch also receives
		// it.
		if (checkmethod == false && this.checkMethodName(methodName) == false) {
			ErrorUtils.err404(e404_url + " [doMethod]");
			ro.set("jskroot_e404", "true");
		} else {
			Method method = null;

			try {
				if (param_type == 1) {
					Class[] paramTypes = { RequestObject.class };
					method = action.getClass().getMethod(methodName, paramTypes);
				} else if (param_type == 2) {
					Class[] paramTypes = { String.class };
					method = action.getClass().getMethod(methodName, paramTypes);
				} else {
					method = action.getClass().getMethod(methodName);
				}
			} catch (Exception e) {
				ErrorUtils.err404(e404_url + " [doMethod]");
				ro.set("jskroot_e404", "true");
			}

			if (method == null) {
			} else {
				TrackingMap.capture("K", "T", ro.getString("jskroot_actionclass") + "!" + methodName, "", checkmethod + "");

				// A non-void method returns its result; a void method falls through to the final
				// null.
				if (method.getReturnType().getName().equals("void") == false) {
					Object invoke_object = null;

					try {
						if (param_type != 0) {
							invoke_object = method.invoke(action, objList);
						} else {
							invoke_object = method.invoke(action);
						}
					} catch (Exception e) {
						this.toErr(ro, e.getCause());

						throw e;
					}

					return invoke_object;
				}

				try {
					if (param_type != 0) {
						method.invoke(action, objList);
					} else {
						method.invoke(action);
					}
				} catch (Exception e) {
					this.toErr(ro, e.getCause());

					throw e;
				}
			}
		}

		return null;
	}

	// ==== METHOD NAME CHECK. startWith - do / ALLOWED_WORDS.
	private boolean checkMethodName(String methodName) {
		boolean rvalue = false;

		if (CoreUtils.ALLOWED_WORDS.matcher(methodName).matches() && methodName.startsWith("do")) {
			rvalue = true;
		}

		return rvalue;
	}

	// Handles an exception thrown by an invoked action method.
	private void toErr(RequestObject ro, Throwable exception) {
		try {
			String err_msg = exception.getMessage();

			if (err_msg == null) {
				err_msg = "null";
			}

			if (err_msg != null) {
				ErrorUtils.err(exception, ro.isAppErrorCheck);

				ro.isAppErrorCheck = true;

				if (ro != null) {
					try {
						ro.delFile();
					} catch (Exception e) {
					}

					try {
						ro.initUnique();
					} catch (Exception e) {
					}

					if (ro.equals("j_opendata", "true")) { // Open-data requests get a JSON error body.
						String msg = "{\"j_opendata_text\":\"error\",\"j_opendata_code\":\"E\"}";

						try {
							if (msg != null && !"".equals(msg)) {
								PrintWriter pw = ro.getResponse().getWriter();

								pw.println(msg);
								pw.flush();
								ro.getResponse().flushBuffer();
								pw.close();
							}
						} catch (Exception e) {
						}
					} else {
						JConfig conf = JConfig.getInstance();
						this.toForward(ro, conf.getString("ACTION.err_page"));
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Unlike toErr, an exception with a null message is neither logged nor forwarded.
	 */
	private void toErrAction(RequestObject ro, Exception exception) {
		try {
			String err_msg = exception.getMessage();

			if (err_msg != null) {
				ErrorUtils.err(exception, ro != null && ro.isAppErrorCheck);

				if (ro != null) {
					ro.isAppErrorCheck = true;

					try {
						ro.delFile();
					} catch (Exception e) {
					}

					try {
						ro.initUnique();
					} catch (Exception e) {
					}

					JConfig conf = JConfig.getInstance();
					this.toForward(ro, conf.getString("ACTION.err_page"));
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Exposes the context and ro to the error page as the request attributes "jcontext" and "ro"
	 * before forwarding.
	 */
	private void toForward(RequestObject ro, String url) throws Exception {
		ro.getRequest().setAttribute("jcontext", CoreUtils.getContext());
		ro.getRequest().setAttribute("ro", ro);

		RequestDispatcher view = ro.getRequest().getRequestDispatcher(url);
		view.forward(ro.getRequest(), ro.getResponse());
	}

	/**
	 * Plain forward with no extra attributes, used for the emergency and 404 pages.
	 */
	private void toForward(HttpServletRequest request, HttpServletResponse response, String url) throws Exception {
		RequestDispatcher view = request.getRequestDispatcher(url);
		view.forward(request, response);
	}

	private void setLink(HttpServletRequest request, String link_url) throws Exception {
		if (link_url != null) {
			// Example: "/shop/item/7" splits into "", "shop", "item", "7" and sets jskroot_link_0
			// to "shop", jskroot_link_1 to "item" and jskroot_link_2 to "7".
			String[] links = link_url.split("/");

			if (links.length > 1) {
				for (int i = 1, j = links.length; i < j; i++) {
					if (links[i] != null) {
						request.setAttribute("jskroot_link_" + (i - 1), links[i]); // Attribute index starts at 0.
					}
				}
			}
		}
	}
}
