/*
 * Implements the work behind an Android autofill service: a fill request's newest view structure
 * is parsed into a hint-to-node map, stored accounts whose domain matches the page are picked, and
 * datasets are returned that each open an authentication activity when chosen. A save request
 * packs the captured username, password and resolved domain into an intent for a save activity.
 * Both paths send exceptions to errorHandler, then report failure on API 29 and above or an empty
 * success below it. The shared requestCode counter gives every PendingIntent its own request code,
 * and FillHelpers is one instance shared by all objects through the companion.
 */
package app.autofill.parser

import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveInfo
import android.service.autofill.SaveRequest
import android.util.Log
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import data.AccountRepository
import com.elrilio.android.R

class PasswordAutoFillService(
    private val showSaveInfo: Boolean,
    private val inlineSuggestionsEnabled: Boolean,
    private val label: String?,
    private val placeholderText: String?,
    private val icon: Icon?,
    private val presentationTitle: String?,
    private val autoFillActivity: Class<*>,
    private val saveFeatureActivity: Class<*>,
    private val autoFillService: AutofillService
) {

    companion object {
        private val helpers = FillHelpers()
    }

    /**
     * Wraps the same service context as iconFetcher and supplies the accounts filtered in
     * handleFillRequest.
     */
    private var credentialProvider = CredentialProvider(autoFillService)
    private val iconFetcher = AccountRepository(autoFillService)

    /**
     * The hint names "username", "emailAddress" and "password" must match the keys produced by
     * StructureParser.buildHintMap, or the extras are simply left out.
     */
    fun handleSaveRequest(saveRequest: SaveRequest, saveCallback: SaveCallback) {
        try {
            val structure = helpers.getSaveStructure(saveRequest)
            val structureParser = StructureParser(structure)
            val hintMap = structureParser.buildHintMap()
            for (entry in hintMap.entries) {
                Log.v("FIELD", entry.key)
            }

            val intent = Intent(autoFillService, saveFeatureActivity)
            if (hintMap.containsKey("username")) {
                intent.putExtra("username", hintMap["username"]!!.autofillValue?.textValue.toString())
            }
            // Both hints write the same "username" extra, so when a form has both, the
            // emailAddress value is the one kept.
            if (hintMap.containsKey("emailAddress")) {
                intent.putExtra("username", hintMap["emailAddress"]!!.autofillValue?.textValue.toString())
            }
            if (hintMap.containsKey("password")) {
                intent.putExtra("password", hintMap["password"]?.autofillValue?.textValue.toString())
            }

            // The structure is fetched again from the request and, like the one already parsed,
            // comes from the last fill context.
            intent.putExtra("accountUrl", AccountUrlResolver.resolveDomain(autoFillService, structureParser, helpers.getSaveStructure(saveRequest)))

            intent.putExtra("method", "account-capture")
            // From API 28 the save activity is handed to the system as an IntentSender; older
            // versions start the activity directly and then report success with no sender.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pendingIntent = PendingIntent.getActivity(
                    autoFillService,
                    requestCode++,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                saveCallback.onSuccess(pendingIntent.intentSender)
            } else {
                autoFillService.startActivity(intent)
                saveCallback.onSuccess()
            }
        } catch (error: Exception) {
            // Below API 29 an error is still reported as success, so the system shows no failure
            // message.
            errorHandler?.invoke(error)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveCallback.onFailure("Auto fill error please contact support")
            } else {
                saveCallback.onSuccess()
            }
        }
    }

    /**
     * Tries the repository icon for the domain first and only renders the bundled default_key
     * drawable when that returns null.
     */
    suspend fun getIconForDomain(domain: String): Bitmap {
        var icon = iconFetcher.loadIcon(domain)
        if (icon == null) {
            icon = autoFillService.getDrawable(iconResId)?.let {
                val width = it.intrinsicWidth
                val height = it.intrinsicHeight
                if (it is BitmapDrawable) {
                    require(it.bitmap != null) { "bitmap is null" }
                    // A bitmap whose pixel size differs from the intrinsic size, e.g. 96x96
                    // against 48x48, is scaled to 48x48; an equal size reuses the bitmap
                    // unchanged.
                    return@let if (width == it.bitmap.width && height == it.bitmap.height) {
                        it.bitmap
                    } else {
                        Bitmap.createScaledBitmap(it.bitmap, width, height, true)
                    }
                } else {
                    // The current bounds are saved so they can be put back after drawing at 0,0
                    // with the intrinsic size, leaving the drawable as it was.
                    val clipBounds = it.bounds
                    val l = clipBounds.left
                    val t = clipBounds.top
                    val r = clipBounds.right
                    val b = clipBounds.bottom
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    it.setBounds(0, 0, width, height)
                    it.draw(Canvas(bitmap))
                    it.setBounds(l, t, r, b)
                    return@let bitmap
                }
            }
        }

        return icon!!
    }

    /**
     * Every dataset built here carries an authentication PendingIntent, so account values are
     * supplied by autoFillActivity only after the user picks an entry.
     */
    suspend fun handleFillRequest(request: FillRequest, callback: FillCallback) {
        try {

            val structure = helpers.getFillStructure(request)

            // Requests coming from an excluded package are answered with no datasets before any
            // parsing is done.
            if (AccountUrlResolver.isExcludedPackage(autoFillService.packageName, helpers.getFillStructure(request))){
                callback.onSuccess(null)
                return
            }

            val structureParser = StructureParser(structure)
            val hintMap = structureParser.buildHintMap()
            val domain = AccountUrlResolver.resolveDomain(autoFillService, structureParser, helpers.getFillStructure(request))

            // No recognised fields means there is nothing to fill, so a null response is sent.
            if (hintMap.isEmpty()) {
                callback.onSuccess(null)
                return
            }

            // ids and hints share one index order, so hints[i] names the field at ids[i] when both
            // arrays reach autoFillActivity.
            val ids = arrayOfNulls<AutofillId?>(hintMap.size)
            val hints = arrayOfNulls<String>(hintMap.size)

            var index = 0
            for (entry in hintMap.entries) {
                ids[index] = entry.value?.autofillId
                hints[index] = entry.key
                index++
            }

            val allCredentials = credentialProvider.getAccounts()

            // An empty domain yields no account entries, leaving only the generic entry that opens
            // the activity without an accountId.
            val credentials = if (domain != "") {
                allCredentials.filter { domainMatches(it.domain, domain) }
            } else {
                emptyList()
            }

            val dataSetBuilders = arrayListOf<Dataset.Builder>()

            var remoteViews = RemoteViews(autoFillService.packageName, remoteViewLayoutId)

            // One icon is fetched per request and reused for every entry in both the inline and
            // dropdown paths.
            val icon = getIconForDomain(domain);

            //inline
            // The dropdown stays in use when the keyboard asked for no inline suggestions.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && inlineSuggestionsEnabled && request.inlineSuggestionsRequest != null) {
                val inlineRequest = request.inlineSuggestionsRequest!!
                // The keyboard offers one presentation spec per slot, so matching accounts beyond
                // that count are dropped; with 3 specs and 5 matches only the first 3 are shown.
                val count = inlineRequest.inlinePresentationSpecs.size

                credentials.take(count).forEachIndexed { index, credential ->
                    val p = createPendingIntent(autoFillService, ids, hints, domain, credential.accountId)
                    val inlineIcon = Icon.createWithBitmap(icon);
                    dataSetBuilders.add(
                        DatasetFactory.createInlineDataset(
                            ids,
                            remoteViews,
                            request,
                            p,
                            credential.title,
                            index,
                            inlineIcon
                        )
                    )
                }

                // A final entry with a null accountId lets the user open the activity without
                // choosing one of the listed accounts.
                val pendingIntent = createPendingIntent(autoFillService, ids, hints, domain, null)
                dataSetBuilders.add(
                    DatasetFactory.createDataset(
                        ids,
                        remoteViews,
                        request,
                        pendingIntent,
                        presentationTitle,
                        this.icon
                    )
                )

            } else {
                for (credential in credentials) {
                    // A fresh RemoteViews per account keeps each entry's title separate, whereas
                    // the shared remoteViews below is only used for the generic entry.
                    val remoteView = RemoteViews(autoFillService.packageName, remoteViewLayoutId)
                    remoteView.setTextViewText(labelViewId, placeholderText)
                    remoteView.setImageViewBitmap(iconViewId, icon)
                    remoteView.setTextViewText(titleViewId, credential.title)

                    val dataSetBuilder = Dataset.Builder(remoteView)
                    val pendingI = createPendingIntent(autoFillService, ids, hints, domain, credential.accountId)
                    for (id in ids) {
                        // Every field gets the same fixed text, and the authentication sender set
                        // next replaces the dataset once the activity returns.
                        dataSetBuilder.setValue(id!!, AutofillValue.forText("authentication"))
                    }
                    dataSetBuilder.setAuthentication(pendingI.intentSender)
                    dataSetBuilders.add(dataSetBuilder)
                }
                // The generic entry has no default presentation; each field value carries
                // remoteViews, which shows label only when one was given.
                val dataSetBuilder = Dataset.Builder()
                val pendingIntent = createPendingIntent(autoFillService, ids, hints, domain, null)
                if (label != null) {
                    remoteViews.setTextViewText(labelViewId, label)
                }
                for (id in ids) {
                    dataSetBuilder.setValue(id!!, AutofillValue.forText("authentication"), remoteViews)
                }

                dataSetBuilder.setAuthentication(pendingIntent.intentSender)
                dataSetBuilders.add(dataSetBuilder)
            }

            // The ids array doubles as the set of fields watched for a save when showSaveInfo is
            // true.
            callback.onSuccess(helpers.buildFillResponse(dataSetBuilders, showSaveInfo, ids))
        } catch (error: Exception) {
            errorHandler?.invoke(error)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                callback.onFailure("Auto fill error please contact support")
            } else {
                callback.onSuccess(null)
            }
        }
    }

    /**
     * Increased after each PendingIntent, so no two intents share a request code; with
     * FLAG_UPDATE_CURRENT a repeated code would overwrite the earlier intent's extras.
     */
    private var requestCode = 0

    private fun domainMatches(storedDomain: String, domain: String): Boolean {
        val host = (Uri.parse(storedDomain).host ?: storedDomain.substringBefore('/')).lowercase()
        val target = domain.lowercase()
        // Matching is exact or by subdomain, so "login.example.com" matches "example.com", but
        // "badexample.com" does not because of the required leading dot.
        return host == target || host.endsWith(".$target")
    }

    /**
     * The extras ids, hints, domain and accountId are what autoFillActivity receives; accountId is
     * null for the generic entry.
     */
    private fun createPendingIntent(
        context: Context,
        ids: Array<AutofillId?>,
        hints: Array<String?>,
        domain: String?,
        accountId: String?
    ): PendingIntent {
        val intent = Intent(context, autoFillActivity)
        intent.putExtra("ids", ids)
        intent.putExtra("hints", hints)
        intent.putExtra("domain", domain)
        intent.putExtra("accountId", accountId)

        return PendingIntent.getActivity(
            context,
            requestCode++,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Stateless helpers, which is why one instance can be shared by every service object.
     */
    class FillHelpers {
        fun buildFillResponse(
            dataSetBuilders: List<Dataset.Builder>,
            showSaveInfo: Boolean,
            autoFillIds: Array<AutofillId?>
        ): FillResponse {
            val fillResponse = FillResponse.Builder()
            // One SaveInfo covers username, generic and password data for all parsed fields.
            if (showSaveInfo) {
                val saveInfoBuilder = SaveInfo.Builder(
                    SaveInfo.SAVE_DATA_TYPE_USERNAME
                            or SaveInfo.SAVE_DATA_TYPE_GENERIC
                            or SaveInfo.SAVE_DATA_TYPE_PASSWORD,
                    autoFillIds
                )
                fillResponse.setSaveInfo(saveInfoBuilder.build())
            }
            for (builder in dataSetBuilders) {
                fillResponse.addDataset(builder.build())
            }
            return fillResponse.build()
        }

        fun getFillStructure(request: FillRequest): AssistStructure {
            val contexts = request.fillContexts
            // Only the last fill context is used, which holds the structure of the current screen;
            // an empty list would throw and land in the caller's catch block.
            val latestContext = contexts[contexts.size - 1]
            return latestContext.structure
        }

        fun getSaveStructure(request: SaveRequest): AssistStructure {
            val contexts = request.fillContexts
            val latestContext = contexts[contexts.size - 1]
            return latestContext.structure
        }
    }


    private val remoteViewLayoutId: Int = R.layout.autofill_item3
    private val titleViewId: Int = R.id.title
    private val labelViewId: Int = R.id.label
    private val iconViewId: Int = R.id.imageView

    /**
     * Called with any exception caught in handleFillRequest or handleSaveRequest before the
     * callback is answered; null means errors are only reported through the callback.
     */
    var errorHandler: ((Exception) -> Unit)? = null

    /**
     * Drawable rendered by getIconForDomain when the repository has no icon for the domain.
     */
    private val iconResId: Int = R.drawable.default_key
}
