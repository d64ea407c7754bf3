/*
 * Checks two rules that finding an uninstalled app's leftover files rests on. A pkg query post
 * built by KPkgQueryDataEnDeCode must decode through CleanCloudWire into the config's version,
 * language and uuid, plus a body holding the package-name md5s. A flipped body byte makes decoding
 * fail, and a server error answer sets an error code instead of a result. CleanCloudPathConverter
 * must map md5-encoded path segments back to directories that exist under the SD card root.
 */
package com.alterel.cleancloud.core.residual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alterel.cleancloud.IKResidualCloudQuery.PkgQueryData;
import com.alterel.cleancloud.core.base.CleanCloudPathConverter;
import com.alterel.cleancloud.core.commondata.KPostConfigData;
import com.alterel.stubs.CleanCloudWire;
import com.alterel.util.Md5Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** The rules that finding the residual files of an uninstalled app rests on: the residual wire format and the md5 path resolution. */
@RunWith(RobolectricTestRunner.class)
public class ResidualWireTest {
	/**
	 * A fresh folder for each test serves as the SD card root.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void requestDecodesOnTheServerSideAndBadBytesAreRefused() {
		KPostConfigData config = new KPostConfigData();
		config.setLanguage("zh_CN");
		// Sets the uuid hex and version 77; the decoded request is expected to carry byte 15 of
		// that uuid as 15, and version 77.
		config.setOthers("000102030405060708090a0b0c0d0e0f", 77);
		PkgQueryData data = new PkgQueryData();
		KResidualCommonData.PkgQueryInnerData inner = new KResidualCommonData.PkgQueryInnerData();
		inner.mPkgNameMd5 = Md5Util.getPackageNameMd5("com.old.app");
		data.mInnerData = inner;
		List<PkgQueryData> datas = Collections.singletonList(data);
		byte[] post = KPkgQueryDataEnDeCode.getPostData(datas, config.mChannelId, config.mVersion, config.mLang,
				config.mUuid, config.mPostDataEnCodeKey);

		CleanCloudWire.Request r = CleanCloudWire.decode(post);
		assertEquals(77, r.version);
		assertEquals("zh_CN", r.lang);
		assertEquals(15, r.uuid[15]);
		// The body starts with the entry count, 1 here, followed by the raw 16-byte md5 of each
		// package name.
		assertEquals(1, r.body.get());
		byte[] md5 = new byte[16];
		r.body.get(md5);
		// For one entry the post is 34 bytes outside the body plus 1 + 16 body bytes.
		assertEquals(34 + 1 + 16, post.length);
		StringBuilder hex = new StringBuilder();
		for (byte b : md5)
			hex.append(String.format("%02x", b & 0xFF));
		assertEquals(CleanCloudWire.md5("com.old.app"), hex.toString());

		post[post.length - 1] ^= 1; // a corrupted body fails the CRC
		assertNull(CleanCloudWire.decode(post));

		// a server error answer is not taken for a result
		assertFalse(KPkgQueryDataEnDeCode.decodeAndsetResultToQueryData(CleanCloudWire.encodeAnswer("{\"e\":\"busy\"}"),
				config.mResponseDecodeKey, datas));
		// The entry gets error code -2 and no result.
		assertEquals(-2, data.mErrorCode);
		assertNull(data.mResult);
	}

	@Test
	public void md5PathsResolveToRealDirs() throws Exception {
		File root = tmp.getRoot();
		new File(root, "Android/data/com.x/files").mkdirs();
		CleanCloudPathConverter converter = new CleanCloudPathConverter();
		converter.setSdCardRootPath(root.getPath());

		// One form has a leading slash and the other has none, yet both hashes must agree.
		String md5s = Md5Util.getFilePathMd5("/Android/data");
		assertEquals(CleanCloudWire.md5Path("Android/data"), md5s);
		assertEquals("Android/data", converter.getPath(md5s));
		// Plain segments after the md5 are kept as they are and appended to the resolved path.
		assertEquals("Android/data/com.x/files", converter.getPath(md5s + "/com.x/files"));
		assertEquals(root.getPath() + "/Android/data", converter.getFullPathFromRelativePath("Android/data"));
		// Android/media was never created under the root, so its md5 does not resolve and yields
		// null.
		assertNull(converter.getPath(CleanCloudWire.md5Path("Android/media")));
	}
}
