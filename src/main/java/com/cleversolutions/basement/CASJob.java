/*
 * A cancellable Runnable that keeps the Handler it was posted to, to remove itself.
 */
package com.cleversolutions.basement;

import android.os.Handler;

/**
 * A job posted on a {@link Handler}, which it keeps so that it can remove itself.
 */
public interface CASJob extends Runnable {

    boolean isActive();

    Handler getThread();

    void setThread(Handler handler);

    void cancel();
}
