/*
 * Keeps favourite term ids and in-app product purchase flags in a local SQLite database. The
 * constructor clears the static created and upgraded flags and then opens the database through
 * OpenHelper, whose callbacks set those flags when the database is first created or its version is
 * raised. Favourites are read back newest first and turned into Terms through SharedClass, and
 * each product row holds a paid flag of 1 or 0. closeDB closes the statement and the database, so
 * it must be the last call.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DataHelper {
    public static final String KEY_WORD = SearchManager.SUGGEST_COLUMN_TEXT_1;
    public static final String KEY_DEFINITION = SearchManager.SUGGEST_COLUMN_TEXT_2;
    public static final String DATA = SearchManager.SUGGEST_COLUMN_INTENT_DATA;
    private SQLiteDatabase db;
    private static final String DATABASE_NAME = "englishkoreanflashcard.db";
    //Tables
    private static final String TABLE_NAME_FAVOURITE="favourite";
    private static final String TABLE_NAME_PAID="paid_product";
    //Versions
    private static final int DATABASE_VERSION = 1;
    private Context context;
    /**
     * These are static so that the static OpenHelper callbacks can set them; each construction
     * resets them.
     */
    private static boolean upgraded=false;
    private static boolean created=false;
    private boolean close=false;
    private static final String INSERT_FAV = "insert into " + TABLE_NAME_FAVOURITE+ "(tid, sentence, translate, pinyin, sound, insert_date) values (?,?,?,?,?,?)";
    private SQLiteStatement insertStmt_fav;

    public DataHelper(Context context) {
        this.context = context;
        // The flags are cleared before getWritableDatabase, because onCreate or onUpgrade runs
        // inside that call; clearing them afterwards would lose the result.
        this.upgraded=false;
        this.close=false;
        this.created=false;
        OpenHelper openHelper = new OpenHelper(this.context);
        this.db = openHelper.getWritableDatabase();
        this.insertStmt_fav = this.db.compileStatement(INSERT_FAV);
        Log.w("Debug","Inserted");
    }
    public boolean getUpgraded(){return this.upgraded;}
    public void closeDB(){this.insertStmt_fav.close();this.db.close();this.close=true;}
    public long addFav(Term term) {
        Date date=new Date();
        // In this format, sorting as text gives time order, which the "insert_date desc" queries
        // rely on.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ContentValues initialValues = new ContentValues();
            initialValues.put("tid", term.getId());
            initialValues.put("sentence", "");
            initialValues.put("translate", "");
            initialValues.put("pinyin", "");
            initialValues.put("sound", "");
            initialValues.put("insert_date",sdf.format(date));
            // tid is the primary key, so favouriting a term twice makes insert return -1 and
            // leaves the row unchanged; the other columns get empty strings to meet their not-null
            // rules.
            return this.db.insert(TABLE_NAME_FAVOURITE, null, initialValues);
    }
    public void deleteFav(String tid){
        this.db.delete(TABLE_NAME_FAVOURITE, "tid=?", new String[]{tid});
    }
    public void deleteAll() {
    }
    public boolean isFavourite(String tid){
        boolean result=false;
        // tid is the primary key, so at most one row matches, and a missing row gives false.
        Cursor cursor = this.db.query(TABLE_NAME_FAVOURITE, new String[] { "tid"},"tid=?", new String[]{String.valueOf(tid)}, null, null,
                null);
        if (cursor.moveToFirst()) {
            do {
                if(cursor.getString(0).equalsIgnoreCase(tid)){
                    result=true;
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return result;
    }
    public void retrivalFavourite(TermListAdapter adapter){
        Cursor cursor = this.db.query(TABLE_NAME_FAVOURITE, new String[] { "tid"},null, null, null, null,
                "insert_date desc");
        if (cursor.moveToFirst()) {
            do {
                // Ids that SharedClass no longer turns into a Term are deleted, so stale
                // favourites are removed while the list is filled.
                Term term=SharedClass.retrivalTerm(cursor.getString(0));

                if(term!=null) {
                    adapter.addTerm(term);
                }else{
                    deleteFav(cursor.getString(0));
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
    public long insertPaidProduct(String product_id,int paid){
        ContentValues initialValues = new ContentValues();
        initialValues.put("product_id", product_id);
        initialValues.put("paid",paid);
        // product_id is the primary key, so inserting the same id a second time returns -1;
        // isExistProduct tells whether a row is already there.
        return this.db.insert(TABLE_NAME_PAID, null, initialValues);
    }
    public void updatePaidProduct(String product_id){
        ContentValues values=new ContentValues();
        values.put("paid",1);
        // This changes an existing row only; an unknown product_id updates nothing.
        this.db.update(TABLE_NAME_PAID,values,"product_id=?",new String[]{String.valueOf(product_id)});
    }
    public void refundPaidProduct(String product_id){
        ContentValues values=new ContentValues();
        // Works like updatePaidProduct but sets the flag to 0.
        values.put("paid",0);
        this.db.update(TABLE_NAME_PAID,values,"product_id=?",new String[]{String.valueOf(product_id)});
    }
    public boolean isPaid(String product_id){
        boolean result=false;
        Cursor cursor = this.db.query(TABLE_NAME_PAID, new String[] { "paid"},"product_id=?", new String[]{String.valueOf(product_id)}, null, null,
                null);
        if (cursor.moveToFirst()) {
            do {
                // Only a stored 1 counts as paid; a missing row or a 0 gives false.
                if(cursor.getInt(0)==1){
                    result=true;
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return result;
    }
    public boolean isExistProduct(String product_id){
        boolean result=false;
        Cursor cursor = this.db.query(TABLE_NAME_PAID, new String[] { "product_id"},"product_id=?", new String[]{String.valueOf(product_id)}, null, null,
                null);
        if (cursor.moveToFirst()) {
            do {
                // Reports whether a row exists, whatever its paid value.
                if(cursor.getString(0)!=null){
                    result=true;
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return result;
    }


    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file doesn't exist yet, inside getWritableDatabase; it also
         * sets SharedClass's first-load flag.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table favourite (tid text primary key,  sentence text not null, translate text not null, pinyin text not null, sound text not null, insert_date date);");
            db.execSQL("create table paid_product (product_id text primary key,paid INTEGER);");
            created=true;
            SharedClass.first_load=true;
            SharedClass.appendLog("Debug Created Database");
        }

        /**
         * Runs only when the stored version is below DATABASE_VERSION; it just records the upgrade
         * and changes no tables.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if(oldVersion<newVersion) {
                upgraded = true;
            }
        }
    }
    public void deleteAllFav(){
        this.db.delete(TABLE_NAME_FAVOURITE,null, null);
    }
    public int checkFavNum(){
        int result=0;
        // Counts rows by fetching every tid; the sort order has no effect on the count.
        Cursor cursor = this.db.query(TABLE_NAME_FAVOURITE, new String[] { "tid"},null, null, null, null,
                "insert_date desc");
        result=cursor.getCount();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return result;
    }
}
