/*
 * Scans a section's text line by line for key-value lines and the comment tied to each, serving
 * IniSection's keyvalueList and comment calls. A comment line is held in lastComment until the
 * next line containing "=" claims it. A comment on the "=" line itself is read first, so it wins.
 */
package com.ixvatra.security.util.ini;

import java.util.ArrayList;
import java.util.HashMap;

class IniReader {
	ArrayList<String> listkeyvalue = new ArrayList<String>();
	private String[] lines;
	private final String SYMBOL_COMMENT = "#";
	protected HashMap<String, String> keycomment = new HashMap<String, String>();
	ArrayList<String> listvalue = new ArrayList<String>();
	ArrayList<String> keyList = new ArrayList<String>();
	ArrayList<String> commentList = new ArrayList<String>();
	/** 上一个 key 行之后最近的注释，属于下一个 key 行 */
	private String lastComment = null;

	public IniReader(String content) {
		this.read(content);
	}

	protected void read(String content) {
		{
			if (content != null) {
				lines = content.split("\r\n");
				for (int i = 0; i < lines.length; i++) {
					parseLine(lines[i]);
				}
			}
		}
	}

	protected void parseLine(String line) {
		line = line.trim();
		String keyvalue = "";
		String comment = "";

		// Takes only the text between the first and second "#". Example: "# note" followed by "a =
		// 1" stores the entry "a = 1" with comment "note".
		if (line.indexOf('#') != -1) {
			String[] lines = line.split(SYMBOL_COMMENT);
			if (lines.length > 1) {
				comment = lines[1].trim();
			}
			lastComment = comment;
		}
		if (line.indexOf('=') != -1) {
			keyvalue = line.trim();
			listkeyvalue.add(keyvalue);
			keyList.add(keyvalue);
			commentList.add(lastComment);
			lastComment = null;
		}
	}

	protected ArrayList<String> getkeyvalueList() {
		// An empty result is null, not an empty list.
		if (listkeyvalue.size() == 0) {
			return null;
		} else {
			return listkeyvalue;
		}
	}

	protected String getCommment(String keyvalue) {
		String comment = null;
		for (int i = 0; i < commentList.size(); ++i) {
			keycomment.put(keyList.get(i), commentList.get(i));
		}
		if (keyvalue == null) {
			return null;
		}
		// The lookup uses the whole trimmed line, not the key alone.
		Object obj = keycomment.get(keyvalue);
		if (obj != null) {
			comment = obj.toString().trim();
			return comment;
		} else {
			return null;
		}
	}
}
