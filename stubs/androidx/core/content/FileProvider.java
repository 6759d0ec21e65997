/*
 * Stand-in for AndroidX's FileProvider under the shrunk names that app.web.ExternalLinks calls:
 * a(context, authority).b(file) gives the content:// URI of a file in the app's cache, and the
 * provider that the manifest registers opens such a URI's file for reading.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    // The one root shared: the app's cache directory.
    public static final String CACHE_PATH = "cache";

    public static Paths a(Context context, String authority) {
        return new Paths(context.getCacheDir(), authority);
    }

    /**
     * Maps files under the cache directory to content URIs of one authority and back.
     */
    public static final class Paths {
        public final File root;
        public final String authority;

        public Paths(File root, String authority) {
            this.root = root;
            this.authority = authority;
        }

        // The file's path below the root; a file outside it is refused.
        public String relativePath(File file) {
            String rootPath = canonical(root);
            String path = canonical(file);
            if (!path.startsWith(rootPath + "/")) {
                throw new IllegalArgumentException("Failed to find configured root that contains " + path);
            }
            return path.substring(rootPath.length() + 1);
        }

        public Uri b(File file) {
            return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath("/" + CACHE_PATH + "/" + Uri.encode(relativePath(file), "/"))
                    .build();
        }

        public File fileFor(Uri uri) {
            String path = uri.getPath();
            String prefix = "/" + CACHE_PATH + "/";
            if (path == null || !path.startsWith(prefix)) {
                throw new IllegalArgumentException("Not a shared file: " + uri);
            }
            File file = new File(root, path.substring(prefix.length()));
            relativePath(file);
            return file;
        }
    }

    public static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
    }

    public Paths paths(Uri uri) {
        return new Paths(getContext().getCacheDir(), uri.getAuthority());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(paths(uri).fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String name = paths(uri).fileFor(uri).getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
