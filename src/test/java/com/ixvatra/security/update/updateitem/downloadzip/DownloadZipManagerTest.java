package com.ixvatra.security.update.updateitem.downloadzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alterel.stubs.StandInServer;
import com.ixvatra.security.AlteRelSDK;
import com.ixvatra.security.update.Miscellaneous;
import com.ixvatra.security.update.UpdateManager;
import com.ixvatra.security.update.netreqestmanager.Download;
import com.ixvatra.security.update.netreqestmanager.HttpUnZipTargetMd5CheckDownload;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Zip resource packs from the stand-in resource server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadZipManagerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private StandInServer server;

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("alterel.server");
	}

	/** A pack: one top directory holding des.txt with the version. */
	private static File zip(File dir, String id, String ver) throws Exception {
		File f = new File(dir, id + ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		out.putNextEntry(new ZipEntry(id + "/des.txt"));
		out.write(("[version]\r\nver=" + ver + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.putNextEntry(new ZipEntry(id + "/res/a.txt"));
		out.write("a".getBytes(StandardCharsets.UTF_8));
		out.close();
		return f;
	}

	@Test
	public void startDownloadUnpacksBothPacks() throws Exception {
		File site = tmp.newFolder("site");
		File zips = new File(site, "zips");
		zips.mkdirs();
		String md5 = Miscellaneous.encodeHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(zip(zips, "op1", "1.0.1").toPath())));
		zip(zips, "adv1", "2.0");
		server = StandInServer.start(site, null);
		System.setProperty("alterel.server", server.hostPort());
		String base = "http://" + server.hostPort() + "/zips/";
		new File(site, "api").mkdirs();
		Files.write(new File(site, "api/GetRes").toPath(), ("{\"ver\":\"7\",\"data\":["
				+ "{\"id\":\"op1\",\"name\":\"op\",\"ver\":\"1.0.1\",\"url\":\"" + base + "op1.zip\",\"allow\":\"\",\"md5\":\"" + md5 + "\"},"
				+ "{\"id\":\"adv1\",\"name\":\"adv\",\"ver\":\"2.0\",\"url\":\"" + base + "adv1.zip\",\"allow\":\"\"}]}").getBytes(StandardCharsets.UTF_8));

		AlteRelSDK.getInstance().Initialize(RuntimeEnvironment.getApplication());
		DownloadZipManager.getInstance().startDownload("7");

		ZipItemsDataWrapper packs = ZipItemsDataWrapper.getInstance();
		for (int i = 0; i < 300 && (packs.getZipItemVersion("op1") == null || packs.getZipItemVersion("adv1") == null); i++)
			Thread.sleep(100);
		assertEquals("1.0.1", packs.getZipItemVersion("op1"));
		assertEquals("2.0", packs.getZipItemVersion("adv1"));
		assertEquals(1, new File(packs.getRootPath("adv1"), "res").list().length);
		String updateDir = new File(UpdateManager.getInstance().getUpdateDataPath(null)).getCanonicalPath();
		assertEquals(0, openFilesIn(updateDir)); // every download closed its file

		// a newer wifi-only pack on mobile data: not downloaded, the old one stays
		AdvResourceDataDes res = new AdvResourceDataDes();
		res.dataParser("{\"ver\":\"8\",\"data\":[{\"id\":\"op1\",\"ver\":\"1.0.2\",\"url\":\"" + base + "op1.zip\",\"allow\":\"wifi\"}]}");
		assertFalse(ZipItemsDownload.getInstance().startDownloadZips(res.getDataArray()));
		assertEquals("1.0.1", packs.getZipItemVersion("op1"));

		// the zip folder is gone: the download fails and says so
		ZipItemsDataWrapper.deleteDirectory(new File(updateDir, "zipfiles"));
		res.dataParser("{\"ver\":\"9\",\"data\":[{\"id\":\"adv1\",\"ver\":\"2.1\",\"url\":\"" + base + "adv1.zip\",\"allow\":\"\"}]}");
		assertFalse(ZipItemsDownload.getInstance().startDownloadZips(res.getDataArray()));

		// unzip with a check of the entry's md5 ends with a result, also when the md5 is missing
		final List<Integer> ends = new ArrayList<Integer>();
		Download.DownloadObserver recorder = new Download.DownloadObserver() {
			public void downloadObserver(int nType, int nParam1, int nParam2, Object obj) {
				if (nType == Download.TYPE_END_DOWNLOAD)
					ends.add(nParam1);
			}
		};
		String entryMd5 = Miscellaneous.encodeHex(MessageDigest.getInstance("MD5").digest("[version]\r\nver=1.0.1\r\n".getBytes(StandardCharsets.UTF_8)));
		for (String target : new String[] { entryMd5, null })
			new HttpUnZipTargetMd5CheckDownload(null, target) {
				public void downloadObserver(int nType, int nParam1, int nParam2, Object obj) {
					if (nType == TYPE_END_DOWNLOAD)
						unzipFile();
				}
			}.downloadData(base + "op1.zip", new File(tmp.getRoot(), "t.zip").getPath(), recorder, null);
		assertEquals(Arrays.asList(Download.ERROR_SUCCESS, Download.ERROR_INVALID_ZIP), ends);
	}

	/** Open file descriptors of this process under dir. */
	private static int openFilesIn(String dir) {
		int n = 0;
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().startsWith(dir))
					n++;
			} catch (Exception e) {
			}
		return n;
	}
}
