/*
 * Writes a JSONObject to a file as its toString text and reads one back by joining the file's
 * lines and parsing the result. Neither method throws: failures print a stack trace and come back
 * as false or null.
 */
package com.dranevex.cpmerchant.cache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

/**
 * 写JSONObject到文件中，或从文件读取JSONObject
 */
public class JsonObjectHelper {

	/**
	 * Returns true only after the text has been written, flushed and closed; a null file or object
	 * returns false without touching the disk.
	 */
	public static boolean saveJSONObject(File file, JSONObject object) {
		boolean result = false;
		if (file == null || object == null) {
			return result;
		}

		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			writer.write(object.toString());
			writer.flush();
			writer.close();
			// Setting writer to null after a successful close keeps the finally block from closing
			// it a second time.
			writer = null;
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static JSONObject loadJSONObject(File file) {
		if (file == null) {
			return null;
		}
		JSONObject json = null;
		String line = null;
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			// readLine strips the line breaks, which JSON does not need between tokens, so the
			// joined text still parses.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			// A missing file, a read error, or text that is not a JSON object all yield null.
			json = new JSONObject(sb.toString());
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return json;
	}

}
