/*
 * A single-method interface: implementations decide which Context getContext returns.
 */
package com.obtevex.android;

import android.content.Context;

/**
 * Hands a Context to an object that outlives the one it was made with.
 */
public interface ContextProvider {

    Context getContext();
}
