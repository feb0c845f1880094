/*
 * Holds template rows as DData entries and walks them with a cursor. Each next() loads one row
 * into data and moves i past it. The typed getters read either that current row or a row picked by
 * index, and give a default instead of failing when there is no such row. When enabled, each
 * next() also works out table rowspans for columns that repeat (setRow) or pads the last line of a
 * fixed-width grid with empty rows (setCol). The list can also be sorted, reversed, joined
 * column-wise with another list and summarised into sums and averages. The number of next() calls
 * is capped by a configured limit.
 */
package org.zenterel.framework.core;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.zenterel.framework.core.hs.ApplicationMaster;

/**
 * 模板DATA List
 */
public class DList extends ArrayList implements Serializable {

	private static final long serialVersionUID = -9168150279567722820L;

	//DList中的序号 
	public int i = 0;
	
	//DList中的步长 默认为1
	public int step = 1;
	
	
	/**
	 * 数据
	 */
	private DData data = null;

	
	/**
	 * 全部数量
	 */
	private int total_count = 0;

	
	/**
	 * 页数
	 */
	private int page = 1;
	/**
	 * 每页里的行数
	 */
	private int page_row = 10;
	

	/**
	 * TR标签变量 
	 */
	private boolean row = false;
	/**
	 * Column keys from setRow, kept by reference. Column k only spans rows whose values match in
	 * columns 0 through k, so its spans sit inside the spans of the columns to its left.
	 */
	private String[] row_td = null;
	/**
	 * Scratch holder for the row being compared ahead of the cursor in setRowStart.
	 */
	private DData row_sdata = null;
	/**
	 * Per column, how many rows the open cell still covers. getRow returns it, and setRowFinish
	 * counts it down.
	 */
	private int[] row_rowspan = null;
	/**
	 * Per column, 1 while a span opened by an earlier row is still running, 0 when setRowStart
	 * must work out a new span.
	 */
	private int[] row_tr_flag = null;
	/**
	 * Per column, 1 while the look-ahead scan in setRowStart is still extending that column's
	 * span.
	 */
	private int[] row_tr_for_flag = null;
	/**
	 * Per column, 1 when the current row opens a new cell for that column. isRow reads it.
	 */
	private int[] row_tr_row_flag = null;
	/**
	 * Set to 1 by setRowStart when any column needs a new span, and only then is the look-ahead
	 * scan run.
	 */
	private int row_for_i = 0;
	/**
	 * Result of comparing the current row with a later row over a prefix of the columns.
	 */
	private boolean row_td_equals = true;
	
	
	/**
	 * 纵轴生成标签变量
	 */
	private boolean col = false;
	/**
	 * Cells per grid line from setCol, 0 when grid layout is off. next() divides by it, which is
	 * why setCol only enables values above 1.
	 */
	private int col_for_i = 0;
	/**
	 * 1-based position of the current row in its grid line. With 3 per line, i values 1, 2 and 3
	 * give 1, 2 and 3, and i 4 gives 1 again.
	 */
	private int col_i = 0;
	

	/**
	 * 最多Next数量 防止循环错误 
	 */
	private long max_next_count = 0;
	/**
	 * Counts every next call for the life of the object. init() does not reset it, so the cap
	 * covers all passes together.
	 */
	private long now_next_count = 0;
	
	/**
	 * The cap comes from the DLIST.max_next_count setting, and a value of 0 turns the check in
	 * next() off.
	 */
	public DList() {
		JConfig conf = JConfig.getInstance();
		max_next_count = conf.getLong("DLIST.max_next_count");
	}

	
	
	/****************************************************************
	 * 组合 List
	 */
	/**
	 * 分组统计结果 (s$: 合计, a$: 平均)
	 */
	private DData groupby = null;

	
	
	
	/****************************************************************
	 * 基础函数
	 * 
	 */
	/**
	 * 取得大小数量
	 */
	public int getSize() {
		return size();
	}

	
	/**
	 * 取得全部数量
	 */
	public int getTotalCount() {
		// A total set through setTotalCount wins. Otherwise a positive zenterel_count in the first
		// row is used, and failing that the row count. Example: 10 rows whose first row has
		// zenterel_count 235 give 235. Setting the total back to 0 restores this derivation.
		if (total_count == 0) {
			if (!isNull()) {
				int size = getSize();
				if (size > 0) {
					if (getInt(0, "zenterel_count") > 0) {
						return getInt(0, "zenterel_count");
					} else {
						return size;
					}
				} else {
					return 0;
				}
			} else {
				return 0;
			}
		} else {
			return total_count;
		}
	}

	
	/**
	 * 设置全部数量
	 */
	public void setTotalCount(int value) {
		total_count = value;
	}

