/*
 * Exposes the app's SQLite database of categories, places, events, a key store, spots, spot
 * images, articles, routes and geopoints through Android's content-provider interface. A static
 * UriMatcher maps each collection URI to an integer code, and every data method switches on that
 * code to pick a table. The joined place-events view is served only by query and getType; the
 * write methods reject it. The nested DatabaseHelper builds the current schema on a fresh install
 * and migrates older files step by step, and every provider method reaches the database through
 * it. Writes call notifyChange so cursors returned by query, which carry a notification URI, can
 * refresh.
 */
package selrolor.kultur.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import selrolor.kultur.thisted.GetContentActivity;

public class ThistedContentProvider extends ContentProvider {

    private static final String TAG = ThistedContentProvider.class
            .getSimpleName();

    /**
     * Match codes returned by sUriMatcher. Each must be distinct and must differ from
     * UriMatcher.NO_MATCH (-1), because every method's switch relies on them to choose a table.
     */
    private static final int EVENT_CATEGORIES = 1;
    private static final int PLACE_CATEGORIES = 2;
    private static final int PLACES = 3;
    private static final int EVENTS = 4;
    private static final int KEYSTORE = 5;
    private static final int PLACE_EVENTS = 6;
    private static final int SPOTS = 7;
    private static final int SPOT_IMAGES = 8;
    private static final int ARTICLES = 9;
    private static final int ROUTES = 10;
    private static final int GEOPOINTS = 11;

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion on
     * the next open. A matching if (oldVersion < n) step must be added there, and the CREATE
     * strings must be updated so fresh installs end with the same schema.
     */
    private static final int DATABASE_VERSION = 8;

    /**
     * These names must equal the table and view names written inside the CREATE strings in
     * DatabaseHelper. Queries use these constants, while creation uses the literal SQL, so
     * renaming only one side breaks every method for that table.
     */
    private static final String EVENT_CAT_TABLE_NAME = "event_categories";
    private static final String PLACE_CAT_TABLE_NAME = "place_categories";
    private static final String PLACES_TABLE_NAME = "places_table";
    private static final String EVENTS_TABLE_NAME = "events_table";
    private static final String KEYSTORE_TABLE_NAME = "keystore_table";
    private static final String PLACE_EVENTS_VIEW_NAME = "place_events_view";
    private static final String SPOTS_TABLE_NAME = "spots_table";
    private static final String SPOT_IMAGES_TABLE_NAME = "spot_images_table";

    /**
     * Only URIs with exactly this authority can match; every pattern below is registered under it.
     */
    public static final String AUTHORITY = "selrolor.kultur.providers.ThistedContentProvider";

    /**
     * Built once in the static block below and only read afterwards, so all provider instances
     * share it.
     */
    private static final UriMatcher sUriMatcher;
    /**
     * Assigned in onCreate. Every data method dereferences it, so none may run before the provider
     * is created.
     */
    private DatabaseHelper dbHelper;

    static {
        // NO_MATCH is the code returned for the root path and for any path not registered below.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        sUriMatcher
                .addURI(AUTHORITY, EventCategories.CONTENT_URI
                        .getLastPathSegment(), EVENT_CATEGORIES);
        sUriMatcher
                .addURI(AUTHORITY, PlaceCategories.CONTENT_URI
                        .getLastPathSegment(), PLACE_CATEGORIES);
        sUriMatcher.addURI(AUTHORITY, Places.CONTENT_URI.getLastPathSegment(),
                PLACES);
        sUriMatcher.addURI(AUTHORITY, KeyStore.CONTENT_URI
                .getLastPathSegment(), KEYSTORE);
        sUriMatcher.addURI(AUTHORITY, Events.CONTENT_URI.getLastPathSegment(),
                EVENTS);
        sUriMatcher.addURI(AUTHORITY, PlaceEvents.CONTENT_URI
                .getLastPathSegment(), PLACE_EVENTS);
        sUriMatcher.addURI(AUTHORITY, Spots.CONTENT_URI.getLastPathSegment(),
                SPOTS);
        sUriMatcher.addURI(AUTHORITY, SpotImages.CONTENT_URI
                .getLastPathSegment(), SPOT_IMAGES);
        sUriMatcher.addURI(AUTHORITY, ArticleModel.CONTENT_URI
                .getLastPathSegment(), ARTICLES);
        sUriMatcher
                .addURI(AUTHORITY, RouteModel.CONTENT_URI.getLastPathSegment(),
                        ROUTES);
        sUriMatcher.addURI(AUTHORITY, GeoPointModel.CONTENT_URI
                .getLastPathSegment(), GEOPOINTS);

    }

