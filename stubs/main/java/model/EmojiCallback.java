// Stand-in for an invented library name (emoji2 EmojiCompat.MetadataRepoLoaderCallback, plus WorkManager CancelWorkRunnable.cancel); only the members the app's merged runnables call.
package model;

public abstract class EmojiCallback {
  public abstract void onLoaded(com.google.firebase.messaging.u_2 repo);

  public abstract void onFailed(Throwable t);

  public static void cancelById(androidx.work.impl.WorkManagerImpl controller, String workSpecId) { throw new UnsupportedOperationException("stand-in"); }
}
