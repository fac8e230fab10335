/*
 * Turns connection state changes for a guest client into user-facing dialogs and session shutdown.
 * handleState sends rejected states through toConnectionInfo, which turns them into an exit state
 * passed to applyState, and sends exit states to handleExit. handleExit moves onto the EDT under
 * any modality and calls showConnectionDialog, with a close callback that ends the session using
 * the original exit code. showConnectionDialog maps each ConnectionCode either to a dialog or to
 * calling the callback directly. Bundle keys and error texts come from decryptString in the
 * companion, which decodes each packed string once and then serves it from a cache.
 */
package com.intellij.cwm.frontend.guest

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.connection.state.ConnectionExitState
import com.jetbrains.rd.platform.codeWithMe.connection.state.ConnectionRejectedState
import com.jetbrains.rd.platform.codeWithMe.connection.state.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.model.ConnectionRejectReason
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.handler.ConnectionStateHandler
import com.jetbrains.thinclient.connection.messages.RejectReasonMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GuestConnectionHandler(scope: CoroutineScope) : ConnectionStateHandler(scope) {

    /**
     * Evaluated once, when the handler is built: a decoded prefix followed by the client id of the
     * session that is current at that moment. It is used only as the start of the error text for
     * unhandled codes.
     */
    override val clientIdText: String =
        decryptString(-870435870 - 2728, 870435870 - 9776, 59334102753527L.toInt()) +
            ClientSessionsUtil.getCurrentSession(application).clientId.value


    /**
     * The when is a statement without an else, so any state type other than these two is ignored
     * without error.
     */
    override suspend fun handleState(state: ConnectionState) {
        when (state) {
            is ConnectionRejectedState -> {
                applyState(state.toConnectionInfo())
            }
            is ConnectionExitState -> {
                handleExit(state.exitCode(), state.message())
            }
        }
    }

    override suspend fun handleExit(exitCode: Int, message: String?) {
        // showConnectionDialog asserts that it runs on the EDT, so this switch is required.
        // ModalityState.any() lets the block run even while a modal dialog is open.
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
            // The callback receives the raw exitCode, not the mapped ConnectionCode, so
            // terminateSession sees exactly the value handleExit was given.
            showConnectionDialog(toConnectionCode(exitCode), message) { terminateSession(exitCode) }
        }
    }

    private fun showConnectionDialog(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
        ThreadingAssertions.assertEventDispatchThread()
        // This one key is shared by every decryptString call in this method; each call pairs it
        // with its own index to select a slot.
        val stringKey = 11595443095425L.toInt()

        // Codes not listed below, OTHER_CONTROLLER_LAUNCHED among them, reach the else branch and
        // throw IllegalStateException through error(). CONNECTED and RECONNECTING deliberately do
        // nothing and never call onClose.
        when (connectionCode) {
            ConnectionCode.CONNECTED, ConnectionCode.RECONNECTING -> {}
            // These codes end the session with no dialog at all.
            ConnectionCode.SEMI_DISCONNECTED, ConnectionCode.DISCONNECTED -> onClose?.invoke()
            ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
            ConnectionCode.HOST_CONNECTION_LOST -> {
                // Messages.showErrorDialog blocks until the user dismisses it, so onClose runs
                // only after the dialog has closed.
                Messages.showErrorDialog(
                    PlatformFrontendSplitBundle.message(decryptString(-968607300 - -5266, -968607300 - 5838, stringKey)),
                    PlatformFrontendSplitBundle.message(decryptString(-968607300 - -5261, 968607300 - 12878, stringKey)),
                )
                onClose?.invoke()
            }
            ConnectionCode.INITIAL_RETRIES_FAILED -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
            ConnectionCode.NO_SESSION_FOUND -> {
                // If message is null, requireNotNull throws IllegalArgumentException before any
                // dialog opens, and onClose is never called.
                GuestNotifications.showSessionNotFoundDialog(
                    requireNotNull(message) { decryptString(-968607300 - -5260, 968607300 + 7362, stringKey) },
                    onClose
                )
            }
            ConnectionCode.CONNECTION_DECLINED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
            ConnectionCode.SHARING_FINISHED_WITHOUT_GUEST -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
            ConnectionCode.GUEST_KICKED -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
            ConnectionCode.SHARING_FINISHED -> {
                GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
            }
            ConnectionCode.HOST_IS_EXITING -> {
                GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
            }
            // When no message is supplied, a generic bundle message is shown instead; both
            // join-failure codes share this dialog.
            ConnectionCode.JOIN_FAILED, ConnectionCode.JOIN_FAILED_INTERNAL -> GuestNotifications.showCwmErrorDialog(
                message ?: CodeWithMeCommonBundle.message(decryptString(-968607300 - -5263, -968607300 - 5689, stringKey)),
                onClose = onClose
            )

            else -> error(clientIdText + decryptString(-968607300 - -5262, -968607300 - -13286, stringKey) + connectionCode)
        }
    }

    /**
     * Only three reject reasons are supported, and each becomes a code plus the text of its
     * RejectReasonMessage. Any other reason throws IllegalStateException with the reason appended
     * to a decoded prefix.
     */
    private fun ConnectionRejectedState.toConnectionInfo(): ConnectionExitState {
        val stringKey = 31135107535728L.toInt()
        val codeAndMessage = when (this.reason()) {
            ConnectionRejectReason.UserDeclined -> ConnectionCode.CONNECTION_DECLINED to RejectReasonMessage(ConnectionRejectReason.UserDeclined).text()
            ConnectionRejectReason.GuestLimitReached -> ConnectionCode.GUEST_LIMIT_REACHED to RejectReasonMessage(ConnectionRejectReason.GuestLimitReached).text()
            ConnectionRejectReason.OtherControllerLaunched -> ConnectionCode.OTHER_CONTROLLER_LAUNCHED to RejectReasonMessage(ConnectionRejectReason.OtherControllerLaunched).text()
            else -> throw IllegalStateException(
                decryptString(889572090 + (-28742).toChar().code, 889572090 + 30792, stringKey) + this.reason()
            )
        }
        // The code is stored as its numeric exit code, so the result can take the same path as a
        // real exit.
        return ConnectionExitState(codeAndMessage.first.exitCode(), codeAndMessage.second)
    }

    /**
     * Holds the packed strings and a cache of decoded results. Both arrays are filled in init,
     * before any decryptString call can run.
     */
    private companion object {
        // XOR keys cycled over the characters of each packed chunk
        private val CHUNK_KEYS = intArrayOf(88, 12, 21, 91, 89, 6, 90)

        // Per-string key offset, selected by the first character of the encoded string
        private val SUBSTITUTION = intArrayOf(
            12, 26, 247, 137, 20, 250, 161, 184, 39, 183, 232, 106, 236, 248, 226, 80,
            1, 130, 8, 240, 188, 123, 211, 214, 146, 235, 87, 152, 60, 136, 164, 225,
            65, 220, 63, 252, 100, 147, 19, 76, 41, 37, 205, 119, 243, 71, 125, 166,
            67, 213, 96, 68, 118, 178, 34, 180, 15, 201, 249, 5, 215, 24, 89, 74,
            58, 227, 32, 51, 172, 253, 62, 135, 43, 112, 195, 230, 66, 212, 163, 165,
            59, 93, 160, 72, 192, 154, 143, 244, 36, 179, 29, 246, 110, 233, 33, 157,
            218, 169, 255, 175, 2, 117, 242, 177, 6, 193, 73, 197, 182, 150, 204, 18,
            11, 129, 206, 95, 52, 107, 101, 47, 97, 115, 3, 200, 23, 83, 196, 104,
            81, 99, 223, 203, 245, 90, 144, 187, 126, 222, 50, 88, 198, 133, 103, 186,
            14, 217, 219, 102, 241, 82, 109, 10, 57, 55, 0, 156, 92, 75, 44, 30,
            53, 35, 141, 224, 142, 174, 138, 7, 31, 132, 190, 189, 140, 108, 85, 209,
            239, 111, 114, 199, 216, 45, 170, 251, 237, 158, 139, 254, 124, 167, 234, 28,
            21, 48, 13, 145, 238, 49, 70, 69, 113, 54, 194, 38, 27, 91, 40, 151,
            155, 228, 159, 202, 22, 148, 64, 173, 9, 25, 128, 98, 210, 84, 4, 56,
            77, 191, 86, 171, 105, 176, 153, 120, 116, 121, 78, 221, 131, 46, 134, 208,
            162, 94, 181, 231, 229, 185, 16, 149, 61, 127, 207, 168, 79, 122, 42, 17,
        )

        /**
         * Holds raw per-slot strings produced by init; they stay encoded until decryptString reads
         * them.
         */
        private val encryptedStrings: Array<String?>
        /**
         * Has the same size as encryptedStrings and starts with every slot null; a non-null slot
         * means that string is already decoded.
         */
        private val decryptedStrings: Array<String?>

        init {
            // There are nine slots, and count advances once per chunk, so all blobs together must
            // yield at most nine chunks.
            val strings = arrayOfNulls<String>(9)
            var count = 0
            // Each blob is a run of chunks; every chunk after the first is prefixed by its length
            val blobs = arrayOf("<i", "\u0083g\u000a\u00fb]\u00f3F\u00a1;!>2\u00c9\u00b4M\u00a1xgh\u009d\u00c4B\u0098\u00f3\u00c2\u0019\u0097\u00e0\u000b\u001e\u0001k \u0009N\u0097\u001a\u000a\u0089\u00bdkUD\u00a7a!\u00f8\u00fc\u0095f\u0089\u00ab\u001b\u00b0\u00f0\u00dc\u00ee\u00e4\u0095&\u00d1\u00f3\u00d2\u00c3\u001c!/\u000bS\u00b2\u0092\u009c\u00ae\u00c97\u0010\u00eb\u00eb\u00a8\u00a9\u00cd\u00bf@\u00cco\u00b3(\u00e5\u00cfL\u0086\u00c1j[z\u008f\u00fe\u0022\u009a#o\u00ea\u0098\u001c\u00bd\u00bd\u00cd\u00ac\u0012\u00e1nD\u001d\u0093\u00c5\u00f88gB\u00ed\u00f5(M*\u00a4dC\u00d8\u00f1<\u00b2\u00c6\u00f0\u00eef\u0010\u0094k\u00e3z\u00cc\u00c6C\u00a2/J\u009bt\u00a3PO\u00d1 JP=\u000e\u00df\u0002\u00e1G\u0081n\u00d9\u000a\u00ca{~\u00e0{\u00ac\u00d45\u000c\u00dfZ\u00a2%\u00a4J\u0004\u00bb\u008d\u00af\u0082\u0022#n\u00cf\u00fbJ\u00e7\u00f5\u00fc\u0018\u00eb\u0099K\u00b9\u00f93?\u00cc6\u00e1[-\u0084o\u00eb\u00ab\u0088\u00b1\u0000\u00d2\u00dcG\u0013\u008a\u00ad")
            // Each entry gives the length of its blob's first chunk. Blob 0 is 2 characters long
            // with a first chunk of 2, so it yields exactly one string, while blob 1 starts with a
            // 30-character chunk.
            val firstChunkLengths = intArrayOf(2, 30)
            val blobKeys = intArrayOf(84, 1)
            for (blobIndex in blobs.indices) {
                val blob = blobs[blobIndex]
                var start = 0
                var chunkLength = firstChunkLengths[blobIndex]
                while (true) {
                    val chars = blob.substring(start, start + chunkLength).toCharArray()
                    for (i in chars.indices) {
                        // The key is the blob's key XORed with CHUNK_KEYS taken at i modulo 7, and
                        // i restarts at 0 in each chunk.
                        chars[i] = (chars[i].code xor (blobKeys[blobIndex] xor CHUNK_KEYS[i % CHUNK_KEYS.size])).toChar()
                    }
                    strings[count++] = String(chars).intern()
                    val next = start + chunkLength
                    // Stops once the chunk just read ends at or past the end of the blob.
                    if (next >= blob.length) break
                    // The character right after a chunk is not text: its char code is the next
                    // chunk's length, and start skips past it.
                    chunkLength = blob[next].code
                    start = next + 1
                }
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(strings.size)
        }

        // Decodes the string in the selected slot once and caches the result
        private fun decryptString(index: Int, seed: Int, key: Int): String {
            // The slot is index XOR key XOR 0x9cc, kept to 16 bits; callers must pass values that
            // land in 0..8, or the array access throws.
            val slot = (index xor key xor 0x9cc) and 0xffff
            decryptedStrings[slot]?.let { return it }
            val chars = encryptedStrings[slot]!!.toCharArray()
            // The low byte of the first encoded character picks an offset that is subtracted from
            // both running keys.
            val offset = SUBSTITUTION[chars[0].code and 0xff]
            val mixed = seed xor key
            // Subtraction is wrapped into 0..255; for example, a low byte of 5 with an offset of
            // 12 gives -7, which becomes 249.
            var evenKey = (mixed and 0xff) - offset
            if (evenKey < 0) {
                evenKey += 256
            }
            // The odd key comes from the second byte of the seed XORed with the key, wrapped in
            // the same way.
            var oddKey = ((mixed and 0xffff) ushr 8) - offset
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions each keep their own running key, so each decoded character
            // depends on the characters before it at the same parity.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // The key is rotated right by 3 within 8 bits, then XORed with the character
                    // just decoded; a key of 1, for instance, rotates to 32 before that XOR.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // Interned and cached, so later calls for this slot return the same instance without
            // decoding again.
            val text = String(chars).intern()
            decryptedStrings[slot] = text
            return text
        }
    }
}
