package com.cynoro.client.core.data.sync

/**
 * 전송 한 번의 결과.
 */
sealed interface SendOutcome {
    /** 서버가 요청을 수락했다. 동봉한 스냅샷을 로컬에 채택할 수 있다. */
    data class Accepted(val state: ServerState) : SendOutcome

    /** 서버가 요청을 거부했다. 스냅샷이 없다. */
    data class Refused(val code: String) : SendOutcome

    /** 서버에 닿지 못했다. */
    data object Unreachable : SendOutcome
}
