/*
 * Stand-in for the cloud sign-in service, which is not rebuilt here: signIn signs this machine's
 * user in at once under one local account, so that the app's sign-in and pending-operation path
 * runs; nothing is asked of any server.
 */
package clouddrive;

/**
 * The account signed in to the cloud drive.
 */
public final class CloudSignIn {

    public static final String LOCAL_ACCOUNT = "local";

    public interface Callback {
        void onSignedIn(String account);
    }

    private static String account;

    private CloudSignIn() {
    }

    /**
     * The signed-in account, or null before a sign-in.
     */
    public static synchronized String getSignedInAccount() {
        return account;
    }

    /**
     * Signs in and calls back with the account, on the caller's thread.
     */
    public static void signIn(Callback callback) {
        synchronized (CloudSignIn.class) {
            account = LOCAL_ACCOUNT;
        }
        callback.onSignedIn(LOCAL_ACCOUNT);
    }
}
