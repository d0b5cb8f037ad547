/*
 * Checks each PIN entry on a PinScreen and drives its create, re-enter and verify flow. Each call
 * gets the whole current input and updates the sequence check, the repeat check and the length
 * indicator. At exactly four digits it rejects a weak PIN on the create screen, stores a new PIN
 * and switches to re-entry, compares a re-entry with the stored PIN, or passes the PIN to the
 * verify listener. A longer input restarts entry with its fifth character.
 */
package app.pin

import android.content.Context
import com.elrilio.android.sdk.R
import com.elrilio.android.sdk.ui.views.PinScreen
import androidx.core.content.ContextCompat

/**
 * Acts as a (String) -> Unit callback, so each change to the typed value is passed in full to
 * invoke.
 */
public class PinEntryHandler(
    private val pinScreen: PinScreen,
    private val context: Context
) : (String) -> Unit {

    override fun invoke(input: String) {
        val charList = input.map {Character.getNumericValue(it)}
        val reversedCharList = charList.reversed()

        // Detects ascending (1234) or descending (4321) runs of digits.
        var isSpecialEntrySeq = true
        var isSpecialExitSeq = true
        for (i in charList.indices) {
            if (i < charList.size - 1) {
                // For "1234" every next digit is the previous plus one, so the ascending flag
                // stays true.
                if (!(charList[i+1] == charList[i] + 1)) {
                    isSpecialEntrySeq = false
                }
                // This compares the reversed list as an ascending run. For "4321" the reversed
                // list is 1,2,3,4, so the descending flag stays true.
                if (!(reversedCharList[i] == reversedCharList[i+1] - 1)) {
                    isSpecialExitSeq = false
                }
            }
        }
        // Inputs of zero or one digit leave both flags true, but the length branch below marks
        // them neutral and not failed.
        isSpecialEntrySeq = isSpecialEntrySeq || isSpecialExitSeq

        // only warn users when the user hits 4 digits
        val isBadSeq = if (input.length < 4) {
            pinScreen.viewBinding.sequenceCheck.setNeutral()
            false
        } else if (isSpecialEntrySeq) {
            pinScreen.viewBinding.sequenceCheck.setFailed()
            true
        } else {
            pinScreen.viewBinding.sequenceCheck.setPassed()
            false
        }

        val uniqueDigits = if (input.isEmpty()) {
            setOf()
        } else if (input.length == 1) {
            setOf(input[0])
        } else {
            input.toSet()
        }

        // This compares distinct characters. "1122" gives {1,2}, whose size is 2, so it fails,
        // while "1123" has three distinct digits and passes.
        val tooManyRepeats = uniqueDigits.size < 3
        val isBadRepeats = if (input.length < 3) {
            pinScreen.viewBinding.repeatCheck.setNeutral()
            false
        } else if (tooManyRepeats) {
            pinScreen.viewBinding.repeatCheck.setFailed()
            true
        } else {
            pinScreen.viewBinding.repeatCheck.setPassed()
            false
        }

        pinScreen.viewBinding.pinIndicator.setCurrentPinLength(input.length)

        // Only a length of exactly four submits anything. Shorter input only updates the
        // indicators.
        if (input.length == 4) {
            // The weak-PIN checks block progress only on the CREATE screen. On other screens they
            // only change the check views.
            if ((isBadSeq || isBadRepeats) && pinScreen.screenType == PinScreen.ScreenType.CREATE) {
                pinScreen.animateIn(pinScreen.viewBinding.pinIndicator)
                pinScreen.viewBinding.messageText.setText(R.string.drawer_no_dup_text)
                pinScreen.viewBinding.messageText.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.elrilio_icon,
                    )
                )
                // The indicator and the keyboard value are both cleared so that entry starts again
                // from nothing.
                pinScreen.viewBinding.pinIndicator.setCurrentPinLength(0)
                pinScreen.viewBinding.keyboardLayout.keyboard.setValue("")
                return
            }

            when (pinScreen.screenType) {
                PinScreen.ScreenType.CREATE -> {
                    pinScreen.currentPin = input
                    pinScreen.show(
                        PinScreen.ScreenType.REENTER,
                        pinScreen.titleInfo
                    )
                }

                PinScreen.ScreenType.REENTER -> {
                    // The PIN stored by the CREATE branch is read once here and used for both the
                    // null test and the comparison.
                    val currentPin = pinScreen.currentPin
                    when {
                        // With no stored PIN to compare against, the flow goes back to the create
                        // screen.
                        currentPin == null -> {
                            pinScreen.show(
                                PinScreen.ScreenType.CREATE,
                                pinScreen.titleInfo
                            )
                        }

                        currentPin != input -> {
                            pinScreen.viewBinding.pinIndicator.setCurrentPinLength(0)
                            pinScreen.animateIn(pinScreen.viewBinding.pinIndicator)
                            pinScreen.viewBinding.messageText.setText(R.string.drawer_mismatched_pins)
                            pinScreen.viewBinding.messageText.setTextColor(
                                ContextCompat.getColor(
                                    pinScreen.context,
                                    R.color.elrilio_error,
                                )
                            )
                        }

                        else -> {
                            // The create listener fires only when titleInfo is non-null. Otherwise
                            // a matching PIN produces no callback.
                            pinScreen.titleInfo?.let {
                                pinScreen.createPinListener?.invoke(
                                    input,
                                    it
                                )
                            }
                        }
                    }
                }

                null -> {}

                else -> {
                    // Every screen type other than CREATE, REENTER or null hands the PIN to the
                    // verify listener, and titleInfo may be null here.
                    pinScreen.verifyPinListener?.invoke(
                        input,
                        pinScreen.titleInfo
                    )
                }
            }
        }

        // A digit typed past a full PIN starts a new entry with that digit.
        if (input.length > 4) {
            pinScreen.clearVerification()

            // For "12345" the new entry begins with "5", and the indicator shows one digit.
            val newDigit = input[4]
            pinScreen.viewBinding.pinIndicator.setCurrentPinLength(1)
            pinScreen.viewBinding.keyboardLayout.keyboard.setValue(newDigit.toString())
        }
    }
}
