/*
 * Decides whether a path under external storage is a known cache location by checking two tables
 * of the cache database. filterPathInCacheTables strips the storage root from the path. It then
 * tries an exact hashed-path lookup in cache1 and, if that fails, matches the path against
 * cache2's directory prefixes and their relative regular expressions. The shared singleton keeps
 * the storage root, the cache2 rows and the compiled patterns behind soft references, so the
 * collector may drop them and the next call rebuilds them. A caller-supplied IProgressCtrl is
 * polled between steps, and a stop request makes the check return false.
 */
package com.alterel.cleanhelper;

import android.os.Environment;
import android.text.TextUtils;

import com.alterel.common.KcmutilSoLoader;
import com.alterel.filter.DBColumnFilterManager;
import com.alterel.util.IProgressCtrl;
import com.alterel.util.KCMSQLiteDatabase;
import com.alterel.util.Md5Util;
import com.ijinshan.cleaner.dbmanager.DBManagerBase;
import com.ijinshan.cleaner.dbmanager.DbCacheManager;
import com.ixvatra.security.update.FileUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * cache1 和cache2数据库保存着经过目录和去目录的具体路径
 *
 * 该类对外提供一个判断方法判断路径是否匹配这些路径
 */
public class CachePathFilter {
    /**
     * Created eagerly, but the constructor does no work, so everything is loaded lazily on the
     * first query.
     */
    private static CachePathFilter smInstance = new CachePathFilter();

    public static CachePathFilter getInstance() {
        return smInstance;
    }

    /**
     * 辅助类，以加快正则表达式的匹配速度，避免重复生成对象。
     */
    private class RegexPatternMap {
        /**
         * Returns the compiled Pattern for an expression and stores it in mPatternMap under this
         * object's lock. Empty input, or an expression that fails to compile, yields null, which
         * the caller skips as no match.
         */
        public synchronized Pattern getPattern(String regexString) {
            if (TextUtils.isEmpty(regexString)) {
                return null;
            }

            Pattern subPathRegexPattern = null;
            if (!mPatternMap.isEmpty())
                subPathRegexPattern = mPatternMap.get(regexString);

            if (null != subPathRegexPattern)
                return subPathRegexPattern;

            try {
                subPathRegexPattern = Pattern.compile(regexString);
            } catch (PatternSyntaxException e) {
                subPathRegexPattern = null;
                // 参数错误主要是外部的配置含有错误的正则表达式
            }

            // 将规则保存到缓存中以供后面使用。
            mPatternMap.put(regexString, subPathRegexPattern);

            return subPathRegexPattern;
        }

        private Map<String,Pattern> mPatternMap = new HashMap<String, Pattern>();
    }

    /**
     * Lock for building the cache2 array. It is separate from the instance lock used by
     * getSdCardPath and getRegexPatternMap, so a table read does not hold up those getters.
     */
    private Object mMutxObjForCachePaths = new Object();
    /**
     * Soft-referenced entries of cache2, grouped as directory prefix to a list of regex strings.
     * It stays null until the first load, and the collector may clear its referent at any time.
     */
    private SoftReference<Object[]> mCacheTable2PathsArray = null;
    private SoftReference<RegexPatternMap> mRegexPatternMap = null;
    private SoftReference<String> mSdCardPath = null;

    private CachePathFilter() {

    }

