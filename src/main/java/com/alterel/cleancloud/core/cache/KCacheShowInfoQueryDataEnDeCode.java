/*
 * Encodes show-info queries into a binary packet and decodes the JSON reply back onto the queried
 * items. getPostData builds a fixed 34-byte header and a count byte, followed by one 4-byte sign
 * id per item. It then XOR-encodes the packet from offset 8 and stamps a CRC32. On the reply side,
 * decodeAndsetResultToQueryData XOR-decodes the bytes into a UTF-8 string and parses it into a
 * private result holder. It then hands each ShowInfo to the items in order.
 */
package com.alterel.cleancloud.core.cache;

import android.text.TextUtils;

import com.alterel.cleancloud.IKCacheCloudQuery.PkgQueryPathItem;
import com.alterel.cleancloud.IKCacheCloudQuery.ShowInfo;
import com.alterel.cleancloud.core.util.EnDeCodeUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KCacheShowInfoQueryDataEnDeCode {
    /**
     * Header layout: 0-1 total size, 2-5 CRC, 6-7 channel id, 8-11 version, 12-17 lang, 18-33
     * uuid, and byte 34 holds the item count.
     */
    public static final int QUERY_POST_DATA_HEAD_SIZE = 34;
    //and the data body item size is 4 byte
    public static final int DATA_BODY_ITEM_SIZE = 4;

    public static byte[] getPostData(Collection<PkgQueryPathItem> dataRaw,
                                     short channelId,
                                     int version,
                                     byte[] lang,
                                     byte[] uuid,
                                     byte[] encodekey) {
        // The items are copied first so that they can be counted and walked in a fixed order; the
        // reply is matched back by that same position.
        LinkedList<PkgQueryPathItem> queryDatas = new LinkedList<PkgQueryPathItem>();
        for(PkgQueryPathItem item:dataRaw){
            queryDatas.add(item);
        }

        // lang must have at least 6 bytes and uuid at least 16, because exactly that many are
        // copied into the header; extra bytes are ignored.
        if (null == queryDatas
                || queryDatas.isEmpty()
                || null == lang
                || lang.length < 6
                || null == uuid
                || uuid.length < 16
                || null == encodekey
                || encodekey.length < 1) {
            return null;
        }

        int count = queryDatas.size();
        // The count must fit in the single unsigned count byte, so there are at most 255 items per
        // packet.
        if (count > 255) {
            return null;
        }

        // Example: 3 items give 34 + 1 + 3*4 = 47 bytes. The largest case, 255 items, gives 1055
        // bytes, which fits in a short.
        short datasize = (short)(QUERY_POST_DATA_HEAD_SIZE + 1 + DATA_BODY_ITEM_SIZE * count);
        byte[] data = new byte[datasize];
        EnDeCodeUtils.copyShortToBytes(datasize, data, 0);
        EnDeCodeUtils.copyShortToBytes(channelId, data, 6);
        EnDeCodeUtils.copyIntToBytes(version, data, 8);
        System.arraycopy(lang, 0, data, 12, 6);
        System.arraycopy(uuid, 0, data, 18, 16);

        data[QUERY_POST_DATA_HEAD_SIZE] = (byte)count;

        int idPos = QUERY_POST_DATA_HEAD_SIZE + 1;
        for (PkgQueryPathItem item:queryDatas) {
            // mSignId must be a decimal integer string, because Integer.parseInt throws
            // NumberFormatException otherwise.
            EnDeCodeUtils.copyIntToBytes(Integer.parseInt(item.mSignId), data, idPos);
            idPos += DATA_BODY_ITEM_SIZE;
        }

        // 最后对数据的使用key对数据进行xor加密
        EnDeCodeUtils.xorEncodeBytes(data, 8, data.length - 8, encodekey);

        // The CRC covers bytes 6 to the end after the XOR step, and then the key itself. The size
        // field at 0-1 and the CRC slot at 2-5 are therefore left out. The channel id is checked
        // by the CRC but is not encoded.
        CRC32 crc32 = new CRC32();
        crc32.update(data, 6, data.length - 6);
        crc32.update(encodekey);

        int crcvalue = (int)crc32.getValue();
        EnDeCodeUtils.copyIntToBytes(crcvalue, data, 2);

        return data;
    }

    private static class CachePkgBatchQuryResult {
        // 返回的错误码信息
        public int										mErrorCode;
        // 错误信息
        public String									mErrorMsg;

        Collection<ShowInfo> mResults;
    }

    public static String getResultString(byte[] respone,
                                         byte[] decodekey ) {
        // The response array is XOR-decoded in place, so the caller's buffer holds plain text
        // afterwards.
        if (null == respone) {
            return null;
        }

        // 先对收到的数据包数据使用key进行xor解密
        EnDeCodeUtils.xorEncodeBytes(respone, 0, respone.length, decodekey);

        // create the utf-8 string from the data
        String strResult = null;
        try {
            strResult = new String(respone, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            strResult = null;
        }

        return strResult;
    }

    /**
     * Error codes: -2 for an empty string or an "e" key, where the message is kept. 0 when an "s"
     * array was read in full. -1 when neither key is present or the JSON fails to parse; in that
     * case mResults stays unset.
     */
    public static CachePkgBatchQuryResult getResultDataFromJsonString(String strResult) {
        CachePkgBatchQuryResult result = new CachePkgBatchQuryResult();
        result.mErrorCode = -1;

        if (TextUtils.isEmpty(strResult)) {
            result.mResults = null;
            result.mErrorCode = -2;
            return result;
        }

        JSONObject jsonObject = null;
        try {
            jsonObject	= new JSONObject(strResult);
            if(jsonObject.has("e")) {
                result.mErrorCode = -2;
                result.mErrorMsg = jsonObject.getString("e");
            }else if(jsonObject.has("s")) {
                JSONArray array = jsonObject.getJSONArray("s");

                if(array != null) {
                    int arraylen = array.length();
                    ArrayList<ShowInfo> queryResults = new ArrayList<>(arraylen);

                    for (int i = 0; i < arraylen; i++) {
                        ShowInfo info = new ShowInfo();
                        JSONObject jsonResult = array.getJSONObject(i);

                        if(jsonResult.has("d")) {
                            info.mDescription = jsonResult.getString("d");
                        }

                        if(jsonResult.has("n")) {
                            info.mName = jsonResult.getString("n");
                        }

                        // These entries come straight from the server, so both flags start
                        // cleared.
                        info.mResultExpired = false;
                        info.mResultLangMissmatch = false;

                        queryResults.add(info);
                    }

                    result.mResults = queryResults;
                    result.mErrorCode = 0;
                }else {
                    result.mResults = null;
                    result.mErrorCode = -1;
                }

            }
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }

        return result;
    }

    /**
     * Results are matched by position: the n-th ShowInfo goes to the n-th item. Every item gets
     * source 1. Type 3 means a ShowInfo was attached, and type 0 covers an error or running out of
     * results. For example, 3 items with 2 results leave the third item at type 0.
     */
    public static boolean setResultToQueryData(CachePkgBatchQuryResult result,
                                               Collection<PkgQueryPathItem> queryDatas) {
        if (null == queryDatas) {
            return false;
        }

        Iterator<ShowInfo> iter = null;
        if (result != null && result.mResults != null) {
            iter = result.mResults.iterator();
        }
        for(PkgQueryPathItem pkgQueryPathItem:queryDatas){
            if (result.mErrorCode != 0) {
                pkgQueryPathItem.mShowInfoResultSource = 1;
                pkgQueryPathItem.mShowInfoResultType = 0;
            } else {
                if (iter != null && iter.hasNext()) {
                    pkgQueryPathItem.mShowInfo = iter.next();
                    pkgQueryPathItem.mShowInfoResultSource = 1;
                    pkgQueryPathItem.mShowInfoResultType = 3;
                } else {
                    pkgQueryPathItem.mShowInfoResultSource = 1;
                    pkgQueryPathItem.mShowInfoResultType = 0;
                }
            }
        }

        return true;
    }

    public static boolean decodeAndsetResultToQueryData(byte[] respone,
                                                        byte[] decodekey,
                                                        Collection<PkgQueryPathItem> datas) {
        String resultString = getResultString(respone, decodekey);
        CachePkgBatchQuryResult result = getResultDataFromJsonString(resultString);
        return setResultToQueryData(result, datas);
    }

}
