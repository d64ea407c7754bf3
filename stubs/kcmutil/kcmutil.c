/*
 * Stand-in for the product's native library "kcmutil" (libkcmutil.so).
 * No Java code calls a native method of it; KcmutilSoLoader only checks that
 * it loads. This empty library lets that check pass on the JVM. It is built by
 * pom.xml with gcc into target/native/.
 */
