/*
 * Writes text messages to six separately named log files, each rotating through a fixed number of
 * numbered slot files on disk. getInstance reloads settings from JConfig and rescans the slots on
 * each call, then returns the single shared instance; the write methods read the static path, size
 * and counter fields that this scan fills. Each write method opens its current slot, moves to the
 * next slot once the file has grown past the size limit, writes one line passed through
 * CoreUtils.reHtml, and closes the file. Failures are reported on standard error rather than
 * thrown to the caller.
 */
package org.zenterel.framework.core.hs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.zenterel.framework.core.CoreUtils;
import org.zenterel.framework.core.JConfig;

/**
 * The Class LogManager.
 */
public class LogManager
{
	/**
	 * Directory prefix that is joined to each file name by plain concatenation, so the files land
	 * inside the directory only if this value ends in a separator.
	 */
	private static String log_path = "";
	private static String log_ext = "";
	private static String log_err_file = "";
	/**
	 * Index of the slot the error log writes to next; the wrap in err keeps it within 0 to
	 * log_max_backup - 1, and each other *_cnt field follows the same rule for its own log.
	 */
	private static int log_err_cnt = 0;
	private static String log_info_file = "";
	private static int log_info_cnt = 0;
	private static String log_sys_file = "";
	private static int log_sys_cnt = 0;
	private static String log_test_file = "";
	private static int log_test_cnt = 0;
	private static String log_warn_file = "";
	private static int log_warn_cnt = 0;
	private static String log_schedule_file = "";
	private static int log_schedule_cnt = 0;

	/**
	 * Defaults that hold only until LogManagerInit overwrites them from configuration; the size is
	 * compared with File.length, so it is in bytes.
	 */
	private static long log_max_size = 10000000l;
	private static int log_max_backup = 5;

	/**
	 * Holder idiom: the JVM creates the instance when this class is first initialised, on the
	 * first getInstance call, and class initialisation makes that creation thread-safe.
	 */
	private static final class SingletonHolder
	{
		static final LogManager instance = new LogManager();
	}

	/**
	 * Instantiates a new log manager.
	 */
	private LogManager()
	{
	}

	/**
	 * Gets the single instance of LogManager.
	 *
	 * @return single instance of LogManager
	 */
	public static LogManager getInstance()
	{
		// Initialisation runs on every call, not just the first, so each call re-reads the
		// configuration and recomputes every slot counter from the files on disk.
		SingletonHolder.instance.LogManagerInit();
		return SingletonHolder.instance;
	}

