/*
 * Runtime annotation whose int array combines any number of the flag constants declared below.
 */
package org.zenterel.framework.web.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Control {
    //请求方式
    int GET_MEHTOD = 10;
    int POST_MEHTOD = 11;
    int PUT_MEHTOD = 12;
    int DELETE_MEHTOD = 13;
    int ALL_METHOD = 19;
    //事务方式
    int UNIQUE = 20;
    int REPEAT = 21;
    int INSIDE = 30;
    int DUPLEX = 31;
    /**
     * Starts a third group in the 40s, which neither preceding comment covers.
     */
    int LOGIN = 40;
    int ANONYMOUS = 41;

    int[] value();

}
