package com.lorrenia.joy;

import android.os.Handler;

/**
 * The Handler that ViewImage posts its delayed hide of the zoom buttons on, and removes it from.
 */
public class GetterHandler extends Handler {
}