    /**
     * 查询目录和去目录的路径判断path是否匹配。
     *
     * 当返回true时表示该路径时缓存路径不为垃圾，返回false时为不确定。
     *
     * @param pathName 要匹配的路径
     * @param callback 停止接口，用于停止查询过程。
     * @return true 表示匹配，为缓存，false为不确定。
     */
    public boolean filterPathInCacheTables(String pathName,IProgressCtrl callback) {
        if (TextUtils.isEmpty(pathName))
            return false;

        // If the root ends in a separator, the later substring keeps that one character. For
        // example, root '/sdcard/' turns '/sdcard/a/b' into '/a/b', and this slash-led form is
        // what both lookups receive.
        String sdCardPath = getSdCardPath();
        if (null == sdCardPath)
            return false;

        // 首先判断path是不是sdcard下的。
        if (!pathName.startsWith( sdCardPath))
            return false;

        if(null != callback && callback.isStop())
            return false;

        // 1. 去掉sdcard部分路径
        String pathWithoutSdcarPath = pathName.substring( sdCardPath.length() - 1);

        // 2. 先用缓存路径1比较，该部分路径的路径已经做了md5操作。通过该算法可以对路径进行精确匹配。
        if (pathInCacheTable1(pathWithoutSdcarPath,callback))
            return true;

        if(null != callback && callback.isStop())
            return false;

        // 3. 再用目录和去目录的路径进行比较
        Object[] cacheTable2PathsArray = getCacheTable2PathsArray();
        if (null != cacheTable2PathsArray && cacheTable2PathsArray.length > 0) {

            for (Object item : cacheTable2PathsArray) {
                if(null != callback && callback.isStop())
                    return false;

                // Elements come from entrySet().toArray() in getCacheTable2PathsArray, so each one
                // is a Map.Entry from directory prefix to regex list.
                Map.Entry<String,List<String> > ent = (Map.Entry<String,List<String>>)item;
                if (null == ent)
                    continue;

                // 3.1 判断文件路径是否以不可能匹配正则表达式的目录为头的。
                if (!pathWithoutSdcarPath.startsWith( ent.getKey()))
                    continue;

                // 3.2 去掉头之后去匹配相对正则路径。
                String pathForRegexMatch = pathWithoutSdcarPath.substring( ent.getKey().length());
                // The key is only a plain prefix. An empty remainder means the path is the prefix
                // itself, which does not count as a match.
                if (TextUtils.isEmpty( pathForRegexMatch))
                    continue;

                // 3.3 枚举出该path下所有的正则表达式去匹配，有一个匹配成功就算匹配成功。
                List<String> v = ent.getValue();
                if (null == v)
                    continue;

                // 3.4 枚举所有的正则表达式去匹配。
                for (Iterator<String> subPathRegexIter = v.iterator(); subPathRegexIter.hasNext();) {
                    if(null != callback && callback.isStop())
                        return false;

                    // 3.5 获得相应正则表达式的Pattern对象。
                    RegexPatternMap regexPatternMap = getRegexPatternMap();
                    if (null == regexPatternMap)
                        continue;

                    // Each expression comes from the shared pattern cache, so repeated queries
                    // reuse the compiled Pattern instead of compiling again.
                    Pattern subPathRegexPattern = regexPatternMap.getPattern( subPathRegexIter.next());
                    if (null == subPathRegexPattern)
                        continue;

                    // 3.6 正则表达式匹配相对路径，返回true。
                    // 此处有一个要求，经过匹配后的字符长度与pathForRegexMatch长度相等或者下一个字符是目录分隔符。
                    // 例如, path = "/aaaa/bbb", pathForRegexMatch = "/bbb/cccc",
                    // regex = "/b",匹配的字符串是"/b", pathForRegexMatch的下一个字符不是分隔符，
                    // 所以不算匹配成功，这样做是为了不做父目录不同单子目录的雷同误判。
                    synchronized (subPathRegexPattern) {
                        Matcher matcher = subPathRegexPattern.matcher( pathForRegexMatch);
                        // Only the first match found is examined, and it must start at offset 0.
                        // Example: for remainder '/logs/2/x', regex '/logs/\d' matches '/logs/2'
                        // ending at 7, where '/' follows, so the path counts as cache. For
                        // remainder '/logs/23' the match ends before '3', so this expression is
                        // skipped.
                        if (null != matcher && matcher.find() && 0 == matcher.start()) {
                            int endIdx = matcher.end();
                            if (endIdx < pathForRegexMatch.length() && pathForRegexMatch.charAt( endIdx) != File.separatorChar)
                                continue;
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Caches the external storage root with FileUtils.addSlash applied, and rebuilds it from
     * Environment whenever the soft reference has been cleared.
     */
    private synchronized String getSdCardPath() {
        if (null != mSdCardPath) {
            String rst = mSdCardPath.get();
            if (null != rst)
                return rst;
        }

        mSdCardPath = new SoftReference<String>( FileUtils.addSlash(Environment.getExternalStorageDirectory().toString()));
        return mSdCardPath.get();
    }

    /**
     * Uses the same lazy soft-reference scheme. A rebuilt map starts empty, so patterns compiled
     * before the collector dropped it are compiled again.
     */
    private synchronized RegexPatternMap getRegexPatternMap() {
        if (null != mRegexPatternMap) {
            RegexPatternMap rst = mRegexPatternMap.get();
            if (null != rst)
                return rst;
        }

        mRegexPatternMap = new SoftReference<RegexPatternMap>(new RegexPatternMap());
        return mRegexPatternMap.get();
    }

    /**
     * Exact lookup against cache1. It hashes the relative path with Md5Util.getFilePathMd5 and
     * uses SQL LIKE to fetch every stored value that starts with the hash's first '+'-delimited
     * segment. It then accepts a stored value only if it equals the full hash or is a prefix of it
     * that ends just before a '+'. It returns false if the native library, database manager,
     * database or statement is unavailable.
     */
    private boolean pathInCacheTable1(String pathWithoutSdcarPath,IProgressCtrl callback) {
        if (TextUtils.isEmpty( pathWithoutSdcarPath))
            return false;

        if (!KcmutilSoLoader.doLoad( false))
            return false;

        DBManagerBase dbm = DbCacheManager.getIns();
        if (null == dbm)
            return false;

        KCMSQLiteDatabase db = dbm.openDatabase();
        if (null == db)
            return false;

        String pathWithoutSdcarPathMD5 = Md5Util.getFilePathMd5( pathWithoutSdcarPath);
        List<String> pathList = new ArrayList<String>();

        KCMSQLiteDatabase.KCMSQLiteStmt cur = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ").append("cache1_t_filepath").append('.').append("val")
                    .append(", ").append("cache1").append('.').append("_id")
                    .append(" FROM ").append("cache1")
                    .append(" LEFT ").append(" JOIN ").append("cache1_t_filepath")
                    .append(" ON ").append("cache1").append('.').append("filepath")
                    .append('=').append("cache1_t_filepath").append('.').append("_id").append(" WHERE ")
                    .append("cache1_t_filepath").append('.').append("val").append(" LIKE ")
                    .append("?")
                    ;

            // The segment is bound as a parameter, not concatenated into the SQL. The trailing '%'
            // makes it a prefix search that narrows the rows before the exact check below.
            cur = db.prepareStmt(sql.toString().trim());
            if (null == cur)
                return false;

            // path % 模糊匹配
            cur.bindString(1, this.getFirstSubFolderName( pathWithoutSdcarPathMD5) + '%');

            if (KCMSQLiteDatabase.KCMSQLiteStmt.KCMSQLITE_SUCCESS_GOT_DATA == cur.startQuery()){
                do {
                    if(null != callback && callback.isStop()){
                        return false;
                    }

                    String path = cur.getColumnString( 0);
                    if (!TextUtils.isEmpty( path)) {
                        String _id = cur.getColumnString(1);
                        // Rows whose cache1 _id is reported as filtered by DBColumnFilterManager
                        // are dropped.
                        if ( !DBColumnFilterManager.getInstance().isFilter( "cache1", _id ) ){
                            pathList.add(path);
                        }
                    }
                } while (KCMSQLiteDatabase.KCMSQLiteStmt.KCMSQLITE_SUCCESS_GOT_DATA == cur.nextQuery());
            }
        } finally {
            // Closes the statement and returns the database to the manager on every exit,
            // including the early returns for a stop request or a null statement.
            if (null != cur) {
                cur.close();
                cur = null;
            }
            dbm.closeDatabase( db);
            dbm = null;
        }

        // 若pathWithoutSdcarPathMD5的完整匹配命中了缓存中的任意一个path（进而确定该path是一个目录），
        // 则可确认，pathWithoutSdcarPath为缓存。
        if (!pathList.isEmpty()) {
            for (Iterator<String> iter = pathList.iterator(); iter.hasNext();) {
                if(null != callback && callback.isStop())
                    return false;

                String path = iter.next();

                // Worked example with hash 'A+B+C' queried as 'A%': a stored 'A+B' matches because
                // '+' follows it, and a stored 'A+B+C' matches by equal length. A stored 'A+'
                // fails because the next character of the hash is 'B'.
                if (!pathWithoutSdcarPathMD5.startsWith( path))
                    continue;

                if (path.length() == pathWithoutSdcarPathMD5.length()) {
                    return true;
                }

                if (pathWithoutSdcarPathMD5.charAt( path.length()) == '+') {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the text before the first '+' found from index 1 on, so a leading '+' stays in the
     * segment. Empty input, or input with no later '+', is returned whole. Examples: 'A+B+C' gives
     * 'A', and '+A+B' gives '+A'.
     */
    private String getFirstSubFolderName(String pathWithoutSdcarPath) {
        if (TextUtils.isEmpty( pathWithoutSdcarPath))
            return pathWithoutSdcarPath;

        int idx = pathWithoutSdcarPath.indexOf('+', 1);
        if (idx < 0)
            return pathWithoutSdcarPath;

        return pathWithoutSdcarPath.substring(0, idx);
    }
    private Object[] getCacheTable2PathsArray() {
        // The whole check, load and store sequence runs under mMutxObjForCachePaths, so concurrent
        // callers wait for a single read of cache2.
        synchronized (mMutxObjForCachePaths) {
            if (null != mCacheTable2PathsArray) {
                Object[] rst = mCacheTable2PathsArray.get();
                if (null != rst)
                    return rst;
            }

            if (!KcmutilSoLoader.doLoad( false))
                return null;

            DbCacheManager dbm = DbCacheManager.getIns();
            if (null == dbm)
                return null;

            KCMSQLiteDatabase db = dbm.openDatabase();
            if (null == db)
                return null;

            Map<String,List<String> > table2Map = null;
            KCMSQLiteDatabase.KCMSQLiteStmt cur = null;
            try {
                StringBuilder sql = new StringBuilder();
                sql.append(" SELECT ").append("filepath").append(", ").append("subpath")
                        .append(", ").append("_id").append(" FROM ").append("cache2");

                cur = db.prepareStmt(sql.toString().trim());
                if (null == cur)
                    return null;

                table2Map = new HashMap<String, List<String>>();
                if (KCMSQLiteDatabase.KCMSQLiteStmt.KCMSQLITE_SUCCESS_GOT_DATA == cur.startQuery()){
                    do {
                        String path = cur.getColumnString( 0);
                        String regexPath = cur.getColumnString( 1);
                        // Rows with an empty filepath or subpath are skipped, as are rows whose
                        // cache2 _id is filtered. The rest are grouped so that each filepath maps
                        // to all of its subpaths in query order.
                        if (!TextUtils.isEmpty( path) && !TextUtils.isEmpty( regexPath)) {
                            String _id = cur.getColumnString( 2);
                            if( !DBColumnFilterManager.getInstance().isFilter("cache2", _id)){
                                List<String> value = table2Map.get( path);
                                if (null != value) {
                                    value.add( regexPath);
                                }else{
                                    value = new ArrayList<String>();
                                    value.add( regexPath);
                                    table2Map.put( path, value);
                                }
                            }
                        }
                    } while (KCMSQLiteDatabase.KCMSQLiteStmt.KCMSQLITE_SUCCESS_GOT_DATA == cur.nextQuery());
                }
            } finally {
                if (null != cur) {
                    cur.close();
                    cur = null;
                }
                dbm.closeDatabase( db);
                dbm = null;
            }

            // An empty result leaves the soft reference as it was. A live referent would already
            // have returned early, so this path returns null and the next call reads the table
            // again.
            if(null != table2Map && !table2Map.isEmpty()){
                Set<Map.Entry<String,List<String> >> entSet = table2Map.entrySet();
                if ( null != entSet )
                    mCacheTable2PathsArray = new SoftReference<Object[]>(entSet.toArray());
            }

            return null == mCacheTable2PathsArray ? null : mCacheTable2PathsArray.get();
        }
    }
}
