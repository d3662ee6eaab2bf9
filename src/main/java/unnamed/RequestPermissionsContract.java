/*
 * Permission-request contract: a builds an intent listing the permission names, b returns a map
 * only when every permission already checks as granted, and c turns the result intent's parallel
 * name and grant arrays into a map from name to granted flag.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RequestPermissionsContract extends r2 {

    public static final Companion Companion = new Companion(null);


    public Intent buildPermissionIntent(Context context, String[] input) {

        d50.e(context, "context");
        d50.e(input, "input");
        return Companion.newRequestIntent(input);
    }

    public r2.a checkPermissionsSync(Context context, String[] input) {
        d50.e(context, "context");
        d50.e(input, "input");

        // Stays false for an empty array, but that case returns before the loop.
        boolean allGranted = false;

        if (input.length == 0) {

            return new r2.a(xa0.d());

        }
        else {

            int count = input.length;
            int index = 0;

            while (index < count) {

                String permission = input[index];
                ++index;

                // A result of 0 counts as granted; the loop stops at the first permission that is
                // not, and null is then returned.
                if (zj.a(context, permission) == 0) {

                    allGranted = true;

                } else {
                    allGranted = false;
                    break;
                }
            }

            if (!allGranted) {
                return null;
            }

            // every permission is already granted, so each one maps to true
            Map grantedMap = new LinkedHashMap<>(cw0.a(wa0.a(input.length), 16));
            for (String permission : input) {
                qm0 entry = ab1.a(permission, Boolean.TRUE);
                grantedMap.put(entry.c(), entry.d());
            }
            return new r2.a(grantedMap);
        }
    }

    @Override
    public Map c(int resultCode, Intent intent) {
        // A cancelled result and a missing intent both give the same result as an empty request.
        if (resultCode != Activity.RESULT_OK) {
            return xa0.d();

        } else if (intent == null) {
            return xa0.d();

        } else {
            // These keys match the extra written by newRequestIntent, so the requested names come
            // back in the same order.
            String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
            int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
            if (grantResults != null && permissions != null) {
                Collection<Boolean> grantedFlags = new ArrayList<>(grantResults.length);
                for (int grantResult : grantResults) {
                    grantedFlags.add(grantResult == 0);
                }
                // Names and flags are paired by position: names {A, B} with results {0, -1} give A
                // to true and B to false.
                return xa0.g(kh.w(f9.h(permissions), grantedFlags));
            }
            return xa0.d();
        }
    }

    @Override
    public Intent a(Context context, Object input) {
        // The input is cast to String[], so any other type throws ClassCastException.
        return buildPermissionIntent(context, (String[]) input);
    }

    @Override
    public r2.a b(Context context, Object input) {
        return checkPermissionsSync(context, (String[]) input);
    }

    public static final class Companion {

        public Companion() {
        }

        /**
         * The argument is unused and only selects this overload.
         */
        public Companion(so marker) {
            this();
        }

        public final Intent newRequestIntent(String[] input) {
            d50.e(input, "input");
            Intent intent = (new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS"))
                    .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
            d50.d(intent, "Intent(ACTION_REQUEST_PE\u2026EXTRA_PERMISSIONS, input)");
            return intent;
        }
    }
}
