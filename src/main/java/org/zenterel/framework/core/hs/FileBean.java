/*
 * Holds a file's name, save, ext, path and size as strings plus an exists flag; the constructor
 * sets the strings to empty and the flag to false.
 */
package org.zenterel.framework.core.hs;

public class FileBean {
	public String name;
	public String save;
	public String ext;
	public String path;
	public String size;
	public boolean exists;

	public FileBean() {
		this.name = "";
		this.save = "";
		this.ext = "";
		this.path = "";
		this.size = "";
		this.exists = false;
	}
};
