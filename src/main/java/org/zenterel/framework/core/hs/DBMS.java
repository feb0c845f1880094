/*
 * String constants naming five database products; each value equals its constant's name.
 */
package org.zenterel.framework.core.hs;

public class DBMS {
	public static final String ORACLE = "ORACLE";
	public static final String MSSQL = "MSSQL";
	public static final String MARIADB = "MARIADB";
	public static final String CUBRID = "CUBRID";
	public static final String POSTGRESQL = "POSTGRESQL";
}
