package com.zentario.files.oss;

/**
 * The object store service a desktop handler hands out for a path; callers use none of its
 * operations yet.
 */
public interface OSSService {
}
