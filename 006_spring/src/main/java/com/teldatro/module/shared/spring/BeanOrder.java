/*
 * Ordering constants near Integer.MIN_VALUE, with SESSION sitting one below LAN.
 */
package com.teldatro.module.shared.spring;

public interface BeanOrder {

	int SESSION = Integer.MIN_VALUE + 10000;

	int LAN = Integer.MIN_VALUE + 10001;
}
