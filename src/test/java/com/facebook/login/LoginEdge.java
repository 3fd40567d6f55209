package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;

import java.util.Set;

/**
 * The test's hand at Facebook's login edge: reads the request that a login started, and makes the
 * answers that Facebook's login screen would hand back.
 */
public final class LoginEdge {

    private static LoginClient.Request request(Intent started) {
        return started.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
    }

    public static Set<String> permissions(Intent started) {
        return request(started).getPermissions();
    }

    public static Intent success(Intent started, AccessToken token) {
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request(started), token));
    }

    public static Intent error(Intent started) {
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createErrorResult(request(started), "denied", "no"));
    }
}
