/*
 * Filters requests by client IP and User-Agent, using three list files under WEB-INF/config/sun
 * that each hold an ON/OFF flag followed by entries separated by ←. init reads them once into
 * static maps and flags; isValidIP and isValidAgent call it lazily and then decide from memory.
 * The setters change the in-memory lists or flags, and setSetting writes them back to the files
 * and reloads through init, so the lookup tables are always rebuilt from the files. All public
 * methods synchronize on the class, so a reload does not interleave with a check made through
 * them.
 */
package org.zenterel.framework.core.hs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.zenterel.framework.core.CoreUtils;

// 특정 IP 또는 브라우저(User-Agent)의 접속을 제한하여 보안을 강화한다.
public class RequestShield 
{
	public static boolean rsinit = false;             // Request Shield 멤버 변수 초기화 여부
	public static boolean goodipcheck = false;        // 특정 IP만 접속 허용
	public static boolean badipcheck = false;         // 특정 IP 접속 거부
	public static boolean badagentcheck = false;      // 특정 브라우저 접속 거부
	/**
	 * good_ip keeps entries as written (lowercased), which setSetting writes back; good_ip_map
	 * keeps plain addresses plus expansions of a single pattern part, for direct lookup. bad_ip
	 * and bad_ip_map split the same way.
	 */
	public static HashMap good_ip = null;             // 서비스 허용 IP 리스트 무손실
	public static HashMap bad_ip = null;              // 서비스 거부 IP 리스트 무손실
	public static HashMap good_ip_map = null;         // 서비스 허용 IP 리스트
	public static HashMap bad_ip_map = null;          // 서비스 거부 IP 리스트
	public static ArrayList bad_agent =  null;        // 서비스 거부 브라우저 리스트
	
