package com.teldatro.kernel.shared;

import java.io.Serializable;

/**
 * Stand-in for the kernel library's marker of data models.
 */
public interface Model extends Serializable {
}
