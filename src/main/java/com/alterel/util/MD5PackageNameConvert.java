package com.alterel.util;

/**
 * 包名与其md5之间的转换，md5见Md5Util.getPackageNameMd5
 */
public class MD5PackageNameConvert {
}
