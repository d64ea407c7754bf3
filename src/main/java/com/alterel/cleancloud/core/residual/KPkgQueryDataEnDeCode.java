/*
 * Encodes residual package lookups as fixed 16-byte MD5 entries and decodes the JSON reply into a
 * list of directory strings per package. getResultArray is shared with the directory codec: it
 * unmasks the reply in place and accepts it only when the "s" array has exactly one entry per
 * request, so both decoders can read it by position.
 */
package com.alterel.cleancloud.core.residual;

import com.alterel.cleancloud.IKResidualCloudQuery.PkgQueryData;
import com.alterel.cleancloud.IKResidualCloudQuery.PkgQueryDirItem;
import com.alterel.cleancloud.IKResidualCloudQuery.PkgQueryResult;
import com.alterel.cleancloud.core.util.EnDeCodeUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 残留包查询的编解码
 * 请求: 34字节包头 + 1字节个数 + 每个包16字节包名md5
 * 应答: 异或后的UTF-8 JSON {"s":[{"r":3,"d":["md5+md5/rest",...]},...]}，按请求顺序；{"e":"msg"} 为服务端错误
 */
public class KPkgQueryDataEnDeCode {
    /**
     * Same header length EnDeCodeUtils writes; KDirQueryDataEnDeCode also reads it from here.
     */
    public static final int QUERY_POST_DATA_HEAD_SIZE = 34;
    public static final int DATA_BODY_ITEM_SIZE = 16;

    public static byte[] getPostData(Collection<PkgQueryData> datas,
                                     short channelId,
                                     int version,
                                     byte[] lang,
                                     byte[] uuid,
                                     byte[] encodekey) {
        if (null == datas || datas.isEmpty() || datas.size() > 255) {
            return null;
        }
        // Example: 2 packages give a body of 1 + 16 × 2 = 33 bytes and a 67-byte packet.
        byte[] data = EnDeCodeUtils.newPostData(1 + DATA_BODY_ITEM_SIZE * datas.size(), channelId, version, lang, uuid, encodekey);
        if (null == data) {
            return null;
        }
        data[QUERY_POST_DATA_HEAD_SIZE] = (byte) datas.size();
        int pos = QUERY_POST_DATA_HEAD_SIZE + 1;
        for (PkgQueryData item : datas) {
            EnDeCodeUtils.copyHexStringToBytes(
                    ((KResidualCommonData.PkgQueryInnerData) item.mInnerData).mPkgNameMd5, data, pos);
            pos += DATA_BODY_ITEM_SIZE;
        }
        EnDeCodeUtils.encodePostData(data, encodekey);
        return data;
    }

    public static boolean decodeAndsetResultToQueryData(byte[] respone,
                                                        byte[] decodekey,
                                                        Collection<PkgQueryData> datas) {
        JSONArray results = getResultArray(respone, decodekey, datas.size());
        int i = 0;
        for (PkgQueryData item : datas) {
            item.mResultSource = 1;
            item.mResultExpired = false;
            // A null array marks every item with error -2 while still setting source and expiry,
            // and the method returns false.
            if (null == results) {
                item.mErrorCode = -2;
                continue;
            }
            JSONObject json = results.optJSONObject(i++);
            PkgQueryResult result = new PkgQueryResult();
            result.mQueryResult = json.optInt("r");
            result.mPkgQueryDirItems = new ArrayList<PkgQueryDirItem>();
            JSONArray dirs = json.optJSONArray("d");
            for (int j = 0; dirs != null && j < dirs.length(); j++) {
                PkgQueryDirItem dirItem = new PkgQueryDirItem();
                // Directory strings stay in their encoded form here; KResidualCloudQueryImpl
                // converts them to real paths.
                dirItem.mDirString = dirs.optString(j);
                result.mPkgQueryDirItems.add(dirItem);
            }
            item.mResult = result;
            item.mErrorCode = 0;
        }
        return results != null;
    }

    /**
     * 解密应答并取出结果数组 "s"；服务端报错、格式不对或个数与请求不符时返回null
     */
    static JSONArray getResultArray(byte[] respone, byte[] decodekey, int count) {
        if (null == respone) {
            return null;
        }
        // Unmasking changes the caller's array, so the same response bytes must not be decoded
        // twice.
        EnDeCodeUtils.xorEncodeBytes(respone, 0, respone.length, decodekey);
        try {
            JSONArray array = new JSONObject(new String(respone, "utf-8")).optJSONArray("s");
            // A count mismatch rejects the whole reply rather than pairing answers with the wrong
            // requests; an error object has no "s", so it also yields null.
            return array != null && array.length() == count ? array : null;
        } catch (JSONException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
