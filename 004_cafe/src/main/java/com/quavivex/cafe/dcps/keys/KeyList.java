/*
 * Runtime annotation giving a topic type's name and its keys as dotted public-field paths.
 */
package com.quavivex.cafe.dcps.keys;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface KeyList {

    public abstract String topicType();

    public abstract String[] keys();
}
