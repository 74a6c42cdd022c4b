/*
 * Stand-in/replacement for the Android support library v7 (android.support.v7.app.AlertDialog): only its
 * Builder, under the short names the project calls, handing on to the framework's android.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog {

	private AlertDialog() {
	}

	public static class Builder {

		private final android.app.AlertDialog.Builder builder;

		public Builder(Context context) {
			builder = new android.app.AlertDialog.Builder(context);
		}

		/** setTitle(CharSequence) */
		public Builder a(CharSequence title) {
			builder.setTitle(title);
			return this;
		}

		/** setMessage(CharSequence) */
		public Builder b(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		/** setPositiveButton(CharSequence, OnClickListener) */
		public Builder a(CharSequence text, DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(text, listener);
			return this;
		}

		/** setNegativeButton(CharSequence, OnClickListener) */
		public Builder b(CharSequence text, DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(text, listener);
			return this;
		}

		/** setCancelable(boolean) */
		public Builder a(boolean cancelable) {
			builder.setCancelable(cancelable);
			return this;
		}

		/** show() */
		public android.app.AlertDialog c() {
			return builder.show();
		}
	}
}
