package com.ralreno.appdev.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 标记类
 */
@Target(ElementType.TYPE)
public @interface Ignore {
}