	/**
	 * Log manager init.
	 */
	private synchronized void LogManagerInit()
	{
		JConfig conf = JConfig.getInstance();

		log_path = conf.getString("LOGFILE.path");
		log_path = CoreUtils.toConvertPath(log_path);
		log_ext = conf.getString("LOGFILE.ext");
		log_max_size = conf.getLong("LOGFILE.max_size");
		log_max_backup = conf.getInt("LOGFILE.max_backup");
		// If the directory cannot be created, the failure is only reported and initialisation
		// continues, so later writes fail and are reported through syserr.
		File file_path = new File(log_path);
		if (!file_path.exists())
		{
			if (!file_path.mkdirs())
			{
				String timestamp = new SimpleDateFormat("yyyyMMddHHmmss")
						.format(new Date());
				syserr("\n\u2235" + timestamp + "\n\u318dJSTARKFRAMEWORK LOG FILEPATH ERROR");
			}
		}

		log_err_file = conf.getString("LOGFILE.file_err");
		log_info_file = conf.getString("LOGFILE.file_info");
		log_sys_file = conf.getString("LOGFILE.file_sys");
		log_test_file = conf.getString("LOGFILE.file_test");
		log_warn_file = conf.getString("LOGFILE.file_warn");
		log_schedule_file = conf.getString("LOGFILE.file_schedule");
		// Picks the lowest slot whose file is missing or still below the size limit. For example,
		// with log_max_backup 3, err_0 full and err_1 at 4 MB against a 10 MB limit, log_err_cnt
		// becomes 1. If every slot is full, the counter keeps its previous value.
		for (int i = 0; i < log_max_backup; i++)
		{
			File file = new File(log_path + log_err_file + "_" + i + "." + log_ext);
			if (!file.exists() || file.length() < log_max_size)
			{
				log_err_cnt = i;
				// Setting i to the bound ends the loop just as a break would.
				i = log_max_backup;
			}
		}
		// The same lowest-free-slot scan is repeated for each remaining log with its own file name
		// and counter.
		for (int i = 0; i < log_max_backup; i++)
		{
			File file = new File(log_path + log_info_file + "_" + i + "." + log_ext);
			if (!file.exists() || file.length() < log_max_size)
			{
				log_info_cnt = i;
				i = log_max_backup;
			}
		}
		for (int i = 0; i < log_max_backup; i++)
		{
			File file = new File(log_path + log_sys_file + "_" + i + "." + log_ext);
			if (!file.exists() || file.length() < log_max_size)
			{
				log_sys_cnt = i;
				i = log_max_backup;
			}
		}
		for (int i = 0; i < log_max_backup; i++)
		{
			File file = new File(log_path + log_test_file + "_" + i + "." + log_ext);
			if (!file.exists() || file.length() < log_max_size)
			{
				log_test_cnt = i;
				i = log_max_backup;
			}
		}
		for (int i = 0; i < log_max_backup; i++)
		{
			File file = new File(log_path + log_warn_file + "_" + i + "." + log_ext);
			if (!file.exists() || file.length() < log_max_size)
			{
				log_warn_cnt = i;
				i = log_max_backup;
			}
		}
		for (int i = 0; i < log_max_backup; i++)
		{
			File file = new File(log_path + log_schedule_file + "_" + i + "." + log_ext);
			if (!file.exists() || file.length() < log_max_size)
			{
				log_schedule_cnt = i;
				i = log_max_backup;
			}
		}
	}

