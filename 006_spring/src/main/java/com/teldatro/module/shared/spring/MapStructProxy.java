/*
 * Hands out mapper instances. It uses MapStruct's Mappers.getMapper when that class can be loaded
 * at class initialisation. Otherwise it returns a built-in TempSessionStructImpl for SessionStruct
 * and throws IllegalArgumentException for any other type.
 */
package com.teldatro.module.shared.spring;

import com.teldatro.module.shared.spring.rbac.SessionStruct;
import com.teldatro.module.shared.spring.rbac.TempSessionStructImpl;

import org.mapstruct.factory.Mappers;

public class MapStructProxy {

    private static boolean mapStruct;

    static {

        try {
            Class.forName("org.mapstruct.factory.Mappers");
            mapStruct = true;
        } catch (ClassNotFoundException e) {
            mapStruct = false;
        }
    }

    static final SessionStruct tempSessionStruct = new TempSessionStructImpl();

    public static <T> T getMapper(Class<T> clazz) {

        if (mapStruct) {
            return Mappers.getMapper(clazz);
        }
        // The fallback covers only SessionStruct, and every call gets the same shared instance.
        if (clazz == SessionStruct.class) {
            return clazz.cast(tempSessionStruct);
        }
        throw new IllegalArgumentException("cannot find class: " + clazz.getName());
    }
}
