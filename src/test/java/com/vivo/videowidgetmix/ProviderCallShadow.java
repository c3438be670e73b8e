package com.vivo.videowidgetmix;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The platform hands ContentResolver.call(Uri, ...) to the provider's call(authority, ...), which
 * VideoDatabaseProvider overrides; Robolectric's resolver skips to call(method, ...). Named in
 * robolectric.properties, so the start and every test reach the provider as the launcher does.
 */
@Implements(ContentResolver.class)
public class ProviderCallShadow extends ShadowContentResolver {
    @Implementation
    @Override
    protected Bundle call(Uri uri, String method, String arg, Bundle extras) {
        return getProvider(uri).call(uri.getAuthority(), method, arg, extras);
    }
}
