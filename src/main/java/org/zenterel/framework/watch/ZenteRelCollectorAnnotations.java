/*
 * Finds classes whose names end in Action, in the web application's class folders and in jars
 * whose names start with zenterel, then loads each one. It records its methods' annotations in the
 * static maps of AnnotationsManager: URL links in both directions, control flags, upload settings,
 * and JSON for action names and parameters. scanAnnotations runs when the link map is empty or
 * more than 15 seconds have passed since the last check. It calls scanDirectory, which fills
 * classList and marks each file it has seen in annotationsFile, so a later run only picks up files
 * not yet seen. A class-level Control sets the default flags, and a method-level Control can
 * change them.
 */
package org.zenterel.framework.watch;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.zenterel.framework.core.hs.ApplicationMaster;
import org.zenterel.framework.web.annotation.ActionName;
import org.zenterel.framework.web.annotation.ActionParam;
import org.zenterel.framework.web.annotation.ActionParams;
import org.zenterel.framework.web.annotation.AnnotationsManager;
import org.zenterel.framework.web.annotation.Control;
import org.zenterel.framework.web.annotation.Link;
import org.zenterel.framework.web.annotation.Upload;

/**
* zenteRel Action Annotations Collector ZenteRelCollectorAnnotations<br>
* @category 상주형 APM 수집기 - 어노테이션 수집기 ( Web Class Annotations Find )
*/

public class ZenteRelCollectorAnnotations
{
	/**
	 * Names of classes found during one scan. The list is created anew when a scan starts and set
	 * to null in the finally block, so scanDirectory must only run inside scanAnnotations.
	 */
	private static ArrayList classList = new ArrayList();