    /**
     * This class helps open, create, and upgrade the database file.
     * */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Kept only so onUpgrade can start an activity; the provider passes its own context here
         * from onCreate.
         */
        private Context context;

        public DatabaseHelper(Context context) {
            // SQLiteOpenHelper opens the file lazily on the first getReadableDatabase or
            // getWritableDatabase call. That call, not this constructor, is when onCreate or
            // onUpgrade runs.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // Builds the full current schema, so a fresh install never goes through onUpgrade. For
            // example, events_table already includes share_url_link and event_categories already
            // includes time_subscribed, which older files gain only through the upgrade steps.
            db.execSQL(ArticleModel.tableCreate);
            db.execSQL(tableCreateEventCategories);
            db.execSQL(tableCreatePlaceCategories);
            db.execSQL(tableCreateKeyStore);
            db.execSQL(tableCreatePlaces);
            db.execSQL(tableCreateEvents);
            db.execSQL(viewCreatePlaceEvents);
            db.execSQL(tableCreateSpots);
            db.execSQL(tableCreateSpotImages);
            db.execSQL(RouteModel.tableCreate);
            db.execSQL(GeoPointModel.tableCreate);

        }

        /**
         * The if blocks are not chained with else, so an old file runs every step above its
         * version, in order. A version 1 file gets all three steps. A version 2 file gets the
         * route and geopoint tables plus the time_subscribed column. Versions 3 to 7 get only the
         * column, and a file already at 8 never reaches here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Runs for every database created before version 2. The column is added before the view
            // is rebuilt because the view selects share_url_link, and SQLite resolves view columns
            // when the view is created.
            if (oldVersion < 2) {
                db
                        .execSQL("ALTER TABLE "
                                + EVENTS_TABLE_NAME
                                + " ADD COLUMN share_url_link");
                db.execSQL("DROP VIEW " + PLACE_EVENTS_VIEW_NAME);
                db.execSQL(viewCreatePlaceEvents);
                Log.i("DB UPDATED", "DB UPDATED FROM 1 TO 2");
            }
            if (oldVersion < 3) {
                // Files older than version 3 lack these two tables entirely; onCreate creates them
                // with the same strings for new installs.
                db.execSQL(RouteModel.tableCreate);
                db.execSQL(GeoPointModel.tableCreate);
                // Refetch all content so the new route and geopoint tables get filled
                Intent getEverythingAnew = new Intent(context,GetContentActivity.class);
                getEverythingAnew.putExtra("justFetch", true);
                // NEW_TASK is needed because the stored context is the provider's rather than an
                // Activity's, and Android will not start an activity from a non-Activity context
                // without this flag.
                getEverythingAnew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(getEverythingAnew);
            }
            if(oldVersion < 8){
                // ADD COLUMN without a default leaves the new column NULL in every existing row,
                // whereas fresh installs get the column from tableCreateEventCategories.
                db.execSQL("ALTER TABLE "
                        + EVENT_CAT_TABLE_NAME
                        + " ADD COLUMN time_subscribed INTEGER");
            }

        }

        /**
         * These strings are instance fields, set when the helper is constructed and shared by
         * onCreate and onUpgrade. COLLATE NOCASE makes comparisons and ORDER BY on the title and
         * tag columns ignore ASCII letter case.
         */
        String tableCreateEventCategories = "CREATE TABLE event_categories (_id INTEGER PRIMARY KEY AUTOINCREMENT,cat_id INTEGER,title TEXT COLLATE NOCASE,subscribed INTEGER,time_subscribed INTEGER,eventcat_parent INTEGER );";