	/**
	 * 取得计数量 倒
	 */
	public int getCount() {
		// The no-argument form counts down, from the total to 1.
		return getCount(true);
	}


	/**
	 * 取得计数量
	 * 
	 * @param desc
	 *            true 倒 false 顺
	 */
	public int getCount(boolean desc) {
		if (desc) {
			return getCountDesc();
		} else {
			return getCountAsc();
		}
	}


	/**
	 * 取得计数量 倒
	 */
	public int getCountDesc() {
		int count = 0;
		if (!isNull()) {
			// Gives a descending number for the row just read, because i is already past it.
			// Example: total 235, i 1 gives 235; i 2 gives 234. A zenterel_desc value in the row
			// overrides it.
			count = getInt("zenterel_desc", (getTotalCount() + 1 - i));
		}
		return count;
	}


	/**
	 * 取得计数量 顺
	 */
	public int getCountAsc() {
		int count = 0;
		if (!isNull()) {
			// With step 1, i is already the 1-based position of the row just read. A zenterel_asc
			// value in the row overrides it.
			count = getInt("zenterel_asc", i);
		} else {
			// With no rows there is no override to read, so the raw cursor is returned.
			count = i;
		}
		return count;
	}


	/**
	 * 是否为空
	 */
	public boolean isNull() {
		if (size() > 0) {
			return false;
		} else {
			return true;
		}
	}

	
	/**
	 * 取得DList 信息
	 */
	protected String getInfo() {
		// This local numbers the printed keys and hides the field, which is printed as this.i
		// instead.
		int i = 0;

		StringBuilder log = new StringBuilder();
		if (data != null) {
			log.append("\n#### DList print ####\n");
			log.append("# Time : " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date()) + "\n");
			log.append("# Index : " + this.i + "\n");
			log.append("# Value : " + "\n");
			String key = "";
			Set set = data.keySet();
			Iterator keys = set.iterator();
			if (keys != null) {
				while (keys.hasNext()) {
					key = (String) keys.next();
					// Keys containing jskroot_ are left out of both the listing and the numbering.
					if (key.indexOf("jskroot_") < 0) {
						i += 1;
						log.append(" " + i + ". [param] " + key + "=" + getString(key) + "\n");
					}
				}
			}
		}

