/*
 * Runtime annotation holding link patterns that are read under the prefix rules below.
 */
package org.zenterel.framework.web.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 定义一个链接，
 * 如果是/开头，那么就忽略后面的路径
 * 如果/url这样的就在后面追加，注意如果有子类的控制，请使用“子类前缀”
 * 如果：url这样的就是替换，也就是说您可能有多个子控制方法
 * 如果：/url这样的就是，替换开头的一级地址，注意，可能要用反射才可以
 * 如果#url#这样的，就表示这是一个Params，可以在所有地方在任意位置替换。。。而不会乱，貌似没用
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Link {
    /**
     * An array, so one element can declare several patterns.
     */
    String[] value();
}
