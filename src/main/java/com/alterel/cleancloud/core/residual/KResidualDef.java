/*
 * Lists the package and directory query endpoints for residual lookups, each with a domestic and
 * an abroad set.
 */
package com.alterel.cleancloud.core.residual;

/**
 * 残留查询的服务器地址，下标0为主地址，其余为备用地址
 */
class KResidualDef {
    static final String[] PKG_QUERY_URLS = {
            "http://rq1.cleancloud.example/residual/pkg",
            "http://rq2.cleancloud.example/residual/pkg"
    };
    static final String[] PKG_ABROAD_QUERY_URLS = {
            "http://rq1.abroad.cleancloud.example/residual/pkg",
            "http://rq2.abroad.cleancloud.example/residual/pkg"
    };
    /**
     * Directory endpoints use the same hosts as the package ones and differ only in the last path
     * segment.
     */
    static final String[] DIR_QUERY_URLS = {
            "http://rq1.cleancloud.example/residual/dir",
            "http://rq2.cleancloud.example/residual/dir"
    };
    static final String[] DIR_ABROAD_QUERY_URLS = {
            "http://rq1.abroad.cleancloud.example/residual/dir",
            "http://rq2.abroad.cleancloud.example/residual/dir"
    };
}
