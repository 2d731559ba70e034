/*
 * Gives access to the guide's SQLite database through one lazily created helper bound to
 * MyApplication.appContext. The helper defines no schema, because onCreate and onUpgrade do
 * nothing, and each open turns write-ahead logging off.
 */
package app.guide;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torverex.fantamaster.MyApplication;

public class GuideDatabase extends SQLiteOpenHelper {

    private static GuideDatabase instance;

    private GuideDatabase(Context context) {
        super(context, "guida_asta_2025", null, 1);
    }

    /**
     * The first call creates the helper, and later calls return that same instance.
     */
    public static GuideDatabase getInstance() {
        if (instance == null)
            instance = new GuideDatabase(MyApplication.appContext);
        return instance;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.disableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
