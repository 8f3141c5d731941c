/*
 * Gives the device's default locale, the locale the resources resolved to, a context set to a
 * chosen language, and the list of languages the app ships. getLanguages builds on wrapContext:
 * for each asset locale tag it makes a context in that tag's language and reads R.string.locale
 * there.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.feuertrutz.brandschutzatlas.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The language the app's resources are shown in.
 */
public class LocaleUtils {

    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    /** The locale that the resources resolved to. */
    public static Locale getLocale(Resources resources) {
        // Only the first, highest-priority entry of the configuration's locale list is returned.
        return resources.getConfiguration().getLocales().get(0);
    }

    /** A context whose resources are in the given language. */
    public static ContextWrapper wrapContext(Context context, String language) {
        // The configuration is copied, so the passed context's own configuration stays as it is.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return new ContextWrapper(context.createConfigurationContext(configuration));
    }

    /** The languages the app's resources are in: what their "locale" string is in each locale. */
    public static List<String> getLanguages(Context context) {
        List<String> languages = new ArrayList<>();
        for (String tag : context.getAssets().getLocales()) {
            String language = wrapContext(context, Locale.forLanguageTag(tag).getLanguage()).getString(R.string.locale);
            // Several tags can fall back to the same resources and so give the same string; each
            // string is kept once, in first-seen order.
            if (!languages.contains(language)) {
                languages.add(language);
            }
        }
        return languages;
    }
}
