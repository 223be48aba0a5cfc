package com.zalvirex.cathotel;

import com.unity3d.player.UnityPlayerActivity;

/** The game's own Unity activity; UnityKotBridge extends it. */
public class MyUnityPlayerActivity extends UnityPlayerActivity {
}
