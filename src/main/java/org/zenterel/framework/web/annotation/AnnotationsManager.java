/*
 * Process-wide registry of static, thread-safe string-to-string maps, one per annotation kind,
 * plus a check time that starts at zero.
 */
package org.zenterel.framework.web.annotation;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 用以在注册一次后管理所有注册的注解参数
 *
 */
public class AnnotationsManager {
    /**
     * Each map is built with the raw ConcurrentHashMap constructor, so its element types come only
     * from the declared field type.
     */
    public static ConcurrentHashMap<String, String>
        annotationsLink = new ConcurrentHashMap(),
        annotationsLinkB = new ConcurrentHashMap(),
        annotationsUpload = new ConcurrentHashMap(),
        annotationsFile = new ConcurrentHashMap(),
        annotationsControl = new ConcurrentHashMap(),
        annotationsActionName = new ConcurrentHashMap(),
        annotationsActionParams = new ConcurrentHashMap();
    public static long 
        annotations_check_time = 0;
    
}
