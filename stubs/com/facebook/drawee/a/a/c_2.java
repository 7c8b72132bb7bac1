/* Stand-in for the image library's controller builder, which no registry serves under this name. */
package com.facebook.drawee.a.a;

import android.net.Uri;

import com.facebook.drawee.view.SimpleDraweeView.Controller;

public class c_2 {
	private Uri request;

	public c_2 a(Uri request) {
		this.request = request;
		return this;
	}

	/** The stand-in has no tap to retry: a failed image stays empty. */
	public c_2 a(boolean tapToRetry) {
		return this;
	}

	/** The stand-in keeps nothing of the old controller: each build shows its request anew. */
	public c_2 a(Controller oldController) {
		return this;
	}

	public Controller c() {
		return new Controller(request);
	}
}
