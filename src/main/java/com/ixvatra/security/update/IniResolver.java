/*
 * Parses INI text into ordered maps of sections and keys. It also keeps an MD5 of the raw bytes,
 * which isEqual uses to tell whether two loads had identical content.
 */
package com.ixvatra.security.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * INI 解析：[section] 与 key=value 行（UTF-8，可带 BOM），以 ; 或 # 开头的行是注释。
 * section 与 key 都保持文件中的顺序。
 */
public class IniResolver {
	private final LinkedHashMap<String, LinkedHashMap<String, String>> mSections = new LinkedHashMap<String, LinkedHashMap<String, String>>();
	private String mMd5 = null;

	/** 解析内容；没有任何 section，或有无法识别的行时返回 false */
	public boolean load(byte[] content) {
		// Reset first, so a failed load leaves no sections from an earlier one.
		mSections.clear();
		mMd5 = null;
		try {
			String text = new String(content, "UTF-8");
			if (text.startsWith("\uFEFF"))
				text = text.substring(1);
			LinkedHashMap<String, String> section = null;
			// Splits on CRLF, CR or LF alike. Comment markers count only at the start of a trimmed
			// line, so an inline ; stays in the value.
			for (String line : text.split("\r\n|\r|\n")) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith(";") || line.startsWith("#"))
					continue;
				if (line.startsWith("[") && line.endsWith("]")) {
					String name = line.substring(1, line.length() - 1).trim();
					// A repeated section header reopens the same map, and a repeated key
					// overwrites the earlier value.
					section = mSections.get(name);
					if (section == null) {
						section = new LinkedHashMap<String, String>();
						mSections.put(name, section);
					}
					continue;
				}
				int pos = line.indexOf('=');
				// A line with no '=', an empty key, or a key before any section rejects the whole
				// file. a=b=c splits at the first '=' into key a and value b=c.
				if (pos <= 0 || section == null) {
					mSections.clear();
					return false;
				}
				section.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
			}
			// Hash of the bytes as given, BOM included, set only when every line parsed.
			mMd5 = Miscellaneous.encodeHex(MessageDigest.getInstance("MD5").digest(content));
		} catch (Exception e) {
			mSections.clear();
			return false;
		}
		// A file of only comments returns false even though its hash was set.
		return !mSections.isEmpty();
	}

	public boolean load(File f) {
		FileInputStream is = null;
		try {
			is = new FileInputStream(f);
			// The buffer is sized from the file length. The loop stops once it is full or read
			// returns no more bytes.
			byte[] content = new byte[(int) f.length()];
			int off = 0;
			for (int n; off < content.length && (n = is.read(content, off, content.length - off)) > 0; )
				off += n;
			return load(content);
		} catch (IOException e) {
			mSections.clear();
			return false;
		} finally {
			if (is != null) try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/** section 或 key 不存在（包括 section 为 null）时返回 null */
	public String getValue(String section, String key) {
		LinkedHashMap<String, String> keys = section == null ? null : mSections.get(section);
		return keys == null ? null : keys.get(key);
	}

	public Collection<String> getAllKey(String section) {
		LinkedHashMap<String, String> keys = mSections.get(section);
		return keys == null ? new ArrayList<String>() : new ArrayList<String>(keys.keySet());
	}

	public Collection<String> getAllSection() {
		return new ArrayList<String>(mSections.keySet());
	}

	/** 内容相同（MD5 相同）时为 true */
	public boolean isEqual(IniResolver other) {
		// Returns false whenever this hash is null, e.g. after load(byte[]) rejects the content.
		return other != null && mMd5 != null && mMd5.equals(other.mMd5);
	}

	public void description() {
		for (String section : mSections.keySet()) {
			UpdateLog.getLogInstance().log("[" + section + "]");
			for (java.util.Map.Entry<String, String> e : mSections.get(section).entrySet())
				UpdateLog.getLogInstance().log(e.getKey() + "=" + e.getValue());
		}
	}
}
