package com.ixvatra.security.util.ini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IniFileProcessorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsEditsAndSavesAnIniFile() throws Exception {
		File file = tmp.newFile("settings.ini");
		Files.write(file.toPath(), "[main]\nname = alpha\ncount = 3\n\n[extra]\nx = 1\n".getBytes(StandardCharsets.UTF_8));

		IniFileProcessor ini = new IniFileProcessor(file.getPath());
		assertEquals("alpha", ini.getPropertyValue("main", "name", ""));
		assertEquals(3L, ini.getPropertyValue("main", "count", 0L));

		ini.updatePropettyValue("main", "name", "beta", null);
		assertEquals("beta", ini.getPropertyValue("main", "name", ""));
		ini.delProperty("main", "count");
		assertEquals(-1L, ini.getPropertyValue("main", "count", -1L));
		ini.DelSection("extra");
		assertArrayEquals(new String[] {"main"}, ini.findsectionName());
		ini.saveFile();

		IniFileProcessor reopened = new IniFileProcessor(file.getPath());
		assertEquals("beta", reopened.getPropertyValue("main", "name", ""));
		assertEquals("none", reopened.getPropertyValue("main", "count", "none"));
		assertArrayEquals(new String[] {"main"}, reopened.findsectionName());
	}

	@Test
	public void addsKeysAndReadsValuesAndComments() throws Exception {
		File file = tmp.newFile("more.ini");
		Files.write(file.toPath(), ("[main]\nurl = http://h/?a=1\n\n[notes]\n# only a note\n\n"
				+ "[keys]\na = 1\n# about b\nb = 2\n# end 1\n# end 2\n").getBytes(StandardCharsets.UTF_8));

		IniFileProcessor ini = new IniFileProcessor(file.getPath());
		assertEquals("http://h/?a=1", ini.getPropertyValue("main", "url", ""));
		assertNull(ini.findSectionByName("keys").comment("a = 1"));
		assertEquals("about b", ini.findSectionByName("keys").comment("b = 2"));

		ini.updatePropettyValue("main", "name", "alpha", null);
		assertEquals("alpha", ini.getPropertyValue("main", "name", ""));
		ini.updatePropettyValue("main", "name", "beta", null);
		ini.updatePropettyValue("notes", "x", "1", null);
		ini.saveFile();

		String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertEquals(saved.indexOf("name ="), saved.lastIndexOf("name ="));
		assertTrue(saved.contains("# only a note"));
		IniFileProcessor reopened = new IniFileProcessor(file.getPath());
		assertEquals("beta", reopened.getPropertyValue("main", "name", ""));
		assertEquals("1", reopened.getPropertyValue("notes", "x", ""));
	}

	@Test
	public void saveFileFailsWhereItCannotWrite() {
		IniFileProcessor ini = new IniFileProcessor(new File(tmp.getRoot(), "missing/settings.ini").getPath());
		ini.updatePropettyValue("main", "name", "alpha", null);
		try {
			ini.saveFile();
			fail("saved into a missing folder");
		} catch (RuntimeException expected) {
		}
	}
}
