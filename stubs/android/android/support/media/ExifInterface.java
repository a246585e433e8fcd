// Stand-in for the support library's android.support.media.ExifInterface, which Picasso 2.71828
// calls (FileRequestHandler: new ExifInterface(path), getAttributeInt): com.android.support is not
// served here. It hands on to androidx.exifinterface's ExifInterface, which is in the build.
package android.support.media;

import java.io.IOException;

public class ExifInterface {
    private final androidx.exifinterface.media.ExifInterface exif;

    public ExifInterface(String filename) throws IOException {
        exif = new androidx.exifinterface.media.ExifInterface(filename);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }
}
