/*
 * STAND-IN for the Facebook SDK's LoginManager (a sign-in service that can't be had here): only the
 * members the app calls. No Facebook session exists, so logging out has nothing to clear.
 */
package com.facebook.login;

public class LoginManager {
    private static LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void logOut() {
    }
}
