package com.teldatro.kernel.shared;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the kernel library's marker of members meant for tests.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface OnlyTest {
}
