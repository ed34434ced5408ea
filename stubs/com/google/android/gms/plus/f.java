// Stand-in for Google Play services' +1 click listener: given the share intent to start.
package com.google.android.gms.plus;

import android.content.Intent;

public interface f {
    void d(Intent intent);
}
