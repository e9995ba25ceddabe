package com.velritia.photoselector.image;

import android.os.AsyncTask;

/**
 * Base of the resource managers' archive tasks: an AsyncTask whose subclasses override
 * onPreExecute, doInBackground and onPostExecute and start it with execute().
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
