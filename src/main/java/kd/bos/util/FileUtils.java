/*
 * Checks a file path before it is opened, rejecting any path that has a ".." segment.
 */
package kd.bos.util;

public class FileUtils {
	/**
	 * Returns the path to open; a path with a ".." segment is refused.
	 */
	public static String checkFileUrl(String path) {
		// Splitting on both slash and backslash refuses "a\..\b" as well as "a/../b".
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				throw new IllegalArgumentException("illegal file path: " + path);
			}
		}
		return path;
	}
}
