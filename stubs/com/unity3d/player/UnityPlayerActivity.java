// Stand-in for the Unity player activity (Unity runtime), which is not available here:
// a plain Activity that only shows a text saying what it stands for.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Stand-in for the Unity player");
        setContentView(text);
    }
}