        String tableCreatePlaceCategories = "CREATE TABLE place_categories (_id INTEGER PRIMARY KEY AUTOINCREMENT,cat_id INTEGER,placecat_parent INTEGER,tag TEXT COLLATE NOCASE);";

        String tableCreateKeyStore = "CREATE TABLE keystore_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,keystore_key INTEGER,keystore_object TEXT);";

        String tableCreatePlaces = "CREATE TABLE places_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,place_cat_id INTEGER,place_place_id INTEGER,place_image_url TEXT,place_tel TEXT,place_text TEXT,place_latitude TEXT,place_longitude TEXT,place_link_url TEXT,place_street TEXT,place_city TEXT,place_postcode INTEGER,place_time_created INTEGER,place_time_modified INTEGER,place_title TEXT COLLATE NOCASE,place_favorite INTEGER,place_ratings_one_star INTEGER,place_ratings_two_star INTEGER,place_ratings_three_star INTEGER,place_ratings_four_star INTEGER,place_ratings_five_star INTEGER,place_sin_lat_rad DOUBLE,place_sin_lon_rad DOUBLE,place_cos_lat_rad DOUBLE,place_cos_lon_rad DOUBLE);";

        String tableCreateEvents = "CREATE TABLE events_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,event_event_id INTEGER,event_cat_id INTEGER,event_parent_place_id INTEGER,event_price REAL,event_price_text TEXT,event_title TEXT COLLATE NOCASE,event_text TEXT,share_url_link TEXT,event_time_string TEXT,event_time_created INTEGER,event_time_modified INTEGER,event_time_start INTEGER,event_time_end INTEGER,event_starrings INTEGER,event_starred INTEGER,event_organizer_id INTEGER,event_organizer_title TEXT,event_type TEXT,event_type_id INTEGER, read_or_unread INTEGER );";

        /**
         * This is an inner join on event_parent_place_id = place_place_id. An event whose parent
         * id has no row in places_table is left out, and an event matching two places with the
         * same place_place_id appears twice. events_table._id is exposed as _id, so view row ids
         * are event ids, and the place's own _id is not included. A column added to either table
         * must also be added here, by dropping and recreating the view in onUpgrade as the version
         * 2 step does.
         */
        String viewCreatePlaceEvents = "CREATE VIEW place_events_view AS SELECT events_table._id AS _id, events_table.event_event_id,events_table.event_cat_id, events_table.event_parent_place_id,events_table.event_price,events_table.event_price_text,events_table.event_title,events_table.event_text,events_table.event_time_string,events_table.event_time_created,events_table.event_time_modified,events_table.event_time_start,events_table.event_time_end ,events_table.event_starrings,events_table.event_starred,events_table.event_type,events_table.event_type_id, events_table.read_or_unread, events_table.share_url_link, places_table.place_cat_id,places_table.place_place_id,places_table.place_image_url,places_table.place_tel,places_table.place_text,places_table.place_latitude,places_table.place_longitude,places_table.place_link_url,places_table.place_street,places_table.place_city,places_table.place_postcode,places_table.place_time_created,places_table.place_time_modified,places_table.place_title,places_table.place_favorite,places_table.place_sin_lat_rad,places_table.place_sin_lon_rad,places_table.place_cos_lat_rad,places_table.place_cos_lon_rad,places_table.place_ratings_one_star,places_table.place_ratings_two_star,places_table.place_ratings_three_star,places_table.place_ratings_four_star,places_table.place_ratings_five_star FROM events_table JOIN places_table ON events_table.event_parent_place_id = places_table.place_place_id;";

        String tableCreateSpots = "CREATE TABLE spots_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,spot_id INTEGER,category_spot_id INTEGER,spot_title TEXT,spot_modified INTEGER,spot_lat TEXT,spot_lon TEXT,spot_sin_lat_rad DOUBLE,spot_sin_lon_rad DOUBLE,spot_cos_lat_rad DOUBLE,spot_cos_lon_rad DOUBLE);";

