package com.qualevel.game;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device's expansion-file (OBB) folder, Android/obb/&lt;package&gt; on the external storage,
 * which Robolectric's storage does not provide (Context.getObbDir() is null without it).
 */
@Implements(Environment.class)
public class ObbStorage extends ShadowEnvironment {
    @Implementation
    protected static File[] buildExternalStorageAppObbDirs(String packageName) {
        return new File[] {new File(getExternalStorageDirectory(), "Android/obb/" + packageName)};
    }
}
