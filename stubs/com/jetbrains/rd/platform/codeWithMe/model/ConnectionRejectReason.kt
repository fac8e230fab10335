// Stand-in for the host program's reasons to reject a guest.
package com.jetbrains.rd.platform.codeWithMe.model

enum class ConnectionRejectReason {
    UserDeclined,
    GuestLimitReached,
    OtherControllerLaunched,
}
