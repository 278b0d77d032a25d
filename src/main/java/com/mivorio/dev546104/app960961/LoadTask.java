package com.mivorio.dev546104.app960961;

import android.os.AsyncTask;

/**
 * A track-info lookup that runs off the main thread and reports to its listener on it. A screen
 * keeps the running one as its pending task, so it can cancel it when the progress dialog is
 * cancelled or the screen goes away; a cancelled task reports nothing.
 */
abstract class LoadTask<P, R> extends AsyncTask<P, Void, R> {
}
