package app.autofill.parser

import android.app.PendingIntent
import android.app.slice.Slice
import android.app.slice.SliceSpec
import android.graphics.drawable.Icon
import android.net.Uri
import android.service.autofill.Dataset
import android.service.autofill.FillRequest
import android.service.autofill.InlinePresentation
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import android.widget.inline.InlinePresentationSpec

/**
 * Datasets shown as suggestions on the keyboard. Like the dropdown items, each one holds only
 * placeholder values and is locked behind the unlock activity's PendingIntent, which answers with
 * the real dataset.
 */
object DatasetFactory {

    /**
     * The suggestion for one account, on the index-th presentation spec the keyboard asked for.
     */
    fun createInlineDataset(
        ids: Array<AutofillId?>,
        remoteViews: RemoteViews,
        request: FillRequest,
        pendingIntent: PendingIntent,
        title: String,
        index: Int,
        icon: Icon
    ): Dataset.Builder {
        val specs = request.inlineSuggestionsRequest!!.inlinePresentationSpecs
        return lockedDataset(ids, remoteViews, pendingIntent, inlinePresentation(specs[index], pendingIntent, title, icon))
    }

    /**
     * The generic entry that opens the unlock activity's account list, on the keyboard's last
     * presentation spec (none when the keyboard asked for no inline suggestions or there is
     * nothing to show).
     */
    fun createDataset(
        ids: Array<AutofillId?>,
        remoteViews: RemoteViews,
        request: FillRequest,
        pendingIntent: PendingIntent,
        title: String?,
        icon: Icon?
    ): Dataset.Builder {
        val specs = request.inlineSuggestionsRequest?.inlinePresentationSpecs
        val inline = if (specs.isNullOrEmpty() || (title == null && icon == null)) {
            null
        } else {
            inlinePresentation(specs.last(), pendingIntent, title, icon)
        }
        return lockedDataset(ids, remoteViews, pendingIntent, inline)
    }

    private fun lockedDataset(
        ids: Array<AutofillId?>,
        remoteViews: RemoteViews,
        pendingIntent: PendingIntent,
        inline: InlinePresentation?
    ): Dataset.Builder {
        val builder = Dataset.Builder(remoteViews)
        if (inline != null) {
            builder.setInlinePresentation(inline)
        }
        for (id in ids) {
            builder.setValue(id!!, AutofillValue.forText("authentication"))
        }
        builder.setAuthentication(pendingIntent.intentSender)
        return builder
    }

    /**
     * The slice in the layout the keyboard's suggestion renderer reads (version 1 of the androidx
     * inline suggestion UI): start icon, title and the attribution intent.
     */
    private fun inlinePresentation(
        spec: InlinePresentationSpec,
        pendingIntent: PendingIntent,
        title: String?,
        icon: Icon?
    ): InlinePresentation {
        val slice = Slice.Builder(Uri.parse("inline.slice"), SliceSpec("androidx.autofill.inline.ui.version:v1", 1))
        if (icon != null) {
            slice.addIcon(icon, null, listOf("inline_start_icon"))
        }
        if (title != null) {
            slice.addText(title, null, listOf("inline_title"))
        }
        slice.addAction(pendingIntent, Slice.Builder(slice).addHints(listOf("inline_attribution")).build(), null)
        return InlinePresentation(slice.build(), spec, false)
    }
}
