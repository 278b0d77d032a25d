/*
 * Routes Activity's managed-dialog calls through Robolectric's reflector to the framework's own
 * methods. @Direct calls the real Activity code rather than this shadow again, which also keeps
 * the overrides from calling themselves.
 */
package com.mivorio.dev546104.app960961;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Runs a screen's managed dialogs through Android's own Activity code, as a device does: every
 * showDialog prepares the dialog again, and removeDialog dismisses it. Robolectric's ShadowActivity
 * prepares a dialog only when it creates it and leaves a removed one showing. robolectric.properties
 * registers it for every run.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // realActivity is the Activity this shadow belongs to; the call returns whatever the
        // framework's showDialog returns.
        return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void showDialog(int id) {
        // The one-argument form forwards with null args, so both forms share one code path.
        showDialog(id, null);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, realActivity).removeDialog(id);
    }

    /**
     * Mirrors Activity's three methods by name and signature, which is how the reflector finds the
     * real implementations.
     */
    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
