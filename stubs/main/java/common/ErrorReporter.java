// Stand-in for an invented library name (emoji2 DefaultEmojiCompatConfig.create, Room DBUtil.query and TypefaceCompatUtil.mmap); only the members the app's merged runnables call.
package common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import java.nio.MappedByteBuffer;

public class ErrorReporter {
  public static androidx.emoji2.text.o_2 createFontConfig(Context context) { throw new UnsupportedOperationException("stand-in"); }

  public static Cursor query(androidx.work.impl.WorkDatabase db, sqlite.SqlStatement statement) { throw new UnsupportedOperationException("stand-in"); }

  public static MappedByteBuffer mapFile(Context context, Uri uri) { throw new UnsupportedOperationException("stand-in"); }
}
