/*
 * Holds the same two custom permission name constants under this package, whose values carry the
 * moonbeepshideseek package prefix.
 */
package com.velviro.moonbotutils;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.velviro.moonbeepshideseek.permission.C2D_MESSAGE";
        public static final java.lang.String RECEIVE_ADM_MESSAGE="com.velviro.moonbeepshideseek.permission.RECEIVE_ADM_MESSAGE";
    }
}