	/**
	 * Err.
	 *
	 * @param message
	 *            the message
	 */
	public synchronized void err(String message)
	{
		// A null or empty file name from the configuration disables this log silently, and the
		// message is dropped.
		if (log_err_file != null && !"".equals(log_err_file) == true)
		{
			BufferedWriter bw = null;
			try
			{
				// Slot path example: log_path "/logs/", file name "err", counter 2 and extension
				// "log" give "/logs/err_2.log".
				String path_file = log_path + log_err_file + "_" + log_err_cnt + "." + log_ext;
				boolean append_flag = true;
				File file = new File(path_file);
				// Size is checked only before writing, so a file can end slightly above the limit
				// by the length of its last message.
				if (file.exists() && file.length() > log_max_size)
				{
					// file close and new backup file open
					log_err_cnt = log_err_cnt + 1;
					// Wraps round the slots: with log_max_backup 5, a counter of 4 becomes 5 and
					// is reset to 0, so slot 0 is reused.
					if (log_err_cnt >= log_max_backup) log_err_cnt = 0;
					path_file = log_path + log_err_file + "_" + log_err_cnt + "." + log_ext;
					// A reused slot is opened without append, which truncates its old contents.
					append_flag = false;
				}

				// The encoding is given explicitly, so the output is UTF-8 whatever the platform
				// default is.
				bw = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(path_file, append_flag), "UTF-8"));
				// The message is passed through CoreUtils.reHtml before it is written; newLine
				// adds the platform line separator.
				bw.write(CoreUtils.reHtml(message));
				bw.newLine();
			}
			catch (Exception e)
			{
				// The timestamp for stderr reports uses the pattern yyyyMMddHHmmss, giving 14
				// digits with no separators.
				String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				syserr("\n\u2235" + timestamp
						+ "\n\u318dJSTARKFRAMEWORK LOG(ERR) OPEN/WRITE ERROR : " + e.getMessage());
			}
			finally
			{
				try
				{
					bw.close();
				}
				catch (Exception e)
				{
					String timestamp = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(new Date());
					syserr("\n\u2235" + timestamp + "\n\u318dJSTARKFRAMEWORK LOG(ERR) CLOSE ERROR");
				}

			}
		}
	}

	/**
	 * Info.
	 *
	 * @param message
	 *            the message
	 */
	public synchronized void info(String message)
	{
		// Same open, rotate, write and close steps as err, using the info file name and counter.
		if (log_info_file != null && !"".equals(log_info_file) == true)
		{
			BufferedWriter bw = null;
			try
			{
				String path_file = log_path + log_info_file + "_" + log_info_cnt + "." + log_ext;
				boolean append_flag = true;
				File file = new File(path_file);
				if (file.exists() && file.length() > log_max_size)
				{
					// file close and new backup file open
					log_info_cnt = log_info_cnt + 1;
					if (log_info_cnt >= log_max_backup) log_info_cnt = 0;
					path_file = log_path + log_info_file + "_" + log_info_cnt + "." + log_ext;
					append_flag = false;
				}

				bw = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(path_file, append_flag), "UTF-8"));
				bw.write(CoreUtils.reHtml(message));
				bw.newLine();
			}
			catch (Exception e)
			{
				String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				syserr("\n\u2235" + timestamp
						+ "\n\u318dJSTARKFRAMEWORK LOG(INFO) OPEN/WRITE ERROR : " + e.getMessage());
			}
			finally
			{
				try
				{
					bw.close();
				}
				catch (Exception e)
				{
					String timestamp = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(new Date());
					syserr("\n\u2235" + timestamp + "\n\u318dJSTARKFRAMEWORK LOG(INFO) CLOSE ERROR");
				}

			}
		}
	}

	/**
	 * Sys.
	 *
	 * @param message
	 *            the message
	 */
	public synchronized void sys(String message)
	{
		// Follows the err flow, with the sys file name and counter.
		if (log_sys_file != null && !"".equals(log_sys_file) == true)
		{
			BufferedWriter bw = null;
			try
			{
				String path_file = log_path + log_sys_file + "_" + log_sys_cnt + "." + log_ext;
				boolean append_flag = true;
				File file = new File(path_file);
				if (file.exists() && file.length() > log_max_size)
				{
					// file close and new backup file open
					log_sys_cnt = log_sys_cnt + 1;
					if (log_sys_cnt >= log_max_backup) log_sys_cnt = 0;
					path_file = log_path + log_sys_file + "_" + log_sys_cnt + "." + log_ext;
					append_flag = false;
				}

				bw = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(path_file, append_flag), "UTF-8"));
				bw.write(CoreUtils.reHtml(message));
				bw.newLine();
			}
			catch (Exception e)
			{
				String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				syserr("\n\u2235" + timestamp
						+ "\n\u318dJSTARKFRAMEWORK LOG(SYS) OPEN/WIRTE ERROR : " + e.getMessage());
			}
			finally
			{
				try
				{
					bw.close();
				}
				catch (Exception e)
				{
					String timestamp = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(new Date());
					syserr("\n\u2235" + timestamp + "\n\u318dJSTARKFRAMEWORK LOG(SYS) CLOSE ERROR");
				}

			}
		}
	}

	/**
	 * Test.
	 *
	 * @param message
	 *            the message
	 */
	public synchronized void test(String message)
	{
		// Follows the err flow, with the test file name and counter.
		if (log_test_file != null && !"".equals(log_test_file) == true)
		{
			BufferedWriter bw = null;
			try
			{
				String path_file = log_path + log_test_file + "_" + log_test_cnt + "." + log_ext;
				boolean append_flag = true;
				File file = new File(path_file);
				if (file.exists() && file.length() > log_max_size)
				{
					// file close and new backup file open
					log_test_cnt = log_test_cnt + 1;
					if (log_test_cnt >= log_max_backup) log_test_cnt = 0;
					path_file = log_path + log_test_file + "_" + log_test_cnt + "." + log_ext;
					append_flag = false;
				}

				bw = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(path_file, append_flag), "UTF-8"));

				bw.write(CoreUtils.reHtml(message));
				bw.newLine();

			}
			catch (Exception e)
			{
				String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				syserr("\n\u2235" + timestamp
						+ "\n\u318dJSTARKFRAMEWORK LOG(TEST) OPEN/WRITE ERROR : " + e.getMessage());
			}
			finally
			{
				try
				{
					bw.close();
				}
				catch (Exception e)
				{
					String timestamp = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(new Date());
					syserr("\n\u2235" + timestamp + "\n\u318dJSTARKFRAMEWORK LOG(TEST) CLOSE ERROR");
				}

			}
		}
	}

	/**
	 * Warn.
	 *
	 * @param message
	 *            the message
	 */
	public synchronized void warn(String message)
	{
		// Follows the err flow, with the warn file name and counter.
		if (log_warn_file != null && !"".equals(log_warn_file) == true)
		{
			BufferedWriter bw = null;
			try
			{
				String path_file = log_path + log_warn_file + "_" + log_warn_cnt + "." + log_ext;
				boolean append_flag = true;
				File file = new File(path_file);
				if (file.exists() && file.length() > log_max_size)
				{
					// file close and new backup file open
					log_warn_cnt = log_warn_cnt + 1;
					if (log_warn_cnt >= log_max_backup) log_warn_cnt = 0;
					path_file = log_path + log_warn_file + "_" + log_warn_cnt + "." + log_ext;
					append_flag = false;
				}

				bw = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(path_file, append_flag), "UTF-8"));
				bw.write(CoreUtils.reHtml(message));
				bw.newLine();
			}
			catch (Exception e)
			{
				String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				syserr("\n\u2235" + timestamp
						+ "\n\u318dJSTARKFRAMEWORK LOG(WARN) OPEN/WRITE ERROR : " + e.getMessage());
			}
			finally
			{
				try
				{
					bw.close();
				}
				catch (Exception e)
				{
					String timestamp = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(new Date());
					syserr("\n\u2235" + timestamp + "\n\u318dJSTARKFRAMEWORK LOG(WARN) CLOSE ERROR");
				}

			}
		}
	}

	/**
	 * Schedule.
	 *
	 * @param message
	 *            the message
	 */
	public synchronized void schedule(String message)
	{
		// Same flow as err, using the schedule file name and counter.
		if (log_schedule_file != null && !"".equals(log_schedule_file) == true)
		{
			BufferedWriter bw = null;
			try
			{
				String path_file = log_path + log_schedule_file + "_" + log_schedule_cnt + "." + log_ext;
				boolean append_flag = true;
				File file = new File(path_file);
				// Rotation here moves only log_schedule_cnt; the other logs' counters are
				// unaffected.
				if (file.exists() && file.length() > log_max_size)
				{
					// file close and new backup file open
					log_schedule_cnt = log_schedule_cnt + 1;
					if (log_schedule_cnt >= log_max_backup) log_schedule_cnt = 0;
					path_file = log_path + log_schedule_file + "_" + log_schedule_cnt + "." + log_ext;
					append_flag = false;
				}

				bw = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(path_file, append_flag), "UTF-8"));
				bw.write(CoreUtils.reHtml(message));
				bw.newLine();
			}
			catch (Exception e)
			{
				String timestamp = new SimpleDateFormat("yyyyMMddHHmmss")
						.format(new Date());
				syserr("\n\u2235" + timestamp
						+ "\n\u318dJSTARKFRAMEWORK LOG(SCHEDULE) OPEN/WRITE ERROR : " + e.getMessage());
			}
			finally
			{
				try
				{
					bw.close();
				}
				catch (Exception e)
				{
					String timestamp = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(new Date());
					syserr("\n\u2235" + timestamp + "\n\u318dJSTARKFRAMEWORK LOG(SCHEDULE) CLOSE ERROR");
				}

			}
		}
	}

	/**
	 * Syserr.
	 *
	 * @param message
	 *            the message
	 */
	protected static void syserr(String message)
	{
		// Static and not synchronized; it writes straight to standard error because the file
		// logging it reports on may be the part that failed.
		System.err.println(message);
	}
}
