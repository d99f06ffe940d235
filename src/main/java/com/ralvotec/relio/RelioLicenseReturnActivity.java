/*
 * Handles a relio-scheme return link: it pulls the order from the link and, when the client is
 * configured, opens RelioLicenseActivity with that order. It then always finishes, swallowing
 * runtime errors so the finish still runs.
 */
package com.ralvotec.relio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class RelioLicenseReturnActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            String order = orderFrom(getIntent() == null ? null : getIntent().getData());
            if (order != null && new RelioLicenseClient(this).configured()) startActivity(new Intent(this, RelioLicenseActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(RelioLicenseActivity.EXTRA_RETURN_ORDER, order));
        } catch (RuntimeException ignored) {}
        finish();
    }

    /**
     * Null unless the URI has host license and path /return; for a matching link, the order when
     * it is 20 to 64 URL-safe characters, otherwise an empty string.
     */
    static String orderFrom(Uri data) {
        if (data == null || data.isOpaque() || !"relio".equals(data.getScheme()) || !"license".equals(data.getHost()) || !"/return".equals(data.getPath())) return null;
        String order = data.getQueryParameter("order");
        return order != null && order.matches("[A-Za-z0-9_-]{20,64}") ? order : "";
    }
}
