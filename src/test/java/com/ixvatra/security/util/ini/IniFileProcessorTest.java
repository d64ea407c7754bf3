package com.ixvatra.security.util.ini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
}
