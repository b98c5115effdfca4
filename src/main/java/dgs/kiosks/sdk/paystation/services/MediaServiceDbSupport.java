/*
 * Declares two tables on the given connection: one for media play lists and one for their media
 * files. A boolean property guards the declarations, so they run only while that property is not
 * true.
 */
package dgs.kiosks.sdk.paystation.services;

import eu.prideno.common.sdb.RecordsetDefaultValue;
import eu.prideno.common.sdb.RecordsetFieldType;
import eu.prideno.common.sdb.client.SdbClientConnection;

import java.io.IOException;

/**
 * Helper class to set up the database for the media streaming service
 */
public class MediaServiceDbSupport
{
    /**
     * Initializes the database if needed
     */
    public static void initializeMediaService(SdbClientConnection db) throws IOException
    {
        // Every field except Created is declared as a string, including Seconds and Repeats.
        // Created gets the current date and time as its default.
        if (!db.getPropertyBool("mediaListDbSupport.mediaPlayListDefined"))
        {
            //Make a list of tables used by the media service
            db
                .expectTable("MediaPlayList")
                .expectField("Name", RecordsetFieldType.StringField)
                .expectField("Url", RecordsetFieldType.StringField)
                .expectField("PlayListTime", RecordsetFieldType.StringField)
                .expectField("PlayListHash", RecordsetFieldType.StringField)
                .expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME);

            db
                .expectTable("MediaFile")
                .expectField("MediaPlayList", RecordsetFieldType.StringField)
                .expectField("LocalFile", RecordsetFieldType.StringField)
                .expectField("Type", RecordsetFieldType.StringField)
                .expectField("RemoteFile", RecordsetFieldType.StringField)
                .expectField("Seconds", RecordsetFieldType.StringField)
                .expectField("Repeats", RecordsetFieldType.StringField)
                .expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME);    
        }

        // The flag is set only after both declarations return, so an IOException from them leaves
        // it unset and the next call tries again. It is rewritten as true on every call.
        db.setProperty("mediaListDbSupport.mediaPlayListDefined", true);
    }
}
