/*
 * Stand-in for the engine's native side (the "Game" library, not in this repository): Robolectric
 * shadows that receive every `native` callback of the Java layer in place of the native code, and
 * keep each call, by name, with its arguments, so that a run can show what native code heard.
 */
package com.galreto.standin;

import com.galreto.android_billing_v3.FBNBillingClient;
import com.galreto.android_billing_v3.util.PurchaseItem;
import com.galreto.android_billing_v3.util.Sku;
import com.galreto.engine.FbnHelper;
import com.galreto.facebook.FbnFacebook;
import com.galreto.httpHelper.FbnHttpObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Engine {

    /** Each call as { name, arguments... }, in the order received. */
    public static final List<Object[]> calls = new ArrayList<>();

    static synchronized void received(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
    }

    /** The calls received under name, each as its arguments. */
    public static synchronized List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) found.add(Arrays.copyOfRange(call, 1, call.length));
        }
        return found;
    }

    /** The arguments of the last call received under name, or null. */
    public static Object[] last(String name) {
        List<Object[]> found = calls(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public static synchronized void clear() {
        calls.clear();
    }

    @Implements(FBNBillingClient.class)
    public static class Billing {
        @Implementation
        protected static void cppInitializedCallback(Boolean state) {
            received("cppInitializedCallback", state);
        }

        @Implementation
        protected static void cppRequestDetailsCallback(Sku[] skuDetails) {
            received("cppRequestDetailsCallback", (Object) skuDetails);
        }

        @Implementation
        protected static void cppPurchaseCallback(int responseCode, PurchaseItem[] details) {
            received("cppPurchaseCallback", responseCode, details);
        }

        @Implementation
        protected static void cppPurchaseFailedCallback(int responseCode) {
            received("cppPurchaseFailedCallback", responseCode);
        }

        @Implementation
        protected static void cppConsumeCallback(int responseCode, PurchaseItem details) {
            received("cppConsumeCallback", responseCode, details);
        }

        @Implementation
        protected static void cppRequestRestoreCallback(PurchaseItem[] details) {
            received("cppRequestRestoreCallback", (Object) details);
        }
    }

    @Implements(FbnFacebook.class)
    public static class Facebook {
        @Implementation
        protected static void onSuccess() {
            received("onSuccess");
        }

        @Implementation
        protected static void onCancel() {
            received("onCancel");
        }

        @Implementation
        protected static void onError() {
            received("onError");
        }

        @Implementation
        protected static void onUserDataReceived(String[] keyValue) {
            received("onUserDataReceived", (Object) keyValue);
        }
    }

    @Implements(FbnHttpObject.class)
    public static class Http {
        @Implementation
        protected void Response(byte[] response, int id) {
            received("Response", response, id);
        }

        @Implementation
        protected void Fail(int id) {
            received("Fail", id);
        }
    }

    @Implements(FbnHelper.class)
    public static class Helper {
        @Implementation
        protected static void reciveIDFAAsync(String idfa) {
            received("reciveIDFAAsync", idfa);
        }
    }
}
