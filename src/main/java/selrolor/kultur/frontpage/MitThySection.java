/*
 * Holds front-page section data and provider count queries for the user's spots and unread
 * invitations. Each count method runs one ContentResolver query, takes the cursor's row count and
 * closes the cursor before returning.
 */
package selrolor.kultur.frontpage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import selrolor.kultur.inviationsystem.InvitationsAdapter;
import selrolor.kultur.providers.Events;
import selrolor.kultur.providers.KeyStore;
import selrolor.kultur.providers.SpotImages;
import selrolor.kultur.thisted.R;

public class MitThySection
    {
    
        /**
         * Parallel with subCatStrings: the image and the label at the same index form one
         * sub-category, three in all.
         */
        public static int[] subCatImgs =
                { R.drawable.mit_thy, R.drawable.vores_thy, R.drawable.invitationer };

        public static String[] subCatStrings =
                { "Mit Thy", "Vores Thy", "Min Profil" };

        /**
         * An Android ARGB color int; its top byte, 0xcc, makes it partly transparent.
         */
        public static int textViewBgColorTransp = 0xcc9e76b4;

        private static String[] spotColumns = new String[]
                { "_id", "spot_user_id_for_image" };
        private static String[] invColumns = new String[]
                { "_id", "read_or_unread" };

        /**
         * @param justMine
         *            : If true, count spots of currently logged in user,
         *            otherwise count spots of all downloaded users
         * @param context
         *            : current context
         * @return the number of matching spot images
         */
        public static int getSpotsCount(final boolean justMine, final Context context)
            {

                final ContentResolver cv = context.getContentResolver();
                Cursor totalSpotsCursor;
                // With justMine, the query matches the stored culture_user_id; otherwise it has no
                // selection and counts every spot image row.
                if (justMine)
                    {
                        final String userID = KeyStore.getValue("culture_user_id", "", context);
                        totalSpotsCursor = cv.query(SpotImages.CONTENT_URI, spotColumns, "spot_user_id_for_image = ?",
                                new String[]
                                    { userID }, null);
                    }
                else
                    {
                        totalSpotsCursor = cv.query(SpotImages.CONTENT_URI, spotColumns, null, new String[] {}, null);
                    }
                final int spotsCount = totalSpotsCursor.getCount();
                totalSpotsCursor.close();
                return spotsCount;
            }

        public static int getUnreadInvitationsCount(Context context)
            {
                ContentResolver cv = context.getContentResolver();
                Cursor totalEventsCursor;
                long currentTime = System.currentTimeMillis();
                // The subscription string is spliced directly after "in", so it must be a
                // parenthesised list. Events starting before the current time in milliseconds are
                // left out, as are rows with read_or_unread equal to 1.
                totalEventsCursor = cv.query(Events.CONTENT_URI, invColumns, "event_cat_id in "
                        + InvitationsAdapter.getSubscriptions(context) + " AND event_time_start > "
                        + currentTime + " AND read_or_unread != 1 ", null,  null);

                final int unread_events = totalEventsCursor.getCount();
                totalEventsCursor.close();
                return unread_events;
            }

    
    }
