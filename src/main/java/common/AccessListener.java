package common;

/**
 * Told when write access to a storage location has been given.
 */
public interface AccessListener<T> {
    void onAccessGranted(T result);
}
