/*
 * Holds string constants naming the app's two custom permissions, each prefixed with the
 * application package.
 */
package com.velviro.moonbeepshideseek;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.velviro.moonbeepshideseek.permission.C2D_MESSAGE";
        public static final java.lang.String RECEIVE_ADM_MESSAGE="com.velviro.moonbeepshideseek.permission.RECEIVE_ADM_MESSAGE";
    }
}
