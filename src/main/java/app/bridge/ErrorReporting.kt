package app.bridge

import app.core.AutofillOptions
import app.core.ErrorHandler

/*
 * How the bridge and the callbacks joined to it report errors: through the options' error
 * handler.
 */

internal fun AutofillOptions.reporter(): ErrorHandler = errorHandler()

internal fun ErrorHandler.captureException(e: Exception) = logException(e)

internal fun ErrorHandler.report(e: Exception) = logException(e)
