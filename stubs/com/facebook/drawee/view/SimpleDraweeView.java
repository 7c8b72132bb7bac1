/*
 * Stand-in for the image library's view, which no registry serves under this name: shows the resource, or the image
 * that the request's http address serves, fetched off the main thread.
 */
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SimpleDraweeView extends ImageView {
	private Controller controller;

	/** What the view shows: a request's address, "res:///id" for a resource. */
	public static final class Controller {
		public final Uri uri;

		public Controller(Uri uri) {
			this.uri = uri;
		}
	}

	public SimpleDraweeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Controller getController() {
		return controller;
	}

	public void setController(final Controller controller) {
		this.controller = controller;
		if ("res".equals(controller.uri.getScheme())) {
			setImageResource(Integer.parseInt(controller.uri.getLastPathSegment()));
			return;
		}
		setImageDrawable(null);
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			try (InputStream in = new URL(controller.uri.toString()).openStream()) {
				final Bitmap bitmap = BitmapFactory.decodeStream(in);
				main.post(() -> {
					if (this.controller == controller) {
						setImageBitmap(bitmap);
					}
				});
			} catch (IOException ex) {
				Log.w("SimpleDraweeView", "image not loaded: " + controller.uri, ex);
			}
		}).start();
	}
}
