/*
 * Holds at most one finish listener and calls it on notifyFinish. If no listener is set,
 * notifyFinish does nothing, and setting a new listener replaces the old one.
 */
package com.zalraria.worker;

public class AsynchronousMessageHandler {
    private OnFinishListener mOnFinishListener;

    public OnFinishListener getOnFinishListener() {
        return mOnFinishListener;
    }

    public void setOnFinishListener(OnFinishListener listener) {
        mOnFinishListener = listener;
    }

    public void notifyFinish() {
        if (mOnFinishListener != null) {
            mOnFinishListener.onFinish();
        }
    }

    public interface OnFinishListener {
        void onFinish();
    }
}
