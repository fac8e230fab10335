// Stand-in for the host program's texts of reject reasons.
package com.jetbrains.thinclient.connection.messages

import com.jetbrains.rd.platform.codeWithMe.model.ConnectionRejectReason
import com.jetbrains.thinclient.PlatformFrontendSplitBundle

class RejectReasonMessage(private val reason: ConnectionRejectReason) {
    fun text(): String = PlatformFrontendSplitBundle.message(
        when (reason) {
            ConnectionRejectReason.UserDeclined -> "reject.reason.user.declined"
            ConnectionRejectReason.GuestLimitReached -> "reject.reason.guest.limit.reached"
            ConnectionRejectReason.OtherControllerLaunched -> "reject.reason.other.controller.launched"
        }
    )
}