	/**
	 * Runs once until rsinit is set. A missing or empty list file is written as "OFF", its check
	 * stays off and its lists start empty.
	 */
	public static synchronized void init() throws Exception
	{
		// setSetting clears rsinit to force this method to re-read all three files.
		if (!RequestShield.rsinit)
		{
			// 서버에서 허용하는 IP 주소목록 읽기
			String path = ApplicationMaster.getZenteRelHome()+File.separator+ApplicationMaster.getZenteRelName()+File.separator+"WEB-INF"+File.separator+"config"+File.separator+"sun"+File.separator+"zenterel_good_ip.jsk";
			File file = new File(path);
			// New maps on every run, so a reload drops entries no longer in the file.
			RequestShield.good_ip = new HashMap();
			RequestShield.good_ip_map = new HashMap();
			
			if (file.exists())
			{
				String str = CoreUtils.getTextFile(path);
				
				if (str!=null&&!"".equals(str))
				{
					// 항목은 "←" 기호로 구분되며 첫 항목은 ON/OFF 상태이다.
					String[] arr = str.split("\u2190");
					
					// Only exactly "ON" enables the check; "on" leaves it off, since only the
					// entries are lowercased.
					if ("ON".equals(arr[0]))
					{
						RequestShield.goodipcheck = true;
					}
					else
					{
						RequestShield.goodipcheck = false;
					}
					
					String ip = "";
					
					// Index 0 is the flag, so entries start at 1.
					for (int i = 1; i < arr.length; ++i)
					{
						ip = arr[i].toLowerCase();
						RequestShield.good_ip.put(ip,"true");
						
						// 패턴 문자(*, -)가 들어 있는 IP는 해당되는 주소들로 펼쳐서 저장한다.
						// 그 외는 그냥 문자열로 비교 판단한다.
						if (ip.indexOf("*")<=-1&&ip.indexOf("-")<=-1)
						{ 
							RequestShield.good_ip_map.put(ip,"true");
						}
						else if (ip.indexOf(".")>-1)
						{
							// IP 체계이면서 '.'을 구분으로 4개가 아니면 그냥 문자열로 비교 처리한다.
							String[] ips = ip.split("[.]");
							
							if (ips.length==4)
							{
								for (int j = 0; j < ips.length; ++j)
								{
									// Each pattern part is expanded on its own. The other three
									// parts are copied as written, so an entry with patterns in
									// several parts is matched by isPatternIP instead.
									if ("*".equals(ips[j]))
									{
										if (j==0)
										{	
											for (int k = 0; k <= 255; ++k)
											{
												RequestShield.good_ip_map.put(k+"."+ips[1]+"."+ips[2]+"."+ips[3], "true");
											}
										}
										else if (j == 1)
										{
											for (int k = 0; k <= 255; ++k)
											{
												RequestShield.good_ip_map.put(ips[0]+"."+k+"."+ips[2]+"."+ips[3], "true");
											}
										}
										else if (j == 2)
										{
											for (int k = 0; k <= 255; ++k)
											{
												RequestShield.good_ip_map.put(ips[0]+"."+ips[1]+"."+k+"."+ips[3], "true");
											}
										}
										else
										{
											for (int k = 0; k <= 255; ++k)
											{
												RequestShield.good_ip_map.put(ips[0]+"."+ips[1]+"."+ips[2]+"."+k, "true");
											}	
										}
									}
									else if (ips[j].indexOf("-")>-1)
									{
										String[] ipa = ips[j].split("-");
										
										if (j==0)
										{	
											// A reversed range such as "20-10" adds nothing,
											// because the loop condition fails at once.
											for (int k = CoreUtils.toInt(ipa[0]); k <= CoreUtils.toInt(ipa[1]); ++k)
											{
												RequestShield.good_ip_map.put(k+"."+ips[1]+"."+ips[2]+"."+ips[3], "true");
											}
										}
										else if (j == 1)
										{
											for (int k = CoreUtils.toInt(ipa[0]); k <= CoreUtils.toInt(ipa[1]); ++k)
											{
												RequestShield.good_ip_map.put(ips[0]+"."+k+"."+ips[2]+"."+ips[3], "true");
											}
										}
										else if (j == 2)
										{
											for (int k = CoreUtils.toInt(ipa[0]); k <= CoreUtils.toInt(ipa[1]); ++k)
											{
												RequestShield.good_ip_map.put(ips[0]+"."+ips[1]+"."+k+"."+ips[3], "true");
											}
										}
										else
										{
											for (int k = CoreUtils.toInt(ipa[0]); k <= CoreUtils.toInt(ipa[1]); ++k)
											{
												RequestShield.good_ip_map.put(ips[0]+"."+ips[1]+"."+ips[2]+"."+k, "true");
											}
										}
									}
								}
							}
							else
							{
								// A dotted entry without four parts, such as "10.*", is stored as
								// written and only that exact string matches it.
								RequestShield.good_ip_map.put(ip,"true");
							}
						}
					}
				}
				else
				{
					RequestShield.goodipcheck = false;
					CoreUtils.setTextFile(path,"OFF");
				}
			}
			else
			{
				RequestShield.goodipcheck = false;
				CoreUtils.setTextFile(path,"OFF");
			}
			
			path = ApplicationMaster.getZenteRelHome()+File.separator+ApplicationMaster.getZenteRelName()+File.separator+"WEB-INF"+File.separator+"config"+File.separator+"sun"+File.separator+"zenterel_bad_ip.jsk";
			file = new File(path);
			RequestShield.bad_ip = new HashMap();
			RequestShield.bad_ip_map = new HashMap();
			
			if (file.exists())
			{
				String str = CoreUtils.getTextFile(path);
				
				if (str!=null&&!"".equals(str))
				{
					// Same format, expansion and rules as the allow list above, filling bad_ip and
					// bad_ip_map.
					String[] arr = str.split("\u2190");
					
					if ("ON".equals(arr[0]))
					{
						RequestShield.badipcheck = true;
					}
					else
					{
						RequestShield.badipcheck = false;
					}
					
					String ip = "";
					
					for (int i = 1; i < arr.length; ++i)
					{
						ip = arr[i].toLowerCase();
						RequestShield.bad_ip.put(ip,"true");
						
						if (ip.indexOf("*")<=-1&&ip.indexOf("-")<=-1)
						{
							RequestShield.bad_ip_map.put(ip,"true");
						}
						else if (ip.indexOf(".")>-1)
						{
							String[] ips = ip.split("[.]");
							
							if (ips.length==4)
							{
								for (int j = 0; j < ips.length; ++j)
								{
									if ("*".equals(ips[j]))
									{
										if (j==0)
										{	
											for (int k = 0; k <= 255; ++k)
											{
												RequestShield.bad_ip_map.put(k+"."+ips[1]+"."+ips[2]+"."+ips[3], "true");
											}
										}
										else if (j == 1)
										{
											for (int k = 0; k <= 255; ++k)
											{
												RequestShield.bad_ip_map.put(ips[0]+"."+k+"."+ips[2]+"."+ips[3], "true");
											}
										}
										else if (j == 2)
										{
											for (int k = 0; k <= 255; ++k)
											{
												RequestShield.bad_ip_map.put(ips[0]+"."+ips[1]+"."+k+"."+ips[3], "true");
											}
										}
										else
										{
											for (int k = 0; k <= 255; ++k)
											{
												RequestShield.bad_ip_map.put(ips[0]+"."+ips[1]+"."+ips[2]+"."+k, "true");
											}	
										}
									}
									else if (ips[j].indexOf("-")>-1)
									{
										String[] ipa = ips[j].split("-");
										
										if (j==0)
										{	
											for (int k = CoreUtils.toInt(ipa[0]); k <= CoreUtils.toInt(ipa[1]); ++k)
											{
												RequestShield.bad_ip_map.put(k+"."+ips[1]+"."+ips[2]+"."+ips[3], "true");
											}
										}
										else if (j == 1)
										{
											for (int k = CoreUtils.toInt(ipa[0]); k <= CoreUtils.toInt(ipa[1]); ++k)
											{
												RequestShield.bad_ip_map.put(ips[0]+"."+k+"."+ips[2]+"."+ips[3], "true");
											}
										}
										else if (j == 2)
										{
											for (int k = CoreUtils.toInt(ipa[0]); k <= CoreUtils.toInt(ipa[1]); ++k)
											{
												RequestShield.bad_ip_map.put(ips[0]+"."+ips[1]+"."+k+"."+ips[3], "true");
											}
										}
										else
										{
											for (int k = CoreUtils.toInt(ipa[0]); k <= CoreUtils.toInt(ipa[1]); ++k)
											{
												RequestShield.bad_ip_map.put(ips[0]+"."+ips[1]+"."+ips[2]+"."+k, "true");
											}
										}
									}
								}
							}
							else
							{
								RequestShield.bad_ip_map.put(ip,"true");
							}
						}
					}
				}
				else
				{
					RequestShield.badipcheck = false;
					CoreUtils.setTextFile(path,"OFF");
				}
			}
			else
			{
				RequestShield.badipcheck = false;
				CoreUtils.setTextFile(path,"OFF");
			}
			
			// Allow mode wins: when both files say ON, deny mode is switched off here, so
			// isValidIP consults only the allow list.
			if (RequestShield.goodipcheck)
			{
				RequestShield.badipcheck = false;
			}
			
			path = ApplicationMaster.getZenteRelHome()+File.separator+ApplicationMaster.getZenteRelName()+File.separator+"WEB-INF"+File.separator+"config"+File.separator+"sun"+File.separator+"zenterel_bad_agent.jsk";
			file = new File(path);
			RequestShield.bad_agent = new ArrayList();
			
			if (file.exists())
			{
				String str = CoreUtils.getTextFile(path);
				
				if (str!=null&&!"".equals(str))
				{
					String[] arr = str.split("\u2190");
					
					if ("ON".equals(arr[0]))
					{
						RequestShield.badagentcheck = true;
					}
					else
					{
						RequestShield.badagentcheck = false;
					}
					
					for (int i = 1; i < arr.length; ++i)
					{
						// Agent entries are only lowercased, with no pattern expansion;
						// isValidAgent matches them as substrings.
						RequestShield.bad_agent.add(arr[i].toLowerCase());
					}
				}
				else
				{
					RequestShield.badagentcheck = false;
					CoreUtils.setTextFile(path,"OFF");
				}
			}
			else
			{
				RequestShield.badagentcheck = false;
				CoreUtils.setTextFile(path,"OFF");
			}
			
			// Set last, so if reading or writing a file throws, rsinit stays false and the next
			// check runs init again.
			RequestShield.rsinit = true;
		}
	}
	/**
	 * Allow mode passes exact keys of good_ip_map and addresses an entry of good_ip matches part by
	 * part. Deny mode rejects the same from bad_ip_map and bad_ip. With both off, every address
	 * passes.
	 */
	public static synchronized boolean isValidIP(String ip) throws Exception
	{
		if (!RequestShield.rsinit)
		{
			RequestShield.init();
		}
		
		if (RequestShield.goodipcheck)
		{
			return CoreUtils.toBooleanE((String) RequestShield.good_ip_map.get(ip))||isPatternIP(RequestShield.good_ip, ip);
		}
		else if (RequestShield.badipcheck)
		{
			// Passes an address unless it is a key of bad_ip_map or matches an entry of bad_ip.
			return (!CoreUtils.toBooleanE((String) RequestShield.bad_ip_map.get(ip))&&!isPatternIP(RequestShield.bad_ip, ip));
		}
		else
		{
			return true;
		}
	}
	/**
	 * An entry with patterns (*, a-b) in more than one part is missing from the *_map tables, whose
	 * expansion covers one part; the address is matched against such entries here, part by part.
	 */
	private static boolean isPatternIP(HashMap list, String ip)
	{
		String[] ips = ip.split("[.]");
		
		for (Iterator keys = list.keySet().iterator(); keys.hasNext();)
		{
			String[] arr = ((String) keys.next()).split("[.]");
			// An address without four dot-separated parts, such as an IPv6 address, matches no
			// entry here.
			boolean match = arr.length==4&&ips.length==4;
			
			for (int j = 0; match&&j < 4; ++j)
			{
				String[] ipa = arr[j].split("-");
				match = "*".equals(arr[j])||arr[j].equals(ips[j])||(ipa.length==2&&CoreUtils.toInt(ipa[0])<=CoreUtils.toInt(ips[j])&&CoreUtils.toInt(ips[j])<=CoreUtils.toInt(ipa[1]));
			}
			
			if (match)
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * With the deny check on, a null User-Agent is rejected, and so is any agent whose lowercased
	 * text contains a listed entry; with it off every agent passes. Entry "bot" rejects "MyBot
	 * Crawler", since "mybot crawler" contains it.
	 */
	public static synchronized boolean isValidAgent(String agent) throws Exception
	{
		if (!RequestShield.rsinit)
		{
			RequestShield.init();
		}
		
		if (RequestShield.badagentcheck)
		{
			if (agent!=null)
			{
				agent = agent.toLowerCase();
				boolean agent_value = false;
				
				for (int i = 0; i < RequestShield.bad_agent.size(); ++i)
				{
					// After a match the flag skips further comparisons, though the loop still runs
					// to the end.
					if (!agent_value&&agent.indexOf(RequestShield.bad_agent.get(i).toString().toLowerCase())>-1)
					{
						agent_value = true;
					}
				}
	
				if (agent_value)
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}
	/**
	 * Turning allow mode on also adds myip to good_ip, so that address passes once the reload
	 * applies it, and turns deny mode off. Like every setter it needs init to have run first,
	 * since good_ip, bad_ip and bad_agent are null before that.
	 */
	public static synchronized void setGoodIpCheck(boolean flag,String myip) throws Exception
	{
		if (flag)
		{
			RequestShield.good_ip.put(myip.toLowerCase(),"true");
			RequestShield.goodipcheck = true;
			RequestShield.badipcheck = false;
		}
		else
		{
			RequestShield.goodipcheck = false;
		}
		
		RequestShield.setSetting();
	}
	/**
	 * These setters change good_ip or bad_ip and the file; setSetting then rebuilds the lookup
	 * maps from the file through init(), so a change takes effect at once.
	 */
	public static synchronized void setGoodIpAdd(String ip) throws Exception
	{
		RequestShield.good_ip.put(ip.toLowerCase(),"true");
		RequestShield.setSetting();
	}
	public static synchronized void setGoodIpDelete(String ip) throws Exception
	{
		RequestShield.good_ip.remove(ip.toLowerCase());
		RequestShield.setSetting();
	}
	/**
	 * Turning deny mode on turns allow mode off; both lists are left as they are.
	 */
	public static synchronized void setBadIpCheck(boolean flag) throws Exception
	{
		if (flag)
		{
			RequestShield.badipcheck = true;
			RequestShield.goodipcheck = false;
		}
		else
		{
			RequestShield.badipcheck = false;
		}
		
		RequestShield.setSetting();
	}
	public static synchronized void setBadIpAdd(String ip) throws Exception
	{
		RequestShield.bad_ip.put(ip.toLowerCase(),"true");
		RequestShield.setSetting();
	}
	public static synchronized void setBadIpDelete(String ip) throws Exception
	{
		RequestShield.bad_ip.remove(ip.toLowerCase());
		RequestShield.setSetting();
	}
	public static synchronized void setBadAgentCheck(boolean flag) throws Exception
	{
		if (flag)
		{
			RequestShield.badagentcheck = true;
		}
		else
		{
			RequestShield.badagentcheck = false;
		}
		
		RequestShield.setSetting();
	}
	public static synchronized void setBadAgentAdd(String agent) throws Exception
	{
		// The list keeps duplicates, so adding an entry twice stores it twice; setBadAgentDelete
		// removes every copy.
		RequestShield.bad_agent.add(agent.toLowerCase());
		RequestShield.setSetting();	
	}
	public static synchronized void setBadAgentDelete(String agent) throws Exception
	{
		// After a removal i steps back so the element shifted into slot i is checked too: with [a,
		// b, b] and "B", i=1 removes b, then the second b moves to slot 1 and is removed as well.
		for (int i = 0; i < RequestShield.bad_agent.size(); ++i)
		{
			if (agent.toLowerCase().equals(RequestShield.bad_agent.get(i).toString()))
			{
				RequestShield.bad_agent.remove(i);
				--i;
			}
		}
		
		RequestShield.setSetting();	
	
	}
	/**
	 * Each list file that exists is rewritten as "ON" or "OFF" followed by one ←-prefixed entry
	 * per item; IP entries come out in HashMap order. A list whose file does not exist is not
	 * written, so the reload below resets it to OFF and empty.
	 */
	private static synchronized void setSetting() throws Exception
	{
		String path = ApplicationMaster.getZenteRelHome()+File.separator+ApplicationMaster.getZenteRelName()+File.separator+"WEB-INF"+File.separator+"config"+File.separator+"sun"+File.separator+"zenterel_good_ip.jsk";
		File file = new File(path);
		
		if (file.exists())
		{
			StringBuilder str = new StringBuilder(); 
			
			if (RequestShield.goodipcheck)
			{
				str.append("ON");
			}
			else
			{
				str.append("OFF");
			}
			
			Set set = RequestShield.good_ip.keySet();
			Iterator keys = set.iterator();
			
			if (keys!=null)
			{
				String data = "";
				
				while (keys.hasNext())
				{
					data = (String) keys.next();
					str.append("\u2190"+data);
				}
			}
			
			CoreUtils.setTextFile(path,str.toString());
		}
		
		path = ApplicationMaster.getZenteRelHome()+File.separator+ApplicationMaster.getZenteRelName()+File.separator+"WEB-INF"+File.separator+"config"+File.separator+"sun"+File.separator+"zenterel_bad_ip.jsk";
		file = new File(path);
		
		if (file.exists())
		{
			StringBuilder str = new StringBuilder(); 
				
			if (RequestShield.badipcheck)
			{
				str.append("ON");
			}
			else
			{
				str.append("OFF");
			}
				
			Set set = RequestShield.bad_ip.keySet();
			Iterator keys = set.iterator();
				
			if (keys!=null)
			{
				String data = "";
					
				while (keys.hasNext())
				{
					data = (String) keys.next();
					str.append("\u2190"+data);
				}
			}
				
			CoreUtils.setTextFile(path,str.toString());
		}
		
		path = ApplicationMaster.getZenteRelHome()+File.separator+ApplicationMaster.getZenteRelName()+File.separator+"WEB-INF"+File.separator+"config"+File.separator+"sun"+File.separator+"zenterel_bad_agent.jsk";
		file = new File(path);
		
		if (file.exists())
		{
			StringBuilder str = new StringBuilder();
				
			if (RequestShield.badagentcheck)
			{
				str.append("ON");
			}
			else
			{
				str.append("OFF");
			}
			
			for (int i = 0; i < RequestShield.bad_agent.size(); ++i)
			{
				str.append("\u2190"+RequestShield.bad_agent.get(i));
			}
				
			CoreUtils.setTextFile(path,str.toString());
		}
		
		// Clearing rsinit makes init re-read the files just written, rebuilding the expanded maps
		// and reapplying the allow-over-deny rule.
		RequestShield.rsinit = false;
		RequestShield.init();
	}
}
