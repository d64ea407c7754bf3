/*
 * Checks CleanHelper.getResidualFilePaths for an uninstalled package against rules served by
 * StandInServer: which listed directories come back, how the boolean argument narrows them, and
 * that with the server stopped the call returns nothing within 7 seconds.
 */
package com.alterel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.alterel.stubs.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Residual files of an uninstalled app, through the clean-cloud residual queries to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CleanHelperTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void residualFilePaths() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other.viewer";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		// com.other.viewer is installed so that a rule's package pattern has an installed package
		// to match.
		shadowOf(app.getPackageManager()).installPackage(other);

		File sd = Environment.getExternalStorageDirectory();
		File byDefault = new File(sd, "oldapp/cache");
		File withAlert = new File(sd, "OldAppPhotos");
		File shared = new File(sd, "SharedPics");
		assertTrue(byDefault.mkdirs() && withAlert.mkdirs() && shared.mkdirs());

		File rules = tmp.newFile("rules.tsv");
		// Four dirs for com.old.app: oldapp_gone is never created, and SharedPics carries a
		// pattern matching the installed com.other.viewer; the test expects neither of them back.
		Files.write(rules.toPath(), ("rpkg\tcom.old.app\toldapp/cache;OldAppPhotos;oldapp_gone;SharedPics\n"
				+ "rdir\toldapp/cache\t101\t1\tOld App\tcom\\.nothere\\..*\n"
				+ "rdir\tOldAppPhotos\t102\t2\tOld App\t\n"
				+ "rdir\toldapp_gone\t103\t1\tOld App\t\n"
				+ "rdir\tSharedPics\t104\t1\tOld App\tcom\\.other\\..*\n").getBytes(StandardCharsets.UTF_8));
		StandInServer server = StandInServer.start(null, rules);
		System.setProperty("alterel.server", server.hostPort());
		try {
			String[] all = CleanHelper.getResidualFilePaths("com.old.app", app, true);
			// After sorting, OldAppPhotos comes first, because 'O' sorts before 'o'.
			Arrays.sort(all);
			assertArrayEquals(new String[] {withAlert.getAbsolutePath(), byDefault.getAbsolutePath()}, all);
			// With false, only oldapp/cache comes back, the rule with 1 in its fourth field;
			// OldAppPhotos has 2 there.
			assertArrayEquals(new String[] {byDefault.getAbsolutePath()},
					CleanHelper.getResidualFilePaths("com.old.app", app, false));
		} finally {
			server.stop();
		}

		// the server is gone: nothing found, within the 7 s the query allows
		long begin = System.currentTimeMillis();
		assertEquals(0, CleanHelper.getResidualFilePaths("com.old.app", app, true).length);
		assertTrue(System.currentTimeMillis() - begin < 7000);
		System.clearProperty("alterel.server");
	}
}
