package com.vivo.vcodeimpl.db.interf;

/**
 * Stand-in for the tracker SDK's per-module store interface (the maker's usage tracker, whose code
 * can't be had) (its obfuscated name kept): notices that a module's records were added (a) or
 * cleared (c).
 */
public interface c_2<T> {
    void a(String moduleId);

    void c(String moduleId);
}