		return log.toString();
	}


	/**
	 * 打印 DList 信息
	 */
	public void print() {
		// Prints nothing until a next call has set data, and only when the application's print_log
		// switch is on.
		if (data != null) {
			if (ApplicationMaster.print_log) {
				JLog.info(getInfo());
			}
		}
	}


	/**
	 * 将DList初始化 以便能重头再来
	 */
	public void init() {
		// Resets only the cursor. The current data, span arrays, col_i and now_next_count stay as
		// they are.
		if (getSize() > 0) {
			this.i = 0;
		}
	}


	/**
	 * 将DList进行倒序
	 */
	public void reverse() {
		// Swaps pairs from both ends toward the middle. Size 5 gives j 2 and swaps (0,4) and
		// (1,3), leaving index 2 in place. Lists of 0 or 1 rows are left alone, and the cursor is
		// not moved.
		int j = 0;
		int k = 0;
		int i_size = getSize();
		if (i_size > 1) {
			j = i_size / 2;
			k = i_size - 1;
			for (int i = 0; i < j; i++) {
				setSortSwap(i, k);
				k -= 1;
			}
			return;
		}
	}



	/****************************************************************
	 * Next
	 */
	/**
	 * 取下一条记录
	 */
	public boolean next() {
		// Calls that return false also count toward the cap.
		now_next_count += 1;
		// Once over the cap, the error goes to ErrorUtils.err and false is returned before data or
		// i change, which ends the caller's loop.
		if (max_next_count != 0 && now_next_count > max_next_count) {
			try {
				throw new Exception("JSTARKFRAMEWORK DList MAX NEXT ERROR");
			} catch (Exception e) {
				ErrorUtils.err(e);
				return false;
			}
		}

		boolean flag = false;
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				// Closes the spans counted for the previous row before the next row is loaded.
				// There is no previous row when i is still 0.
				if (row) {
					if (i > 0) {
						setRowFinish();
					}
				}
				// The row is loaded first and i then moves by step, so i points past the current
				// row. With step 2, rows 0, 2 and 4 are read.
				data = (DData) get(i);
				i += step;

				flag = true;

				// Must run after i has moved, because the look-ahead scan starts at this.i, the
				// row after the current one.
				if (row) {
					setRowStart();
				}

				if (col) {
					col_i = i % col_for_i;
					if (col_i == 0) {
						col_i = col_for_i;
					}
				}
			} else {
				// After the last row, grid mode keeps returning empty rows until the line is full.
				// Example with 5 rows and 3 per line: after row 5, col_i is 2. The next call makes
				// i 6 and col_i 3 and returns true with an empty row. The call after that makes i
				// 7 and col_i 1, which equals step, so it returns false.
				if (col && i < (size + col_for_i)) {
					i += step;
					col_i = i % col_for_i;
					if (col_i == 0) {
						col_i = col_for_i;
					}
					if (col_i != step) {
						data = new DData();
						flag = true;
					}
				}
			}
		}
		// Any false return leaves an empty DData as the current row, so the getters give defaults
		// rather than the last row's values.
		if (flag == false) {
			data = new DData();
		}

		return flag;
	}

	
	/**
	 * 指定下一条记录
	 */
	public boolean next(int i) {
		// Unlike next(), this sets i to the row's own index rather than one past it. So
		// getCountAsc gives 2 after next(2), but 3 after next() reads the same row.
		now_next_count += 1;
		if (max_next_count != 0 && now_next_count > max_next_count) {
			try {
				throw new Exception("JSTARKFRAMEWORK DList MAX NEXT ERROR");
			} catch (Exception e) {
				ErrorUtils.err(e);
				return false;
			}
		}

		boolean flag = false;
		int size = getSize();

		if (size > 0 && i < size) {
			if (row) {
				// Spans are closed only once the cursor has moved off its starting value 0.
				if (this.i > 0) {
					setRowFinish();
				}
			}
			data = (DData) get(i);
			this.i = i;
			flag = true;
			if (row) {
				setRowStart();
			}
			if (col) {
				col_i = this.i % col_for_i;
				if (col_i == 0) {
					col_i = col_for_i;
				}
			}
		} else {
			// An index outside the list clears the current row and moves the cursor back to 0, so
			// a following next() starts again at the first row.
			data = new DData();
			this.i = 0;
			flag = false;
		}

		return flag;
	}


	/**
	 * Right after next() reads row 0, i equals step. An empty list also counts as first.
	 */
	public boolean isFirst() {
		boolean flag = false;
		if (getSize() > 0) {
			if (i == step) {
				flag = true;
			}
		} else {
			flag = true;
		}
		return flag;
	}


	/**
	 * Holds only when i lands exactly on size, as it does after the last row with step 1. An empty
	 * list also counts as last.
	 */
	public boolean isLast() {
		boolean flag = false;
		int size = getSize();
		if (size > 0) {
			if (i == size) {
				flag = true;
			}
		} else {
			flag = true;
		}
		return flag;
	}


	/****************************************************************
	 * Sort
	 */
	/**
	 * 对 DList中 String 排序
	 */
	public void setSort(String sort_key, String sort_type) {
		// The sort type is matched without regard to case. Anything other than asc or desc leaves
		// the order unchanged.
		int size = getSize();
		if (size > 0) {
			if ("asc".equals(sort_type.toLowerCase())) {
				// The single key is wrapped in an array so that both overloads share the same
				// quicksort.
				setSortQuickASC(new String[] { sort_key }, 0, size - 1);
			} else if ("desc".equals(sort_type.toLowerCase())) {
				setSortQuickDESC(new String[] { sort_key }, 0, size - 1);
			}
		}
	}


	/**
	 * 对 DList中 String 排序2
	 */
	public void setSort(String[] sort_key, String sort_type) {
		int size = getSize();
		if (size > 0) {
			if ("asc".equals(sort_type.toLowerCase())) {
				setSortQuickASC(sort_key, 0, (size - 1));
			} else if ("desc".equals(sort_type.toLowerCase())) {
				setSortQuickDESC(sort_key, 0, (size - 1));
			}
		}
	}


	/**
	 * 对 DList中 String 排序函数 ASC
	 */
	private void setSortQuickASC(String[] sort_key, int first, int last) {
		// Quicksort over the inclusive range first..last, comparing the strings getMerge builds
		// from the sort keys with String.compareTo. The comparison is by characters, so "10" sorts
		// before "9".
		int midIndex, g = first, h = last;
		String pivot;
		midIndex = (first + last) / 2;
		// The pivot value is taken once before any swap, so moving the middle row does not change
		// it.
		pivot = getMerge(midIndex, sort_key, "");
		do {
			// Both scans stop at a value equal to the pivot, and this keeps g and h inside the
			// range.
			while (getMerge(g, sort_key, "").compareTo(pivot) < 0) {
				g++;
			}

			while (getMerge(h, sort_key, "").compareTo(pivot) > 0) {
				h--;
			}

			// Exchanges the out-of-place pair and steps both indexes past it.
			if (g <= h) {
				setSortSwap(g, h);
				g++;
				h--;
			}
		} while (g < h);

		// Recurses into first..h and g..last. A part of one row is already in place and is not
		// sorted again.
		if (h > first) {
			setSortQuickASC(sort_key, first, h);
		}
		if (g < last) {
			setSortQuickASC(sort_key, g, last);
		}
	}


	/**
	 * 对 DList中 String 排序函数 DESC
	 */
	private void setSortQuickDESC(String[] sort_key, int first, int last) {
		int midIndex, g = first, h = last;
		String pivot;
		midIndex = (first + last) / 2;
		pivot = getMerge(midIndex, sort_key, "");
		do {
			// Same partition as the ascending sort with both comparisons reversed, so larger
			// strings move to the front.
			while (getMerge(g, sort_key, "").compareTo(pivot) > 0) {
				g++;
			}

			while (getMerge(h, sort_key, "").compareTo(pivot) < 0) {
				h--;
			}

			if (g <= h) {
				setSortSwap(g, h);
				g++;
				h--;
			}
		} while (g < h);

		if (h > first) {
			setSortQuickDESC(sort_key, first, h);
		}
		if (g < last) {
			setSortQuickDESC(sort_key, g, last);
		}
	}



	/**
	 * 对 DList中 数据交换
	 */
	private void setSortSwap(int f, int l) {
		// Swaps the row references in place. The cursor and data are not touched, so sorting
		// mid-iteration leaves data on the row it loaded, wherever that row now sits.
		DData temp = (DData) get(f);
		super.set(f, ((DData) get(l)));
		super.set(l, temp);

		temp = null;
	}
	


	/**
	 * 对 DList中 Int 排序
	 */
	public void setSortInt(String sort_key, String sort_type) {
		// Same quicksort as setSort on a single key, but comparing CoreUtils.toIntE of each value,
		// so "9" sorts before "10".
		int size = getSize();
		if (size > 0) {
			if ("asc".equals(sort_type.toLowerCase())) {
				setSortIntQuickASC(sort_key, 0, (size - 1));
			} else if ("desc".equals(sort_type.toLowerCase())) {
				setSortIntQuickDESC(sort_key, 0, (size - 1));
			}
		}
	}


	/**
	 * 对 DList中 Int 排序函数 ASC
	 */
	private void setSortIntQuickASC(String sort_key, int first, int last) {
		int midIndex, g = first, h = last;
		int pivot;
		midIndex = (first + last) / 2;
		// The pivot is read once from the middle row before partitioning starts.
		pivot = CoreUtils.toIntE(getString(midIndex, sort_key));
		do {
			while ((CoreUtils.toIntE(getString(g, sort_key)) < pivot)) {
				g++;
			}

			while ((CoreUtils.toIntE(getString(h, sort_key)) > pivot)) {
				h--;
			}

			if (g <= h) {
				setSortSwap(g, h);
				g++;
				h--;
			}
		} while (g < h);

		if (h > first) {
			setSortIntQuickASC(sort_key, first, h);
		}
		if (g < last) {
			setSortIntQuickASC(sort_key, g, last);
		}
	}


	/**
	 * 对 DList中 Int 排序函数 DESC
	 */
	private void setSortIntQuickDESC(String sort_key, int first, int last) {
		int midIndex, g = first, h = last;
		int pivot;
		midIndex = (first + last) / 2;
		pivot = CoreUtils.toIntE(getString(midIndex, sort_key));
		do {
			// Reversed comparisons put larger numbers first.
			while ((CoreUtils.toIntE(getString(g, sort_key)) > pivot)) {
				g++;
			}

			while ((CoreUtils.toIntE(getString(h, sort_key)) < pivot)) {
				h--;
			}

			if (g <= h) {
				setSortSwap(g, h);
				g++;
				h--;
			}
		} while (g < h);

		if (h > first) {
			setSortIntQuickDESC(sort_key, first, h);
		}
		if (g < last) {
			setSortIntQuickDESC(sort_key, g, last);
		}
	}


	/****************************************************************
	 * Val
	 */
	/**
	 * 取得DList中DData
	 */
	public DData getDData(int i) {
		// An index at or past the end gives a new empty DData rather than null, so calls on the
		// result can be chained.
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				return (DData) get(i);
			}
		}
		return new DData();
	}


	/**
	 * 取得DList 当前DData
	 */
	public DData getDData() {
		// Before the first next call this is a new empty DData, which is not kept.
		if (data != null) {
			return data;
		}
		return new DData();
	}


	/**
	 * 取得当前 Int数据
	 */
	public int getInt(String key) {
		// The current-row getters delegate to data, and give 0 or the passed default while data is
		// null.
		if (data != null) {
			return data.getInt(key);
		}
		return 0;
	}


	/**
	 * 取得当前 Int数据
	 * 
	 * @param init
	 *            初始
	 */
	public int getInt(String key, int init) {
		if (data != null) {
			return data.getInt(key, init);
		}
		return init;
	}


	/**
	 * 取得DList Int数据
	 */
	public int getInt(int i, String key) {
		// The indexed getters read the row only for 0 <= i < size. Any other index gives 0, false,
		// null, an empty string or the passed default.
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				if (i > -1) {
					return ((DData) get(i)).getInt(key);
				}
			}
		}
		return 0;
	}


	/**
	 * 取得DList Int数据
	 * 
	 * @param init
	 *            初始
	 */
	public int getInt(int i, String key, int init) {
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				if (i > -1) {
					return ((DData) get(i)).getInt(key, init);
				}
			}
		}
		return init;
	}


	/**
	 * 取得当前 Long数据
	 */
	public long getLong(String key) {
		if (data != null) {
			return data.getLong(key);
		}
		return 0;
	}


	/**
	 * 取得当前 Long数据
	 * 
	 * @param init
	 *            初始
	 */
	public long getLong(String key, long init) {
		if (data != null) {
			return data.getLong(key, init);
		}
		return init;
	}


	/**
	 * 取得DList Long数据
	 */
	public long getLong(int i, String key) {
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				if (i > -1) {
					return ((DData) get(i)).getLong(key);
				}
			}
		}
		return 0;
	}


	/**
	 * 取得DList Long数据
	 * 
	 * @param init
	 *            初始
	 */
	public long getLong(int i, String key, long init) {
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				if (i > -1) {
					return ((DData) get(i)).getLong(key, init);
				}
			}
		}
		return init;
	}


	/**
	 * 取得当前 Float数据
	 */
	public float getFloat(String key) {
		if (data != null) {
			return data.getFloat(key);
		}
		return 0;
	}


	/**
	 * 取得当前 Float数据
	 * 
	 * @param init
	 *            初始
	 */
	public float getFloat(String key, float init) {
		if (data != null) {
			return data.getFloat(key, init);
		}
		return init;
	}


	/**
	 * 取得DList Float数据
	 */
	public float getFloat(int i, String key) {
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				if (i > -1) {
					return ((DData) get(i)).getFloat(key);
				}
			}
		}
		return 0;
	}


	/**
	 * 取得DList Float数据
	 * 
	 * @param init
	 *            初始
	 */
	public float getFloat(int i, String key, float init) {
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				if (i > -1) {
					return ((DData) get(i)).getFloat(key, init);
				}
			}
		}
		return init;
	}


	/**
	 * 取得当前 Double数据
	 */
	public double getDouble(String key) {
		if (data != null) {
			return data.getDouble(key);
		}
		return 0;
	}


	/**
	 * 取得当前 Double数据
	 * 
	 * @param init
	 *            初始
	 */
	public double getDouble(String key, double init) {
		if (data != null) {
			return data.getDouble(key, init);
		}
		return init;
	}


	/**
	 * 取得DList Double数据
	 */
	public double getDouble(int i, String key) {
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				if (i > -1) {
					return ((DData) get(i)).getDouble(key);
				}
			}
		}
		return 0;
	}


	/**
	 * 取得DList Double数据
	 * 
	 * @param init
	 *            初始
	 */
	public double getDouble(int i, String key, double init) {
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				if (i > -1) {
					return ((DData) get(i)).getDouble(key, init);
				}
			}
		}
		return init;
	}


	/**
	 * 取得Boolean数据
	 */
	public boolean getBoolean(String key) {
		if (data != null) {
			return data.getBoolean(key);
		}
		return false;
	}


	/**
	 * 取得Boolean数据
	 * 
	 * @param init
	 *            初始
	 */
	public boolean getBoolean(String key, boolean init) {
		if (data != null) {
			return data.getBoolean(key, init);
		}
		return init;
	}


	/**
	 * 取得DList Boolean数据
	 */
	public boolean getBoolean(int i, String key) {
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				if (i > -1) {
					return ((DData) get(i)).getBoolean(key);
				}
			}
		}
		return false;
	}


	/**
	 * 取得DList Boolean数据
	 * 
	 * @param init
	 *            初始
	 */
	public boolean getBoolean(int i, String key, boolean init) {
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				if (i > -1) {
					return ((DData) get(i)).getBoolean(key, init);
				}
			}
		}
		return init;
	}


	/**
	 * 取得Blob数据
	 */
	public byte[] getBlob(String key) {
		// Null when no row is current, not an empty array.
		if (data != null) {
			return data.getBlob(key);
		}
		return null;
	}


	/**
	 * 取得DList blob数据
	 */
	public byte[] getBlob(int i, String key) {
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				if (i > -1) {
					return ((DData) get(i)).getBlob(key);
				}
			}
		}
		return null;
	}


	/**
	 * keys组合
	 */
	public String getMerge(String[] keys, String regex) {
		if (data != null) {
			return data.getMerge(keys, regex);
		}
		return "";
	}


	/**
	 * keys组合
	 * 
	 * @param init
	 *            初始
	 */
	public String getMerge(String[] keys, String regex, String init) {
		if (data != null) {
			return data.getMerge(keys, regex, init);
		}
		return init;
	}


	/**
	 * keys组合
	 */
	public String getMerge(int i, String[] keys, String regex) {
		// The string sorts call this with their keys. An index outside the list gives an empty
		// string.
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				if (i > -1) {
					return ((DData) get(i)).getMerge(keys, regex);
				}
			}
		}
		return "";
	}


	/**
	 * keys组合
	 * 
	 * @param init
	 *            初始
	 */
	public String getMerge(int i, String[] keys, String regex, String init) {
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				if (i > -1) {
					return ((DData) get(i)).getMerge(keys, regex, init);
				}
			}
		}
		return init;
	}


	/**
	 * 取得当前 String数据
	 */
	public String getString(String key) {
		if (data != null) {
			return data.getString(key);
		}
		return "";
	}
	
	
	/**
	 * JOIN
	 * @param dlist
	 */
	public void setJoin(DList dlist) {
		// Copies every key of dlist's row into the row at the same index here, overwriting keys
		// with the same name. Nothing happens unless both lists have the same row count.
		int size = getSize();
		if(size > 0) {
			if (size == dlist.getSize()) {
				for(int i = 0; i < size; i++) {
					DData lm = (DData)get(i);
					DData tm = dlist.getDData(i);
					
					String key;
					Set set = tm.keySet();
					Iterator keys = set.iterator();
					if (keys != null) {
						while(keys.hasNext()) {
							key = (String) keys.next();
							// Values are read through getString, not getObject.
							lm.set(key, tm.getString(key));
						}
					}
				}
			}
		}
	}


	/**
	 * 取得当前 String数据
	 * 
	 * @param init
	 *            初始
	 */
	public String getString(String key, String init) {
		if (data != null) {
			return data.getString(key, init);
		}
		return init;
	}


	/**
	 * 取得DList String数据
	 */
	public String getString(int i, String key) {
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				if (i > -1) {
					return ((DData) get(i)).getString(key);
				}
			}
		}
		return "";
	}


	/**
	 * 取得DList String数据
	 * 
	 * @param init
	 *            初始
	 */
	public String getString(int i, String key, String init) {
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				if (i > -1) {
					return ((DData) get(i)).getString(key, init);
				}
			}
		}
		return init;
	}


	/**
	 * DList Nullif
	 */
	public boolean nullString(String key) {
		// With no current row, the value counts as null.
		if (data != null) {
			return data.nullString(key);
		}
		return true;
	}


	/**
	 * DList Nullif
	 */
	public boolean nullString(int i, String key) {
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				if (i > -1) {
					return ((DData) get(i)).nullString(key);
				}
			}
		}
		return true;
	}


	/**
	 * DList EQUALS
	 */
	public boolean equals(String key, String value) {
		// These overloads compare a stored value by key and are separate from Object.equals. They
		// give false when there is no row.
		if (data != null) {
			return data.equals(key, value);
		}
		return false;
	}


	/**
	 * DList EQUALS
	 */
	public boolean equals(int i, String key, String value) {
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				if (i > -1) {
					return ((DData) get(i)).equals(key, value);
				}
			}
		}
		return false;
	}


	/**
	 * DList EQUALS
	 */
	public boolean equals(String key, String[] value) {
		if (data != null) {
			return data.equals(key, value);
		}
		return false;
	}


	/**
	 * DList equals
	 */
	public boolean equals(int i, String key, String[] value) {
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				if (i > -1) {
					return ((DData) get(i)).equals(key, value);
				}
			}
		}
		return false;
	}


	/**
	 * 取得当前 Object数据
	 */
	public Object getObject(String key) {
		// Null when there is no current row, and likewise for the ArrayList getters.
		if (data != null) {
			return data.getObject(key);
		}
		return null;
	}


	/**
	 * 取得Object数据
	 */
	public Object getObject(int i, String key) {
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				if (i > -1) {
					return ((DData) get(i)).getObject(key);
				}
			}
		}
		return null;
	}


	/**
	 * 取得ArrayList数据
	 */
	public ArrayList getArrayList(String key) {
		if (data != null) {
			return data.getArrayList(key);
		}
		return null;
	}


	/**
	 * 取得ArrayList数据
	 */
	public ArrayList getArrayList(int i, String key) {
		int size = getSize();
		if (size > 0) {
			if (i < size) {
				if (i > -1) {
					return ((DData) get(i)).getArrayList(key);
				}
			}
		}
		return null;
	}




	
	
	/****************************************************************
	 * TR标签操作
	 */
	/**
	 * TR标签
	 */
	public void setRow(String[] row_str) {
		// Call before iterating: next() only runs the span logic while row is true. Every column
		// starts with span 1 and no flags set. An empty array turns the feature off.
		row_td = row_str;
		if (row_td.length > 0) {
			row_rowspan = new int[row_td.length];
			row_tr_flag = new int[row_td.length];
			row_tr_for_flag = new int[row_td.length];
			row_tr_row_flag = new int[row_td.length];
			row_for_i = 0;
			row_td_equals = true;
			for (int i = 0; i < row_td.length; i++) {
				row_rowspan[i] = 1;
				row_tr_flag[i] = 0;
				row_tr_for_flag[i] = 0;
				row_tr_row_flag[i] = 0;
			}
			row = true;
		} else {
			row = false;
		}
	}


	/**
	 * TR标签
	 */
	private void setRowStart() {
		// For each column whose earlier span has ended, this opens a new span at the current row
		// and scans ahead while later rows match it in that column and all columns to its left.
		// Example: column 0 values A, A, A, B. At row 0, rows 1 and 2 match and row 3 does not, so
		// the span is 3 and row 0 opens the cell.
		row_for_i = 0;
		
		int row_i, row_j, row_k;
		for (row_i = 0; row_i < row_td.length; row_i++) {
			if (row_tr_flag[row_i] == 0) {
				row_tr_for_flag[row_i] = 1;
				row_rowspan[row_i] = 1;
				row_for_i = 1;
			} else {
				row_tr_for_flag[row_i] = 0;
			}
		}

		if (row_for_i == 1) {
			row_j = this.i;
			int this_size = getSize();
			while (row_j < this_size) {
				row_td_equals = true;
				for (row_i = 0; row_i < row_td.length; row_i++) {
					if (row_tr_for_flag[row_i] == 1) {
						row_sdata = getDData(row_j);
						row_td_equals = true;
						// The prefix compare: for column 2, the values in columns 0, 1 and 2 must
						// all equal the current row's.
						for (row_k = 0; row_k <= row_i; row_k++) {
							if (row_td_equals) {
								if (!getString(row_td[row_k]).equals(row_sdata.getString(row_td[row_k]))) {
									row_td_equals = false;
								}
							}
						}
						// A matching row lengthens the span. Flag 1 keeps the following rows from
						// recomputing it until setRowFinish counts it down.
						if (row_td_equals) {
							row_rowspan[row_i]++;
							row_tr_flag[row_i] = 1;
							row_tr_row_flag[row_i] = 1;
						} else {
							// If the very next row already differs in column 0, no column can
							// match it, since every column compares column 0. Setting row_j to the
							// size ends the scan after this pass.
							if (row_j == this.i && row_i == 0) {
								row_j = this_size;
								continue;
							} else {
								// the span of this column ends here; the columns after it compare it too
								row_tr_for_flag[row_i] = 0;
							}
						}
					}
				}
				row_j++;
			}
		}

		// A column with no matching row ahead still needs a cell on this row, with span 1.
		for (row_i = 0; row_i < row_td.length; row_i++) {
			if (row_tr_flag[row_i] == 0) {
				row_tr_row_flag[row_i] = 1;
			}
		}

	}


	/**
	 * TR标签
	 */
	private void setRowFinish() {
		// Runs before the next row loads and counts each span down by one. Example: span 3 opened
		// at row 0 drops to 2 and then 1, so rows 1 and 2 get no cell. Before row 3 it reaches 0,
		// and the column is opened again for setRowStart.
		for (int row_i = 0; row_i < row_td.length; row_i++) {
			row_rowspan[row_i]--;
			// The column is reopened only when the row just left is past index 0. Otherwise only
			// the span is set back to 1.
			if (row_rowspan[row_i] <= 0 && this.i - 1 > 0) {
				row_tr_flag[row_i] = 0;
				row_rowspan[row_i] = 1;
			} else if (row_rowspan[row_i] <= 0) {
				row_rowspan[row_i] = 1;
			} else {
				row_tr_row_flag[row_i] = 0;
			}
		}
	}


	/**
	 * TR标签 是否新行
	 */
	public boolean isRow(int num) {
		// Gives false when num is out of range or setRow was never called, through the caught
		// exception. getRow gives 1 in the same cases.
		boolean flag = false;
		try {
			if (row_tr_row_flag[num] == 1) {
				flag = true;
			}
		} catch (Exception e) {
		}
		return flag;
	}


	/**
	 * TR标签 返回rowspan 的数量
	 */
	public int getRow(int num) {
		int rownum = 1;
		try {
			rownum = row_rowspan[num];
		} catch (Exception e) {
		}
		return rownum;
	}




	
	
	/****************************************************************
	 * 纵轴操作
	 */
	/**
	 * 轴标签
	 */
	public void setCol(int num) {
		// Values of 1 or less turn grid mode off. This also keeps col_for_i from being 0 while
		// next() divides by it.
		if (num > 1) {
			this.col_for_i = num;
			col = true;
		} else {
			this.col_for_i = 0;
			col = false;
		}
	}


	/**
	 * 轴标签 是否是第一个
	 */
	public boolean isColFirst() {
		boolean flag = false;
		// col_i is compared with step, so with step 1 this holds in the first cell of each line.
		if (this.col_i == step) {
			flag = true;
		}
		return flag;
	}


	/**
	 * 轴标签 是否是最后一个
	 */
	public boolean isColLast() {
		boolean flag = false;
		// True in the last cell of each line, including an empty padding cell that next() adds.
		if (this.col_i == this.col_for_i) {
			flag = true;
		}
		return flag;
	}



	
	
	/****************************************************************
	 * 分页操作
	 */
	/**
	 * 取得页数
	 */
	public int getPage() {
		// The page and page_row values are only stored here. next() and the getters do not read
		// them.
		return page;
	}


	/**
	 * 取得每页的行数
	 */
	public int getPageRow() {
		return page_row;
	}


	/**
	 * 设置页数
	 * 
	 * @param page
	 */
	public void setPage(int page) {
		this.page = page;
	}


	/**
	 * 设置页数以及每页的行数
	 * 
	 * @param page
	 * @param page_row
	 */
	public void setPage(int page, int page_row) {
		this.page = page;
		this.page_row = page_row;
	}




	
	
	/****************************************************************
	 * 组合函数
	 */
	/**
	 * group操作 计算各列的合计(s$)与平均(a$)
	 * 
	 * @param columns
	 *            统计的column
	 */
	public void setGroup(String[] columns) {
		// Replaces any earlier result. If the list or the column array is empty, the earlier
		// result is kept. The local data hides the field, so the current row stays as it is.
		int size = getSize();
		if (columns.length > 0) {
			if (size > 0) {
				groupby = new DData();
				DData data;
				for(int i = 0; i < size; i++) {
					data = (DData)get(i);
					for (int j = 0; j < columns.length; j++) {
						// Keeps a running total per column in groupby as a double. Example: values
						// 2, 4 and 9 over three rows give s$ 15.
						groupby.set("s$" + columns[j], groupby.getDouble("s$" + columns[j]) + data.getDouble(columns[j]));
					}
				}
				for (int j = 0; j < columns.length; j++) {
					// The average divides by the number of rows in the list, so 15 over 3 rows
					// gives a$ 5.
					groupby.set("a$" + columns[j],   groupby.getDouble("s$" + columns[j]) / size);
				}
			}
		}
	}


	/**
	 * 取得SUM 结果
	 * 
	 * @param key
	 */
	public double getSum(String key) {
		// Takes the column name without the prefix. It gives 0 before setGroup has run, and so
		// does getAvg.
		if (groupby != null) {
			return groupby.getDouble("s$" + key);
		}
		return 0;
	}
	
	
	/**
	 * 取得AVG 结果
	 * 
	 * @param key
	 */
	public double getAvg(String key) {
		if (groupby != null) {
			return groupby.getDouble("a$" + key);
		}
		return 0;
	}


}
