/*
 * Builds the binary request for a batch of cache package lookups and turns the XOR-masked JSON
 * reply back into per-package path lists. getPostData writes each package-name MD5 after the
 * shared header and then masks the packet. decodeAndsetResultToQueryData unmasks the reply in
 * place and hands each entry of "s", in request order, to setResult, which splits paths into plain
 * and regex lists and fills the result fields.
 */
package com.alterel.cleancloud.core.cache;

import com.alterel.cleancloud.IKCacheCloudQuery.PkgQueryData;
import com.alterel.cleancloud.IKCacheCloudQuery.PkgQueryPathItem;
import com.alterel.cleancloud.IKCacheCloudQuery.PkgQueryResult;
import com.alterel.cleancloud.core.util.EnDeCodeUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缓存包查询的编解码。
 * 请求: 与KCacheShowInfoQueryDataEnDeCode相同的34字节包头，包体为 个数(1字节) + 每个包名md5的16字节。
 * 应答: 整包从0字节起xor后为UTF-8 JSON，按请求顺序:
 * {"s":[{"i":pkgid,"p":[{"pathid":..,"pathtype":..,"path":"md5路径串","cleantype":..,"cleantime":..,
 * "cleanop":..,"contenttype":..,"privacytype":..,"isneedcheck":..,"cmtype":..},...]},...]}，
 * pkgid为0表示未找到；出错时为 {"e":"msg"}。路径串含 "//" 的为正则路径。
 */
public class KCachePkgQueryDataEnDeCode {
    /**
     * Must equal the header length EnDeCodeUtils.newPostData writes, since the count byte is
     * placed right at this offset.
     */
    public static final int QUERY_POST_DATA_HEAD_SIZE = 34;
    // the data body item size is 16 bytes (md5 of the package name)
    public static final int DATA_BODY_ITEM_SIZE = 16;

    public static byte[] getPostData(Collection<PkgQueryData> queryDatas,
                                     short channelId,
                                     int version,
                                     byte[] lang,
                                     byte[] uuid,
                                     byte[] encodekey) {
        // The count travels in a single byte, so batches are limited to 1 to 255 packages; an
        // empty or null batch yields null.
        if (null == queryDatas || queryDatas.isEmpty() || queryDatas.size() > 255) {
            return null;
        }

        int count = queryDatas.size();
        // Example: 3 packages give a body of 1 + 16 × 3 = 49 bytes and an 83-byte packet, with the
        // count at byte 34 and the MD5s at 35, 51 and 67.
        byte[] data = EnDeCodeUtils.newPostData(1 + DATA_BODY_ITEM_SIZE * count, channelId, version, lang, uuid, encodekey);
        if (null == data) {
            return null;
        }

        data[QUERY_POST_DATA_HEAD_SIZE] = (byte)count;

        int md5pos = QUERY_POST_DATA_HEAD_SIZE + 1;
        for (PkgQueryData item : queryDatas) {
            // Each 32-character hex MD5 becomes 16 raw bytes; inner data that is not a
            // CachePkgQueryInnerData makes the cast throw.
            EnDeCodeUtils.copyHexStringToBytes(((CachePkgQueryInnerData) item.mInnerData).mPkgNameMd5, data, md5pos);
            md5pos += DATA_BODY_ITEM_SIZE;
        }

        // Masking and the checksum come last because the checksum covers the masked bytes.
        EnDeCodeUtils.encodePostData(data, encodekey);
        return data;
    }

    /**
     * 解出应答并按顺序写入queryDatas；应答出错或无法解析时不改动queryDatas，返回false
     */
    public static boolean decodeAndsetResultToQueryData(byte[] respone,
                                                        byte[] decodekey,
                                                        Collection<PkgQueryData> queryDatas) {
        if (null == respone || null == queryDatas) {
            return false;
        }
        // 先对收到的数据包数据使用key进行xor解密
        EnDeCodeUtils.xorEncodeBytes(respone, 0, respone.length, decodekey);
        try {
            JSONObject jsonObject = new JSONObject(new String(respone, "utf-8"));
            JSONArray array = jsonObject.optJSONArray("s");
            // A server error is recognised by its "e" key even when an "s" array is also present.
            if (jsonObject.has("e") || array == null) {
                return false;
            }
            int i = 0;
            for (PkgQueryData data : queryDatas) {
                // A reply array shorter than the batch leaves the remaining queries without
                // results but still counts as success.
                if (i >= array.length()) {
                    break;
                }
                setResult(array.getJSONObject(i++), data);
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void setResult(JSONObject pkg, PkgQueryData data) throws JSONException {
        CachePkgQueryInnerData innerData = (CachePkgQueryInnerData) data.mInnerData;
        innerData.mPkgQueryDirItems = new ArrayList<PkgQueryPathItem>();
        innerData.mPkgQueryDirRegItems = new ArrayList<PkgQueryPathItem>();

        int pkgId = pkg.optInt("i");
        JSONArray paths = pkg.optJSONArray("p");
        // A pkgid of 0 means an unknown package, so its paths are skipped and both lists stay
        // empty.
        for (int i = 0; pkgId != 0 && paths != null && i < paths.length(); i++) {
            JSONObject path = paths.getJSONObject(i);
            PkgQueryPathItem item = new PkgQueryPathItem();
            item.mSignId = String.valueOf(path.getInt("pathid"));
            item.mPathType = path.optInt("pathtype");
            item.mPathString = path.getString("path");
            item.mCleanType = path.optInt("cleantype");
            item.mCleanTime = path.optInt("cleantime");
            item.mCleanOperation = path.optInt("cleanop");
            item.mContentType = path.optInt("contenttype");
            item.mPrivacyType = path.optInt("privacytype");
            item.mNeedCheck = path.optInt("isneedcheck");
            item.mCleanMediaFlag = path.optInt("cmtype");
            if (item.mPathString.contains("//")) {
                innerData.mPkgQueryDirRegItems.add(item);
            } else {
                innerData.mPkgQueryDirItems.add(item);
            }
        }

        if (data.mResult == null) {
            data.mResult = new PkgQueryResult();
        }
        data.mResult.mPkgId = pkgId;
        boolean hasPath = !innerData.mPkgQueryDirItems.isEmpty() || !innerData.mPkgQueryDirRegItems.isEmpty();
        // Query result 3 means paths were found and 1 means none; an unknown package therefore
        // also ends as 1.
        data.mResult.mQueryResult = hasPath ? 3 : 1;
        data.mErrorCode = 0;
        // Marks the result as just decoded: error code 0, source 1 and not expired.
        data.mResultSource = 1;
        data.mResultExpired = false;
    }
}
