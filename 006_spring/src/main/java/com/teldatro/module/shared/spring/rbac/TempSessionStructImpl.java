package com.teldatro.module.shared.spring.rbac;

/**
 * The SessionStruct that MapStructProxy hands out when MapStruct is not on the class path.
 */
public class TempSessionStructImpl extends SessionStructImpl {
}
