package com.ixvatra.security.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The rules the update check and download rest on: versions, ini reading, branch choice. */
public class UpdateRulesTest {
	private static IniResolver ini(String text) {
		IniResolver ini = new IniResolver();
		// load returns false for text that is not an ini.
		assertTrue(ini.load(text.getBytes(StandardCharsets.UTF_8)));
		return ini;
	}

	@Test
	public void versionsAndIni() {
		// Parts compare as numbers: 10 > 9, though "10" < "9" as strings.
		assertTrue(VersionUtils.compare("1.0.10", "1.0.9") > 0);
		// null is lower than any version; two nulls are equal.
		assertTrue(VersionUtils.compare("1.0.0.2", null) > 0);
		assertTrue(VersionUtils.compare(null, "0.0.0.1") < 0);
		assertEquals(0, VersionUtils.compare(null, null));
		// Missing trailing parts count as 0.
		assertEquals(0, VersionUtils.compare("1.0", "1.0.0"));

		// A leading BOM, ';' comments and CRLF are accepted; keys keep file order.
		IniResolver v = ini("\uFEFF; comment\n[version]\r\ndata=1.0.0.2\nb.db=2\na.db=3\n");
		assertEquals(Arrays.asList("data", "b.db", "a.db"), v.getAllKey("version"));
		// A null section gives null.
		assertNull(v.getValue(null, "data"));
		assertNull(v.getValue("info", "path"));
		// Compares content, not identity.
		assertTrue(v.isEqual(ini("\uFEFF; comment\n[version]\r\ndata=1.0.0.2\nb.db=2\na.db=3\n")));
		assertFalse(v.isEqual(ini("[version]\ndata=1.0.0.3\n")));
		assertFalse(new IniResolver().load("<html>not found</html>".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void branchesAndItems() {
		// Sections are named "name@version", with '*' as a wildcard; the bare name is the
		// full-update fallback.
		IniResolver info = ini("[a.db@1.0.*]\ndelta=1\npath=p1\nmd5=abc\nsize=10\n[a.db@2.0.0.1]\ndelta=0\npath=p2\nsize=20\n[a.db]\npath=full\nmd5=\nsize=30\n");
		// The 1.0.* branch matches 1.0.3; matchFullUpdateBranch skips version branches.
		assertEquals("a.db@1.0.*", UpdateIni.matchPreferDelta(info, "a.db", "1.0.3"));
		assertEquals("a.db", UpdateIni.matchFullUpdateBranch(info, "a.db", "1.0.3"));
		// An exact version branch is chosen even with delta=0.
		assertEquals("a.db@2.0.0.1", UpdateIni.matchPreferDelta(info, "a.db", "2.0.0.1"));
		// A null version gives the bare section.
		assertEquals("a.db", UpdateIni.matchPreferDelta(info, "a.db", null));
		assertEquals("a.db", UpdateIni.matchWildcard(info, "a.db", "2.0.0.2"));
		// No section for the item gives null.
		assertNull(UpdateIni.matchWildcard(info, "b.db", "1.0"));

		UpdateIni.Item item = new UpdateIni.Item();
		item.initFromIni(info, "a.db@1.0.*");
		assertEquals(1, item.delta);
		// evaluateSize gives 30, the bare a.db size, not this branch's 10.
		assertEquals(30, item.evaluateSize());
		// Reusing the item overwrites delta with the bare section's 0.
		item.initFromIni(info, "a.db");
		assertEquals(0, item.delta);
		// An empty md5= reads as null.
		assertNull(item.md5);
		assertEquals("full", item.path);
		assertEquals(30, item.size);
		assertEquals(0, UpdateIni.switchTranslate(null));
	}
}
