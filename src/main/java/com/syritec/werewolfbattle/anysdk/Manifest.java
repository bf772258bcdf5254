/*
 * Holds the custom permission name strings as constants that other code can refer to. Each value
 * is a fixed literal, so these strings must be kept in step with the application ID by hand.
 */
package com.syritec.werewolfbattle.anysdk;

/**
 * Custom permission names, each built from the application ID com.syritec.werewolfbattle.aligames.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.syritec.werewolfbattle.aligames.permission.C2D_MESSAGE";
        public static final String MESSAGE="com.syritec.werewolfbattle.aligames.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE="com.syritec.werewolfbattle.aligames.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG="com.syritec.werewolfbattle.aligames.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER="com.syritec.werewolfbattle.aligames.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER="com.syritec.werewolfbattle.aligames.permission.PUSH_WRITE_PROVIDER";
        /**
         * Unlike the others, this name puts a fixed prefix first and ends with the application ID.
         */
        public static final String aligames="getui.permission.GetuiService.com.syritec.werewolfbattle.aligames";
    }
}
