package com.fenvabex.game;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import wj.utils.WJUtils;

/** Stand-in for the game's native code: prints and keeps each call_cpp_back as "N functionParam retParam". */
@Implements(WJUtils.class)
public class ShadowWJUtils {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void call_cpp_back(int functionParam, String retParam, int msgFunc) {
        String call = (msgFunc + " " + functionParam + " " + retParam).trim();
        calls.add(call);
        System.out.println("→ " + call);
    }
}
