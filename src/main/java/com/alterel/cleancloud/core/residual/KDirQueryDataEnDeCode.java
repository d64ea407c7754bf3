/*
 * Encodes a batch of residual directory lookups into a request packet and fills each DirQueryData
 * from the JSON reply. Unlike the package request, each entry is a length-prefixed ASCII string
 * rather than 16 raw bytes, so the body size is summed before the packet is allocated. Decoding
 * reuses KPkgQueryDataEnDeCode.getResultArray, which unmasks the reply and checks that its length
 * equals the request count.
 */
package com.alterel.cleancloud.core.residual;

import com.alterel.cleancloud.IKResidualCloudQuery.DirQueryData;
import com.alterel.cleancloud.IKResidualCloudQuery.DirQueryResult;
import com.alterel.cleancloud.IKResidualCloudQuery.ShowInfo;
import com.alterel.cleancloud.core.util.EnDeCodeUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 残留目录查询的编解码
 * 请求: 34字节包头 + 1字节个数 + 每个目录(2字节长度 + md5路径串 md5+md5)
 * 应答: 异或后的UTF-8 JSON {"s":[{"r":3,"i":signid,"t":cleantype,"n":"name","p":["pkg regex",...]},...]}，
 * 按请求顺序；"r":1 为未找到
 */
public class KDirQueryDataEnDeCode {

    public static byte[] getPostData(Collection<DirQueryData> datas,
                                     short channelId,
                                     int version,
                                     byte[] lang,
                                     byte[] uuid,
                                     byte[] encodekey) {
        if (null == datas || datas.isEmpty() || datas.size() > 255) {
            return null;
        }
        // The encoded strings are kept so the packet can be sized before any bytes are written,
        // and then copied without encoding them twice.
        ArrayList<byte[]> md5s = new ArrayList<byte[]>(datas.size());
        int bodySize = 1;
        for (DirQueryData item : datas) {
            byte[] md5 = ((KResidualCommonData.DirQueryInnerData) item.mInnerData).mDirNameMd5
                    .getBytes(Charset.forName("US-ASCII"));
            md5s.add(md5);
            // Example: one 65-character string adds 2 + 65 = 67 bytes, giving a body of 68 bytes
            // and a 102-byte packet.
            bodySize += 2 + md5.length;
        }
        byte[] data = EnDeCodeUtils.newPostData(bodySize, channelId, version, lang, uuid, encodekey);
        if (null == data) {
            return null;
        }
        int pos = KPkgQueryDataEnDeCode.QUERY_POST_DATA_HEAD_SIZE;
        data[pos++] = (byte) datas.size();
        for (byte[] md5 : md5s) {
            // The length goes in as a big-endian short at pos, with the string bytes right after
            // it.
            EnDeCodeUtils.copyShortToBytes((short) md5.length, data, pos);
            System.arraycopy(md5, 0, data, pos + 2, md5.length);
            pos += 2 + md5.length;
        }
        EnDeCodeUtils.encodePostData(data, encodekey);
        return data;
    }

    public static boolean decodeAndsetResultToQueryData(byte[] respone,
                                                        byte[] decodekey,
                                                        Collection<DirQueryData> datas) {
        JSONArray results = KPkgQueryDataEnDeCode.getResultArray(respone, decodekey, datas.size());
        int i = 0;
        for (DirQueryData item : datas) {
            item.mResultSource = 1;
            // Without a usable reply every item still gets source 1 and error code -2, which sets
            // it apart from the starting code -1.
            if (null == results) {
                item.mErrorCode = -2;
                continue;
            }
            JSONObject json = results.optJSONObject(i++);
            DirQueryResult result = new DirQueryResult();
            result.mQueryResult = json.optInt("r");
            result.mSignId = json.optInt("i");
            result.mCleanType = json.optInt("t");
            // Show info is created only when the reply has a name, so mShowInfo stays null
            // otherwise.
            if (json.has("n")) {
                result.mShowInfo = new ShowInfo();
                result.mShowInfo.mName = json.optString("n");
            }
            result.mPackageRegexs = new ArrayList<String>();
            JSONArray regexs = json.optJSONArray("p");
            for (int j = 0; regexs != null && j < regexs.length(); j++) {
                result.mPackageRegexs.add(regexs.optString(j));
            }
            item.mResult = result;
            item.mErrorCode = 0;
        }
        return results != null;
    }
}
