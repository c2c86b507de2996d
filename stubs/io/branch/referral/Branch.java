/*
 * Keeps one lazily created instance; the context is ignored here, unlike Branch's SDK, which uses
 * it to initialize.
 */
package io.branch.referral;

import android.content.Context;

/**
 * Stand-in for Branch's attribution SDK (the service is not rebuilt here): getAutoInstance keeps
 * one instance and sends nothing.
 */
public class Branch {
    private static Branch instance;

    private Branch() {
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }
}
