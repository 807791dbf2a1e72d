/*
 * Turns a file rename into a ContentProviderOperation that updates rows under a fixed target URI.
 * Info carries the old and new paths and media-store ids. createOperation fixes the operation type
 * and target, and subclasses fill in the values and selection in initOperationBuilder.
 */
package com.teltario.gallery.provider;

import android.content.ContentProviderOperation;
import android.net.Uri;

public abstract class AbstractRenameResolver {
    private final Uri mTargetUri;
    
    
    public static final class Info {
        /**
         * Returns null instead of an Info when the path did not change or either id is negative,
         * so callers must check for null; for example, ("/a.jpg", "/a.jpg", 3, 4) gives null. A
         * null oldAbsPath throws NullPointerException.
         */
        public static Info newInstance(String oldAbsPath, String newAbsPath, long oldId, long newId) {
            if (oldAbsPath.equals(newAbsPath) || oldId < 0 || newId < 0) {
                return null;
            }
            
            return new Info(oldAbsPath, newAbsPath, oldId, newId);
        }
        
        public final String oldAbsPath;
        public final String newAbsPath;
        public final long oldMediaStoreId;
        public final long newMediaStoreId;
        
        private Info(String oldAbsPath, String newAbsPath, long oldMediaStoreId, long newMediaStoreId) {
            this.oldAbsPath = oldAbsPath;
            this.newAbsPath = newAbsPath;
            this.oldMediaStoreId = oldMediaStoreId;
            this.newMediaStoreId = newMediaStoreId;
        }
        
        @Override
        public String toString() {
            return super.toString() + ":{(" + oldMediaStoreId + ") " + oldAbsPath + " --> (" + newMediaStoreId + ") " + newAbsPath + "}";
        }
    }
    
    
    protected AbstractRenameResolver(Uri targetUri) {
        mTargetUri = targetUri;
    }
    
    
    /**
     * Final, so every resolver produces an update against mTargetUri; info reaches the subclass
     * unchecked.
     */
    public final ContentProviderOperation createOperation(Info info) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(mTargetUri);
        initOperationBuilder(builder, info);
        return builder.build();
    }
    
    protected abstract void initOperationBuilder(ContentProviderOperation.Builder builder, Info info);
}
