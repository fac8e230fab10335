// Stand-in for the host program's connection codes; a code's exit code is its position.
package com.jetbrains.thinclient.connection

enum class ConnectionCode {
    CONNECTED,
    RECONNECTING,
    SEMI_DISCONNECTED,
    DISCONNECTED,
    GUEST_LIMIT_REACHED,
    HOST_CONNECTION_LOST,
    INITIAL_RETRIES_FAILED,
    NO_SESSION_FOUND,
    CONNECTION_DECLINED,
    SHARING_FINISHED_WITHOUT_GUEST,
    GUEST_KICKED,
    SHARING_FINISHED,
    HOST_IS_EXITING,
    JOIN_FAILED,
    JOIN_FAILED_INTERNAL,
    OTHER_CONTROLLER_LAUNCHED;

    fun exitCode(): Int = ordinal
}
