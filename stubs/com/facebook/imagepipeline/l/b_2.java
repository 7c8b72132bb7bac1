/* Stand-in for the image library's request builder, which no registry serves under this name. */
package com.facebook.imagepipeline.l;

import android.net.Uri;

public final class b_2 {
	private final Uri uri;

	private b_2(Uri uri) {
		this.uri = uri;
	}

	public static b_2 a(Uri uri) {
		return new b_2(uri);
	}

	public static b_2 a(int resId) {
		return new b_2(new Uri.Builder().scheme("res").path(String.valueOf(resId)).build());
	}

	/** Builds the request: the image's address. */
	public Uri a() {
		return uri;
	}
}
