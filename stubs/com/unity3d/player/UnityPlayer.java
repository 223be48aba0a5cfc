// Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which is not served here.
// UnitySendMessage keeps every message so that a run (the engine stand-in) can read and print them.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    /** Each message as {object, method, data}, in the order sent. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String obj, String method, String data) {
        messages.add(new String[] {obj, method, data});
    }
}
