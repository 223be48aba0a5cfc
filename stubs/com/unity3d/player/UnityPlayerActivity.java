// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity: the activity the game's own activity extends.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
