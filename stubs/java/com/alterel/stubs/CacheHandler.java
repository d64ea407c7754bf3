/*
 * Stand-in for the clean-cloud cache query servers (POST /cache/pkg and /cache/showinfo).
 * It decodes the query (CleanCloudWire), looks the answer up in the rules file and encodes it the way
 * the SDK's KCachePkgQueryDataEnDeCode / KCacheShowInfoQueryDataEnDeCode decode it. Rules (tab-separated):
 *   cpkg  <package name>  <pkg id>  <path id>  <path type>  <path>  <clean type>  [<clean time>  <clean op>
 *         <content type>  <privacy type>  <is need check>  <cm type>]
 *         one line a path; <path> is relative to the SD card root ("a/b/c", sent back as the md5 path string)
 *         or "parent//regex" (sent back as md5 path of parent + "//regex"); missing trailing fields are 0.
 *         A line with only <package name> <pkg id> is a known package without paths.
 *   cinfo <path id>  <name>  <description>
 * Package query body: count byte + 16 md5 bytes per package; answer, in request order,
 * {"s":[{"i":pkgid,"p":[{"pathid":..,"pathtype":..,"path":"..","cleantype":..,...}]} | {"i":0}]}.
 * Show-info query body: count byte + int32 path id per item; answer {"s":[{"n":name,"d":desc} | {}]}.
 * A request that does not decode gets 404.
 */
package com.alterel.stubs;

public class CacheHandler {

	/** JSON names of the path fields, in the order of the cpkg fields after <path id> (path is the md5 path string) */
	private static final String[] PATH_FIELDS = { "pathtype", "path", "cleantype", "cleantime", "cleanop",
			"contenttype", "privacytype", "isneedcheck", "cmtype" };

	public static final StandInServer.PostHandler PKG = new StandInServer.PostHandler() {
		@Override
		public byte[] answer(byte[] request, StandInServer.Rules rules) {
			CleanCloudWire.Request r = CleanCloudWire.decode(request);
			if (r == null)
				return null;
			StringBuilder out = new StringBuilder("{\"s\":[");
			for (int n = r.body.get() & 0xFF, i = 0; i < n; i++) {
				byte[] md5 = new byte[16];
				r.body.get(md5);
				String pkgId = "0";
				StringBuilder paths = new StringBuilder();
				for (String[] row : rules.rows("cpkg")) {
					if (!CleanCloudWire.md5(row[0]).equals(CleanCloudWire.hex(md5)))
						continue;
					pkgId = row[1];
					if (row.length < 5)
						continue;
					paths.append(paths.length() > 0 ? "," : "").append("{\"pathid\":").append(Integer.parseInt(row[2]));
					for (int f = 0; f < PATH_FIELDS.length; f++) {
						String v = f + 3 < row.length ? row[f + 3] : "0";
						paths.append(",\"").append(PATH_FIELDS[f]).append("\":")
								.append(f == 1 ? ResidualHandler.quote(md5PathString(v)) : String.valueOf(Integer.parseInt(v)));
					}
					paths.append('}');
				}
				out.append(i > 0 ? "," : "").append("{\"i\":").append(Integer.parseInt(pkgId));
				out.append(paths.length() > 0 ? ",\"p\":[" + paths + "]}" : "}");
			}
			return CleanCloudWire.encodeAnswer(out.append("]}").toString());
		}
	};

	public static final StandInServer.PostHandler SHOWINFO = new StandInServer.PostHandler() {
		@Override
		public byte[] answer(byte[] request, StandInServer.Rules rules) {
			CleanCloudWire.Request r = CleanCloudWire.decode(request);
			if (r == null)
				return null;
			StringBuilder out = new StringBuilder("{\"s\":[");
			for (int n = r.body.get() & 0xFF, i = 0; i < n; i++) {
				String[] info = rules.row("cinfo", String.valueOf(r.body.getInt()));
				out.append(i > 0 ? "," : "");
				if (info == null)
					out.append("{}");
				else
					out.append("{\"n\":").append(ResidualHandler.quote(info[1])).append(",\"d\":")
							.append(ResidualHandler.quote(info.length > 2 ? info[2] : "")).append('}');
			}
			return CleanCloudWire.encodeAnswer(out.append("]}").toString());
		}
	};

	/** "a/b" -> md5 path string; "a/b//regex" -> md5 path string of a/b + "//regex" */
	private static String md5PathString(String path) {
		int reg = path.indexOf("//");
		return reg < 0 ? CleanCloudWire.md5Path(path) : CleanCloudWire.md5Path(path.substring(0, reg)) + path.substring(reg);
	}
}