        String tableCreateSpotImages = "CREATE TABLE spot_images_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,spot_image_id_number INTEGER,spot_user_id_for_image INTEGER,spot_user_name_for_image TEXT,spot_image_parent_id INTEGER,spot_image_url TEXT,spot_image_title TEXT,spot_image_category INTEGER,spot_ratings_one_star INTEGER,spot_ratings_two_star INTEGER,spot_ratings_three_star INTEGER,spot_ratings_four_star INTEGER,spot_ratings_five_star INTEGER,spot_time_created INTEGER,spot_time_modified INTEGER);";
    }

    /**
     * Deletes the rows matching where from the table chosen by the URI and returns how many were
     * removed. A null where deletes every row and returns their count. PLACE_EVENTS has no case
     * here, so deleting through it throws the same exception as an unknown URI.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;

        switch (sUriMatcher.match(uri)) {

            case EVENT_CATEGORIES:
                count = db.delete(EVENT_CAT_TABLE_NAME, where, whereArgs);
                break;

            case PLACE_CATEGORIES:
                count = db.delete(PLACE_CAT_TABLE_NAME, where, whereArgs);
                break;

            case PLACES:
                count = db.delete(PLACES_TABLE_NAME, where, whereArgs);
                break;

            case EVENTS:
                count = db.delete(EVENTS_TABLE_NAME, where, whereArgs);
                break;

            case KEYSTORE:
                count = db.delete(KEYSTORE_TABLE_NAME, where, whereArgs);
                break;

            case SPOTS:
                count = db.delete(SPOTS_TABLE_NAME, where, whereArgs);
                break;

            case SPOT_IMAGES:
                count = db.delete(SPOT_IMAGES_TABLE_NAME, where, whereArgs);
                break;
            case ARTICLES:
                count = db
                        .delete(ArticleModel.TABLE_NAME, where, whereArgs);
                break;
            case ROUTES:
                count = db.delete(RouteModel.TABLE_NAME, where, whereArgs);
                break;
            case GEOPOINTS:
                count = db
                        .delete(GeoPointModel.TABLE_NAME, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The URI passed in is notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {

        // This check alone rejects unknown URIs. Every registered code has a case below, so the
        // default branch is not reached.
        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        switch (sUriMatcher.match(uri)) {

            case EVENT_CATEGORIES:
                return EventCategories.getContentType();

            case PLACE_CATEGORIES:
                return PlaceCategories.getContentType();

            case PLACES:
                return Places.getContentType();

            case EVENTS:
                return Events.getContentType();

            case KEYSTORE:
                return KeyStore.getContentType();

            case PLACE_EVENTS:
                return PlaceEvents.getContentType();

            case SPOTS:
                return Spots.getContentType();

            case SPOT_IMAGES:
                return SpotImages.getContentType();

            case ARTICLES:
                return ArticleModel.getContentType();

            case ROUTES:
                return RouteModel.getContentType();
            case GEOPOINTS:
                return GeoPointModel.getContentType();

            default:
                throw new IllegalArgumentException("Unknown URI 2" + uri);

        }
    }

    /**
     * Inserts one row and returns the collection URI with the new row id appended. For example, an
     * event stored with rowId 42 yields Events.CONTENT_URI with /42 added. Unlike delete, update
     * and bulkInsert, this method notifies that item URI rather than the URI passed in.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        // This check runs first, so an unknown URI fails with IllegalArgumentException before a
        // writable database is opened. A registered code without a case below, such as
        // PLACE_EVENTS, reaches the SQLException in the default branch instead.
        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {

            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;

        // The caller's ContentValues are copied, and null becomes an empty set. With a null
        // nullColumnHack, an empty set makes the insert fail and land in the rowId == -1 check.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long rowId = -1;
        Uri thisuri = null;

        switch (sUriMatcher.match(uri)) {

            case EVENT_CATEGORIES:

                rowId = db.insert(EVENT_CAT_TABLE_NAME, null, values);
                thisuri = ContentUris
                        .withAppendedId(EventCategories.CONTENT_URI, rowId);

                break;

            case PLACE_CATEGORIES:

                rowId = db.insert(PLACE_CAT_TABLE_NAME, null, values);
                thisuri = ContentUris.withAppendedId(
                        PlaceCategories.CONTENT_URI, rowId);

                break;

            case PLACES:

                rowId = db.insert(PLACES_TABLE_NAME, null, values);
                thisuri = ContentUris.withAppendedId(Places.CONTENT_URI, rowId);

                break;

            case EVENTS:

                rowId = db.insert(EVENTS_TABLE_NAME, null, values);
                thisuri = ContentUris.withAppendedId(Events.CONTENT_URI, rowId);

                break;

            case KEYSTORE:

                rowId = db.insert(KEYSTORE_TABLE_NAME, null, values);
                thisuri = ContentUris
                        .withAppendedId(KeyStore.CONTENT_URI, rowId);

                break;

            case SPOTS:

                rowId = db.insert(SPOTS_TABLE_NAME, null, values);
                thisuri = ContentUris.withAppendedId(Spots.CONTENT_URI, rowId);

                break;

            case SPOT_IMAGES:

                rowId = db.insert(SPOT_IMAGES_TABLE_NAME, null, values);
                thisuri = ContentUris.withAppendedId(SpotImages.CONTENT_URI,
                        rowId);
                break;

            case ARTICLES:
                rowId = db.insert(ArticleModel.TABLE_NAME, null, values);
                thisuri = ContentUris.withAppendedId(ArticleModel.CONTENT_URI,
                        rowId);
                break;
            case ROUTES:
                rowId = db.insert(RouteModel.TABLE_NAME, null, values);
                thisuri = ContentUris.withAppendedId(RouteModel.CONTENT_URI,
                        rowId);
                break;
            case GEOPOINTS:
                rowId = db.insert(GeoPointModel.TABLE_NAME, null, values);
                thisuri = ContentUris.withAppendedId(GeoPointModel.CONTENT_URI,
                        rowId);
                break;
            default:
                throw new SQLException("No match - Failed to insert row into "
                        + uri);
        }

        // SQLiteDatabase.insert returns -1 on failure instead of throwing. At that point thisuri
        // already ends in -1 and is discarded by the throw.
        if (rowId == -1) {
            throw new SQLException("Insertion error: " + uri);
        }
        getContext().getContentResolver().notifyChange(thisuri, null);
        return thisuri;
    }

    /**
     * Inserts every entry in one transaction and returns values.length. If any row fails,
     * insertOrThrow or the newID check throws, endTransaction runs without
     * setTransactionSuccessful, and the whole batch is rolled back. An empty array commits nothing
     * and returns 0, without the URI ever being checked.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();

        // Matched once outside the loop, since every row in the batch goes to the same table.
        int uriMatch = sUriMatcher.match(uri);

        sqlDB.beginTransaction();

        try {
            // Declared outside the loop and never reset, so the check below matters only when no
            // case ran. For an unmatched code or PLACE_EVENTS, the first row leaves it at -1, and
            // the check throws.
            long newID = -1;
            for (ContentValues cv : values) {
                switch (uriMatch) {

                    case EVENT_CATEGORIES:

                        newID = sqlDB.insertOrThrow(EVENT_CAT_TABLE_NAME, null,
                                cv);

                        break;

                    case PLACE_CATEGORIES:

                        newID = sqlDB.insertOrThrow(PLACE_CAT_TABLE_NAME, null,
                                cv);

                        break;

                    case PLACES:

                        newID = sqlDB.insertOrThrow(PLACES_TABLE_NAME, null, cv);

                        break;

                    case EVENTS:

                        newID = sqlDB.insertOrThrow(EVENTS_TABLE_NAME, null, cv);

                        break;

                    case KEYSTORE:

                        newID = sqlDB.insertOrThrow(KEYSTORE_TABLE_NAME, null,
                                cv);

                        break;

                    case SPOTS:

                        newID = sqlDB.insertOrThrow(SPOTS_TABLE_NAME, null, cv);

                        break;

                    case SPOT_IMAGES:

                        newID = sqlDB
                                .insertOrThrow(SPOT_IMAGES_TABLE_NAME, null, cv);

                        break;
                    case ARTICLES:
                        newID = sqlDB.insertOrThrow(ArticleModel.TABLE_NAME,
                                null, cv);
                        break;
                    case ROUTES:
                        newID = sqlDB
                                .insertOrThrow(RouteModel.TABLE_NAME, null, cv);
                        break;
                    case GEOPOINTS:
                        newID = sqlDB.insertOrThrow(GeoPointModel.TABLE_NAME,
                                null, cv);
                        break;
                    default:
                        break;
                }
                if (newID <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
            }

            // Success must be marked before endTransaction in the finally block, or the batch is
            // rolled back. Notification is sent once for the whole batch, not once per row.
            sqlDB.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);
            return values.length;

        } finally {
            sqlDB.endTransaction();
        }
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper, so provider startup does not open or migrate the database.
        // Returning true reports that the provider loaded.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // SQLiteOpenHelper normally returns the same connection as the writable one, falling back
        // to read-only only when the file cannot be opened for writing.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;

        switch (sUriMatcher.match(uri)) {

            case EVENT_CATEGORIES:

                c = db.query(EVENT_CAT_TABLE_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;

            case PLACE_CATEGORIES:

                c = db.query(PLACE_CAT_TABLE_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;

            case PLACES:

                c = db.query(PLACES_TABLE_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;

            case EVENTS:

                c = db.query(EVENTS_TABLE_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;

            case KEYSTORE:

                c = db.query(KEYSTORE_TABLE_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;

            case PLACE_EVENTS:

                // The joined view can be read only here, since the write methods have no
                // PLACE_EVENTS case.
                c = db.query(PLACE_EVENTS_VIEW_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;

            case SPOTS:

                c = db.query(SPOTS_TABLE_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;

            case SPOT_IMAGES:

                c = db.query(SPOT_IMAGES_TABLE_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case ARTICLES:
                c = db.query(ArticleModel.TABLE_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case ROUTES:
                c = db.query(RouteModel.TABLE_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case GEOPOINTS:
                c = db.query(GeoPointModel.TABLE_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Ties the cursor to this URI, so a later notifyChange on the same URI from delete, update
        // or bulkInsert tells its observers to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    /**
     * Applies values to the rows matching where and returns the count from SQLiteDatabase.update.
     * A null where updates every row. Every registered code except PLACE_EVENTS assigns count, and
     * PLACE_EVENTS throws as unknown, so the -1 start value is never returned.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = -1;

        switch (sUriMatcher.match(uri)) {

            case EVENT_CATEGORIES:

                count = db.update(EVENT_CAT_TABLE_NAME, values, where,
                        whereArgs);
                break;

            case PLACE_CATEGORIES:

                count = db.update(PLACE_CAT_TABLE_NAME, values, where,
                        whereArgs);
                break;

            case PLACES:

                count = db.update(PLACES_TABLE_NAME, values, where, whereArgs);
                break;

            case EVENTS:

                count = db.update(EVENTS_TABLE_NAME, values, where, whereArgs);
                break;

            case KEYSTORE:

                count = db.update(KEYSTORE_TABLE_NAME, values, where, whereArgs);
                break;

            case SPOTS:

                count = db.update(SPOTS_TABLE_NAME, values, where, whereArgs);
                break;

            case SPOT_IMAGES:

                count = db.update(SPOT_IMAGES_TABLE_NAME, values, where,
                        whereArgs);
                break;
            case ARTICLES:
                count = db.update(ArticleModel.TABLE_NAME, values, where,
                        whereArgs);
                break;
            case ROUTES:
                count = db.update(RouteModel.TABLE_NAME, values, where,
                        whereArgs);
                break;
            case GEOPOINTS:
                count = db.update(GeoPointModel.TABLE_NAME, values, where,
                        whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Sent even when no row changed, using the URI passed in.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * The file name given to SQLiteOpenHelper. Changing it makes the helper create a new, empty
     * database instead of upgrading the existing file.
     */
    public static final String DATABASE_NAME = "culture.db";
}
