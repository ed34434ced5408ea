// Stand-in for the viewability bridge SDK's callback that forgets a destroyed activity.
package com.ixdenor.bridge;

import android.app.Activity;

interface ActivityRemover {
    void removeActivity(Activity activity);
}