	/**
	 * Static synchronized, like scanDirectory, so both lock the class; a scan and its recursive
	 * directory walk never run alongside another scan.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked", "null" })
	public synchronized static void scanAnnotations() throws Exception
	{
		// 환경설정 변동 감지를 위한 체크 시간 저장
		long start_time = System.currentTimeMillis();

		// 어노테이션 데이터 없거나 혹은 특정시간 경과
		if ( AnnotationsManager.annotationsLink == null || AnnotationsManager.annotationsLink.isEmpty() || (start_time > (AnnotationsManager.annotations_check_time + 15000) ) )
		{
			// 어노테이션 데이터 구조 생성
			if ( AnnotationsManager.annotationsLink == null || AnnotationsManager.annotationsLink.isEmpty() ) AnnotationsManager.annotationsFile = new ConcurrentHashMap<String, String>();

			// The time is stamped before scanning. Example: a check at 100,000 ms means the next
			// call scans again only after 115,000 ms, unless the link map is empty.
			// annotationsFile is rebuilt only when the link map is empty, so only then are files
			// already seen read again.
			AnnotationsManager.annotations_check_time = start_time;
			// Counts each stored link, upload, action name and parameter set; it is used only for
			// the loaded message.
			int anno_count = 0;

			try
			{
				// 함수 변수
				classList = new ArrayList();
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				URL url;
				File package_dir;
				// Asking for the empty resource name returns each class-path root this loader
				// sees, as URLs.
				Enumeration URL_list = loader.getResources("");

				// 컨트롤러 사용
				boolean CLASS_LOGIN = false;
				// Flags taken from the class-level Control. They are cleared for each class and
				// then copied into each method's own flags.
				boolean CLASS_GET_METHOD = false;
				boolean CLASS_POST_METHOD = false;
				boolean CLASS_PUT_METHOD = false;
				boolean CLASS_DELETE_METHOD = false;
				boolean CLASS_UNIQUE = false;
				boolean CLASS_INSIDE = false;

				// 컨트롤러 사용
				Method methods[] = null;
				// These variables are reused from class to class and method to method, and each is
				// reassigned before it is read.
				Control elementControl = null;
				Link elementLink = null;
				Upload elementUpload = null;

				while (URL_list.hasMoreElements())
				{
					url = (URL)URL_list.nextElement();

					// For a WEB-INF/classes root, the sibling lib folder is scanned for jars. The
					// same URL is also scanned as a directory by the file check below.
					if (url.toString().endsWith("/WEB-INF/classes/"))
					{
						package_dir = toFile(url);
						if (package_dir != null)
						{
							// The last 8 characters of the absolute path are cut off, and lib is
							// appended. Example: /app/WEB-INF/classes becomes /app/WEB-INF, and
							// then /app/WEB-INF/lib/.
							package_dir = new File( package_dir.getAbsolutePath().substring(0, package_dir.getAbsolutePath().length() - 8) + File.separator + "lib" + File.separator );	
				   		    if (package_dir.isDirectory())
					   		{
					   		    try
					   		    {
					   			    // A failure while scanning lib is dropped, and the loop goes
					   			    // on with the next root.
					   			    scanDirectory(package_dir);
				         		}
				         		catch(Exception e){}
				    		}
						}
					}

					// Every directory root with the file protocol is walked for class files.
					// toFile gives null for roots it cannot turn into a path, and those roots are
					// skipped.
					if ("file".equals(url.getProtocol()))
					{
						package_dir = toFile(url);
						if (package_dir != null && package_dir.isDirectory())
						{
							try
				     		{
					   			scanDirectory(package_dir);
				     		}
				     		catch(Exception e){}
						}
					}
				}

				for(int i=0;i<classList.size();i++)
				{
					String classname = String.valueOf(classList.get(i));

					// The flags are cleared here so that control values from the previous class do
					// not carry over.
					CLASS_LOGIN = false;
					CLASS_GET_METHOD = false;
					CLASS_POST_METHOD = false;
					CLASS_PUT_METHOD = false;
					CLASS_DELETE_METHOD = false;
					CLASS_UNIQUE = false;
					CLASS_INSIDE = false;

					// Class Find in WEB-INF/classes
					try
					{
						// The context class loader is tried first. If the load fails, the catch
						// below takes a second route.
						Class cls = loader.loadClass(classname);
						if (cls != null)
						{
							// getMethods returns public methods only, including inherited ones, so
							// only those can be mapped.
							methods = cls.getMethods();

							// 클래스 단위 컨트롤
							elementControl = (Control) cls.getAnnotation(Control.class);
							if (elementControl != null)
							{
								// Each known constant in the class-level value array sets one
								// flag, and values that match none are ignored.
								int control_value[] = elementControl.value();

								for(int h=0;h<control_value.length;h++)
								{
									if( Control.LOGIN == control_value[h] )
									{
										CLASS_LOGIN = true;
									}
									else if( Control.GET_MEHTOD == control_value[h] )
									{
										CLASS_GET_METHOD = true;
									}
									else if( Control.POST_MEHTOD == control_value[h] )
									{
										CLASS_POST_METHOD = true;
									}
									else if( Control.PUT_MEHTOD == control_value[h] )
									{
										CLASS_PUT_METHOD = true;
									}
									else if( Control.DELETE_MEHTOD == control_value[h] )
									{
										CLASS_DELETE_METHOD = true;
									}
									else if( Control.UNIQUE == control_value[h] )
									{
										CLASS_UNIQUE = true;
									}
									else if( Control.INSIDE == control_value[h] )
									{
										CLASS_INSIDE = true;
									}
								}
							}
						}
						else
						{
							methods = null;
						}
					}
					catch (Exception e)
					{
						// Class Find Out WEB-INF/classes if WAR File
						try
						{
							// Object Class Name
							Object instance = Class.forName(classname).newInstance();
							if (instance != null)
							{
								// Second route: Class.forName, then newInstance, which needs an
								// accessible no-argument constructor. An instance is created only
								// to read its methods and the class annotation, and the flags are
								// set by the same rules as above.
								methods = instance.getClass().getMethods();

								// 클래스 단위 컨트롤
								elementControl = instance.getClass().getAnnotation(Control.class);
								if (elementControl != null)
								{
									int control_value[] = elementControl.value();

									for(int h=0;h<control_value.length;h++)
									{
										if( Control.LOGIN == control_value[h] )
										{
											CLASS_LOGIN = true;
										}
										else if( Control.GET_MEHTOD == control_value[h] )
										{
											CLASS_GET_METHOD = true;
										}
										else if( Control.POST_MEHTOD == control_value[h] )
										{
											CLASS_POST_METHOD = true;
										}
									    else if( Control.PUT_MEHTOD == control_value[h] )
										{
											CLASS_PUT_METHOD = true;
										}
										else if( Control.DELETE_MEHTOD == control_value[h] )
										{
											CLASS_DELETE_METHOD = true;
										}
										else if( Control.UNIQUE == control_value[h] )
										{
											CLASS_UNIQUE = true;
										}
										else if( Control.INSIDE == control_value[h] )
										{
											CLASS_INSIDE = true;
										}
									}
								}
							}
							else
							{
								methods = null;
							}	
						}
						catch (Exception ex)
						{
							// If both routes fail, methods stays null and the class contributes
							// nothing.
							methods = null;
						}
					}

		      		try
					{
						// Class methods for URL-Mapping
						if (methods != null)
						{
							for(int s=0;s<methods.length;s++)
							{
								// 클래스 어노테이션 기준 설정
								boolean LOGIN = CLASS_LOGIN;
								// Each method starts from the class flags. A LOGIN on the class
								// therefore covers every linked method unless that method's own
								// Control sets ANONYMOUS.
								boolean GET_METHOD = CLASS_GET_METHOD;
								boolean POST_METHOD = CLASS_POST_METHOD;
								boolean PUT_METHOD = CLASS_PUT_METHOD;
								boolean DELETE_METHOD = CLASS_DELETE_METHOD;
								boolean UNIQUE = CLASS_UNIQUE;
								boolean INSIDE = CLASS_INSIDE;

								// Each annotation kind sits in its own try block, so a failure
								// drops only that kind for this method.
								try
								{
									// 메서드 컨트롤
									elementControl = methods[s].getAnnotation(Control.class);
									if (elementControl != null)
									{
										int control_value[] = elementControl.value();

										// Values are applied in order, so a later value wins.
										// Example: {ANONYMOUS, LOGIN} leaves LOGIN on, and {LOGIN,
										// ANONYMOUS} turns it off. ALL_METHOD clears all four verb
										// flags at once.
										for(int h=0;h<control_value.length;h++)
										{
											if( Control.ANONYMOUS == control_value[h] )
											{
												LOGIN = false;
											}
											else if( Control.ALL_METHOD == control_value[h] )
											{
												GET_METHOD = false;
												POST_METHOD = false;
												PUT_METHOD = false;
												DELETE_METHOD = false;
											}
											else if( Control.REPEAT == control_value[h] )
											{
												UNIQUE = false;
											}
											else if( Control.DUPLEX == control_value[h] )
											{
												INSIDE = false;
											}
											else if( Control.LOGIN == control_value[h] )
											{
												LOGIN = true;
											}
											else if( Control.GET_MEHTOD == control_value[h] )
											{
												GET_METHOD = true;
											}
											else if( Control.POST_MEHTOD == control_value[h] )
											{
												POST_METHOD = true;
											}
											else if( Control.PUT_MEHTOD == control_value[h] )
											{
												PUT_METHOD = true;
											}
									        else if( Control.DELETE_MEHTOD == control_value[h] )
										    {
											    DELETE_METHOD = true;
										    }
											else if( Control.UNIQUE == control_value[h] )
											{
												UNIQUE = true;
											}
											else if( Control.INSIDE == control_value[h] )
											{
												INSIDE = true;
											}
										}
									}
								}
								catch (Exception e){}

								try
								{
									// 어노테이션 URL-MAPPING
									elementLink = methods[s].getAnnotation(Link.class);
									// A method gets URL mappings only if it carries Link and its
									// name starts with "do", such as doList.
									if (elementLink != null && methods[s].getName().startsWith("do"))
									{
										String []links = elementLink.value();
										// Each link maps to "class!method", and the reverse map
										// keys on "class!method". With several links, the reverse
										// map keeps the last one. A link already used by another
										// method is overwritten by whichever is stored later.
										for(int k=0;k<links.length;k++)
										{
											anno_count++;

											// 어노테이션 데이터 저장
											AnnotationsManager.annotationsLink.put(links[k], classname+"!"+methods[s].getName());
											AnnotationsManager.annotationsLinkB.put(classname+"!"+methods[s].getName(), links[k]);

											// 어노테이션 컨트롤 데이터 저장
											if ( LOGIN ) AnnotationsManager.annotationsControl.put(classname+"!"+methods[s].getName()+"@LOGIN", "X");
											// Only true flags are written, as "class!method@FLAG"
											// with the value "X". A flag that is off writes no
											// key, so readers treat a missing key as off. The same
											// keys are written again for each link.
											if ( GET_METHOD ) AnnotationsManager.annotationsControl.put(classname+"!"+methods[s].getName()+"@GET_METHOD", "X");
											if ( POST_METHOD ) AnnotationsManager.annotationsControl.put(classname+"!"+methods[s].getName()+"@POST_METHOD", "X");
											if ( PUT_METHOD ) AnnotationsManager.annotationsControl.put(classname+"!"+methods[s].getName()+"@PUT_METHOD", "X");
									        if ( DELETE_METHOD ) AnnotationsManager.annotationsControl.put(classname+"!"+methods[s].getName()+"@DELETE_METHOD", "X");
											if ( UNIQUE ) AnnotationsManager.annotationsControl.put(classname+"!"+methods[s].getName()+"@UNIQUE", "X");
											if ( INSIDE ) AnnotationsManager.annotationsControl.put(classname+"!"+methods[s].getName()+"@INSIDE", "X");
										}
									}
								}
								catch (Exception e){}

								try
								{
									// 어노테이션 UPLOAD
									elementUpload = methods[s].getAnnotation(Upload.class);
									// An upload setting is stored under "class!method" even when
									// the method has no Link and its name does not start with
									// "do".
									if (elementUpload != null)
									{
										anno_count++;

										// 어노테이션 데이터 저장
										AnnotationsManager.annotationsUpload.put(classname+"!"+methods[s].getName(), elementUpload.value());
									}
								}
								catch (Exception e){}

								try
								{
									// ActionName
									ActionName elementActionName = methods[s].getAnnotation(ActionName.class);
									// The action name and text are stored as a JSON object string
									// of the form {"name":…,"text":…}.
									if (elementActionName != null)
									{
										anno_count++;

										String name = elementActionName.name();
		                                String text = elementActionName.text();

					                    JsonObject json = new JsonObject();
		                                json.addProperty("name", name );
		                                json.addProperty("text", text );

										// 어노테이션 데이터 저장
										AnnotationsManager.annotationsActionName.put(classname+"!"+methods[s].getName(), new Gson().toJson(json));
									}
								}
								catch (Exception e){}

								try
								{
									// ActionParams
									ActionParams elementActionParams = methods[s].getAnnotation(ActionParams.class);
									if (elementActionParams != null)
									{
										anno_count++;

										ActionParam []params = elementActionParams.value();

										// Each parameter becomes a JSON object with name, text,
										// required, type and in. Example: one parameter gives an
										// array holding a single object. An empty value array
										// stores nothing, although the annotation was already
										// counted.
										if (params != null && params.length > 0)
										{
											JsonArray jsonArray = new JsonArray();
			                                for(int h=0;h<params.length;h++)
			                                {
		                                         ActionParam param = params[h];

	                                          	 String name = param.name();
		                                         String text = param.text();
		                                         boolean required = param.required();
		                                         String type = param.type();
		                                         String in = param.in();

						                         JsonObject json = new JsonObject();
		                                         json.addProperty("name", name );
		                                         json.addProperty("text", text );
		                                         json.addProperty("required", required );
		                                         json.addProperty("type", type );
		                                         json.addProperty("in", in );

		                                         jsonArray.add(json);
	                                        }

			                                if (jsonArray != null && jsonArray.size() > 0 )
			                                {
										        // 어노테이션 데이터 저장
										        AnnotationsManager.annotationsActionParams.put(classname+"!"+methods[s].getName(), new Gson().toJson(jsonArray));
										    }
										}
									}
								}
								catch (Exception e){}
							}
						}
					}
					catch (Exception e){}
				}
			}
			catch (Exception e){}
			finally
			{
				// The finally block runs even when the scan stops early. It prints how many
				// annotations were loaded and the elapsed milliseconds, but only if any were
				// counted.
				long elapsed_time = 0;
				String timestamp = "";

				if ( anno_count > 0 )
				{
					elapsed_time = System.currentTimeMillis() - start_time;
					timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
					System.out.println("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK ANNOTATION LOADED ["+anno_count+"] "+elapsed_time+" ms");
				}

				// An empty link map after the scan resets the check time to 0 and prints a failure
				// line. The next call scans again, because the map is still empty.
				if (AnnotationsManager.annotationsLink == null || AnnotationsManager.annotationsLink.isEmpty() )
				{
					AnnotationsManager.annotations_check_time = 0;
					timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
					System.out.println("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+timestamp+"\u318dJSTARKFRAMEWORK ANNOTATION FAIL");
				}

				// The list is dropped after every scan, whether or not it succeeded.
				classList = null;
			}
		}
    }

	// Scan Class Find in Package
	private static java.io.File toFile(java.net.URL url) throws Exception
    {
      	try
      	{
        	// Converts the URL to a URI and then to its path. If there is no path or anything else
        	// fails, null is returned and the caller skips that root.
        	return new File(url.toURI().getPath());
        }
        catch(Exception e){}
      	return null;
    }

	// Scan Directory in Package
   	private synchronized static void scanDirectory(File dir) throws Exception
   	{
		// The walk recurses into any entry whose listFiles is not null, which means a directory.
		// Every other entry is treated as a file.
		File []files = dir.listFiles();
		ZipInputStream zip = null;

   		for(int i=0;i<files.length;i++)
   		{
   			if( files[i].listFiles() != null )
   			{
   				scanDirectory(files[i]);
   			}
   			else
   			{
				String filename = files[i].getName();
		        String filepath = files[i].getAbsolutePath();

				// "X" marks a path as already read. Until annotationsFile is rebuilt, a file read
				// once is not read again.
				if (!"X".equals(AnnotationsManager.annotationsFile.get(filepath)))
				{
					AnnotationsManager.annotationsFile.put(filepath, "X");

					// WEB-INF/classes
					if (filename.endsWith("Action.class") && !filename.endsWith("ZenteRelAction.class"))
					{
						// The class name is taken from the part of the path after "classes", and
						// the path must split into exactly two parts; otherwise the file is
						// skipped. Example: /app/WEB-INF/classes/com/x/ListAction.class gives
						// /com/x/ListAction.class, and cutting the first character and the
						// 6-character ".class" gives com.x.ListAction.
						String []pathstrs = filepath.split("classes");
						if (pathstrs != null && pathstrs.length == 2)
						{
							String classname = pathstrs[1].substring(1, pathstrs[1].length() -6 ).replace(File.separator, ".");
							classList.add(classname);
						}
					}
					// WEB-INF/lib
					else if (filename.startsWith("zenterel") && filename.endsWith(".jar"))
					{
               			try
               			{
               				// Only jars whose names start with zenterel are opened. Jar entry names
               				// use "/", which is replaced with ".".
               				zip = new ZipInputStream(new FileInputStream(filepath));

               				for(ZipEntry entry=zip.getNextEntry();entry!=null;entry=zip.getNextEntry())
               				{
               					String classname = entry.getName();
		               			if (!entry.isDirectory() && entry.getName().endsWith("Action.class") && !entry.getName().endsWith("ZenteRelAction.class"))        
		               			{
		            				// The 6-character ".class" suffix is cut off. Example:
		            				// org/x/ListAction.class becomes org.x.ListAction.
		            				classname = classname.substring( 0, classname.length() - 6 ).replace(File.separator, ".").replace("/", ".");
						    		classList.add(classname);
						    		// The class name is also marked in annotationsFile, so that
						    		// map holds both file paths and class names.
						    		AnnotationsManager.annotationsFile.put(classname, "X");
								}
               				}
           				}
           				catch(Exception e)
           				{
           					// An unreadable jar is reported and read again on the next scan; the
           					// folder scan goes on with the next file.
           					AnnotationsManager.annotationsFile.remove(filepath);
           					System.out.println("∵["+ApplicationMaster.hostname+":"+ApplicationMaster.uid+"] "+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+"\u318dJSTARKFRAMEWORK ANNOTATION JAR ERROR : "+filepath+" : "+e.getMessage());
           				}
           				finally
           				{
           					// The jar stream is closed whether the read succeeded or failed. The
           					// next jar opens a new stream.
           					if (zip != null) zip.close();
           				}
           			}
   				}
   			}
   		}
   	}
}
