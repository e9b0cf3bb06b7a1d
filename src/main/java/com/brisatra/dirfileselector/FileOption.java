/*
 * Holds one immutable selector row, with the text it shows, the path it stands for and its type.
 * It sorts by name alone, so lists can be ordered with Collections.sort or similar.
 */
package com.brisatra.dirfileselector;

/**
 * One row of a selector list: the shown name, a description (data), the absolute path and its
 * type ("folder" or "file"). Rows sort by name, ignoring case.
 */
public class FileOption implements Comparable<FileOption> {
	/**
	 * Text shown in the row's first line.
	 */
	private String name;
	/**
	 * Free text shown under the name.
	 */
	private String data;
	private String path;
	private String type;

	public FileOption(String name, String data, String path, String type) {
		this.name = name;
		this.data = data;
		this.path = path;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public String getPath() {
		return path;
	}

	public String getType() {
		return type;
	}

	/**
	 * Compares names ignoring case, so "alpha.gpx" sorts before "Tour.GPX". Path and type play no
	 * part, so two rows with the same name compare as equal.
	 */
	@Override
	public int compareTo(FileOption o) {
		return name.compareToIgnoreCase(o.getName());
	}
}
