package org.zenterel.framework.core.hs;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holder for one loaded properties set; getFileUploadStorage reads string values from pmap.
 */
public class PropertiesBean {
    /** properties Map */
    public ConcurrentHashMap pmap = null;
    /** 마지막 업데이트 시간 */
    public long last_modified = 0;
    /** 마지막 파일읽은 시간 */
    public String last_read_dt = "";    
}
