/*
 * Opens the SQLite file that holds credential rows, creating the one table at schema version 1.
 */
package webauthn.virtual;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CredentialDbHelper extends SQLiteOpenHelper {
    public CredentialDbHelper(Context context) {
        // The version passed here is what SQLiteOpenHelper compares with the stored file to decide
        // when to call onUpgrade.
        super(context, "virtual_token.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        sqLiteDatabase.execSQL("create table vttable ( " +
                "credential_id text primary key," +
                " rpid text," +
                " user_handle text," +
                " key_name text," +
                " sign_counter integer," +
                " reg_date text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // An upgrade discards every stored credential row and rebuilds the empty table.
        sqLiteDatabase.execSQL("drop table vttable;");
        this.onCreate(sqLiteDatabase);
    }
}
