/*
 * Builds a localized help link on click and hands it to the autofill view's text callback. The app
 * language from LocaleHelper is mapped to a numeric language code, falling back to the en-US code
 * for anything unlisted. That code, as decimal text, is formatted into a string resource together
 * with fixed product, version and topic values.
 */
package app.pin;

import android.content.Context;
import android.view.View;

import com.elrilio.android.sdk.R;
import com.elrilio.android.sdk.ui.views.EnableAutoFillView;

import app.webutil.LocaleHelper;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class HelpLinkClickListener implements View.OnClickListener {
    public final Context context;
    public final EnableAutoFillView view;

    public HelpLinkClickListener(Context context, EnableAutoFillView view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        Context context = this.context;
        EnableAutoFillView view = this.view;
        int DEFAULT_VALUE_ = EnableAutoFillView.DEFAULT_VALUE;

        // These are Kotlin null checks on the captured context and view; if either is null, the
        // click throws before any work is done.
        Intrinsics.checkNotNullParameter(context, "$context");
        Intrinsics.checkNotNullParameter(view, "this$0");

        String localeUpper = LocaleHelper.getLanguage(context);
        // Plain "en" and a missing language both become "en-US" before the lookup. areEqual
        // accepts null, but the null test must still run here so that hashCode below is never
        // called on null.
        if (Intrinsics.areEqual(localeUpper, "en") || localeUpper == null)
            localeUpper = "en-US";

        // Maps the language tag to its Windows LCID; 1033 (en-US) is the fallback
        Integer langCode;
        // A switch on a string compares hash codes first and then calls equals, so each case label
        // is the hash of the tag it checks. For "de" the hash is 100*31+101 = 3201, and the equals
        // check gives 1031. A tag whose hash matches a case but whose text differs gets 1033, as
        // does a tag with no case.
        switch (localeUpper.hashCode()) {
            // Tags match exactly and case-sensitively: "BG" or "De" hash to values with no case
            // and end up with 1033.
            case 3141:
                if (!localeUpper.equals("bg"))
                    langCode = 1033;
                else
                    langCode = 1026;
                break;
            case 3184:
                if (!localeUpper.equals("cs"))
                    langCode = 1033;
                else
                    langCode = 1029;
                break;
            case 3197:
                if (!localeUpper.equals("da"))
                    langCode = 1033;
                else
                    langCode = 1030;
                break;
            case 3201:
                if (!localeUpper.equals("de"))
                    langCode = 1033;
                else
                    langCode = 1031;
                break;
            case 3239:
                if (!localeUpper.equals("el"))
                    langCode = 1033;
                else
                    langCode = 1032;
                break;
            case 3241:
                if (!localeUpper.equals("en"))
                    langCode = 1033;
                else
                    langCode = 1033;
                break;
            // Plain "es" gives 3082 while "es-CL" gives 13322, so a region suffix can change the
            // code.
            case 3246:
                if (!localeUpper.equals("es"))
                    langCode = 1033;
                else
                    langCode = 3082;
                break;
            case 3247:
                if (!localeUpper.equals("et"))
                    langCode = 1033;
                else
                    langCode = 1061;
                break;
            case 3267:
                if (!localeUpper.equals("fi"))
                    langCode = 1033;
                else
                    langCode = 1035;
                break;
            case 3276:
                if (!localeUpper.equals("fr"))
                    langCode = 1033;
                else
                    langCode = 1036;
                break;
            case 3325:
                if (!localeUpper.equals("he"))
                    langCode = 1033;
                else
                    langCode = 1037;
                break;
            case 3338:
                if (!localeUpper.equals("hr"))
                    langCode = 1033;
                else
                    langCode = 1050;
                break;
            case 3341:
                if (!localeUpper.equals("hu"))
                    langCode = 1033;
                else
                    langCode = 1038;
                break;
            case 3355:
                if (!localeUpper.equals("id"))
                    langCode = 1033;
                else
                    langCode = 1057;
                break;
            case 3371:
                if (!localeUpper.equals("it"))
                    langCode = 1033;
                else
                    langCode = 1040;
                break;
            case 3383:
                if (!localeUpper.equals("ja"))
                    langCode = 1033;
                else
                    langCode = 1041;
                break;
            case 3424:
                if (!localeUpper.equals("kk"))
                    langCode = 1033;
                else
                    langCode = 1087;
                break;
            case 3428:
                if (!localeUpper.equals("ko"))
                    langCode = 1033;
                else
                    langCode = 1042;
                break;
            case 3464:
                if (!localeUpper.equals("lt"))
                    langCode = 1033;
                else
                    langCode = 1063;
                break;
            case 3466:
                if (!localeUpper.equals("lv"))
                    langCode = 1033;
                else
                    langCode = 1062;
                break;
            case 3508:
                if (!localeUpper.equals("nb"))
                    langCode = 1033;
                else
                    langCode = 1044;
                break;
            case 3518:
                if (!localeUpper.equals("nl"))
                    langCode = 1033;
                else
                    langCode = 1043;
                break;
            case 3580:
                if (!localeUpper.equals("pl"))
                    langCode = 1033;
                else
                    langCode = 1045;
                break;
            case 3645:
                if (!localeUpper.equals("ro"))
                    langCode = 1033;
                else
                    langCode = 1048;
                break;
            case 3651:
                if (!localeUpper.equals("ru"))
                    langCode = 1033;
                else
                    langCode = 1049;
                break;
            case 3669:
                if (!localeUpper.equals("sh"))
                    langCode = 1033;
                else
                    langCode = 2074;
                break;
            case 3672:
                if (!localeUpper.equals("sk"))
                    langCode = 1033;
                else
                    langCode = 1051;
                break;
            case 3673:
                if (!localeUpper.equals("sl"))
                    langCode = 1033;
                else
                    langCode = 1060;
                break;
            case 3700:
                if (!localeUpper.equals("th"))
                    langCode = 1033;
                else
                    langCode = 1054;
                break;
            case 3710:
                if (!localeUpper.equals("tr"))
                    langCode = 1033;
                else
                    langCode = 1055;
                break;
            case 3734:
                if (!localeUpper.equals("uk"))
                    langCode = 1033;
                else
                    langCode = 1058;
                break;
            case 3763:
                if (!localeUpper.equals("vi"))
                    langCode = 1033;
                else
                    langCode = 1066;
                break;
            // Tags with a region match only as whole strings. "ar-EG" gives 3073, but "ar" alone
            // (hash 97*31+114 = 3121) has no case and gets 1033.
            case 93023166:
                if (!localeUpper.equals("ar-EG"))
                    langCode = 1033;
                else
                    langCode = 3073;
                break;
            case 96746984:
                if (!localeUpper.equals("es-CL"))
                    langCode = 1033;
                else
                    langCode = 13322;
                break;
            case 97640703:
                if (!localeUpper.equals("fr-CA"))
                    langCode = 1033;
                else
                    langCode = 3084;
                break;
            // Only "pt-BR" is listed for this language, so "pt" (hash 112*31+116 = 3588) and
            // "pt-PT" both fall through to 1033.
            case 106935481:
                if (!localeUpper.equals("pt-BR"))
                    langCode = 1033;
                else
                    langCode = 1046;
                break;
            // Likewise only "sv-SE" is listed, so a bare "sv" gets 1033.
            case 109766140:
                if (!localeUpper.equals("sv-SE"))
                    langCode = 1033;
                else
                    langCode = 1053;
                break;
            // Of the zh tags, only "zh-CN" and "zh-TW" are listed, giving 2052 and 1028; every
            // other zh tag gets 1033.
            case 115813226:
                if (!localeUpper.equals("zh-CN"))
                    langCode = 1033;
                else
                    langCode = 2052;
                break;
            case 115813762:
                if (!localeUpper.equals("zh-TW"))
                    langCode = 1033;
                else
                    langCode = 1028;
                break;
            // This branch is reached by "en-US", the tag that plain English and a missing language
            // were turned into, and by any tag without a case, so each gets 1033.
            default:
                langCode = 1033;
                break;
        }

        // The resource is formatted with four arguments in this order: a product name, "3", the
        // code as decimal text, and a topic. For "de", "1031" goes into the third slot.
        String url = context.getResources().getString(R.string.autofill_help_url, "password_manager", "3", langCode.toString(), "getting_started_app");
        // This is Kotlin's check on the formatted string; it throws if getString returned null.
        Intrinsics.checkNotNullExpressionValue(url, "context.resources.getStr\u2026icCode.toString(), topic)");

        // The listener is read at click time. With none set, the link is built and then dropped.
        Function1<String, Unit> callback = view.getTextListener();
        if (callback != null)
            callback.invoke(url);
    }
}
