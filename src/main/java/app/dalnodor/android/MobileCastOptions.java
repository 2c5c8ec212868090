/*
 * Supplies the options the Cast framework reads to build its shared context. Receivers launch in
 * the locale the app resolves through FrameLocale, and ending a session stops the receiver
 * application.
 */
package app.dalnodor.android;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

/** Cast framework needs this provider to construct its application-scoped context. */
public final class MobileCastOptions implements OptionsProvider {
	@Override
	public CastOptions getCastOptions(Context context) {
		return new CastOptions.Builder()
			.setLaunchOptions(new LaunchOptions.Builder()
				.setLocale(FrameLocale.wrap(context).getResources().getConfiguration().getLocales().get(0))
				.build())
			.setReceiverApplicationId("YOUR_CAST_RECEIVER_APP_ID")
			.setStopReceiverApplicationWhenEndingSession(true)
			.build();
	}

	@Override
	public List<SessionProvider> getAdditionalSessionProviders(Context context) {
		// Null adds no session providers beyond the framework's own Cast provider.
		return null;
	}
}
