/*
 * Receives the outcome of a login or islogin request from AccountManager.
 */
package com.dallania.account;

public interface LoginCallback {
    void onResult(boolean loggedIn);

    void onFailure();
}
