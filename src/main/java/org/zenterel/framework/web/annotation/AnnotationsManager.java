package org.zenterel.framework.web.annotation;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 用以在注册一次后管理所有注册的注解参数
 *
 */
public class AnnotationsManager {
    /**
     * Shared static maps that allow concurrent access; ConcurrentHashMap rejects null keys and
     * values, so putting or looking up null throws.
     */
    public static ConcurrentHashMap<String, String>
        annotationsLink = new ConcurrentHashMap<String, String>(),
        annotationsLinkB = new ConcurrentHashMap<String, String>(),
        annotationsUpload = new ConcurrentHashMap<String, String>(),
        annotationsFile = new ConcurrentHashMap<String, String>(),
        annotationsControl = new ConcurrentHashMap<String, String>(),
        annotationsActionName = new ConcurrentHashMap<String, String>(),
        annotationsActionParams = new ConcurrentHashMap<String, String>();
    public static long 
        annotations_check_time = 0;
    
}
