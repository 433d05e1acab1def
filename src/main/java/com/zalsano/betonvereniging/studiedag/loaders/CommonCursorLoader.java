package com.zalsano.betonvereniging.studiedag.loaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Реализация обычного Loader общего назначения
 */
public class CommonCursorLoader extends AsyncTaskLoader<Cursor> {
 private Cursor mCursor;
 private Context context;
 private CursorLoaderWorker mLoadWorker;
 private Bundle mArguments;

 /**
  * The query itself is delegated to loadWorker, which runs on the background thread with args.
  */
 public CommonCursorLoader(Context context, Bundle args, CursorLoaderWorker loadWorker) {
  super(context);
  this.context = context;
  mArguments = args;

  mLoadWorker = loadWorker;
 }

 @Override
 public Cursor loadInBackground() {
  return mLoadWorker.loadCursor(context, mArguments);
 }

 @Override
 public void deliverResult(Cursor cursor) {
  if (isReset()) {
   // The loader has been reset; drop the held and incoming cursors.
   releaseResources(cursor);
   releaseResources(mCursor);
   mCursor = null;
  } else {
   Cursor oldCursor = mCursor;
   mCursor = cursor;

   // Invalidate the old cursor.
   if (oldCursor != null && oldCursor != mCursor) {
    releaseResources(oldCursor);
   }

   if (isStarted()) {
    // If the Loader is in a started state, deliver the results to the
    // client.  The superclass method does this for us.
    super.deliverResult(mCursor);
   }
  }
 }

 @Override
 protected void onStartLoading() {
  if (mCursor != null) {
   deliverResult(mCursor);
  }

  // Reload if the content changed or nothing has been loaded yet.
  boolean configChange = takeContentChanged();

  // takeContentChanged() also clears the flag, so it is read only once per start.
  if (configChange || mCursor == null) {
   forceLoad();
  }
 }

 @Override
 protected void onStopLoading() {
  cancelLoad();
 }

 @Override
 public void onCanceled(Cursor cursor) {
  // A cursor that finishes after cancellation is never delivered, so it is closed here to avoid
  // leaking it.
  releaseResources(cursor);
 }

 @Override
 protected void onReset() {
  super.onReset();
  onStopLoading();
  if (mCursor != null) {
   releaseResources(mCursor);
   mCursor = null;
  }
 }

 private void releaseResources(Cursor c) {
  // It is sufficient to simply close the Cursor instance
  // that we are using.
  if (c!= null && !c.isClosed()) {
   c.close();
  }
 }

 public interface CursorLoaderWorker {
  public Cursor loadCursor(Context context, Bundle args);
 }
}
